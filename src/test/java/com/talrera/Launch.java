/*
 * Finds the activity the package's launch intent names, builds it with that intent and runs five
 * seconds of looper time. It then reports level, tiles, swaps, time, play state and any visible
 * dialog, and renders the decor view into a PNG.
 */
package com.talrera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app the way Android does, with Robolectric as the host: the manifest's launcher
 * intent names the activity, which runs on a landscape screen for a few seconds of game clock.
 * Prints what the screen holds and writes the window to target/screen.png. Maven's default test
 * run leaves it out; run it with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class Launch {

	@Test
	public void launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.talrera");
		// The class comes from the resolved intent, so whatever the manifest marks as launcher is
		// what starts. asSubclass throws ClassCastException if that class is not an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		MonsterView board = activity.findViewById(R.id.monsterView);
		String dialog = "none";
		String[] names = { "menu", "resume", "sound", "win", "lose" };
		int[] ids = { R.id.dialogMenu, R.id.dialogResume, R.id.dialogSound, R.id.dialogWin, R.id.dialogLose };
		// A later match in the list overwrites an earlier one, so with several dialogs showing,
		// the last of them in this order is reported.
		for (int i = 0; i < ids.length; i++) {
			if (activity.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
				dialog = names[i];
			}
		}
		// Remaining time is in milliseconds. 719000 gives 719 seconds, printed as 11:59.
		int time = board.getRemainingTime() / 1000;
		System.out.printf("level %d, tiles left %d, swaps %d, time %d:%02d, playing %b, dialog %s%n",
				board.getLevel(), board.getRemainingPikachu(), board.getRemainingSwap(), time / 60,
				time % 60, board.isPlaying(), dialog);

		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the PNG is exactly the window.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window " + window.getWidth() + "x" + window.getHeight() + " written to target/screen.png");
	}
}
