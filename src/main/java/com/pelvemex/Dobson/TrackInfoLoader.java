/*
 * Runs a status lookup off the main thread. doInBackground derives the status-page URL from the
 * stream URL, fetches the page, parses its body into a Track and notes whether the fetch failed or
 * was redirected. onPostExecute then calls exactly one listener method, chosen from those notes.
 * The two URL fields are the only state passed between the threads: they are written in the
 * background and read afterwards on the main thread. Any IOException, including a malformed stream
 * URL, ends in the empty Track.
 */
package com.pelvemex.Dobson;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;

/**
 * Looks up the status of a live stream from its server's status page, 7.html at the root of the
 * stream's host and port. The page body holds
 * currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
class TrackInfoLoader extends TrackInfoTask<String>
{

	/**
	 * Receives the outcome of a lookup, on the main thread.
	 */
	public interface TrackInfoListener
	{
		void onTrackInfoLoaded(Track track);

		/**
		 * The lookup of that stream URL failed; track is the empty Track.
		 */
		default void onTrackInfoFailed(Track track, String html)
		{
			onTrackInfoLoaded(track);
		}

		/**
		 * The status page was read from rawUrl, where the server redirected the request.
		 */
		default void onTrackInfoRedirected(Track track, String rawUrl)
		{
			onTrackInfoLoaded(track);
		}
	}

	/**
	 * Set only in doInBackground's catch block; AsyncTask makes the value visible to
	 * onPostExecute.
	 */
	private String failedUrl;
	/**
	 * Set only when a page was parsed and the connection ended at a different URL.
	 */
	private String redirectedUrl;

	TrackInfoLoader(TrackInfoListener listener)
	{
		super(listener);
	}

	@Override
	protected Track doInBackground(String... params)
	{
		String streamUrl = params[0];
		try
		{
			URL stream = new URL(streamUrl);
			// Keeps the protocol, host and port but drops the stream's path and query. A URL
			// without a port gives -1, which the URL constructor takes as the protocol's default
			// port.
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			// Stream servers answer a player's request with the stream itself; a browser agent
			// gets the status page.
			HttpURLConnection conn = DownloadUtils.openConnection(status.toString(), null,
				Collections.singletonMap("User-Agent", "Mozilla/5.0"), 15000, 15000);
			try
			{
				// Any answer other than 200 counts as a failure, even if a body came back.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("status page: HTTP " + conn.getResponseCode());
				Track track = parseStatus(readBody(conn.getInputStream()));
				if (track == null)
					throw new IOException("status page: no status values");
				// conn.getURL() names where the connection ended up, which differs from status
				// when the request was redirected.
				if (!status.equals(conn.getURL()))
					redirectedUrl = conn.getURL().toString();
				return track;
			}
			finally
			{
				conn.disconnect();
			}
		}
		catch (IOException e)
		{
			Log.w("TrackInfoLoader", "no status for " + streamUrl + ": " + e);
			failedUrl = streamUrl;
			return Track.empty();
		}
	}

	@Override
	protected void onPostExecute(Track track)
	{
		// Failure is checked first. The failed stream URL, not page text, goes in the second
		// argument.
		if (failedUrl != null)
			listener.onTrackInfoFailed(track, failedUrl);
		else if (redirectedUrl != null)
			listener.onTrackInfoRedirected(track, redirectedUrl);
		else
			listener.onTrackInfoLoaded(track);
	}

	/**
	 * The Track of a status page, or null when its body does not hold the status values.
	 */
	private static Track parseStatus(String html)
	{
		String lower = html.toLowerCase(Locale.US);
		// The tag positions are found in the lower-cased copy, so <BODY> matches too.
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// end is -1 when the closing tag is missing, so this one test also rejects that case.
		if (start < 0 || end < start)
			return null;
		// The limit of 7 keeps commas inside the title: "3,1,10,100,8,128,A, B" gives the title
		// "A, B".
		String[] values = html.substring(start + "<body>".length(), end).split(",", 7);
		// Six values with no title are accepted and give an empty title.
		if (values.length < 6)
			return null;
		Track track = new Track();
		try
		{
			track.currentListeners = Integer.parseInt(values[0].trim());
			track.serverStatus = Integer.parseInt(values[1].trim());
			track.peakListeners = Integer.parseInt(values[2].trim());
			track.maxListeners = Integer.parseInt(values[3].trim());
			track.uniqueListeners = Integer.parseInt(values[4].trim());
			track.bitrate = Integer.parseInt(values[5].trim());
		}
		catch (NumberFormatException e)
		{
			// Any non-numeric count rejects the whole page rather than leaving a partly filled
			// Track.
			return null;
		}
		track.songTitle = (values.length > 6) ? values[6].trim() : "";
		return track;
	}

	private static String readBody(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			// Decodes the whole body as UTF-8; the stream is closed even if reading fails.
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}
}
