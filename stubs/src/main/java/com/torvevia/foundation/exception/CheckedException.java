/* Stand-in for the shared library's checked exception: its message is the text found under the given key in the
   named resource bundle, formatted with the given arguments. */
package com.torvevia.foundation.exception;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CheckedException extends Exception
{
    static final long serialVersionUID = 1L;

    private final String m_resourceLocation;
    private final String m_id;
    private final Object[] m_args;

    public CheckedException(String resourceLocation, String id, Object[] args)
    {
        this(resourceLocation, id, args, null);
    }

    public CheckedException(String resourceLocation, String id, Object[] args, Exception cause)
    {
        super(cause);
        m_resourceLocation = resourceLocation;
        m_id = id;
        m_args = args;
    }

    /**
     * The text under the key, formatted with the arguments (null counts as none). A missing bundle or key gives
     * the key followed by the arguments.
     */
    public String getDetailMessage()
    {
        try
        {
            String text = ResourceBundle.getBundle(m_resourceLocation).getString(m_id);
            return MessageFormat.format(text, m_args == null ? new Object[0] : m_args);
        }
        catch (MissingResourceException e)
        {
            return m_args == null || m_args.length == 0 ? m_id : m_id + " " + Arrays.asList(m_args);
        }
    }

    public String getMessage()
    {
        return getDetailMessage();
    }
}
