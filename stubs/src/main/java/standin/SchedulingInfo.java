// Part of the in-memory repository stand-in: the scheduling outcome of a repository object.
package standin;

import java.util.Locale;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

/** The implementation object behind the view of SI_SCHEDULEINFO: the outcome lives on the object itself. */
public class SchedulingInfo
{
    private final PropertyBag m_object;

    SchedulingInfo(PropertyBag object)
    {
        m_object = object;
    }

    public int getStatus()
    {
        return m_object.getInt(PropertyIDs.SI_SCHEDULE_STATUS);
    }

    public String getErrorMessage()
    {
        return m_object.getString(PropertyIDs.SI_ERROR_MESSAGE);
    }

    /**
     * The locale is ignored here; the SDK returns the message localized for it.
     */
    public String getErrorMessage(Locale locale)
    {
        return getErrorMessage();
    }
}
