package com.torvevia.publisher.document;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.util.List;
import java.util.Locale;

/**
 * What the caller of the engine hands in: the plugin object being processed, the store to commit
 * to, the user's locale and the plugin's local files.
 */
public interface IProcessorEngineContext
{
    /**
     * The run's results, such as delivery rule outcomes, are stored back on this object.
     */
    IInfoObject getPluginInfoObject();

    IInfoStore getInfoStore();

    Locale getLocale();

    List<String> getPluginFiles();

    /**
     * May be null, as the engine test hands in.
     */
    String getTempDirectory();
}
