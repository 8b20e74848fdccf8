package com.torvevia.publisher.common;

/**
 * This class is responsible for storing the information of the scope user.
 */

public class ScopeUserInfo implements IScopeUserInfo
{
	private final String m_userName;
	private final String m_userEmailAddress;
	private final String m_userFullName;
	private final int m_enterpriseUserID;

	/**
	 * Immutable value holder; any field may be null, and the ID is 0 for users with no enterprise
	 * account.
	 */
	public ScopeUserInfo(String userName, String emailAddress,
			String userFullName, int enterpriseUserID)
	{
		m_userName = userName;
		m_userFullName = userFullName;
		m_userEmailAddress = emailAddress;
		m_enterpriseUserID = enterpriseUserID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.publisher.common.IScopeUserInfo#getEnterpriseUserID()
	 */
	public int getEnterpriseUserID()
	{
		return m_enterpriseUserID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.publisher.common.IScopeUserInfo#getUserName()
	 */
	public String getUserName()
	{
		return m_userName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.publisher.common.IScopeUserInfo#getUserEmailAddress()
	 */
	public String getUserEmailAddress()
	{
		return m_userEmailAddress;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.publisher.common.IScopeUserInfo#getUserFullName()
	 */
	public String getUserFullName()
	{
		return m_userFullName;
	}

}
