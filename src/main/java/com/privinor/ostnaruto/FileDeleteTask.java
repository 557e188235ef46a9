package com.privinor.ostnaruto;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted (boolean status);
	}

	private final DeleteCallback callback;

	public FileDeleteTask (DeleteCallback cb)
	{
		callback = cb;
	}

	@Override
	protected Boolean doInBackground (String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute (Boolean status)
	{
		callback.onDeleted(status);
	}
}
