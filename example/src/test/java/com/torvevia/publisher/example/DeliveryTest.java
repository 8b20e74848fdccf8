/*
 * Runs sample publications to three users, each personalized by region, and checks what reached
 * each destination: FTP folders on disk, inbox copies in the repository, and mail messages. Every
 * test builds a PublicationRun from an input file for instance 100, asserts its status, then
 * inspects the delivered content. REGIONS and NAMES hold the expected personalization, and
 * assertOnlyRegion checks that a tab-separated table holds only one region's rows. The last test
 * alters an object before the run and checks that the broken delivery fails while the other
 * recipients are still served.
 */
package com.torvevia.publisher.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IRemoteFile;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.publisher.processing.ProcessingMain;

import standin.Platform;

/**
 * Deliveries to FTP and to inboxes, the documents in the e-mail body (MHTML) and static documents, each through a
 * publication to three users personalized by region.
 */
public class DeliveryTest
{
    /**
     * Keyed by user name as it appears in the FTP folder names, the inbox titles and the local
     * part of the mail addresses.
     */
    private static final Map<String, String> REGIONS = new HashMap<String, String>();
    /**
     * The three users' IDs, as used for SI_OWNERID, with the full names that end each inbox copy's
     * title.
     */
    private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

    static
    {
        REGIONS.put("alice", "East");
        REGIONS.put("bob", "West");
        REGIONS.put("carol", "North");
        NAMES.put(21, "Alice Archer");
        NAMES.put(22, "Bob Baker");
        NAMES.put(23, "Carol Clark");
    }

    @Test
    public void ftpFolderAndInboxesGetEachRecipientsDocuments() throws Exception
    {
        PublicationRun run = new PublicationRun("ftp-inbox.xml", 100);
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);

        // One folder per recipient under the FTP host and path, each holding two documents.
        File[] folders = new File(run.folder, "ftp/ftp.example.com/reports").listFiles();
        assertEquals(3, folders.length);
        for (File folder : folders)
        {
            assertEquals(2, folder.list().length);
            // The order of list() is not fixed, so whichever of the two names ends in .txt is
            // taken as the stock table.
            File text = new File(folder, folder.list()[0].endsWith(".txt") ? folder.list()[0] : folder.list()[1]);
            assertTrue(text.getName(), text.getName().startsWith("Stock by region"));
            assertOnlyRegion(REGIONS.get(folder.getName()), new String(Files.readAllBytes(text.toPath()),
                StandardCharsets.UTF_8));
        }

        for (Map.Entry<Integer, String> user : NAMES.entrySet())
        {
            List<IInfoObject> inboxes = Platform.server().infoStore().query(
                "SELECT SI_ID FROM CI_INFOOBJECTS WHERE SI_KIND = 'Inbox' AND SI_OWNERID = " + user.getKey());
            // Each user owns exactly one inbox, whose copies are then found by SI_PARENTID.
            assertEquals(1, inboxes.size());
            List<IInfoObject> copies = Platform.server().infoStore().query(
                "SELECT SI_ID FROM CI_INFOOBJECTS WHERE SI_PARENTID = " + inboxes.get(0).getID());
            assertEquals(2, copies.size());
            for (IInfoObject copy : copies)
            {
                assertTrue(copy.getTitle(), copy.getTitle().endsWith(" for " + user.getValue()));
                if (copy.getTitle().startsWith("Stock by region"))
                {
                    // The inbox's title is the user name, e.g. bob, which REGIONS maps to West.
                    String region = REGIONS.get(inboxes.get(0).getTitle());
                    assertOnlyRegion(region, content((IRemoteFile) copy.getFiles().get(0)));
                }
            }
        }
    }

    @Test
    public void emailBodyHoldsBothDocumentsMergedBetweenTheMessageTexts() throws Exception
    {
        PublicationRun run = new PublicationRun("mhtml-body.xml", 100);
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);

        assertEquals(3, run.messages().size());
        for (MimeMessage message : run.messages())
        {
            String to = message.getAllRecipients()[0].toString();
            String region = REGIONS.get(to.substring(0, to.indexOf('@')));
            Multipart parts = (Multipart) message.getContent();
            // Both documents sit inside the single body part, not as separate attachments.
            assertEquals("the body only: no attachments", 1, parts.getCount());
            Multipart page = (Multipart) parts.getBodyPart(0).getContent();
            assertTrue(page.getContentType(), page.getContentType().startsWith("multipart/related"));
            String html = (String) page.getBodyPart(0).getContent();
            assertTrue(html, html.contains("<h1>Sales by region</h1>") && html.contains("<h1>Stock by region</h1>"));
            assertTrue(html, html.contains("<td>" + region + "</td>"));
            for (String other : REGIONS.values())
            {
                // Any region other than the recipient's must not appear as a table cell.
                assertTrue(html, other.equals(region) || !html.contains("<td>" + other + "</td>"));
            }
            // The subject is "Sales for " plus the recipient's name; that name must follow Hello
            // after <body> and before the first table, while Regards follows the last table, so
            // the message texts frame the merged documents.
            int greeting = html.indexOf("Hello " + message.getSubject().substring("Sales for ".length()));
            assertTrue(html, greeting > html.indexOf("<body>") && greeting < html.indexOf("<table"));
            assertTrue(html, html.indexOf("Regards") > html.lastIndexOf("</table>"));
        }
    }

    @Test
    public void staticDocumentIsCopiedOncePerScopeBatchAndDeliveredToEveryRecipient() throws Exception
    {
        PublicationRun run = new PublicationRun("static-document.xml", 100);
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);

        // The expected static content is read from the input folder relative to the working
        // directory.
        String terms = new String(Files.readAllBytes(new File("input", "delivery-terms.txt").toPath()),
            StandardCharsets.UTF_8);
        assertEquals(3, run.messages().size());
        for (MimeMessage message : run.messages())
        {
            String to = message.getAllRecipients()[0].toString();
            Multipart parts = (Multipart) message.getContent();
            assertEquals("text, the personalized document and the static one", 3, parts.getCount());
            boolean termsFound = false;
            // Starts at 1 because part 0 is the message text.
            for (int i = 1; i < parts.getCount(); i++)
            {
                BodyPart part = parts.getBodyPart(i);
                if (part.getFileName().startsWith("Delivery terms"))
                {
                    assertEquals(terms, content(part));
                    termsFound = true;
                }
                else
                {
                    assertOnlyRegion(REGIONS.get(to.substring(0, to.indexOf('@'))), content(part));
                }
            }
            assertTrue(to, termsFound);
        }

        int scopeBatches = 0;
        int copies = 0;
        // Counts only objects with IDs above the instance's 100, i.e. those created by the run.
        for (PropertyBag object : Platform.repository().query("SELECT SI_ID FROM CI_INFOOBJECTS WHERE SI_ID > 100",
            null))
        {
            scopeBatches += "ScopeBatch".equals(object.getString(PropertyIDs.SI_KIND)) ? 1 : 0;
            String name = object.getString(PropertyIDs.SI_NAME);
            copies += name != null && name.startsWith("Delivery terms") ? 1 : 0;
        }
        assertEquals(3, scopeBatches);
        // Equal counts show one static copy per scope batch.
        assertEquals(scopeBatches, copies);
    }

    @Test
    public void anAddressWithoutDomainOrAnFtpDestinationWithoutHostFailsItsDelivery() throws Exception
    {
        // carol's empty address leaves her To as %SI_EMAIL_ADDRESS%, which no mail server takes
        PublicationRun run = new PublicationRun("users.xml", 100, 23,
            carol -> carol.setProperty("SI_EMAIL_ADDRESS", ""));
        assertEquals(ProcessingMain.JobStatusEnum.FAILURE, run.status);
        assertTrue(Publish.statusInfo(Platform.repository().get(100)).toString().contains("(FBE60013)"));
        // Carol's failed address does not stop alice and bob from being served.
        assertEquals(Arrays.asList("alice@example.com", "bob@example.com"), run.recipients());

        // Destination 1 of the publication loses its server name before the run.
        run = new PublicationRun("ftp-inbox.xml", 100, 100, publication -> publication.getPropertyBag("SI_SCHEDULEINFO")
            .getPropertyBag("SI_DESTINATIONS").getPropertyBag("1").getPropertyBag("SI_DEST_SCHEDULEOPTIONS")
            .remove("SI_SERVER_NAME"));
        assertEquals(ProcessingMain.JobStatusEnum.FAILURE, run.status);
        // list() returns null when no ftp folder exists, so nothing was written.
        assertEquals(null, new File(run.folder, "ftp").list());
    }

    static String content(IRemoteFile file) throws Exception
    {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        file.download(content);
        return content.toString("UTF-8");
    }

    private static String content(BodyPart part) throws Exception
    {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        part.getDataHandler().writeTo(content);
        return content.toString("UTF-8");
    }

    /**
     * The first line is a header and is skipped; at least one data row is required. The tab after
     * the region means "East\tTea" passes for East but "Eastern\tTea" does not; trim drops the
     * trailing newline so no empty last row is checked.
     */
    static void assertOnlyRegion(String region, String table)
    {
        String[] lines = table.trim().split("\n");
        assertTrue(table, lines.length > 1);
        for (int i = 1; i < lines.length; i++)
        {
            assertTrue(table, lines[i].startsWith(region + "\t"));
        }
    }
}
