// Part of the in-memory repository stand-in: the plug-in manager (document kinds and destination plug-ins).
package standin;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.occa.infostore.IDestinationPlugin;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginMgr;
import com.crystaldecisions.sdk.plugin.destination.common.IDestinationScheduleOptions;
import com.crystaldecisions.sdk.plugin.destination.diskunmanaged.IDiskUnmanagedOptions;
import com.crystaldecisions.sdk.plugin.destination.ftp.IFTPOptions;
import com.crystaldecisions.sdk.plugin.destination.managed.IManagedOptions;
import com.crystaldecisions.sdk.plugin.destination.smtp.ISMTPOptions;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

/**
 * A plug-in is known by its prog id (a prefix, a dot, the kind). Its settings are the repository's object of kind
 * "Plugin" named as the kind, when there is one (e.g. SI_DEFAULT_PSS_SERVICE_CUID).
 */
public class PluginMgr implements IPluginMgr
{
    private final InfoStore m_store;

    static
    {
        DestinationOptions.register();
    }

    PluginMgr(InfoStore store)
    {
        m_store = store;
    }

    static String kindOf(Object progIDOrKind)
    {
        String name = String.valueOf(progIDOrKind);
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public IPluginInfo getPluginInfo(Object progIDOrKind)
    {
        String kind = kindOf(progIDOrKind);
        PropertyBag found = Platform.repository().find("Plugin", PropertyIDs.SI_NAME, kind);
        PropertyBag settings = found == null ? new PropertyBag() : found;
        settings.setProperty(PropertyIDs.SI_NAME, kind);
        return Bags.view(IPluginInfo.class, settings);
    }

    /** A new destination plug-in object whose schedule options are those of its kind of destination. */
    public Object getPluginInterface(String progID, String category)
    {
        PropertyBag bag = new PropertyBag();
        bag.setProperty(PropertyIDs.SI_KIND, "DestinationPlugin");
        bag.setProperty(PropertyIDs.SI_PROGID, progID);
        return Bags.view(bag, new DestinationPlugin(bag), IDestinationPlugin.class);
    }

    /** A destination plug-in: its schedule options are typed by its kind. */
    public static class DestinationPlugin
    {
        private final PropertyBag m_bag;

        DestinationPlugin(PropertyBag bag)
        {
            m_bag = bag;
        }

        public Object getScheduleOptions()
        {
            String kind = kindOf(m_bag.getString(PropertyIDs.SI_PROGID));
            Class<?> type = "Smtp".equals(kind) ? ISMTPOptions.class : "Ftp".equals(kind) ? IFTPOptions.class
                : "DiskUnmanaged".equals(kind) ? IDiskUnmanagedOptions.class : IManagedOptions.class;
            return Bags.view((PropertyBag) m_bag.getProperties(PropertyIDs.SI_DEST_SCHEDULEOPTIONS, true), null, type,
                IDestinationScheduleOptions.class);
        }
    }
}
