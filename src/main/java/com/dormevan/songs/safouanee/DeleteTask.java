package com.dormevan.songs.safouanee;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and tells the callback on the main thread.
 */
class DeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	DeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;

		for (String path : paths) {
			success &= new File(path).delete();
		}

		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onComplete(success);
	}
}
