package com.torvevia.publisher.postprocessing;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.sdk.plugin.desktop.agnostic.IAgnostic;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IFile;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.ILocalFile;
import com.crystaldecisions.sdk.occa.infostore.IRemoteFile;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationInfo;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class provides helper utilities to the creation of PostProcessing plugins
 * for report and publication artifact generation.
 *
 */
public class PostProcessingPluginHelper
{
    private static ILogger LOG = LoggerManager.getLogger(PostProcessingPluginHelper.class);

    /**
     * Loads the infoObject for the specified progId and sets
     * various useful properties for publication set.
     * @param context
     * @param progId
     * @param mimeType  Can be null
     * @param sourceDocIDs list of source doc ID.s
     * @param files list of files to attach to infoobject. Can be null. 
     * @return the new, uncommitted info object
     * @throws PublishingException if the info object cannot be created
     */
    public static IInfoObject createInfoObject(IPublicationPostProcessingContext context, String progId, String mimeType, List<Integer> sourceDocIDs, List<File> files) throws PublishingException {
        try {
            IPluginInfo pi = context.getInfoStore().getPluginMgr().getPluginInfo(progId);
            IInfoObjects objs = context.getInfoStore().newInfoObjectCollection();
            IInfoObject obj = objs.add(pi);
            // These three properties are set before the caller commits the object; the object
            // returned here is never committed by this method.
            obj.properties().add(PropertyIDs.SI_INSTANCE, new Boolean(true), 0);
            obj.properties().add(PropertyIDs.SI_INSTANCE_OBJECT, new Boolean(true), 0);
            obj.properties().add(PropertyIDs.SI_SCHEDULE_STATUS, new Integer(1), 0);
            if (obj instanceof IAgnostic) {
                ((IAgnostic)obj).setMimeType(mimeType);
            }
            if (obj instanceof IPublicationInfo) {
                IPublicationInfo pub = (IPublicationInfo)obj;
                
                if (sourceDocIDs != null) {
                    pub.getSourceDocuments().addAll(sourceDocIDs);
                }
            }
            
            if (files != null) {
            	Iterator<File> iter = files.iterator();
            	while (iter.hasNext()) {
            		File nextFile = iter.next();
            		obj.getFiles().addFile(nextFile);
            	}	
            }

            return obj;
        }
        catch (SDKException sdke) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Unable to create info object with progID = "+
                        progId, sdke);
            }
            if (context.getAdminLog().isErrorEnabled()) {
                Object[] params = {progId};
                context.getAdminLog().error(new LogContext(
                                LogResourceCode.PostProcessingCodes.MERGED_ARTIFACT_CREATE_FAILED, params), sdke);
            }
            // The SDK error is logged to both logs first, then rethrown wrapped so callers see
            // only PublishingException.
            throw new PublishingException.SDKException(sdke);
        }
    }
    
    // Cache the files associated with scope batch so that we don't re-download for each plugin
    private static final Map<Integer, Map<Integer, File>> s_fileCaches =
    	Collections.synchronizedMap(new HashMap<Integer, Map<Integer, File>>());
    
    /**
     * Callers must clear a batch's entry when it is done; otherwise the map keeps every batch ID
     * and its File list for the life of the JVM.
     */
    public static void clearFileCacheForScopeBatch(int scopeBatchID) {
    	
    	s_fileCaches.remove(scopeBatchID);	
    }

    /**
     * Download the files associated with the passed <code>IInfoObecjts</code>.
     * Return a new list with the downloaded <code>File</code> objects.
     *
     * @param context used to reference the temp directory where the files will be downloaded.
     * @param objects InfoObject collection with read-only files attached.
     * @return new File List.
     */
    public static ArrayList<File> downloadFiles(IPublicationPostProcessingContext context, ArrayList<IInfoObject> objects) throws PublishingException {
    	
    	int scopeBatchID = context.getScopeBatch().getID();
    	
    	// The get and the put are separate calls, so two threads on the same new batch can each
    	// make a map and the later put replaces the earlier; the inner HashMap itself is not
    	// synchronized.
    	Map<Integer, File> fileCache = s_fileCaches.get(scopeBatchID);
    	
    	if (fileCache == null) {
    		fileCache = new HashMap<Integer, File>();
    		s_fileCaches.put(scopeBatchID, fileCache);
    	}
    	
        ArrayList<File> fileList = new ArrayList<File>();
        for (final IInfoObject infoObject : objects) {
        	
        	// Do we already have the files we need? 
        	File cachedFile = fileCache.get(infoObject.getID()); 
        	// A cached entry is reused without checking that the file still exists on disk or that
        	// the object changed since it was fetched.
        	if (cachedFile != null) {
        		fileList.add(cachedFile);
        		continue;
        	}
        	
            File file = downloadFile(context.getTempDirectory(), infoObject);
            // An object whose first file is neither remote nor local yields null and is left out,
            // so the returned list can be shorter than the input; callers compare sizes to catch
            // this.
            if (file != null) {
                fileList.add(file);
                
                // Cache the file
                fileCache.put(infoObject.getID(), file);
            }
        }
        
        return fileList;
    }

    private static File downloadFile(String tmpDir, IInfoObject object) throws PublishingException {
    	
        if (object == null) {
            return null;
        }
        try {
            // Only the first attached file of each object is used; an object with no files raises
            // an exception from get(0).
            IFile file = (IFile)object.getFiles().get(0);
            if (file instanceof IRemoteFile) {
                String fileName = generateUniqueLocalFileName(object, file);
                File tempFile = new File(tmpDir, fileName);
                String tempLocalFileName = tempFile.getCanonicalPath();
                IRemoteFile remoteFileObject = (IRemoteFile) file;
                // The download goes to a name built from the file's own name plus the object ID,
                // so two objects with the same file name do not overwrite each other in the temp
                // directory.
                remoteFileObject.download(tempLocalFileName);
                remoteFileObject.commit();
                return tempFile;
            }
            else if (file instanceof ILocalFile) {
                ILocalFile localFile = (ILocalFile) file;
                // A local file is returned as it is, not copied into the temp directory.
                return localFile.getFile();
            }
        }
        catch (SDKException sdke) {
            if (LOG.isErrorEnabled()) {
                LOG.error("SDKException caught while attempting to download artifact files. Is the FRS accessible?");
            }
            throw new PublishingException.PublicationFileDownloadException(sdke);
        }
        catch (IOException ioe) {
            if (LOG.isErrorEnabled()) {
                LOG.error("IOException caught while attempting to download artifact files. Are file access permissions configured correctly?");
            }
            throw new PublishingException.PublicationFileDownloadException(ioe);
        }
        return null;
    }
    
    /**
     * A typical implementation would extract the extension and base filename
     * and append the SI_ID of the child object to guarantee a unique name. Note
     * that this is only applicable if the entry is a RemoteFile
     *
     * @param object representing the file object
     * @return new File name that is guaranteed to be unique for every entry
     */
    protected static String generateUniqueLocalFileName(IInfoObject object, IFile file)
    {
        // For "report.pdf" on object 42 the result is "report42.pdf"; for "report" it is
        // "report42". The last dot is used, so "a.b.pdf" gives "a.b42.pdf".
        int index = file.getName().lastIndexOf(".");
        // A name without an extension keeps its full name as the root
        if (index < 0) {
            return file.getName() + object.getID();
        }
        String rootName = file.getName().substring(0, index);
        String extension = file.getName().substring(index);

        return rootName + object.getID() + extension;
    }
    
    /**
     * Takes a String representing a publication name (potentially with spaces)
     * and escapes out any characters which would be problematic when used within a file name.
     * @param title The publication <code>IInfoObject</code> Title
     * @return The title modified so as not to contain any characters problematic to file names.
     */
    public static String escapePublicationTitle(String title){
      StringBuffer retTitle = new StringBuffer(title);
     
      for(int i = 0;i<retTitle.length();i++){
        char c = retTitle.charAt(i);
       
        // The following is a list of characters disallowed in file names
        if(c=='?' || c=='<' || c=='>' || c=='"' || c=='\\'||c=='/'||c=='|'||c==':'||c=='*'){
          // Each banned character is swapped for one underscore, so the length is kept and the
          // loop index stays valid; "Q1: A/B?" becomes "Q1_ A_B_".
          retTitle.replace(i, i+1, "_");
        }
       
      }
      return retTitle.toString();
    }
    
}
