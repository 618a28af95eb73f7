/*
 * Opens the given path or URL in a MediaMetadataRetriever on the background thread, reads the tags
 * into info and always releases the retriever. The inherited onPostExecute then delivers info,
 * which is null if setDataSource or reading threw.
 */
package com.pelvemex.Dobson;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote or local file. The callback gets the tags.
 */
class UrlTrackInfoLoader extends TrackInfoTask<String>
{

	UrlTrackInfoLoader(TrackInfoCallback callback)
	{
		super(callback);
	}

	@Override
	protected Track doInBackground(String... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The headers form takes http(s) URLs as well as local paths and file:// URIs.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			info = readTags(retriever);
		}
		catch (RuntimeException e)
		{
			Log.w("UrlTrackInfoLoader", "no tags for " + params[0] + ": " + e);
		}
		finally
		{
			try
			{
				// release is declared to throw IOException here; the exception is logged so the
				// lookup still completes.
				retriever.release();
			}
			catch (IOException e)
			{
				Log.w("UrlTrackInfoLoader", "release: " + e);
			}
		}
		// This loader does not use the Track result; the tags travel in info.
		return Track.empty();
	}
}
