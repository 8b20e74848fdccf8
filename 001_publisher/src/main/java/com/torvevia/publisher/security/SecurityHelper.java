package com.torvevia.publisher.security;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IExplicitPrincipal;
import com.crystaldecisions.sdk.occa.infostore.IExplicitRight;
import com.crystaldecisions.sdk.occa.infostore.IExplicitRights;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.ISecurityInfo2;
import com.crystaldecisions.sdk.occa.infostore.RightDescriptor;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopePrincipals;

import java.util.List;

/**
 * Sets explicit rights on publication objects. Only setRightsOnPubInstance and
 * setRightsOnScopeBatch call save(). The setArtifact methods change security info without saving,
 * so the caller must save the artifact.
 */
public class SecurityHelper {
	private static ILogger LOG = LoggerManager.getLogger(SecurityHelper.class);	

	/**
	 * Set security rights on Publication Instance:
	 *  - Deny everyone view/viewInstance rights on descendants
	 *  - Grant the publisher view/viewInstance rights on descendants
	 *  - Grant the publisher right 1 on the instance itself
	 * @param pubInstance
	 * @param publisherId
	 */
	public static void setRightsOnPubInstance(IPublication pubInstance, int publisherId) throws SDKException
	{
		if(LOG.isInfoEnabled())
		{
			LOG.info("Deny everyone view/viewInstance rights for descandants of publicationInstance");
		}

		// The deny for everyone on descendants comes first. The publisher's explicit grant is then
		// added on top of it.
		ISecurityInfo2 pubSecurityInfo = pubInstance.getSecurityInfo2();
		// principal 1 stands for everyone
		doSetViewRights(pubSecurityInfo, 1, "descendants", false);

		doSetViewRights(pubSecurityInfo, publisherId, "descendants", true);
		// Rights are changed in memory only until save() is called.
		doSetRight(pubSecurityInfo, publisherId, 1, "this", true);
		pubInstance.save();
	}

	public static void setRightsOnScopeBatch(IScopeBatch scopeBatch, int ownerID) throws SDKException
	{
		// All rights below go to one owner. Each call adds the principal or right only if it is
		// missing, so repeating the call is harmless.
		ISecurityInfo2 securityInfo = scopeBatch.getSecurityInfo2();
		// grant right 6 on this and its child objects to the owner
		doSetRight(securityInfo, ownerID, 6, "this", true);
		doSetRight(securityInfo, ownerID, 6, "descendants", true);

		// grant view/viewInstance rights on the scope batch itself to the owner
		doSetRight(securityInfo, ownerID, 3, "this", true);
		doSetRight(securityInfo, ownerID, 65, "this", true);

		// grant view/viewInstance rights on all child objects to the owner
		doSetRight(securityInfo, ownerID, 3, "descendants", true);
		doSetRight(securityInfo, ownerID, 65, "descendants", true);

		doSetRight(securityInfo, ownerID, 1, "descendants", true);

		// Saves once, after all rights are set.
		scopeBatch.save();
	}

	public static void setArtifactRights(IInfoObject artifact, List<Integer> principalIDs, boolean grant) throws SDKException
	{
		if(LOG.isInfoEnabled())
		{
			LOG.info("Grant or deby view/viewInstance rights for artifact");
		}

		ISecurityInfo2 artifactSecuInfo2 = artifact.getSecurityInfo2();
		// An empty list changes nothing.
		for (int i=0; i<principalIDs.size(); i++)
		{
			doSetViewRights(artifactSecuInfo2, principalIDs.get(i).intValue(),"this", grant);
		}
	}
	
	public static void setArtifactRights(IInfoObject artifact, int principalID, boolean grant) throws SDKException
	{
		if(LOG.isInfoEnabled())
		{
			LOG.info("Grant or deby view/viewInstance rights for artifact");
		}

		ISecurityInfo2 artifactSecuInfo2 = artifact.getSecurityInfo2();
		doSetViewRights(artifactSecuInfo2, principalID,"this", grant);

	}
	
	public static void setArtifactsRights(IInfoObjects artifacts, IScopePrincipals scopePrincipals, boolean grant) throws SDKException
	{
		// Every artifact gets the same grant or deny for every scope principal. The cost is
		// artifacts times principals. Artifacts are not saved here.
		for ( int i=0; i<artifacts.size(); i++)
		{
			IInfoObject artifact = (IInfoObject)artifacts.get(i);
			for (int j=0; j<scopePrincipals.size(); j++)
			{
				doSetViewRights(artifact.getSecurityInfo2(), scopePrincipals.getPrincipalID(j), "this", grant);
			}
		}
	}

	/**
	 * Finds or adds the principal's explicit entry and the right with this ID and scope, then sets
	 * it to granted or denied. Calling it again with the same arguments just overwrites the grant
	 * flag.
	 */
	private static void doSetRight(ISecurityInfo2 secuInfo2, int principalId, int rightID, String rightScope, boolean grant) throws SDKException
	{
		//get explicit security prin on this for principalID
		IExplicitPrincipal processPrin = secuInfo2.getExplicitPrincipals().get(principalId);

		// if not found, add it
		if(processPrin == null)
			processPrin = secuInfo2.getExplicitPrincipals().add(principalId);

		IExplicitRights principalRights = processPrin.getRights();

		IExplicitRight right = principalRights.get(new RightDescriptor(rightID, rightScope, ""));
		if(right == null)
			right = principalRights.add(new RightDescriptor(rightID, rightScope, ""));

		right.setGranted(grant);
	}

	/**
	 * Grant or Deny view/view instance rights (rights 3 and 65) on the input InfoObject.
	 * @param secuInfo2
	 * @param principalId user principal ID
	 * @param rightScope "this" or "descendants"
	 * @param grant true to grant and false to deny
	 */
	private static void doSetViewRights(ISecurityInfo2 secuInfo2, int principalId, String rightScope, boolean grant) throws SDKException
	{
		doSetRight(secuInfo2, principalId, 3, rightScope, grant);
		doSetRight(secuInfo2, principalId, 65, rightScope, grant);
	}
}
