package com.torvevia.publisher.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.torvevia.publisher.processing.ProcessingMain;

import standin.Platform;

/**
 * Publications whose recipients come from a data provider: three rows for two recipients (a.archer twice, regions
 * East and North; d.dunn, region West), each recipient mailed the document with only the rows of their regions.
 */
public class DynamicRecipientPublicationTest
{
    @Test
    public void reportRecipientsEachGetTheirRowsAfterTheReportRan() throws Exception
    {
        PublicationRun run = new PublicationRun("dynamic-report.xml", 100);
        assertEachRecipientGotTheirRows(run);

        // the report had no saved data: a copy of it ran under the instance and the handler keeps its id
        PropertyBag handler = handler(Platform.repository().get(100));
        // The handler records which instance supplied the recipient data.
        int copyID = handler.getInt("SI_DYNAMIC_DATA_DOCUMENT_INSTANCE_ID");
        PropertyBag copy = Platform.repository().get(copyID);
        // The copy must be a distinct, stored object. It is checked below to be a CrystalReport
        // whose parent is the instance 100.
        assertTrue("copy " + copyID, copyID != 35 && copy != null);
        assertEquals("CrystalReport", copy.getString(PropertyIDs.SI_KIND));
        assertEquals(100, copy.getInt(PropertyIDs.SI_PARENTID));
    }

    @Test
    public void queryDocumentRecipientsEachGetTheirRows() throws Exception
    {
        assertEachRecipientGotTheirRows(new PublicationRun("dynamic-query.xml", 100));
    }

    /** The "read recipients" handler of the publication. */
    static PropertyBag handler(PropertyBag publication)
    {
        // The first handler is stored under the key "1".
        return publication.getPropertyBag("SI_PUBLICATION_EVENT_HANDLERS").getPropertyBag("SI_ON_READ_RECIPIENTS")
            .getPropertyBag("1");
    }

    /** The text of the PDF attachments of the message. */
    static String documentText(MimeMessage message) throws Exception
    {
        StringBuilder text = new StringBuilder();
        Multipart parts = (Multipart) message.getContent();
        for (int i = 0; i < parts.getCount(); i++)
        {
            BodyPart part = parts.getBodyPart(i);
            // startsWith also matches content types that carry parameters after the type.
            if (part.getContentType().startsWith("application/pdf"))
            {
                ByteArrayOutputStream pdf = new ByteArrayOutputStream();
                part.getDataHandler().writeTo(pdf);
                // Only page 1 of each PDF is read, so rows past the first page would not be seen.
                text.append(new PdfTextExtractor(new PdfReader(pdf.toByteArray())).getTextFromPage(1));
            }
        }
        return text.toString();
    }

    private static void assertEachRecipientGotTheirRows(PublicationRun run) throws Exception
    {
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);
        Map<String, String> names = new HashMap<String, String>();
        names.put("alice@example.com", "Alice Archer");
        names.put("dan@example.com", "Dan Dunn");
        List<MimeMessage> messages = run.messages();
        // Three data rows give two messages, because a.archer's rows merge into one recipient.
        assertEquals(2, messages.size());
        for (MimeMessage message : messages)
        {
            String to = message.getRecipients(Message.RecipientType.TO)[0].toString();
            // names.remove makes a second message to the same address fail this check.
            assertTrue(to, names.containsKey(to));
            assertEquals("Sales for " + names.remove(to), message.getSubject());
            String text = documentText(message);
            boolean alice = to.startsWith("alice");
            // a.archer's two rows merged into one recipient with both regions; d.dunn's own region only
            assertEquals(text, alice, text.contains("East Tea 120"));
            assertEquals(text, alice, text.contains("North Cocoa 45"));
            assertEquals(text, alice, text.contains("East Coffee 60"));
            assertEquals(text, !alice, text.contains("West Coffee 80"));
        }
    }
}
