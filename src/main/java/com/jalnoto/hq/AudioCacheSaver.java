/*
 * Saves one cache index per intent on IntentService's worker thread. Intents are handled one at a
 * time, so two saves never overlap. The request intent names the index, the map comes from
 * AudioCacheService's registry, and the outcome goes back through a local broadcast.
 */
package com.jalnoto.hq;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under FILENAME to the index file of
 * that name, then broadcasts SAVED, or ERROR when there is no such map or it cannot be written.
 * Started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String FILENAME_EXTRA = "com.jalnoto.hq.extra.FILENAME";
	
	/**
	 * A fixed id from the name's hash, so every intent reuses one notification.
	 */
	private static final int NOTIFICATION_ID = "AudioCacheSaver".hashCode();
	
	private LocalBroadcastManager broadcastManager;
	
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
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
		// Called for every intent before the work, on the channel id "audio_cache".
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(getString(R.string.audio_manager_notification_channel)).setOnlyAlertOnce(true).build());
		
		final String filename = intent.getStringExtra(FILENAME_EXTRA);
		// Null when no map is registered under that name, which leads to the ERROR broadcast.
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Stays ERROR unless the save below completes without an IOException.
		String action = "com.jalnoto.hq.AudioCacheSaver.broadcast.ERROR";
		
		if (map != null)
		{
			try
			{
				map.save(this, filename);
				action = "com.jalnoto.hq.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		final Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies all of the request's extras, the filename included, so receivers can tell which
		// index the result is for.
		broadcast.putExtras(intent);
		this.broadcastManager.sendBroadcast(broadcast);
	}
}
