/*
 * One-shot task: execute it with the paths to delete, and the callback hears the result once every
 * path has been tried.
 */
package com.jalnoto.hq;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread, then tells the callback on the UI thread whether all of them
 * were deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onFinished(boolean deleted);
	}
	
	private final FileDeleteCallback callback;
	
	public AsyncFileDeleter(FileDeleteCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		
		for (String path : paths)
		{
			// &= keeps deleting the rest after one delete fails. With no paths the result is true.
			deleted &= new File(path).delete();
		}
		
		return deleted;
	}
	
	@Override
	protected void onPostExecute(Boolean deleted)
	{
		// A null callback means the result is not reported.
		if (this.callback != null)
		{
			this.callback.onFinished(deleted);
		}
	}
}
