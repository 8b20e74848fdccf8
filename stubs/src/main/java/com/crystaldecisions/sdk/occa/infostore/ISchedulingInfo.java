/* Stand-in for the platform's repository client API: the scheduling settings and outcome of a repository object. */
package com.crystaldecisions.sdk.occa.infostore;

import java.util.Locale;
import com.crystaldecisions.sdk.exception.SDKException;

public interface ISchedulingInfo
{
    /** The schedule status: 1 success, 3 failure; others still running. */
    int getStatus();

    void setType(int type);

    void setRightNow(boolean rightNow);

    com.crystaldecisions.sdk.properties.IProperties properties();

    IDestinations getDestinations();

    String getErrorMessage(Locale locale) throws SDKException;

    int getServerGroupChoice();

    void setServerGroupChoice(int serverGroupChoice);

    int getServerGroup();

    void setServerGroup(int serverGroup);

    /** The user the job runs for (null: the submitter). */
    void setScheduleOnBehalfOf(Integer userID);

    /** The error text of a failed job, in the session's locale. */
    String getErrorMessage() throws SDKException;

    boolean isRightNow();
}
