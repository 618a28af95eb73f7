/*
 * Base for the Robolectric tests of the two list screens. Before each test it serves files from
 * stubs/podcast-host over HTTP on port 8642; if that port is already bound, it uses the server
 * already there. Subclasses fill app, audio, screen, list and adapter. The helpers then reach a
 * row by laying out the window, build its context menu and choose an item by group. They also
 * drain the started-service queue to run playlist-manager requests or find other services'
 * intents. Most helpers idle the main looper first, so posted work has run before anything is
 * checked.
 */
package com.pelvemex.Dobson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * What the tests of the two list screens share: the podcast host stand-in on the port the track
 * arrays name, and a user's ways into the screen (its rows, the track menu, the track-info dialog)
 * with the services it starts.
 */
public abstract class ListScreenTest {

	/**
	 * Set by the subclass's setup; the row, menu and index helpers read screen, list and adapter
	 * and need them set first.
	 */
	protected Application app;
	protected AudioService audio;
	protected Activity screen;
	protected RecyclerView list;
	protected PodcastListAdapter adapter;

	/**
	 * Null when the port was already bound, so stopThePodcastHost has nothing to stop.
	 */
	private HttpServer host;

	@Before
	public void serveThePodcastHost() throws IOException {
		host = HttpServer.create();
		host.createContext("/", exchange -> {
			File file = new File("stubs/podcast-host", exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// A length of -1 tells HttpServer that no body follows; 0 would mean chunked encoding.
			// A missing or empty file therefore answers with headers only: 404 or 200.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		try {
			// The fixed port is the one the track arrays use. A BindException means something
			// already answers there, and the test runs against that.
			host.bind(new InetSocketAddress(8642), 0);
			host.start();
		}
		catch (BindException alreadyServed) {
			host = null;	// stubs/podcast-host/serve.sh is up already
		}
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopThePodcastHost() {
		if (host != null)
			host.stop(0);
	}

	/**
	 * Runs the requests the screen sent its playlist manager, as the system would, and delivers the
	 * replies; returns the requests' actions in order.
	 */
	protected List<String> runPlaylistManager(Class<? extends IntentService> manager) {
		List<String> actions = new ArrayList<>();
		idle();
		Intent request;
		// Handling a request can queue further ones, so the loop keeps taking the next intent for
		// this manager until none is left. Intents for other services met on the way are taken off
		// the queue and lost.
		while ((request = startedService(i -> isFor(i, manager))) != null) {
			actions.add(request.getAction());
			// handleIntent runs onHandleIntent on this thread, so the manager's work and
			// broadcasts are done before the looper is idled.
			Robolectric.buildIntentService(manager, request).create().handleIntent();
			idle();
		}
		return actions;
	}

	protected ContextMenu longPress(int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Fills the builder the same way a long press on the row would, without a touch event.
		row(index).createContextMenu(menu);
		return menu;
	}

	protected void choose(ContextMenu menu, int group) {
		// Items are matched by group id, not item id; the tests name each menu action by its
		// group.
		MenuItem item = find(menu, group);
		assertNotNull("menu group " + group, item);
		// The screen must report the item as handled. The looper is idled afterwards so any
		// services it starts are queued before the caller looks.
		assertTrue(screen.onContextItemSelected(item));
		idle();
	}

	protected static MenuItem find(ContextMenu menu, int group) {
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		return null;
	}

	protected Intent startedService(Predicate<Intent> wanted) {
		Intent intent;
		// Reading the queue consumes it: intents before the first match are dropped too, so a
		// later call sees only what was started after the match.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			if (wanted.test(intent))
				return intent;
		return null;
	}

	protected static boolean isFor(Intent intent, Class<?> type) {
		// An intent with no component never matches.
		return intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName());
	}

	protected int indexOfTitle(String title) {
		for (int i = 0; i < adapter.getItemCount(); i++)
			if (title.equals(adapter.getItem(i).title))
				return i;
		fail("no row " + title);
		return -1;
	}

	/** Waits for the loader and returns the shown track-info dialog. */
	protected static Dialog waitForInfo() throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, idling the looper each time so the
		// loader's result can post the dialog. A dialog counts only once it shows a title view.
		for (int n = 0; n < 100; n++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
				return dialog;
			Thread.sleep(50);
		}
		fail("no track info dialog");
		return null;
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Waits for the cache sync to give the row that state label. */
	protected void waitForRow(int index, int label) throws InterruptedException {
		String wanted = screen.getString(label);
		String shown = "";
		// Polls up to 50 times at 50 ms and looks up the row again each time, since the sync can
		// rebind it. The final assert shows the last text seen if the label never came.
		for (int n = 0; n < 50 && !shown.contains(wanted); n++) {
			Thread.sleep(50);
			View row = row(index);
			shown = ((TextView) row.findViewById(R.id.status_text)).getText().toString();
		}
		assertEquals(wanted, shown);
	}

	protected View row(int index) {
		// A row has a view holder only once it is laid out. Without the scroll and layout,
		// findViewHolderForAdapterPosition returns null and itemView throws.
		list.scrollToPosition(index);
		layout();
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	protected void layout() {
		idle();
		View root = screen.getWindow().getDecorView();
		// Fixed 480 by 800 pixel bounds give the RecyclerView a size to place rows in.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
