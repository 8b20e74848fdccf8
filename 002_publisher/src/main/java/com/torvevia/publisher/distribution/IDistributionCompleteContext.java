package com.torvevia.publisher.distribution;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.publisher.common.ILoggerAdapter;
import com.torvevia.publisher.common.IScopeFilter;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.util.List;

/**
 * An interface to get context information about the distribution being completed. <br>
 */
public interface IDistributionCompleteContext {
  /**
   * Get {@link com.crystaldecisions.sdk.occa.infostore.IInfoStore}.
   * 
   * @return the {@link com.crystaldecisions.sdk.occa.infostore.IInfoStore} object
   */
  IInfoStore getInfoStore();

  /**
   * Get {@link IPublication}.
   * 
   * @return the {@link IPublication} object
   */
  IPublication getPublication();

  /**
   * Get {@link IScopeBatch} for the unburst job.
   * 
   * @return the {@link IScopeBatch} object
   */
  IScopeBatch getScopeBatch();

  /**
   * Options to be applied to distribution. Options are in the form of a semi-colon separated list of name=value pairs. e.g U2Ddevice=opt1=val1;[opt=val];...
   * 
   * @return the options as a string, null if none
   */
  String getOptions();

  /**
   * Set options to be applied to distribution results. Options will be applied to the destination results in order. This method can be called only once.
   * 
   * @param options
   *            the options Options are in the form of a semi-colon separated list of name=value pairs. e.g U2Ddevice=opt1=val1;[opt=val];...
   */
  void setOptions(String options);

  /**
   * Get Logger object.
   * 
   * @return the {@link com.torvevia.foundation.logging.ILogger} object
   */
  ILogger getAdminLog();

  /**
   * Get all scope filters in the distribution context.
   * 
   * @param scope
   *            the scope object
   * @return list of {@link IScopeFilter}
   * @throws PublishingException
   */
  List<IScopeFilter> getScopeFilters(IInfoObject scope) throws PublishingException;

  /**
   * returns an ILoggerAdapter
   */
  ILoggerAdapter getAdminLogAdapter();

}
