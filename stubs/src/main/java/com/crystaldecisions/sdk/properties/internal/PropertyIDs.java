/* Stand-in for the platform's property ids: the ids of repository object properties, used as keys of
   property bags. IDHelper maps them to and from their names; other names get ids as they are first used. */
package com.crystaldecisions.sdk.properties.internal;

public class PropertyIDs
{
    public static final Integer SI_CHILD_INSTANCE = 1;
    public static final Integer SI_CIPHER = 2;
    public static final Integer SI_CUID = 3;
    public static final Integer SI_DELIVER_TO_DESTINATIONS = 4;
    public static final Integer SI_DESTINATION_FAILURE_INDEX = 5;
    public static final Integer SI_DEST_SCHEDULEOPTIONS = 6;
    public static final Integer SI_DETAIL_ID = 7;
    public static final Integer SI_EMAIL_ADDRESS = 8;
    public static final Integer SI_ERROR_MESSAGE = 9;
    public static final Integer SI_EXTRA_AUDIT_INFO = 10;
    public static final Integer SI_FILE = 11;
    public static final Integer SI_FILES = 12;
    public static final Integer SI_FORMAT_INFO = 13;
    public static final Integer SI_HASSAVEDDATA = 14;
    public static final Integer SI_ID = 15;
    public static final Integer SI_INSTANCE = 16;
    public static final Integer SI_INSTANCE_OBJECT = 17;
    public static final Integer SI_IS_DYNAMICRECIPIENTS_DOCUMENT = 18;
    public static final Integer SI_IS_PUBLICATION_LOG_FILE = 19;
    public static final Integer SI_KEYWORD = 20;
    public static final Integer SI_KIND = 21;
    public static final Integer SI_MAIL_ADDRESSES = 22;
    public static final Integer SI_MAIL_CC = 23;
    public static final Integer SI_NAME = 24;
    public static final Integer SI_NEW_JOB_ID = 25;
    public static final Integer SI_NUM_FILES = 26;
    public static final Integer SI_ON_AFTER_DELIVER_SCOPE_BATCH = 27;
    public static final Integer SI_ON_POST_PROCESS_PERSONALIZED_DOCS = 28;
    public static final Integer SI_ON_READ_RECIPIENTS = 29;
    public static final Integer SI_OUTPUT_FILES = 30;
    public static final Integer SI_OWNER = 31;
    public static final Integer SI_OWNERID = 32;
    public static final Integer SI_PACKAGE_RUNNABLE = 33;
    public static final Integer SI_PARENTID = 34;
    public static final Integer SI_PREFERRED_VIEWING_LOCALE = 35;
    public static final Integer SI_PROGID = 36;
    public static final Integer SI_PROGID_SCHEDULE = 37;
    public static final Integer SI_PSS_SERVICE = 38;
    public static final Integer SI_PUBLICATION_DOCUMENT_PROCESSING_LOGS = 39;
    public static final Integer SI_PUBLICATION_DOCUMENT_PROCESSING_LOG_MESSASGE = 40;
    public static final Integer SI_PUBLICATION_DOCUMENT_PROCESSING_LOG_TYPE = 41;
    public static final Integer SI_PUBLICATION_RECIPIENT_LIMIT = 42;
    public static final Integer SI_RESOURCE_ID = 43;
    public static final Integer SI_SCHEDULE_STATUS = 44;
    public static final Integer SI_SOURCE_DOC_ID = 45;
    public static final Integer SI_STARTTIME = 46;
    public static final Integer SI_STATUSINFO = 47;
    public static final Integer SI_SUBMITTERID = 48;
    public static final Integer SI_SUBST_STRINGS = 49;
    public static final Integer SI_TEMPLATE_CUID = 50;
    public static final Integer SI_TOTAL = 51;
    public static final Integer SI_USER = 52;
    public static final Integer SI_USERFULLNAME = 53;
    public static final Integer SI_USERNAME = 54;
    public static final Integer SI_USESAVEDDATA = 55;
    public static final Integer SI_VALUE = 56;
    public static final Integer SI_VIEWER_URL = 57;
    public static final Integer SI_WARNING_MESSAGE = 58;

    public static String idToName(Integer id)
    {
        return com.crystaldecisions.celib.properties.IDHelper.idToName(id);
    }
}
