/*
 * Takes the map from the AUDIO_CACHE extra and writes it with AudioCacheMap.writeTo to name.tmp
 * next to the target. It then syncs the file and renames it over the target, so a crash mid-write
 * leaves the previous file whole.
 */
package com.pelvemex.Dobson;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a cache map to a file in the app's private files, through a temp file renamed over the
 * old one, and broadcasts SAVED or ERROR. It writes whether or not anyone listens.
 */
public class AudioCacheSaver extends IntentService
{

	private static final String ACTION_SAVED = "com.pelvemex.Dobson.AudioCacheSaver.broadcast.SAVED";
	private static final String ACTION_ERROR = "com.pelvemex.Dobson.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);

		File target = getFileStreamPath(filename);
		File temp = new File(target.getPath() + ".tmp");
		try
		{
			target.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(temp);
			try
			{
				map.writeTo(out);
				// Forces the bytes to disk before the rename, so the renamed file is never partly
				// written.
				out.getFD().sync();
			}
			finally
			{
				out.close();
			}

			// renameTo reports failure by returning false, which is turned here into the same
			// error path as a write failure.
			if (!temp.renameTo(target))
				throw new IOException("Unable to replace " + target);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// The half-written temp file is removed, and any earlier target is left untouched.
			temp.delete();
			reply(ACTION_ERROR, filename);
			return;
		}

		reply(ACTION_SAVED, filename);
	}

	/**
	 * Sends the result to this app only; AudioCacheService's receiver is not exported.
	 */
	private void reply(String action, String filename)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
}
