/* Stand-in for the platform's client API: the run state of a publication instance (what each step of the
   publishing service reached, for reruns). */
package com.torvevia.sdk.plugin.desktop.publication;

import java.util.Collection;

public interface IPublicationState
{
    /** 1 succeeded, 2 failed. */
    int getScheduleStatus();

    void setScheduleStatus(int status);

    /** 1 done; other values: not done, failed or stopped part way. */
    int getProfileResolutionStatus();

    void setProfileResolutionStatus(int status);

    /** 0 not evaluated; otherwise the outcome of the global delivery rule. */
    int getGlobalDeliveryRuleResult();

    void setGlobalDeliveryRuleResult(int result);

    boolean isReadyForRedistribution();

    void setIsReadyForRedistribution(boolean ready);

    /** The identifier of the last dynamic recipient put into a scope batch. */
    String getLastDynamicRecipientIdentifier();

    void setLastDynamicRecipientIdentifier(String identifier);

    boolean hasReachedRecipientLimit();

    void setReachedRecipientLimit(boolean reached);

    void setSecuritySettingStatus(int status);

    /** The ids of the recipients already put into scope batches. */
    Collection<Integer> getStartedRecipients();
}
