package com.torvevia.publisher.profileresolver.resolutionengine.dynamicrecipients;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.profileresolver.resolutionengine.AbstractProfileResolutionEngine;
import com.torvevia.sdk.plugin.desktop.publication.IDynamicRecipientPerDocProfileMapping;
import com.torvevia.sdk.plugin.desktop.publication.IDynamicRecipientProviderColumn;
import com.torvevia.sdk.plugin.desktop.publication.IDynamicRecipientProviderColumns;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationDynaRecipientProfileValueMappings;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientVariableMapping;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientVariableMappings;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// This class supports combining multiple data records into one recipient.
// Consecutive records with the same unique identifier (e.g. username) are merged into one recipient,
// collecting their distinct personalization data.
public class DynamicRecipientReader
{
    /**
     * One merged recipient with the distinct personalization rows of all its consecutive records.
     */
    public static class Result
    {
        public final DynamicRecipientPersonalization personalization ;
        public final RecipientInfo recipientInfo;
        public Result( DynamicRecipientPersonalization personalization, RecipientInfo recipentInfo )
        {
            this.personalization = personalization;
            this.recipientInfo = recipentInfo;
        }
    }

    // logging
    private static ILogger LOG = LoggerManager.getLogger(DynamicRecipientReader.class);

    private final IPublication m_publication;
    private final ILogger m_adminLog;
    private final ResultSet m_dataSet;
    private final Map<Integer, String> m_recipientInfoFldsMapping = new HashMap<Integer, String>();
    private final Map<String, Integer> m_recipientDataFieldName2IndexMap = new HashMap<String, Integer>();
    private final Map<String, Integer> m_columnNameTypes;

    private RecipientInfo m_recipientInfo;
    private DynamicRecipientScopeProfileValues m_values;
    /**
     * False once the result set is exhausted; while true, m_recipientInfo and m_values hold the
     * lookahead row not yet returned.
     */
    private boolean m_moreRowsLeft;

    public DynamicRecipientReader(IPublication publication, ILogger adminLog, ResultSet dataSet)
            throws PublishingException, SDKException, SQLException
    {
        m_publication = publication;
        m_adminLog = adminLog;
        m_dataSet = dataSet;

        // get all the dynamic recipient mappings (columns mapping and profile value mappings)
        getFieldsMapping();

        // build map for data column types
        m_columnNameTypes = buildColumnNameTypes( dataSet.getMetaData() );

        // Rows without an identifier are skipped until the first usable row; if none exists,
        // m_moreRowsLeft ends false and readDynamicRecipient returns null.
        while ( (m_moreRowsLeft = m_dataSet.next()) )
        {
            // get identify info
            m_recipientInfo = getDynamicRecipientInfoFromResultSet( m_dataSet );

            // get data log and scope values
            m_values = createDynamicRecipientPersonalizationData(m_dataSet);

            if ( m_recipientInfo != null )
                break;
        }
    }

    public Result readDynamicRecipient() throws PublishingException, SQLException, SDKException
    {
        if ( !m_moreRowsLeft )
            return null;

        // Starts from the lookahead row buffered by the previous call or the constructor.
        RecipientInfo currentRecipientInfo = m_recipientInfo;
        DynamicRecipientPersonalization currentPersonalization = new DynamicRecipientPersonalization() ;
        currentPersonalization.getPersonalizationData().add( m_values );
        while ( (m_moreRowsLeft = m_dataSet.next()) )
        {
            m_recipientInfo = getDynamicRecipientInfoFromResultSet( m_dataSet );
            // Rows with a null identifier are skipped without reading their personalization
            // values.
            if ( m_recipientInfo == null )
                continue ;
            m_values = createDynamicRecipientPersonalizationData(m_dataSet);
            // A different identifier ends this recipient; that row stays buffered as the start of
            // the next call.
            if ( !(currentRecipientInfo.getIdentifyName().equals(m_recipientInfo.getIdentifyName())) )
                break;
            currentRecipientInfo = mergeDynamicRecipientInfo( currentRecipientInfo, m_recipientInfo );
            mergePersonalizationData( currentPersonalization, m_values );
        }
        return new Result( currentPersonalization, currentRecipientInfo );
    }


    /**
     * Linear scan keeps the first-seen order and drops exact duplicates, so the list's equality
     * stays stable for identical record sets.
     */
    private void mergePersonalizationData( DynamicRecipientPersonalization personalization, DynamicRecipientScopeProfileValues dataItem ) throws SDKException, PublishingException, SQLException
    {
        for ( DynamicRecipientScopeProfileValues orgData : personalization.getPersonalizationData() )
        {
            if ( orgData.equals( dataItem ) )
                return ;
        }
        personalization.getPersonalizationData().add( dataItem ) ;
    }

    private RecipientInfo mergeDynamicRecipientInfo(RecipientInfo recipientInfoA, RecipientInfo recipientInfoB ) throws SDKException, PublishingException
    {
        String fullNameA = recipientInfoA.getRecipientFullName();
        String fullNameB = recipientInfoB.getRecipientFullName();
        String mergedFullName = mergeStringValue( fullNameA, fullNameB );

        String emailA = recipientInfoA.getRecipientEmail();
        String emailB = recipientInfoB.getRecipientEmail();
        String mergedEmail = mergeStringValue( emailA, emailB );

        // two different enterprise user names can't be merged
        String userNameA = recipientInfoA.getEnterpriseUserName();
        String userNameB = recipientInfoB.getEnterpriseUserName();
        // Full name and email may be joined, but two non-empty differing enterprise user names
        // fail the whole resolution.
        if ( userNameA != null && userNameA.length() > 0 && userNameB != null && userNameB.length() > 0 && !userNameA.equals( userNameB ))
        {
            throw new PublishingException.EnterpriseUserMappingConflict( recipientInfoA.getIdentifyName() );
        }
        String mergedUserName = mergeStringValue( userNameA, userNameB );

        return new RecipientInfo(recipientInfoA.getIdentifyName(), mergedFullName, mergedEmail, mergedUserName );
    }

    /**
     * Empty or null on one side yields the other; e.g. "a" and "b" give "a,b", while "a,b" merged
     * with "b" gives "a,b,b" since only whole-string equality is checked.
     */
    private String mergeStringValue( String srcVal, String tarVal )
    {
        if ( srcVal == null || srcVal.length() == 0 )
            return tarVal ;
        if ( tarVal == null || tarVal.length() == 0 )
            return srcVal ;
        if ( srcVal.equals( tarVal ) )
            return srcVal;
        // srcVal and tarVal are not null and not equal.Let's combine it with delimiter ,
        return srcVal + "," + tarVal ;
    }



    /**
     * Reads the designed columns in the data provider table for recipient info.
     *
     * @param dataSet result set for the data provider data.
     * @return the populated recipient info object, or null if the row has no identifier value.
     * @throws SQLException
     * @throws PublishingException
     */
    private RecipientInfo getDynamicRecipientInfoFromResultSet(ResultSet dataSet) throws SQLException, PublishingException
    {
        // SI_USERNAME: is the unique identifer. This should be available in order to be able to create the RecipientInfo object
        String fieldName = m_recipientInfoFldsMapping.get(CePropertyID.SI_USERNAME);
        // A missing identifier column is fatal and is rechecked on every row.
        if (!m_columnNameTypes.containsKey(fieldName))
        {
            // add an error message to the admin log
            if (LOG.isErrorEnabled())
            {
                LOG.error("Dynamic Recipient data provider data column does not have specified field: " + fieldName);
            }
            if (m_adminLog.isErrorEnabled())
            {
                m_adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.DATA_COLUMN_NOT_FOUND, new Object[] { fieldName }));
            }

            throw new PublishingException.UniqueIdentifierColumnNotSpecified(String.valueOf(m_publication.getID()));
        }

        // get the value from the current row
        String identifierValue = dataSet.getString(fieldName);

        // since identifier value must be specified, lets return null if it is not specified to indicate not valid info
        if (identifierValue == null)
        {
            return null;
        }

        // SI_USERFULLNAME
        String fullName = null;
        fieldName = m_recipientInfoFldsMapping.get(CePropertyID.SI_USERFULLNAME);
        // only get the value if the column is fetched
        if (m_columnNameTypes.containsKey(fieldName))
        {
            // Optional columns are trimmed; a mapping key absent from the metadata leaves the
            // value null.
            fullName = dataSet.getObject(fieldName) == null ? null
                    : dataSet.getObject(fieldName).toString().trim();
        }

        // SI_EMAIL_ADDRESS
        String email = null;
        fieldName = m_recipientInfoFldsMapping.get(CePropertyID.SI_EMAIL_ADDRESS);
        // only get the value if the column is fetched
        if (m_columnNameTypes.containsKey(fieldName))
        {
            email = dataSet.getObject(fieldName) == null ? null
                    : dataSet.getObject(fieldName).toString().trim();
        }

        // SI_USER
        String enterpriseUserName = null;
        fieldName = m_recipientInfoFldsMapping.get(PropertyIDs.SI_USER);
        // only get the value if the column is fetched
        if (m_columnNameTypes.containsKey(fieldName))
        {
            enterpriseUserName = dataSet.getObject(fieldName) == null ? null
                    : dataSet.getObject(fieldName).toString().trim();
        }

        // create and return the recipient info object
        return new RecipientInfo(identifierValue, fullName, email, enterpriseUserName);
    }

    /**
     * Keyed by provider column index, so two rows are equal only when every mapped column value
     * matches.
     */
    private DynamicRecipientScopeProfileValues createDynamicRecipientPersonalizationData(ResultSet dataSet)
            throws PublishingException, SQLException
    {
        DynamicRecipientScopeProfileValues dataItem = new DynamicRecipientScopeProfileValues() ;

        Iterator<Map.Entry<String, Integer>> iterator = m_recipientDataFieldName2IndexMap.entrySet().iterator();
        while ( iterator.hasNext() )
        {
            Map.Entry<String, Integer> entry = iterator.next();
            // field name
            String columnName = entry.getKey();
            if ( columnName == null || columnName.length() == 0 )
                continue;
            // field index
            int columnIndex = entry.getValue().intValue();
            // Values are read by column name; the index is only used as the map key.
            Object objValue = dataSet.getObject( columnName );
            if ( objValue == null )
            {
                if (m_publication.isShowAllDataForNullProfileValues())
                {
                    // put a placeholder value if the showAllDataForNullProfileValues flag was chosen, so that
                    // this record is marked as one whose data has to be shown
                    dataItem.getDynamicRecipientScopeProfileValues().put( columnIndex, AbstractProfileResolutionEngine.NULL_EXPRESSION);
                }
                continue;
            }
            dataItem.getDynamicRecipientScopeProfileValues().put( new Integer(columnIndex), objValue );
        }
        return dataItem ;
    }

    /**
     * Fills the name mappings used for each row; must run before any row is read.
     */
    private void getFieldsMapping() throws SDKException, PublishingException
    {
        // get the profile values mappings object from the publication which
        // is used to determine what the identifier field is plus it is used
        // to determine and build the scope info back
        IPublicationDynaRecipientProfileValueMappings mappings = m_publication.getDynamicRecipientsProfileValueMappings();

        // make sure the DynamicRecipientsProfileValueMappings object isnt null
        // and make sure the SI_USERNAME is fetched too. If not then throw a
        // PublishingException
        if (mappings == null || mappings.getName() == null || mappings.getName().length() < 1)
        {
            // add messages to the log
            if (LOG.isErrorEnabled())
            {
                LOG.error("A unique identifier field (i.e. username) was not specified " + "in the publication object");
            }
            if (m_adminLog.isErrorEnabled())
            {
                m_adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.NO_UID_FIELD, new Object[] { m_publication.getTitle(), Integer.valueOf(m_publication.getID()) }));
            }
            throw new PublishingException.UniqueIdentifierColumnNotSpecified(String.valueOf(m_publication.getID()));
        }
        if (LOG.isInfoEnabled())
        {
            LOG.info( " Unique identifier field name is " + mappings.getName() );
        }
        // SI_USERNAME: is the unique identifier
        m_recipientInfoFldsMapping.put(CePropertyID.SI_USERNAME, mappings.getName());

        if (mappings.getFullName() != null)
        {
            m_recipientInfoFldsMapping.put(CePropertyID.SI_USERFULLNAME, mappings.getFullName());
            if (LOG.isInfoEnabled())
            {
                LOG.info( " Full name field name is " + mappings.getFullName() );
            }
        }
        else
        {
            if (LOG.isInfoEnabled())
            {
                LOG.info( " Full name field name is not specified" );
            }
        }

        if (mappings.getEmailAddress() != null)
        {
            m_recipientInfoFldsMapping.put(CePropertyID.SI_EMAIL_ADDRESS, mappings.getEmailAddress());
            if (LOG.isInfoEnabled())
            {
                LOG.info(" E-mail address field name is " + mappings.getEmailAddress());
            }
        }
        else
        {
            if (LOG.isInfoEnabled())
            {
                LOG.info( " E-mail address field name is not specified" );
            }
        }

        if (mappings.getEnterpriseUserName() != null)
        {
            m_recipientInfoFldsMapping.put(PropertyIDs.SI_USER, mappings.getEnterpriseUserName());
            if (LOG.isInfoEnabled())
            {
                LOG.info( " Enterprise user name field name is " + mappings.getEnterpriseUserName() );
            }
        }
        else
        {
            if (LOG.isInfoEnabled())
            {
                LOG.info( " Enterprise user name field name is not specified" );
            }
        }

        // get the provide data columns collection, which will map within the data set index to the column name
        IDynamicRecipientProviderColumns columns = mappings.getProviderColumns();

        // iterate over the per document profile value mappings to get the variable name mapping to the provider data column
        Iterator<IDynamicRecipientPerDocProfileMapping> iter = mappings.getPerDocProfileValueMappings().iterator();
        while (iter.hasNext())
        {
            IDynamicRecipientPerDocProfileMapping docMapping = iter.next();
            IDynamicRecipientVariableMappings varMappings = docMapping.getDynamicRecipientVariableMappings();

            // iterate over the variable mappings to get the variable name to the provider data column index
            Iterator<IDynamicRecipientVariableMapping> iterM = varMappings.iterator();
            while (iterM.hasNext())
            {
                IDynamicRecipientVariableMapping varMapping = iterM.next();
                String variableName = varMapping.getVariableName();
                int columnIndex = varMapping.getProviderColumnIndex();

                // get the provider column and then get its column name
                String columnName = ((IDynamicRecipientProviderColumn) columns.get(new Integer(columnIndex))).getProviderColumnName();

                // build a map from the provider column name to its column index
                m_recipientDataFieldName2IndexMap.put(columnName, new Integer(columnIndex));
                if (LOG.isInfoEnabled())
                {
                    LOG.info( " [" + variableName + "] maps to [" + columnName + "]" );
                }
            }
        }
    }

    /**
     * This method makes a map of data provider column name to its type.
     */
    private Map<String, Integer> buildColumnNameTypes( ResultSetMetaData metaData) throws SQLException
    {
        Map<String, Integer> retMap = new HashMap<String, Integer>() ;

        StringBuffer logBuff = null;
        if ( LOG.isInfoEnabled() )
        {
            logBuff = new StringBuffer( " Provide Data Column Name from MetaData:" );
        }
        // JDBC columns are 1-based; duplicate column names keep the type of the last one.
        for ( int i = 1; i <= metaData.getColumnCount(); ++i )
        {
            retMap.put( metaData.getColumnName(i), new Integer(metaData.getColumnType( i ) ) );
            if ( LOG.isInfoEnabled() )
            {
                logBuff = logBuff.append( " [Name=" + metaData.getColumnName(i) + " Type=" + metaData.getColumnType( i ) + "]" );
            }
        }
        if ( LOG.isInfoEnabled() && logBuff!=null )
        {
            LOG.info( logBuff.toString() );
        }
        return retMap;

    }
}
