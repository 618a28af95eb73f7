/*
 * Subclasses supply the layout and the screen's navigation facts through abstract methods.
 * onCreate uses them to set up the toolbar and the Up arrow, and onOptionsItemSelected and
 * NavigationHelper share parentIntent to find where Up leads. Each resume logs a screen view with
 * the title and type hooks.
 */
package com.pelvemex.Dobson;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import analytics.Analytics;

/**
 * Base of the podcast screens: sets the content through the setContentView() hook, installs the
 * layout's Toolbar as action bar, handles Up and hands the analytics hooks to the analytics
 * service.
 */
public abstract class AndromoActivity extends AppCompatActivity
{

	/**
	 * Tells whether a screen has a parent to go Up to.
	 */
	public static class NavigationHelper
	{

		public NavigationHelper()
		{
		}

		/**
		 * A detail screen can always go back to its list; any other screen needs a parent class,
		 * other than its own, that the manifest declares. The style is not used.
		 */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			return activity.isDetailActivity() || parentIntent(activity) != null;
		}
	}


	/**
	 * Sets the screen's layout. It is called right after super.onCreate, before the toolbar is
	 * looked up.
	 */
	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * True would colour the status bar from the toolbar swatch.
	 */
	protected abstract boolean getHandleCustomWindowColor();


	protected String getActivityTitleForAnalytics()
	{
		// String.valueOf turns a null title into the text "null" rather than failing.
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics()
	{
		return "";
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before the toolbar lookup below, which finds nothing until the layout is set.
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Logged on every resume, so returning to a screen counts as a new view.
		Analytics.logScreenView(getActivityTitleForAnalytics(), getActivityTypeForAnalytics());
	}


	protected void setToolbarTitle(int stringResId)
	{
		// Sets both the activity title, which the analytics hook reads, and the action bar's
		// title.
		setTitle(stringResId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(stringResId);
	}

	/**
	 * Called with the colours of the toolbar swatch; -1 means no colour. No palette of the screens'
	 * art is made here, so it is not called: the screens apply the theme colours in onCreate.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
	}

	/**
	 * The screens inflate their own menu and return this; the base adds nothing.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu)
	{
		return showMenu;
	}

	/**
	 * Up finishes a detail screen, which returns to the list that started it. A list screen
	 * starts its parent on top of the task and finishes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			if (!isDetailActivity())
			{
				// A list screen with no resolvable parent still finishes below, without starting
				// anything.
				Intent intent = parentIntent(this);
				if (intent != null)
				{
					// CLEAR_TOP removes the screens above an existing parent in the task rather
					// than stacking another copy on top.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * The first parent class, other than the activity's own, that resolves to a declared
	 * activity; null when there is none.
	 */
	private static Intent parentIntent(AndromoActivity activity)
	{
		String[] names = activity.getParentClassNamesArray();
		if (names == null)
			return null;
		for (String name : names)
		{
			// Null entries and the screen's own class are skipped, so Up never restarts the same
			// screen.
			if (name == null || name.equals(activity.getClass().getName()))
				continue;
			Intent intent = new Intent().setClassName(activity, name);
			// resolveActivityInfo returns null for a class the manifest does not declare, so the
			// next name is tried.
			if (intent.resolveActivityInfo(activity.getPackageManager(), 0) != null)
				return intent;
		}
		return null;
	}
}
