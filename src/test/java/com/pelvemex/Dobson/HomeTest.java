/*
 * Robolectric test of the home activity: its list shows three rows, the first titled from the
 * resource string. Tapping each row in turn starts the first list screen, then the second, then a
 * VIEW intent on the market URI.
 */
package com.pelvemex.Dobson;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home screen lists the sections by their titles and opens the one tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void listsTheSectionsAndOpensEach() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The list is reached by position: the second child of the content view's root layout. The
		// casts fail if the layout moves the list or wraps it differently.
		ViewGroup layout = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) layout.getChildAt(1);
		assertEquals(3, list.getCount());
		assertEquals(home.getString(R.string.Podcast30812_activity_title), list.getItemAtPosition(0));

		// Each click records one started activity. getNextStartedActivity takes them off the queue
		// in order, so it is read once right after each click.
		list.performItemClick(null, 0, 0);
		assertEquals(Podcast30812.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 1, 1);
		assertEquals(Podcast30813.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 2, 2);
		Intent store = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://" + home.getString(R.string.Market235356_sublink), store.getDataString());
	}
}
