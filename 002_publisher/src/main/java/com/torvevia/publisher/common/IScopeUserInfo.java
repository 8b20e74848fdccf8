/*
 * Read-only view of one user's enterprise ID, names and email address.
 */
package com.torvevia.publisher.common;

public interface IScopeUserInfo {
  public int getEnterpriseUserID();

  public String getUserName();

  public String getUserEmailAddress();

  public String getUserFullName();
}
