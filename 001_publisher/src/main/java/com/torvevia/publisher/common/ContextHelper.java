package com.torvevia.publisher.common;

import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValueItem;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValueItems;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientProfileValueScopeBatch;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientProfileValues;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientVariableMapping;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientVariableMappings;
import com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableMapping;
import com.crystaldecisions.sdk.plugin.desktop.common.IProcessingPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScope;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScopes;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeProfileValue;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeProfileValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class for creating context to do publishing.
 */
public class ContextHelper
{
	
	/**
	 * Builds one ScopeFilter per scope that generates artifacts; each filter's root is an OR of
	 * table rows, each row an AND of leaf entries, one per profile value.
	 */
	public static List generateDynamicScopeBatchFilters(IInfoObject document, IInfoStore infoStore, IScopeBatch scopeBatch, ScopeFilterHelper scopeFilterHelper) throws PublishingException, SDKException
	{
		checkParameter(document, "generateDynamicScopeBatchFilters", "IInfoObject");
		checkParameter(infoStore, "generateDynamicScopeBatchFilters", "IInfoStore");
		checkParameter(scopeBatch, "generateDynamicScopeBatchFilters", "IScopeBatch");
		checkParameter(scopeFilterHelper, "generateDynamicScopeBatchFilters", "ScopeFilterHelper");

		//Get hold of the publication info object
		IPublicationInfo pubInfo = getPublicationInfo(document);
		if(pubInfo == null)
			throw new PublishingException.InvalidPublicationDocument(String.valueOf(document.getID()));

		//Now that we have a publiation document, we can figure out which artifact
		// we are processing so we can determine which variables to map
		IInfoObject artifact = findScopeBatchArtifact(infoStore, scopeBatch, pubInfo);

		// The artifact may be null if no child of the scope batch matches a source document;
		// getPublicationInfo then returns null.
		IPublicationInfo artifactPubInfo = getPublicationInfo(artifact);
		if(artifactPubInfo == null)
			throw new PublishingException.InvalidPublicationDocument(String.valueOf(document.getID()));

		List scopeFilters = new ArrayList();
		//Loop through all of the scopes to build IScopeFilters for the processor
		IScopeBatchScopes scopeBatchScopes = scopeBatch.getScopes();
		// Scope IDs are 1-based: the scope at index i gets ID i+1, and skipped scopes leave gaps
		// in the ID sequence.
		for (int i=0; i < scopeBatchScopes.size(); i++)
		{
			IScopeBatchScope scope = scopeBatchScopes.getScope(i);
			//Only process applicable scopes
			if(scope.isGenerateArtifacts())
			{
				//Create a new scope
				ScopeFilter scopeFilter = new ScopeFilter(i+1, scopeFilterHelper);
				//Create root clause for the scope filter
				FilterClause rootClause = new FilterClause(IFilterClause.ClauseType.OR);

				//walk through each row in the table
				for (int j=0; j < scope.getDynamicRecipientProfileValuesSet().size(); j++)
				{
					FilterClause row = new FilterClause(IFilterClause.ClauseType.AND);
					IDynamicRecipientProfileValues profileValues = scope.getDynamicRecipientProfileValuesSet().getDynamicRecipientProfileValues(j);
					// The mappings come from the artifact's publication info, so they are the same
					// for every row of the table.
					IDynamicRecipientVariableMappings variableMappings = artifactPubInfo.getDynamicRecipientVariableMappings();

					//Each profile value maps to one variable
					for (Iterator iter = profileValues.iterator(); iter.hasNext();)
					{
						IDynamicRecipientProfileValueScopeBatch profileValue = (IDynamicRecipientProfileValueScopeBatch)iter.next();
						//Try to find the variable value from the artifact
						int providerColumn = profileValue.getProviderColumn();

						// Null when no mapping has this provider column; the entry is still built
						// with a null mapping.
						IPersonalizationVariableMapping variableMapping =
							findVariableMapping(variableMappings, providerColumn);
						//2: object value
						PersonalizationVariableValue variableValue =
							new PersonalizationVariableValue(2);
						variableValue.setObjectValue(profileValue.getObjectValue());
						PersonalizationEntry entry = new PersonalizationEntry(variableMapping, variableValue);

						//Create FilterClause for this
						FilterClause simpleClause = new FilterClause(IFilterClause.ClauseType.LEAF);
						simpleClause.setEntry(entry);

						//Add this to the row clause
						row.getSubClauses().add(simpleClause);
					}
					rootClause.getSubClauses().add(row);
				}

				//Store the data we just retrieved into our context.
				scopeFilter.setRootClause(rootClause);
				scopeFilters.add(scopeFilter);
			}
		}

		return scopeFilters;
	}
	
	
	/**
	 * Builds one ScopeFilter per scope that generates artifacts; each filter's root is an AND with
	 * one subclause per profile value that has items.
	 */
	public static List generateEnterpriseScopeBatchFilters(IInfoObject document, IInfoStore infoStore, IScopeBatch scopeBatch, ScopeFilterHelper scopeFilterHelper) throws PublishingException, SDKException
	{
		checkParameter(document, "generateEnterpriseScopeBatchFilters", "IInfoObject");
			checkParameter(infoStore, "generateEnterpriseScopeBatchFilters", "IInfoStore");
			checkParameter(scopeBatch, "generateEnterpriseScopeBatchFilters", "IScopeBatch");
			checkParameter(scopeFilterHelper, "generateEnterpriseScopeBatchFilters", "ScopeFilterHelper");

			//Get hold of the publication info object
			IPublicationInfo pubInfo = getPublicationInfo(document);
			if(pubInfo == null)
				throw new PublishingException.InvalidPublicationDocument(String.valueOf(document.getID()));

			//Now that we have a publiation document, we can figure out which artifact
			// we are processing so we can determine which variables to map
			IInfoObject artifact = findScopeBatchArtifact(infoStore, scopeBatch, pubInfo);

			//Try to cast the artifact to get the source doc id.
			IProcessingPublicationInfo artifactProPubInfo = getProcessingPublicationInfo(artifact);
			if(artifactProPubInfo == null)
				throw new PublishingException.InvalidPublicationDocument(String.valueOf(document.getID()));
			
			// Selects which document's profile values to read from each scope.
			int sourceDocID = artifactProPubInfo.getSourceDocumentID();
			
			List scopeFilters = new ArrayList();
			
			//Retrieve scope batch iterator.
			IScopeBatchScopes scopeBatchScopes = scopeBatch.getScopes();

			for(int i=0; i<scopeBatchScopes.size(); i++)
			{
				IScopeBatchScope scope = scopeBatchScopes.getScope(i);

				if(scope.isGenerateArtifacts())
				{
					//Create a new scope
					ScopeFilter scopeFilter = new ScopeFilter(i+1, scopeFilterHelper);
					//Create rootClause for scope filter
					FilterClause rootClause = new FilterClause(IFilterClause.ClauseType.AND);

					//Each scope contains a scope profile
					//value per profile variable per publication.
					//Get the clause for this scope and publication.
					IScopeProfileValues profileValues = scope.getDocumentProfileValues(sourceDocID);
					for(int j=0; j<profileValues.size(); j++)
					{
						IScopeProfileValue profileValue = profileValues.getProfileValue(j);
						
						//Build a personalization variable mapping
						IPersonalizationVariableMapping variableMapping =
							new PersonalizationVariableMapping(profileValue);
					
						//Check to see if this scope profile value actually has values.
						IProfileValueItems items = profileValue.getProfileValueData();
						// Profile values with no items add no clause, so a scope with none yields
						// an AND root with no subclauses.
						if(items.size() != 0)
						{
							//2: list of values
							if(profileValue.getProfileValueType() == 2)
							{
								//For list, we create a clause that hangs between the root
								//clause and the terminating clause. There is one subclause
								//per item in the list.
								FilterClause singleBOEProfile = new FilterClause(IFilterClause.ClauseType.OR);

								//Iterate over each item in the list
								for(Iterator itemIter = items.iterator(); itemIter.hasNext();)
								{
									IProfileValueItem item = (IProfileValueItem)itemIter.next();

									String value = item.getValueItemValue();
									//2: object value
									PersonalizationVariableValue newValue =
										new PersonalizationVariableValue(2);
									newValue.setObjectValue(value);

									IPersonalizationEntry personalizationEntry =
										new PersonalizationEntry(variableMapping, newValue);

									//Create the clause to terminize the expression
									FilterClause singleProfileValueItem =
										new FilterClause(IFilterClause.ClauseType.LEAF);
									singleProfileValueItem.setEntry(personalizationEntry);

									singleBOEProfile.getSubClauses().add(singleProfileValueItem);
								}

								//Stick the newly constructed filter clause allpying to a
								//single scope profile value onto the root clause.
								rootClause.getSubClauses().add(singleBOEProfile);
							}
							//1: expression
							else if(profileValue.getProfileValueType() == 1)
							{
								//The first item holds the expression string
								String expression = ((IProfileValueItem)items.get(0)).getValueItemValue();
								PersonalizationVariableValue newValue =
									new PersonalizationVariableValue(1);
								newValue.setExpression(expression);

								IPersonalizationEntry personalizationEntry =
									new PersonalizationEntry(variableMapping, newValue);

								FilterClause singleProfileValueItem =
									new FilterClause(IFilterClause.ClauseType.LEAF);
								singleProfileValueItem.setEntry(personalizationEntry);

								//place this filter clause onto the root clause.
								rootClause.getSubClauses().add(singleProfileValueItem);
							}
						}
					}

					//Store the data we just retrieved into our context.
					scopeFilter.setRootClause(rootClause);
					scopeFilters.add(scopeFilter);
				}
			}
		return scopeFilters;
	}
	
	
	/**
	 * Throws InvalidArgument naming the method and parameter when the object is null.
	 */
	public static void checkParameter(Object object, String method, String parameter) throws PublishingException.InvalidArgument
	{
		if (object == null)
			throw new PublishingException.InvalidArgument(method, parameter);
	}

	/**
	 * Cast the object to IPublicationInfo, or return null if it is not one.
	 */
	private static IPublicationInfo getPublicationInfo(IInfoObject obj)
	{
		if (obj instanceof IPublicationInfo)
		{
			return (IPublicationInfo)obj;
		}
		
		return null;
	}
	
	/**
	 * Cast the object to IProcessingPublicationInfo, or return null if it is not one.
	 */
	private static IProcessingPublicationInfo getProcessingPublicationInfo(IInfoObject obj)
	{
		if (obj instanceof IProcessingPublicationInfo)
		{
			return (IProcessingPublicationInfo)obj;
		}
		
		return null;
	}
	
	private static IInfoObjects getScopeBatchChidren(IInfoStore infoStore, IScopeBatch scopeBatch) throws SDKException{
		// Selects the children of the scope batch along with their source document IDs and dynamic
		// recipient mappings.
		String query = "select static, SI_SOURCE_DOC_ID, "+ 
			"SI_DYNAMIC_RECIPIENTS_PROFILE_VALUE_MAPPINGS from CI_INFOOBJECTS where SI_PARENTID= " +
			scopeBatch.getID();

		return infoStore.query(query);
	}
	
	/**
	 * Returns the first child whose source document ID matches a source document of the
	 * publication, trying source documents in their collection order; null if none match.
	 */
	private static IInfoObject findScopeBatchArtifact(IInfoStore infoStore, IScopeBatch scopeBatch, IPublicationInfo pubInfo) throws SDKException {
		Collection sourceDocs = pubInfo.getSourceDocuments();
		IInfoObjects scopeBatchDocs = getScopeBatchChidren(infoStore, scopeBatch);
		
		
		
		for(Iterator it  = sourceDocs.iterator(); it.hasNext();){
			String sourceDocID = it.next().toString();
			// The source document entries are taken as decimal ID strings; a non-numeric entry
			// throws NumberFormatException.
			int intSourceDocID = Integer.parseInt(sourceDocID);
			
			for(int i=0; i<scopeBatchDocs.size();i++){ 
				// Every child of the scope batch is assumed to be an IProcessingPublicationInfo;
				// any other type throws ClassCastException.
				IProcessingPublicationInfo scopeBatchDoc = 
					(IProcessingPublicationInfo)scopeBatchDocs.get(i);
				if(intSourceDocID == scopeBatchDoc.getSourceDocumentID()){
					return (IInfoObject) scopeBatchDoc;
				}
			}
		}
				
		return null;
	}
	
	/**
	 * Find a variable mapping that can map a variable in the provider
	 * to a variable in the publication report.
	 */
	private static IDynamicRecipientVariableMapping findVariableMapping(
		IDynamicRecipientVariableMappings varMappings,
		int column)
	{
		
		// Returns the first mapping whose provider column matches, or null if none does.
		for (Iterator iter = varMappings.iterator(); iter.hasNext();)
		{
			IDynamicRecipientVariableMapping varMapping =
				(IDynamicRecipientVariableMapping)iter.next();
			
			// The below call gets the provider column
			// index, not the report column index.
			if (column == varMapping.getProviderColumnIndex())
			{
				return varMapping;
			}
		}
		
		return null;
	}
}
