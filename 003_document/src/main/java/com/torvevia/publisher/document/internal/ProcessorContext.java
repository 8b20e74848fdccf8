/*
 * Context handed to document processors: the info store, plugin files, plugin object and temp
 * directory are read through from the engine context. The logger, data bursting mode and dynamic
 * recipient flag are plain values that stay at their defaults until the caller sets them.
 */
package com.torvevia.publisher.document.internal;

import com.torvevia.publisher.document.IProcessorContext;
import com.torvevia.publisher.document.IProcessorEngineContext;
import com.torvevia.publisher.document.IPublicationDocumentProcessingLogger;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.util.List;

public class ProcessorContext implements IProcessorContext
{
  IProcessorEngineContext m_ectx = null;

  IPublicationDocumentProcessingLogger m_log = null;
  
  /**
   * Stays -1 until setDataBurstingMode is called, so a reader sees -1 if it was never set.
   */
  long m_DataBurstingMode = -1;
  
  boolean m_isDynamicRecipient = false;

  public ProcessorContext(IProcessorEngineContext ectx)
  {
    m_ectx = ectx;
  }

  public IInfoStore getInfoStore()
  {
    // A context built with a null engine context returns null from each of these four getters
    // instead of throwing.
    if (m_ectx == null) return null;
    return m_ectx.getInfoStore();
  }

  public List<String> getPluginFiles()
  {
    if (m_ectx == null) return null;
    return m_ectx.getPluginFiles();
  }

  public IInfoObject getPluginInfoObject()
  {
    if (m_ectx == null) return null;
    return m_ectx.getPluginInfoObject();
  }

  public String getTempDirectory()
  {
    if (m_ectx == null) return null;
    return m_ectx.getTempDirectory();
  }
  
  public void setLogger(IPublicationDocumentProcessingLogger log)
  {
    m_log = log;
  }

  /**
   * Null until setLogger is called.
   */
  public IPublicationDocumentProcessingLogger getLogger()
  {
    return m_log;
  }
  
  public void setDataBurstingMode(long dataBurstingMode)
  {
    m_DataBurstingMode = dataBurstingMode;
  }
  
  public long getDataBurstingMode()
  {
    return m_DataBurstingMode;
  }
  
  public void setIsDynamicRecipient(boolean isDynamicRecipient)
  {
    m_isDynamicRecipient = isDynamicRecipient;
  }
  
  public boolean isDynamicRecipient()
  {
    return m_isDynamicRecipient;
  }

}
