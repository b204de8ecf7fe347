/*
 * Handles each request on the IntentService worker thread, one at a time. It checks the action and
 * extras, then updates one record through the map that AudioCacheService's registry shares, so
 * later readers of that file name see the change without reloading. It then writes the file and
 * always answers with exactly one local broadcast, whether the work succeeded or not.
 */
package com.jalnoto.hq;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as cached and DOWNLOADED in the cache file AUDIO_CACHE_FILENAME, which
 * is not the one AudioCacheService has open. The file's registered map is used, else the file is
 * loaded (a missing file starts an empty map) and its map registered; then the file is written.
 * Broadcasts SAVED or ERROR carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * Started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String KEY_EXTRA = "com.jalnoto.hq.extra.KEY";
	
	/**
	 * String.hashCode is fixed for a given string, so the id is the same on every run.
	 */
	private static final int NOTIFICATION_ID = "AudioCacheUpdater".hashCode();
	
	private LocalBroadcastManager broadcastManager;
	
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The service goes to the foreground for every request, before any file work starts.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(getString(R.string.audio_manager_notification_channel)).setOnlyAlertOnce(true).build());
		
		final String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
		final String key = intent.getStringExtra(KEY_EXTRA);
		// ERROR is the default, so an unknown action, an empty extra or a caught IOException all
		// still get an ERROR reply; only a completed save switches it to SAVED.
		String action = "com.jalnoto.hq.AudioCacheUpdater.broadcast.ERROR";
		
		if ("com.jalnoto.hq.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) && filename != null && filename.length() > 0
				&& key != null && key.length() > 0)
		{
			try
			{
				// A null result means no map is registered for this file name yet, and one is
				// built here.
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null)
				{
					map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
					try
					{
						map.load(this, filename, null);
					}
					catch (FileNotFoundException e)
					{
						// A file not written yet starts empty.
					}
					// The map is registered even when the file was missing, so the next request
					// reuses this same instance.
					AudioCacheService.registerCacheMap(filename, map);
				}
				
				// If save then throws, the registered map still holds these changes while the
				// reply is ERROR.
				map.setFlag(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				map.save(this, filename);
				action = "com.jalnoto.hq.AudioCacheUpdater.broadcast.SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		final Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied back, so a receiver can match the reply to its request by
		// KEY or PATH.
		broadcast.putExtras(intent);
		this.broadcastManager.sendBroadcast(broadcast);
	}
}
