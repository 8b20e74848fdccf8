package com.torvevia.publisher.example;

import java.io.File;
import java.util.List;

import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.publisher.processing.ProcessingMain;

import standin.Platform;
import standin.Session;

/**
 * The start: does the publishing service's part. Loads the stand-in repository from the input file, logs the user
 * on (with a server session beside it), runs the publication instance through ProcessingMain, waits with
 * GetStatus and prints the outcome, the instance's status info and what was delivered.
 * <p>
 * Arguments: the input file, then optionally the instance ID (default: the first publication instance in the
 * file) and the user name (default: Administrator).
 */
public class Publish
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.err.println("usage: Publish <input.xml> [instanceID] [userName]");
            System.exit(2);
        }
        RepositoryLoader.load(new File(args[0]));
        int instanceID = args.length > 1 ? Integer.parseInt(args[1]) : firstInstance();
        String userName = args.length > 2 ? args[2] : "Administrator";
        ProcessingMain.JobStatusEnum status = run(instanceID, userName);
        System.out.println("Publication instance " + instanceID + ": " + status);
        PropertyBag instance = Platform.repository().get(instanceID);
        for (Object line : statusInfo(instance))
        {
            System.out.println("  status info: " + line);
        }
        if (instance != null && instance.getInt("SI_LOG_FILE_ID") > 0)
        {
            System.out.println("  log object: " + instance.getInt("SI_LOG_FILE_ID"));
        }
        for (String delivery : Platform.deliveries())
        {
            System.out.println("  delivered: " + delivery);
        }
        System.exit(status == ProcessingMain.JobStatusEnum.SUCCESS ? 0 : 1);
    }

    /** Runs the instance as the user and waits until it is no longer running. */
    public static ProcessingMain.JobStatusEnum run(int instanceID, String userName) throws Exception
    {
        Session user = Platform.logon(userName);
        Session server = Platform.server();
        PropertyBag instance = Platform.repository().get(instanceID);
        if (instance != null)
        {
            // the publishing service stamps the start of the run
            instance.setProperty(PropertyIDs.SI_STARTTIME, new java.util.Date());
            Platform.repository().commit(instance);
        }
        ProcessingMain.RunInstance(user, server, instanceID);
        ProcessingMain.JobStatusEnum status = ProcessingMain.GetStatus(instanceID);
        while (status == ProcessingMain.JobStatusEnum.RUNNING)
        {
            Thread.sleep(200);
            status = ProcessingMain.GetStatus(instanceID);
        }
        return status;
    }

    /** The lines of the instance's SI_STATUSINFO. */
    public static List<Object> statusInfo(PropertyBag instance)
    {
        PropertyBag statusInfo = instance != null ? instance.getPropertyBag(PropertyIDs.SI_STATUSINFO) : null;
        PropertyBag lines = statusInfo != null ? statusInfo.getPropertyBag(PropertyIDs.SI_SUBST_STRINGS) : null;
        return lines != null ? new PropertyArrayHelper(lines, PropertyIDs.SI_TOTAL)
            : java.util.Collections.emptyList();
    }

    private static int firstInstance()
    {
        List<PropertyBag> found = Platform.repository().query(
            "SELECT SI_ID FROM CI_INFOOBJECTS WHERE SI_KIND = 'Publication' AND SI_INSTANCE = 1", null);
        if (found.isEmpty())
        {
            throw new IllegalArgumentException("No publication instance in the input");
        }
        return found.get(0).getInt(PropertyIDs.SI_ID);
    }
}
