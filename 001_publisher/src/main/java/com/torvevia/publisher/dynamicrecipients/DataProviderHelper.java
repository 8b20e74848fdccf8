package com.torvevia.publisher.dynamicrecipients;

import com.torvevia.publisher.exception.PublishingException;

/**
 * Helper for creating IDataProvider instances
 *
 */
public class DataProviderHelper
{
    /**
     * Method that is used to return an instance of the data provider based upon
     * the name passed
     *
     * @param fullClassName -
     *            class name of the data provider
     * @throws PublishingException
     *
     * @return IDataProvider the data provider
     */
    public static IDataProvider getDataProvider(String fullClassName) throws PublishingException
    {

        // Null and empty names are rejected up front, so Class.forName never receives either.
        if ((fullClassName == null) || (fullClassName.length() < 1))
        {
            throw new PublishingException.InvalidClassName(fullClassName);
        }

        IDataProvider dataProvider = null;

        Class targetClass = null;

        try
        {
            targetClass = Class.forName(fullClassName);
            dataProvider = (IDataProvider) targetClass.newInstance();
        }
        catch (NoClassDefFoundError nCDE)
        {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch or it
            // would escape the generic handler below.
            throw new PublishingException.DataProviderClassNotFound(fullClassName, nCDE);
        }
        catch (ClassNotFoundException cNFE)
        {
            throw new PublishingException.DataProviderClassNotFound(fullClassName, cNFE);
        }
        catch (Exception exp)
        {
            // This also covers a loaded class that does not implement IDataProvider, since the
            // failed cast throws ClassCastException.
            throw new PublishingException.GenericException(exp);
        }
        return dataProvider;
    }
}
