/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IProcessingPublicationInfo). */
package com.crystaldecisions.sdk.plugin.desktop.common;

public interface IProcessingPublicationInfo
{
    boolean getIsDynamicRecipientsScopeBatch();

    boolean getPublicationKeepSavedData();

    void setPublicationKeepSavedData(boolean keepSavedData);

    IScopeBatchScopes getScopeBatchScopes();

    boolean isDeliverEmptyDocument();

    void setDeliveryRuleResults(int scopeID, boolean result);

    String getDeliveryRuleExpression();

    boolean isDeliverIfAlertIsTrue();

    IFormatInfos getFormatInfos();

    int getSourceDocumentID();

    /** Whether the delivery rule held for the given scope (1-based). */
    boolean getDeliveryRuleResults(int scopeID);

    void setIsDynamicRecipientsScopeBatch(boolean dynamicRecipients);

    void setDeliveryRuleExpression(String expression);

    void setDeliverIfAlertIsTrue(boolean deliverIfAlertIsTrue);

    /** Whether the global delivery rule job found that delivery is skipped. */
    boolean getDeliverySkipped();
}
