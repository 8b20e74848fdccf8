/* Stand-in for the platform's repository client API: names one right (right id, scope and kind). */
package com.crystaldecisions.sdk.occa.infostore;

public class RightDescriptor
{
    public RightDescriptor(int id, String kind, boolean owner)
    {
    }

    public RightDescriptor(int id, String kind, boolean owner, String scope, String applicableKind)
    {
    }

    public RightDescriptor(int id, String scope, String applicableKind)
    {
    }
}
