/* Stand-in for the platform's property id constants of the repository client; same values as PropertyIDs. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

public class CePropertyID
{
    public static final int SI_CUID = PropertyIDs.SI_CUID;
    public static final int SI_EMAIL_ADDRESS = PropertyIDs.SI_EMAIL_ADDRESS;
    public static final int SI_FILES = PropertyIDs.SI_FILES;
    public static final int SI_ID = PropertyIDs.SI_ID;
    public static final int SI_KIND = PropertyIDs.SI_KIND;
    public static final int SI_NAME = PropertyIDs.SI_NAME;
    public static final int SI_NEW_JOB_ID = PropertyIDs.SI_NEW_JOB_ID;
    public static final int SI_ON_POST_PROCESS_PERSONALIZED_DOCS = PropertyIDs.SI_ON_POST_PROCESS_PERSONALIZED_DOCS;
    public static final int SI_ON_READ_RECIPIENTS = PropertyIDs.SI_ON_READ_RECIPIENTS;
    public static final int SI_PARENTID = PropertyIDs.SI_PARENTID;
    public static final int SI_PUBLICATION_RECIPIENT_LIMIT = PropertyIDs.SI_PUBLICATION_RECIPIENT_LIMIT;
    public static final int SI_STARTTIME = PropertyIDs.SI_STARTTIME;
    public static final int SI_SUBMITTERID = PropertyIDs.SI_SUBMITTERID;
    public static final int SI_USERFULLNAME = PropertyIDs.SI_USERFULLNAME;
    public static final int SI_USERNAME = PropertyIDs.SI_USERNAME;
}
