package com.torvevia.publisher.processing;

import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.HashMap;
import java.util.Stack;

/**
 * This helper is called when setting up the infoobject's extra audit info. It is used to set up targeted audit fields
 * within the audit info
 */
public class AuditDetailHelper
{

	/**
	 * Detail IDs that tag each entry in the instance's extra audit info.
	 */
	public final static Integer AUDIT_DETAIL_ID_PUBLICATION_NAME = 69;
	public final static Integer AUDIT_DETAIL_ID_PUBLICATION_PATH = 71;
	public final static Integer AUDIT_DETAIL_ID_DELIVERY_TYPE = 75;
	public final static Integer AUDIT_DETAIL_ID_RECIPIENT_NAME = 48;
	public final static Integer AUDIT_DETAIL_ID_DOCUMENT_SCOPE = 36;
	public final static Integer AUDIT_DETAIL_ID_PUBLICATION_INSTANCE_ID = 37;

	public final static Integer DISTRIBUTION_TYPE_PUBLICATION = new Integer(2);

	// query to get the name of the CMS root folder; used to create publication path
	// audit auditDetail
	private static final String ROOT_FOLDER_QUERY = "SELECT SI_NAME FROM CI_INFOOBJECTS WHERE SI_ID=23"; //$NON-NLS-1$

	// maintain a cache of publication paths to avoid extra queries to the CMS
	private final static HashMap<Integer, String> s_publicationPathCache = new HashMap<Integer, String>();

	/**
	 * Fills the destination bag's extra audit info and returns the helper so callers can add more
	 * entries; the delivery type entry is added on every call.
	 */
	public static PropertyArrayHelper setupAuditDetails(IPublication publication, PropertyBag destBag,
			IInfoStore serverInfoStore) throws SDKException
	{
		PropertyBag sourceBag = (PropertyBag) publication.properties();
		PropertyBag sourceExtraAuditBag = sourceBag.getPropertyBag(PropertyIDs.SI_EXTRA_AUDIT_INFO);
		PropertyBag extraAuditBag = destBag.getPropertyBag(PropertyIDs.SI_EXTRA_AUDIT_INFO);

		if (extraAuditBag == null)
		{
			// need to create extra audit bag for instance
			extraAuditBag = destBag.addPropertyBag(PropertyIDs.SI_EXTRA_AUDIT_INFO, null).getPropertyBag();
		}

		// set up the array helper
		PropertyArrayHelper helper = new PropertyArrayHelper(extraAuditBag, PropertyIDs.SI_TOTAL);

		// If the publication already carries extra audit info, it is copied as-is and the ID, name
		// and path entries are not built here.
		if (sourceExtraAuditBag != null)
		{
			extraAuditBag.putAll(sourceExtraAuditBag);  
		}
		else
		{
			// add publication id
			PropertyBag pubInstIDBag = helper.add(null, Property.BAG).getPropertyBag();
			pubInstIDBag.setProperty(PropertyIDs.SI_DETAIL_ID, AUDIT_DETAIL_ID_PUBLICATION_INSTANCE_ID);
			pubInstIDBag.setProperty(PropertyIDs.SI_VALUE, publication.getID());

			// add pub name
			PropertyBag pubNameBag = helper.add(null, Property.BAG).getPropertyBag();
			pubNameBag.setProperty(PropertyIDs.SI_DETAIL_ID, AUDIT_DETAIL_ID_PUBLICATION_NAME);
			pubNameBag.setProperty(PropertyIDs.SI_VALUE, publication.getTitle());

			// retrieve the publication path
			PropertyBag pubPathBag = helper.add(null, Property.BAG).getPropertyBag();
			pubPathBag.setProperty(PropertyIDs.SI_DETAIL_ID, AUDIT_DETAIL_ID_PUBLICATION_PATH);
			String path = buildPublicationPath(publication, serverInfoStore);
			pubPathBag.setProperty(PropertyIDs.SI_VALUE, path);
		}

		// set delivery type
		PropertyBag pubDistTypeBag = helper.add(null, Property.BAG).getPropertyBag();
		pubDistTypeBag.setProperty(PropertyIDs.SI_DETAIL_ID, AUDIT_DETAIL_ID_DELIVERY_TYPE);
		pubDistTypeBag.setProperty(PropertyIDs.SI_VALUE, DISTRIBUTION_TYPE_PUBLICATION);

		return helper;
	}

	private static String buildPublicationPath(IPublication publication, IInfoStore serverInfoStore) throws SDKException
	{
		String pathStr;

		if (publication == null || serverInfoStore == null)
		{
			throw new SDKException.InvalidArg();
		}

		// The path is cached by publication ID, so after a folder move a stale path is returned
		// until the entry is cleared.
		Integer publicationID = publication.getID();
		pathStr = s_publicationPathCache.get(publicationID);
		if (pathStr != null)
		{
			return pathStr;
		}

		// walk up the path to root, pushing folder names onto stack
		Stack pathStack = new Stack();
		// Works on a copy from the server info store so that walking parents does not change the
		// caller's object.
		IPublication publicationCopy = (IPublication) serverInfoStore.newInfoObjectCollection().copy(publication, 0);
		IInfoObject infoObj = publicationCopy.getParent();
		// The walk stops at the parentage root or at a null parent, and leaf-to-root order is
		// reversed by the stack.
		while (infoObj != null && infoObj.getID() != 4) // 4 is the root of the parentage tree
		{
			String objName = infoObj.getTitle();
			pathStack.push(objName);
			infoObj = infoObj.getParent();
		}

		// get the name of the CMS root folder
		IInfoObjects objs = serverInfoStore.query(ROOT_FOLDER_QUERY);
		if (objs == null || objs.size() == 0)
		{
			// When the root folder query finds nothing, an empty path is returned and nothing is
			// cached, so the next call queries again.
			return ""; //$NON-NLS-1$
		}

		IInfoObject rootInfoObj = (IInfoObject) objs.get(0);

		// glue the root folder name and folders on the stack together to for the path
		StringBuffer path = new StringBuffer(rootInfoObj.getTitle());
		while (!pathStack.empty())
		{
			// Path segments are joined with backslashes, e.g. "Root\Folder\Sub".
			path.append('\\');
			path.append((String) pathStack.pop());
		}

		// we're done, return the path
		pathStr = path.toString();
		s_publicationPathCache.put(publicationID, pathStr);

		return pathStr;
	}

	public static void clearCachedInfo(int publicationInstanceID)
	{
		s_publicationPathCache.remove(publicationInstanceID);
	}
}
