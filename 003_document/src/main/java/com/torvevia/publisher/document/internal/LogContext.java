/*
 * Pairs a message code with its format arguments, for LocalizeHelper.localize to turn into text.
 */
package com.torvevia.publisher.document.internal;

public class LogContext
{
  public String code;
  public Object[] params;

  public LogContext(String code, Object[] params)
  {
    this.code = code;
    this.params = params;
  }
}
