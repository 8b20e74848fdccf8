package com.torvevia.publisher.postprocessing.plugin;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.postprocessing.IPublicationPostProcessingContext;
import com.torvevia.publisher.postprocessing.IPublicationPostProcessingPlugin;
import com.torvevia.publisher.postprocessing.PostProcessingPluginHelper;
import com.torvevia.publishing.pdfcollation.MergeOption;
import com.torvevia.publishing.pdfcollation.PdfCollation;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.lowagie.text.FontFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

public class PdfMergePlugin implements IPublicationPostProcessingPlugin
{
    ILogger LOG = LoggerManager.getLogger(PdfMergePlugin.class);

    // Cached result
    ArrayList<Integer> cachedResultIDs = null;

    IInfoObjects cachedResult = null;

    static
    {
        // Font directories are registered once when the class loads, before any merge can need
        // them.
        FontFactory.registerDirectories();

    }

    /*
     * (non-Javadoc)
     *
     * @see com.torvevia.publisher.postprocessing.IPublicationPostProcessingPlugin#handle(com.torvevia.publisher.postprocessing.IPublicationPostProcessingContext)
     */
    @Override
    public IInfoObjects handle(IPublicationPostProcessingContext context) throws PublishingException, SDKException
    {
        // Get all Document infoobjects in the update list.
        ArrayList<IInfoObject> allObjects = new ArrayList<IInfoObject>();
        if ((context.getDocuments() != null) && (context.getDocuments().size() > 0)) {
            allObjects.addAll(context.getDocuments());
        }

        if (allObjects.size() <= 0) {
            LOG
                    .warn("No objects at all can be found in this context. Abandoning artifact creation!");
            return null;
        }

        // Filter out PROGIDs other than "CrystalEnterprise.Pdf" from the update
        // list

        ArrayList<IInfoObject> pdfObjects = new ArrayList<IInfoObject>();
        int numObjects = allObjects.size();
        for( int i = 0; i < numObjects; i++) {
            // Only objects whose prog ID is exactly "CrystalEnterprise.Pdf" are merged; all others
            // are dropped with no log.
            if (allObjects.get(i).getProgID().equals("CrystalEnterprise.Pdf")) {
                pdfObjects.add(allObjects.get(i));
            }
        }

        // Extract out the object IDs from the list of PDF objects
        // and see if they have already been delivered w/o modification
        // since the merged artifact was last produced and return the already
        // generated merged artifact if possible.  Otherwise, merge the PDFs and
        // return the new merged artifact.
        ArrayList<Integer> currentIDs = new ArrayList<Integer>();
        numObjects = pdfObjects.size();
        for(int i =0; i < numObjects; i++) {
            currentIDs.add(new Integer(pdfObjects.get(i).getID()));
        }

        // The match is by ID list in order, so the same documents in another order produce a new
        // merged file.
        IInfoObjects collatedResult = findCachedPdf(currentIDs);
        if (collatedResult != null) {
            LOG.info("(PDF) Collated artifact already found matching ID list = <"+
                    currentIDs+">.  Returning it!");
            return collatedResult;
        } else {
            LOG.info("No cached (PDF) collated artifact found for ID list = <"+
                    currentIDs + ">.  Generating a new merged artifact...");
        }


        // Download files associated with the filtered objects.
        ArrayList<File> files = new ArrayList<File>();
        files.addAll(PostProcessingPluginHelper.downloadFiles(context, pdfObjects));
        if (files.size() <= 0) {
            LOG.warn("No files found to (PDF) collate, abandoning artifact creation!");
            return null;
        }

        // getInputPdfInfos pairs files and objects by index, so any object lost in download would
        // shift every later pairing; a size mismatch stops here instead.
        if (files.size() != pdfObjects.size()) {
            LOG.warn("Number of PDF objects different than number of files downloaded.  Abandoning artifact creation");
            return null;
        }

        ArrayList<PdfCollation.InputPdfInfo> inputPdfInfos = getInputPdfInfos(files,pdfObjects,context);

        // Retrieve the mergeOption serialized string from context options.
        String moSerialization = null;
        if (context.getOptions() instanceof String) {
            moSerialization = (String)context.getOptions();
        }

        // Use a custom merge option from the options if one is given
        MergeOption mergeOption = null;
		String outputFilePath = null;
		// A null or empty options string uses the default merge option; a string that fails to
		// parse stops the merge with PdfCollationFailed.
		if (moSerialization == null || moSerialization.equals("")) {
			mergeOption = new MergeOption();
		} else {
			try {
				mergeOption = new MergeOption(moSerialization);
			} catch (Exception e) {
				throw new PublishingException.PdfCollationFailed(e);
			}
		}
        
        
        // Collate the downloaded PDFs according to the merge option.
        
        try {
        	
        	// Make sure the output PDF merged file name
        	// is unique so that we do not stomp on a simultaneously existing merged
        	// file from another thread.
        	Random rg = new Random();
        	
        	// The time plus a random long makes the name differ between threads; a title
        	// "Sales/Q1" gives a name like "Sales_Q1 ~1700000000000-123456789.pdf".
        	String outputFileName =  PostProcessingPluginHelper.escapePublicationTitle(context.getPublication().getTitle()) + " ~" + System.currentTimeMillis() + rg.nextLong() + ".pdf";
			outputFilePath = new File(context.getTempDirectory(), outputFileName).getCanonicalPath();
        	
        	
			PdfCollation.collate(inputPdfInfos, outputFilePath, mergeOption);			
		} catch (Exception e) {
			throw new PublishingException.PdfCollationFailed(e);			
		}

	    // Generate an ArrayList of File object instances to pass
	    // to CreateInfoObject

        File collatedFile = new File(outputFilePath);
        ArrayList<File> collatedFiles = new ArrayList<File>();
        collatedFiles.add(collatedFile);

        IInfoObjects objs = context.getInfoStore().newInfoObjectCollection();
        IInfoObject collatedObject = PostProcessingPluginHelper.createInfoObject(context, "CrystalEnterprise.Pdf", "application/pdf", currentIDs, collatedFiles);
        objs.add(collatedObject);
        LOG.info("Successfully created (but not commited) collated PDF artifact with SI_ID="+
                collatedObject.getID());

        // The cache is set only after the artifact is created, so a failed merge leaves the
        // earlier cached result in place.
        cachedResultIDs = currentIDs;
        cachedResult = objs;

        return objs;
    }

    private IInfoObjects findCachedPdf(ArrayList<Integer> currentIDs) {

        if ( (cachedResultIDs == null) || (currentIDs == null) ||
            (currentIDs.size() != cachedResultIDs.size()) ) {
            return null;
        }

        for ( int i = 0; i < currentIDs.size(); i++) {
            if (!currentIDs.get(i).equals(cachedResultIDs.get(i))) {
                return null;
            }
        }

        return cachedResult;
    }


    public Collection getTargetDestinations() throws Exception {

       return null;
    }

    private ArrayList<PdfCollation.InputPdfInfo> getInputPdfInfos(ArrayList<File> files,
            ArrayList<IInfoObject> pdfObjects,
            IPublicationPostProcessingContext context) throws PublishingException, SDKException {

        // Documents that are direct children of the publication get no title override;
        // all others keep their own title and are marked static.

        ArrayList<PdfCollation.InputPdfInfo> inputPdfInfos = new ArrayList<PdfCollation.InputPdfInfo>();
        int numObjects = pdfObjects.size();
        int instanceID = context.getPublication().getID();
        try {
            for( int i = 0; i < numObjects; i++ ) {
                    String fileName = files.get(i).getCanonicalPath();
                    String overrideName;
                    boolean isStatic = false;
                    IInfoObject  infoObject = pdfObjects.get(i);
                    // A document whose parent is the publication itself gets an empty override
                    // name and is not static.
                    if (infoObject.getParentID() == instanceID) {
                        overrideName = "";
                    } else {
                        overrideName = infoObject.getTitle();
                        isStatic = true;
                    }
                    inputPdfInfos.add(new PdfCollation.InputPdfInfo(fileName, overrideName, isStatic));
            }

        } catch(IOException e ) {

            throw new PublishingException.PublicationFileDownloadException(e);
        }

        return inputPdfInfos;
    }

}
