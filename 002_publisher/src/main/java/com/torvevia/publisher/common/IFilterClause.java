/*
 * Defines a node of a filter-clause tree. Each clause exposes its type, a raw list of sub-clauses
 * and a personalization entry. ClauseType turns the int codes 0, 1 and 2 into the shared LEAF, AND
 * and OR constants.
 */
package com.torvevia.publisher.common;

import java.util.List;

public interface IFilterClause {
  final static public class ClauseType {
    public final static int _LEAF = 0;
    public final static int _AND = 1;
    public final static int _OR = 2;
    private final int intVal;

    public final static ClauseType LEAF = new ClauseType(_LEAF);
    public final static ClauseType AND = new ClauseType(_AND);
    public final static ClauseType OR = new ClauseType(_OR);

    private ClauseType(int v) {
      this.intVal = v;
    }

    public int value() {
      return intVal;
    }

    public static ClauseType fromInt(int v) {
      switch (v) {
        case _LEAF:
          return LEAF;
        case _AND:
          return AND;
        case _OR:
          return OR;
        // Any other code yields a new ClauseType holding _LEAF rather than the shared LEAF
        // constant, so its value() is 0 and toString() gives LEAF.
        default:
          return new ClauseType(_LEAF);
      }
    }

    public String toString() {
      switch (intVal) {
        case _LEAF:
          return "LEAF";
        case _AND:
          return "AND";
        case _OR:
          return "OR";
        default:
          return "LEAF";
      }
    }

  }

  List getSubClauses();

  ClauseType getClauseType();

  IPersonalizationEntry getEntry();
}
