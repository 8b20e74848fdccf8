/*
 * Checks the exact text that convertToString renders for clause trees built with
 * WhereClauseBuilder's factories: comparisons, in-lists, and/or nesting and the descendants
 * relation function. Each test compares whole strings, so spacing, lower-case keywords and quoting
 * are all pinned down.
 */
package com.torvevia.publisher.common.adaptableinfostore.whereclause;

import static org.junit.Assert.assertEquals;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.crystaldecisions.celib.properties.PropertyBag;

import standin.Bags;

/**
 * The query text a clause tree renders to: property names, literals, nesting and relation
 * functions, as the repository queries of a run are built from it.
 */
public class WhereClauseBuilderTest
{
    @Test
    public void comparisonsRenderPropertyNameOperatorAndLiteral()
    {
        assertEquals("SI_ID = 42", WhereClauseBuilder.convertToString(WhereClauseBuilder.equals(PropertyIDs.SI_ID, 42)));
        // A single quote inside a string literal is doubled, so it's becomes 'it''s'.
        assertEquals("SI_NAME = 'it''s'", WhereClauseBuilder.convertToString(WhereClauseBuilder.equals(PropertyIDs.SI_NAME, "it's")));
        // Booleans render as unquoted 1 and 0, whatever the property.
        assertEquals("SI_NAME = 1", WhereClauseBuilder.convertToString(WhereClauseBuilder.equals(PropertyIDs.SI_NAME, Boolean.TRUE)));
        assertEquals("SI_NAME = 0", WhereClauseBuilder.convertToString(WhereClauseBuilder.equals(PropertyIDs.SI_NAME, Boolean.FALSE)));
        // A null value is expected as the quoted text 'null', not as a bare null.
        assertEquals("SI_NAME = 'null'", WhereClauseBuilder.convertToString(WhereClauseBuilder.equals(PropertyIDs.SI_NAME, null)));
    }

    @Test
    public void inListTakesIdsOfRepositoryObjectsAndKeepsOtherValues()
    {
        PropertyBag bag = new PropertyBag();
        bag.setProperty(PropertyIDs.SI_ID, 42);
        // An object whose SI_ID is 42; in() is expected to render it as that ID, while the integer
        // 5 stays as it is and the string x is quoted.
        IInfoObject object = Bags.view(IInfoObject.class, bag);

        assertEquals("SI_ID in (5, 42, 'x')",
            WhereClauseBuilder.convertToString(WhereClauseBuilder.in(PropertyIDs.SI_ID, Arrays.asList(5, object, "x"))));
        // An empty list still renders, as an empty pair of parentheses.
        assertEquals("SI_ID in ()",
            WhereClauseBuilder.convertToString(WhereClauseBuilder.in(PropertyIDs.SI_ID, Collections.emptyList())));
    }

    @Test
    public void andAndOrAreEachParenthesised()
    {
        WhereClause clause = WhereClauseBuilder.and(
            WhereClauseBuilder.equals(PropertyIDs.SI_PARENTID, 12),
            WhereClauseBuilder.or(
                WhereClauseBuilder.equals(PropertyIDs.SI_KIND, "ScopeBatch"),
                WhereClauseBuilder.equals(PropertyIDs.SI_NAME, "a")));

        // Each and/or node adds its own parentheses, so the nested or sits in a second pair.
        assertEquals("(SI_PARENTID = 12 and (SI_KIND = 'ScopeBatch' or SI_NAME = 'a'))",
            WhereClauseBuilder.convertToString(clause));
        // and() with no operands renders only the parentheses.
        assertEquals("()", WhereClauseBuilder.convertToString(WhereClauseBuilder.and()));
    }

    @Test
    public void relationFunctionsQuoteBothClausesDoublingInnerQuotes()
    {
        WhereClause relation = WhereClauseBuilder.equals(PropertyIDs.SI_NAME, "UserGroup-User");
        WhereClause root = WhereClauseBuilder.in(PropertyIDs.SI_ID, Arrays.asList(5, 6));

        // Each inner clause is rendered first, then put in single quotes with its own quotes
        // doubled, so 'UserGroup-User' becomes ''UserGroup-User''.
        assertEquals("descendants('SI_NAME = ''UserGroup-User''', 'SI_ID in (5, 6)')",
            WhereClauseBuilder.convertToString(WhereClauseBuilder.descendants(relation, root)));
    }
}
