/*
 * Pairs an SDK personalization variable mapping with a variable value, as returned by
 * IFilterClause.getEntry.
 */
package com.torvevia.publisher.common;

import com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableMapping;
import com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableValue;

public interface IPersonalizationEntry {

  IPersonalizationVariableMapping getVariableMapping();

  IPersonalizationVariableValue getVariableValue();

}
