package com.torvevia.publisher.distribution;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoStoreFactory;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class contains a set of static helper methods for building OpenDocument viewer URLs. Each object type may
 * have a registered viewer URL in the InfoStore; otherwise a default OpenDocument URL is used.
 * 
 */
public class OpenDocHelper {
    private static final ILogger LOG = LoggerManager.getLogger(OpenDocHelper.class.getName());

    /**
     * Storage for registered viewer URLs. The key is the object's ProgID combined with the cluster name. The values
     * are the viewer URLs, which may contain embedded %PROPERTY_NAME% expressions.
     */
    private static Map<String, String> m_viewerURLs = null;

    /**
     * This String is registered as the cached viewer URL when we know for sure that we won't be able to find one in the
     * InfoStore, so as not to log repeated warnings every time we call getViewerURL for this object type
     */
    private static final String NO_VIEWER_URL_PROPERTY = "OpenDocHelper.NoViewerURLProperty";

    /*
     * This is the default URL in case the object type did not have a registered viewer. It has an embedded
     * expression which is of the %<prop_name>% form, resolved by expandViewerURL().
     */
    public static final String OPENDOC_URL_DEF;
    static {
        String hostName;
        try {
            // The default URL is built once at class load from this machine's host name, falling
            // back to "localhost" when it cannot be resolved.
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostName = "localhost";
        }
        OPENDOC_URL_DEF = "http://" + hostName
                + ":8080/BOE/OpenDocument/opendoc/openDocument.jsp?sIDType=CUID&iDocID=%SI_CUID%";
    }

    static {
        // A concurrent map lets callers on different threads read and fill the cache without
        // external locking; a lost race only repeats the query.
        m_viewerURLs = new ConcurrentHashMap<String, String>();
    }

    /**
     * This static method returns the destination URL that should be used for an OpenDocument viewer link
     * 
     * @param session
     *            The security session used to query the InfoStore
     * @param obj
     *            The IInfoObject representing the object to view
     * @return The destination URL in the correct format
     */
    public static String buildURL(ISecuritySession session, IInfoObject obj) {
        // Get the URL of the viewer registered for the type of the object to view.
        String viewerURL = getViewerURL(session, obj);

        // This viewer URL may contain expression placeholders of the %prop_name% form. Resolve them to get the
        // final destination URL.
        return expandViewerURL(viewerURL, obj);
    }

    /**
     * This static method returns the OpenDocument URL that should be used for an OpenDocument viewer link
     * 
     * @param session
     *            The security session used to query the InfoStore
     * @param obj
     *            The IInfoObject representing the object to view
     * @return The viewer URL from the InfoStore, or the default if the InfoStore does not have a URL.
     */
    public static String getViewerURL(ISecuritySession session, IInfoObject obj) {

        // Is there a registered URL for this object type?
        String viewerURLProperty = getViewerURLProperty(session, obj);

        // If we got a viewing URL out of the viewer URL register, use it
        if (viewerURLProperty != null && !viewerURLProperty.isEmpty()) {
            // An empty registered URL is treated like a missing one, so the default is used.
            return viewerURLProperty;
        }
        // Otherwise, just use the default viewer URL format
        else {
            return OPENDOC_URL_DEF;
        }
    }

    /**
     * This static method is provided to empty the viewer URL cache. This is useful when a viewer has been installed or
     * otherwise registered while the publishing service is running
     */
    public static void clearViewerURLCache() {
        m_viewerURLs.clear();
    }

    /**
     * This static method returns the viewer URL associated with the supplied object. It does this by looking at the cache
     * first, and if the viewer for this object type has not yet been resolved, it queries the InfoStore to pull out
     * the viewer URL property value for the viewer.
     * 
     * The cache is managed via static methods OpenDocHelper.clearViewerURLCache(). It should be emptied whenever one
     * of the viewers becomes registered.
     * 
     * @param session
     *            The security session used to query the InfoStore
     * @param obj
     *            The IInfoObject for which we are trying to get a viewer URL
     * @return The viewer URL associated with this object type, or null if there is none
     */
    private static String getViewerURLProperty(ISecuritySession session, IInfoObject obj) {
        String progId = "";

        // Resolve the object type from its ProgID
        try {
            progId = obj.getProgID();
        } catch (SDKException e) {
            // Without a ProgID no cache key can be built, so the caller falls back to the default
            // URL.
            return null;
        }

        // Has this viewer been resolved? If so, then it will be in our cache--return it immediately to avoid doing a
        // cluster query
        String clusterName = session.getClusterName();
        // The key joins ProgID and cluster name, so the same object type on two clusters can cache
        // different URLs.
        String cacheKey = progId + "@" + clusterName;
        String cachedViewerURL = m_viewerURLs.get(cacheKey);

        if (cachedViewerURL != null) {
            // Identity comparison is intended: the sentinel instance itself marks "known to have
            // no URL", and no stored URL string is that instance.
            if (cachedViewerURL == NO_VIEWER_URL_PROPERTY) {
                return null;
            } else {
                return cachedViewerURL;
            }
        }

        // If we are here, we didn't find the viewer URL in the cache and we will have to run a query in the InfoStore
        LOG.debug("Did not find cached viewer URL for object of type " + progId);
        try {
            // Get the InfoStore service, so that we can ask the InfoStore for this viewer
            IInfoStore infoStore = (IInfoStore) InfoStoreFactory.getFactory().makeOCCA("", session);
            StringBuilder sbQuery = new StringBuilder(
                    "SELECT SI_VIEWER_URL FROM CI_SYSTEMOBJECTS WHERE SI_NAME = '");
            // Single quotes in the ProgID are doubled so the value cannot end the quoted literal
            // in the query.
            sbQuery.append(progId.replace("'", "''"));
            sbQuery.append("' AND SI_PARENTID = '");
            sbQuery.append(27);
            sbQuery.append("'");
            IInfoObjects urlObjects = infoStore.query(sbQuery.toString());
            if (urlObjects.size() > 0) {
                IInfoObject urlObject = (IInfoObject) urlObjects.get(0);

                // Get the viewer URL property value as a String
                IProperty viewerURLProperty = urlObject.properties().getProperty(PropertyIDs.SI_VIEWER_URL);
                if (viewerURLProperty != null) {
                    String val = (String) viewerURLProperty.getValue();
                    if (val != null) {
                        // The URL is trimmed before caching, so getViewerURL sees whitespace-only
                        // values as empty and falls back to the default.
                        val = val.trim();

                        // Update the viewer URL cache so that these steps are not required next time
                        m_viewerURLs.put(cacheKey, val);
                        return val;
                    }
                }
            }
            LOG.warn("Did not find viewer URL in the InfoStore for object of type " + progId);
            // Caching the sentinel stops repeated queries and warnings for this type until
            // clearViewerURLCache is called.
            m_viewerURLs.put(cacheKey, NO_VIEWER_URL_PROPERTY);
        }
        // No viewer URL for the target viewer was found, so the caller will use the default URL instead.
        catch (SDKException e) {
            // Query errors are not cached, so the next call for this type queries the InfoStore
            // again.
            LOG.warn("An error occurred while attempting to retrieve viewer URL in the InfoStore.");
        }

        return null;
    }

    /**
     * This static method expands a viewer URL into the user-visible URL. Each viewer URL may contain zero or more
     * property expansion calls of the form %SI_PROPERTY_NAME%. This method expands each of them using the
     * URL-encoded property values of the IInfoObject argument.
     * 
     * @param viewerURL
     *            The URL to be used for viewing this object--may contain expansion markers.
     * @param obj
     * @return The final URL to use to launch the viewer.
     */
    public static String expandViewerURL(String viewerURL, IInfoObject obj) {

        // This StringBuffer will hold the result of the expansion
        StringBuffer expandedViewerURL = new StringBuffer();

        // Split the viewer URL at each "%"
        String[] splits = viewerURL.split("%", -1);

        // A segment following a "%" may be a property name. If it resolves to a property value, the value replaces
        // it and the following segment is appended as plain text; otherwise the segment is kept with its "%".
        int currentSplit = 0;

        // The first string segment doesn't need to be looked up, since it is the URL root. So add it first.
        if (splits.length > 0) {
            expandedViewerURL.append(splits[0]);
        }

        // Iterate through the string pieces and process expressions where they are found
        for (currentSplit = 1; currentSplit < splits.length - 1; currentSplit += 1) {

            String propertyString = null;

            // Get the actual property value, and try to convert it into a String
            IProperty property = obj.properties().getProperty(splits[currentSplit]);
            if (property != null) {
                if (!property.isContainer()) {
                    Object propertyValue = property.getValue();
                    if (propertyValue != null) {
                        try {
                            propertyString = URLEncoder.encode(propertyValue.toString(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            // this should never happen
                            LOG.error("unexpected exception", e);
                        }
                    }
                }
            }

            if (propertyString != null) {
                expandedViewerURL.append(propertyString);
                // The segment after a resolved name is plain text, so it is appended and skipped;
                // it is never looked up as a property.
                currentSplit += 1;
                expandedViewerURL.append(splits[currentSplit]);
            } else {
                // An unresolved name, a container property or a null value keeps its "%" and text,
                // so "50%off" stays unchanged.
                expandedViewerURL.append("%");
                expandedViewerURL.append(splits[currentSplit]);
            }
        }

        // If the last string segment was not consumed by an expansion, tack back on the "%" that
        // was removed by the split operation

        if (currentSplit == splits.length - 1) {
            expandedViewerURL.append("%");
            expandedViewerURL.append(splits[currentSplit]);
        }

        return expandedViewerURL.toString();
    }
}
