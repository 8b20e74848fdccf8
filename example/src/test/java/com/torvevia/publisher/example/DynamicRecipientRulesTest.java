/*
 * Checks the rules behind dynamic recipient publications by loading an input file, optionally
 * changing one repository object through a callback, running instance 100, and then inspecting the
 * job status, the outbox messages and the status info. Each PublicationRun resets the platform and
 * works in a new temporary folder, so tests share no messages or repository state. The helper
 * assertFailedWith groups the checks for a failed run: the FAILURE status, a status-info code read
 * from object 100, and an empty outbox.
 */
package com.torvevia.publisher.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.publisher.processing.ProcessingMain;

import standin.Platform;

/** The rules the dynamic recipient publications rest on, run on small variants of the start's inputs. */
public class DynamicRecipientRulesTest
{
    @Test
    public void onlyTheIncludedRecipientsGetTheDocument() throws Exception
    {
        // Gives publication 100 a SI_DYNAMIC_RECIPIENTS array holding only "d.dunn", so exactly
        // one message is expected, addressed to the one address that input gives that name.
        PublicationRun run = new PublicationRun("dynamic-query.xml", 100, 100, publication ->
            new PropertyArrayHelper(publication.addArray("SI_DYNAMIC_RECIPIENTS").getPropertyBag(),
                PropertyIDs.SI_TOTAL).add("d.dunn"));
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);
        List<MimeMessage> messages = run.messages();
        assertEquals(1, messages.size());
        assertEquals("dan@example.com", messages.get(0).getRecipients(Message.RecipientType.TO)[0].toString());
    }

    @Test
    public void aQueryDocumentWithoutRowsHasNoRecipients() throws Exception
    {
        // Replaces the SI_ROWS of object 35's SI_DATA with an empty array; with no rows there is
        // nobody to deliver to, yet the run still ends in SUCCESS with an empty outbox.
        PublicationRun run = new PublicationRun("dynamic-query.xml", 100, 35,
            document -> document.getPropertyBag("SI_DATA").addArray("SI_ROWS"));
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);
        assertEquals(0, run.messages().size());
    }

    @Test
    public void theSourcesOfAQueryDocumentAreItsDataProvidersNames() throws Exception
    {
        // No PublicationRun is made here, so the platform is reset directly; Sources prints to
        // System.out, which is swapped for a UTF-8 buffer and put back in finally even if main
        // throws.
        Platform.reset();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try
        {
            Sources.main(new String[] {"input/dynamic-query.xml", "35"});
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("Sources of document 35: [Recipients]"));
    }

    @Test
    public void aMissingRecipientDocumentFailsTheRunForEitherProvider() throws Exception
    {
        // Both providers get the same change, with the handler of publication 100 pointed at
        // document ID 999; the input name is passed on as the assertion message so a failure shows
        // which provider broke the rule.
        for (String input : new String[] {"dynamic-report.xml", "dynamic-query.xml"})
        {
            PublicationRun run = new PublicationRun(input, 100, 100,
                publication -> DynamicRecipientPublicationTest.handler(publication)
                    .setProperty("SI_DYNAMIC_DATA_DOCUMENT_ID", 999));
            assertFailedWith(input, run, "FBE60311");
        }
    }

    @Test
    public void aMissingIdentifierColumnFailsTheRun() throws Exception
    {
        // Renaming the identifier column mapping to "Nickname" must fail the run with code
        // FBE60307 and deliver nothing.
        PublicationRun run = new PublicationRun("dynamic-query.xml", 100, 100, publication ->
            publication.getPropertyBag("SI_DYNAMIC_RECIPIENTS_PROFILE_VALUE_MAPPINGS").setProperty("SI_NAME",
                "Nickname"));
        assertFailedWith("", run, "FBE60307");
    }

    @Test
    public void aReportWithSavedDataIsReadAsItIs() throws Exception
    {
        // With SI_HASSAVEDDATA set on report 35, two messages are sent, the handler records
        // instance ID 0, and no CrystalReport child of 100 exists in the repository.
        PublicationRun run = new PublicationRun("dynamic-report.xml", 100, 35,
            report -> report.setProperty("SI_HASSAVEDDATA", true));
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);
        assertEquals(2, run.messages().size());
        // no copy of the report was run
        assertEquals(0, DynamicRecipientPublicationTest.handler(Platform.repository().get(100))
            .getInt("SI_DYNAMIC_DATA_DOCUMENT_INSTANCE_ID"));
        assertEquals(0, Platform.repository().query("SELECT SI_ID FROM CI_INFOOBJECTS WHERE SI_PARENTID = 100"
            + " AND SI_KIND = 'CrystalReport'", null).size());
    }

    @Test
    public void aReportWithoutDataFailsItsInstanceAndTheRun() throws Exception
    {
        // Removing SI_DATA from report 35 fails the run with FBE60311, but a CrystalReport copy
        // under 100 is still made, and its schedule status is expected to be 3.
        PublicationRun run = new PublicationRun("dynamic-report.xml", 100, 35, report -> report.remove("SI_DATA"));
        assertFailedWith("", run, "FBE60311");
        PropertyBag copy = Platform.repository().query("SELECT SI_ID FROM CI_INFOOBJECTS WHERE SI_PARENTID = 100"
            + " AND SI_KIND = 'CrystalReport'", null).get(0);
        assertEquals(3, copy.getInt(PropertyIDs.SI_SCHEDULE_STATUS));
    }

    /**
     * The string form of the status info of object 100 must contain the code; input prefixes each
     * message so the failing iteration of a loop can be told apart.
     */
    private static void assertFailedWith(String input, PublicationRun run, String code) throws Exception
    {
        assertEquals(input, ProcessingMain.JobStatusEnum.FAILURE, run.status);
        List<Object> statusInfo = Publish.statusInfo(Platform.repository().get(100));
        assertTrue(input + " " + statusInfo, String.valueOf(statusInfo).contains(code));
        assertEquals(input, 0, run.messages().size());
    }
}
