package com.torvevia.publisher.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.torvevia.publisher.processing.ProcessingMain;

import standin.Platform;

/** Runs an input file of example/input through the start's path, with the stand-in's folders in a fresh folder. */
class PublicationRun
{
    /**
     * This folder holds this run's files, outbox, disk, ftp and temp folders.
     */
    final File folder;
    final ProcessingMain.JobStatusEnum status;

    PublicationRun(String input, int instanceID) throws Exception
    {
        this(input, instanceID, 0, null);
    }

    /** As above, with the loaded object objectID changed by change (and stored again) before the run. */
    PublicationRun(String input, int instanceID, int objectID, Consumer<PropertyBag> change) throws Exception
    {
        folder = Files.createTempDirectory("publication").toFile();
        // These properties are set before Platform.reset and the load, so the platform uses this
        // run's empty folders. Files from earlier runs are not seen.
        for (String name : new String[] {"files", "outbox", "disk", "ftp", "temp"})
        {
            System.setProperty("standin." + name + ".dir", new File(folder, name).getPath());
        }
        Platform.reset();
        RepositoryLoader.load(new File("input", input));
        // change runs after the load, and its object is committed again before the run. objectID
        // is read only when change is given.
        if (change != null)
        {
            PropertyBag object = Platform.repository().get(objectID);
            change.accept(object);
            Platform.repository().commit(object);
        }
        status = Publish.run(instanceID, "Administrator");
    }

    /** As the start does for an input with a rerun part: applies it, PrepareRerun, then runs the instance again. */
    static ProcessingMain.JobStatusEnum rerun(String input, int instanceID) throws Exception
    {
        // There is no reset here. The rerun builds on the repository and folders of the last
        // PublicationRun.
        RepositoryLoader.rerun(new File("input", input));
        ProcessingMain.PrepareRerun(instanceID);
        return Publish.run(instanceID, "Administrator");
    }

    /** The first recipient of each message in the outbox, sorted. */
    List<String> recipients() throws Exception
    {
        List<String> recipients = new ArrayList<String>();
        for (MimeMessage message : messages())
        {
            recipients.add(message.getAllRecipients()[0].toString());
        }
        // Sorted so that tests can compare against a fixed list whatever order the outbox files
        // are listed in.
        java.util.Collections.sort(recipients);
        return recipients;
    }

    /** The messages written to the outbox. */
    List<MimeMessage> messages() throws Exception
    {
        List<MimeMessage> messages = new ArrayList<MimeMessage>();
        File[] files = new File(folder, "outbox").listFiles();
        // If the outbox was never made, listFiles returns null, and that counts as no messages.
        for (File file : files != null ? files : new File[0])
        {
            try (InputStream in = new FileInputStream(file))
            {
                MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), in);
                // The content is parsed here, so a message that cannot be read fails in messages()
                // itself.
                message.getContent();
                messages.add(message);
            }
        }
        return messages;
    }
}
