package com.torvevia.publisher.example;

import java.io.File;
import java.util.Locale;

import com.torvevia.publisher.dynamicrecipients.Internal.DataProviderContext;
import com.torvevia.publisher.dynamicrecipients.rebean.REDataProvider;

import standin.Platform;

/**
 * The start of a publication's dynamic recipient set-up: does the platform's part of listing the sources of a
 * query document. Loads the stand-in repository from the input file, logs the user on and prints the names that
 * the query-document data provider offers for the document.
 * <p>
 * Arguments: the input file, the query document's ID, then optionally the user name (default: Administrator).
 */
public class Sources
{
    public static void main(String[] args) throws Exception
    {
        // Missing arguments exit with 2, as in Publish.
        if (args.length < 2)
        {
            System.err.println("usage: Sources <input.xml> <documentID> [userName]");
            System.exit(2);
        }
        RepositoryLoader.load(new File(args[0]));
        // The document ID must parse as an int. The context's third argument is passed as null.
        DataProviderContext context = new DataProviderContext(Integer.parseInt(args[1]),
            Platform.logon(args.length > 2 ? args[2] : "Administrator"), null, Locale.getDefault());
        REDataProvider provider = new REDataProvider();
        try
        {
            System.out.println("Sources of document " + args[1] + ": " + provider.getSources(context));
        }
        finally
        {
            // The provider is closed even when getSources throws.
            provider.close();
        }
    }
}
