/*
 * Exposes a scope's ID, its user infos and root filter clause, plus untyped processor data.
 */
package com.torvevia.publisher.common;

import java.util.List;

public interface IScopeFilter {
  public IFilterClause getRootClause();

  public void setProcessorData(Object o);

  public Object getProcessorData();

  public int getScopeID();

  public List getScopeUserInfos();

}
