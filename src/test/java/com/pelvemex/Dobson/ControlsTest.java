/*
 * Drives the settings screen, the Market235356 store link, the receiver AdHelper registers,
 * several custom views and Glide's manifest registration under Robolectric, each test building its
 * own activity or view and checking what it can observe afterwards. Some tests write static fields
 * (InterstitialHelperBase's awaited item, TextureSizeHolder's sizes), which outlive the test, so a
 * test that reads them sets them first. Work that a change posts to the main looper only runs when
 * the looper is idled, which is why idle calls sit between an action and its assertions.
 */
package com.pelvemex.Dobson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 9: the settings screen, the store link, the ad stand-in, Glide and the custom views.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	/**
	 * setup() takes a plain Activity through create, start and resume, so views get a themed
	 * context; each call returns a fresh instance.
	 */
	private Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void preferencesChangePlayModeShowEntryAndUpCloses() {
		// setup() attaches the preference fragment before findFragmentById runs, so the lookup
		// cannot return null for a resumed screen.
		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
		PodcastPreferences prefs = controller.get();
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) prefs.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// Before any change, the summary shows the selected entry's label and the stored default
		// reads back as STREAM.
		assertEquals(mode.getEntry().toString(), mode.getSummary().toString());
		assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(prefs));

		mode.setValue(PlaybackMode.DOWNLOAD.name());
		// Idling runs whatever the value change posted, so the summary and the stored default are
		// current before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));
		assertEquals(prefs.getString(R.string.play_mode_download), mode.getSummary().toString());

		// The home item is the toolbar's up arrow; clicking it must finish the screen.
		shadowOf(prefs).clickMenuItem(android.R.id.home);
		assertTrue(prefs.isFinishing());
	}

	@Test
	public void storeLinkOpensMarket() {
		Activity activity = activity();
		// Robolectric does not check that a started intent resolves by default, so runIntent's
		// first choice, the market: URI built from the sublink string, is what gets recorded.
		new Market235356().runIntent(activity);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals("market://" + activity.getString(R.string.Market235356_sublink), sent.getDataString());
	}

	@Test
	public void storeLinkFallsBackToWebWhenNoStoreApp() {
		Activity activity = activity();
		String web = "http://play.google.com/store/apps/" + activity.getString(R.string.Market235356_sublink);
		// A ResolveInfo with its activity and application info filled in, standing for a browser
		// that can open the web link.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "test.browser";
		browser.activityInfo.name = "test.browser.Browser";
		browser.activityInfo.applicationInfo = new ApplicationInfo();
		browser.activityInfo.applicationInfo.packageName = "test.browser";
		// Only the exact http URI resolves; the market: intent still matches nothing.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// With activity checks on, starting an intent that nothing resolves throws, so runIntent
		// has to take its web fallback.
		shadowOf(activity.getApplication()).checkActivities(true);

		new Market235356().runIntent(activity);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals(web, sent.getDataString());
	}

	/**
	 * Issue 3's round trip: the player's own STATE_CHANGED broadcast on a pause reaches the receiver
	 * AdHelper registers, which keeps the paused item while one is awaited (as tryShow sets it when
	 * an ad covers the app; the stand-in never has one).
	 */
	@Test
	public void audioReceiverKeepsTheItemThePlayerPauses() {
		Activity activity = activity();
		Application app = activity.getApplication();
		// The receiver is static: drop one left registered with an earlier test's application.
		InterstitialHelperBase.unregisterReceiver(app);
		// Registers the receiver with this application; the callback does nothing because nothing
		// needs launching here.
		AdHelper.launchAfterAd(activity, () -> { });
		// Clears any item and raises the flag, the state the receiver needs before it will keep a
		// paused item.
		InterstitialHelperBase.currentItem = null;
		InterstitialHelperBase.awaitingItem = true;

		String uri = "http://127.0.0.1:9/ad.mp3";
		// Every media source reports a 3000 ms duration and no preparation delay, so play starts
		// without waiting.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		// A one-item REMOTE playlist, so track index 0 is the uri above.
		audio.setPlaylist(new Playlist.PlaylistExpander("ControlsTest/list", "Test").expand(new String[] { uri },
				new String[] { "Clip" }, new String[] { "" }, new String[] { "REMOTE" }).build());
		audio.onStartCommand(new Intent(audio.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.pelvemex.Dobson.extra.TRACK_INDEX", 0), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Starting playback alone leaves the flag raised; only the pause below is expected to
		// clear it.
		assertTrue(InterstitialHelperBase.awaitingItem);

		// The pause uses a later start id; its STATE_CHANGED broadcast is delivered by the idle
		// that follows.
		audio.onStartCommand(new Intent(audio.getPauseAction(), null, app, AudioService.class), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(InterstitialHelperBase.currentItem);
		assertEquals(uri, InterstitialHelperBase.currentItem.uri);
		assertFalse(InterstitialHelperBase.awaitingItem);
	}

	@Test
	public void scrollingTextViewAlwaysFocusedForMarquee() {
		ScrollingTextView title = new ScrollingTextView(activity());
		// Losing window focus must not drop focus, since the marquee only scrolls a focused
		// TextView.
		title.onWindowFocusChanged(false);
		assertTrue(title.isFocused());
	}

	@Test
	public void tintFollowsState() {
		TintableImageView image = new TintableImageView(activity(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "#ff00ff00").build());
		assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), image.getColorFilter());

		// The first row matches the selected state and the empty second row matches any state, so
		// an unselected view resolves to blue.
		image.setTintList(new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} },
				new int[] { Color.RED, Color.BLUE }), PorterDuff.Mode.SRC_IN);
		assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), image.getColorFilter());
		// Selecting changes the drawable state, and the filter is recomputed from the list to red.
		image.setSelected(true);
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), image.getColorFilter());
	}

	/** A row whose holder asks for a divider only at position 2. */
	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
		Holder(View v) {
			super(v);
		}

		@Override
		public boolean shouldDivide() {
			// getLayoutPosition is the row's position in the latest layout, so of four rows only
			// the third asks for a divider.
			return getLayoutPosition() == 2;
		}
	}

	@Test
	public void dividerOnlyWhereHolderAsks() {
		Activity activity = activity();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		// Four 50px rows fit in the 800px list, so all are laid out and child index equals adapter
		// position.
		list.setAdapter(new RecyclerView.Adapter<Holder>() {
			@Override
			public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
				TextView row = new TextView(parent.getContext());
				row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
				return new Holder(row);
			}

			@Override
			public void onBindViewHolder(Holder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 4;
			}
		});
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
		list.addItemDecoration(decoration);
		// Exact measure and layout create the children before getItemOffsets is asked about them.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		// Expected offsets: the asking row gets padding plus the divider's height on top, for
		// example 16 + 1 = 17 with a 16px padding and 1px divider; the last row gets none on top
		// and padding below.
		int pad = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		int dividerHeight = activity.obtainStyledAttributes(new int[] { android.R.attr.listDivider }).getDrawable(0).getIntrinsicHeight();
		Rect middle = new Rect(), last = new Rect();
		decoration.getItemOffsets(middle, list.getChildAt(2), list, new RecyclerView.State());
		decoration.getItemOffsets(last, list.getChildAt(3), list, new RecyclerView.State());
		assertEquals(pad + dividerHeight, middle.top);
		assertEquals(0, last.top);
		assertEquals(pad, last.bottom);
	}

	/** Records what the web view offers its nested scrolling parent. */
	static class ScrollParent extends FrameLayout {
		/**
		 * Only the latest onNestedScroll values are kept, each call overwriting the last.
		 */
		int dyConsumed, dyUnconsumed;

		ScrollParent(Activity activity) {
			super(activity);
		}

		@Override
		public boolean onStartNestedScroll(View child, View target, int axes) {
			// Accepting every nested scroll lets the web view find this frame as its parent on
			// ACTION_DOWN.
			return true;
		}

		@Override
		public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
			this.dyConsumed = dyConsumed;
			this.dyUnconsumed = dyUnconsumed;
		}
	}

	@Test
	public void webViewOffersUnconsumedScrollToParent() {
		Activity activity = activity();
		ScrollParent parent = new ScrollParent(activity);
		NestedScrollWebView web = new NestedScrollWebView(activity);
		parent.addView(web);

		// ACTION_DOWN at y 300 starts the nested scroll.
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
		assertTrue(web.hasNestedScrollingParent());
		// At the top, a 30px pull down cannot scroll the page: all of it goes to the parent.
		web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 330, 0));
		// dy is the previous y minus the new one, 300 - 330 = -30, so a downward pull is negative.
		assertEquals(0, parent.dyConsumed);
		assertEquals(-30, parent.dyUnconsumed);
		// ACTION_UP ends the nested scroll and releases the parent.
		web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 330, 0));
		assertFalse(web.hasNestedScrollingParent());
	}

	@Test
	public void pagerYieldsToWebViewThatScrolls() {
		Activity activity = activity();
		WebViewPager pager = new WebViewPager(activity, null);
		ExtendedWebView web = new ExtendedWebView(activity) {
			@Override
			public boolean canScrollHorizontally(int direction) {
				return direction > 0;	// more page to the right only
			}
		};
		// A drag to the left (dx < 0) reveals more on the right: the web view takes it.
		assertTrue(pager.canScroll(web, false, -20, 0, 0));
		assertFalse(pager.canScroll(web, false, 20, 0, 0));
	}

	@Test
	public void layoutRecordsTextureSizeOnFirstDraw() {
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity(), null);
		// A canvas claiming hardware acceleration with fixed bitmap limits, which onDraw copies
		// into TextureSizeHolder.
		layout.onDraw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		});
		assertEquals(4096, TextureSizeHolder.maxTextureWidth);
		assertEquals(2048, TextureSizeHolder.maxTextureHeight);
		// Drawing is switched off once the sizes are recorded, so later draws do not probe again.
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void slidingPanelGoneWhenAnimationEnds() {
		// panelDuration sets the fade length to 500 ms.
		SlidingPanel panel = new SlidingPanel(activity(), Robolectric.buildAttributeSet().addAttribute(R.attr.panelDuration, "500").build());
		// The panel's own fade, run to its end.
		Animation fade = ReflectionHelpers.getField(panel, "slideAnimation");
		fade.start();
		// The call at time 0 fixes the start; the call at 1000, past the 500 ms duration, ends the
		// animation and fires its end listener, which hides the panel.
		fade.getTransformation(0, new Transformation());
		fade.getTransformation(1000, new Transformation());
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void glideFindsConfiguration() {
		boolean found = false;
		// ManifestParser builds the GlideModules named in the manifest's meta-data; the check
		// passes if any one is GlideConfiguration.
		for (GlideModule module : new ManifestParser(RuntimeEnvironment.getApplication()).parse())
			found |= module instanceof GlideConfiguration;
		assertTrue(found);
	}
}
