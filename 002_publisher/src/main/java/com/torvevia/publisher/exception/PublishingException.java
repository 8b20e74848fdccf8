package com.torvevia.publisher.exception;

import com.torvevia.foundation.exception.CheckedException;

import java.io.IOException;
import java.sql.SQLException;

/**
 * <code>PublishingException</code> is the base class from which all other
 * publishing framework internal exception should derive. It is an checked
 * exception and should be caught and handled appropriately.
 */
public class PublishingException extends CheckedException {

	/**
	 * Keeps serialized exceptions compatible across builds, so change it only with an incompatible
	 * class change. Each nested class carries its own value.
	 */
	static final long serialVersionUID = 5214298780976649837L;

	/**
	 * The location of the resource string table where all the strings
	 * associated with the way in which this exception is serialized is stored.
	 */
	public final static String resourceLocation = "com/torvevia/publisher/exception/PublishingExceptionResources";

	/**
	 * Creates a new <code>PublishingException</code> with arguments that
	 * specify the resources of this exception.
	 * 
	 * @param strID
	 *            The unique identifier of the resource string.
	 * @param args
	 *            The formatting arguments to convert the resource string ID to
	 *            one that is to presented to the user.
	 */
	protected PublishingException(String strID, Object[] args) {
		// Every message comes from resourceLocation. strID is the key there, and args fill that
		// string's placeholders. A new subclass therefore needs a matching resource entry.
		super(resourceLocation, strID, args);
	}

	/**
	 * Creates a new <code>PublishingException</code> with arguments that
	 * specify the resources of this exception and the cause of the exception.
	 * 
	 * @param strID
	 *            The unique identifier of the resource string.
	 * @param args
	 *            The formatting arguments to convert the resource string ID to
	 *            one that is to presented to the user.
	 * @param cause
	 *            is the exception that caused this internal exception to be
	 *            thrown.
	 */
	protected PublishingException(String strID, Object[] args, Exception cause) {
		// Same as above, with the underlying failure attached as the cause.
		super(resourceLocation, strID, args, cause);
	}

	/**
	 * Constructor for this class to allow the resource location also specified.
	 * @param resourceID The location of the resource.
	 * @param strID The standard resource string id.
	 * @param args Exception arguments to provide arguments to combine with the resource string.
	 * @param cause The exception that caused this exception.
	 */
	protected PublishingException(String resourceID, String strID, Object[] args, Exception cause) {
		// Lets a subclass read its strings from a resource table other than resourceLocation.
		super(resourceID, strID, args, cause);
	}
	
	
	/**
	 * The publication instance ID arrives as a string and is the only format argument.
	 */
	public static class AlreadyRunning extends PublishingException {

		static final long serialVersionUID = 5702823727881998023L;

		public AlreadyRunning(String publicationInstanceID) {
			super("AlreadyRunning", new Object[] { publicationInstanceID });
		}

	}

	/**
	 * The arguments go in the order method, then argument, and the resource string's placeholders
	 * rely on that order.
	 */
	public static class InvalidArgument extends PublishingException {

		static final long serialVersionUID = 6708083170061328657L;

		/** A resource ID for an exception that is thrown when a method argument is either null or invalid.
		 * @param method The method for which the argument is either null or invalid.
		 * @param argument The argument name which is either null or invalid.
		 */
		public InvalidArgument(String method, String argument) {
			super("InvalidArgument", new Object[]{method, argument});
		}
	}

	public static class PostProcessingPluginClassNotFound extends PublishingException {

		static final long serialVersionUID = 5602510671904139188L;

		public PostProcessingPluginClassNotFound(String className) {
			super("PostProcessingPluginClassNotFound", new Object[] { className });
		}
	}

	/**
	 * One constructor takes an SDK failure and the other an IO failure. Neither adds format
	 * arguments.
	 */
	public static class PublicationFileDownloadException extends PublishingException {

		static final long serialVersionUID = 7170096359220876202L;

		public PublicationFileDownloadException(com.crystaldecisions.sdk.exception.SDKException e) {
			super("PublicationFileDownloadException", new Object[] {}, e);
		}

		public PublicationFileDownloadException(IOException e) {
			super("PublicationFileDownloadException", new Object[] {}, e);
		}

	}

	/**
	 * The SDK constructor attaches a cause and no arguments. The string constructor passes the
	 * merge format and no cause. Both share one resource key.
	 */
	public static class PublicationFileMergeFailed extends PublishingException {

		static final long serialVersionUID = -5705605496157373875L;

		public PublicationFileMergeFailed(com.crystaldecisions.sdk.exception.SDKException e) {
			super("PublicationFileMergeFailed", new Object[] {}, e);
		}

		public PublicationFileMergeFailed(String mergeFormat) {
			super("PublicationFileMergeFailed", new Object[] { mergeFormat });
		}

	}

	public static class PluginProcessingFailed extends PublishingException {

		static final long serialVersionUID = -1196017466006183200L;

		/**
		 * The plugin class name is the only format argument, and the exception is kept as the
		 * cause.
		 */
		public PluginProcessingFailed(String pluginClass, Exception e) {
			super("PluginProcessingFailed", new Object[] { pluginClass }, e);
		}
	}

	public static class ZipMergeFailed extends PublishingException {

		static final long serialVersionUID = 2046738526567455329L;

		/**
		 * The file name is the format argument, and the IOException is the cause.
		 */
		public ZipMergeFailed(String fileName, IOException e) {
			super("ZipMergeFailed", new Object[] { fileName }, e);
		}
	}

	public static class EmptyGlobalDeliveryRuleExpression extends PublishingException {

		static final long serialVersionUID = 8965642886095339589L;

		public EmptyGlobalDeliveryRuleExpression() {
			super("EmptyGlobalDeliveryRuleExpression", new Object[] {});
		}
	}

	public static class InvalidGlobalDeliveryRuleDocument extends PublishingException {

		static final long serialVersionUID = -211889336509256340L;

		/**
		 * The int is boxed because args is an Object array.
		 */
		public InvalidGlobalDeliveryRuleDocument(int documentID) {
			super("InvalidGlobalDeliveryRuleDocument", new Object[] { new Integer(documentID) });
		}

	}

	public static class GlobalDeliveryRuleDocumentSchedulingFailed extends PublishingException {

		static final long serialVersionUID = 4744855720018833133L;

		public GlobalDeliveryRuleDocumentSchedulingFailed() {
			super("GlobalDeliveryRuleDocumentSchedulingFailed", new Object[] {});
		}

	}

	public static class InvalidInfoStore extends PublishingException {

		static final long serialVersionUID = 2091867941078229230L;

		public InvalidInfoStore() {
			super("InvalidInfoStore", new Object[] {});
		}

	}

	public static class InvalidPublicationInstance extends PublishingException {

		static final long serialVersionUID = -2879791297840380259L;

		public InvalidPublicationInstance(String publicationInstanceID) {
			// The ID is passed as a string, not an int.
			super("InvalidPublicationInstance", new Object[] { publicationInstanceID });
		}
	}

	public static class InvalidEventHandler extends PublishingException {

		static final long serialVersionUID = 6406760131358164348L;

		public InvalidEventHandler() {
			super("InvalidEventHandler", new Object[] {});
		}

		/**
		 * This form carries the failure as a cause, while the no-argument form carries none.
		 */
		public InvalidEventHandler(Exception e) {
			super("InvalidEventHandler", new Object[] {}, e);
		}

	}

	/**
	 * An exception used to indicate that a scope batch identifier is not
	 * valid.
	 */
	public static class InvalidScopeBatch extends PublishingException {

		static final long serialVersionUID = 5146630992529483275L;

		/** 
		 * A resource ID for an exception that is thrown when an invalid
		 * scope batch identifier is encountered.
		 * @param scopeBatchID The invalid scope batch identifier.
		 */
		public InvalidScopeBatch(String scopeBatchID) {
			super("InvalidScopeBatch", new Object[]{scopeBatchID});
		}
	}
	
	
	/**
	 * An exception to issue when we try to redistribute a report
	 * but we cannot find an existing completed scope batch to create
	 * a redistribution.
	 */
	public static class NoValidScopebatchToRedistribution extends PublishingException {
		
		static final long serialVersionUID = -6951115676261741075L;
		
		/**
		 * Create an instance of the exception in this plublication
		 * instance identifier
		 */
		public NoValidScopebatchToRedistribution(String publicationInstanceID) {
			super("NoValidScopebatchToRedistribution", new Object[]{publicationInstanceID});
		}
	}

	public static class UniqueIdentifierColumnNotSpecified extends PublishingException {
		/**
		 * Creates an instance that indicates that a
		 * unique identiefer column is not specifid for a
		 * dynamic document in a publication.
		 * @param publicationInstanceID The publication instance identifier of the dynamic
		 * publication.
		 */
		public UniqueIdentifierColumnNotSpecified(String publicationInstanceID) {
			super("UniqueIdentifierColumnNotSpecified", new Object[] {publicationInstanceID});
		}

		static final long serialVersionUID = 5067588334295017195L;
	}
	
	/**
	 * An exception that can be used to wrap an exception thrown by one of the dynamic
	 * recipients components.
	 */
	public static class DynamicRecipientsResolutionError extends PublishingException {
		
		
		/**
		 * Any exception from a dynamic recipients component can be wrapped here. No format
		 * arguments are given.
		 */
		public DynamicRecipientsResolutionError(Exception exp) {
			super("DynamicRecipientsResolutionError", new Object[]{}, exp);
		}

		static final long serialVersionUID = -4174517990664197968L;
	}

	public static class InvalidProcessingHelper extends PublishingException {

		static final long serialVersionUID = 1114099696962356976L;

		public InvalidProcessingHelper() {
			super("InvalidProcessingHelper", new Object[] {});
		}
	}

	public static class InvalidClassName extends PublishingException {

		static final long serialVersionUID = 9098597257759150502L;

		/**
		 * DataProviderFactory throws this for a null or empty class name, so className may itself
		 * be null.
		 */
		public InvalidClassName(String className) {
			super("InvalidClassName", new Object[] { className });
		}
	}

	public static class DataProviderClassNotFound extends PublishingException {

		static final long serialVersionUID = -7153355206657730045L;

		/***
		 * Initializes this exception
		 * 
		 * @param className
		 *            Fully qualified class name
		 * @param exp
		 *            Exception
		 */
		public DataProviderClassNotFound(String className, ClassNotFoundException exp) {
			super("DataProviderClassNotFound", new Object[] { className }, exp);
		}

		/**
		 * The cause parameter only accepts Exception, so the Error is first wrapped in a new
		 * Exception.
		 */
		public DataProviderClassNotFound(String className, NoClassDefFoundError err) {
			super("DataProviderClassNotFound", new Object[] { className }, new Exception(err));
		}
	}

	public static class GenericException extends PublishingException {

		static final long serialVersionUID = -8641609896438627144L;

		/**
		 * DataProviderFactory uses this for any other loading or instantiation failure, including
		 * a class that does not implement IDataProvider.
		 */
		public GenericException(Exception exp) {
			super("GenericException", new Object[] {}, exp);
		}
	}

	public static class DataProviderSQLException extends PublishingException {

		static final long serialVersionUID = -1584293885754903462L;

		/**
		 * Initializes this exception
		 * 
		 * @param exp
		 *            SQLException
		 */
		public DataProviderSQLException(SQLException exp) {
			// Passes null rather than an empty array for the format arguments. How null is handled
			// is up to CheckedException.
			super("DataProviderSQLException", null, exp);
		}
	}

	public static class EmptyPublicationDocument extends PublishingException {

		static final long serialVersionUID = 9049866220112658245L;

		public EmptyPublicationDocument() {
			// Also passes null for the format arguments.
			super("EmptyPublicationDocument", null);
		}
	}

	public static class InvalidPublicationDocument extends PublishingException {

		static final long serialVersionUID = 276890396102472172L;

		public InvalidPublicationDocument(String documentID) {
			super("InvalidPublicationDocument", new Object[] { documentID });
		}
	}

	public static class DistributionCompeletePluginClassNotFound extends PublishingException {

		static final long serialVersionUID = -2179343703345853907L;

		public DistributionCompeletePluginClassNotFound(String className) {
			// The three distribution-complete exceptions each take only the class name, under
			// separate keys.
			super("DistributionCompeletePluginClassNotFound", new Object[] { className });
		}
	}

	public static class DistributionCompeletePluginClassError extends PublishingException {

		static final long serialVersionUID = 8872539815047299562L;

		public DistributionCompeletePluginClassError(String className) {
			super("DistributionCompeletePluginClassError", new Object[] { className });
		}
	}

	public static class DistributionCompeletePluginExecutionError extends PublishingException {

		static final long serialVersionUID = 2404293033847959619L;

		public DistributionCompeletePluginExecutionError(String className) {
			super("DistributionCompeletePluginExecutionError", new Object[] { className });
		}
	}

	public static class UnSupportFormat extends PublishingException {

		static final long serialVersionUID = 7505646367710740604L;

		/**
		 * The arguments are ordered kind, then format.
		 */
		public UnSupportFormat(String kindName, String formatName) {
			super("UnSupportFormat", new Object[] { kindName, formatName });
		}
	}

	public static class UnSupportReportType extends PublishingException {

		static final long serialVersionUID = 3229079043487664036L;

		public UnSupportReportType(String reportType) {
			super("UnSupportReportType", new Object[] { reportType });
		}
	}

	public static class StaticDocumentNotFound extends PublishingException {

		static final long serialVersionUID = -7083133098506217990L;

		/**
		 * Takes an already boxed Integer, unlike the int-based constructors elsewhere in this
		 * class.
		 */
		public StaticDocumentNotFound(Integer docID) {
			super("StaticDocumentNotFound", new Object[] { docID });
		}
	}

	public static class PublicationDocumentNotFound extends PublishingException {

		static final long serialVersionUID = 5715600852556346641L;

		public PublicationDocumentNotFound(String docID) {
			super("PublicationDocumentNotFound", new Object[] { docID });
		}
	}

	public static class DestinationPluginNotFound extends PublishingException {

		static final long serialVersionUID = 24927677023683295L;

		public DestinationPluginNotFound(String progID) {
			super("DestinationPluginNotFound", new Object[] { progID });
		}
	}

	public static class UnableToFindLastProcessedRecipient extends PublishingException {

		static final long serialVersionUID = 5009581767531814693L;

		public UnableToFindLastProcessedRecipient(String recipientData) {
			super("UnableToFindLastProcessedRecipient", new Object[] { recipientData });
		}
	}

	public static class PdfCollationFailed extends PublishingException {

		static final long serialVersionUID = 2875228531289764065L;

		public PdfCollationFailed(Exception exp) {
			super("PdfCollationFailed", new Object[] {}, exp);
		}
	}

	public static class MHTMLMergeFailed extends PublishingException {

		static final long serialVersionUID = 1765048755871391890L;

		public MHTMLMergeFailed(Exception exp) {
			super("MHTMLMergeFailed", new Object[] {}, exp);
		}

		/**
		 * Lets subclasses such as UnableToFindHTMLPart use their own resource key while still
		 * being caught as MHTMLMergeFailed.
		 */
		protected MHTMLMergeFailed(String strID, Object[] args) {
			super(strID, args);
		}

	}

	public static class UnableToFindHTMLPart extends MHTMLMergeFailed {

		static final long serialVersionUID = 3646503359164357339L;

		public UnableToFindHTMLPart() {
			// Uses its own resource entry, distinct from the parent's key.
			super("MHTMLMergeFailed_UnableToFindHTMLPart", null);
		}
	}

	/**
	 * An exception used to indicate that a profile field could not be retrieved in a user attribute
	 * query.
	 */
	public static class UnableToFindProfileValue extends PublishingException {

		static final long serialVersionUID = -2426729089574870383L;

		/**
		 * A resource ID for an exception that is thrown when no profile
		 * value was obtained during the user get profile value by field
		 * query.
		 * @param userId The user ID of the user on which the profile field 
		 * was not found.  
		 * @param profileId The ID of the profile field.
		 */
		public UnableToFindProfileValue(int userId, int profileId) {
			// Both IDs are boxed, in the order user, then profile.
			super("UnableToFindProfileValue", new Object[]{
					new Integer(userId), new Integer(profileId)
			});
		}
		
	}

	/**
	 * An exception used to indicate that a profile field could not be retrieved 
	 * during the execution of a filter expression.
	 */
	public static class UnableToFindProfileFilterExpression extends PublishingException {

		/**
		 * A UID of 0 is still a fixed value, so serialization compatibility holds as for the
		 * others.
		 */
		static final long serialVersionUID = 0;

		/**
		 * A resource ID for an exception that is thrown when no profile
		 * value was obtained during the execution of a filter expression.
		 * @param documentType The type of the document being processed.
		 * @param userId The user ID of the user on which the profile field 
		 * was not found.  
		 * @param profileId The ID of the profile field.
		 */
		public UnableToFindProfileFilterExpression(String documentType,
				int userId, int profileId) {
			// The arguments are ordered document type, user ID, then profile ID.
			super("UnableToFindProfileFilterExpression", new Object[]{
					documentType, new Integer(userId), new Integer(profileId)
			});
		}
		
	}

	/**
	 * Wraps an exception raised by the Crystal Decisions SDK.
	 */
	public static class SDKException extends PublishingException {

		static final long serialVersionUID = 3666205553339469338L;

		/**
		 * The fully qualified name is needed because this nested class has the same simple name as
		 * the SDK exception it wraps.
		 */
		public SDKException(com.crystaldecisions.sdk.exception.SDKException e) {
			super("SDKException", new Object[] {}, e);
		}
	}

	/**
	 * An exception used to indicate insufficient rights to
	 * one or more objects referenced by the job.
	 */
	public static class InsufficientAccessRights extends PublishingException {

		static final long serialVersionUID = 0;

		/**
		 * A resource ID for an exception that is thrown when there are
		 * insufficient rights to the specified document.
		 * 
		 * @param documentID
		 *            The ID of the document.
		 * @param publicationID
		 *            The ID of the publication.
		 */
		public InsufficientAccessRights(int documentID, int publicationID) {
			// The arguments are ordered document ID, then publication ID.
			super("InsufficientAccessRights", new Object[] { new Integer(documentID), new Integer(publicationID)});
		}
	}

	/**
	 * An exception used to indicate that not MHTML documents were found to be merged when
	 * a background service (eproc/dp/etc) was collating the individual parts that make up
	 * a distribution. Thsi implies that within the distribution being collated was no files
	 * in MHTML format to merge. 
	 */
	public static class MHTMLDocumentsNotFound extends PublishingException {

		static final long serialVersionUID = 0;

		/**
		 * A resource ID for an exception that is thrown when code is asked
		 * to perform MHTML collation but where there are no MHTML documents 
		 * to collate. 
		 */
		public MHTMLDocumentsNotFound() {
			super("MHTMLDocumentsNotFound", null);
		}
	}
	
	public static class UploadLogException extends PublishingException{

		static final long serialVersionUID = 0;
        
		/**
		 * A resource id for an exception that is thrown when a log could not be uploaded.
		 * @param exceptionMessage A message describing the failure.
		 */
		public UploadLogException(String exceptionMessage){
			// The message is passed as a format argument, so it appears inside the resource text
			// rather than replacing it.
			super("UploadLogException", new Object[]{exceptionMessage});
		}
	}
	
	/**
	 * An exception used to identify a publication scope entry where a recipient could not
	 * be mapped to an Enterprise user.
	 */
	public static class BadEnterpriseUserMapping extends PublishingException {

		static final long serialVersionUID = 0;

		/**
		 * A resource ID for an exception that is thrown when a recipient
		 * could not be mapped to an Enterprise user.
		 * 
		 * @param recipientID The value of RID for the entry.
		 * @param enterpriseUserName The Enterprise user name of the mapping.
		 */
		public BadEnterpriseUserMapping(String recipientID,
				String enterpriseUserName) {
			// The arguments are ordered recipient ID, then Enterprise user name.
			super("BadEnterpriseUserMapping", 
				new Object[] { recipientID, enterpriseUserName });
		}
	}
	
	/**
	 * An exception used to identify a publication scope entry whose recipient
	 * has a conflicting Enterprise user mapping.
	 */
	public static class EnterpriseUserMappingConflict extends PublishingException {

		static final long serialVersionUID = 0;

		/**
		 * A resource ID for an exception that is thrown when the Enterprise user
		 * mapping of a recipient conflicts.
		 * 
		 * @param recipientID The value of RID for the entry.
		 */
		public EnterpriseUserMappingConflict(String recipientID) {
			super("EnterpriseUserMappingConflict", new Object[] { recipientID });
		}
	}
	
	/**
	 * An exception used to identify an irrecoverable interrupted exception during thread
	 * pool synchronization.
	 */
	public static class HandlerThreadPoolInterruptedException extends PublishingException {

		static final long serialVersionUID = 0;

		/**
		 * A resource ID for an exception that is thrown when the internal
		 * handler threads are interrupted unexpectedly.
		 *
		 * @param e The exception that is thrown during thread operation.
		 * @param publicationID The Publication ID.
		 */
		public HandlerThreadPoolInterruptedException(InterruptedException e, int publicationID) {
			// The interrupt is kept as the cause, and the publication ID is the only format
			// argument.
			super("HandlerThreadPoolInterruptedException", new Object[] { new Integer(publicationID) }, e);
		}
	}
	
	/**
	 * An exception used to indicate that no processing service could be found
	 * for a document.
	 */
	public static class ProcessingServiceNotFound extends PublishingException {

		static final long serialVersionUID = 0;

		/**
		 * A resource ID for an exception that is thrown when no processing
		 * service could be found for a document.
		 *
		 * @param documentID The document ID of the job for which the service could not be found. 
		 * @param documentName The document name of the job for which the service could not be found.
		 * @param documentKind The kind of the document for which the service could not be found.
		 */
		public ProcessingServiceNotFound(int documentID, String documentName, String documentKind) {
			// The arguments are ordered document ID, name, then kind.
			super("ProcessingServiceNotFound", new Object[] { 
				new Integer(documentID), documentName, documentKind }
			);
		}
	}

	/**
	 * An exception used to identify the fact that a max jobs property was
	 * not found on a processing service. 
	 */
	public static class MaxJobsPropertyNotFound extends PublishingException {

		static final long serialVersionUID = 0;

		/**
		 * A resource ID for an exception that is thrown when no max jobs
		 * property is found for the processing service. 
		 *
		 * @param serviceID The ID of the service for which the property could not be found.
		 * @param serviceName The name of the service for which the property could not be found.
		 * @param hostID The ID of the host for which the property could not be found.
		 */
		public MaxJobsPropertyNotFound(int serviceID, String serviceName, int hostID) {
			// The arguments are ordered service ID, service name, then host ID. new Integer and
			// Integer.valueOf give equal values.
			super("MaxJobsPropertyNotFound", new Object[] { 
					new Integer(serviceID), serviceName, Integer.valueOf(hostID) }
			);
		}
	}
	
	/**
	 * An exception used to identify the fact that no hosts could be
	 * found for the given processing service. 
	 */
	public static class ServiceHostsNotFound extends PublishingException {

		static final long serialVersionUID = 0;

		/**
		 * A resource ID for an exception that is thrown when no hosts are
		 * found for the processing service. 
		 * 
		 * @param serviceID The ID of the service for which the hosts could not be found.
		 * @param serviceName The name of the service for which the hosts could not be found.
		 */
		public ServiceHostsNotFound(int serviceID, String serviceName) {
			// The arguments are ordered service ID, then service name.
			super("ServiceHostsNotFound", new Object[] {
					new Integer(serviceID), serviceName }
			);
		}
	}
	
	/**
	 * An exception that is thrown to indicate the fact that the jobstatus
	 * object could not be found.
	 */
	public static class JobStatusNotFound extends PublishingException {

		static final long serialVersionUID = -3278492795254688256L;
		
		/**
		 * An exception for when a jobstatus object could not be found.
		 * @param jobID The ID of a job whose jobstatus could not be found.
		 */
		public JobStatusNotFound(String jobID) {
			// The job ID arrives as a string, not an int.
			super("JobStatusNotFound", new Object[]{ jobID });
		}
	}
	
}
