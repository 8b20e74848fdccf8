/*
 * Changes pdf-merge.xml before the run to test the edges of the post-processing step: a document
 * of another kind, which the PDF merge leaves out; a title with characters that file names forbid;
 * and the merge plug-in replaced by TestContextPlugin. Each test reads attachments and checks
 * per-region rows with the helpers of PostProcessingPublicationTest.
 */
package com.torvevia.publisher.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.torvevia.publisher.postprocessing.plugin.TestContextPlugin;
import com.torvevia.publisher.processing.ProcessingMain;

import standin.FileStore;
import standin.Platform;

/** The rules the post-processing plug-ins rest on: which documents they take, the merged file's name, the context. */
public class PostProcessingRulesTest
{
    @Test
    public void pdfMergeLeavesATextDocumentOutAndItIsStillDelivered() throws Exception
    {
        // Marking object 32 as kind "Txt" leaves only one PDF to merge; the text document is
        // delivered on its own, so each e-mail has three parts.
        PublicationRun run = new PublicationRun("pdf-merge.xml", 100, 32,
            stock -> stock.setProperty("SI_KIND", "Txt"));
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);

        List<MimeMessage> messages = run.messages();
        assertEquals(3, messages.size());
        for (MimeMessage message : messages)
        {
            Multipart parts = (Multipart) message.getContent();
            assertEquals("text, the merged PDF and the text document", 3, parts.getCount());
            // The order of the two attachments is not fixed, so the merged part is found by its
            // .pdf extension and the other part is taken as the text document.
            BodyPart merged = parts.getBodyPart(1).getFileName().endsWith(".pdf") ? parts.getBodyPart(1)
                : parts.getBodyPart(2);
            BodyPart text = merged == parts.getBodyPart(1) ? parts.getBodyPart(2) : parts.getBodyPart(1);
            assertEquals("Regional sales.pdf", merged.getFileName());
            String[] pages = PostProcessingPublicationTest.pdfPages(PostProcessingPublicationTest.content(merged));
            assertEquals("the PDF document's page only", 1, pages.length);
            assertTrue(pages[0], pages[0].startsWith("Sales by region"));
            assertTrue(text.getFileName(), text.getFileName().startsWith("Stock by region")
                && text.getFileName().endsWith(".txt"));
            PostProcessingPublicationTest.assertOnlyRowsOf(PostProcessingPublicationTest.region(message),
                new String(PostProcessingPublicationTest.content(text), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aTitleWithCharactersBarredFromFileNamesStillGivesTheMergedPdfNamedAfterIt() throws Exception
    {
        PublicationRun run = new PublicationRun("pdf-merge.xml", 100, 100,
            publication -> publication.setProperty("SI_NAME", "Sales/Q1: East?"));
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);

        List<MimeMessage> messages = run.messages();
        assertEquals(3, messages.size());
        for (MimeMessage message : messages)
        {
            Multipart parts = (Multipart) message.getContent();
            assertEquals("text and the merged PDF only", 2, parts.getCount());
            assertEquals("Sales/Q1: East?.pdf", parts.getBodyPart(1).getFileName());
            assertEquals(2, PostProcessingPublicationTest.pdfPages(
                PostProcessingPublicationTest.content(parts.getBodyPart(1))).length);
        }
    }

    @Test
    public void testContextPluginReadsEachScopeFilterWithoutErrorsAndMakesNothing() throws Exception
    {
        // Swaps the class of handler "1" under SI_ON_POST_PROCESS_PERSONALIZED_DOCS for
        // TestContextPlugin; it merges nothing, so both documents reach each e-mail.
        PublicationRun run = new PublicationRun("pdf-merge.xml", 100, 100,
            publication -> publication.getPropertyBag("SI_PUBLICATION_EVENT_HANDLERS")
                .getPropertyBag("SI_ON_POST_PROCESS_PERSONALIZED_DOCS").getPropertyBag("1")
                .setProperty("SI_PLUGIN_CLASS_NAME", TestContextPlugin.class.getName()));
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);

        // nothing merged: each e-mail has both documents
        List<MimeMessage> messages = run.messages();
        assertEquals(3, messages.size());
        for (MimeMessage message : messages)
        {
            assertEquals("text and two documents", 3, ((Multipart) message.getContent()).getCount());
        }
        // the plug-in's errors (and a failure to load or run it) would be in the admin log
        int logID = Platform.repository().get(100).getInt("SI_LOG_FILE_ID");
        // The log object's ID is read from instance 100; it must have at least one file, and no
        // line in any of them may contain the plug-in's simple class name.
        List<File> logs = FileStore.files(logID);
        assertFalse("admin log " + logID, logs.isEmpty());
        for (File log : logs)
        {
            for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8))
            {
                assertFalse(line, line.contains(TestContextPlugin.class.getSimpleName()));
            }
        }
    }
}
