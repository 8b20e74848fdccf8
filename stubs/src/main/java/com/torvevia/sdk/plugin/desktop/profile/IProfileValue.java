/* Stand-in for the platform's client API: one profile value that a principal holds (a profile and its value items). */
package com.torvevia.sdk.plugin.desktop.profile;

public interface IProfileValue
{
    int getProfileID();

    /** 1: the value is a filter formula; 2: the value is a list of value items. */
    int getTargetType();

    IProfileValueItems getValues();

    /** The filter formula for documents of the given kind. */
    String getFormula(String documentKind);

    /** The filter formula for documents of the given kind, in the engine's internal form. */
    String getInternalFormula(String documentKind);
}
