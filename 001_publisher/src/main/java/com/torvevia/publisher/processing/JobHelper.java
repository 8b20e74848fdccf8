package com.torvevia.publisher.processing;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.exception.internal.ServerMsgResourcesBundle;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IProcessingInfo;
import com.crystaldecisions.sdk.occa.infostore.ISchedulingInfo;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.text.MessageFormat;
import java.util.Locale;

public class JobHelper
{
    private static ILogger LOG = LoggerManager.getLogger(JobHelper.class);

    /**
     * Prepares an infoobject for future processing. Setting package_runnable, removing the old progid, setting right
     * now. If this scope job is being kicked off on behalf of a certain user, that user's id should be passed here so
     * that it can be set on the kicked off job.
     * 
     * @param infoObj
     * @param ownerID
     * @param isDistribution true to treat as distribution
     * @throws SDKException
     */
    public static void setJobKickoffProperties(IInfoObject infoObj, Integer ownerID, boolean isDistribution)
        throws SDKException
    {
        IProperties scheduleProps = infoObj.getSchedulingInfo().properties();
        scheduleProps.setProperty(PropertyIDs.SI_PACKAGE_RUNNABLE, true);
        scheduleProps.remove(PropertyIDs.SI_PROGID_SCHEDULE);

        // reset the schedule to run right now
        infoObj.getSchedulingInfo().setRightNow(true);

        if (isDistribution)
        {
            IProperties mainProps = infoObj.properties();
            mainProps.setProperty(PropertyIDs.SI_PSS_SERVICE, "DestinationCPPSchedulingService");
        }

        // Set last, after the schedule is reset to run now.
        infoObj.getSchedulingInfo().setScheduleOnBehalfOf(ownerID);
    }

    /**
     * Copies the server group choice and server group on the job object from the publication object.
     * 
     * @param publication the publication instance
     * @param jobObj the job scheduled by the publication instance
     * @param isDocumentJob a flag indicating that job is a document-level job.
     */
    public static void setServerGroupProperties(IPublication publication, IInfoObject jobObj, boolean isDocumentJob)
    {
        if (publication != null)
        {
            ISchedulingInfo jobScheduleInfo = jobObj.getSchedulingInfo();

            ISchedulingInfo pubScheduleInfo = publication.getSchedulingInfo();

            int pubServerGroupChoice = pubScheduleInfo.getServerGroupChoice();
            int pubServerGroup = pubScheduleInfo.getServerGroup();

            // 2 = the publication uses a chosen server group
            if ((pubServerGroupChoice == 2) || (!isDocumentJob))
            {
                // Document jobs only take the server group from the publication
                // when the publication uses a chosen group.
                jobScheduleInfo.setServerGroupChoice(pubServerGroupChoice);
                jobScheduleInfo.setServerGroup(pubServerGroup);
            }
        }
    }

    /**
     * Removes all destinations from the scheduling info of the given infoobject.
     * 
     * @param obj
     */
    public static void removeDestinations(IInfoObject obj)
    {
            // The count is read once and index 0 is removed that many times, so the collection
            // must not change size from elsewhere during the loop.
            int numDestinations = obj.getSchedulingInfo().getDestinations().size();
            for (int i = 0; i < numDestinations; i++)
            {
                obj.getSchedulingInfo().getDestinations().remove(0);
            }
    }

    public static void updateFiles(IInfoObject obj)
    {
        try
        {
            PropertyBag mainBagFiles = (PropertyBag) obj.properties().getProperties(PropertyIDs.SI_FILES);
            PropertyBag processFiles = (PropertyBag) obj.getProcessingInfo().properties()
                .getProperties(PropertyIDs.SI_FILES);
            // If the processing info has no SI_FILES, the main bag is left unchanged; any failure
            // is only logged.
            if (processFiles != null)
            {
                mainBagFiles.clear();
                mainBagFiles.putAllWithoutEncryption(processFiles);
            }
        }
        catch (Exception e)
        {
            LOG.error("failed to reset main SI_FILES bag from processing info SI_FILES bag", e);
        }
    }

    public static void copyMainFilesBagToProcessingInfo(IInfoObject obj)
    {
        // The true argument is passed on both bag lookups; the target bag is replaced only when
        // the processing info and its bag are present.
        PropertyBag fileBag = (PropertyBag) obj.properties().getProperties(PropertyIDs.SI_FILES, true);
        IProcessingInfo processingInfo = obj.getProcessingInfo();
        PropertyBag pFileBag = null;

        if (processingInfo != null)
        {
            pFileBag = (PropertyBag) processingInfo.properties().getProperties(PropertyIDs.SI_FILES, true);
        }

        if (pFileBag != null)
        {
            pFileBag.clear();
            pFileBag.putAllWithoutEncryption(fileBag);
        }
    }

    /**
     * Returns null when there is no status info or the message cannot be built; it never throws.
     */
    public static String getStatusInfo(IInfoObject obj, Locale locale)
    {
        String errorMessage;

        try
        {
            PropertyBag statusInfo = (PropertyBag) obj.properties().getProperties(PropertyIDs.SI_STATUSINFO);
            if (statusInfo != null)
            {
                String[] statusInfoArray = buildStatusInfoArray(obj.properties());
                int resourceID = statusInfo.getInt(PropertyIDs.SI_RESOURCE_ID);
                String resourceMessage = ServerMsgResourcesBundle.getString(String.valueOf(resourceID), locale);
                // Substitution strings fill the message's placeholders in order; an empty array
                // leaves them unfilled.
                errorMessage = MessageFormat.format(resourceMessage, (Object[])statusInfoArray);
            }
            else
            {
                errorMessage = null;
            }
        }
        catch (Exception e)
        {
            errorMessage = null;
        }
        return errorMessage;
    }

    /**
     * Any missing level or read error gives an empty array, so formatting still works without
     * substitutions.
     */
    private static String[] buildStatusInfoArray(IProperties props)
    {
        try
        {
            // Get the substitution strings
            IProperty statusProp = props.getProperty(PropertyIDs.SI_STATUSINFO);
            if (statusProp == null) return new String[0];

            IProperties errorBag = (IProperties) statusProp.getValue();
            if (errorBag == null) return new String[0];

            IProperty substStrings = errorBag.getProperty(PropertyIDs.SI_SUBST_STRINGS);
            if (substStrings == null) return new String[0];

            PropertyBag substStringValues = (PropertyBag) substStrings.getValue();
            if (substStringValues == null) return new String[0];

            // Turn the PropertyBag into an array of regular String objects
            PropertyArrayHelper messages = new PropertyArrayHelper(substStringValues, PropertyIDs.SI_TOTAL);
            String[] statusInfo = new String[messages.size()];
            for (int i = 0; i < messages.size(); i++)
            {
                statusInfo[i] = messages.get(i).toString();
            }
            return statusInfo;
        }
        catch (Throwable t)
        {
        	// An exception here means the error bag did not hold valid
        	// information; return an empty array rather than throwing.
            return new String[0];
        }
    }

    public static void setProcessingInfo(IPublication publicationInstance, IInfoObject jobObj)
    {
        IProperty pvl = publicationInstance.getProcessingInfo().properties().getProperty(
            PropertyIDs.SI_PREFERRED_VIEWING_LOCALE);

        // A locale already set on the job is kept; the publication's locale is copied only when
        // the job has none.
        if ((pvl != null)
            && (jobObj.getProcessingInfo().properties().getProperty(PropertyIDs.SI_PREFERRED_VIEWING_LOCALE) == null))
        {
            jobObj.getProcessingInfo().properties()
                .setProperty(PropertyIDs.SI_PREFERRED_VIEWING_LOCALE, pvl.getValue());
        }
    }
}
