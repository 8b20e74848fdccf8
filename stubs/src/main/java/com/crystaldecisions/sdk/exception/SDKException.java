/* Stand-in for the platform's client API exception: the error a repository or platform call throws. */
package com.crystaldecisions.sdk.exception;

import com.crystaldecisions.celib.exception.CEException;

public class SDKException extends CEException
{
    public SDKException(String message)
    {
        super(message);
    }

    /** An argument that the call does not accept. */
    public static class InvalidArg extends SDKException
    {
        public InvalidArg()
        {
            super("The argument is not valid.");
        }
    }

    /** A property that the object does not hold. */
    public static class PropertyNotFound extends SDKException
    {
        public PropertyNotFound(Object id)
        {
            super("The property " + id + " was not found.");
        }
    }
}
