package com.torvevia.publisher.example;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.publisher.processing.ProcessingMain;

import standin.FileStore;
import standin.Platform;
import standin.Session;

/**
 * The start: does the publishing service's part. Loads the stand-in repository from the input file, logs the user
 * on (with a server session beside it), runs the publication instance through ProcessingMain, waits with
 * GetStatus and prints the outcome, the instance's status info and what was delivered.
 * <p>
 * Arguments: the input file, then optionally the instance ID (default: the first publication instance in the
 * file) and the user name (default: Administrator). When the input has a {@code <rerun>} element, its objects'
 * properties are then set on the stored objects and the instance is run again after PrepareRerun.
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
        File input = new File(args[0]);
        RepositoryLoader.load(input);
        // A non-numeric instance ID fails here with a NumberFormatException, before anything runs.
        int instanceID = args.length > 1 ? Integer.parseInt(args[1]) : firstInstance();
        String userName = args.length > 2 ? args[2] : "Administrator";
        ProcessingMain.JobStatusEnum status = run(instanceID, userName);
        // With 0 as the starting point, every delivery made so far is listed.
        report(instanceID, status, 0);
        if (RepositoryLoader.rerun(input))
        {
            // the input's <rerun> changes were applied: run the instance again as a rerun
            int delivered = Platform.deliveries().size();
            // The delivery count is taken before PrepareRerun and the second run, so the rerun's
            // report lists only what the rerun delivered.
            ProcessingMain.PrepareRerun(instanceID);
            status = run(instanceID, userName);
            System.out.println("Rerun:");
            report(instanceID, status, delivered);
        }
        // The exit code follows the last run, which is the rerun when there was one: 0 on SUCCESS
        // and 1 on any other status. 2 is kept for a usage error.
        System.exit(status == ProcessingMain.JobStatusEnum.SUCCESS ? 0 : 1);
    }

    /** Prints the outcome, the status info, the global delivery rule result, the log object and the deliveries. */
    private static void report(int instanceID, ProcessingMain.JobStatusEnum status, int deliveredBefore)
        throws IOException
    {
        System.out.println("Publication instance " + instanceID + ": " + status);
        PropertyBag instance = Platform.repository().get(instanceID);
        if (instance == null)
        {
            return;
        }
        for (Object line : statusInfo(instance))
        {
            System.out.println("  status info: " + line);
        }
        if (globalDeliveryRule(instance) != null)
        {
            System.out.println("  global delivery rule: " + globalDeliveryRule(instance));
        }
        int logID = instance.getInt("SI_LOG_FILE_ID");
        // Only a positive log ID is looked up in the file store. For 0 or below, no log line is
        // printed.
        for (File log : logID > 0 ? FileStore.files(logID) : new ArrayList<File>())
        {
            System.out.println("  log object " + logID + ": " + log + " ("
                + java.nio.file.Files.readAllLines(log.toPath()).size() + " lines)");
        }
        List<String> deliveries = Platform.deliveries();
        for (String delivery : deliveries.subList(deliveredBefore, deliveries.size()))
        {
            System.out.println("  delivered: " + delivery);
        }
    }

    /** The instance's global delivery rule result: "met", "not met", "error", or null when not evaluated. */
    public static String globalDeliveryRule(PropertyBag instance)
    {
        PropertyBag state = instance.getPropertyBag("SI_PUBLICATION_STATE");
        int rule = state != null ? state.getInt("SI_GLOBAL_DELIVERY_RULE_RESULT") : 0;
        // 0 means not evaluated, 1 means met, 3 means not met, and any other value (2, for
        // example) is reported as "error".
        return rule == 0 ? null : rule == 1 ? "met" : rule == 3 ? "not met" : "error";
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
            // The start time is committed before RunInstance, so processing reads the stamped
            // instance.
            Platform.repository().commit(instance);
        }
        ProcessingMain.RunInstance(user, server, instanceID);
        ProcessingMain.JobStatusEnum status = ProcessingMain.GetStatus(instanceID);
        // Polls every 200 ms for as long as GetStatus reports RUNNING. Any other status ends the
        // wait.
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
        // A null instance, or a missing status info or substitution-string bag, gives an empty
        // list rather than an error.
        PropertyBag statusInfo = instance != null ? instance.getPropertyBag(PropertyIDs.SI_STATUSINFO) : null;
        PropertyBag lines = statusInfo != null ? statusInfo.getPropertyBag(PropertyIDs.SI_SUBST_STRINGS) : null;
        return lines != null ? new PropertyArrayHelper(lines, PropertyIDs.SI_TOTAL)
            : java.util.Collections.emptyList();
    }

    /**
     * Takes the first row the repository returns. Throws when the input holds no publication
     * instance.
     */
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
