/*
 * An IntentService that handles download intents one at a time on its single worker thread. CANCEL
 * intents are recorded on the main thread in cancelTimes, and the worker polls that map between
 * buffer reads. onHandleIntent checks the request and stops early for cancelled or already present
 * targets. Otherwise it streams the HTTP body into a part file and ends by renaming it, and each
 * outcome shown sends one DOWNLOADED, CANCELLED or ERROR broadcast. Because the request extras are
 * copied into every broadcast, receivers can match events to their own request.
 */
package com.jalnoto.hq;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent over HTTP, FROM_URI to TO_PATH, and reports it as local
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries
 * the request's extras. The file is written to TO_PATH plus ".part" and renamed when complete.
 * A reply whose content type starts with one of UNACCEPTABLE_MIME_TYPES is an error. With
 * OVERWRITE false an existing file at TO_PATH is kept and reported as DOWNLOADED.
 */
public class FileDownloader extends IntentService
{
	/**
	 * An intent with this action carries FROM_URI and optionally TIMESTAMP. It is only noted in
	 * onStartCommand; onHandleIntent drops it.
	 */
	private static final String ACTION_CANCEL = "com.jalnoto.hq.FileDownloader.action.CANCEL";
	
	private static final String BROADCAST_DOWNLOADING = "com.jalnoto.hq.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.jalnoto.hq.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_PROGRESS = "com.jalnoto.hq.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_CANCELLED = "com.jalnoto.hq.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.jalnoto.hq.FileDownloader.broadcast.ERROR";
	
	private static final String FROM_URI_EXTRA = "com.jalnoto.hq.extra.FROM_URI";
	private static final String TO_PATH_EXTRA = "com.jalnoto.hq.extra.TO_PATH";
	private static final String OVERWRITE_EXTRA = "com.jalnoto.hq.extra.OVERWRITE";
	private static final String TIMESTAMP_EXTRA = "com.jalnoto.hq.extra.TIMESTAMP";
	private static final String ACCEPT_HEADER_EXTRA = "com.jalnoto.hq.extra.ACCEPT_HEADER";
	private static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.jalnoto.hq.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String ERROR_MESSAGE_EXTRA = "com.jalnoto.hq.extra.ERROR_MESSAGE";
	private static final String PROGRESS_BYTES_EXTRA = "com.jalnoto.hq.extra.PROGRESS_BYTES";
	private static final String TOTAL_BYTES_EXTRA = "com.jalnoto.hq.extra.TOTAL_BYTES";
	
	/**
	 * PROGRESS is sent at most this often.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;
	
	/**
	 * The TIMESTAMP of the latest CANCEL per uri. A download whose own TIMESTAMP is not later is
	 * cancelled, whether it is running or still waiting in the queue. Written on the main thread
	 * by onStartCommand, read on the worker thread.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	
	private LocalBroadcastManager broadcastManager;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * CANCEL is noted here, because onHandleIntent is busy with the download it cancels.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			final String uri = intent.getStringExtra(FROM_URI_EXTRA);
			if (uri != null)
			{
				// Without a TIMESTAMP the cancel time is now, so every queued or running download
				// of this uri stamped earlier or equal is cancelled. A later CANCEL for the same
				// uri overwrites the earlier entry.
				this.cancelTimes.put(uri, intent.getLongExtra(TIMESTAMP_EXTRA, System.currentTimeMillis()));
			}
		}
		// The cancel intent still goes through the superclass, so IntentService's queueing and
		// stop bookkeeping cover it like any other start.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Compares against the request's own timestamp. A cancel at 1000 stops requests stamped 900 or
	 * 1000 but not one stamped 1200. A request sent without TIMESTAMP counts as 0, so any cancel
	 * of its uri reaches it.
	 */
	private boolean isCancelled(String uri, long timestamp)
	{
		final Long cancelTime = this.cancelTimes.get(uri);
		return cancelTime != null && cancelTime >= timestamp;
	}
	
	/**
	 * The default category means a receiver's IntentFilter must include CATEGORY_DEFAULT for the
	 * broadcast to match.
	 */
	private void broadcast(String action, Intent request)
	{
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(Intent request, String message)
	{
		final Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		intent.putExtra(ERROR_MESSAGE_EXTRA, message);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		
		final String uri = intent.getStringExtra(FROM_URI_EXTRA);
		final String path = intent.getStringExtra(TO_PATH_EXTRA);
		// 0 when absent, so any recorded cancel for this uri applies to the request.
		final long timestamp = intent.getLongExtra(TIMESTAMP_EXTRA, 0L);
		
		if (uri == null || uri.length() == 0 || path == null || path.length() == 0)
		{
			broadcastError(intent, "Nothing to download");
			return;
		}
		
		// Checked before any network work, so a request cancelled while it waited in the queue
		// ends without connecting.
		if (isCancelled(uri, timestamp))
		{
			broadcast(BROADCAST_CANCELLED, intent);
			return;
		}
		
		final File file = new File(path);
		// With OVERWRITE absent or false, an existing target counts as success and no request is
		// made.
		if (file.exists() && !intent.getBooleanExtra(OVERWRITE_EXTRA, false))
		{
			broadcast(BROADCAST_DOWNLOADED, intent);
			return;
		}
		
		broadcast(BROADCAST_DOWNLOADING, intent);
		
		// Writing to a separate part file keeps a half-written body from ever sitting at path. The
		// target changes only on the rename after a complete read.
		final File partFile = new File(path + ".part");
		HttpURLConnection connection = null;
		
		try
		{
			connection = (HttpURLConnection) new URL(uri).openConnection();
			// A connect or read timeout surfaces as an IOException and ends in ERROR with the part
			// file deleted.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			
			final String accept = intent.getStringExtra(ACCEPT_HEADER_EXTRA);
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			
			final int code = connection.getResponseCode();
			// Any final status outside 2xx, for example 404, is an error, and nothing has been
			// written yet.
			if (code < 200 || code >= 300)
			{
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
				return;
			}
			
			final String contentType = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA);
			if (contentType != null && unacceptable != null)
			{
				for (String type : unacceptable)
				{
					// A prefix match ignoring case, so an entry "text/html" also rejects
					// "text/html; charset=utf-8".
					if (contentType.toLowerCase().startsWith(type.toLowerCase()))
					{
						broadcastError(intent, "Unacceptable content type " + contentType + ": " + uri);
						return;
					}
				}
			}
			
			// -1 when the server sends no Content-Length. It is passed unchanged in PROGRESS, so
			// receivers must allow for an unknown total.
			final long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			long lastProgressMillis = 0;
			boolean cancelled = false;
			
			// Missing parent directories are created here. If that fails, opening the part file's
			// FileOutputStream throws and the download ends in ERROR.
			final File dir = file.getParentFile();
			if (dir != null)
			{
				dir.mkdirs();
			}
			
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
			{
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					// Polled after each read returns, so a cancel takes effect within one buffer
					// of data or one read timeout.
					if (isCancelled(uri, timestamp))
					{
						cancelled = true;
						break;
					}
					
					out.write(buffer, 0, count);
					progressBytes += count;
					
					final long now = System.currentTimeMillis();
					// lastProgressMillis starts at 0, so the first chunk always reports. After a
					// report at time t, a chunk at t+100 is skipped and one at t+260 reports. The
					// last chunks may go unreported, so the final PROGRESS can be short of the
					// total.
					if (now - lastProgressMillis >= PROGRESS_INTERVAL_MILLIS)
					{
						lastProgressMillis = now;
						
						final Intent progress = new Intent(BROADCAST_PROGRESS);
						progress.addCategory(Intent.CATEGORY_DEFAULT);
						progress.putExtras(intent);
						progress.putExtra(PROGRESS_BYTES_EXTRA, progressBytes);
						progress.putExtra(TOTAL_BYTES_EXTRA, totalBytes);
						this.broadcastManager.sendBroadcast(progress);
					}
				}
			}
			
			// The try-with-resources has closed both streams by now, before the part file is
			// deleted or renamed.
			if (cancelled)
			{
				partFile.delete();
				broadcast(BROADCAST_CANCELLED, intent);
			}
			else if ((!file.exists() || file.delete()) && partFile.renameTo(file))
			{
				broadcast(BROADCAST_DOWNLOADED, intent);
			}
			else
			{
				partFile.delete();
				broadcastError(intent, "Unable to write " + path);
			}
		}
		catch (IOException e)
		{
			// Malformed URL, connect, read and write failures all land here. The partial file is
			// dropped and the exception text becomes ERROR_MESSAGE.
			partFile.delete();
			broadcastError(intent, e.toString());
		}
		finally
		{
			if (connection != null)
			{
				// Runs on every exit from the try, including the early returns for HTTP and
				// content-type errors.
				connection.disconnect();
			}
		}
	}
}
