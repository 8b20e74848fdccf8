package com.torvevia.publisher.profileresolver.resolutionengine;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;

/**
 * Abstract super class. Represents a conceptually self-contained, master-level
 * controller for the resolution of dynamic profile attribute references found
 * in a publication for use with a publication instance.
 */
public abstract class AbstractProfileResolutionEngine {
	/**
	 * System property read once per engine; an unset, non-numeric, zero or negative value means no
	 * cap on recipients per scope batch.
	 */
	public static final String MAX_RECIPIENTS_PER_SCOPEBATCH_PROPERTY = "com.torvevia.publisher.scopebatch.max.recipients";
	protected final int m_maxRecipientsPerScopeBatch;

	/**
	 * Literal placeholder for a null value in an expression.
	 */
	public static final String NULL_EXPRESSION = "%NULL%";

	protected final IPublication m_publication;
	protected final ILogger m_adminLog;

	public AbstractProfileResolutionEngine(IPublication publication,
			ILogger adminLog) {
		m_publication = publication;
		m_adminLog = adminLog;
		// Unset or non-positive system property means no limit
		Integer maxRecipientsPropertyValue = Integer
				.getInteger(AbstractProfileResolutionEngine.MAX_RECIPIENTS_PER_SCOPEBATCH_PROPERTY);
		if (maxRecipientsPropertyValue != null
				&& maxRecipientsPropertyValue.intValue() > 0) {
			m_maxRecipientsPerScopeBatch = maxRecipientsPropertyValue
					.intValue();
		} else {
			// Integer.MAX_VALUE stands for "no limit", so comparisons against the cap never trip.
			m_maxRecipientsPerScopeBatch = Integer.MAX_VALUE;
		}
	}

}
