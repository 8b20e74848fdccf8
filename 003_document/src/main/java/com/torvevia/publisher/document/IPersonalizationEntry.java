/*
 * Pairs a personalization variable mapping with the value it filters by, as a filter leaf holds
 * it.
 */
package com.torvevia.publisher.document;

import com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableMapping;

public interface IPersonalizationEntry
{
    IPersonalizationVariableMapping getVariableMapping();

    IPersonalizationVariableValue getVariableValue();
}
