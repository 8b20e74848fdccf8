/* Stand-in for the platform's repository client API: one format asked of a destination. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.plugin.desktop.common.IFormatInfos;

public interface IDestinationFormat
{
    int getSourceDocumentID();

    IFormatInfos getFormatInfos();
}
