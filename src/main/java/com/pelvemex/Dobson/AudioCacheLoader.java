/*
 * Runs off the main thread for each intent. It reads the map named by the FILENAME extra with
 * AudioCacheMap.readFrom and answers with a package-limited broadcast that carries the same
 * filename.
 */
package com.pelvemex.Dobson;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files and broadcasts the map as LOADED. A missing
 * file loads as an empty map; unreadable content ends in ERROR.
 */
public class AudioCacheLoader extends IntentService
{

	private static final String ACTION_LOADED = "com.pelvemex.Dobson.AudioCacheLoader.broadcast.LOADED";
	private static final String ACTION_ERROR = "com.pelvemex.Dobson.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

		AudioCacheMap map;
		try
		{
			FileInputStream in = openFileInput(filename);
			try
			{
				map = AudioCacheMap.readFrom(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (FileNotFoundException e)
		{
			// Must be caught before IOException, of which it is a subclass; openFileInput throws
			// it when the file has never been saved.
			map = new AudioCacheMap();
		}
		catch (IOException e)
		{
			// A wrong version, an unknown state, a truncated file or a failed close all end here
			// and send ERROR without a map.
			e.printStackTrace();
			reply(ACTION_ERROR, filename, null);
			return;
		}

		reply(ACTION_LOADED, filename, map);
	}

	/**
	 * Sends the result to this app only; AudioCacheService's receiver is not exported.
	 */
	private void reply(String action, String filename, AudioCacheMap map)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// Only LOADED carries a map.
		if (map != null)
			intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
		sendBroadcast(intent);
	}
}
