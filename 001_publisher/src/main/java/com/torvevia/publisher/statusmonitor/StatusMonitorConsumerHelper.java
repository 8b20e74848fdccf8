package com.torvevia.publisher.statusmonitor;

import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

/** This class contains several static methods that can be used by recipients of
  * status monitor callbacks.
  */
public class StatusMonitorConsumerHelper
{
    public enum JobType
    {
        GLOBAL_DELIVERY_RULE_JOB,
        SCHEDULING_JOB,
        DISTRIBUTION_JOB
    };

    /** Updates the record for the specified publication to reflect the latest
      * status message resulting from a Status Monitor call.
      * @param publication The InfoObject representing the publication to reflect.
      * @param jobStatus The status of the completed job.
      * @param jobType The type of job.
      * @throws SDKException
      */
    public static void updatePublicationStatusWhileWaitingForJob(IPublication publication, JobStatus jobStatus, JobType jobType) throws SDKException
    {
        // SI_STATUSINFO is replaced with a new bag when it is missing or is not a container, so
        // errorBag is never a scalar.
        IProperty statusProp = publication.properties().getProperty(PropertyIDs.SI_STATUSINFO);

        if (statusProp == null || (statusProp.isContainer() == false))
        {
            statusProp = (IProperty)((PropertyBag)publication.properties()).addPropertyBag(PropertyIDs.SI_STATUSINFO,null);
        }

        IProperties errorBag = (IProperties)statusProp.getValue();

        // Each job type maps to its own resource ID for the message header; the three values are
        // distinct.
        switch (jobType)
        {
            case GLOBAL_DELIVERY_RULE_JOB:
                errorBag.setProperty(PropertyIDs.SI_RESOURCE_ID, new Integer(61745));     // gdr
                break;
            case SCHEDULING_JOB:
                errorBag.setProperty(PropertyIDs.SI_RESOURCE_ID, new Integer(61747));     // scheduling
                break;
            case DISTRIBUTION_JOB:
                errorBag.setProperty(PropertyIDs.SI_RESOURCE_ID, new Integer(61746));     // distrib
                break;
        }

        // get the SI_SUBST_STRINGS container
        IProperty substStrings = errorBag.getProperty(PropertyIDs.SI_SUBST_STRINGS);
        if (substStrings == null)
        {
            substStrings = (IProperty)((PropertyBag)errorBag).addArray(PropertyIDs.SI_SUBST_STRINGS);
        }

        PropertyArrayHelper messages = new PropertyArrayHelper((PropertyBag)substStrings.getValue(), PropertyIDs.SI_TOTAL);

        // clean out the previous message
        messages.clear();

        // build the new message
        messages.add(Integer.valueOf(jobStatus.jobID));
        if (jobStatus.job != null)
        {
            messages.add(jobStatus.job.getTitle());
            messages.add(jobStatus.job.getKind());

        }
        else
        {
            // Placeholders keep the substitution strings in the same positions when the job object
            // is absent.
            messages.add("?");
            messages.add("?");
        }

        // resource ID of the job state text
        final int stateResourceID;
        // Statuses 0, 8 and 9 have their own state text; every other status, including the
        // completed ones, falls to the default.
        switch (jobStatus.status)
        {
            case 0: stateResourceID = 47502; break;
            case 8: stateResourceID = 49860; break;
            case 9: stateResourceID = 47504; break;
            default: stateResourceID = 47503;
        };

        PropertyBag stateString = new PropertyBag();
        stateString.setProperty(PropertyIDs.SI_RESOURCE_ID, new Integer(stateResourceID));

        messages.add(stateString);

        // The publication is saved on every call, so each progress callback writes to the CMS.
        publication.save();
    }
}
