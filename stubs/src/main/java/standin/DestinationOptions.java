// Part of the in-memory repository stand-in: what destinations and destination options do beyond holding properties.
package standin;

import java.util.List;

import com.crystaldecisions.celib.properties.IDHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.occa.infostore.IDestination;
import com.crystaldecisions.sdk.occa.infostore.IDestinationPlugin;
import com.crystaldecisions.sdk.plugin.destination.diskunmanaged.IDiskUnmanagedOptions;
import com.crystaldecisions.sdk.plugin.destination.ftp.IFTPOptions;
import com.crystaldecisions.sdk.plugin.destination.smtp.IAttachment;
import com.crystaldecisions.sdk.plugin.destination.smtp.IAttachments;
import com.crystaldecisions.sdk.plugin.destination.smtp.ISMTPOptions;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

/**
 * The options of a destination are its bag SI_DEST_SCHEDULEOPTIONS. Most follow the getter names (SI_INPUT_FILES,
 * SI_SENDER_ADDRESS, SI_SUBJECT, SI_MESSAGE, SI_ATTACHMENTS with SI_MIME_TYPE and SI_EMBED_NAME, SI_DESTINATIONS,
 * SI_TARGET_OBJECT_NAME); the ones the back end also reads by id are stored under those ids: the e-mail addresses
 * SI_MAIL_ADDRESSES (to), SI_MAIL_CC and SI_MAIL_BCC, the delivered file names (disk, FTP) SI_OUTPUT_FILES.
 */
public final class DestinationOptions
{
    public static final Integer SI_MAIL_BCC = IDHelper.getID("SI_MAIL_BCC");
    public static final Integer SI_INPUT_FILES = IDHelper.getID("SI_INPUT_FILES");
    public static final Integer SI_ATTACHMENTS = IDHelper.getID("SI_ATTACHMENTS");
    public static final Integer SI_MIME_TYPE = IDHelper.getID("SI_MIME_TYPE");
    public static final Integer SI_EMBED_NAME = IDHelper.getID("SI_EMBED_NAME");

    static
    {
        Bags.implement(IDestination.class, Destination::new);
        Bags.implement(ISMTPOptions.class, Smtp::new);
        Bags.implement(IDiskUnmanagedOptions.class, OutputFiles::new);
        Bags.implement(IFTPOptions.class, OutputFiles::new);
        Bags.implement(IAttachments.class, Attachments::new);
    }

    private DestinationOptions()
    {
    }

    /** Makes sure the implementations are known (they are registered when this class loads). */
    static void register()
    {
    }

    /** The array property of the bag as a list (made when missing). */
    public static List<Object> list(PropertyBag bag, Integer property)
    {
        return new Bags.Items((PropertyBag) bag.getProperties(property, true), Object.class);
    }

    /** A destination in a scheduling info: setFromPlugin takes a copy of the plug-in's options as they are now. */
    public static class Destination
    {
        private final PropertyBag m_bag;

        Destination(PropertyBag bag)
        {
            m_bag = bag;
        }

        public void setFromPlugin(IDestinationPlugin plugin)
        {
            PropertyBag options = ((PropertyBag) plugin.properties()).getPropertyBag(PropertyIDs.SI_DEST_SCHEDULEOPTIONS);
            m_bag.remove(PropertyIDs.SI_DEST_SCHEDULEOPTIONS);
            m_bag.addPropertyBag(PropertyIDs.SI_DEST_SCHEDULEOPTIONS, options != null ? options.copy() : null);
        }
    }

    /** E-mail options: the address lists, each "set" when it has an address. */
    public static class Smtp
    {
        private final PropertyBag m_bag;

        Smtp(PropertyBag bag)
        {
            m_bag = bag;
        }

        public List<Object> getToAddresses()
        {
            return list(m_bag, PropertyIDs.SI_MAIL_ADDRESSES);
        }

        public List<Object> getCCAddresses()
        {
            return list(m_bag, PropertyIDs.SI_MAIL_CC);
        }

        public List<Object> getBCCAddresses()
        {
            return list(m_bag, SI_MAIL_BCC);
        }

        public boolean isToAddressesSet()
        {
            return !getToAddresses().isEmpty();
        }

        public boolean isCCAddressesSet()
        {
            return !getCCAddresses().isEmpty();
        }

        public boolean isBCCAddressesSet()
        {
            return !getBCCAddresses().isEmpty();
        }
    }

    /** Disk and FTP options: the names of the delivered files. */
    public static class OutputFiles
    {
        private final PropertyBag m_bag;

        OutputFiles(PropertyBag bag)
        {
            m_bag = bag;
        }

        public List<Object> getDestinationFiles()
        {
            return list(m_bag, PropertyIDs.SI_OUTPUT_FILES);
        }
    }

    /** The attachments of an e-mail: add appends one of the MIME type and name. */
    public static class Attachments
    {
        private final PropertyBag m_bag;

        Attachments(PropertyBag bag)
        {
            m_bag = bag;
        }

        public void add(String mimeType, String embedName)
        {
            PropertyBag attachment = new PropertyBag();
            attachment.setProperty(SI_MIME_TYPE, mimeType);
            attachment.setProperty(SI_EMBED_NAME, embedName);
            new Bags.Items(m_bag, IAttachment.class).add(attachment);
        }
    }
}
