/* Stand-in for the platform's client API: the options of the e-mail destination. */
package com.crystaldecisions.sdk.plugin.destination.smtp;

import java.util.List;
import com.crystaldecisions.sdk.plugin.destination.common.IDestinationOutputByDocs;
import com.crystaldecisions.sdk.plugin.destination.common.IDestinationOutputPerDoc;

public interface ISMTPOptions
{
    List getInputFiles();

    IAttachments getAttachments();

    IDestinationOutputByDocs<IAttachment, IDestinationOutputPerDoc<IAttachment>> getAttachmentsByDocs();

    boolean isToAddressesSet();

    List getToAddresses();

    boolean isCCAddressesSet();

    List getCCAddresses();

    boolean isBCCAddressesSet();

    List getBCCAddresses();

    String getSenderAddress();

    void setSenderAddress(String address);

    String getSubject();

    void setSubject(String subject);

    String getMessage();

    void setMessage(String message);

    void setSkipMimeHeaders(boolean skip);
}
