package com.torvevia.publisher.dynamicrecipients.Internal;

import com.torvevia.publisher.dynamicrecipients.IRecipientFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * the default implementation
 * of the recipient filter. Developers implmenting their own custom recipient filter.
 * May elect to use this calss instead of authoring their own recipient filter.
 */
public class RecipientFilter implements IRecipientFilter {

	/**
	 * The list starts empty and is never replaced, so names is never null here.
	 */
	private ArrayList names = new ArrayList(); // [String]
	private String value;

	public RecipientFilter() {
	};

	/**
	 * name_ is added even when it is null, so the list then holds one null entry.
	 */
	public RecipientFilter(String name_, String value_) {
		names.add(name_);
		this.value = value_;
	}

	/**
	 * This returns the list itself, so adding names to it changes this filter's equals and
	 * hashCode results.
	 */
	public List getParameterNames() {
		return names;
	}

	public String getParameterValue() {
		return this.value;
	}

	public void setParameterValue(String value_) {
		this.value = value_;
	}

	/**
	 * Name lists compare in order, so the same names in a different order are not equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof RecipientFilter)) {
			return false;
		}
		RecipientFilter otherFilter = (RecipientFilter) obj;
		return (
				(otherFilter.names == null)
				? 
				this.names == null
				:
				otherFilter.names.equals(this.names)
			)
			&&
			(
				(otherFilter.value == null)
				? this.value == null
				: otherFilter.value.equals(this.value)
			);

	}

	public int hashCode() {
		return names.hashCode() + (value == null ? 0 : value.hashCode());
	}

}
