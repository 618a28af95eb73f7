/*
 * Downloads one URL per queued intent to a file or directory on the IntentService worker thread,
 * and announces each stage as a broadcast carrying the same FROM_URI extra. The stages are
 * downloading, progress, downloaded, error and cancelled. onHandleIntent reads the extras, calls
 * downloadFile, then chooses the final broadcast. downloadFile holds a Wi-Fi lock while
 * DownloadUtils fetches the data, and a per-download DownloadProgressListener reports progress.
 * Cancel requests arrive through onStartCommand on the main thread; they and onDestroy set the
 * volatile cancelled flags that the worker thread and the listener read.
 */
package com.pelvemex.Dobson;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread by
	 * onHandleIntent, hence volatile; once set, the request being handled ends with a CANCELLED
	 * broadcast.
	 */
	private volatile boolean cancelled;
	/**
	 * URL of the request being handled; a CANCEL request with a non-empty FROM_URI stops the
	 * download only when it equals this value.
	 */
	private volatile String currentUrl;
	
	/**
	 * Replaced at the start of each download, so a cancel set from another thread reaches the
	 * listener of the transfer now running.
	 */
	volatile DownloadProgressListener downloadListener;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the local file, or the existing file untouched when overwrite is false and the file
	 * already exists. Returns null on null arguments or on any IOException, after an ERROR
	 * broadcast has been sent. A directory toPath gets a file named from the URL; if no name can
	 * be guessed, the IllegalArgumentException is not caught here.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if (fromUri == null || toPath == null)
			return null;
		
		File localFile = new File(toPath);
		if (localFile.isDirectory()) {
			// toPath is a directory, so name the file after the download url
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename != null)
				localFile = new File(localFile, filename);
			else
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
		}
		
		// check if file already exists
		if (!overwrite && localFile.exists())
			return localFile;
		
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees the lock however
				// many times acquire ran.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e) {
					// A failed acquire is only logged, and the download goes on without the lock.
					e.printStackTrace();
				}
			}
			
			// notify app we are downloading the file
			String filePath = localFile.getAbsolutePath();
			Intent downloadingIntent = new Intent();
			downloadingIntent.setAction("com.pelvemex.Dobson.FileDownloader.broadcast.DOWNLOADING");
			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			downloadingIntent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", fromUri);
			downloadingIntent.putExtra("com.pelvemex.Dobson.extra.TO_PATH", filePath);
			// Sent before the connection opens, so receivers learn the final path even if the
			// download fails later.
			sendBroadcast(downloadingIntent);
			
			downloadListener = new DownloadProgressListener(fromUri);
			
			if (fromUri == null)
				throw new IllegalArgumentException("spec cannot be null");
			
			HttpURLConnection urlConnection = DownloadUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (urlConnection != null) {
				// An unacceptable content type is raised as FileNotFoundException, an IOException,
				// so it takes the same ERROR broadcast and null return as a network failure.
				if (unacceptableMimeTypes != null && DownloadUtils.matchesContentType(urlConnection, unacceptableMimeTypes))
					throw new FileNotFoundException("Unacceptable content-type.");
				
				DownloadUtils.downloadToFile(urlConnection, localFile, downloadListener);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage());
			return null;
		}
		finally {
			// isHeld covers the case where acquire threw and nothing was taken.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		
		return localFile;
	}
	
	private void broadcastCancelled(String fromUri) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.pelvemex.Dobson.FileDownloader.broadcast.CANCELLED");
		cancelledIntent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", fromUri);
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(cancelledIntent);
	}
	
	private void broadcastError(String fromUri, String errorMessage) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.pelvemex.Dobson.FileDownloader.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", fromUri);
		errorIntent.putExtra("com.pelvemex.Dobson.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(errorIntent);		
	}
	
	@Override
	public void onDestroy() {
		// Flags both the service and the running listener, so a download still on the worker
		// thread sees that the service is going away.
		cancelled = true;
		if (downloadListener != null)
			downloadListener.cancelled = true;
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL intents are also queued by super.onStartCommand; their work was already done on
		// the main thread, so they are dropped here.
		if ("com.pelvemex.Dobson.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		currentUrl = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
		
		String toPath = intent.getStringExtra("com.pelvemex.Dobson.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.pelvemex.Dobson.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.pelvemex.Dobson.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.pelvemex.Dobson.extra.OVERWRITE", true);
		
		if (currentUrl == null || toPath == null) {
			broadcastError(currentUrl, getString(R.string.error_invalid_parameters));
			return;
		}
		
		// Cancellation is checked before the result, so a stopped transfer reports CANCELLED even
		// if a file came back. A null result without cancellation sends nothing more, because
		// downloadFile already broadcast the error.
		File localFile = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
		
		// see if we failed because of a cancellation
		if (cancelled) {
			broadcastCancelled(currentUrl);
		}
		else if (localFile != null) {
			// broadcast success
			boolean autoplay = intent.getBooleanExtra("com.pelvemex.Dobson.extra.AUTOPLAY", false);
			String filePath = localFile.getAbsolutePath();
			
			Intent successIntent = new Intent();
			successIntent.setAction("com.pelvemex.Dobson.FileDownloader.broadcast.DOWNLOADED");
			successIntent.addCategory(Intent.CATEGORY_DEFAULT);
			successIntent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", currentUrl);
			successIntent.putExtra("com.pelvemex.Dobson.extra.TO_PATH", filePath);
			successIntent.putExtra("com.pelvemex.Dobson.extra.AUTOPLAY", autoplay);
			sendBroadcast(successIntent);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.pelvemex.Dobson.FileDownloader.action.CANCEL")) {
					String fromUrl = intent.getStringExtra("com.pelvemex.Dobson.extra.FROM_URI");
					// A null FROM_URI cancels whatever is running, an empty one never matches, and
					// any other value must equal currentUrl.
					if (fromUrl == null || (fromUrl.length() > 0 && fromUrl.equals(currentUrl))) {
						cancelled = true;
						if (downloadListener != null)
							downloadListener.cancelled = true;
						
						// download will eventually be cancelled. We will let it stop on it's own but broadcast cancel to app immediately
						broadcastCancelled(currentUrl);
						stopSelf();
					}
				}
			}
		}
		
		// Every intent, CANCEL included, is passed on to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private final class DownloadProgressListener implements DownloadUtils.ProgressCallback {
		
		volatile boolean cancelled;
		private String url;
		private long totalBytes;
		
		DownloadProgressListener(String url) {
			this.url = url;
		}

		@Override
		public final boolean onProgress(long bytesDownloaded) {
			if (!this.cancelled) {				
				// broadcast progress to app
				Intent progressIntent = new Intent();
				progressIntent.setAction("com.pelvemex.Dobson.FileDownloader.broadcast.PROGRESS");
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				progressIntent.putExtra("com.pelvemex.Dobson.extra.FROM_URI", url);
				progressIntent.putExtra("com.pelvemex.Dobson.extra.PROGRESS_BYTES", bytesDownloaded);
				progressIntent.putExtra("com.pelvemex.Dobson.extra.TOTAL_BYTES", totalBytes);
				sendBroadcast(progressIntent);
			}
			
			return this.cancelled;
		}
		
		@Override
		public final void addTotalBytes(long totalBytes) {
			// Sums every reported size: calls with 1000 and then 500 make the TOTAL_BYTES extra
			// 1500.
			this.totalBytes += totalBytes;
		}
	}
}
