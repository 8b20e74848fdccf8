/*
 * Runs pdf-merge.xml and zip-merge.xml for instance 100 and checks that each of the three e-mails
 * carries the merged file in place of its sources, and that each recipient's disk folder holds the
 * merged file beside the two documents. Messages are opened with javax.mail, the merged PDF is
 * read page by page with PdfReader and PdfTextExtractor, and the zip is read with ZipInputStream.
 * Row checks use REGIONS both to map a message's recipient to a region and to spot region rows in
 * extracted text. The helpers without private are reused by PostProcessingRulesTest.
 */
package com.torvevia.publisher.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.torvevia.publisher.processing.ProcessingMain;

/**
 * Publications of two documents whose post-processing plug-in merges each recipient's documents into one file:
 * the e-mail gets the merged file instead of its sources (distribution mode 2), the disk folder gets it beside
 * them (mode 1).
 */
public class PostProcessingPublicationTest
{
    /** The region (profile value) of each recipient, by user name. */
    static final Map<String, String> REGIONS = new HashMap<String, String>();

    static
    {
        REGIONS.put("alice", "East");
        REGIONS.put("bob", "West");
        REGIONS.put("carol", "North");
    }

    @Test
    public void pdfMergeSendsEachRecipientOnePdfWithThePagesOfBothDocuments() throws Exception
    {
        PublicationRun run = new PublicationRun("pdf-merge.xml", 100);
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);

        List<MimeMessage> messages = run.messages();
        assertEquals(3, messages.size());
        for (MimeMessage message : messages)
        {
            Multipart parts = (Multipart) message.getContent();
            // Part 0 is the text body and part 1 the merged file; a count of 2 shows the two
            // source documents were kept out of the e-mail.
            assertEquals("text and the merged PDF only", 2, parts.getCount());
            assertEquals("Regional sales.pdf", parts.getBodyPart(1).getFileName());
            String[] pages = pdfPages(content(parts.getBodyPart(1)));
            // One page per source document, in order: the sales page comes first, then the stock
            // page.
            assertEquals(2, pages.length);
            assertTrue(pages[0], pages[0].startsWith("Sales by region"));
            assertTrue(pages[1], pages[1].startsWith("Stock by region"));
            assertOnlyRowsOf(region(message), pages[0]);
            assertOnlyRowsOf(region(message), pages[1]);
        }
        assertBesideSources(run, "Regional sales.pdf");
    }

    @Test
    public void zipMergeSendsEachRecipientOneZipHoldingBothDocuments() throws Exception
    {
        PublicationRun run = new PublicationRun("zip-merge.xml", 100);
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);

        List<MimeMessage> messages = run.messages();
        assertEquals(3, messages.size());
        for (MimeMessage message : messages)
        {
            Multipart parts = (Multipart) message.getContent();
            assertEquals("text and the zip only", 2, parts.getCount());
            assertEquals("Regional sales.zip", parts.getBodyPart(1).getFileName());
            List<String> names = new ArrayList<String>();
            List<byte[]> contents = new ArrayList<byte[]>();
            unzip(content(parts.getBodyPart(1)), names, contents);
            // an entry is named as the document's file with its object's ID, and its place in the zip
            assertEquals(names.toString(), 2, names.size());
            // The patterns accept any object ID digits but fix the order of the entries: the PDF
            // is entry 1 and the text document entry 2.
            assertTrue(names.get(0), names.get(0).matches("Sales by region\\d+_1\\.pdf"));
            assertTrue(names.get(1), names.get(1).matches("Stock by region\\d+_2\\.txt"));
            // Only the first page of the PDF entry is checked; the text entry is decoded as UTF-8
            // before its rows are checked.
            assertOnlyRowsOf(region(message), pdfPages(contents.get(0))[0]);
            assertOnlyRowsOf(region(message), new String(contents.get(1), StandardCharsets.UTF_8));
        }
        assertBesideSources(run, "Regional sales.zip");
    }

    /** The region of the message's recipient. */
    static String region(MimeMessage message) throws Exception
    {
        String to = message.getAllRecipients()[0].toString();
        return REGIONS.get(to.substring(0, to.indexOf('@')));
    }

    /** Fails unless the text has rows and each row (a line starting with a region) is of the region. */
    static void assertOnlyRowsOf(String region, String text)
    {
        // A line counts as a row only when its first whitespace-separated word is a REGIONS value,
        // so headers are skipped; "West 120" in East's text fails at once, and text without any
        // region line fails at the end because rows stays 0.
        int rows = 0;
        for (String line : text.split("\n"))
        {
            String first = line.trim().split("\\s+")[0];
            if (REGIONS.containsValue(first))
            {
                assertEquals(text, region, first);
                rows++;
            }
        }
        assertTrue(text, rows > 0);
    }

    static byte[] content(BodyPart part) throws Exception
    {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // The data handler writes the part's decoded content, so the bytes are the attachment
        // itself and not its transfer encoding.
        part.getDataHandler().writeTo(content);
        return content.toByteArray();
    }

    /** The text of each page of the PDF. */
    static String[] pdfPages(byte[] pdf) throws Exception
    {
        PdfReader reader = new PdfReader(pdf);
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        String[] pages = new String[reader.getNumberOfPages()];
        for (int i = 0; i < pages.length; i++)
        {
            // PdfTextExtractor numbers pages from 1, so index i of the array holds page i + 1.
            pages[i] = extractor.getTextFromPage(i + 1);
        }
        return pages;
    }

    private static void unzip(byte[] zip, List<String> names, List<byte[]> contents) throws Exception
    {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
        {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
            {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the current entry until read returns -1, then adds the name and the bytes
                // together so that names and contents stay aligned by index.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                {
                    content.write(buffer, 0, n);
                }
                names.add(entry.getName());
                contents.add(content.toByteArray());
            }
        }
    }

    /** Each recipient's disk folder holds the merged file beside the two documents. */
    private static void assertBesideSources(PublicationRun run, String merged)
    {
        // One subfolder per recipient is expected under disk, and each must hold exactly three
        // files: the two documents and the merged file.
        File[] folders = new File(run.folder, "disk").listFiles();
        assertEquals(3, folders.length);
        for (File folder : folders)
        {
            List<String> names = Arrays.asList(folder.list());
            assertEquals(names.toString(), 3, names.size());
            assertTrue(names.toString(), names.contains(merged));
        }
    }
}
