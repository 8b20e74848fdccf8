/*
 * Receives each finished batch of scopes from the resolution engine, along with the first and last
 * recipient identifiers that the batch covers.
 */
package com.torvevia.publisher.profileresolver.resolutionengine.dynamicrecipients;

import com.torvevia.publisher.exception.PublishingException;
import com.crystaldecisions.sdk.exception.SDKException;

import java.util.List;
import java.util.Map;

public interface IDynamicRecipientScopeBatchCreator
{
    /**
     * The engine clears and reuses this map after the call returns.
     */
    void createDynamicScopeBatch( Map< DynamicRecipientPersonalization, List<RecipientInfo>> finalScopes, String firstDynamicRecipientIdentifierForFinalScopes, String lastDynamicRecipientIdentifierForFinalScopes ) throws SDKException, PublishingException;
}
