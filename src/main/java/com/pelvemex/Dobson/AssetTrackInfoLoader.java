/*
 * Runs in the background on the asset descriptor passed as its first parameter, and reads tags
 * from exactly that asset's byte range.
 */
package com.pelvemex.Dobson;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a bundled asset. The callback gets the tags.
 */
class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor>
{

	AssetTrackInfoLoader(TrackInfoCallback callback)
	{
		super(callback);
	}

	@Override
	protected Track doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length matter because an asset descriptor points into the packed app
			// file, not into a file of its own.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			info = readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// An unreadable asset is only logged; the release below still runs.
			Log.w("AssetTrackInfoLoader", "no tags: " + e);
		}
		finally
		{
			try
			{
				retriever.release();
				afd.close();
			}
			catch (IOException e)
			{
				Log.w("AssetTrackInfoLoader", "close: " + e);
			}
		}
		return Track.empty();
	}
}
