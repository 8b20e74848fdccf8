// Part of the in-memory repository stand-in: the rights of a repository object.
package standin;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.occa.infostore.IExplicitPrincipal;
import com.crystaldecisions.sdk.occa.infostore.IExplicitPrincipals;
import com.crystaldecisions.sdk.occa.infostore.IExplicitRight;
import com.crystaldecisions.sdk.occa.infostore.IExplicitRights;
import com.crystaldecisions.sdk.occa.infostore.ISecurityInfo2;
import com.crystaldecisions.sdk.occa.infostore.RightDescriptor;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

/**
 * Checks ask the repository about the stored object; explicit rights are set on the object's SI_RIGHTS and take
 * effect when it is saved.
 */
public class SecurityInfo implements ISecurityInfo2, IExplicitPrincipals
{
    private final PropertyBag m_object;
    private final Session m_session;

    SecurityInfo(PropertyBag object, Session session)
    {
        m_object = object;
        m_session = session;
    }

    public boolean checkRight(RightDescriptor right, boolean useCache)
    {
        return checkRight(right.id, null, m_session.getUserID(), useCache);
    }

    public boolean checkRight(RightDescriptor right, int principalID, boolean useCache)
    {
        return checkRight(right.id, null, principalID, useCache);
    }

    /**
     * The kind and useCache arguments are ignored in this stub: every check asks the repository,
     * unlike the SDK, which can answer from its rights cache.
     */
    public boolean checkRight(int rightID, String kind, int principalID, boolean useCache)
    {
        return Platform.repository().hasRight(m_object.getInt(PropertyIDs.SI_ID), rightID, principalID);
    }

    public IExplicitPrincipals getExplicitPrincipals()
    {
        return this;
    }

    public IExplicitPrincipal add(int principalID)
    {
        return get(principalID);
    }

    public IExplicitPrincipal get(final int principalID)
    {
        return new IExplicitPrincipal()
        {
            public IExplicitRights getRights()
            {
                return new IExplicitRights()
                {
                    public IExplicitRight add(RightDescriptor right)
                    {
                        return get(right);
                    }

                    public IExplicitRight get(final RightDescriptor right)
                    {
                        return new IExplicitRight()
                        {
                            public void setGranted(boolean granted)
                            {
                                Repository.grant(m_object, principalID, right.id, right.scope, granted);
                            }
                        };
                    }
                };
            }
        };
    }

    /** Rights are always inherited from the folders here. */
    public void setGlobalInheritFolders(boolean inherit)
    {
    }
}
