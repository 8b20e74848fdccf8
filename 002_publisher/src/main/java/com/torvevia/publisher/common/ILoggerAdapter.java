package com.torvevia.publisher.common;

/**
 * The admin log as handed to plug-ins through their contexts, next to the ILogger itself.
 */
public interface ILoggerAdapter
{
}
