package com.torvevia.publisher.profileresolver.resolutionengine.dynamicrecipients;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.profileresolver.internal.ProfileResolver;
import com.torvevia.publisher.profileresolver.resolutionengine.AbstractProfileResolutionEngine;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationDynaRecipientProfileValueMappings;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationDynamicRecipients;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents the core of dynamic recipients profile resolution engine
 */
public class DynamicRecipientProfileResolutionEngine extends AbstractProfileResolutionEngine
{
    private static ILogger LOG = LoggerManager.getLogger(DynamicRecipientProfileResolutionEngine.class);
    private final IDynamicRecipientScopeBatchCreator m_scopeBatchCreator;

    public DynamicRecipientProfileResolutionEngine(IPublication publication, ILogger adminLog,
            IDynamicRecipientScopeBatchCreator scopeBatchCreator)
    {
        super(publication, adminLog);
        m_scopeBatchCreator = scopeBatchCreator;
    }

    /**
     * Dynamic scopes exist only when a unique identifier column name is configured; an empty name
     * counts as none.
     */
    private boolean hasDynamicScopes() throws SDKException
    {
        IPublicationDynaRecipientProfileValueMappings mappings = m_publication.getDynamicRecipientsProfileValueMappings();
        if (mappings.getName() != null && mappings.getName().length() > 0)
            return true;
        return false;
    }

    /**
     * Populates the recipient and scope queue info to be resolved from the dynamic recipient result set
     *
     * @param dynamicData: dynamic result set data.
     * @param recipientsLimit: the recipients limit value, -1 for no limit
     * @param alreadyStartedRecipients: the number of recipients already handled
     * @throws SDKException
     * @throws SQLException
     * @throws PublishingException
     */
    public void createDynamicScopes(ResultSet dynamicData, long recipientsLimit, long alreadyStartedRecipients) throws SDKException, SQLException,
            PublishingException
    {
        // check to see if we have any dynamic recipients
        if (!hasDynamicScopes())
        {
            LOG.info("No dynamic recipient scopes to process...");
            return;
        }

        // start
        if (LOG.isInfoEnabled())
        {
            LOG.info("Processing Dynamic recipients scopes started");
        }

        // only populate scope information from data provider table if the
        // profile resolution status isn't 1
        if (m_publication.getPublicationState().getProfileResolutionStatus() != 1)
        {
            // Constructing the reader already advances the result set to the first row with an
            // identifier.
            DynamicRecipientReader reader = new DynamicRecipientReader(m_publication, m_adminLog, dynamicData);

            // get the last id in the PublicationStateList
            String lastSucceedDynamicRecipient = m_publication.getPublicationState().getLastDynamicRecipientIdentifier();

            // we may not have a last id if we haven't done any recipient
            // scope resolution
            if (lastSucceedDynamicRecipient != null)
            {
                DynamicRecipientReader.Result result;
                // loop through recipient data rows until the last id is found
                do
                {
                    result = reader.readDynamicRecipient();

                    // if the end of the recipient rows is found and we still
                    // havent found the last id then throw exception.
                    // the publication should probably be rescheduled
                    if (result == null)
                    {
                        if (m_adminLog.isErrorEnabled())
                        {
                            m_adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.DYNAMIC_RECIPIENT_NOT_FOUND, null));
                        }
                        if (LOG.isErrorEnabled())
                        {
                            LOG.error("Unable to find the last successful resolved recipient in data provider data. "
                                    + "if database was changed, please reschedule publication");
                        }
                        throw new PublishingException.UnableToFindLastProcessedRecipient(lastSucceedDynamicRecipient);
                    }

                    // increment the number of recipients we've handled. this
                    // number is used to decide when the recipients limit has been reached
                    ++alreadyStartedRecipients;
                } while (!result.recipientInfo.getIdentifyName().equals(lastSucceedDynamicRecipient));
            }
            // alreadyStartedRecipients now includes the skipped recipients, e.g. 40 passed in plus
            // 10 skipped gives a starting total of 50.
            findScopesForDynamicRecipients(reader, recipientsLimit, alreadyStartedRecipients);
        }

        // finished
        if (LOG.isInfoEnabled())
        {
            LOG.info("Processing dynamic recipients scopes finished");
        }
    }

    private void findScopesForDynamicRecipients(DynamicRecipientReader reader, long recipientsLimit, long alreadyStartedRecipients) throws SDKException,
            PublishingException, SQLException
    {
        // Counts toward recipientsLimit across batches and across resumed runs;
        // numCurrentRecipients is per batch only.
        long numTotalRecipients = alreadyStartedRecipients;

        boolean hasRecipientsLimit = true;

        // whether there is recipients limit
        if (recipientsLimit == ProfileResolver.NO_RECIPIENT_LIMIT)
            hasRecipientsLimit = false;

        // get the set of explicit included dynamic recipients
        Collection<Object> includedDynamicRecipients = buildDynamicRecipientsCollection(m_publication.getDynamicRecipients());

        if (LOG.isInfoEnabled())
        {
            if (includedDynamicRecipients.size() < 1)
            {
                LOG.info("No included dynamic recipients specified explicitly." );
            }
            else
            {
                LOG.info("Explicitly included dynamic recipients: " + includedDynamicRecipients );
            }
        }

        // get the set of explicit excluded dynamic recipients
        Collection<Object> excludedDynamicRecipients = buildDynamicRecipientsCollection(m_publication.getExcludedDynamicRecipients());

        if (LOG.isInfoEnabled())
        {
            if (excludedDynamicRecipients.size() < 1)
            {
                LOG.info("No excluded dynamic recipients specified explicitly.");
            }
            else
            {
                LOG.info("Explicitly excluded Dynamic recipients: " + excludedDynamicRecipients);
            }
        }

        try
        {
            Map<DynamicRecipientPersonalization, List<RecipientInfo>> finalScopes = new HashMap<DynamicRecipientPersonalization, List<RecipientInfo>>();

            String firstDynamicRecipientIdentifierForFinalScopes = null;
            String lastDynamicRecipientIdentifierForFinalScopes = null;

            int numCurrentRecipients = 0;

            while ( true )
            {
                DynamicRecipientReader.Result result = reader.readDynamicRecipient();
                if ( result == null )
                    break;

                RecipientInfo recipientInfo = result.recipientInfo;
                // only include recipient if it is in the explicit included set
                // or
                // the explicit included set is not being used
                if (includedDynamicRecipients.size() > 0 && !(includedDynamicRecipients.contains(recipientInfo.getIdentifyName())))
                {
                    continue;
                }

                // only include recipient if it isn't in the explicit excluded
                // set
                if (excludedDynamicRecipients.size() > 0 && excludedDynamicRecipients.contains(recipientInfo.getIdentifyName()))
                {
                    continue;
                }

                // Make sure this recipient does not exceed the recipient limit
                if (hasRecipientsLimit && numTotalRecipients >= recipientsLimit)
                {
                    String recipientName = recipientInfo.getRecipientFullName();
                    if (recipientName == null)
                    {
                        recipientName = "";
                    }
                    // Add an error log message for each recipient
                    // beyond the recipients limit that is skipped
                    m_adminLog.error(
                            new LogContext(LogResourceCode.ProfileResolutionCodes.RECIPIENT_LIMIT_REACHED, new Object[] { Long.valueOf( recipientsLimit ), recipientName, recipientInfo.getIdentifyName() } ) );

                    // Set the reachedRecipientLimit to true on the
                    // publication state object.
                    m_publication.getPublicationState().setReachedRecipientLimit(true);
                    continue;
                }

                // Decide whether to create a new bursting scope batch or not. We create a new batch when the number of scopes so far or the
                // number of
                // recipients already created is equal or exceeds the maximum specified (if any) by following code block. Once a new
                // batch is started, we know that another scope is going to be added. The code block after it is responsible of creating
                // this scope.
                boolean tooManyScopes = m_publication.getBurstingMode() == 1L
                        && finalScopes.size() >= m_publication.getScopeBatchSize() && !finalScopes.containsKey( result.personalization );

                // Counted per recipient, not per scope, so a batch is also cut when many
                // recipients share one scope.
                boolean tooManyRecipients = numCurrentRecipients >= m_maxRecipientsPerScopeBatch;
                if ((tooManyScopes || tooManyRecipients) && finalScopes.size() > 0)
                {
                    // Resolve the scopes we have so far.
                    m_scopeBatchCreator.createDynamicScopeBatch(finalScopes, firstDynamicRecipientIdentifierForFinalScopes, lastDynamicRecipientIdentifierForFinalScopes);

                    // Start a new bursting scope batch.
                    firstDynamicRecipientIdentifierForFinalScopes = null;
                    // The batch creator receives the live map; clearing it here assumes the
                    // creator has finished with it.
                    finalScopes.clear();
                    numCurrentRecipients = 0;
                }

                // Merge the current recipient with those we have already seen/processed.
                mergeDynamicRecipientScope(finalScopes, result);

                // Set/Update the first and last identifier for defining the bursting resolution range
                if (firstDynamicRecipientIdentifierForFinalScopes == null)
                {
                    firstDynamicRecipientIdentifierForFinalScopes = recipientInfo.getIdentifyName();
                }
                lastDynamicRecipientIdentifierForFinalScopes = recipientInfo.getIdentifyName();

                // Update the number of recipients in the current batch and in total
                ++numCurrentRecipients;
                numTotalRecipients++;
            }

            // now resolve the last batch of scopes
            if (finalScopes.size() > 0)
            {
                m_scopeBatchCreator.createDynamicScopeBatch( finalScopes, firstDynamicRecipientIdentifierForFinalScopes,
                                                    lastDynamicRecipientIdentifierForFinalScopes );
            }
        }
        catch (SDKException sdkExp)
        {
            throw new PublishingException.SDKException(sdkExp);
        }
        catch (PublishingException pubExp)
        {
            // Rethrown as is so it is not wrapped by the generic handler below.
            throw pubExp;
        }
        catch (Exception exp)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error("Exception in Dynamic Recipient resolver:" + exp.getMessage(), exp);
            }

            if (m_adminLog.isErrorEnabled())
            {
                m_adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.DYNAMIC_RECIPIENT_EXCEPTION, null), exp);
            }
            throw new PublishingException.DynamicRecipientsResolutionError( exp );
        }
    }

    /**
     * Returned as a Set so contains checks are constant time; duplicates collapse.
     */
    private Set<Object> buildDynamicRecipientsCollection(IPublicationDynamicRecipients dynamicRecipients)
        throws SDKException, PublishingException
    {
        Set<Object> retCollection = new HashSet<Object>();
        for (int i = 0; i < dynamicRecipients.size(); i++)
        {
            retCollection.add(dynamicRecipients.get(i));
        }
        return retCollection;
    }

    /**
     * Adds/merges the scope info for the designated recipient to the set of final scopes. The set of final scopes hasn't been written to the
     * database as a batch of scopes yet.
     *
     * @param finalScopes the set of final scopes collected by the resolution engine
     * @param result designated recipient's recipient/scope info
     */
    private void mergeDynamicRecipientScope(Map<DynamicRecipientPersonalization, List<RecipientInfo>> finalScopes, DynamicRecipientReader.Result result) throws SDKException
    {
        List<RecipientInfo> recipientInfos = finalScopes.get( result.personalization );
        if ( recipientInfos == null )
        {
            recipientInfos = new ArrayList<RecipientInfo>();
            finalScopes.put( result.personalization, recipientInfos );
        }
        recipientInfos.add( result.recipientInfo );
    }
}
