/*
 * Represents one node of a filter tree: LEAF nodes carry a personalization entry and other types
 * hold child clauses, which ContextHelper nests, for example an OR root over AND rows over LEAF
 * entries.
 */
package com.torvevia.publisher.common;

import java.util.List;
import java.util.Vector;

public class FilterClause implements IFilterClause
{
	private ClauseType m_clauseType = ClauseType.LEAF;
	private List m_subClauses = null;
	private IPersonalizationEntry m_entry = null;

	public FilterClause(ClauseType clauseType) {
		m_clauseType = clauseType;

		// Only non-leaf clauses get a child list, so a leaf's list stays null.
		if(m_clauseType != ClauseType.LEAF){
			m_subClauses = new Vector();
		}
	}

	public List getSubClauses() {
		if(m_clauseType == ClauseType.LEAF){
			throw new RuntimeException( "Attempting to access subclauses of a leaf clause. " +
					"Contact document team." );
		}

		return m_subClauses;
	}

	public ClauseType getClauseType() {
		return m_clauseType;
	}

	public void setEntry(IPersonalizationEntry entry){
		m_entry = entry;
	}

	public IPersonalizationEntry getEntry(){
		if(m_clauseType != ClauseType.LEAF){
			throw new RuntimeException( "Attempting to access entry of a non-leaf clause. " +
					"Contact document team." );
		}

		return m_entry;
	}
} //FilterClause
