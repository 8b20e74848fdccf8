/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IDynamicRecipientInfo). */
package com.crystaldecisions.sdk.plugin.desktop.common;

public interface IDynamicRecipientInfo
{
    String getIdentifyName();

    String getRecipientEmail();

    String getRecipientFullName();

    int getEnterpriseUserID();

    void setIdentifyName(String name);

    void setRecipientEmail(String email);

    void setRecipientFullName(String fullName);

    void setEnterpriseUserID(int userID);
}
