/*
 * Covers the network side of a download. openConnection sends the request and resolves redirects,
 * matchesContentType checks the response's type, and downloadToFile reads the body of the
 * connection that openConnection returned. openConnection leaves the connection open and
 * downloadToFile always disconnects it, so a caller that never calls downloadToFile must
 * disconnect itself. ProgressCallback is called on the thread doing the download, and that is how
 * progress is reported and a cancel is asked for.
 */
package com.pelvemex.Dobson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader, the feed reader and the stream status lookup.
 */
final class DownloadUtils
{

	/**
	 * Told of a running download's progress; onProgress answers whether it is cancelled.
	 */
	public interface ProgressCallback
	{
		/**
		 * Receives the running byte count; returning true stops the transfer.
		 */
		boolean onProgress(long bytesDownloaded);

		/**
		 * Called once before the body is read, and only when the server states a positive length.
		 */
		void addTotalBytes(long totalBytes);
	}

	private static final int MAX_REDIRECTS = 5;

	private DownloadUtils()
	{
	}

	/**
	 * Connects a GET request, following redirects itself so that a move between http and https
	 * is followed too (HttpURLConnection stops there), at most MAX_REDIRECTS times.
	 */
	static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> extraHeaders, int connectTimeoutMs, int readTimeoutMs) throws IOException
	{
		URL current = new URL(url);
		// hop counts the redirects already followed. A redirect answer to the sixth request
		// throws, so at most MAX_REDIRECTS redirects are followed.
		for (int hop = 0; ; hop++)
		{
			HttpURLConnection conn = (HttpURLConnection) current.openConnection();
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(connectTimeoutMs);
			conn.setReadTimeout(readTimeoutMs);
			if (acceptHeader != null)
				conn.setRequestProperty("Accept", acceptHeader);
			if (extraHeaders != null)
			{
				for (Map.Entry<String, String> e : extraHeaders.entrySet())
					conn.setRequestProperty(e.getKey(), e.getValue());
			}

			// getResponseCode sends the request, so every header must be set before this line.
			int code = conn.getResponseCode();
			String location = conn.getHeaderField("Location");
			boolean redirect = code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
				|| code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308;
			// A 3xx answer without a Location header is returned as it is, and downloadToFile then
			// rejects it as a non-2xx code.
			if (!redirect || location == null)
				return conn;

			conn.disconnect();
			if (hop >= MAX_REDIRECTS)
				throw new IOException("Too many redirects: " + url);
			// The Location is resolved against the current URL, so a relative value such as
			// "/a.mp3" keeps the current host.
			current = new URL(current, location);
		}
	}

	/**
	 * True when the response's content type, without parameters, is one of types.
	 */
	static boolean matchesContentType(HttpURLConnection conn, Collection<String> types) throws IOException
	{
		String type = conn.getContentType();
		if (type == null)
			return false;
		// Example: "text/xml; charset=UTF-8" becomes "text/xml", which is then compared ignoring
		// case.
		int semi = type.indexOf(';');
		if (semi >= 0)
			type = type.substring(0, semi);
		type = type.trim();
		for (String t : types)
		{
			if (type.equalsIgnoreCase(t))
				return true;
		}
		return false;
	}

	/**
	 * Streams the response body into target + ".part" and renames it to target once complete, so
	 * the target path never holds a partial file, even when the process dies mid-transfer. A cancel
	 * through the callback stops the transfer and returns normally; cancel and error both delete
	 * the partial file.
	 */
	static void downloadToFile(HttpURLConnection conn, File target, ProgressCallback cb) throws IOException
	{
		try
		{
			int code = conn.getResponseCode();
			// Non-2xx codes fail before any file is created.
			if (code < 200 || code >= 300)
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage());

			long length = conn.getContentLengthLong();
			// An unknown length (-1) or a length of 0 is not reported.
			if (length > 0)
				cb.addTotalBytes(length);

			File parent = target.getParentFile();
			if (parent != null)
				parent.mkdirs();

			boolean cancelled = false;
			// The .part file sits next to the target, so the rename stays within one directory.
			File part = new File(target.getPath() + ".part");
			InputStream in = conn.getInputStream();
			try
			{
				OutputStream out = new FileOutputStream(part);
				try
				{
					byte[] buffer = new byte[16384];
					long total = 0;
					int n;
					while ((n = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, n);
						total += n;
						// total grows with each read; after reads of 16384 and 1000 bytes the
						// callback sees 17384.
						if (cb.onProgress(total))
						{
							cancelled = true;
							break;
						}
					}
				}
				finally
				{
					out.close();
				}
			}
			catch (IOException e)
			{
				// This also covers a failed open, read or write; the .part file is removed and the
				// exception passed on.
				part.delete();
				throw e;
			}
			finally
			{
				in.close();
			}

			// A cancel leaves no file and returns without an exception.
			if (cancelled)
				part.delete();
			else if (!part.renameTo(target))
			{
				part.delete();
				throw new IOException("Unable to rename " + part + " to " + target);
			}
		}
		finally
		{
			// Runs on every path, including the early HTTP error, so the connection is always
			// disconnected.
			conn.disconnect();
		}
	}
}
