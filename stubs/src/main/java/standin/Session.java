// Part of the in-memory repository stand-in: a logged-on session of a repository user.
package standin;

import java.util.Locale;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginMgr;
import com.crystaldecisions.sdk.occa.security.IRightsAdminEx;
import com.crystaldecisions.sdk.occa.security.ISecCacheControllerAdmin;
import com.crystaldecisions.sdk.occa.security.IUserInfo;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.properties.IProperties;

public class Session implements ISecuritySession, IEnterpriseSession, IUserInfo
{
    /** The right that lets a user set destinations for a recipient. */
    private static final int GRANTED = 2;

    private final String m_sessionID;
    private final int m_userID;

    Session(String sessionID, int userID)
    {
        m_sessionID = sessionID;
        m_userID = userID;
    }

    public String getSessionID()
    {
        return m_sessionID;
    }

    public IUserInfo getUserInfo()
    {
        return this;
    }

    public int getUserID()
    {
        return m_userID;
    }

    public Locale getLocale()
    {
        // Always English in this stub, unlike the SDK session, which gives the logged-on user's
        // locale.
        return Locale.ENGLISH;
    }

    public String getClusterName()
    {
        // A fixed name in this stub, where the SDK reports the name of the cluster the session is
        // logged on to.
        return "localhost";
    }

    /** The store this session works through (the server's session sees all objects). */
    public InfoStore infoStore()
    {
        return new InfoStore(this);
    }

    public IRightsAdminEx getRightsAdminEx()
    {
        return new IRightsAdminEx()
        {
            public int checkRight(int rightID, String kind, int principalID, int objectID)
            {
                return Platform.repository().hasRight(objectID, rightID, principalID) ? GRANTED : 0;
            }
        };
    }

    /** Rights are not cached here: each check asks the repository. */
    public ISecCacheControllerAdmin getSecCacheAdminEx()
    {
        return new ISecCacheControllerAdmin()
        {
            public void batch()
            {
            }

            public void cacheRight(int rightID, String kind, int principalID, int objectID)
            {
            }

            public void commit()
            {
            }

            public void rollback()
            {
            }
        };
    }

    public Object getService(String serviceName) throws SDKException
    {
        if ("InfoStore".equals(serviceName))
        {
            return infoStore();
        }
        if ("RASReportFactory".equals(serviceName) || "PSReportFactory".equals(serviceName))
        {
            return new Reports();
        }
        if ("ReportEngines".equals(serviceName))
        {
            return new QueryDocuments(this);
        }
        throw new SDKException("No service " + serviceName);
    }

    public String getSerializedSession()
    {
        return m_sessionID;
    }

    public IPluginMgr getPluginManager()
    {
        return new PluginMgr(infoStore());
    }

    /** The properties of the repository's system object (kind "SystemInfo"), or an empty bag. */
    public IProperties getSystemInfoProperties()
    {
        java.util.List<PropertyBag> found = Platform.repository().query(
            "SELECT SI_ID FROM CI_SYSTEMOBJECTS WHERE SI_KIND = 'SystemInfo'", null);
        return found.isEmpty() ? new PropertyBag() : found.get(0);
    }
}
