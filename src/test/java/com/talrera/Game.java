/*
 * Drives one Robolectric-built MainActivity and its MonsterView from tests. A test lays an 18 by
 * 11 board as a space-separated string of tile numbers, then touches cells, presses keys or clicks
 * views, and advances the main looper's clock with run. Timers fire only inside run, so a test
 * decides when the clock ticks. The accessors then read the board, dialogs, background picture and
 * played sounds back for assertions.
 */
package com.talrera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the app as a player does: start, touches at tile centres, clicks, keys and the clock. */
final class Game {

	final ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();

	final MainActivity activity = host.get();

	final MonsterView board = activity.findViewById(R.id.monsterView);

	/** Lays a board from rows of 18 cells, '.' empty and 'a' to 'z' tiles 1 to 26; rows left out are empty. */
	void lay(String... rows) {
		StringBuilder map = new StringBuilder();
		int count = 0;
		// Walks all 11 rows of 18 cells, 198 in all, row by row. Cells past a short row, or rows
		// not given, count as '.', so lay("", ".aa") fills only row 1, columns 1 and 2.
		for (int y = 0; y < 11; y++) {
			for (int x = 0; x < 18; x++) {
				char c = y < rows.length && x < rows[y].length() ? rows[y].charAt(x) : '.';
				// Each cell becomes its tile number and a space, e.g. 'b' gives 2 and 'z' gives
				// 26. The trailing space is trimmed before the map is set.
				map.append(c == '.' ? 0 : c - 'a' + 1).append(' ');
				count += c == '.' ? 0 : 1;
			}
		}
		board.setMap(map.toString().trim());
		// The remaining count is the number of non-empty cells, so it always agrees with the map:
		// lay("", ".aa") sets 2.
		board.setRemainingPikachu(count);
	}

	int tile(int row, int col) {
		// Cells are read in the order lay wrote them, so row 3, column 5 is entry 3 * 18 + 5 = 59.
		return Integer.parseInt(board.getMap().split(" ")[row * 18 + col]);
	}

	void touch(int row, int col) {
		// Tiles are taken as square, one eighteenth of the measured width. With a width of 720,
		// size is 40, and row 1, column 2 is pressed at x 100, y 60.
		int size = board.getMeasuredWidth() / 18;
		press(board, col * size + size / 2, row * size + size / 2);
	}

	/** Touches two tiles and lets the shown match run its course. */
	void match(int row1, int col1, int row2, int col2) {
		touch(row1, col1);
		touch(row2, col2);
		run(300);
	}

	String state() {
		return "level " + board.getLevel() + ", tiles " + board.getRemainingPikachu() + ", swaps "
				+ board.getRemainingSwap() + ", time " + board.getRemainingTime() + ", playing " + board.isPlaying();
	}

	static void press(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point and time make a single tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	boolean shows(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	int background() {
		ImageView background = activity.findViewById(R.id.imgBackground);
		return shadowOf(background.getDrawable()).getCreatedFromResId();
	}

	boolean played(int sound) {
		return shadowOf(board.soundPool).wasResourcePlayed(sound);
	}

	static void run(long millis) {
		// Advances the paused main looper's clock by the given time and runs every task that falls
		// due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
