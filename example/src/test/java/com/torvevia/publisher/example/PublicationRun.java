package com.torvevia.publisher.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import com.torvevia.publisher.processing.ProcessingMain;

import standin.Platform;

/** Runs an input file of example/input through the start's path, with the stand-in's folders in a fresh folder. */
class PublicationRun
{
    final File folder;
    final ProcessingMain.JobStatusEnum status;

    PublicationRun(String input, int instanceID) throws Exception
    {
        folder = Files.createTempDirectory("publication").toFile();
        for (String name : new String[] {"files", "outbox", "disk", "ftp", "temp"})
        {
            System.setProperty("standin." + name + ".dir", new File(folder, name).getPath());
        }
        Platform.reset();
        RepositoryLoader.load(new File("input", input));
        status = Publish.run(instanceID, "Administrator");
    }

    /** The messages written to the outbox. */
    List<MimeMessage> messages() throws Exception
    {
        List<MimeMessage> messages = new ArrayList<MimeMessage>();
        File[] files = new File(folder, "outbox").listFiles();
        for (File file : files != null ? files : new File[0])
        {
            try (InputStream in = new FileInputStream(file))
            {
                MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), in);
                message.getContent();
                messages.add(message);
            }
        }
        return messages;
    }
}
