package com.talrera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.robolectric.Robolectric;

/** Drives the app as a player does: start, touches at tile centres, clicks and the clock. */
final class Game {

	final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	final MonsterView board = activity.findViewById(R.id.monsterView);

	void touch(int row, int col) {
		int tile = board.getMeasuredWidth() / 18;
		long now = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				col * tile + tile / 2, row * tile + tile / 2, 0));
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	boolean shows(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	boolean played(int sound) {
		return shadowOf(board.soundPool).wasResourcePlayed(sound);
	}

	static void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
