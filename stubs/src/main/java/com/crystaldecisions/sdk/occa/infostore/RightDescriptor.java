/* Stand-in for the platform's repository client API: a right (its id, and the scope it applies to: "this" for
   the object, "descendants" for the objects below it, null for both). */
package com.crystaldecisions.sdk.occa.infostore;

public class RightDescriptor
{
    public final int id;
    public final String scope;

    public RightDescriptor(int id, String kind, boolean owner)
    {
        this(id, null, "");
    }

    public RightDescriptor(int id, String kind, boolean owner, String scope, String applicableKind)
    {
        this(id, scope, applicableKind);
    }

    public RightDescriptor(int id, String scope, String applicableKind)
    {
        this.id = id;
        this.scope = scope;
    }
}
