// Part of the stand-in job server: delivery of an object's documents to the destinations of its scheduling info.
package standin.jobs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

import com.crystaldecisions.celib.properties.IDHelper;
import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IDestination;
import com.crystaldecisions.sdk.occa.infostore.IDestinations;
import com.crystaldecisions.sdk.occa.infostore.IFiles;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IRemoteFile;
import com.crystaldecisions.sdk.plugin.destination.diskunmanaged.IDiskUnmanagedOptions;
import com.crystaldecisions.sdk.plugin.destination.ftp.IFTPOptions;
import com.crystaldecisions.sdk.plugin.destination.managed.IManagedOptions;
import com.crystaldecisions.sdk.plugin.destination.smtp.IAttachment;
import com.crystaldecisions.sdk.plugin.destination.smtp.IAttachments;
import com.crystaldecisions.sdk.plugin.destination.smtp.ISMTPOptions;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import standin.Bags;
import standin.Files;
import standin.InfoStore;
import standin.JobRunner;
import standin.Platform;

/**
 * A send-to: the object scheduled with SI_PSS_SERVICE "DestinationCPPSchedulingService" delivers to each destination
 * of its scheduling info, on this machine. E-mail: one .eml file per destination (a message with the input files
 * attached under the attachment names) in the folder Platform.folder("outbox"). Disk: the input files copied to the
 * destination file paths (relative ones under Platform.folder("disk")). FTP: the same under Platform.folder("ftp"),
 * which stands for the FTP servers (in a sub-folder named as the server, SI_SERVER_NAME; options that name no server
 * fail). An e-mail address is taken only when it is valid as a mail server checks it (InternetAddress.validate).
 * Inbox: a copy of the object, named as the target name, under the inbox of each user named (the object of kind
 * "Inbox" owned by the user, made when missing). Each delivery is recorded with Platform.delivered. A destination
 * that fails is listed in SI_STATUSINFO.SI_DESTINATION_FAILURE_INDEX ("2;5", 1-based) and the job fails.
 */
public class DestinationJob implements JobRunner
{
    private static final Logger LOG = Logger.getLogger(DestinationJob.class);

    static final Integer SI_SKIP_MIME_HEADERS = IDHelper.getID("SI_SKIP_MIME_HEADERS");
    static final Integer SI_SERVER_NAME = IDHelper.getID("SI_SERVER_NAME");

    /** What a copy delivered to an inbox does not take from the delivered object: its job and its place. */
    private static final Set<Integer> NOT_COPIED = new HashSet<Integer>(Arrays.asList(PropertyIDs.SI_ID,
        PropertyIDs.SI_KIND, PropertyIDs.SI_NAME, PropertyIDs.SI_PARENTID, PropertyIDs.SI_OWNERID, PropertyIDs.SI_OWNER,
        PropertyIDs.SI_FILES, PropertyIDs.SI_PSS_SERVICE, PropertyIDs.SI_SCHEDULE_STATUS, PropertyIDs.SI_NEW_JOB_ID,
        PropertyIDs.SI_STATUSINFO, PropertyIDs.SI_ERROR_MESSAGE, IDHelper.getID("SI_SCHEDULEINFO"),
        IDHelper.getID("SI_JOB"), IDHelper.getID("SI_PUBLICATION_JOB"), IDHelper.getID("SI_PUBLICATION_ARTIFACT"),
        IDHelper.getID("SI_SCOPE_BATCH"), IDHelper.getID("SI_RIGHTS")));

    public boolean accepts(IInfoObject job)
    {
        return InfoStore.SEND_TO_SERVICE.equals(((PropertyBag) job.properties()).getString(PropertyIDs.SI_PSS_SERVICE));
    }

    public void run(IInfoObject job, InfoStore serverStore) throws Exception
    {
        PropertyBag bag = (PropertyBag) job.properties();
        PropertyBag statusInfo = bag.getPropertyBag(PropertyIDs.SI_STATUSINFO);
        if (statusInfo != null)
        {
            statusInfo.remove(PropertyIDs.SI_DESTINATION_FAILURE_INDEX);
        }
        StringBuilder failed = new StringBuilder();
        StringBuilder errors = new StringBuilder();
        IDestinations destinations = job.getSchedulingInfo().getDestinations();
        for (int i = 0; i < destinations.size(); i++)
        {
            IDestination destination = (IDestination) destinations.get(i);
            try
            {
                deliver(job, destination, i + 1, serverStore);
            }
            catch (Exception e)
            {
                LOG.warn("Destination " + (i + 1) + " (" + destination.getName() + ") of object " + job.getID()
                    + " failed", e);
                failed.append(failed.length() > 0 ? ";" : "").append(i + 1);
                errors.append(errors.length() > 0 ? "; " : "").append("destination ").append(i + 1).append(" (")
                    .append(destination.getName()).append("): ").append(e.getMessage());
            }
        }
        if (failed.length() > 0)
        {
            ((PropertyBag) bag.getProperties(PropertyIDs.SI_STATUSINFO, true))
                .setProperty(PropertyIDs.SI_DESTINATION_FAILURE_INDEX, failed.toString());
            throw new Exception("Delivery failed: " + errors);
        }
    }

    private void deliver(IInfoObject job, IDestination destination, int index, InfoStore serverStore)
        throws Exception
    {
        String name = destination.getName();
        String kind = name.substring(name.lastIndexOf('.') + 1);
        PropertyBag options = (PropertyBag) ((PropertyBag) destination.properties())
            .getProperties(PropertyIDs.SI_DEST_SCHEDULEOPTIONS, true);
        if ("Smtp".equals(kind))
        {
            mail(Bags.view(ISMTPOptions.class, options), options, outboxFile(job.getID() + "-" + index));
        }
        else if ("DiskUnmanaged".equals(kind))
        {
            IDiskUnmanagedOptions disk = Bags.view(IDiskUnmanagedOptions.class, options);
            copy(kind, disk.getInputFiles(), disk.getDestinationFiles(), Platform.folder("disk"), false);
        }
        else if ("Ftp".equals(kind))
        {
            IFTPOptions ftp = Bags.view(IFTPOptions.class, options);
            String server = options.getString(SI_SERVER_NAME);
            if (server == null || server.length() == 0)
            {
                throw new IOException("No FTP server can be reached: the destination names no host");
            }
            copy(kind, ftp.getInputFiles(), ftp.getDestinationFiles(), new File(Platform.folder("ftp"), server), true);
        }
        else if ("Managed".equals(kind))
        {
            toInboxes(job, Bags.view(IManagedOptions.class, options), serverStore);
        }
        else
        {
            throw new IllegalArgumentException("Unknown destination " + name);
        }
    }

    /**
     * Copies each input file to its destination name (the last name serves the rest; none: the file's name), under
     * the root unless it is an absolute path on this machine (FTP paths are all the server's: all under the root).
     */
    private static void copy(String kind, List<?> inputs, List<?> names, File root, boolean serverPaths)
        throws IOException
    {
        for (int i = 0; i < inputs.size(); i++)
        {
            File source = local(inputs.get(i));
            String name = names.isEmpty() ? source.getName() : String.valueOf(names.get(Math.min(i, names.size() - 1)));
            File target = new File(name);
            if (serverPaths || !target.isAbsolute())
            {
                target = new File(root, name);
            }
            File folder = target.getAbsoluteFile().getParentFile();
            if (!folder.mkdirs() && !folder.isDirectory())
            {
                throw new IOException("Cannot make folder " + folder);
            }
            java.nio.file.Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Platform.delivered(kind + " " + target.getPath());
        }
    }

    /** The file-store path of an input file: a path, or a bag holding it as SI_FILE. */
    private static String path(Object input)
    {
        return String.valueOf(input instanceof PropertyBag ? ((PropertyBag) input).getValue(PropertyIDs.SI_FILE)
            : input);
    }

    private static File local(Object input) throws FileNotFoundException
    {
        File file = Files.resolve(path(input));
        if (!file.isFile())
        {
            throw new FileNotFoundException("No file " + path(input));
        }
        return file;
    }

    /**
     * Writes the message. A message "%path%" naming an input file is that file's text (with its own MIME headers
     * when SI_SKIP_MIME_HEADERS is set); the other input files are the attachments, in the order of the attachments.
     */
    private static void mail(ISMTPOptions smtp, PropertyBag options, File eml) throws Exception
    {
        MimeMessage message = new MimeMessage(javax.mail.Session.getInstance(new Properties()));
        String sender = smtp.getSenderAddress();
        if (sender != null && sender.trim().length() > 0)
        {
            message.setFrom(new InternetAddress(sender.trim()));
        }
        List<String> recipients = new ArrayList<String>();
        recipients(message, Message.RecipientType.TO, smtp.getToAddresses(), recipients);
        recipients(message, Message.RecipientType.CC, smtp.getCCAddresses(), recipients);
        recipients(message, Message.RecipientType.BCC, smtp.getBCCAddresses(), recipients);
        if (recipients.isEmpty())
        {
            throw new MessagingException("The message has no recipient");
        }
        message.setSubject(smtp.getSubject() != null ? smtp.getSubject() : "", "UTF-8");
        message.setSentDate(new Date());

        List<?> inputs = smtp.getInputFiles();
        String text = smtp.getMessage() != null ? smtp.getMessage() : "";
        String bodyPath = null;
        for (Object input : inputs)
        {
            if (text.equals("%" + path(input) + "%"))
            {
                bodyPath = path(input);
            }
        }
        MimeMultipart content = new MimeMultipart();
        MimeBodyPart body;
        if (bodyPath == null)
        {
            body = new MimeBodyPart();
            body.setText(text, "UTF-8");
        }
        else if (options.getBoolean(SI_SKIP_MIME_HEADERS))
        {
            InputStream in = new FileInputStream(local(bodyPath));
            try
            {
                body = new MimeBodyPart(in);
            }
            finally
            {
                in.close();
            }
        }
        else
        {
            body = new MimeBodyPart();
            body.setText(new String(java.nio.file.Files.readAllBytes(local(bodyPath).toPath()), StandardCharsets.UTF_8),
                "UTF-8");
        }
        content.addBodyPart(body);

        IAttachments attachments = smtp.getAttachments();
        int attached = 0;
        for (Object input : inputs)
        {
            if (path(input).equals(bodyPath))
            {
                continue;
            }
            File file = local(input);
            IAttachment attachment = attached < attachments.size() ? (IAttachment) attachments.get(attached) : null;
            attached++;
            String name = attachment != null && attachment.getEmbedName() != null ? attachment.getEmbedName()
                : file.getName();
            final String type = attachment != null && attachment.getMimeType() != null
                && attachment.getMimeType().length() > 0 ? attachment.getMimeType()
                : URLConnection.guessContentTypeFromName(name);
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(new FileDataSource(file)
            {
                public String getContentType()
                {
                    return type != null ? type : super.getContentType();
                }
            }));
            part.setFileName(name);
            content.addBodyPart(part);
        }
        message.setContent(content);
        message.saveChanges();
        OutputStream out = new FileOutputStream(eml);
        try
        {
            message.writeTo(out);
        }
        finally
        {
            out.close();
        }
        Platform.delivered("Smtp " + String.join(", ", recipients) + " (" + eml.getPath() + ")");
    }

    /** A new file of the outbox: NAME.eml, or NAME-2.eml... when a message of a former run is there. */
    private static synchronized File outboxFile(String name)
    {
        File file = new File(Platform.folder("outbox"), name + ".eml");
        for (int i = 2; file.exists(); i++)
        {
            file = new File(Platform.folder("outbox"), name + "-" + i + ".eml");
        }
        return file;
    }

    /** Adds the addresses (each may hold several, split by ',' or ';'); empty ones are left out, invalid ones fail. */
    private static void recipients(MimeMessage message, Message.RecipientType type, List<?> addresses,
        List<String> all) throws MessagingException
    {
        for (Object address : addresses)
        {
            String text = address != null ? address.toString().replace(';', ',').trim() : "";
            if (text.length() > 0)
            {
                InternetAddress[] parsed = InternetAddress.parse(text, true);
                message.addRecipients(type, parsed);
                for (InternetAddress one : parsed)
                {
                    one.validate();
                    all.add(one.getAddress());
                }
            }
        }
    }

    /** A copy of the object with its files under the inbox of each user named. */
    private static void toInboxes(IInfoObject job, IManagedOptions managed, InfoStore serverStore) throws Exception
    {
        String target = managed.getTargetObjectName();
        if (target == null || target.length() == 0)
        {
            target = job.getTitle();
        }
        for (Object user : managed.getDestinations())
        {
            int userID = Integer.parseInt(String.valueOf(user).trim());
            IInfoObject inbox = inbox(userID, serverStore);
            IInfoObjects objects = serverStore.newInfoObjectCollection();
            IInfoObject copy = objects.add(job.getKind());
            PropertyBag copyBag = (PropertyBag) copy.properties();
            for (Property property : ((PropertyBag) job.properties()).values())
            {
                if (!NOT_COPIED.contains(property.getID()))
                {
                    Object value = property.getValue();
                    copyBag.add(property.getID(), value instanceof PropertyBag ? ((PropertyBag) value).copy() : value,
                        property.getFlags());
                }
            }
            copyBag.setProperty(PropertyIDs.SI_NAME, target);
            copyBag.setProperty(PropertyIDs.SI_PARENTID, inbox.getID());
            copyBag.setProperty(PropertyIDs.SI_OWNERID, userID);
            IFiles files = job.getFiles();
            for (int i = 0; i < files.size(); i++)
            {
                IRemoteFile file = (IRemoteFile) files.get(i);
                copy.getFiles().addFile(local(file.getURL()), null, null, file.getName(), null, false);
            }
            serverStore.commit(objects, true);
            Platform.delivered("Managed " + inbox.getTitle() + " (" + target + ", object " + copy.getID() + ")");
        }
    }

    /** The user's inbox, made when the user has none. */
    private static IInfoObject inbox(int userID, InfoStore serverStore) throws SDKException
    {
        synchronized (DestinationJob.class)
        {
            PropertyBag found = Platform.repository().find("Inbox", PropertyIDs.SI_OWNERID, userID);
            if (found != null)
            {
                return serverStore.get(found.getInt(PropertyIDs.SI_ID));
            }
            PropertyBag user = Platform.repository().find("User", PropertyIDs.SI_ID, userID);
            if (user == null)
            {
                throw new IllegalArgumentException("No user " + userID + " for an inbox");
            }
            IInfoObjects objects = serverStore.newInfoObjectCollection();
            IInfoObject inbox = objects.add("Inbox");
            inbox.properties().setProperty(PropertyIDs.SI_NAME, user.getString(PropertyIDs.SI_NAME));
            inbox.properties().setProperty(PropertyIDs.SI_OWNERID, userID);
            serverStore.commit(objects, true);
            return inbox;
        }
    }
}
