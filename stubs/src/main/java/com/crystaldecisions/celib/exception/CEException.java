/* Stand-in for the platform's base checked exception: an error with a detail message for a locale. */
package com.crystaldecisions.celib.exception;

import java.util.Locale;

public class CEException extends Exception
{
    public CEException(String message)
    {
        super(message);
    }

    public String getDetailMessage(Locale locale)
    {
        return getMessage();
    }
}
