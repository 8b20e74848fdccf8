package com.torvevia.publisher.distribution;

/**
 * This plugin is called after distribution of a scope has completed successfully. This is opportunity for post-processing of output and/or cleanup.<br>
 */
public interface IDistributionCompletePlugin {
  /**
   * Called after distribution of a scope is completed successfully
   * 
   * @param context
   *            is the context of the unburst job
   * @return Returns true if successful.
   */
  boolean onDistributionComplete(IDistributionCompleteContext context);
}
