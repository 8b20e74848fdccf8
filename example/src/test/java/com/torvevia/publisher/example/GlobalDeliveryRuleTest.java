/*
 * Runs publication instance 100 from three inputs and checks, for each, the run status, the rule
 * result that Publish.globalDeliveryRule reads back from object 100, and what was delivered.
 */
package com.torvevia.publisher.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.torvevia.publisher.processing.ProcessingMain;

import standin.Platform;

/** A publication gated by a global delivery rule on the table of an alert document: met, not met, error. */
public class GlobalDeliveryRuleTest
{
    @Test
    public void metRuleDelivers() throws Exception
    {
        PublicationRun run = new PublicationRun("gdr-met.xml", 100);
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);
        assertEquals("met", Publish.globalDeliveryRule(Platform.repository().get(100)));
        assertEquals(Arrays.asList("alice@example.com", "bob@example.com", "carol@example.com"), run.recipients());
    }

    @Test
    public void unmetRuleSucceedsWithoutDelivering() throws Exception
    {
        // An unmet rule is not an error: the status is SUCCESS while both the outbox and the
        // platform's delivery list stay empty.
        PublicationRun run = new PublicationRun("gdr-not-met.xml", 100);
        assertEquals(ProcessingMain.JobStatusEnum.SUCCESS, run.status);
        assertEquals("not met", Publish.globalDeliveryRule(Platform.repository().get(100)));
        assertEquals(Collections.emptyList(), run.recipients());
        assertEquals(Collections.emptyList(), Platform.deliveries());
    }

    @Test
    public void ruleThatCannotBeEvaluatedFailsTheRun() throws Exception
    {
        // A rule that can't be evaluated fails the run; the status info must mention column
        // "Profit" and code FBE60105, and nothing may be delivered.
        PublicationRun run = new PublicationRun("gdr-error.xml", 100);
        assertEquals(ProcessingMain.JobStatusEnum.FAILURE, run.status);
        assertEquals("error", Publish.globalDeliveryRule(Platform.repository().get(100)));
        String statusInfo = Publish.statusInfo(Platform.repository().get(100)).toString();
        assertTrue(statusInfo, statusInfo.contains("no column \"Profit\"") && statusInfo.contains("(FBE60105)"));
        assertEquals(Collections.emptyList(), Platform.deliveries());
    }
}
