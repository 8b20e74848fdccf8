// Part of the in-memory repository stand-in: the objects' files, kept in a folder on this machine.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A file of object N is {@code <root>/<N>/<name>}; the root is the system property standin.files.dir (default
 * {@code ${java.io.tmpdir}/standin-files}), read at each call. I/O failures throw UncheckedIOException.
 */
public class FileStore
{
    public static final String ROOT_PROPERTY = "standin.files.dir";

    public static File root()
    {
        String root = System.getProperty(ROOT_PROPERTY);
        return root != null ? new File(root) : new File(System.getProperty("java.io.tmpdir"), "standin-files");
    }

    /** The object's folder, made when missing. */
    public static File folder(int id)
    {
        File folder = new File(root(), String.valueOf(id));
        if (!folder.mkdirs() && !folder.isDirectory())
        {
            throw new UncheckedIOException(new IOException("Cannot make folder " + folder));
        }
        return folder;
    }

    /** Copies the file in as the object's file of the name (the source's name when null), replacing it. */
    public static File add(int id, File source, String name)
    {
        File target = new File(folder(id), name != null ? name : source.getName());
        try
        {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return target;
    }

    /** Writes the data as the object's file of the name, replacing it. */
    public static File add(int id, byte[] data, String name)
    {
        File target = new File(folder(id), name);
        write(target, data, false);
        return target;
    }

    /** Appends the data to the object's file of the name, making it when missing. */
    public static void append(int id, String name, byte[] data)
    {
        write(new File(folder(id), name), data, true);
    }

    /** The object's files, by name. */
    public static List<File> files(int id)
    {
        File[] files = new File(root(), String.valueOf(id)).listFiles();
        List<File> result = new ArrayList<File>();
        if (files != null)
        {
            Arrays.sort(files);
            for (File file : files)
            {
                if (file.isFile())
                {
                    result.add(file);
                }
            }
        }
        return result;
    }

    /** Deletes the object's folder with all its files. */
    public static void deleteAll(int id)
    {
        delete(new File(root(), String.valueOf(id)));
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                delete(child);
            }
        }
        if (file.exists() && !file.delete())
        {
            throw new UncheckedIOException(new IOException("Cannot delete " + file));
        }
    }

    private static void write(File target, byte[] data, boolean append)
    {
        try
        {
            OutputStream out = new FileOutputStream(target, append);
            try
            {
                out.write(data);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
