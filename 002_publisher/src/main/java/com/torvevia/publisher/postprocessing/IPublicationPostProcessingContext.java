/*
 * Gives a post-processing plugin the publication run's data: the documents and plugin artifacts,
 * the security and enterprise sessions, the info store, the publication, the scope batch and scope
 * ID, the destination, admin logging, a temp directory and per-object scope filters. The options
 * value is the only member that can also be set, so a plugin can replace it between getOptions and
 * setOptions calls.
 */
package com.torvevia.publisher.postprocessing;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.publisher.common.ILoggerAdapter;
import com.torvevia.publisher.common.IScopeFilter;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IDestination;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;

import java.io.Serializable;
import java.util.ArrayList;

public interface IPublicationPostProcessingContext
{
    /**
     * Raw ArrayList, so callers cast the elements themselves.
     */
    public ArrayList getDocuments( );
    public ArrayList getPluginArtifacts( );
    public Serializable getOptions( );
    public void setOptions( Serializable options );
    public ISecuritySession getSession( );
    public IEnterpriseSession getEnterpriseSession( );
    public IInfoStore getInfoStore( );
    public IPublication getPublication( );
    public IScopeBatch getScopeBatch( );
    public int getScopeID( );
    public IDestination getDestination( );
    public ILogger getAdminLog( );
    public ILoggerAdapter getAdminLogAdapter( );
    public String getTempDirectory( );
    /**
     * The only member that declares a checked exception; it is resolved separately for each info
     * object.
     */
    public IScopeFilter getScopeFilter( IInfoObject object ) throws PublishingException;
}
