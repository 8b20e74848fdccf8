/*
 * Serializable recipient filter with parameter names and one settable string value.
 */
package com.torvevia.publisher.dynamicrecipients;

import java.io.Serializable;
import java.util.List;

public interface IRecipientFilter extends Serializable 
{
    List getParameterNames();

    String getParameterValue();

    void setParameterValue(String paramVal);
}
