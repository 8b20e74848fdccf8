package com.torvevia.publisher.document;

import com.crystaldecisions.sdk.plugin.desktop.common.IFormatInfos;

import java.util.List;

/**
 * Filter for one scope (1-based scope ID); processor data is an opaque slot handed back unchanged.
 */
public interface IScopeFilter
{
    /**
     * Starts at 1, while the job's scope list is indexed from 0.
     */
    int getScopeID();

    IFilterClause getRootClause();

    /**
     * Lets a processor keep its own per-scope state.
     */
    Object getProcessorData();

    void setProcessorData(Object data);

    List<DistributionUserInfo> getScopeUserInfos();

    IFormatInfos getScopeFormatInfos();
}
