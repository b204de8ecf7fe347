/*
 * Handles one intent at a time on IntentService's worker thread. onHandleIntent validates the
 * extras and maps the type to a folder with getDirectory. It then opens the track with openTrack,
 * writes it with copy, and registers the copy with insertIntoMediaStore. The default sound is set
 * only when that registration returns a uri. Refusals, I/O failures and permission failures all
 * end in the ERROR broadcast.
 */
package com.jalnoto.hq;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track (an asset under the
 * playlist folder, or a remote file taken from the audio cache or fetched) is copied to the
 * public Ringtones, Notifications or Alarms folder of external storage and entered in MediaStore;
 * RingtoneManager then makes it the default. The outcome is broadcast locally as RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String TAG = "SetRingtoneService";

	/**
	 * Read in onHandleIntent; the type extra carries a RingtoneManager TYPE_ constant.
	 */
	private static final String AUDIO_ITEM_EXTRA = "com.jalnoto.hq.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER_EXTRA = "com.jalnoto.hq.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE_EXTRA = "com.jalnoto.hq.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Each broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
	 * category for LocalBroadcastManager to match it.
	 */
	private static final String RINGTONE_SET_BROADCAST = "com.jalnoto.hq.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR_BROADCAST = "com.jalnoto.hq.SetRingtoneService.ERROR";

	/** The cache file the screens make current in the cache service. */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	public SetRingtoneService()
	{
		// IntentService also uses this name for its worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM_EXTRA);
		String folder = intent.getStringExtra(AUDIO_FOLDER_EXTRA);
		// A missing type extra gives 0, which matches no case in getDirectory, so the request is
		// refused.
		int type = intent.getIntExtra(RINGTONE_TYPE_EXTRA, 0);
		String directory = getDirectory(type);
		boolean set = false;
		// A live stream is refused along with a missing item, a missing uri or an unknown type;
		// set stays false.
		if (item == null || item.uri == null || directory == null || item.trackType.isLiveStream())
		{
			Log.w(TAG, "Refused: type " + type + ", item " + (item != null ? item.uri : null));
		}
		else
		{
			try
			{
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// An existing folder is kept; otherwise mkdirs must succeed, or the IOException
				// thrown here is caught below.
				if (!dir.isDirectory() && !dir.mkdirs())
				{
					throw new IOException("Cannot create " + dir);
				}
				// The copy is named after the last path segment of the track's uri, so an asset
				// uri music/b.mp3 becomes b.mp3 in the chosen folder; an existing file of that
				// name is overwritten.
				File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
				copy(openTrack(item, folder), file);
				Uri uri = insertIntoMediaStore(file, item, type);
				// A null insert result leaves set false, so the ERROR broadcast goes out without
				// any exception.
				if (uri != null)
				{
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					set = true;
				}
			}
			catch (IOException | SecurityException e)
			{
				// A SecurityException, for example from storage access or from writing the default
				// setting, is logged like an I/O failure.
				Log.w(TAG, "Unable to set " + item.uri, e);
			}
		}
		Intent broadcast = new Intent(set ? RINGTONE_SET_BROADCAST : ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * The public folder for a RingtoneManager type, or null for any other value.
	 */
	private static String getDirectory(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/**
	 * An asset opens under folder (when not empty); a remote file is read from the audio cache when
	 * it is cached there, else fetched.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// For example, folder podcasts and uri a.mp3 open podcasts/a.mp3, while a null or
			// empty folder opens a.mp3 at the assets root.
			String path = item.uri;
			if (folder != null && folder.length() > 0)
			{
				path = folder + "/" + path;
			}
			return getAssets().open(path);
		}
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
		// The cache map is only consulted here, never loaded; the track is fetched over the
		// network if the map is null, does not list the track, or lists a file that no longer
		// exists.
		if (cacheMap != null && cacheMap.isCached(item.uri))
		{
			File cached = new File(cacheMap.getPath(item.uri));
			if (cached.isFile())
			{
				return new FileInputStream(cached);
			}
		}
		// A uri that is not a valid URL throws MalformedURLException, which is an IOException and
		// so ends in ERROR.
		return new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, File file) throws IOException
	{
		// try-with-resources closes the output and then the input stream even when read or write
		// throws, so the stream from openTrack is always closed here.
		try (InputStream input = in; OutputStream output = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, count);
			}
		}
	}

	/**
	 * Enters file in MediaStore as a sound of the given type, replacing an earlier entry for the
	 * same path. Returns the new entry's uri.
	 */
	private Uri insertIntoMediaStore(File file, AudioItem item, int type)
	{
		String path = file.getAbsolutePath();
		// getContentUriForPath chooses the internal or the external audio table from where the
		// path lies.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });

		// The extension is lowercased before lookup, so B.MP3 gives mp3 and audio/mpeg; an
		// extension the map does not know falls back to audio/mpeg below.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		// A null or empty title is replaced by the file name.
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		if (item.artist != null)
		{
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		}
		// Exactly one of the three flags is true, because type has already passed getDirectory.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return getContentResolver().insert(contentUri, values);
	}
}
