/*
 * Holds the string keys that publisher code passes as the code of a LogContext to pick a localized
 * log message, such as ProcessingCodes.RUNNING_INSTANCE, which PublicationLogManager logs when it
 * first creates a publication's logger. The keys are grouped into nested classes by publishing
 * stage, and each group mostly keeps to its own numeric band after the shared FBE60 prefix.
 * Because the fields are compile-time String constants, Java inlines their values into the calling
 * classes, so changing a value takes effect only after those callers are recompiled.
 */
package com.torvevia.publisher.logging;

/**
 * No two constants in the nested classes share a value, so a new key needs a value that is not yet
 * used. Some names repeat across groups, such as INVALID_CONFIGURATION and INVALID_DOCUMENT, so
 * callers must qualify them with the nested class.
 */
public class LogResourceCode {
	/**
	 * Defines constants for common logging resources.
	 */
	public static class CommonCodes
	{
		/**
		 * This band is the lowest, FBE60000 to FBE60005, and holds keys that are not tied to one
		 * stage.
		 */
		public static final String
			PREFIX_STRING = "FBE60000",
			LOG_OBJECT_TITLE = "FBE60001",
			INVALID_INFOSTORE = "FBE60002",
			SDK_ERROR = "FBE60003",
			MISSING_SUBMITTER_ID = "FBE60004",
            MISSING_OWNER_ID = "FBE60005";
	}
	
	/**
	 * Defines constants for distribution logging resources.
	 */
	public static class DistributionCodes
	{
		/**
		 * Distribution keys run from FBE60013 to FBE60047 with gaps, except DISTRIBUTION_INFO,
		 * which is FBE60515 and so lies beyond the scheduling band.
		 */
		public static final String
				DISTRIBUTION_FAILED = "FBE60013",
				NO_DOCUMENTS_TO_DISTRIBUTE = "FBE60016",
				INVALID_DESTINATION_TYPE = "FBE60019",
				PREVIOUSLY_SUCCESSFUL = "FBE60021",
				POST_DISTRIBUTION_EVENTS_FAILED = "FBE60022",
				POST_DISTRIBUTION_PLUGIN_FAILED = "FBE60027",
				DISTRIBUTION_COMPELETE_PLUGIN_EXECUTION_SUCCESS = "FBE60028",
				DISTRIBUTION_COMPELETE_PLUGIN_EXECUTION_FAIL = "FBE60029",
				DELIVERY_RULE_FAILED_FOR_SCOPE = "FBE60031",
				DELIVERY_RULE_FAILED_FOR_DOCUMENT = "FBE60032",
				GRANT_ARTIFACT_VIEW_RIGHTS_FAILED = "FBE60033",
				NO_DOCUMENTS_TO_DISTRIBUTE_FOR_SCOPE = "FBE60034",
				CANNOT_DELIVER_TO_MANAGED_DEST_FOR_DYNAMIC_RECIPIENT = "FBE60035",
				NO_SET_DESTINATION_RIGHT_ON_RECIPIENT = "FBE60036",
				NO_ADDRESSES_IN_SMTP_OPTIONS = "FBE60038",
				NO_EMAIL_ADDRESS_FOR_RECIPIENT = "FBE60039",
				MHTML_DOCUMENTS_NOT_FOUND = "FBE60041",
				DISTRIBUTION_JOBS_STARTED = "FBE60042",
				DISTRIBUTION_SUCCESS = "FBE60043",
				DISTRIBUTION_JOBS_CONTINUE = "FBE60044",
				EMAIL_TO = "FBE60045",
				EMAIL_CC = "FBE60046",
                CANNOT_DELIVER_TO_MANAGED_DEST_FOR_DYNAMIC_RECIPIENT_NO_EMAIL = "FBE60047",
                DISTRIBUTION_INFO="FBE60515";
	}
	
	/**
	 * Defines constants for global delivery rule logging resources.
	 */
	public static class GlobalDeliveryCodes
	{
		/**
		 * Global delivery rule keys use the FBE601xx band, from FBE60100 to FBE60106, with
		 * FBE60102 unused.
		 */
		public static final String
				INVALID_EXPRESSION = "FBE60100",
				INVALID_DOCUMENT = "FBE60101",
				GLOBALDELIVERYRULE_MET = "FBE60103",
				GLOBALDELIVERYRULE_NOT_MET = "FBE60104",
				GLOBALDELIVERYRULE_DOCUMENT_SCHEDULE_FAILED= "FBE60105",
				UNABLE_QUERY_GLOBALDELIVERYRULE_DOCUMENT = "FBE60106";
	}
	
	/**
	 * Defines constants for processing logging resources.
	 */
	public static class ProcessingCodes
	{
		/**
		 * Processing keys use the FBE602xx band, from FBE60200 to FBE60228, with FBE60205 and
		 * FBE60206 unused; the four bursting-mode names each pair with an UNSUPPORTED_ variant.
		 */
		public static final String
				RUNNING_INSTANCE = "FBE60200",
				GLOBAL_DELIVERY_EXCEPTION= "FBE60201",
				DEFAULT_THREAD_POOL = "FBE60202",
				SCHEDULING_EXCEPTION = "FBE60203",
				SCHEDULING_COMPLETE = "FBE60204",
				DENY_PUBLICATION_VIEW_RIGHTS_FAILED = "FBE60207",
				CANNOT_INSTANTIATE_PLUGIN = "FBE60208",
				PLUGIN_GETTARGETDESTINATIONS_METHOD_THREW_EXCEPTION = "FBE60209",
				PLUGIN_GETTARGETDESTINATIONS_RETURNED_WRONG_CLASS = "FBE60210",
				PUBLISHING_SERVICE_RESET = "FBE60211",
				WEBI_UNSUPPORTED_BURSTING_MODE = "FBE60212",
				MISSING_PROFILE = "FBE60213",
				NO_PERSONALIZATION = "FBE60214",
				POSSIBLE_LOG_ENTRY_DUPLICATES = "FBE60215",
				MISSING_STATIC_DOCUMENT = "FBE60216",
				MISSING_ARTIFACT_DOCUMENT = "FBE60217",
				PLUGIN_ARTIFACT_NO_DESTINATIONS = "FBE60218",
				ARTIFACT_MISSING_INFORMATION = "FBE60219",
				NO_ARTIFACTS_FOR_SCOPEBATCH = "FBE60220",
				SINGLE_PASS_BRUSTING = "FBE60221",
				MULTI_PASS_BRUSTING = "FBE60222",
				PER_RECIPIENT_BRUSTING = "FBE60223",
				UNKNOWN_BRUSTING = "FBE60224",
				UNSUPPORTED_SINGLE_PASS_BRUSTING_MODE = "FBE60225",
				UNSUPPORTED_MULTI_PASS_BRUSTING_MODE = "FBE60226",
				UNSUPPORTED_PER_RECIPIENT_BRUSTING_MODE = "FBE60227",
				UNSUPPORTED_UNKNOWN_BRUSTING_MODE = "FBE60228";
	}
	
	/**
	 * Defines constants for profile resolution logging resources.
	 */
	public static class ProfileResolutionCodes
	{
		/**
		 * Profile resolution keys use the FBE603xx band, from FBE60300 to FBE60323, with FBE60301,
		 * FBE60312 and FBE60316 unused.
		 */
		public static final String
		INVALID_EVENT_HANDLER = "FBE60300",
		MISSING_PROCESSING_HELPER = "FBE60302",
		INVALID_SCOPE_BATCH = "FBE60303",
		DYNAMIC_RECIPIENT_EXCEPTION = "FBE60304",
		NO_UID_FIELD = "FBE60305",
		DYNAMIC_RECIPIENT_NOT_FOUND = "FBE60306",
		DATA_COLUMN_NOT_FOUND = "FBE60307",
		NO_VALID_SCOPEBATCH_TO_REDISTRIBUTION = "FBE60308",
		REDISTRIBUTION_FAILED = "FBE60309",
		INVALID_PUBLICATION_INSTANCE = "FBE60310",
		EVENT_EXECUTION_ERROR = "FBE60311",
		INVALID_PROFILE_VALUE = "FBE60313",
		PRINCIPALS_NOT_RERUNABLE = "FBE60314",
		RECIPIENTS_NOT_RERUNABLE = "FBE60315",
		INVALID_PROFILE_FILTER_EXPRESSION= "FBE60317",
		NO_VIEW_RIGHT_ON_ENTERPRISE_RECIPIENT = "FBE60318",
        NO_VIEW_RIGHT_ON_EXCLUDED_ENTERPRISE_RECIPIENT = "FBE60319",
        NO_VIEW_RIGHT_ON_PROFILE = "FBE60320",
        NO_VIEW_RIGHT_ON_GROUP = "FBE60321",
        RECIPIENT_LIMIT_REACHED = "FBE60322",
        INVALID_REDISTRIBUTION_WITH_SCOPEBATCH_CLEANUP = "FBE60323";
	}
	
	/**
	 * Defines constants for post-processing logging resources.
	 */
	public static class PostProcessingCodes
	{
		/**
		 * Post-processing keys use the FBE604xx band, from FBE60400 to FBE60416 with gaps;
		 * INVALID_CONFIGURATION here is FBE60402, not the scheduling group's FBE60504.
		 */
		public static final String
			INVALID_PUBLICATION_SCOPEBATCH_ID = "FBE60400",
			POST_PROCESSING_FAILURE = "FBE60401",
			INVALID_CONFIGURATION = "FBE60402",
			EMPTY_SCOPE_BATCH = "FBE60404",
			PLUGIN_FAILURE = "FBE60405",
			EMPTY_PLUGIN_RESULT = "FBE60406",
			PLUGIN_NOT_FOUND = "FBE60408",
			INVALID_MERGED_ARTIFACT = "FBE60409",
			MERGED_ARTIFACT_COMMIT_FAILED = "FBE60410",
			MERGED_ARTIFACT_CREATE_FAILED = "FBE60411",
			POST_PROCESSING_STARTED = "FBE60416";
	}
	

	/**
	 * Defines constants for scheduling logging resources.
	 */
	public static class SchedulingCodes
	{
		/**
		 * Scheduling keys use the FBE605xx band; DOCUMENT_JOB_FAILED is FBE60502, and the variants
		 * below add a letter to that same value.
		 */
		public static final String
			DOCUMENT_JOB_FAILED = "FBE60502";
		
		// variants of DOCUMENT_JOB_FAILED, the trailing letter selects the message within the scope
		public static final String
			DOCUMENT_JOB_FAILED_SCOPE_MSG1 = "FBE60502A",
			DOCUMENT_JOB_FAILED_SCOPE_MSG2 = "FBE60502B",
			DOCUMENT_JOB_FAILED_SCOPE_MSG3 = "FBE60502C",
			DOCUMENT_JOB_FAILED_SCOPE_MSG4 = "FBE60502D";

		/**
		 * The rest of the band runs from FBE60503 to FBE60514, with FBE60508 and FBE60509 unused,
		 * and stops just below the distribution group's FBE60515.
		 */
		public static final String
			NO_DOCUMENTS_FOUND = "FBE60503",
			INVALID_CONFIGURATION = "FBE60504",
			INVALID_DOCUMENT = "FBE60505",
			FIELD_MAPPINGS_FAILED = "FBE60506",
			INVALID_STATE_INSTANCE_COUNT = "FBE60507",
		    WARNING = "FBE60510",
            DOCUMENT_JOBS_STARTED = "FBE60511",
            DOCUMENT_PROCESSING_ERROR = "FBE60512",
            DOCUMENT_PROCESSING_WARNING = "FBE60513",
            DOCUMENT_PROCESSING_INFO = "FBE60514";
	}
}
