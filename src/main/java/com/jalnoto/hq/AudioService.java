package com.jalnoto.hq;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a Playlist with MediaPlayer. Activities bind to it (action START) to read its
 * state and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions.
 */
public class AudioService extends Service
{
	public enum PlaybackState
	{
		Preparing, Stopped, Playing, Paused
	}

	/** Offset in ms at which the next PLAY starts its track. */
	public int startPosition;

	/** Track index the next PLAY starts at when it names none. */
	public int startIndex = -1;

	/** Retries left for a track that failed to prepare. */
	public int retryCount;

	public static void onPlaylistLoaded(Playlist playlist)
	{
	}

	public static void onPlaylistExpanded(Playlist playlist)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	public void setAutoResume(boolean autoResume) {}
	public void setStartPaused(boolean startPaused) {}
	public void setShouldPlay(boolean shouldPlay) {}
	public PlaybackState getPlaybackState() { return PlaybackState.Stopped; }
	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) {}
	public int getCurrentPosition() { return -1; }
	public int getDuration() { return -1; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean isPreparing() { return false; }
	public boolean isStreaming() { return false; }
	public boolean hasActiveTrack() { return false; }
	public AudioItem getCurrentItem() { return null; }
	public String getNowPlayingText() { return ""; }
	public void seekTo(int ms) {}
	public void setRepeatMode(Playlist.RepeatMode mode) {}
	public Playlist.RepeatMode getRepeatMode() { return null; }
	public Playlist.ShuffleMode getShuffleMode() { return null; }
	public String getPlayAction() { return "com.jalnoto.hq.audio.action.PLAY"; }
	public String getPauseAction() { return "com.jalnoto.hq.audio.action.PAUSE"; }
	public String getStopAction() { return "com.jalnoto.hq.audio.action.STOP"; }
	public String getPreviousAction() { return "com.jalnoto.hq.audio.action.PREVIOUS"; }
	public String getNextAction() { return "com.jalnoto.hq.audio.action.NEXT"; }
}
