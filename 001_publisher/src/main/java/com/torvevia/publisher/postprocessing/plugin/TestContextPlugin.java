/*
 * Walks the personalization scope filter of the first document in a post-processing context and
 * hands back a fresh info object collection. The walk goes two levels down from the filter's root
 * clause, and at each LEAF clause it reads the entry's variable mapping and value. Any exception
 * during the walk is only logged, so handle still returns the collection. getTargetDestinations
 * reports no destinations by returning null.
 */
package com.torvevia.publisher.postprocessing.plugin;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.IFilterClause;
import com.torvevia.publisher.common.IPersonalizationEntry;
import com.torvevia.publisher.common.IScopeFilter;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.postprocessing.IPublicationPostProcessingContext;
import com.torvevia.publisher.postprocessing.IPublicationPostProcessingPlugin;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableMapping;
import com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An implementation of <code>IPublicationPostProcessingPlugin</code> that
 * walks the scope filter of the first document in the context and returns
 * an empty collection.
 * 
 */
public class TestContextPlugin implements IPublicationPostProcessingPlugin
{

	ILogger LOG = LoggerManager.getLogger(TestContextPlugin.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.publisher.postprocessing.IPublicationPostProcessingPlugin#handle(com.torvevia.publisher.postprocessing.IPublicationPostProcessingContext)
	 */
	public IInfoObjects handle(IPublicationPostProcessingContext context) throws PublishingException
    {
        // The whole walk sits in one try block, so the first failure ends it for all remaining
        // clauses. Such failures include an empty document list, a null filter or a bad cast.
        try                
        {
            ArrayList<IInfoObject> objs = context.getDocuments();
            // Only the first document is examined. An empty list throws IndexOutOfBoundsException
            // here, which the catch below logs.
            IInfoObject obj = objs.get(0);
            String title = obj.getTitle();
            String kind = obj.getKind();
            IScopeFilter scopeFilter = context.getScopeFilter(obj);
            IFilterClause rootClause = scopeFilter.getRootClause();
            // Only the root's sub-clauses and their sub-clauses are visited. Clauses nested any
            // deeper are never reached.
            List clauses = rootClause.getSubClauses();
            
            for (int i = 0; i < clauses.size(); i++) 
            {
                
                // The lists are raw, so each element is cast. An element that is not an
                // IFilterClause throws ClassCastException, which is caught below.
                IFilterClause filterClause = (IFilterClause) clauses.get(i);
                List leafClauses = filterClause.getSubClauses();
                
                for (int j = 0; j < leafClauses.size(); j++) 
                {
                    IPersonalizationEntry entry = null;
                    IFilterClause leafFilterClause = (IFilterClause) leafClauses.get(j);
                    IFilterClause.ClauseType cType = leafFilterClause.getClauseType();
                    String clauseTypeName= cType.toString();
                    
                    if(cType == IFilterClause.ClauseType.LEAF){
                        entry = leafFilterClause.getEntry();
                        IPersonalizationVariableMapping mapping = entry.getVariableMapping();
                        String multilingualVariableID = mapping.getMultilingualVariableID();
                        String subreportName = mapping.getSubreportName();
                        String valueName = mapping.getVariableName();
                        
                        IPersonalizationVariableValue value = entry.getVariableValue();
                        // Value type 1 reads the expression and type 2 reads the object value. Any
                        // other type code is logged as an error, and the walk continues.
                        if(value.getValueType() == 1){
                            String expression = value.getExpression();
                            int valueType = value.getValueType();
                        }
                        
                        else if(value.getValueType() == 2)
                        {
                            Object object = value.getObjectValue();
                            // A null object value throws NullPointerException here, which stops
                            // the walk.
                            String objectText= object.toString();
                        }   
                        
                        else {LOG.error("unknown value type");}
                    }
                }  
             
            }
        }
        catch (Exception e) 
        {
            // Only the message is logged, not the stack trace, and getMessage may be null.
            LOG.error(e.getMessage());
        }
		// This line lies outside the try, so it runs whether the walk completed or was cut short.
		return context.getInfoStore().newInfoObjectCollection();
	}

	public Collection getTargetDestinations() throws Exception
    {
     
        return null;
     }

}
