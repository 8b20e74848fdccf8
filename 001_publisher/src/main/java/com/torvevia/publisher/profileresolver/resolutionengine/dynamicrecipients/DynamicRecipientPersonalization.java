package com.torvevia.publisher.profileresolver.resolutionengine.dynamicrecipients;

import java.util.ArrayList;
import java.util.List;

// This class is used to distinguish recipients/scopes with the same recipient info but different scope info.
// e.g. if two data provider records have the same username, email etc. but need different personalization info,
// they can't be combined into one scope. This class is used as the key to a HashMap.
public class DynamicRecipientPersonalization
{
    /**
     * The list is mutable and exposed by the getter, so equality and hash change with its
     * contents; it must not be modified while this object is a HashMap key. Order counts, since
     * List equality is element by element.
     */
    private final List<DynamicRecipientScopeProfileValues> m_personalizationData = new ArrayList<DynamicRecipientScopeProfileValues>( 1 ) ;

    public List<DynamicRecipientScopeProfileValues> getPersonalizationData()
    {
        return m_personalizationData;
    }

    public boolean equals( Object otherObj )
    {
        if ( otherObj == null || otherObj.getClass() != this.getClass() )
        {
            return false;
        }

        DynamicRecipientPersonalization other = (DynamicRecipientPersonalization) otherObj;
        if ( !this.m_personalizationData.equals( other.m_personalizationData ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Kept consistent with equals so two readers' rows with identical value lists land on the same
     * scope key.
     */
    public int hashCode()
    {
        return this.m_personalizationData.hashCode();
    }
}
