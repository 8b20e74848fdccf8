/*
 * Holds the personalization values of one data row, keyed by provider column index. Value-based
 * equality lets the reader drop duplicate rows for a recipient, and lets personalization lists act
 * as hash map keys.
 */
package com.torvevia.publisher.profileresolver.resolutionengine.dynamicrecipients;

import java.util.HashMap;
import java.util.Map;

public class DynamicRecipientScopeProfileValues
{
    private final Map<Integer, Object> m_dynamicRecipientScopeProfileValues = new HashMap<Integer, Object>();

    public Map<Integer, Object> getDynamicRecipientScopeProfileValues()
    {
        return m_dynamicRecipientScopeProfileValues;
    }

    public boolean equals( Object other )
    {
        if ( other == null || other.getClass() != this.getClass() )
            return false ;
        DynamicRecipientScopeProfileValues o = (DynamicRecipientScopeProfileValues) other ;
        // A null-value placeholder counts as a value, so a row holding it differs from a row that
        // omits that column.
        if ( !m_dynamicRecipientScopeProfileValues.equals( o.m_dynamicRecipientScopeProfileValues ) )
            return false ;
        return true;
    }

    public int hashCode()
    {
        return m_dynamicRecipientScopeProfileValues.hashCode();
    }
}
