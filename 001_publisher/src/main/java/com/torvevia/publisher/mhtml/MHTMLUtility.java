package com.torvevia.publisher.mhtml;

import com.torvevia.publisher.exception.PublishingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MHTMLUtility
{
    private final static String ContentLocationHeader = "Content-Location";
    
    private final static String HeadStartTag = "<head";
    private final static int    HeadStartTagLength = HeadStartTag.length();
    private final static String HeadEndTag = "</head";
    private final static int    HeadEndTagLength = HeadEndTag.length();
    
    private final static String BodyStartTag = "<body";
    private final static int    BodyStartTagLength = BodyStartTag.length();
    private final static String BodyEndTag = "</body";
    private final static int    BodyEndTagLength = BodyEndTag.length();
    
    /**
     * Inserts the prepend text just after the opening body tag and the append text before the last
     * closing body tag, falling back to placing them around the whole HTML. Any failure is
     * reported as MHTMLMergeFailed.
     */
    public static void wrapMHTMLDocument(InputStream mainDocument, String prependText, String appendText, OutputStream newDocument) throws PublishingException.MHTMLMergeFailed
    {
        try
        {
            // Load the main document.
            MimeMessage mainMessage = new MimeMessage(null, mainDocument);
            MimeMultipart mainMultipart = (MimeMultipart) mainMessage.getContent();
            
            // Create the new MHTML document.
            MimeMultipart newMultipart = new MimeMultipart("related");
            MimeMessage newMessage = new MimeMessage((Session) null);
            
            // Find the html part of the main document.
            MimeBodyPart mainHtmlPart = findHtmlPart(mainMultipart);
            
            // Make sure the document's Content-Type specifies a character set.
            ContentType htmlContentType = new ContentType(mainHtmlPart.getContentType());
            String contentTypeCharset = htmlContentType.getParameter("charset");
            // A charset parameter is forced to UTF-8 when absent or empty before the content is
            // read back as a String, so the part is re-encoded with a declared charset.
            if (contentTypeCharset == null || "".equals(contentTypeCharset))
            {
                htmlContentType.setParameter("charset", "UTF-8");
                mainHtmlPart.setHeader("Content-Type", htmlContentType.toString());
            }
            
            // Wrap the main document's html part.
            String newHtml = wrapHtml((String)mainHtmlPart.getContent(), prependText, appendText);
            MimeBodyPart newHtmlPart = new MimeBodyPart();
            
            // Copy the headers from the original html part to the new html part.
            // These headers include the Content-Location and Content-Type headers.
            for (Enumeration e = mainHtmlPart.getAllHeaders(); e.hasMoreElements();) 
            {
                Header header = (javax.mail.Header) e.nextElement();
                newHtmlPart.setHeader(header.getName(), header.getValue());
            }
            // Setting content with the original content type keeps the charset added above; the
            // header loop before it also copies Content-Transfer-Encoding and similar headers.
            newHtmlPart.setContent(newHtml, mainHtmlPart.getContentType());
            
            // Add the new html part to the new MHTML document.
            newMultipart.addBodyPart(newHtmlPart);
            
            // Move all document parts in the main document that are not HTML to the new document
            moveNonHtmlParts(mainMultipart, newMultipart, null, null);
            
            // Write the new document to the output stream.
            newMessage.setContent(newMultipart);
            newMessage.writeTo(newDocument);
        }
        catch (PublishingException.MHTMLMergeFailed mmf)
        {
            // Rethrown separately so the MHTMLMergeFailed is not wrapped inside another one by the
            // general handler.
            throw mmf;
        }
        catch (Exception e)
        {
            throw new PublishingException.MHTMLMergeFailed(e);
        }
    }
    
    /**
     * Writes a related multipart whose HTML merges every input's head and body into the first
     * document's, followed by all resource parts with the append documents' locations rebased onto
     * the main document's base.
     */
    public static void mergeMHTMLDocuments(List /*InputStream*/ inputDocuments, OutputStream outputDocument) throws PublishingException.MHTMLMergeFailed
    {
        try
        {
            // Check if there are no input documents.
            if (inputDocuments.size() <= 0)
            {
                // If there are no input documents, then there is no document to create.
                return;
            }
            
            // Create the new MHTML document.
            MimeMultipart newMultipart = new MimeMultipart("related");
            MimeMessage newMessage = new MimeMessage((Session) null);

            // Load the first input document (the main document).
            InputStream mainDocument = (InputStream) inputDocuments.get(0);
            MimeMessage mainMessage = new MimeMessage(null, mainDocument);
            MimeMultipart mainMultipart = (MimeMultipart) mainMessage.getContent();
            
            // Load the append multiparts (append input documents)
            List /*MimeMultipart*/ appendMultiparts = new Vector();
            // Documents after the first are appended in list order; a list of one document still
            // goes through the merge and rewrites the main document.
            int numAppendDocuments = inputDocuments.size() - 1;
            for (int i = 1; i <= numAppendDocuments; i++)
            {
                MimeMessage inputMessage = new MimeMessage(null, (InputStream) inputDocuments.get(i));
                appendMultiparts.add((MimeMultipart) inputMessage.getContent());
            }
            
            // Find the html part of the main document.
            MimeBodyPart mainHtmlPart = findHtmlPart(mainMultipart);
            
            // Make sure the main document's Content-Type specifies a character set.
            ContentType htmlContentType = new ContentType(mainHtmlPart.getContentType());
            String contentTypeCharset = htmlContentType.getParameter("charset");
            if (contentTypeCharset == null || "".equals(contentTypeCharset))
            {
                htmlContentType.setParameter("charset", "UTF-8");
                mainHtmlPart.setHeader("Content-Type", htmlContentType.toString());
            }
            
            // Get the main document's base URI.
            String mainBasePath = "";
            String[] mainContentLocations = mainHtmlPart.getHeader(ContentLocationHeader);
            if (mainContentLocations != null && mainContentLocations.length > 0) 
            {
                mainBasePath = parseBasePath(mainContentLocations[0]);
            } 
            else 
            {
                // If the main document does not specify a base URI for its content,
                // give its html part an empty Content-Location header.
                mainHtmlPart.setHeader(ContentLocationHeader, "");
            }
            
            // Find all html parts of this document's append documents.
            List /*MimeBodyPart*/ htmlParts = new Vector();
            for (int i = 0; i < numAppendDocuments; i++)
            {
                MimeMultipart appendMultipart = (MimeMultipart) appendMultiparts.get(i);
                MimeBodyPart appendHtmlPart = findHtmlPart(appendMultipart);
                htmlParts.add (appendHtmlPart);
            }
            
            // Merge the html parts of all the append documents into the main html part.
            MimeBodyPart mergedHtmlPart = mergeHtmlParts(mainHtmlPart, htmlParts);
            // The merged HTML part is added first so it sits at index 0, where findHtmlPart and
            // moveNonHtmlParts expect it.
            newMultipart.addBodyPart(mergedHtmlPart);
            
            // Move all document parts in the main document that are not HTML to the new document
            moveNonHtmlParts(mainMultipart, newMultipart, null, null);
            
            // Move all document parts in all append documents that are not HTML to the new document
            // Also, we modify the content location headers of all non-html parts from all the append documents
            // so that their Content-Location headers point to the base URI of the main document.
            // This is done so that links in the HTML parts of the append documents will be redirected to the
            // appropriate non-HTML parts (which come from the append documents, but are moved to the main document).
            for (int i = 0; i < numAppendDocuments; i++)
            {
                // Get the append document's base URI.
                BodyPart htmlPart = (BodyPart) htmlParts.get(i);
                String basePath = "";
                String[] contentLocations = htmlPart.getHeader(ContentLocationHeader);
                if (contentLocations != null && contentLocations.length > 0) 
                {
                    basePath = parseBasePath(contentLocations[0]);
                } 
                // Each append document's parts are rebased from its own HTML part's base to the
                // main base; with no Content-Location the base is "", which matches every location
                // and prefixes it with the main base.
                moveNonHtmlParts ((MimeMultipart)appendMultiparts.get(i), newMultipart, basePath, mainBasePath);
            }
            
            // Write the new document to the output stream.
            newMessage.setContent(newMultipart);
            newMessage.writeTo(outputDocument);
        }
        catch (Exception e)
        {
            throw new PublishingException.MHTMLMergeFailed(e);
        }
    }
    
    private static String parseBasePath(String baseURI)
    {
        int lastBackslashIndex = baseURI.lastIndexOf('\\');
        int lastSlashIndex = baseURI.lastIndexOf('/');
        if (lastBackslashIndex == -1 && lastSlashIndex == -1)
        {
            return "";
        }
        // The base path keeps the last separator, whichever of '/' or '\' comes later. For
        // example, "C:\docs/x\page.htm" gives "C:\docs/x\"; a location without separators gives
        // "".
        return baseURI.substring(0, Math.max(lastBackslashIndex, lastSlashIndex) + 1);
    }
    
    private static MimeBodyPart findHtmlPart(MimeMultipart multipart) throws PublishingException.UnableToFindHTMLPart, IOException, MessagingException
    {
        // Only the first body part is examined at each level, descending into nested multiparts
        // through part 0; an empty multipart makes getBodyPart(0) throw a MessagingException.
        BodyPart bodyPart = multipart.getBodyPart(0);
        String contentType = bodyPart.getContentType();
        // The content type is matched by substring, so "text/html; charset=..." is accepted as
        // well as any type that contains "multipart".
        if (contentType.contains("text/html"))
        {
            return (MimeBodyPart) bodyPart;
        }
        else if (contentType.contains("multipart"))
        {
            return findHtmlPart((MimeMultipart)bodyPart.getContent());
        }
        else
        {
            throw new PublishingException.UnableToFindHTMLPart();
        }
    }
    
    private static void moveNonHtmlParts(MimeMultipart sourceMultipart, MimeMultipart destMultipart, String sourceBase, String destBase)
        throws MessagingException
    {
        // Move all document parts in the source document that are not HTML to the destination document
        int numParts = sourceMultipart.getCount();
        // Part 0 is skipped because it is taken to be the HTML part: findHtmlPart only ever looks
        // at index 0, so any other HTML part at a later index is copied as an ordinary resource.
        for (int i = 1; i < numParts; i++)
        {
            BodyPart bodyPart = sourceMultipart.getBodyPart(i);
            
            // If both sourceBase and destBase are non-null, then we want to rebase the body part
            if (sourceBase != null && destBase != null) 
            {
                String[] contentLocations = bodyPart.getHeader(ContentLocationHeader);
                if (contentLocations != null && contentLocations.length > 0) 
                {
                    // If the content location URI starts with sourceBase
                    String contentLocation = contentLocations[0];
                    if (contentLocation.startsWith(sourceBase)) 
                    {
                        // Replace the sourceBase portion of the location URI with destBase
                        String newContentLocation = destBase + contentLocation.substring(sourceBase.length());
                        bodyPart.setHeader(ContentLocationHeader, newContentLocation);
                    }
                }
            }
            // Adding the same BodyPart object to the destination moves its reference, so any
            // header rebasing above also changes the part as seen from the source multipart.
            destMultipart.addBodyPart(bodyPart);
        }
    }
    
    private static MimeBodyPart mergeHtmlParts(MimeBodyPart mainHtml, List /*MimeBodyPart*/ appendHtml) throws IOException, MessagingException
    {
        MimeBodyPart mergedHtml = new MimeBodyPart();
        
        // Copy the headers from the main html part to the merged html part.
        // These headers include the Content-Location and Content-Type headers.
        for (Enumeration e = mainHtml.getAllHeaders(); e.hasMoreElements();) 
        {
            Header header = (Header) e.nextElement();
            mergedHtml.setHeader(header.getName(), header.getValue());
        }
        
        // Merge the contents of the main html part and append html parts.
        List /*String*/ appendHtmlContent = new Vector();
        int numAppendHtml = appendHtml.size();
        for (int i = 0; i < numAppendHtml; i++)
        {
            appendHtmlContent.add((String)((MimeBodyPart)appendHtml.get(i)).getContent());
        }
        String newContent = mergeHtmlContent((String)mainHtml.getContent(), appendHtmlContent);
        mergedHtml.setContent(newContent, mainHtml.getContentType());
        
        return mergedHtml;
    }
    
    private static String replaceLineBreaks(String str) 
    {
        if (str != null) 
        {
            // Only CRLF pairs become "<br>"; a lone '\n' or '\r' is left as it is.
            return str.replace("\r\n", "<br>");
        }
        return null;
    }
    
    private static String wrapHtml(String mainHtmlString, String prependString, String appendString)
    {
        StringBuffer newHtml = new StringBuffer();
        
        String bodyStartTagRegEx = "<BODY[^>]*>";
        String bodyEndTagRegEx = "</BODY>";
        Pattern bodyStartPattern = Pattern.compile(bodyStartTagRegEx, Pattern.CASE_INSENSITIVE);
        Pattern bodyEndPattern = Pattern.compile(bodyEndTagRegEx, Pattern.CASE_INSENSITIVE);
        Matcher bodyStartMatcher = bodyStartPattern.matcher(mainHtmlString);
        Matcher bodyEndMatcher = bodyEndPattern.matcher(mainHtmlString);
        
        // If the body start tag is found
        if (bodyStartMatcher.find())
        {
            newHtml.append(mainHtmlString.substring(0, bodyStartMatcher.end()));
            
            // Insert the text to be prepended.
            if (prependString != null)
            {
                newHtml.append(replaceLineBreaks(prependString));
            }
            
            int bodyEndTagStartIndex = 0;
            // The loop keeps the last "</body>" match, so text is appended before the final
            // closing body tag even when earlier ones appear.
            while (bodyEndMatcher.find())
            {
                bodyEndTagStartIndex = bodyEndMatcher.start();
            }
            
            // If the body end tag is found, after the body start tag
            if (bodyEndTagStartIndex > bodyStartMatcher.end())
            {
                newHtml.append(mainHtmlString.substring(bodyStartMatcher.end(), bodyEndTagStartIndex));
                
                // Insert the text to be appended.
                if (appendString != null)
                {
                    newHtml.append(replaceLineBreaks(appendString));
                }
                
                newHtml.append(mainHtmlString.substring(bodyEndTagStartIndex));
                return newHtml.toString();
            }
            
            // By this point the prepend text has already gone into newHtml, but that buffer is
            // discarded and the fallback builds the result from scratch, so the prepend text is
            // not duplicated.
            return fallBackHtml(mainHtmlString, prependString, appendString);
        }
        
        return fallBackHtml(mainHtmlString, prependString, appendString);
    }
    
    private static String fallBackHtml(String mainHtmlString, String prependString, String appendString)
    {
        StringBuffer newHtml = new StringBuffer();
        
        // The text/html part of the content document with the text prepended and/or appended
        if (prependString != null)
        {
            newHtml.append(replaceLineBreaks(prependString));
        }

        newHtml.append(mainHtmlString);
        
        if (appendString != null)
        {
            newHtml.append(replaceLineBreaks(appendString));
        }
        
        return newHtml.toString();
    }
    
    private static String mergeHtmlContent(String mainHtmlString, List appendHtmlStrings)
    {
        int numAppendStrings = appendHtmlStrings.size();
        List /*StringBuffer*/ appendHeads = new Vector();
        List /*StringBuffer*/ appendBodies = new Vector();
        
        // For each append html string
        for (int i = 0; i < numAppendStrings; i++)
        {
            String appendHtmlString = (String)appendHtmlStrings.get(i);
            StringBuffer appendHead = new StringBuffer();
            StringBuffer appendBody = new StringBuffer();
            
            // Get the content inside the <head></head> and <body></body> tags
            int currentIndex;
            for (currentIndex = 0; currentIndex < appendHtmlString.length(); )
            {
                // The charAt after a matched "<head" is only bounds-safe because the tag is not
                // the string's last five characters; a document ending in "<head" would throw
                // StringIndexOutOfBoundsException, which surfaces as MHTMLMergeFailed.
                if (startsWithIgnoreCase(appendHtmlString, HeadStartTag, currentIndex) && 
                   (Character.isWhitespace(appendHtmlString.charAt(currentIndex + HeadStartTagLength)) || appendHtmlString.charAt(currentIndex + HeadStartTagLength) == '>'))
                { 
                    currentIndex += HeadStartTagLength;
                    
                    // The <head> tag may be longer than just "<head", it may be something like "<head xml:lang="en">".
                    // So we need to keep iterating until we find the '>' character.
                    for (; currentIndex < appendHtmlString.length(); currentIndex++)
                    {
                        if (appendHtmlString.charAt(currentIndex) == '>')
                        {
                            // Finally found the '>' character, so the <head> tag is complete for sure.
                            // Shift currentIndex over 1 and break out of the loop. (We shift over 1 so we don't grab the ">" character)
                            currentIndex++;
                            break;
                        }
                    }
                    
                    // Append to appendHead until we reach the close head tag or EOF.
                    for (; currentIndex < appendHtmlString.length(); currentIndex++)
                    {
                        // If we have reached the close head tag
                        if (startsWithIgnoreCase(appendHtmlString, HeadEndTag, currentIndex) &&
                           (Character.isWhitespace(appendHtmlString.charAt(currentIndex + HeadEndTagLength)) || appendHtmlString.charAt(currentIndex + HeadEndTagLength) == '>'))
                        {
                            break;
                        }
                        
                        appendHead.append(appendHtmlString.charAt(currentIndex));
                    }
                }
                else if (startsWithIgnoreCase(appendHtmlString, BodyStartTag, currentIndex) &&
                   (Character.isWhitespace(appendHtmlString.charAt(currentIndex + BodyStartTagLength)) || appendHtmlString.charAt(currentIndex + BodyStartTagLength) == '>'))
                {
                    currentIndex += BodyStartTagLength;
                    
                    // The <body> tag may be longer than just "<body", it may be something like "<body bgcolor="aqua">".
                    // So we need to keep iterating until we find the '>' character.
                    for (; currentIndex < appendHtmlString.length(); currentIndex++)
                    {
                        if (appendHtmlString.charAt(currentIndex) == '>')
                        {
                            // Finally found the '>' character, so the <body> tag is complete for sure.
                            // Shift currentIndex over 1 and break out of the loop. (We shift over 1 so we don't grab the ">" character)
                            currentIndex++;
                            break;
                        }
                    }
                    
                    // Append to appendBody until we reach the close body tag or EOF.
                    for (; currentIndex < appendHtmlString.length(); currentIndex++)
                    {
                        // If we have reached the close body tag
                        if (startsWithIgnoreCase(appendHtmlString, BodyEndTag, currentIndex) && 
                           (Character.isWhitespace(appendHtmlString.charAt(currentIndex + BodyEndTagLength)) || appendHtmlString.charAt(currentIndex + BodyEndTagLength) == '>'))
                        {
                            break;
                        }
                        
                        appendBody.append(appendHtmlString.charAt(currentIndex));
                    }
                }
                else
                {
                    currentIndex++;
                }
            }
            
            appendHeads.add(appendHead);
            appendBodies.add(appendBody);
        }
        
        // Merge the content inside the <head></head> and <body></body> tags
        StringBuffer newHtml = new StringBuffer();
        for (int currentIndex = 0; currentIndex < mainHtmlString.length(); )
        {
            if (startsWithIgnoreCase(mainHtmlString, HeadStartTag, currentIndex) &&
               (Character.isWhitespace(mainHtmlString.charAt(currentIndex + HeadStartTagLength)) || mainHtmlString.charAt(currentIndex + HeadStartTagLength) == '>'))
            {   
                // Append the open head tag.
                newHtml.append(mainHtmlString.substring(currentIndex, currentIndex + HeadStartTagLength + 1));
                currentIndex += (HeadStartTagLength + 1);
                
                // Append everything up to the end head tag.
                for (; currentIndex < mainHtmlString.length(); currentIndex++) 
                {
                    // When no closing head tag follows, the loop runs to the end of the string and
                    // the append heads are never inserted.
                    if (startsWithIgnoreCase(mainHtmlString, HeadEndTag, currentIndex) &&
                       (Character.isWhitespace(mainHtmlString.charAt(currentIndex + HeadEndTagLength)) || mainHtmlString.charAt(currentIndex + HeadEndTagLength) == '>'))
                    { 
                        // Append the heads of the append documents.
                        for (int i = 0; i < appendHeads.size(); i++)
                        {
                            newHtml.append(appendHeads.get(i));
                        }
                        
                        // Append the end head tag.
                        newHtml.append(mainHtmlString.substring(currentIndex, currentIndex + HeadEndTagLength + 1));
                        currentIndex += (HeadEndTagLength + 1);
                        
                        // Exit the loop while copying contents
                        break;
                    }
                    
                    newHtml.append(mainHtmlString.charAt(currentIndex));
                }
            }
            else if (startsWithIgnoreCase(mainHtmlString, BodyStartTag, currentIndex) &&
                    (Character.isWhitespace(mainHtmlString.charAt(currentIndex + BodyStartTagLength)) || mainHtmlString.charAt(currentIndex + BodyStartTagLength) == '>'))
            {
                // Append the open body tag.
                newHtml.append(mainHtmlString.substring(currentIndex, currentIndex + BodyStartTagLength + 1));
                currentIndex += (BodyStartTagLength + 1);
                
                // Append everything up to the end body tag.
                for (; currentIndex < mainHtmlString.length(); currentIndex++) 
                {
                    if (startsWithIgnoreCase(mainHtmlString, BodyEndTag, currentIndex) && 
                       (Character.isWhitespace(mainHtmlString.charAt(currentIndex + BodyEndTagLength)) || mainHtmlString.charAt(currentIndex + BodyEndTagLength) == '>'))
                    { 
                        // Append the bodies of the append documents.
                        for (int i = 0; i < appendBodies.size(); i++)
                        {
                            newHtml.append(appendBodies.get(i));
                        }
                        
                        // Append the end body tag.
                        newHtml.append(mainHtmlString.substring(currentIndex, currentIndex + BodyEndTagLength + 1));
                        currentIndex += (BodyEndTagLength + 1);
                        
                        // Exit the loop while copying contents
                        break;
                    }
                    
                    newHtml.append(mainHtmlString.charAt(currentIndex));
                }
            }
            else
            {
                newHtml.append(mainHtmlString.charAt(currentIndex));
                currentIndex++;
            }
        }
        
        return newHtml.toString();
    }
    
    private static boolean startsWithIgnoreCase(String theString, String theStart, int offset)
    {
        int theStartLength = theStart.length();
        // Returning false when the prefix would run past the end keeps charAt inside the string.
        if (offset + theStartLength > theString.length())
        {
            return false;
        }
        
        for (int i = 0; i < theStartLength; i++)
        {
            if (Character.toLowerCase(theString.charAt(offset + i)) != Character.toLowerCase(theStart.charAt(i)))
            {
                return false;
            }
        }
        
        return true;
    }
}
