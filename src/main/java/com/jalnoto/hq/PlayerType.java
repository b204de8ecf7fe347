/*
 * An enum with one constant, STREAM, for network playback.
 */
package com.jalnoto.hq;

/**
 * How audio reaches the player. Podcasts and streams are both played from the network.
 */
public enum PlayerType
{
	STREAM
}
