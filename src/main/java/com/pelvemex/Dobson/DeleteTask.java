/*
 * An AsyncTask that deletes each given path in the background and hands the combined result to the
 * listener on the main thread.
 */
package com.pelvemex.Dobson;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every delete
 * succeeded.
 */
final class DeleteTask extends AsyncTask<String, Void, Boolean>
{

	public interface DeleteListener
	{
		void onResult(boolean success);
	}

	private final DeleteListener listener;

	DeleteTask(DeleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		// Keeps going after a failure so that every path is tried, and one failed delete makes the
		// result false. A missing file counts as a failure because File.delete returns false for
		// it, and an empty list gives true.
		for (String path : paths)
		{
			if (!new File(path).delete())
				success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if (listener != null)
			listener.onResult(success);
	}
}
