/*
 * Runs instance 100 from three inputs to check who receives the publication: a system limit of two
 * recipients, bursting with a scope batch size of 0, and a principal excluded from the group. The
 * recipients compared are the sorted first addressees of the outbox messages.
 */
package com.torvevia.publisher.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.torvevia.publisher.processing.ProcessingMain;

import standin.Platform;

/** Who of the publication's group gets it: the system's recipient limit and the excluded principals. */
public class RecipientRulesTest
{
    @Test
    public void recipientLimitDeliversToTheFirstRecipientsAndFails() throws Exception
    {
        PublicationRun run = new PublicationRun("recipient-limit.xml", 100);
        assertEquals(ProcessingMain.JobStatusEnum.FAILURE, run.status);
        // The first two recipients still get mail although the run fails; the status info must
        // name the limit of 2, user "carol" with ID 23, and code FBE60322.
        assertEquals(Arrays.asList("alice@example.com", "bob@example.com"), run.recipients());
        String statusInfo = Publish.statusInfo(Platform.repository().get(100)).toString();
        assertTrue(statusInfo, statusInfo.contains("limit of 2") && statusInfo.contains("\"carol\" (23)")
            && statusInfo.contains("(FBE60322)"));
    }

    @Test
    public void scopeBatchesOfOneScopeStartWithTheFirstRecipient() throws Exception
    {
        PublicationRun run = new PublicationRun("users.xml", 100, 100, publication ->
        {
            // Bursting mode 1 and batch size 0 are set on publication 100; all three users must
            // still get mail, and the admin log must not contain FBE60016.
            publication.setProperty("SI_BURSTING_MODE", 1);
            publication.setProperty("SI_SCOPE_BATCH_SIZE", 0);
        });
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);
        assertEquals(Arrays.asList("alice@example.com", "bob@example.com", "carol@example.com"), run.recipients());
        String log = RerunTest.logText(Platform.repository().get(100).getInt("SI_LOG_FILE_ID"));
        assertFalse("no empty scope batch: " + log, log.contains("FBE60016"));
    }

    @Test
    public void excludedMemberOfTheGroupGetsNothing() throws Exception
    {
        PublicationRun run = new PublicationRun("excluded.xml", 100);
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);
        assertEquals(Arrays.asList("alice@example.com", "carol@example.com"), run.recipients());
        // The file system returns folder names in no fixed order, so they are sorted before
        // comparing; the excluded member has no disk folder.
        String[] folders = new java.io.File(run.folder, "disk").list();
        Arrays.sort(folders);
        assertEquals(Arrays.asList("alice", "carol"), Arrays.asList(folders));
    }
}
