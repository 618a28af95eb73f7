/*
 * Keeps a context and an intent, and starts the activity only when run is called, so the start can
 * happen later.
 */
package com.pelvemex.Dobson;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run; the pending action handed to AdHelper while an ad may show.
 */
final class IntentLauncher implements Runnable
{

	private final Context context;
	private final Intent intent;

	IntentLauncher(Context context, Intent intent)
	{
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK. The flag is added to the held intent itself, so it stays set on
		// later runs.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
