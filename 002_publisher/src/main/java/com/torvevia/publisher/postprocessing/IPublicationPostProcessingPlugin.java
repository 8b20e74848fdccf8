/*
 * Defines a plugin that handles a post-processing context, returning info objects, and reports its
 * target destinations.
 */
package com.torvevia.publisher.postprocessing;

import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

import java.util.Collection;

public interface IPublicationPostProcessingPlugin
{
    IInfoObjects handle( IPublicationPostProcessingContext context ) throws Exception;
    Collection getTargetDestinations( ) throws Exception;
}
