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
	 * @param publicationCUID publication CUID
	 * @param locationFolderCUID location folder CUID of the current publication
	 */
	public void generateScopeBatch(Map<MultiDocPersonalization,List<Integer>> scopeBatchData,
			String publicationCUID,
			String locationFolderCUID) throws SDKException, PublishingException;
	
}
