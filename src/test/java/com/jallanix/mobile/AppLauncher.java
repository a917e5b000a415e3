/*
 * Finds the launcher activity through the package manager's launch intent, brings it up with
 * Robolectric and prints the title and message of the latest alert dialog. Both windows are then
 * drawn into one bitmap, with the dialog centred over the activity, and saved as a PNG.
 */
package com.jallanix.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, with Robolectric as its host: the manifest's launcher activity
 * is created and set going. Prints what the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	public static void main(String[] args) {
		// Runs this class's tests through JUnit, so the single test can be started as a plain
		// program.
		JUnitCore.main(AppLauncher.class.getName());
	}

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.jallanix.mobile");
		// The class is loaded from the intent's component name, so whichever activity the manifest
		// marks as launcher is the one built; setup takes it through to resumed.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println(activity.getTitle() + " shows: " + shadowOf(dialog).getTitle() + "\n"
				+ shadowOf(dialog).getMessage());

		View screen = activity.getWindow().getDecorView();
		View box = dialog.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		// Centres the dialog: a 900-wide box on a 1080-wide screen is shifted 90 pixels right.
		canvas.translate((screen.getWidth() - box.getWidth()) / 2f,
				(screen.getHeight() - box.getHeight()) / 2f);
		box.draw(canvas);
		// FileOutputStream throws if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}
}
