/*
 * Holds one distribution user's name, email address, full name and enterprise user ID, set once by
 * the constructor and read back through getters.
 */
package com.torvevia.publisher.document;

public class DistributionUserInfo {
	
	/**
	 * Email address comes second, before full name, so callers passing strings by position must
	 * follow this order.
	 */
	public DistributionUserInfo(String userName,
								String emailAddress,
								String userFullName,
								int enterpriseUserID) {
		m_userName = userName;
		m_userFullName = userFullName;
		m_userEmailAddress = emailAddress;
		m_enterpriseUserID = enterpriseUserID;
	}
	
	public int getEnterpriseUserID() {
		return m_enterpriseUserID;
	}
	
	public String getUserName() {
		return m_userName;
	}
	
	public String getUserEmailAddress() {
		return m_userEmailAddress;
	}
	
	public String getUserFullName() {
		return m_userFullName;
	}
	
	private final String m_userName;
	private final String m_userEmailAddress;
	private final String m_userFullName;
	private final int m_enterpriseUserID;
}
