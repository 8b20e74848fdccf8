/*
 * Node of a filter tree: a LEAF clause carries one personalization entry, and a clause of any
 * other type carries an ordered list of child clauses instead.
 */
package com.torvevia.publisher.document.internal;

import com.torvevia.publisher.document.IFilterClause;
import com.torvevia.publisher.document.IPersonalizationEntry;

import java.util.List;
import java.util.Vector;

public class FilterClause implements IFilterClause
{
  private ClauseType m_clauseType = ClauseType.LEAF;
  private List<IFilterClause> m_subClauses = null;
  private IPersonalizationEntry m_entry = null;
  
  public FilterClause(ClauseType clauseType)
  {
    m_clauseType =  clauseType;
    // Only non-leaf clauses get a list, so a leaf's sub-clause list stays null and getSubClauses
    // throws rather than return it.
    if (m_clauseType != ClauseType.LEAF)
      m_subClauses = new Vector<IFilterClause>();
  }
  
  public List<IFilterClause> getSubClauses()
  {
    if (m_clauseType == ClauseType.LEAF)
      throw new RuntimeException("Attempting to access subclauses of a leaf clause. Contact document team.");
    return m_subClauses;
  }
  
  public ClauseType getClauseType()
  {
    return m_clauseType;
  }
  
  /**
   * The clause type is not checked here, but getEntry returns the entry only for a LEAF clause and
   * throws for any other type.
   */
  public void setEntry(IPersonalizationEntry entry)
  {
    m_entry = entry;
  }
  
  public IPersonalizationEntry getEntry()
  {
    if (m_clauseType != ClauseType.LEAF)
      throw new RuntimeException("Attempting to access entry of a non-leaf clause. Contact document team.");
    
    return m_entry;
  }
}
