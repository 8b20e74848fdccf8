/* Stand-in for the platform's base unchecked exception: an error with a detail message for a locale. */
package com.crystaldecisions.celib.exception;

import java.util.Locale;

public class CERuntimeException extends RuntimeException
{
    public CERuntimeException(String message)
    {
        super(message);
    }

    public String getDetailMessage(Locale locale)
    {
        return getMessage();
    }
}
