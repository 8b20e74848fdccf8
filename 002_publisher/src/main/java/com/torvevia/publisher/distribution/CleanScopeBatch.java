package com.torvevia.publisher.distribution;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

/**
 * Implementation of IDistributionCompletePlugin to clean up the Instance - ScopeBatch - Artifact structure in the CMS.
 */
public class CleanScopeBatch implements IDistributionCompletePlugin {

  private static ILogger LOG = LoggerManager.getLogger(CleanScopeBatch.class);
  
  /**
   *  Implementation of onDistributionComplete from the interface IDistributionCompletePlugin.
   *  
   *  This will delete all Artifacts for a ScopeBatch. It will then delete the ScopeBatch itself.
   *  
   *  @param context IDistributionCompleteContext to use
   *  @return boolean indicatte success or failure (false would indicate that everything was not cleaned up)
   */
  public boolean onDistributionComplete(IDistributionCompleteContext context) {
    
    try {
      IScopeBatch scopebatch = context.getScopeBatch();
      if (scopebatch == null) {
        if ( LOG.isErrorEnabled() ) {
          LOG.error( "No valid ScopeBatch object in DistributionCompleteContext" );
        }
        return false;
      }
      
      // Selects the children of this scope batch through the "PublicationScopeBatch-Artifact"
      // relation.
      StringBuffer queryString = new StringBuffer( "select SI_ID from CI_INFOOBJECTS where children(\"si_name='PublicationScopeBatch-Artifact'\", \"si_id=" );
      queryString.append( scopebatch.getID() ).append( "\")" );
      
      if ( LOG.isDebugEnabled() ) {
        LOG.debug( "Query for artifacts to delete: " + queryString.toString() );
      }
      
      IInfoObjects artifacts = context.getInfoStore().query( queryString.toString() );
      
      // Having no artifacts leaves only the scope batch itself to delete.
      if ( artifacts == null || artifacts.size() == 0 ) {
        // there are no artifacts to delete
        if ( LOG.isDebugEnabled() ) {
          LOG.debug( "There were no artifacts to delete for ScopeBatch [" + scopebatch.getID() + "]" );
        }
        scopebatch.deleteNow();
        return true;
      }
      
      if ( LOG.isDebugEnabled() ) {
        LOG.debug( "Deleting " + artifacts.size() + " artifacts for ScopeBatch [" + scopebatch.getID() + "]" );
      }
      
      for ( int i=0; i < artifacts.size(); i++ ) {
        IInfoObject artifact = (IInfoObject) artifacts.get(i);
        artifact.deleteNow();
      }
      
      scopebatch.deleteNow();
      
      return true;
    } catch (SDKException sdke) {
      if ( LOG.isErrorEnabled() ) {
        LOG.error( "Cleaning up ScopeBatch failed", sdke );
      }
      return false;
    }
    
  }
  
}
