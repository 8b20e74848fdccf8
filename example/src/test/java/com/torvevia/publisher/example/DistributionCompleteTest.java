/*
 * Runs a publication whose distribution-complete step cleans up scope batches, then checks that
 * delivery still happened and what the cleanup left behind. The first test looks at the files
 * delivered to disk and at the repository afterwards; the second adds a static document and checks
 * that its copies and document jobs are gone too.
 */
package com.torvevia.publisher.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.publisher.processing.ProcessingMain;

import standin.Platform;

/** Distribution-complete plug-ins run after the delivery of each scope batch. */
public class DistributionCompleteTest
{
    @Test
    public void cleanScopeBatchDeletesArtifactsAndScopeBatchesAfterDelivery() throws Exception
    {
        PublicationRun run = new PublicationRun("clean-scope-batch.xml", 100);
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);

        // Files delivered to disk survive the cleanup: three recipient folders of two documents
        // each, the text one holding the Stock column.
        File[] folders = new File(run.folder, "disk").listFiles();
        assertEquals(3, folders.length);
        for (File folder : folders)
        {
            assertEquals(2, folder.list().length);
            File text = new File(folder, folder.list()[0].endsWith(".txt") ? folder.list()[0] : folder.list()[1]);
            assertTrue(text.getName(), new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8)
                .contains("\tStock\n"));
        }
        // Neither scope batches nor objects flagged as publication artifacts remain.
        assertEquals(0, Platform.repository().query(
            "SELECT SI_ID FROM CI_INFOOBJECTS WHERE SI_KIND = 'ScopeBatch' OR SI_PUBLICATION_ARTIFACT = 1", null)
            .size());
        assertEquals("the instance itself stays", 1, Platform.repository().query(
            "SELECT SI_ID FROM CI_INFOOBJECTS WHERE SI_ID = 100", null).size());
    }

    @Test
    public void cleanScopeBatchAlsoDeletesStaticDocumentCopiesAndDocumentJobs() throws Exception
    {
        // Before the run, the publication gets document 32 as its only static document.
        PublicationRun run = new PublicationRun("clean-scope-batch.xml", 100, 100, publication ->
            new PropertyArrayHelper(publication.addArray("SI_STATIC_DOCUMENTS").getPropertyBag(), PropertyIDs.SI_TOTAL)
                .add(32));
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);
        // of what the run made, only the instance's log object stays
        assertEquals(1, Platform.repository().query("SELECT SI_ID FROM CI_INFOOBJECTS WHERE SI_ID > 100", null).size());
    }
}
