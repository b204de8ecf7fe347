/*
 * Keeps the records in an access-ordered LinkedHashMap guarded by the instance lock. Every read by
 * uri counts as a use, so reads as well as writes decide which record is evicted. Setters create a
 * record on first use, file name included, while getters return defaults for unknown uris and
 * create nothing. save writes eldest first and load puts lines in file order, so the eviction
 * order survives a restart.
 */
package com.jalnoto.hq;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per track uri. The files live in getDirectory(), under names made
 * from their uris. At most capacity records are kept; adding one more drops the record used
 * longest ago and deletes its cached file, which deleteListener hears of.
 *
 * The index file, in the app's files directory, holds one line per record:
 * uri TAB file name TAB cached TAB state TAB size.
 *
 * All methods may be called from any thread.
 */
public class AudioCacheMap
{
	/**
	 * Told of each cached file deleted by eviction, with the result of File.delete().
	 */
	public interface DeleteResultListener
	{
		void onDeleteResult(String uri, String path, boolean deleted);
	}
	
	/**
	 * Capacity 0 drops every record as soon as it is added, so setters leave nothing behind.
	 * Loading or merging into it evicts each record at once, which deletes each cached file.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);
	
	public DeleteResultListener deleteListener;
	public CacheStatusListener statusListener;
	
	/**
	 * Guarded by this map's lock in every method that touches it.
	 */
	private final Map<String, CacheItem> items;
	
	public AudioCacheMap(final int capacity, DeleteResultListener deleteListener)
	{
		this.deleteListener = deleteListener;
		// The third argument true orders iteration least recently used first. get and put count as
		// a use, but containsKey and iteration do not.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Checked after each put. For example, with capacity 2 holding a then b,
				// getItem(a) and then setFlag(c) evict b.
				if (size() > capacity)
				{
					// Runs inside put, so it holds this map's lock, and deleteListener is called
					// under that lock.
					AudioCacheMap.this.deleteFile(eldest.getKey(), eldest.getValue());
					return true;
				}
				return false;
			}
		};
	}
	
	private void deleteFile(String uri, CacheItem item)
	{
		final File file = new File(getDirectory(), item.fileName);
		// A record never marked cached, or whose file is already gone, is dropped without a delete
		// or a callback.
		if (item.cached && file.exists())
		{
			final boolean deleted = file.delete();
			if (this.deleteListener != null)
			{
				this.deleteListener.onDeleteResult(uri, file.getPath(), deleted);
			}
		}
	}
	
	/**
	 * The app's cache directory: Android points java.io.tmpdir at it when the app starts.
	 */
	public String getDirectory()
	{
		// The audio_cache subdirectory is not created here.
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}
	
	/**
	 * The cache file name for a uri: a hash of the whole uri, then the last part of its path.
	 */
	static String makeFileName(String uri)
	{
		String name = uri.replaceFirst("[?#].*$", "");
		// Keeps what follows the last slash and turns every other character into '_', giving
		// "My_Song.mp3". A uri ending in '/' leaves an empty name.
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// The hash covers the full uri, query included, so uris that differ only in their query
		// get different files.
		return Integer.toHexString(uri.hashCode()) + "_" + name;
	}
	
	/**
	 * The record for uri, made when there is none.
	 */
	private CacheItem obtain(String uri)
	{
		// get counts as a use, and a new record is put at the newest end, which may evict the
		// eldest.
		CacheItem item = this.items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			item.fileName = makeFileName(uri);
			this.items.put(uri, item);
		}
		return item;
	}
	
	public synchronized boolean contains(String uri)
	{
		// containsKey does not count as a use, so a membership check leaves the eviction order
		// alone.
		return this.items.containsKey(uri);
	}
	
	/**
	 * A copy of the record, or CacheItem.empty() when there is none.
	 */
	public synchronized CacheItem getItem(String uri)
	{
		final CacheItem item = this.items.get(uri);
		// An unknown uri gets CacheItem.empty(), and no record is made.
		return item != null ? item.copy() : CacheItem.empty();
	}
	
	/**
	 * key is a uri of this map or the name of a file in the cache directory.
	 */
	public synchronized String getPath(String key)
	{
		final CacheItem item = this.items.get(key);
		// A key with no record is used as the file name itself.
		return new File(getDirectory(), item != null ? item.fileName : key).getPath();
	}
	
	public synchronized boolean isCached(String uri)
	{
		final CacheItem item = this.items.get(uri);
		return item != null && item.cached;
	}
	
	public synchronized void setFlag(String uri, boolean cached)
	{
		// Creates the record when it is missing, so flagging a new uri can evict the eldest.
		obtain(uri).cached = cached;
	}
	
	public synchronized void setSize(String uri, int size)
	{
		obtain(uri).size = size;
	}
	
	public void setSizeAndState(String uri, int size, CacheItem.CacheState state)
	{
		// Size and state are set under two separate lock holds, so another thread may see the new
		// size with the old state in between.
		synchronized (this)
		{
			obtain(uri).size = size;
		}
		setState(uri, state);
	}
	
	/**
	 * statusListener hears of every state set, changed or not.
	 */
	public void setState(String uri, CacheItem.CacheState state)
	{
		synchronized (this)
		{
			obtain(uri).state = state;
		}
		
		// Read once into a local, so the field cannot turn null between the check and the call.
		// The call runs without the lock, so listener work does not hold other threads off the
		// map.
		final CacheStatusListener listener = this.statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(uri, state);
		}
	}
	
	public synchronized CacheItem.CacheState getState(String uri)
	{
		final CacheItem item = this.items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}
	
	public synchronized String getTempPath(String uri)
	{
		final CacheItem item = this.items.get(uri);
		// An empty string, not null, when the uri is unknown.
		return item != null ? item.tempPath : "";
	}
	
	/**
	 * Where a download of uri is written until it is complete: its cache path plus ".part".
	 */
	public synchronized String createTempPath(String uri)
	{
		// For example, a record with fileName "abc_x.mp3" gives the cache directory path plus
		// "abc_x.mp3.part". Nothing is stored, since setTempPath does that.
		return getPath(uri) + ".part";
	}
	
	public synchronized void setTempPath(String uri, String path)
	{
		obtain(uri).tempPath = path;
	}
	
	/**
	 * Copies every record of other into this map; other's records replace those of the same uri.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		// Copies are taken under other's lock and put under this one, never holding both at once,
		// so two maps merging into each other cannot deadlock.
		final Map<String, CacheItem> copies = new LinkedHashMap<>();
		
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		
		synchronized (this)
		{
			// Puts in other's order, eldest first, so merged records become the newest here and
			// may evict this map's older ones.
			this.items.putAll(copies);
		}
	}
	
	/**
	 * Reads the index file fileName from the app's files directory. Throws FileNotFoundException
	 * when there is none; stops reading when token is cancelled.
	 */
	public void load(Context context, String fileName, CancelToken token) throws IOException
	{
		// openFileInput reads from the app's private files directory, and try-with-resources
		// closes the reader on every exit.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)))
		{
			String line;
			// Cancellation is checked before each line, and the records read so far stay in the
			// map.
			while ((token == null || !token.isCancelled()) && (line = reader.readLine()) != null)
			{
				// Each line needs five tab-separated fields. A shorter line throws
				// ArrayIndexOutOfBoundsException, and a bad state name or size throws
				// IllegalArgumentException, which ends the load and keeps the earlier lines.
				final String[] fields = line.split("\t");
				
				// The lock is taken per line, so other threads are not held off for the whole
				// file.
				synchronized (this)
				{
					final CacheItem item = new CacheItem();
					item.fileName = fields[1];
					item.cached = Boolean.parseBoolean(fields[2]);
					item.state = CacheItem.CacheState.valueOf(fields[3]);
					item.size = Integer.parseInt(fields[4]);
					// An existing record of the same uri is replaced. tempPath is not in the file,
					// so it is never restored.
					this.items.put(fields[0], item);
				}
			}
		}
	}
	
	/**
	 * Writes the index file fileName into the app's files directory.
	 */
	public void save(Context context, String fileName) throws IOException
	{
		// The text is built under the lock and written after it, so the file I/O does not block
		// other threads using the map.
		final StringBuilder text = new StringBuilder();
		
		synchronized (this)
		{
			// Iteration does not count as a use, so saving leaves the eviction order unchanged.
			for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
			{
				final CacheItem item = entry.getValue();
				text.append(entry.getKey()).append('\t').append(item.fileName).append('\t').append(item.cached).append('\t')
						.append(item.state.name()).append('\t').append(item.size).append('\n');
			}
		}
		
		// MODE_PRIVATE replaces the file's previous contents.
		try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
		{
			writer.write(text.toString());
		}
	}
}
