/*
 * A JUnit entry point that starts the app the way a launcher would and reports what the first
 * screen shows. It asks the package manager for the MAIN/LAUNCHER activity in the app's package,
 * builds that class with the same intent and lets the main looper run. It then measures and lays
 * out the window at a fixed 480 by 800 pixels and prints every visible non-empty text, depth
 * first. Finally it draws the window into a bitmap, which NATIVE graphics mode makes real pixels,
 * and writes it as a PNG.
 */
package com.pelvemex.Dobson;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test; run with -Dtest=Start): launches the activity that the manifest marks
 * MAIN/LAUNCHER, as Android does, prints the texts its window shows and saves a PNG of it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// This uses the same media stub as the tests, so a first screen that prepares audio can do
		// so on any source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// The first match is taken; with no launcher activity get(0) throws
		// IndexOutOfBoundsException, and setting the class makes the intent explicit for the built
		// activity.
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
		Activity activity = Robolectric.buildActivity(type, main).setup().get();
		// Idling runs the work the activity posted during setup before the window is measured.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs force the window to 480 by 800 whatever size the shadow display reports.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Started " + type.getName() + "; the window shows:");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		// FileOutputStream throws if the target directory does not exist; PNG is lossless, so the
		// quality argument of 100 has no effect.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
