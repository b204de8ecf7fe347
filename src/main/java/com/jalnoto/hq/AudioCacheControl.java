package com.jalnoto.hq;

/**
 * The audio cache as the screens see it. Implemented by AudioCacheService.
 */
public interface AudioCacheControl
{
}
