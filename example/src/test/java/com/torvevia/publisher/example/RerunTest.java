/*
 * Checks second runs of instance 100 made through PublicationRun.rerun, which applies the input's
 * rerun part, calls ProcessingMain.PrepareRerun and runs the instance again. New deliveries are
 * found by noting the size of Platform.deliveries() before the rerun and taking the tail of the
 * list after it. The first PublicationRun object is read again after the rerun because the second
 * run writes to the same outbox folder.
 */
package com.torvevia.publisher.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.publisher.processing.ProcessingMain;
import com.torvevia.publisher.processing.ProcessingMain.JobStatusEnum;

import standin.FileStore;
import standin.Platform;

/** Running an instance again after PrepareRerun: failed recipients only, a redistribution; the admin log object. */
public class RerunTest
{
    /**
     * The line each run of instance 100 writes to the log; finding it again after the first run's
     * text shows that the second run appended to the log.
     */
    private static final String RUNNING = "Publication instance 100: Running the publication instance.";

    @Test
    public void rerunDeliversToTheFailedRecipientOnly() throws Exception
    {
        PublicationRun run = new PublicationRun("rerun-failed.xml", 100);
        assertEquals(JobStatusEnum.FAILURE, run.status);
        String statusInfo = Publish.statusInfo(Platform.repository().get(100)).toString();
        // The status info must name the address "carol@example..com" and code FBE60013, while
        // alice and bob are delivered.
        assertTrue(statusInfo, statusInfo.contains("carol@example..com") && statusInfo.contains("(FBE60013)"));
        assertEquals(Arrays.asList("alice@example.com", "bob@example.com"), run.recipients());
        int delivered = Platform.deliveries().size();

        assertEquals(JobStatusEnum.SUCCESS, PublicationRun.rerun("rerun-failed.xml", 100));
        assertEquals(Arrays.asList("alice@example.com", "bob@example.com", "carol@example.com"), run.recipients());
        List<String> again = Platform.deliveries().subList(delivered, Platform.deliveries().size());
        assertEquals(1, again.size());
        assertTrue(again.toString(), again.get(0).startsWith("Smtp carol@example.com"));
        assertEquals(Collections.emptyList(), Publish.statusInfo(Platform.repository().get(100)));
    }

    @Test
    public void redistributionGoesToTheChosenPrincipalAndAppendsToTheLogObject() throws Exception
    {
        PublicationRun run = new PublicationRun("redistribute.xml", 100);
        assertEquals(JobStatusEnum.SUCCESS, run.status);
        int logID = Platform.repository().get(100).getInt("SI_LOG_FILE_ID");
        PropertyBag log = Platform.repository().get(logID);
        // The log object is a Txt object whose parent is instance 100.
        assertEquals("Txt", log.getString(PropertyIDs.SI_KIND));
        assertEquals(100, log.getInt(PropertyIDs.SI_PARENTID));
        String firstRun = logText(logID);
        assertTrue(firstRun, firstRun.contains(RUNNING) && firstRun.contains("Scheduling of the publication is complete."));
        int delivered = Platform.deliveries().size();

        assertEquals(JobStatusEnum.SUCCESS, PublicationRun.rerun("redistribute.xml", 100));
        // bob appears twice in the outbox, once from each run, and all three new deliveries
        // mention bob.
        assertEquals(Arrays.asList("alice@example.com", "bob@example.com", "bob@example.com", "carol@example.com"),
            run.recipients());
        List<String> again = Platform.deliveries().subList(delivered, Platform.deliveries().size());
        assertEquals(again.toString(), 3, again.size());
        for (String delivery : again)
        {
            assertTrue(again.toString(), delivery.contains("bob"));
        }
        // The rerun keeps the same log object ID; its text starts with the first run's text and
        // contains the RUNNING line again after it.
        assertEquals(logID, Platform.repository().get(100).getInt("SI_LOG_FILE_ID"));
        String bothRuns = logText(logID);
        assertTrue(bothRuns, bothRuns.startsWith(firstRun) && bothRuns.substring(firstRun.length()).contains(RUNNING));
    }

    @Test
    public void unknownInstanceFailsAndPrepareRerunForgetsTheResult() throws Exception
    {
        // Running ID 999 from users.xml fails; after PrepareRerun, GetStatus must report UNKNOWN
        // for that ID.
        assertEquals(JobStatusEnum.FAILURE, new PublicationRun("users.xml", 999).status);
        ProcessingMain.PrepareRerun(999);
        assertEquals(JobStatusEnum.UNKNOWN, ProcessingMain.GetStatus(999));
    }

    static String logText(int logID) throws Exception
    {
        // Reads only the first file stored for the log object, decoded as UTF-8.
        return new String(Files.readAllBytes(FileStore.files(logID).get(0).toPath()), StandardCharsets.UTF_8);
    }
}
