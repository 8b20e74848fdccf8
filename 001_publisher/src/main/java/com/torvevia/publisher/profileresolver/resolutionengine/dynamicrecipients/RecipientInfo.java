/*
 * Immutable holder for one recipient's identify name, full name, email address and enterprise user
 * name, set once by the constructor and read back through the getters.
 */
package com.torvevia.publisher.profileresolver.resolutionengine.dynamicrecipients;

public class RecipientInfo {

	private final String m_identifyName;
	private final String m_fullName;
	private final String m_recipientEmail;
	private final String m_enterpriseUserName;

	/**
	 * No argument is checked, so any of the four values may be null and is returned as given.
	 */
	public RecipientInfo(String identifyName, String fullName, String recipientEmail, String enterpriseUserName) {
		m_identifyName = identifyName;
		m_fullName = fullName;
		m_recipientEmail = recipientEmail;
		m_enterpriseUserName = enterpriseUserName;
	}

	public String getIdentifyName() {
		return m_identifyName;
	}

	public String getRecipientFullName() {
		return m_fullName;
	}

	public String getRecipientEmail() {
		return m_recipientEmail;
	}

	public String getEnterpriseUserName() {
		return m_enterpriseUserName;
	}
}
