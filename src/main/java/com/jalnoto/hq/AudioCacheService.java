/*
 * Keeps an in-memory map of cached audio downloads tied to a named cache file, and drives
 * background workers by intent: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver
 * read and write cache files, and AudioCacheUpdater records a finished download against a cache
 * file that is not the current one. Their results come back as local broadcasts to four inner
 * receivers, registered in onCreate, which update item state, the pending-download set and the
 * active-download count, then re-broadcast the result under AudioCache actions. A static
 * filename-to-map registry is shared by name with the workers. The service stays in the foreground
 * with a progress notification while downloads run, and when the count reaches zero it saves the
 * current cache if anything changed. savingFilename, loadingFilename and pendingFilename keep a
 * load of a file from starting while that same file is being saved.
 */
package com.jalnoto.hq;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	static int getDefaultCapacity()
	{
		return 1024;
	}
	
	/**
	 * Counts one active download per call and posts the shared foreground notification. The
	 * receivers decrement the count on each terminal download event and leave the foreground at
	 * zero, so every call must be matched by exactly one DOWNLOADED, CANCELLED or ERROR outcome.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloads++;
		
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Turns a deletion outcome reported by an AudioCacheMap into a DELETED broadcast, or into an
	 * ERROR broadcast whose localized message names the path. selectCache and the merge path
	 * attach it to every map they make current.
	 */
	private AudioCacheMap.DeleteResultListener mapListener = new AudioCacheMap.DeleteResultListener()
	{
		@Override
		public final void onDeleteResult(String uri, String path, boolean deleted)
		{
			if (deleted)
			{
				AudioCacheService.this.broadcastDeleted(uri, path);
			}
			else
			{
				AudioCacheService.this.broadcastError(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * Static, so it outlives any one service instance. It stays null until the first registration,
	 * so every reader checks for null. It is created as a ConcurrentHashMap because the registry
	 * is reached by filename from outside this class: startSaver, for example, registers a map and
	 * then passes only its filename to the saver.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;
	
	/**
	 * A null or empty filename is ignored. A null map removes that name's entry, so this method
	 * also unregisters.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			
			if (map != null)
			{
				cacheMaps.put(filename, map);
			}
			else
			{
				cacheMaps.remove(filename);
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, before anything has been registered, or for a name
	 * that has no map.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(filename);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Stores a "notfound_"+filename flag in private preferences named after this class.
	 * requestMergeAndDelete checks the flag, so a cache file that was already merged away or was
	 * reported missing is not requested again. Nothing in this class clears the flag.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putBoolean("notfound_".concat(filename), true);
					edit.apply();
				}
			}
		}
	}
	
	/**
	 * Returns false for an empty name, when the preferences cannot be obtained, or when the flag
	 * is absent.
	 */
	private static boolean isMarkedNotFound(Context context, String filename)
	{
		boolean notFound = false;
		
		if (filename != null && filename.length() > 0)
		{
			final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null)
			{
				notFound = prefs.getBoolean("notfound_".concat(filename), false);
			}
		}
		
		return notFound;
	}
	
	/**
	 * Map for currentFilename. selectCache and the merge-and-delete path replace it, and onDestroy
	 * sets it to null, which is why the accessors check for null. This initial map gets its status
	 * listener only in onCreate.
	 */
	private AudioCacheMap currentCacheMap = new AudioCacheMap(getDefaultCapacity(), this.mapListener);
	/**
	 * Stays empty until setCurrentFilename is called. An empty name marks the current map as
	 * unnamed, and the first name set afterwards tries to merge it into that name's map.
	 */
	private String currentFilename = "";
	/**
	 * File the saver is writing. startSaver refuses a second save of this name, and startLoader
	 * defers loading it. The saver receiver clears it, and so do onCreate and onDestroy.
	 */
	private String savingFilename;
	/**
	 * File the loader is reading. startLoader ignores a repeat request for it until a LOADED,
	 * CANCELLED, FILE_NOT_FOUND or ERROR event clears it.
	 */
	private String loadingFilename;
	/**
	 * Load that was deferred because its file was being saved. Each outcome in the saver receiver
	 * starts this load, then clears the field.
	 */
	private String pendingFilename = "";
	
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Runs on every item state change in the current map. It stamps lastChangeMillis, which
	 * hasChangedSinceSave compares against the last save, broadcasts STATUS_CHANGE and forwards
	 * the change to statusListener when one is set.
	 */
	private CacheStatusListener cacheItemListener = new CacheStatusListener()
	{
		@Override
		public final void onStatusChanged(String uri, CacheItem.CacheState state)
		{
			AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
			AudioCacheService.this.broadcastChange(uri, state);
			
			if (AudioCacheService.this.statusListener != null)
			{
				AudioCacheService.this.statusListener.onStatusChanged(uri, state);
			}
		}
	};
	
	/**
	 * Creates the set on first use. The receivers set it back to null when it empties, so every
	 * reader checks for null. Adding a uri that is already in the set changes nothing.
	 */
	private void addPendingDownload(String uri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}
	
	/**
	 * This accessor and the ones below delegate to the current map. When the map is null after
	 * onDestroy, they return false or an empty string, or do nothing.
	 */
	public final boolean containsItem(String uri)
	{
		boolean result = false;
		
		if (currentCacheMap != null)
		{
			result = currentCacheMap.contains(uri);
		}
		
		return result;
	}
	
	public final String getCacheDirectory()
	{
		String dir = "";
		
		if (currentCacheMap != null)
		{
			dir = currentCacheMap.getDirectory();
		}
		
		return dir;
	}
	
	/**
	 * Returns CacheItem.empty() rather than null when there is no current map.
	 */
	public final CacheItem getCacheItem(String uri)
	{
		if (currentCacheMap != null)
		{
			return currentCacheMap.getItem(uri);
		}
		else
		{
			return CacheItem.empty();
		}
	}
	
	public final String getItemPath(String uri)
	{
		String path = "";
		
		if (currentCacheMap != null)
		{
			path = currentCacheMap.getPath(uri);
		}
		
		return path;
	}
	
	public final boolean isCached(String uri)
	{
		boolean result = false;
		
		if (currentCacheMap != null)
		{
			result = currentCacheMap.isCached(uri);
		}
		
		return result;
	}
	
	/**
	 * Changes only the cached flag. State changes go through setItemStatus, which is what fires
	 * the status listener and marks the cache as changed.
	 */
	public final void setItemFlag(String uri, boolean isCached)
	{
		if (currentCacheMap != null)
		{
			currentCacheMap.setFlag(uri, isCached);
		}
	}
	
	public final void setItemSize(String uri, int size)
	{
		if (currentCacheMap != null)
		{
			currentCacheMap.setSize(uri, size);
		}
	}
	
	public final void setItemSizeAndStatus(String uri, int size, CacheItem.CacheState status)
	{
		if (currentCacheMap != null)
		{
			currentCacheMap.setSizeAndState(uri, size, status);
		}
	}
	
	public final void setItemStatus(String uri, CacheItem.CacheState status)
	{
		if (currentCacheMap != null)
		{
			currentCacheMap.setState(uri, status);
		}
	}
	
	/**
	 * Returns an empty string when there is no map. requestDownload assigns the temp path before
	 * it starts each download.
	 */
	public final String getItemTempPath(String uri)
	{
		String path = "";
		
		if (currentCacheMap != null)
		{
			path = currentCacheMap.getTempPath(uri);
		}
		
		return path;
	}
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Built once and reused, so the text and progress set on it by a PROGRESS event carry over
	 * into later builds. It uses the "audio_cache" channel, which onCreate creates on Android O
	 * and later. The notification is ongoing and alerts only once, so repeated progress updates do
	 * not alert again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);
		}
		
		return notificationBuilder;
	}
	
	/**
	 * Downloads started through startForegroundNotification that have not yet ended. It is clamped
	 * at zero, and reaching zero triggers a save and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Uris with a download in flight that this service knows about, added by requestDownload and
	 * by DOWNLOADING events. A repeat request for a pending uri is answered without starting
	 * another download.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Time of the latest item state change or merge, compared against lastSaveMillis.
	 */
	private long lastChangeMillis;
	/**
	 * Start time of the last save that finished, not its end time. It stays 0 until the first
	 * SAVED event arrives.
	 */
	private long lastSaveMillis;
	/** When the save in progress (savingFilename) was started. */
	private long saveStartMillis;
	private CacheStatusListener statusListener;
	
	/**
	 * Both stamps start at 0, so this is false until the first change. Example: a save starts at
	 * 900, an item changes at 1000, and the save then finishes; lastSaveMillis becomes 900, and
	 * 1000 > 900 keeps the cache dirty.
	 */
	private boolean hasChangedSinceSave()
	{
		return lastChangeMillis > lastSaveMillis;
	}
	
	/**
	 * Registers the outgoing map under its own name before saving it, so the map stays reachable
	 * after currentCacheMap moves on. A later switch back to that name then reuses the map instead
	 * of loading the file again.
	 */
	private void persistCurrentCache()
	{
		registerCacheMap(this.currentFilename, this.currentCacheMap);
		this.saveCache(this.currentFilename);
	}
	
	/**
	 * Saves the current cache under currentFilename only when a change came after the start of the
	 * last finished save.
	 */
	private void saveIfChanged()
	{
		if (this.hasChangedSinceSave())
		{
			this.saveCache(this.currentFilename);
		}
	}
	
	/**
	 * Ignores an empty name, a null map, or a name that is already being saved, so a second save
	 * request during a save is dropped rather than queued. The map is registered first because the
	 * intent carries only the filename. saveStartMillis later becomes lastSaveMillis when SAVED
	 * arrives.
	 */
	private void startSaver(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			
			registerCacheMap(filename, map);
			
			intent.putExtra(FILENAME_EXTRA, filename);
			
			this.savingFilename = filename;
			this.saveStartMillis = System.currentTimeMillis();
			
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/**
	 * With no map registered for the filename, an empty placeholder is registered at once and the
	 * file is loaded in the background; the LOADED handler calls back here when loading ends. A
	 * registered map takes over this service's listeners and, when mergeCurrent is true, first
	 * takes in the current map's entries.
	 */
	private void selectCache(String filename, boolean mergeCurrent)
	{
		final AudioCacheMap map = getCacheMap(filename);
		
		if (map == null)
		{
			// The placeholder collects status changes made while the file loads. The LOADED
			// handler merges it into the loaded map. mergeCurrent has no effect in this branch, so
			// the previous current map is replaced without being merged.
			this.currentCacheMap = new AudioCacheMap(getDefaultCapacity(), this.mapListener);
			this.currentCacheMap.statusListener = this.cacheItemListener;
			
			registerCacheMap(filename, this.currentCacheMap);
			
			this.startLoader(filename);
		}
		else
		{
			// Reattaches this service's listeners, so deletions and state changes in the reused
			// map are broadcast and stamp lastChangeMillis.
			map.deleteListener = this.mapListener;
			map.statusListener = this.cacheItemListener;
			
			// Skips merging a map into itself, which happens when the registry already holds the
			// current map under this name.
			if (mergeCurrent && this.currentCacheMap != null && map != this.currentCacheMap)
			{
				map.mergeFrom(this.currentCacheMap);
			}
			
			this.currentCacheMap = map;
		}
		
		this.currentFilename = filename;
	}
	
	/**
	 * An empty name is ignored, and a null name is not accepted because length() is called on it.
	 * Setting the same name again does nothing. If the current map is unnamed, it is merged into
	 * the new name's map, but only when a map is already registered under that name. Otherwise the
	 * current map is saved under its old name and the new cache is selected without merging. With
	 * no current map, as after onDestroy, the new cache is selected directly.
	 */
	public final void setCurrentFilename(String filename)
	{
		if (filename.length() > 0)
		{
			final boolean currentMapExists = this.currentCacheMap != null;
			
			if (currentMapExists)
			{
				if (filename.equals(this.currentFilename))
				{
					return;
				}
				
				if (this.currentFilename == null || this.currentFilename.length() <= 0)
				{
					this.selectCache(filename, true);
					return;
				}
				
				this.persistCurrentCache();
			}
			
			this.selectCache(filename, false);
		}
	}
	
	/**
	 * Always saves the current map, even when filename names a different cache. SAVE_CACHE can
	 * pass such a name.
	 */
	private void saveCache(String filename)
	{
		this.startSaver(filename, this.currentCacheMap);
	}
	
	final void startLoader(String filename)
	{
		// A file still being saved is loaded once its save ends.
		if (filename != null && filename.equals(this.savingFilename))
		{
			this.pendingFilename = filename;
			return;
		}
		
		// Skips empty names and a file already being loaded. The loader's LOADED event finishes
		// the switch in the loader receiver.
		if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename))
		{
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(FILENAME_EXTRA, filename);
			this.loadingFilename = filename;
			startService(intent);
			
			// Clears a deferred load of this same file, because it is now running.
			if (filename.equals(this.pendingFilename))
			{
				this.pendingFilename = "";
			}
		}
	}
	
	/**
	 * Asks the loader to read another cache file with the merge flag set. On LOADED, the receiver
	 * merges the current entries into that file's map, adopts the result under currentFilename,
	 * then deletes the other file. The current file and files marked not found are skipped, and a
	 * null name is not accepted.
	 */
	public final void requestMergeAndDelete(String filename)
	{
		if (filename.length() > 0 && !isMarkedNotFound(this, filename))
		{
			if (!filename.equals(this.currentFilename))
			{
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(FILENAME_EXTRA, filename);
				intent.putExtra(MERGE_AND_DELETE_EXTRA, true);
				startService(intent);
			}
		}
	}
	
	/**
	 * Returns true as soon as a cached entry is found, even while the file is still being deleted
	 * in the background; the outcome arrives as a DELETED or ERROR broadcast. A flagged entry
	 * whose file is already gone is only reset to NONE, with no broadcast. Returns false when
	 * caching is disabled, the uri is empty or the entry is not cached.
	 */
	public final boolean deleteFile(final String uri)
	{
		boolean result = false;
		
		if (this.currentCacheMap != null)
		{
			if (uri != null && uri.length() > 0 && CachePreferences.isCacheAllDownloads())
			{
				if (this.currentCacheMap.isCached(uri))
				{
					final String path = this.currentCacheMap.getPath(uri);
					if (path != null && path.length() > 0)
					{
						final File file = new File(path);
						if (file.exists())
						{
							// On success, the callback clears the flag and resets the state to
							// NONE, which fires the status listener and marks the cache as
							// changed, and then broadcasts DELETED. On failure, it only broadcasts
							// an error and leaves the entry flagged as cached.
							new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback()
							{
								@Override
								public final void onFinished(boolean deleted)
								{
									if (deleted)
									{
										AudioCacheService.this.currentCacheMap.setFlag(uri, false);
										AudioCacheService.this.currentCacheMap.setState(uri, CacheItem.CacheState.NONE);
										AudioCacheService.this.broadcastDeleted(uri, path);
									}
									else
									{
										AudioCacheService.this.broadcastError(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						}
						else
						{
							this.currentCacheMap.setFlag(uri, false);
							this.currentCacheMap.setState(uri, CacheItem.CacheState.NONE);
						}
					}
					// Also reached when the cached entry has no path, in which case nothing was
					// deleted.
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Plain request: no overwrite, no autoplay and no PendingIntent.
	 */
	public final boolean downloadFile(final String uri)
	{
		return this.requestDownload(uri, false, false, null);
	}
	
	final boolean isPendingDownload(String uri)
	{
		return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
	}
	
	/**
	 * Acts only on items in the QUEUED or DOWNLOADING state. It sends CANCEL to FileDownloader,
	 * tagged with the current cache filename and a timestamp. The item's state and the active
	 * count change only when the CANCELLED broadcast comes back.
	 */
	public final void cancelDownload(String uri)
	{
		if (this.currentCacheMap != null)
		{
			if (uri != null && uri.length() > 0)
			{
				final CacheItem.CacheState status = this.currentCacheMap.getState(uri);
				
				if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
				{
					final Intent intent = new Intent("com.jalnoto.hq.FileDownloader.action.CANCEL", null, getApplicationContext(),
							FileDownloader.class);

					intent.putExtra(FROM_URI_EXTRA, uri);
					intent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
					intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, this.currentFilename);

					startService(intent);
				}
			}
		}
	}
	
	public final boolean requestDownload(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent)
	{
		// A uri already pending returns true without starting another download or raising
		// activeDownloads.
		if (this.isPendingDownload(uri))
		{
			return true;
		}
		
		if (this.currentCacheMap != null)
		{
			if (uri != null && uri.length() > 0)
			{
				if (!overwrite)
				{
					// Without overwrite, a cached entry whose file still exists is not downloaded
					// again. Its state resets to NONE and an ALREADY_IN_CACHE broadcast is sent.
					// An entry that is flagged as cached but whose file is gone falls through to a
					// fresh download.
					if (this.currentCacheMap.isCached(uri))
					{
						final String path = this.currentCacheMap.getPath(uri);
						File file = new File(path);
						if (file.exists())
						{
							this.currentCacheMap.setState(uri, CacheItem.CacheState.NONE);
							this.broadcastAlreadyInCache(uri, path);
							
							return true;
						}
					}
				}
				
				// When the cache-all preference is off, nothing is queued and the call returns
				// false.
				if (CachePreferences.isCacheAllDownloads())
				{
					this.currentCacheMap.setState(uri, CacheItem.CacheState.QUEUED);
					
					// Makes sure the cache directory exists before the downloader writes into it.
					// The result of mkdirs is not checked.
					File dir = new File(this.currentCacheMap.getDirectory());
					dir.mkdirs();
					
					this.currentCacheMap.setTempPath(uri, this.currentCacheMap.createTempPath(uri));
					
					final Intent intent = new Intent(this, FileDownloader.class);
					
					intent.putExtra(FROM_URI_EXTRA, uri);
					// TO_PATH is the final cache path. The temp path set just above is kept in the
					// map entry.
					intent.putExtra(TO_PATH_EXTRA, this.currentCacheMap.getPath(uri));
					intent.putExtra(ACCEPT_HEADER_EXTRA, "audio/*");
					intent.putExtra(AUTOPLAY_EXTRA, autoplay);
					if (autoplayPendingIntent != null)
					{
						intent.putExtra(AUTOPLAY_INTENT_EXTRA, autoplayPendingIntent);
					}
					intent.putExtra(OVERWRITE_EXTRA, false);
					// Tags the download with this cache's filename. FileDownloaderReceiver
					// compares the tag with currentFilename to tell current-cache events from
					// those of other caches.
					intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, this.currentFilename);
					intent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
					
					// Tells the downloader to reject an HTML response, such as an error page
					// served in place of audio.
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					
					intent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA, unacceptableMimeTypes);
					
					// Only a download that is started is counted; the early returns above count none.
					startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
					startService(intent);
					
					// Added after the download has started. Example: requesting "u" twice gives
					// QUEUED, activeDownloads 1 and pending {u} on the first call; the second call
					// returns true at the pending check.
					this.addPendingDownload(uri);
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Extra keys shared with the workers and with listeners of the broadcasts. A receiver reads an
	 * extra only if the sender used the same key string.
	 */
	private static final String FROM_URI_EXTRA = "com.jalnoto.hq.extra.FROM_URI";
	private static final String TO_PATH_EXTRA = "com.jalnoto.hq.extra.TO_PATH";
	private static final String OVERWRITE_EXTRA = "com.jalnoto.hq.extra.OVERWRITE";
	private static final String AUTOPLAY_EXTRA = "com.jalnoto.hq.extra.AUTOPLAY";
	private static final String AUTOPLAY_INTENT_EXTRA = "com.jalnoto.hq.extra.AUTOPLAY_INTENT";
	private static final String TIMESTAMP_EXTRA = "com.jalnoto.hq.extra.TIMESTAMP";
	private static final String ACCEPT_HEADER_EXTRA = "com.jalnoto.hq.extra.ACCEPT_HEADER";
	public static final String AUDIO_CACHE_FILENAME_EXTRA = "com.jalnoto.hq.extra.AUDIO_CACHE_FILENAME";
	private static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.jalnoto.hq.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String FILENAME_EXTRA = "com.jalnoto.hq.extra.FILENAME";
	private static final String FILE_EXTRA = "com.jalnoto.hq.extra.FILE";
	private static final String MERGE_AND_DELETE_EXTRA = "com.jalnoto.hq.extra.MERGE_AND_DELETE";
	private static final String ONLY_IF_CHANGED_EXTRA = "com.jalnoto.hq.extra.ONLY_IF_CHANGED";
	private static final String KEY_EXTRA = "com.jalnoto.hq.extra.KEY";
	private static final String PATH_EXTRA = "com.jalnoto.hq.extra.PATH";
	private static final String PROGRESS_BYTES_EXTRA = "com.jalnoto.hq.extra.PROGRESS_BYTES";
	private static final String TOTAL_BYTES_EXTRA = "com.jalnoto.hq.extra.TOTAL_BYTES";
	
	/**
	 * This broadcast helper and those below send through LocalBroadcastManager, so the broadcasts
	 * stay inside the app process. Each carries CATEGORY_DEFAULT, and the filters in onCreate
	 * require that category for events from the workers.
	 */
	final void broadcastDownloaded(String uri, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.jalnoto.hq.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI_EXTRA, uri);
		intent.putExtra(TO_PATH_EXTRA, path);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String uri, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.jalnoto.hq.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI_EXTRA, uri);
		intent.putExtra(TO_PATH_EXTRA, path);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String uri, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.jalnoto.hq.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI_EXTRA, uri);
		intent.putExtra(TO_PATH_EXTRA, path);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.jalnoto.hq.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.jalnoto.hq.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	private static final String ERROR_MESSAGE_EXTRA = "com.jalnoto.hq.extra.ERROR_MESSAGE";
	
	/**
	 * The uri travels in FILE_EXTRA, not FROM_URI_EXTRA, and the message in ERROR_MESSAGE_EXTRA.
	 */
	final void broadcastError(String uri, String message)
	{
		final Intent intent = new Intent();
		intent.setAction("com.jalnoto.hq.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ERROR_MESSAGE_EXTRA, message);
		intent.putExtra(FILE_EXTRA, uri);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent when no message is available. FILE is empty and there is no ERROR_MESSAGE extra, so
	 * listeners cannot tell which item failed.
	 */
	final void broadcastGenericError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.jalnoto.hq.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILE_EXTRA, "");
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	private static final String STATUS_EXTRA = "com.jalnoto.hq.extra.STATUS";
	
	/**
	 * The state is sent as its enum name string, for example "DOWNLOADING".
	 */
	private void broadcastChange(String uri, CacheItem.CacheState state)
	{
		final Intent intent = new Intent();
		intent.setAction("com.jalnoto.hq.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, state.name());
		intent.putExtra(FILE_EXTRA, uri);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Handles FileDownloader events. An event counts when its cache filename is currentFilename or
	 * when the current map already holds its uri. The branches are separate if statements, but
	 * each matches a different action, so only one branch runs per intent.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
			final boolean actionOnCurrentCache = filename != null && filename.equals(currentFilename);
			
			if ("com.jalnoto.hq.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String uri = intent.getStringExtra(FROM_URI_EXTRA);
				
				if (uri != null && uri.length() > 0)
				{
					if (actionOnCurrentCache || currentCacheMap.contains(uri))
					{
						final String path = intent.getStringExtra(TO_PATH_EXTRA);
						
						currentCacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
						// A DOWNLOADING event adds the uri to the pending set, so a later
						// requestDownload for it returns early. It does not raise activeDownloads.
						addPendingDownload(uri);
						
						final Intent broadcast = new Intent();
						broadcast.setAction("com.jalnoto.hq.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(FROM_URI_EXTRA, uri);
						broadcast.putExtra(TO_PATH_EXTRA, path);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			
			if ("com.jalnoto.hq.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String uri = intent.getStringExtra(FROM_URI_EXTRA);
				
				if (uri != null && uri.length() > 0)
				{
					if (actionOnCurrentCache || currentCacheMap.contains(uri))
					{
						final String path = intent.getStringExtra(TO_PATH_EXTRA);
						
						currentCacheMap.setFlag(uri, true);
						currentCacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
						
						if (intent.getBooleanExtra(AUTOPLAY_EXTRA, false))
						{
							PendingIntent playIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
							if (playIntent != null)
							{
								try
								{
									playIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{

								}
							}
						}
						
						// Decided before the uri is removed from the pending set, because removing
						// it first would make isPendingDownload false.
						boolean wasActive = actionOnCurrentCache || isPendingDownload(uri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						
						broadcastDownloaded(uri, path);
						
						if (wasActive)
						{
							// Each terminal event decrements the count once. Example: with two
							// downloads running, the first DOWNLOADED leaves 1 and the
							// notification stays. The second leaves 0, saves if changed and
							// removes the notification.
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					
					// Also runs when the uri is in the current map but the download was tagged
					// with another cache. In that case the current map is updated above and the
					// owning cache file is updated here.
					if (!actionOnCurrentCache)
					{
						final String path = intent.getStringExtra(TO_PATH_EXTRA);
						
						// Another cache file owns this download: hand it to the updater
						if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty())
						{
							final Intent update = new Intent("com.jalnoto.hq.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
									AudioCacheUpdater.class);
							
							// Copies all of the downloader's extras, including the autoplay ones,
							// so the updater's SAVED event can carry them back to
							// AudioCacheUpdaterReceiver.
							update.putExtras(intent.getExtras());
							update.putExtra(AUDIO_CACHE_FILENAME_EXTRA, filename);
							update.putExtra(KEY_EXTRA, uri);
							update.putExtra(PATH_EXTRA, path);
							
							ContextCompat.startForegroundService(AudioCacheService.this, update);
						}
					}
				}
			}
			
			// Updates the shared notification's text and progress bar, with no change to item
			// state or counts.
			if ("com.jalnoto.hq.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String uri = intent.getStringExtra(FROM_URI_EXTRA);
				
				if (uri != null && uri.length() > 0)
				{
					if (actionOnCurrentCache || currentCacheMap.contains(uri))
					{
						final long progressBytes = intent.getLongExtra(PROGRESS_BYTES_EXTRA, 0L);
						final long totalBytes = intent.getLongExtra(TOTAL_BYTES_EXTRA, 0L);
						final String path = intent.getStringExtra(TO_PATH_EXTRA);

						String description = "";

						if (path != null)
						{
							// File name after the last '/' or, failing that, the last '\'
							int pos = path.lastIndexOf('/');
							if (pos < 0)
							{
								pos = path.lastIndexOf('\\');
							}

							// Examples: "/data/a/song.mp3" becomes "song.mp3", "C:\\b\\x.mp3"
							// becomes "x.mp3", and "track" is used as it is.
							if (pos >= 0)
							{
								description = path.substring(pos + 1);
							}
							else
							{
								description = path;
							}
						}
						
						// The byte counts are narrowed to int for setProgress. A missing
						// TOTAL_BYTES extra gives a maximum of 0.
						final Notification notification = getNotificationBuilder().setContentText(description)
								.setProgress((int) totalBytes, (int) progressBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			
			if ("com.jalnoto.hq.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String uri = intent.getStringExtra(FROM_URI_EXTRA);
				
				if (uri != null && uri.length() > 0)
				{
					if (actionOnCurrentCache || currentCacheMap.contains(uri))
					{
						// The CANCELLED state is set for any matching uri, but the count drops
						// only for downloads this service was tracking.
						currentCacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
						
						final boolean wasActive = actionOnCurrentCache || isPendingDownload(uri);
						
						if (wasActive)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			
			if ("com.jalnoto.hq.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String uri = intent.getStringExtra(FROM_URI_EXTRA);
				
				if (uri != null && uri.length() > 0)
				{
					if (actionOnCurrentCache || currentCacheMap.contains(uri))
					{
						// The ERROR state is recorded first. The downloader's message is passed on
						// when present; otherwise a generic error is sent.
						currentCacheMap.setState(uri, CacheItem.CacheState.ERROR);
						
						final String message = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
						if (message != null && message.length() > 0)
						{
							broadcastError(uri, message);
						}
						else
						{
							broadcastGenericError();
						}
						
						final boolean wasActive = actionOnCurrentCache || isPendingDownload(uri);
						
						if (wasActive)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles the updater's outcomes when a download is recorded into a cache file other than the
	 * current one. The count and the pending set change only for keys that are still pending. A
	 * non-pending key still gets a DOWNLOADED broadcast on SAVED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.jalnoto.hq.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra(KEY_EXTRA);
				if (key != null && key.length() > 0)
				{
					final String path = intent.getStringExtra(PATH_EXTRA);
					
					// The autoplay intent is fired here, after the owning cache file has recorded
					// the download. A PendingIntent that was already cancelled is skipped.
					if (intent.getBooleanExtra(AUTOPLAY_EXTRA, false))
					{
						PendingIntent playIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
						if (playIntent != null)
						{
							try
							{
								playIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{

							}
						}
					}
					
					if (AudioCacheService.this.isPendingDownload(key))
					{
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(key);
							
							if (AudioCacheService.this.pendingDownloads.isEmpty())
							{
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						
						AudioCacheService.this.broadcastDownloaded(key, path);
						
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
					else
					{
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.jalnoto.hq.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra(KEY_EXTRA);
				if (key != null && key.length() > 0)
				{
					if (AudioCacheService.this.isPendingDownload(key))
					{
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(key);
							
							if (AudioCacheService.this.pendingDownloads.isEmpty())
							{
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
			else if ("com.jalnoto.hq.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra(KEY_EXTRA);
				if (key != null && key.length() > 0)
				{
					if (AudioCacheService.this.isPendingDownload(key))
					{
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(key);
							
							if (AudioCacheService.this.pendingDownloads.isEmpty())
							{
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles saver outcomes. Events for any file other than savingFilename are ignored. Every
	 * outcome clears savingFilename, so the next save can start, and then starts a load that was
	 * deferred during the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.jalnoto.hq.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
				{
					// The save is stamped with the time it started, so a status change made while
					// the saver was writing still counts as unsaved.
					AudioCacheService.this.lastSaveMillis = AudioCacheService.this.saveStartMillis;
					
					final Intent broadcast = new Intent();
					broadcast.setAction("com.jalnoto.hq.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FILENAME_EXTRA, filename);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
					
					AudioCacheService.this.savingFilename = "";
					
					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
					{
						// startLoader clears pendingFilename itself when it starts the load.
						// Clearing the field again here also drops the deferred name when
						// startLoader skips it because that file is already loading.
						AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
			
			if ("com.jalnoto.hq.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
				{
					broadcastCancelled(filename);
					
					AudioCacheService.this.savingFilename = "";
					
					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
					{
						AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
			
			if ("com.jalnoto.hq.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
				{
					broadcastGenericError();
					
					AudioCacheService.this.savingFilename = "";
					
					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
					{
						AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles loader outcomes. With the merge flag, LOADED folds the current entries into the
	 * loaded map, which then takes currentFilename. Without it, LOADED finishes a cache switch
	 * started by selectCache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.jalnoto.hq.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false))
					{
						boolean merged = false;
						
						if (filename != null && filename.length() > 0)
						{
							// Merging the current file into itself is skipped. A name with no
							// registered map merges nothing, and then nothing is broadcast.
							if (!filename.equals(currentFilename))
							{
								final AudioCacheMap map = getCacheMap(filename);
								if (map != null)
								{
									map.deleteListener = mapListener;
									map.statusListener = cacheItemListener;
									
									if (map != currentCacheMap && currentCacheMap != null)
									{
										map.mergeFrom(currentCacheMap);
									}
									
									currentCacheMap = map;
									
									// The loaded map is registered under the current name, so from
									// here on it is the current cache. The source file is then
									// deleted from the app's private files directory, marked not
									// found and removed from the registry, which keeps the merge
									// from repeating.
									registerCacheMap(currentFilename, currentCacheMap);
									
									// The merged cache file is no longer needed
									final File file = getFileStreamPath(filename);
									final String path = file.getAbsolutePath();
									
									if (file.exists())
									{
										new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback()
										{
											@Override
											public final void onFinished(boolean deleted)
											{
												
											}
										}).execute(path);
									}
									
									markNotFound(AudioCacheService.this, filename);
									
									if (cacheMaps != null)
									{
										cacheMaps.remove(filename);
									}
									
									merged = true;
								}
							}
						}
						
						if (merged)
						{
							// Marks the cache as changed, so the next saveIfChanged writes the
							// merged entries under currentFilename.
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// Only a load of the file that is still current is adopted. A load that
						// finishes after another switch does not replace currentCacheMap.
						if (filename.equals(AudioCacheService.this.currentFilename))
						{
							// With mergeCurrent true, entries gathered in the placeholder map
							// while the file was loading are merged into the loaded map.
							AudioCacheService.this.selectCache(filename, true);
							
							if (filename.equals(AudioCacheService.this.pendingFilename))
							{
								AudioCacheService.this.pendingFilename = "";
							}
							
							AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
							
							AudioCacheService.this.broadcastLoaded(filename);
						}
						
						// Cleared whether or not the load was adopted, so the same file can be
						// loaded again later.
						if (filename.equals(AudioCacheService.this.loadingFilename))
						{
							AudioCacheService.this.loadingFilename = "";
						}
					}
				}
			}
			
			if ("com.jalnoto.hq.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					
					AudioCacheService.this.loadingFilename = "";
				}
			}
			
			if ("com.jalnoto.hq.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				
				// For a merge request, the file is only marked not found, so requestMergeAndDelete
				// skips it afterwards. For an ordinary load of the file in progress, a generic
				// error is sent and the placeholder map stays current.
				if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
				{
					AudioCacheService.this.broadcastGenericError();
					
					AudioCacheService.this.loadingFilename = "";
				}
			}
			
			if ("com.jalnoto.hq.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				
				boolean merge = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);
				// Errors on merge requests are not reported. Only the load in progress sends a
				// generic error.
				if (!merge)
				{
					if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
					{
						AudioCacheService.this.broadcastGenericError();
						
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Hands clients a binder around this service, through which they reach the
		// AudioCacheControl methods.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// The channel exists only on Android O and later. It has low importance, is hidden on the
		// lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// Replaces a missing or EMPTY_MAP initial map, then attaches the status listener, which
		// the field initializer does not set.
		if (this.currentCacheMap == null || this.currentCacheMap == AudioCacheMap.EMPTY_MAP)
		{
			this.currentCacheMap = new AudioCacheMap(getDefaultCapacity(), this.mapListener);
		}
		this.currentCacheMap.statusListener = this.cacheItemListener;
		
		// Each receiver is registered only while its field is null, and its work-in-progress name
		// is reset with it. onDestroy unregisters the receivers and sets the fields back to null.
		if (this.downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalnoto.hq.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.jalnoto.hq.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.jalnoto.hq.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.jalnoto.hq.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.jalnoto.hq.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.downloaderReceiver = new FileDownloaderReceiver();
			this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
		}
		
		if (this.saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalnoto.hq.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.jalnoto.hq.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.jalnoto.hq.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.saverReceiver = new AudioCacheSaverReceiver();
			this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
			
			this.savingFilename = "";
		}
		
		if (this.loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalnoto.hq.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.jalnoto.hq.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.jalnoto.hq.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.jalnoto.hq.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.loaderReceiver = new AudioCacheLoaderReceiver();
			this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
			
			this.loadingFilename = "";
		}
		
		if (this.updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalnoto.hq.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.jalnoto.hq.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.jalnoto.hq.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are removed first so that no worker event reaches a map that is being torn
		// down. After that, a last save starts if anything changed.
		if (this.downloaderReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		
		if (this.saverReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			
			this.savingFilename = "";
		}
		
		if (this.loaderReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			
			this.loadingFilename = "";
		}
		
		if (this.updaterReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		
		this.saveIfChanged();
		
		// Detaches the listeners and drops the map. AudioCacheControl calls made after this find
		// no map and do nothing or return empty results.
		if (this.currentCacheMap != null)
		{
			this.currentCacheMap.statusListener = null;
			this.currentCacheMap.deleteListener = null;
		}
		this.currentCacheMap = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	/**
	 * Dispatches on the intent's action. The intent and its action are dereferenced without a null
	 * check. START_NOT_STICKY keeps the system from recreating the service with a null intent
	 * after it has been killed. START and SET_ITEM do nothing beyond starting the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		
		if (action.equals("com.jalnoto.hq.AudioCache.action.START")) 
		{
			
		}
		else if (action.equals("com.jalnoto.hq.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			
			// A missing or empty name falls back to currentFilename. saveCache always writes the
			// current map.
			if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
			{
				filename = this.currentFilename;
			}
			
			boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false);
			// With ONLY_IF_CHANGED, the save is skipped unless there was a change after the last
			// save started. Example: lastChangeMillis 0 and lastSaveMillis 0 means no save.
			if (!onlyIfChanged || this.hasChangedSinceSave())
			{
				this.saveCache(filename);
			}
		}
		else if (action.equals("com.jalnoto.hq.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			
			// The same fallback as SAVE_CACHE. startLoader then defers the load if the file is
			// being saved, or skips it if it is already loading.
			if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
			{
				filename = this.currentFilename;
			}
			
			this.startLoader(filename);
		}
		else if (action.equals("com.jalnoto.hq.AudioCache.action.SET_ITEM"))
		{
			
		}
		else if (action.equals("com.jalnoto.hq.AudioCache.action.DOWNLOAD"))
		{
			final String uri = intent.getStringExtra(FROM_URI_EXTRA);
			final boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, false);
			final boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
			this.requestDownload(uri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.jalnoto.hq.AudioCache.action.DELETE"))
		{
			final String uri = intent.getStringExtra(FROM_URI_EXTRA);
			this.deleteFile(uri);
		}
		
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}
	
	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}
}
