package com.torvevia.publisher.profileresolver.resolutionengine.enterpriserecipients;

import com.torvevia.publisher.exception.PublishingException;
import com.crystaldecisions.sdk.exception.SDKException;

import java.util.List;
import java.util.Map;

/**
 * Implementations create the scope batches for one publication. Each map entry pairs a
 * personalization with the list of document IDs it applies to.
 */
public interface IEnterpriseRecipientScopeBatchCreator {
	/**
	 * Generates the scope batches for the given personalization data.
	 * @param scopeBatchData contains mapping data from multi document personalization values to matching documents
	 * @param firstRecipient title of the first recipient in the scope batch
	 * @param lastRecipient title of the last recipient in the scope batch
	 */
	public void generateScopeBatch(Map<MultiDocPersonalization,List<Integer>> scopeBatchData,
			String firstRecipient,
			String lastRecipient) throws SDKException, PublishingException;
	
}
