/* Stand-in for the platform's repository client API: one repository object (declared for the back end's calls). */
package com.crystaldecisions.sdk.occa.infostore;

import java.util.List;
import java.util.Locale;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.properties.IProperties;

public interface IInfoObject
{
    /** How a locale that the object has no file for is resolved. */
    enum LocaleOption
    {
        DEFAULT
    }

    int getID();

    String getKind() throws SDKException;

    String getProgID() throws SDKException;

    String getTitle();

    String getTitle(Locale locale);

    void setTitle(String title);

    List<Locale> getTitleLocales() throws SDKException;

    String getDescription();

    void setDescription(String description);

    void setKeyword(String keyword);

    int getParentID() throws SDKException;

    void setParentID(int parentID) throws SDKException;

    IInfoObject getParent() throws SDKException;

    boolean isInstance();

    IProperties properties();

    ISchedulingInfo getSchedulingInfo();

    IProcessingInfo getProcessingInfo();

    ISecurityInfo2 getSecurityInfo2();

    IFiles getFiles();

    IFiles getFiles(Locale locale, LocaleOption option) throws SDKException;

    List<Locale> getFileLocales() throws SDKException;

    void save() throws SDKException;

    void deleteNow() throws SDKException;

    /** When the object was last changed (SI_UPDATE_TS). */
    java.util.Date getUpdateTimeStamp() throws SDKException;
}
