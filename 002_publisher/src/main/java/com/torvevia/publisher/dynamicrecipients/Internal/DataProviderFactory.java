package com.torvevia.publisher.dynamicrecipients.Internal;

import com.torvevia.publisher.dynamicrecipients.IDataProvider;
import com.torvevia.publisher.exception.PublishingException;

/**
 * The DataProviderFactory class converts a fully qualified class name into an
 * instance of the IDataProvider. The named class must satisfy the contract of
 * the IDataProvider interface.
 */
public class DataProviderFactory {

    /**
     * Creates the instance through the no-argument constructor, so a provider class needs an
     * accessible one.
     */
    public static IDataProvider getDataProvider(String fullClassName) throws PublishingException { 
        IDataProvider dataProvider = null;
 
        if(fullClassName == null || fullClassName.length() < 1){
            throw new PublishingException.InvalidClassName(fullClassName);
        }

        Class targetClass = null;
        try {
            targetClass = Class.forName(fullClassName);
            dataProvider = (IDataProvider) targetClass.newInstance();

        } catch (NoClassDefFoundError notFound) {
            throw new PublishingException.DataProviderClassNotFound(fullClassName, notFound);
        } catch (ClassNotFoundException notFound) {
            throw new PublishingException.DataProviderClassNotFound(fullClassName, notFound);
        } catch (Exception exp) {
            throw new PublishingException.GenericException(exp);
        }

        return dataProvider;
    }
}
