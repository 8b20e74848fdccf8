/*
 * Exercises PlaceholderHelper's substitution of %NAME% tokens. Values come from addValue or
 * updateDocumentPlaceholders and are replaced by replaceValues. replaceValues takes a flag naming
 * the field being filled, and replaces each placeholder only where it is allowed. Document values
 * accumulate across calls until clearDocumentPlaceHolders, and file-name fields use only the
 * latest document. resolveDestinationFileName builds a path from a directory and an optional
 * template, and the document-content token takes the MHTML handed to updateMHTMLPlaceholder.
 */
package com.torvevia.publisher.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.ScopeBatchDocuments;
import com.torvevia.publisher.distribution.PlaceholderHelper.PlaceholderConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Placeholders (%NAME%) in e-mail fields and file names are replaced by the values of the run,
 * only where each placeholder is allowed.
 */
public class PlaceholderHelperTest
{
    /**
     * JUnit creates a new instance for every test method, so values added in one test never reach
     * another.
     */
    private final PlaceholderHelper m_helper =
        new PlaceholderHelper(null, null, LoggerManager.getLogger(PlaceholderHelperTest.class));

    @Test
    public void placeholdersAreReplacedOnlyWhereTheyAreAllowed() throws Exception
    {
        m_helper.addValue(PlaceholderConstants.SI_NAME, "Sales");
        m_helper.addValue(PlaceholderConstants.SI_ID, "7");

        // Names match case-insensitively: %si_id% is replaced by the value added under SI_ID.
        assertEquals("Report Sales (7)", m_helper.replaceValues("Report %SI_NAME% (%si_id%)", PlaceholderConstants.FLAG_EMAIL_SUBJECT));
        // SI_NAME is not allowed in the From field, so the token there is left untouched.
        assertEquals("%SI_NAME%@example.com", m_helper.replaceValues("%SI_NAME%@example.com", PlaceholderConstants.FLAG_EMAIL_FROM_FIELD));
        // Lone percent signs, and a name that has no value, are both left as written.
        assertEquals("50% of %UNKNOWN% done 100%",
            m_helper.replaceValues("50% of %UNKNOWN% done 100%", PlaceholderConstants.FLAG_EMAIL_SUBJECT));
    }

    @Test
    public void documentPlaceholdersListAllDocumentsExceptInFileNames() throws Exception
    {
        m_helper.updateDocumentPlaceholders(document(101, "Sales", "frs://Output/a/101.pdf", null));
        m_helper.updateDocumentPlaceholders(document(102, "Costs", "frs://Output/a/102.xls", null));

        // Every document added so far is listed, comma-separated and in the order added;
        // SI_ARTIFACT_ID lists the documentID values 101 and 102.
        assertEquals("Sales,Costs (101,102)",
            m_helper.replaceValues("%SI_DOCUMENT_NAME% (%SI_ARTIFACT_ID%)", PlaceholderConstants.FLAG_EMAIL_SUBJECT));
        // In a file name only the latest document counts, and EXT is taken from the extension of
        // its frsPath, here xls.
        assertEquals("Costs.xls", m_helper.replaceValues("%SI_DOCUMENT_NAME%.%EXT%", PlaceholderConstants.FLAG_FILE_NAME));

        m_helper.clearDocumentPlaceHolders();
        // After clearing, the document token has no value and stays as written.
        assertEquals("%SI_DOCUMENT_NAME%", m_helper.replaceValues("%SI_DOCUMENT_NAME%", PlaceholderConstants.FLAG_EMAIL_SUBJECT));
    }

    @Test
    public void personalizationPlaceholderWithoutValueSaysSo() throws Exception
    {
        Map<String, String> values = new HashMap<String, String>();
        values.put("Region-VALUE", "East");
        // Personalization values are looked up by the token's full name, Region-VALUE here.
        m_helper.updateDocumentPlaceholders(document(101, "Sales", "frs://Output/a/101.pdf", values));

        // Country-VALUE has no entry in the map, so it is replaced by a fixed notice instead of
        // being kept.
        assertEquals("East / Personalization value not available",
            m_helper.replaceValues("%Region-VALUE% / %Country-VALUE%", PlaceholderConstants.FLAG_EMAIL_SUBJECT));
    }

    @Test
    public void destinationFileNamesFallBackToTheDocumentName() throws Exception
    {
        m_helper.addValue(PlaceholderConstants.SI_ID, "7");
        m_helper.addValue(PlaceholderConstants.SI_NAME, "Q1");
        m_helper.updateDocumentPlaceholders(document(101, "Sales", "frs://Output/a/101.pdf", null));
        // Of the context's references, only m_helper is filled in, which is all
        // resolveDestinationFileName reads in these cases.
        DistributionHelper.DestinationContext context = new DistributionHelper.DestinationContext(null, null, null, 1,
            null, null, null, m_helper, null, null, null, false, null, null);

        // The template is resolved with the document's values: SI_DOCUMENT_NAME gives Sales, SI_ID
        // gives the 7 added above, and EXT gives pdf from the path.
        assertEquals("out/Sales-7.pdf", PlaceholderHelper.resolveDestinationFileName(context, "out/%SI_DOCUMENT_NAME%-%SI_ID%.%EXT%", null));
        // When the destination is only a directory, the last segment of the second template is
        // used; archive/%SI_NAME%.pdf gives Q1.pdf, which is appended to out/.
        assertEquals("out/Q1.pdf", PlaceholderHelper.resolveDestinationFileName(context, "out/", "archive/%SI_NAME%.pdf"));
        // With no second template, the document name and extension are appended, after a backslash
        // separator as well as after a slash.
        assertEquals("out\\Sales.pdf", PlaceholderHelper.resolveDestinationFileName(context, "out\\", null));
        // An empty destination yields the bare file name.
        assertEquals("Sales.pdf", PlaceholderHelper.resolveDestinationFileName(context, "", null));
    }

    @Test
    public void documentContentPlaceholderWrapsTheRenderedDocument() throws Exception
    {
        m_helper.addValue(PlaceholderConstants.SI_NAME, "Sales");
        String body = "Hi %SI_NAME%%SI_DOCUMENT_HTML_CONTENT%Bye";

        // Before updateMHTMLPlaceholder, the content token is replaced by nothing.
        assertEquals("Hi SalesBye", m_helper.replaceValues(body, PlaceholderConstants.FLAG_EMAIL_BODY));

        m_helper.updateMHTMLPlaceholder(("MIME-Version: 1.0\r\nContent-Type: multipart/related; boundary=\"part\"\r\n\r\n"
            + "--part\r\nContent-Type: text/html\r\n\r\n<html><body>Report</body></html>\r\n--part--\r\n").getBytes());
        // Once a document is set, the whole body is moved inside the document's body tags: the
        // text before the token goes ahead of Report and the text after it goes behind.
        assertTrue(m_helper.replaceValues(body, PlaceholderConstants.FLAG_EMAIL_BODY)
            .contains("<html><body>Hi SalesReportBye</body></html>"));
    }

    @Test
    public void containsPlaceholdersIgnoresEmptyMultiLineAndIgnoredNames()
    {
        List<String> none = Collections.emptyList();
        int body = PlaceholderConstants.FLAG_EMAIL_BODY;

        assertTrue(PlaceholderHelper.containsPlaceholders("Hello %SI_NAME%", body, none));
        // Two adjacent percent signs enclose an empty name, which does not count as a placeholder.
        assertFalse(PlaceholderHelper.containsPlaceholders("100%% sure", body, none));
        // A pair of percent signs split by a line break does not form a placeholder.
        assertFalse(PlaceholderHelper.containsPlaceholders("a%b\nc%d", body, none));
        // Names in the ignore list are not counted.
        assertFalse(PlaceholderHelper.containsPlaceholders("Hello %SI_NAME%", body, Arrays.asList("SI_NAME")));
    }

    private static ScopeBatchDocuments.ScopeBatchDocumentInfo document(int id, String name, String frsPath,
        Map<String, String> personalization)
    {
        ScopeBatchDocuments.ScopeBatchDocumentInfo document = new ScopeBatchDocuments.ScopeBatchDocumentInfo();
        document.documentID = id;
        document.documentName = name;
        document.frsPath = frsPath;
        document.personalizationPlaceholderMap = personalization;
        return document;
    }
}
