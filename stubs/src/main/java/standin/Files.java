// Part of the in-memory repository stand-in: the files of a repository object.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.StandardCopyOption;

import com.crystaldecisions.celib.properties.IDHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IRemoteFile;
import com.crystaldecisions.sdk.occa.infostore.internal.IInternalFiles;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

/**
 * SI_FILES holds SI_PATH (the file-store folder, "frs://&lt;folder&gt;/"), SI_NUM_FILES and the names SI_FILE1..n.
 * A copy of an object shares the folder of its source until it gets files of its own.
 */
public class Files implements IInternalFiles
{
    public static final String FRS = "frs://";
    static final Integer SI_PATH = IDHelper.getID("SI_PATH");

    private final PropertyBag m_object;

    Files(PropertyBag object)
    {
        m_object = object;
    }

    private PropertyBag bag()
    {
        return (PropertyBag) m_object.getProperties(PropertyIDs.SI_FILES, true);
    }

    /** The local file of a file-store path such as frs://1234/report.pdf. */
    public static File resolve(String frsPath)
    {
        return new File(FileStore.root(), frsPath.startsWith(FRS) ? frsPath.substring(FRS.length()) : frsPath);
    }

    public int size()
    {
        return bag().getInt(PropertyIDs.SI_NUM_FILES);
    }

    public boolean isEmpty()
    {
        return size() == 0;
    }

    public Object get(int index)
    {
        return new FileItem(resolve(getFRSPathURL() + bag().getString("SI_FILE" + (index + 1))));
    }

    public String getFRSPathURL()
    {
        String path = bag().getString(SI_PATH);
        return path != null ? path : FRS + m_object.getInt(PropertyIDs.SI_ID) + "/";
    }

    /** Files of the object's own folder: the ones it shared with its source are copied there first. */
    private File ownFolder() throws SDKException
    {
        int id = m_object.getInt(PropertyIDs.SI_ID);
        String own = FRS + id + "/";
        if (!own.equals(getFRSPathURL()))
        {
            for (int i = 0; i < size(); i++)
            {
                File file = ((FileItem) get(i)).getFile();
                FileStore.add(id, file, file.getName());
            }
            bag().setProperty(SI_PATH, own);
        }
        return FileStore.folder(id);
    }

    public void addFile(File file) throws SDKException
    {
        addFile(file, null, null, file.getName(), null, false);
    }

    public void addFile(File file, boolean deleteAfterUpload) throws SDKException
    {
        addFile(file, null, null, file.getName(), null, deleteAfterUpload);
    }

    public void addFile(File file, String directory, String extension, String name, String mimeType,
        boolean deleteAfterUpload) throws SDKException
    {
        String fileName = name != null ? name : file.getName();
        if (extension != null && !fileName.endsWith("." + extension))
        {
            fileName = fileName + "." + extension;
        }
        ownFolder();
        FileStore.add(m_object.getInt(PropertyIDs.SI_ID), file, fileName);
        int count = size() + 1;
        bag().setProperty("SI_FILE" + count, fileName);
        bag().setProperty(PropertyIDs.SI_NUM_FILES, count);
        if (deleteAfterUpload)
        {
            file.delete();
        }
    }

    public void append(int index, File file, boolean deleteAfterUpload) throws SDKException
    {
        try
        {
            append(index, java.nio.file.Files.readAllBytes(file.toPath()));
        }
        catch (IOException e)
        {
            throw new SDKException(e.toString());
        }
        if (deleteAfterUpload)
        {
            file.delete();
        }
    }

    public void append(int index, byte[] data) throws SDKException
    {
        ownFolder();
        FileStore.append(m_object.getInt(PropertyIDs.SI_ID), bag().getString("SI_FILE" + (index + 1)), data);
    }

    public Object remove(int index)
    {
        Object removed = get(index);
        int count = size();
        for (int i = index + 1; i < count; i++)
        {
            bag().setProperty("SI_FILE" + i, bag().getString("SI_FILE" + (i + 1)));
        }
        bag().remove("SI_FILE" + count);
        bag().setProperty(PropertyIDs.SI_NUM_FILES, count - 1);
        return removed;
    }

    /** Files go to the file store as they are added. */
    public void setUploadToFRSPromptly(boolean promptly)
    {
    }

    /**
     * In this stub commit does nothing, because addFile and append have already written to the
     * local file-store folder; in the SDK, committing is the step that sends the files to the File
     * Repository Server.
     */
    public void commit()
    {
    }

    /**
     * Always false here, whatever the index, so callers never take the encrypted-file path against
     * this stub.
     */
    public boolean isFileEncrypted(int index)
    {
        return false;
    }

    /**
     * Always null here, to match isFileEncrypted never reporting an encrypted file.
     */
    public String getEncryptedCipherKey(int index)
    {
        return null;
    }

    /** A file in the file store. */
    static class FileItem implements IRemoteFile
    {
        private final File m_file;

        FileItem(File file)
        {
            m_file = file;
        }

        File getFile()
        {
            return m_file;
        }

        public long getSize()
        {
            return m_file.length();
        }

        public String getName()
        {
            return m_file.getName();
        }

        public String getActualName()
        {
            return m_file.getName();
        }

        public String getURL()
        {
            return FRS + m_file.getParentFile().getName() + "/" + m_file.getName();
        }

        public void download(String localFileName) throws SDKException
        {
            try
            {
                java.nio.file.Files.copy(m_file.toPath(), new File(localFileName).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException e)
            {
                throw new SDKException(e.toString());
            }
        }

        public void download(OutputStream out) throws SDKException
        {
            try (FileInputStream in = new FileInputStream(m_file))
            {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                {
                    out.write(buffer, 0, n);
                }
            }
            catch (IOException e)
            {
                throw new SDKException(e.toString());
            }
        }

        /**
         * Empty in this stub; a FileItem only points at a file already on local disk, so there is
         * nothing to send.
         */
        public void commit()
        {
        }
    }
}
