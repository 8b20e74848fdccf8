/* Stand-in for the platform's PDF collation library: merges PDF files into one, page by page, with iText's
   PdfCopy. */
package com.torvevia.publishing.pdfcollation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;

public class PdfCollation
{
    /** One PDF file to merge. The title override and the static flag do not change this page-by-page merge. */
    public static class InputPdfInfo
    {
        private final String m_fileName;

        public InputPdfInfo(String fileName, String overrideName, boolean isStatic)
        {
            m_fileName = fileName;
        }
    }

    /** Writes the pages of all inputs, in order, into one PDF file at outputFilePath. */
    public static void collate(List<InputPdfInfo> inputs, String outputFilePath, MergeOption option)
        throws IOException, DocumentException
    {
        if (inputs.isEmpty())
        {
            throw new IOException("There are no PDF files to merge.");
        }
        Document document = null;
        FileOutputStream out = new FileOutputStream(outputFilePath);
        try
        {
            PdfCopy copy = null;
            for (InputPdfInfo input : inputs)
            {
                PdfReader reader = new PdfReader(input.m_fileName);
                if (document == null)
                {
                    document = new Document(reader.getPageSizeWithRotation(1));
                    copy = new PdfCopy(document, out);
                    document.open();
                }
                for (int page = 1; page <= reader.getNumberOfPages(); page++)
                {
                    copy.addPage(copy.getImportedPage(reader, page));
                }
                copy.freeReader(reader);
                reader.close();
            }
        }
        finally
        {
            if (document != null)
            {
                document.close();
            }
            out.close();
        }
    }
}
