/*
 * Merges a publication's documents and plugin artifacts into one zip archive and returns it as a
 * new, uncommitted info object collection. handle gathers the inputs and drops multipart/related
 * artifacts when the destination is SMTP. It then looks up their ID set in a per-instance cache
 * through findCachedZip, and a hit returns the earlier result without downloading anything. On a
 * miss it downloads the files, names the archive, writes it with zipFiles into the context temp
 * directory, wraps it as an application/zip agnostic object and caches that under the ID list.
 */
package com.torvevia.publisher.postprocessing.plugin;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.postprocessing.IPublicationPostProcessingContext;
import com.torvevia.publisher.postprocessing.IPublicationPostProcessingPlugin;
import com.torvevia.publisher.postprocessing.PostProcessingPluginHelper;
import com.torvevia.sdk.plugin.desktop.agnostic.IAgnostic;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipMergePlugin implements IPublicationPostProcessingPlugin
{

	ILogger LOG = LoggerManager.getLogger(ZipMergePlugin.class);
	static final String MTML_MIME_TYPE = "multipart/related";
	/**
	 * Maps the ID list of the source objects to the collection built for them, so repeated handle
	 * calls on the same instance reuse one archive.
	 */
	HashMap<ArrayList<Integer>, IInfoObjects> cachedZipFiles = null;
	
	public ZipMergePlugin()
	{
		super();
		this.cachedZipFiles = new HashMap<ArrayList<Integer>, IInfoObjects>();
	}

	public IInfoObjects handle(IPublicationPostProcessingContext context) throws PublishingException
	{
		//prepare files for this artifact
		ArrayList<IInfoObject> objectsToZip = new ArrayList<IInfoObject>();
		if (context.getDocuments() != null && context.getDocuments().size() > 0)
		{
			objectsToZip.addAll(context.getDocuments());
		}
		
		if (context.getPluginArtifacts() != null && context.getPluginArtifacts().size() > 0)
		{
			objectsToZip.addAll(context.getPluginArtifacts());
		}
		
		//remove mht file for MTML+Email
        if (context.getDestination() != null && "CrystalEnterprise.Smtp".equals(context.getDestination().getName()))
        {
            Iterator<IInfoObject> it = objectsToZip.iterator();
            while(it.hasNext())
            {
                IInfoObject artifact = it.next();
                if (artifact instanceof IAgnostic)
                {
                    if (MTML_MIME_TYPE.equalsIgnoreCase(((IAgnostic)artifact).getMimeType())) 
                    { 
                        it.remove();
                    }
                }
            }
        }
		
		// Returns null when nothing is left, for example when the only input was a
		// multipart/related artifact sent to SMTP.
		if(objectsToZip.size() <= 0)
		{
			return null;
		}
		
		//find previously generated artifacts that exactly match these ones
		ArrayList<Integer> currentIDs = new ArrayList<Integer>();
		int numObjects = objectsToZip.size();
		for (int i = 0; i < numObjects; i++)
		{
			currentIDs.add(new Integer(objectsToZip.get(i).getID()));
		}
		
		// The lookup uses the IDs in input order, but findCachedZip ignores order, so [5, 9] finds
		// an entry cached as [9, 5].
		IInfoObjects zippedResult = findCachedZip(currentIDs);
		if (zippedResult != null)
		{
			//return previously generated result! 
			LOG.info("Zipped artifact already found matching ID set = (" + currentIDs + ").  Returning it!");
			return zippedResult;
		}
		
		//no matches found, create the artifact
		LOG.info("No cached zipped artifact found for ID set = (" + currentIDs + ").  Generating a new merged artifact...");
		ArrayList<File> files = new ArrayList<File>();
		files.addAll(PostProcessingPluginHelper.downloadFiles(context, objectsToZip));
		
		// Downloading can yield no files even when objects were found, so the empty case is
		// checked again here.
		if(files.size() <= 0)
		{
			LOG.warn("No files found to zip, abandoning artifact creation!");
			return null;
		}
		
		//generate filename
		Random random = new Random();
		// For a title "Sales" the name becomes "Sales ~" followed by the millisecond clock and a
		// random long, which may carry a minus sign, then ".zip"; the random part keeps calls
		// within the same millisecond apart.
		String zipFileName = PostProcessingPluginHelper.escapePublicationTitle(context.getPublication().getTitle()) + " ~" + System.currentTimeMillis() + random.nextLong() + ".zip";
		// A String in the options replaces the generated name entirely, with no escaping or suffix
		// added.
		if (context.getOptions() instanceof String)
		{
			zipFileName = (String)context.getOptions();
		}
		
		//zip up files
		File zippedFile = zipFiles(context, files, zipFileName);
		
		//create the infoobject for the zipped artifact
		ArrayList<File> zippedFiles = new ArrayList<File>();
		zippedFiles.add(zippedFile);
		IInfoObjects objs = context.getInfoStore().newInfoObjectCollection();
		// The source ID list is passed along with the single zip file when the new object is
		// built.
		IInfoObject zippedObject = PostProcessingPluginHelper.createInfoObject(context, "CrystalEnterprise.Agnostic", "application/zip", currentIDs, zippedFiles);
		objs.add(zippedObject);
		LOG.info("Successfully created (but not commited) merged zip artifact with SI_ID=" + zippedObject.getID());
		
		//add new files to the cache and to the result set!
		cachedZipFiles.put(currentIDs, objs);
		return objs;
	}

	private IInfoObjects findCachedZip(ArrayList<Integer> currentIDs)
	{
		Iterator<ArrayList<Integer>> keyIter = this.cachedZipFiles.keySet().iterator();
		while(keyIter.hasNext())
		{
			ArrayList<Integer> nextList = keyIter.next();
			
			// Checking containment both ways compares the lists as sets: order is ignored and
			// repeated IDs are not counted, so [1, 1, 2] matches [2, 1].
			if (nextList.containsAll(currentIDs) && currentIDs.containsAll(nextList))
			{
				return this.cachedZipFiles.get(nextList);
			}
		}
	
		return null;
	}

	private File zipFiles(IPublicationPostProcessingContext context, ArrayList<File> files, String zipFileName) throws PublishingException
	{
		if(files == null || files.size() == 0)
		{
			return null;
		}
		
		int compressionLevel = Deflater.DEFAULT_COMPRESSION; //compression level must be -1, 0 - 9 (0 = no compression, 9 = max compression)
		String defaultTmpDir = context.getTempDirectory();
		
		File zipFile = null;
		ZipOutputStream out = null;
		FileInputStream in = null;
		try
		{
			zipFile = new File(defaultTmpDir, zipFileName);
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			out.setLevel(compressionLevel);

			int numFiles = files.size();
			for (int i = 0; i < numFiles; i++)
			{
			    File nextFile = files.get(i);
				in = new FileInputStream(nextFile);
			
				//add a suffix to differentiate files with the same name
				String nextFileName = nextFile.getName();
				// Only the first dot splits the name, so for the second file "report.pdf" becomes
				// "report_2.pdf" and "a.b.c" becomes "a_2.b.c". A leading dot, as in ".cfg", gives
				// index 0 and takes the else branch: ".cfg_2".
				int suffixIndex = nextFileName.indexOf('.');
				if (suffixIndex > 0)
				{
					nextFileName = nextFileName.substring(0, suffixIndex) + "_" + (i+1) + nextFileName.substring(suffixIndex);
				}
				else
				{
					nextFileName = nextFileName + "_" + (i+1);
				}
				
				// The index suffix keeps entry names distinct when two downloaded files share a
				// name.
				out.putNextEntry(new ZipEntry(nextFileName));
			
				int len = 0;
				byte buffer[] = new byte[18024];
				// The file is copied in chunks until read returns no more bytes.
				while ((len = in.read(buffer)) > 0) 
				{
				    out.write(buffer, 0, len);
				}
				out.closeEntry();
				in.close();
				in = null;
			}
			out.close();
			// Clearing out after a successful close tells the finally block that writing
			// completed, so the archive is neither closed again nor deleted.
			out = null;
		}
		catch(IOException ex)
		{
			LOG.error("An IO Error occurred while attempting to merge artifacts into zip file " + zipFileName + " - Are the file access writes properly configured?");
			// The finally block still runs after this throw, closing streams and removing the
			// partial archive.
			throw new PublishingException.ZipMergeFailed(zipFileName, ex);
		}
		finally
		{
			if(out != null)
			{
				try
				{
					out.close();
				}
				catch(IOException ioe2)
				{
					// this is a closing exception, we will ignore this exception.
					LOG.warn("failed to close stream", ioe2); //$NON-NLS-1$
				}		
				// The archive is still open only when writing it failed: the partial zip is
				// removed once closed, so no broken archive is left in the temp directory.
				zipFile.delete();
			}

			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ioe2)
				{
					// this is a closing exception, we will ignore this exception.
					LOG.warn("failed to close stream", ioe2); //$NON-NLS-1$
				}		
			}
		}

		return zipFile;
	}

    public Collection getTargetDestinations() throws Exception
    {
        return null;
    }
	
}
