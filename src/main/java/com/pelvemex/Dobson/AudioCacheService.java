/*
 * Owns the in-memory audio cache and drives its downloads, loads, saves and deletions. Work
 * arrives through onStartCommand or the public methods, runs in the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver services or a DeleteTask, and comes back as broadcasts that
 * the three inner receivers registered in onCreate match and relay. Loads and saves are tracked by
 * loadingFilename and savingFilename, with "" meaning idle, and pendingFilename chains a save of
 * the current file before a load of the next. The receivers, the cache listener and onDestroy all
 * read and write these fields and the cache reference. onDestroy unregisters the receivers, saves
 * the loaded file and drops the cache.
 */
package com.pelvemex.Dobson;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.pelvemex.Dobson.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps the audio download cache in memory and forwards CacheSnapshot calls to it. Loading, saving
 * and downloading run in separate services, and their result broadcasts are turned into this
 * service's own ACTION_* broadcasts.
 */
public class AudioCacheService extends Service
	implements CacheSnapshot
{

	/**
	 * Relays FileDownloader broadcasts, but only for a non-empty URI the current cache already
	 * contains; any other URI is dropped without a broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String act = intent.getAction();
			// DOWNLOADING updates the entry's state and passes the downloader's target path on
			// unchanged.
			if ("com.pelvemex.Dobson.FileDownloader.broadcast.DOWNLOADING".equals(act))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if (uri != null && uri.length() > 0)
				{
					if (cache.contains(uri))
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setState(uri, CacheState.DOWNLOADING);

						Intent newintent = new Intent();
						newintent.setAction(ACTION_DOWNLOADING);
						newintent.addCategory(Intent.CATEGORY_DEFAULT);
						newintent.putExtra(EXTRA_FROM_URI, uri);
						newintent.putExtra(EXTRA_TO_PATH, path);

						sendBroadcast(newintent);
					}
				}
			}

			// This is a separate if rather than an else-if after DOWNLOADING, but an action string
			// matches at most one constant, so only one branch runs per broadcast.
			if ("com.pelvemex.Dobson.FileDownloader.broadcast.DOWNLOADED".equals(act))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if (uri != null && uri.length() > 0)
				{
					if (cache.contains(uri))
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// The entry is marked complete before it is set to DOWNLOADED, and the
						// autoplay flag from the downloader is passed through, defaulting to
						// false.
						cache.setComplete(uri, true);
						cache.setState(uri, CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

						Intent newintent = new Intent();
						newintent.setAction(ACTION_DOWNLOADED);
						newintent.addCategory(Intent.CATEGORY_DEFAULT);
						newintent.putExtra(EXTRA_FROM_URI, uri);
						newintent.putExtra(EXTRA_TO_PATH, path);
						newintent.putExtra(EXTRA_AUTOPLAY, autoplay);

						sendBroadcast(newintent);
					}
				}
			}
			else
			{
				if ("com.pelvemex.Dobson.FileDownloader.broadcast.CANCELLED".equals(act))
				{
					String uri = intent.getStringExtra(EXTRA_FROM_URI);

					if (uri != null && uri.length() > 0)
					{
						if (cache.contains(uri))
						{
							// A cancelled download is relayed with only the URI, under
							// EXTRA_FROM_URI, with no path.
							cache.setState(uri, CacheState.CANCELLED);

							Intent newintent = new Intent();
							newintent.setAction(ACTION_CANCELLED);
							newintent.addCategory(Intent.CATEGORY_DEFAULT);
							newintent.putExtra(EXTRA_FROM_URI, uri);
							sendBroadcast(newintent);
						}
					}

				}
				else if ("com.pelvemex.Dobson.FileDownloader.broadcast.ERROR".equals(act))
				{
					String uri = intent.getStringExtra(EXTRA_FROM_URI);

					if (uri != null && uri.length() > 0)
					{
						if (cache.contains(uri))
						{
							cache.setState(uri, CacheState.ERROR);

							String errmsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

							Intent newintent = new Intent();
							newintent.setAction(ACTION_ERROR);
							newintent.addCategory(Intent.CATEGORY_DEFAULT);
							// A non-empty message is forwarded in EXTRA_ERROR_MESSAGE; otherwise receivers
							// get the generic error with an empty EXTRA_FILE.
							if (errmsg != null && errmsg.length() > 0)
							{
								newintent.putExtra(EXTRA_ERROR_MESSAGE, errmsg);
							}
							else
							{
								newintent.putExtra(EXTRA_FILE, "");
							}
							// Both forms name the URI, for the screens showing that episode.
							newintent.putExtra(EXTRA_FROM_URI, uri);
							sendBroadcast(newintent);
						}
					}

				}
			}
		}

		public FileDownloaderReceiver()
		{
			super();
		}
	}

	/**
	 * Acts only on results whose filename equals loadingFilename, so a result for a load that
	 * another loadCache call has replaced is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pelvemex.Dobson.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String file = intent.getStringExtra(EXTRA_FILENAME);

				if (file != null && file.equals(AudioCacheService.this.loadingFilename))
				{
					AudioCacheService.this.loadedFilename = file;

					// The parcelled map replaces the cache object outright, so the listener must
					// be attached again below. The earlier map is no longer referenced by this
					// service.
					AudioCacheService.this.cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					// A load that was also the pending target of selectItem has now happened, so
					// the pending request is cleared.
					if (file.equals(AudioCacheService.this.pendingFilename))
					{
						AudioCacheService.this.pendingFilename = "";
					}

					AudioCacheService.this.cache.setListener(new CacheListener()
						{

							@Override
							public final void onStateChanged(String uri, CacheItem.CacheState state)
							{
								broadcastStatus(uri, state);

								if (AudioCacheService.this.listener != null)
									AudioCacheService.this.listener
										.onStateChanged(uri, state);
							}
						});


					Intent newintent = new Intent();
					newintent.setAction(ACTION_LOADED);
					newintent.addCategory(Intent.CATEGORY_DEFAULT);
					newintent.putExtra(EXTRA_FILENAME, file);
					sendBroadcast(newintent);

					// Clearing loadingFilename matters because loadCache refuses a filename equal
					// to it, so the same file could not be loaded again without this.
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFilename = "";
				}
			}
			else if ("com.pelvemex.Dobson.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra(EXTRA_FILENAME);

				if (file != null && file.equals(AudioCacheService.this.loadingFilename))
				{
					broadcastCancelled(file);

					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFilename = "";
				}
			}
			else if ("com.pelvemex.Dobson.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra(EXTRA_FILENAME);

				if (file != null && file.equals(AudioCacheService.this.loadingFilename))
				{
					// A load failure goes out as the generic ACTION_ERROR, which carries an empty
					// EXTRA_FILE and no filename.
					broadcastError();

					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFilename = "";
				}
			}
		}

		public AudioCacheLoaderReceiver()
		{
			super();
		}
	}


	/**
	 * Matches results against savingFilename. Saved, cancelled and error outcomes each end the
	 * save and then start any pending load, so a cache switch goes ahead even when saving the old
	 * cache failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pelvemex.Dobson.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String file = intent.getStringExtra(EXTRA_FILENAME);

				if (file != null && file.equals(AudioCacheService.this.savingFilename))
				{
					Intent newintent = new Intent();
					newintent.setAction(ACTION_SAVED);
					newintent.addCategory(Intent.CATEGORY_DEFAULT);
					newintent.putExtra(EXTRA_FILENAME, file);
					sendBroadcast(newintent);

					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFilename = "";

					// Example: with "a" loaded, selectItem("b") sets pending to "b" and saves "a".
					// On SAVED for "a", this calls loadCache("b"), which already clears
					// pendingFilename because it matches, so the next assignment repeats that.
					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
					{
						loadCache(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
			else if ("com.pelvemex.Dobson.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra(EXTRA_FILENAME);

				if (file != null && file.equals(AudioCacheService.this.savingFilename))
				{
					broadcastCancelled(file);

					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFilename = "";

					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
					{
						loadCache(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
			else if ("com.pelvemex.Dobson.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra(EXTRA_FILENAME);

				if (file != null && file.equals(AudioCacheService.this.savingFilename))
				{
					broadcastError();

					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFilename = "";

					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
					{
						loadCache(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
		}

		public AudioCacheSaverReceiver()
		{
			super();
		}
	}

	/**
	 * Constants containing ".action." are commands handled by onStartCommand; those containing
	 * ".broadcast." are broadcasts this service sends.
	 */
	public static final String ACTION_CANCELLED = "com.pelvemex.Dobson.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_DELETE = "com.pelvemex.Dobson.AudioCache.action.DELETE";
	public static final String ACTION_DELETED = "com.pelvemex.Dobson.AudioCache.broadcast.DELETED";
	public static final String ACTION_DOWNLOAD = "com.pelvemex.Dobson.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DOWNLOADED = "com.pelvemex.Dobson.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_DOWNLOADING = "com.pelvemex.Dobson.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_ERROR = "com.pelvemex.Dobson.AudioCache.broadcast.ERROR";
	public static final String ACTION_LOAD_CACHE = "com.pelvemex.Dobson.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_LOADED = "com.pelvemex.Dobson.AudioCache.broadcast.LOADED";
	public static final String ACTION_ALREADY_IN_CACHE = "com.pelvemex.Dobson.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.pelvemex.Dobson.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_SAVED = "com.pelvemex.Dobson.AudioCache.broadcast.SAVED";
	public static final String ACTION_SET_ITEM = "com.pelvemex.Dobson.AudioCache.action.SET_ITEM";
	public static final String ACTION_START = "com.pelvemex.Dobson.AudioCache.action.START";
	public static final String ACTION_STATUS_CHANGE = "com.pelvemex.Dobson.AudioCache.broadcast.STATUS_CHANGE";
	public static final String EXTRA_AUDIO_CACHE = "com.pelvemex.Dobson.extra.AUDIO_CACHE";
	public static final String EXTRA_AUTOPLAY = "com.pelvemex.Dobson.extra.AUTOPLAY";
	public static final String EXTRA_ERROR_MESSAGE = "com.pelvemex.Dobson.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.pelvemex.Dobson.extra.FILE";
	public static final String EXTRA_FILENAME = "com.pelvemex.Dobson.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.pelvemex.Dobson.extra.FROM_URI";
	public static final String EXTRA_STATUS = "com.pelvemex.Dobson.extra.STATUS";
	public static final String EXTRA_TO_PATH = "com.pelvemex.Dobson.extra.TO_PATH";
	/**
	 * External listener, called after the STATUS_CHANGE broadcast by the cache listeners installed
	 * in onCreate and after each load.
	 */
	private CacheListener listener;
	private boolean loading;
	/**
	 * Last file loaded successfully. It starts as "", so the first selectItem loads directly, and
	 * saveCache in onDestroy does nothing until some load has succeeded.
	 */
	private String loadedFilename = "";
	/**
	 * Filename of the load in flight, or "" when none. It is set together with loading.
	 */
	private String loadingFilename;
	private AudioCacheLoaderReceiver loadReceiver;
	private boolean saving;
	private String savingFilename;
	private AudioCacheSaverReceiver saveReceiver;
	private FileDownloaderReceiver downloadReceiver;
	/**
	 * File to load once the current save ends; "" means none.
	 */
	private String pendingFilename = "";
	/**
	 * Replaced by each successful load and set to null in onDestroy. saveCache casts it to
	 * AudioCacheMap to put it in the saver's intent.
	 */
	private CacheSnapshot cache = new AudioCacheMap();
	private final Handler handler = new Handler();


	@Override
	public final CacheItem get(String key)
	{
		// Every CacheSnapshot method falls back when cache is null: an empty item, "", false, -1
		// progress or NONE.
		return (cache != null) ?
			cache.get(key) : 
			CacheItem.empty();
	}


	@Override
	public final String getDirectory()
	{
		return (cache != null) ?
			cache.getDirectory() : "";
	}


	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}


	@Override
	public final void setProgress(String key, int value)
	{
		if (cache != null)
			cache.setProgress(key, value);
	}


	@Override
	public final void setProgress(String key, int value,
								  CacheState state)
	{
		if (cache != null)
			cache.setProgress(key, value, state);
	}


	@Override
	public final void setState(String key, CacheState state)
	{
		if (cache != null)
			cache.setState(key, state);
	}


	@Override
	public final void setPath(String key, String value)
	{
		if (cache != null)
			cache.setPath(key, value);
	}


	@Override
	public final void setComplete(String key, boolean value)
	{
		if (cache != null)
			cache.setComplete(key, value);
	}


	/**
	 * Returns true if the request was handled: either the entry is cached and its file exists,
	 * which only sends ALREADY_IN_CACHE, or a FileDownloader was started. Returns false for a null
	 * cache, a null or empty URI, or a disabled CachePolicy. When overwrite is true the cache
	 * lookup is skipped.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay)
	{
		boolean fileExists = true;

		if (cache == null || uri == null || uri.length() <= 0)
			return false;

		if (!overwrite && cache.isCached(uri))
		{

			String path = cache.getPath(uri);
			// If the recorded file has gone from disk, control falls through to a fresh download
			// even though overwrite is false.
			fileExists = new File(path).exists();

			if (fileExists)
			{
				cache.setState(uri, CacheState.READY);

				Intent intent = new Intent();
				intent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
				intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
				intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);

				sendBroadcast(intent);

				return true;
			}
		}


		// The policy check comes after the lookup, so an already-cached file is still reported
		// when caching is disabled.
		if (!CachePolicy.isEnabled())
			return false;


		// The entry is queued and pointed at its temp path before the downloader starts.
		// EXTRA_TO_PATH is read back from the cache after setPath.
		cache.setState(uri, CacheState.QUEUED);
		new File(cache.getDirectory()).mkdirs();
		String tmppath = cache.getTempPath(uri);
		cache.setPath(uri, tmppath);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getPath(uri));

		intent.putExtra("com.pelvemex.Dobson.extra.ACCEPT_HEADER",
				 "audio/*");
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
		// OVERWRITE is always sent as false; the caller's overwrite flag only decides whether the
		// cache lookup above is skipped.
		intent.putExtra("com.pelvemex.Dobson.extra.OVERWRITE", false);

		ArrayList<String> mimetypes = new ArrayList<String>();
		mimetypes.add("text/html");

		intent.putStringArrayListExtra("com.pelvemex.Dobson.extra.UNACCEPTABLE_MIME_TYPES",
							  mimetypes);

		startService(intent);

		return true;
	}

	/**
	 * Generic error used for both load and save failures. EXTRA_FILE is empty and there is no
	 * EXTRA_FILENAME or EXTRA_FROM_URI.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}


	/**
	 * Load and save cancellations put the name in EXTRA_FILENAME, while download cancellations use
	 * EXTRA_FROM_URI. Receivers of ACTION_CANCELLED can tell them apart by which extra is present.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * The state goes out as its enum name, so a receiver can rebuild it with CacheState.valueOf.
	 * The URI goes in EXTRA_FILE.
	 */
	final void broadcastStatus(String uri, CacheState state)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, state.name());
		intent.putExtra(EXTRA_FILE, uri);
		sendBroadcast(intent);
	}


	@Override
	public final boolean contains(String key)
	{
		return (cache != null) ?
			cache.contains(key) : false;
	}

	@Override
	public final boolean isCached(String key)
	{
		return (cache != null) ?
			cache.isCached(key) : false;
	}


	@Override
	public final int getProgress(String key)
	{
		return (cache != null) ?
			cache.getProgress(key) : -1;
	}


	@Override
	public final CacheState getState(String key)
	{
		return (cache != null) ?
			cache.getState(key) :
			CacheState.NONE;
	}


	@Override
	public final String getPath(String key)
	{
		return (cache != null) ?
			cache.getPath(key) : "";
	}


	@Override
	public final String getDestination(String key)
	{
		return (cache != null) ?
			cache.getDestination(key) : "";
	}


	@Override
	public final String getTempPath(String key)
	{
		return (cache != null) ?
			cache.getTempPath(key) : "";
	}

	/**
	 * Ignores an empty name, a null cache, or a repeat of the save in flight. Starting a save
	 * under another name while one runs replaces savingFilename, so the first save's result no
	 * longer matches and the saver receiver ignores it.
	 */
	final void saveCache(String filename)
	{
		if (filename == null || filename.length() <= 0 || cache == null ||
			filename.equals(savingFilename))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
		intent.putExtra(EXTRA_FILENAME, filename);
		saving = true;
		savingFilename = filename;
		startService(intent);
	}

	/**
	 * Uses the same guard against repeating the in-flight filename. It needs a non-null cache even
	 * though the result replaces the cache, so no load starts after onDestroy.
	 */
	final void loadCache(String filename)
	{
		if (filename == null || filename.length() <= 0 || cache == null ||
			filename.equals(loadingFilename))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loading = true;
		loadingFilename = filename;
		startService(intent);

		if (filename.equals(pendingFilename))
		{
			pendingFilename = "";
		}
	}

	// Saves the currently loaded cache first; the requested one is loaded once saving ends.
	public final void selectItem(String filename)
	{
		// The filename must not be null. Example: with "a" loaded, selectItem("b") followed by
		// selectItem("a") before saving ends leaves pending as "", so the save of "a" finishes
		// without loading anything.
		if (filename.length() <= 0)
			return;

		if (loadedFilename == null || loadedFilename.length() == 0)
		{
			loadCache(filename);
			return;
		}

		if (!filename.equals(loadedFilename))
		{
			pendingFilename = filename;
			saveCache(loadedFilename);
		}
		else
		{
			pendingFilename = "";
		}
	}

	/**
	 * A CANCEL request goes to FileDownloader only when the entry is DOWNLOADING; a QUEUED entry
	 * gets none. The CANCELLED state is set later, by FileDownloaderReceiver, when the downloader
	 * reports it.
	 */
	public final void cancelDownload(String uri)
	{
		if (cache == null || uri == null || uri.length() <= 0)
			return;

		CacheState state = cache.getState(uri);

		if (state != CacheState.QUEUED && state == CacheState.DOWNLOADING)
		{
			Intent intent = new Intent("com.pelvemex.Dobson.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
			startService(intent);
		}
	}

	/**
	 * Returns false only when it declines: null cache, empty URI, disabled policy, or an entry
	 * that is not cached. It returns true otherwise, even though DeleteTask finishes later and may
	 * fail. An empty stored path returns true without changing the entry.
	 */
	public final boolean deleteItem(final String uri)
	{
		if (cache == null || uri == null || uri.length() <= 0 ||
			!CachePolicy.isEnabled() || !cache.isCached(uri))
		{
			return false;
		}

		final String path = cache.getPath(uri);

		if (path == null || path.length() <= 0)
			return true;

		if (new File(path).exists())
		{
			// On success the entry is kept but marked incomplete and READY, and DELETED is sent.
			// On failure ACTION_ERROR carries a formatted message, with the URI in both EXTRA_FILE
			// and EXTRA_FROM_URI.
			new DeleteTask(new DeleteTask.DeleteListener()
				{

					@Override
					public final void onResult(boolean success)
					{
						if (success)
						{
							setComplete(uri, false);
							setState(uri, CacheState.READY);

							Intent intent = new Intent();
							intent.setAction(ACTION_DELETED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_FROM_URI, uri);
							intent.putExtra(EXTRA_TO_PATH, path);
							sendBroadcast(intent);
						}
						else
						{
							String message;
							message = getString(R.string.unable_to_delete_file, path);

							Intent intent = new Intent();
							intent.setAction(ACTION_ERROR);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_ERROR_MESSAGE, message);
							intent.putExtra(EXTRA_FILE, uri);
							intent.putExtra(EXTRA_FROM_URI, uri);
							sendBroadcast(intent);
						}
					}

				}).execute(new String[]
				{
					path
				});
		}
		else
		{
			// The file is already missing, so the entry is reset the same way right away, and no
			// DELETED broadcast is sent.
			cache.setComplete(uri, false);
			cache.setState(uri, CacheState.READY);
		}

		return true;
	}

	/**
	 * Each bind gets a new AudioBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new AudioBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		// Also replaces the shared EMPTY_CACHE instance, so the listener below is never set on it.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
		{
			cache = new AudioCacheMap();
		}

		cache.setListener(new CacheListener()
			{

				@Override
				public final void onStateChanged(String uri, CacheState state)
				{
					broadcastStatus(uri, state);

					if (listener != null)
						listener.onStateChanged(uri, state);
				}
			});

		// Each receiver is created and registered only while its field is null, and onDestroy
		// unregisters it and nulls the field again.
		if (downloadReceiver == null)
		{
			IntentFilter intentfilter = new IntentFilter("com.pelvemex.Dobson.FileDownloader.broadcast.DOWNLOADED");
			intentfilter.addAction("com.pelvemex.Dobson.FileDownloader.broadcast.DOWNLOADING");
			intentfilter.addAction("com.pelvemex.Dobson.FileDownloader.broadcast.CANCELLED");
			intentfilter.addAction("com.pelvemex.Dobson.FileDownloader.broadcast.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();

			if (downloadReceiver != null)
				registerAppReceiver(downloadReceiver, intentfilter);
		}


		if (saveReceiver == null)
		{
			IntentFilter intentfilter = new IntentFilter("com.pelvemex.Dobson.AudioCacheSaver.broadcast.SAVED");
			intentfilter.addAction("com.pelvemex.Dobson.AudioCacheSaver.broadcast.CANCELLED");
			intentfilter.addAction("com.pelvemex.Dobson.AudioCacheSaver.broadcast.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);

			saveReceiver = new AudioCacheSaverReceiver();
			if (saveReceiver != null)
			{
				registerAppReceiver(saveReceiver, intentfilter);

				saving = false;
				savingFilename = "";
			}
		}


		if (loadReceiver == null)
		{
			IntentFilter intentfilter = new IntentFilter("com.pelvemex.Dobson.AudioCacheLoader.broadcast.LOADED");
			intentfilter.addAction("com.pelvemex.Dobson.AudioCacheLoader.broadcast.CANCELLED");
			intentfilter.addAction("com.pelvemex.Dobson.AudioCacheLoader.broadcast.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);

			loadReceiver = new AudioCacheLoaderReceiver();
			if (loadReceiver != null)
			{
				registerAppReceiver(loadReceiver, intentfilter);

				loading = false;
				loadingFilename = "";
			}
		}
	}

	/**
	 * From API 33, the receivers are registered as not exported, so broadcasts from other apps do
	 * not reach them.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Receivers are unregistered before the final save, so that save's result is not handled here.
	 * Because savingFilename was just reset to "", an earlier save of the same file does not block
	 * this one. saveCache reads cache, so it must run before cache is nulled.
	 */
	@Override
	public void onDestroy()
	{

		if (downloadReceiver != null)
		{
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (saveReceiver != null)
		{
			unregisterReceiver(saveReceiver);
			saveReceiver = null;
			saving = false;
			savingFilename = "";
		}

		if (loadReceiver != null)
		{
			unregisterReceiver(loadReceiver);
			loadReceiver = null;
			loading = false;
			loadingFilename = "";
		}

		saveCache(loadedFilename);

		if (cache != null)
			cache.setListener(null);

		// From here on, the CacheSnapshot methods return their fallback values.
		cache = null;
	}

	/**
	 * Dispatches on the action. START and SET_ITEM only leave the service started. Load and save
	 * fall back to "com.pelvemex.Dobson_cache.dat" when no filename is given.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			if (filename == null || filename.length() == 0)
				filename = "com.pelvemex.Dobson_cache.dat";

			saveCache(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			if (filename == null || filename.length() == 0)
				filename = "com.pelvemex.Dobson_cache.dat";

			loadCache(filename);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			// overwrite and autoplay default to false when the intent lacks them.
			boolean overwrite = intent.getBooleanExtra("com.pelvemex.Dobson.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

			download(uri, overwrite, autoplay);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(uri);
		}

		// The service is not restarted with a null intent if its process is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Returning true means that when a client binds again, onRebind is called.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

}
