/*
 * Tests what the activity does at start. With no save a new game runs and its clock ticks; with a
 * saved flag the resume dialog shows and nothing plays. The board draws at a fixed screen size,
 * and if a plain file takes the app folder's name, neither play nor any dialog starts.
 */
package com.talrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The five dialogs that must all stay hidden when nothing starts.
	 */
	private static final int[] DIALOGS = { R.id.dialogMenu, R.id.dialogResume, R.id.dialogSound,
			R.id.dialogWin, R.id.dialogLose };

	@Test
	public void withNoSaveANewGameStartsAndTheClockTicks() {
		Game game = new Game();
		assertEquals("level 1, tiles 144, swaps 10, time 720000, playing true", game.state());
		Game.run(1000);
		assertEquals(719 * 1000, game.board.getRemainingTime());
	}

	@Test
	@Config(qualifiers = "w864dp-h528dp-land-mdpi")
	public void theBoardDrawsOnAScreenWhereTilesKeepTheirSize() {
		Game game = new Game();
		// Passes if drawing the whole board on an 864 by 528 mdpi canvas throws nothing.
		game.board.draw(new Canvas(Bitmap.createBitmap(864, 528, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void withASaveTheResumeDialogShows() {
		PreferenceHelper.putBoolean(RuntimeEnvironment.getApplication(), "key_has_saved_game", true);
		Game game = new Game();
		assertTrue(game.shows(R.id.dialogResume));
		// The clock does not run while the resume dialog waits for a choice.
		assertFalse(game.board.isPlaying());
	}

	@Test
	public void withoutTheAppFolderNothingStarts() throws Exception {
		// A plain file named com.talrera sits where the app folder would go.
		new File(Environment.getExternalStorageDirectory(), "com.talrera").createNewFile();
		Game game = new Game();
		assertFalse(game.board.isPlaying());
		for (int id : DIALOGS) {
			assertFalse(game.shows(id));
		}
	}
}
