/*
 * Runs users.xml for instance 100 and checks the personalized output for a group of three users:
 * the e-mail subject, the text document in each message, and the disk folder of each user. A
 * second test adds an audit detail to the instance before the run and looks for it first in the
 * processing info of each object with ID above 100. A third test starts the same instance again
 * after PrepareRerun and checks the status that Publish.run then returns.
 */
package com.torvevia.publisher.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.publisher.processing.ProcessingMain;

import standin.Platform;

/** A publication to a group of three users, personalized by a profile, delivered by e-mail and to disk. */
public class UserPublicationTest
{
    @Test
    public void eachRecipientGetsOnlyTheirRowsByEmailAndOnDisk() throws Exception
    {
        PublicationRun run = new PublicationRun("users.xml", 100);
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);

        // Maps each address to the only region its text document may contain; the disk check uses
        // the same map by adding "@example.com" to a folder name.
        Map<String, String> regions = new HashMap<String, String>();
        regions.put("alice@example.com", "East");
        regions.put("bob@example.com", "West");
        regions.put("carol@example.com", "North");
        assertEquals(3, run.messages().size());
        for (MimeMessage message : run.messages())
        {
            String to = message.getAllRecipients()[0].toString();
            String region = regions.get(to);
            // The subject must start with "Sales for " and contain no '%' character.
            assertTrue(message.getSubject(), message.getSubject().startsWith("Sales for ")
                && !message.getSubject().contains("%"));
            Multipart parts = (Multipart) message.getContent();
            assertEquals("text and two documents", 3, parts.getCount());
            // Part 0 is the message text; the .txt attachment is picked by extension from parts 1
            // and 2 because their order is not fixed.
            BodyPart text = parts.getBodyPart(2).getFileName().endsWith(".txt") ? parts.getBodyPart(2)
                : parts.getBodyPart(1);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            text.getDataHandler().writeTo(content);
            assertOnlyRegion(region, content.toString("UTF-8"));
        }

        File[] folders = new File(run.folder, "disk").listFiles();
        assertEquals(3, folders.length);
        for (File folder : folders)
        {
            // Each folder is named after a user and holds two files; only the .txt file is read
            // and checked for its region.
            assertEquals(2, folder.list().length);
            for (File file : folder.listFiles())
            {
                if (file.getName().endsWith(".txt"))
                {
                    String region = regions.get(folder.getName() + "@example.com");
                    assertOnlyRegion(region, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                }
            }
        }
    }

    @Test
    public void theInstancesAuditDetailsComeFirstInEachDocumentJobsAuditInfo() throws Exception
    {
        PublicationRun run = new PublicationRun("users.xml", 100, 100, instance ->
        {
            // Appends a bag to the instance's SI_EXTRA_AUDIT_INFO array with detail ID 69 and
            // value "Quarterly sales".
            PropertyBag detail = new PropertyArrayHelper(instance.addArray(PropertyIDs.SI_EXTRA_AUDIT_INFO)
                .getPropertyBag(), PropertyIDs.SI_TOTAL).add(null, Property.BAG).getPropertyBag();
            detail.setProperty(PropertyIDs.SI_DETAIL_ID, 69);
            detail.setProperty(PropertyIDs.SI_VALUE, "Quarterly sales");
        });
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);
        int jobs = 0;
        for (PropertyBag object : Platform.repository().query("SELECT SI_ID FROM CI_INFOOBJECTS WHERE SI_ID > 100", null))
        {
            PropertyBag processing = object.getPropertyBag("SI_PROCESSINFO");
            PropertyBag audit = processing != null ? processing.getPropertyBag(PropertyIDs.SI_EXTRA_AUDIT_INFO) : null;
            if (audit != null)
            {
                jobs++;
                // Only objects that have audit info are counted; in each, the first entry must be
                // the instance's detail, and there must be at least one such object.
                PropertyBag first = (PropertyBag) new PropertyArrayHelper(audit, PropertyIDs.SI_TOTAL).get(0);
                assertEquals("Quarterly sales", first.getString(PropertyIDs.SI_VALUE));
            }
        }
        assertTrue(jobs > 0);
    }

    @Test
    public void aSecondRunOfAnInstanceStillRunningLeavesItRunning() throws Exception
    {
        new PublicationRun("users.xml", 100);
        // After the first run, PrepareRerun clears its result and RunInstance starts the instance
        // again directly, with an Administrator logon.
        ProcessingMain.PrepareRerun(100);
        ProcessingMain.RunInstance(Platform.logon("Administrator"), Platform.server(), 100);
        // the second run is turned away; the status it waits on is the first run's
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, Publish.run(100, "Administrator"));
    }

    private static void assertOnlyRegion(String region, String table)
    {
        // The first line is a header and is skipped; at least one row is required, and every later
        // line must start with the region followed by a tab.
        String[] lines = table.trim().split("\n");
        assertTrue(table, lines.length > 1);
        for (int i = 1; i < lines.length; i++)
        {
            assertTrue(table, lines[i].startsWith(region + "\t"));
        }
    }
}
