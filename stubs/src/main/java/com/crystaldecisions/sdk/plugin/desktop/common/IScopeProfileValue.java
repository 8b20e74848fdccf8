/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IScopeProfileValue). */
package com.crystaldecisions.sdk.plugin.desktop.common;

import com.torvevia.sdk.plugin.desktop.profile.IProfileValueItems;

public interface IScopeProfileValue
{
    int getProfileVariableIndex();

    IProfileValueItems getProfileValueData();

    int getProfileValueType();

    String getProfileVariable();

    String getProfileSubreportName();

    String getMultilingualVariableID();

    String getProfileValue();

    void setProfileValue(String profileValue);

    void setProfileValueType(int type);

    void setProfileVariable(String variableName);

    void setProfileSubreportName(String subreportName);

    /** The 1-based index of the variable among the document's variable mappings. */
    void setProfileVariableIndex(Integer index);
}
