/*
 * Checks MHTMLUtility's two operations on multipart/related documents. wrapMHTMLDocument puts a
 * leading and a trailing text inside the html part's body. mergeMHTMLDocuments joins several
 * documents into one, combining their heads and bodies in order and relocating their resources.
 * Inputs are MIME text built by mhtml, and outputs are parsed back with JavaMail, so the tests can
 * compare part counts, html content and Content-Location headers.
 */
package com.torvevia.publisher.mhtml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvevia.publisher.exception.PublishingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

/**
 * Rendered documents (MHTML) put into an e-mail body: text wrapped around a document's body, and
 * several documents merged into one.
 */
public class MHTMLUtilityTest
{
    @Test
    public void wrapPutsTextInsideTheBodyAndKeepsTheResources() throws Exception
    {
        // The html part has no Content-Location, while the image part carries one that the wrapped
        // output must keep.
        InputStream document = mhtml("<html><body bgcolor=\"white\">Report<p></body></html>", null,
            "http://host/docs/logo.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The CRLF in the leading text is expected to come out as a br tag in the html.
        MHTMLUtility.wrapMHTMLDocument(document, "Dear user,\r\nsee below:", "Regards", out);

        MimeMultipart parts = read(out);
        assertEquals(2, parts.getCount());
        // The text goes right after the body's opening tag, which keeps its attribute, and right
        // before the closing tag; the unclosed p in the content stays as it was.
        assertEquals("<html><body bgcolor=\"white\">Dear user,<br>see below:Report<p>Regards</body></html>",
            parts.getBodyPart(0).getContent());
        // The rewritten html part is declared as UTF-8.
        assertTrue(parts.getBodyPart(0).getContentType().contains("charset=UTF-8"));
        assertEquals("http://host/docs/logo.png", parts.getBodyPart(1).getHeader("Content-Location")[0]);
    }

    @Test
    public void wrapWithoutBodyTagsPutsTheTextAroundTheWholeHtml() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        MHTMLUtility.wrapMHTMLDocument(mhtml("<p>Report</p>", null, null), "Hi", "Bye", out);

        // With no body tags, the texts go before and after the whole html.
        assertEquals("Hi<p>Report</p>Bye", read(out).getBodyPart(0).getContent());
    }

    @Test
    public void wrapFailsWhenTheDocumentHasNoHtmlPart()
    {
        // An image part only, with no text/html part.
        InputStream document = mhtml(null, null, "http://host/docs/logo.png");

        // A missing html part is expected to raise MHTMLMergeFailed, even though this call wraps
        // rather than merges.
        try
        {
            MHTMLUtility.wrapMHTMLDocument(document, "a", "b", new ByteArrayOutputStream());
            fail("a document without an html part was wrapped");
        }
        catch (PublishingException.MHTMLMergeFailed expected)
        {
        }
    }

    @Test
    public void mergeJoinsHeadsAndBodiesAndMovesResourcesToTheFirstDocumentsBase() throws Exception
    {
        // The first document's html and image share one base directory; the second document's
        // parts sit under a file base elsewhere.
        InputStream first = mhtml("<html><head><title>A</title></head><body>One</body></html>",
            "http://host/docs/a/main.htm", "http://host/docs/a/logo.png");
        InputStream second = mhtml("<html><head><style>p{}</style></head><body bgcolor=\"x\">Two</body></html>",
            "file:///C:/tmp/b/doc.htm", "file:///C:/tmp/b/chart.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Order matters: the html location of the first document becomes the base for every
        // resource.
        MHTMLUtility.mergeMHTMLDocuments(Arrays.asList(first, second), out);

        MimeMultipart parts = read(out);
        assertEquals(3, parts.getCount());
        // Head contents are joined in order inside one head, and bodies are joined inside a plain
        // body tag, so the second body's bgcolor attribute is dropped.
        assertEquals("<html><head><title>A</title><style>p{}</style></head><body>OneTwo</body></html>",
            parts.getBodyPart(0).getContent());
        assertEquals("http://host/docs/a/main.htm", parts.getBodyPart(0).getHeader("Content-Location")[0]);
        assertEquals("http://host/docs/a/logo.png", parts.getBodyPart(1).getHeader("Content-Location")[0]);
        // The second document's image keeps its file name but moves to the first document's
        // directory.
        assertEquals("http://host/docs/a/chart.png", parts.getBodyPart(2).getHeader("Content-Location")[0]);
    }

    /** A document as the report engine renders it: the html part first, then an optional image. */
    private static InputStream mhtml(String html, String htmlLocation, String imageLocation)
    {
        // Multipart header. Each part below begins with the --part boundary, and the closing
        // --part-- ends the document.
        StringBuilder text = new StringBuilder("MIME-Version: 1.0\r\nContent-Type: multipart/related; boundary=\"part\"\r\n\r\n");
        if (html != null)
        {
            text.append("--part\r\nContent-Type: text/html\r\n");
            if (htmlLocation != null)
            {
                text.append("Content-Location: ").append(htmlLocation).append("\r\n");
            }
            text.append("\r\n").append(html).append("\r\n");
        }
        if (imageLocation != null)
        {
            // A tiny base64 image body; no test reads its content.
            text.append("--part\r\nContent-Type: image/png\r\nContent-Transfer-Encoding: base64\r\n");
            text.append("Content-Location: ").append(imageLocation).append("\r\n\r\nAQID\r\n");
        }
        text.append("--part--\r\n");
        // getBytes uses the platform default charset, but the text is plain ASCII, so common
        // defaults give the same bytes.
        return new ByteArrayInputStream(text.toString().getBytes());
    }

    private static MimeMultipart read(ByteArrayOutputStream document) throws Exception
    {
        // The output is parsed as a MIME message, and its content is cast to the multipart that
        // the tests inspect.
        return (MimeMultipart) new MimeMessage(null, new ByteArrayInputStream(document.toByteArray())).getContent();
    }
}
