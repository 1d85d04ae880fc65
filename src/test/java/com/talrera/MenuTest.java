/*
 * Tests the dialogs and buttons around play: menu, sound, resume, win and lose, saving and
 * quitting, and how pausing and resuming the activity treat the clock and system volume.
 * Saved-game data goes through PreferenceHelper, so a second Game in the same test sees what the
 * first one stored. Ending is checked by the activity finishing and the process being recorded as
 * killed.
 */
package com.talrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Used to check the system stream, which the game volume is written to while the activity
	 * runs.
	 */
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

	@Test
	public void menuButtonKeysAndOverlayOpenAndCloseTheMenu() {
		Game game = new Game();
		// Touching the board at row 0, column 16 opens the menu, as the next assertion checks.
		game.touch(0, 16);
		assertTrue(game.shows(R.id.dialogMenu));
		game.key(KeyEvent.KEYCODE_BACK);
		assertFalse(game.shows(R.id.dialogMenu));
		game.key(KeyEvent.KEYCODE_MENU);
		assertTrue(game.shows(R.id.dialogMenu));
		// A tap on the menu dialog view itself, at its top-left, closes it.
		Game.press(game.activity.findViewById(R.id.dialogMenu), 5, 5);
		assertFalse(game.shows(R.id.dialogMenu));
	}

	@Test
	public void keysCloseSoundWinAndLoseDialogsInOrderBeforeTheMenu() {
		// Both keys are run through the same steps, since each closes dialogs the same way.
		for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU }) {
			Game game = new Game();
			game.click(R.id.btnSound);
			game.activity.showWinDialog(0);
			game.activity.showLoseDialog();
			// Keys close dialogs in this order, sound first, though lose was opened last. After
			// press i, only dialogs later in the list still show: after the first press win and
			// lose remain.
			int[] order = { R.id.dialogSound, R.id.dialogWin, R.id.dialogLose };
			for (int i = 0; i < order.length; i++) {
				game.key(key);
				for (int j = 0; j < order.length; j++) {
					assertEquals(j > i, game.shows(order[j]));
				}
				assertFalse(game.shows(R.id.dialogMenu));
			}
			// With all three closed, one more press opens the menu.
			game.key(key);
			assertTrue(game.shows(R.id.dialogMenu));
		}
	}

	@Test
	public void replayFromMenuWinAndLoseStartsAtLevelOne() {
		Game game = new Game();
		int[][] dialogs = { { R.id.dialogMenu, R.id.btnReplay }, { R.id.dialogWin, R.id.btnWinReplay },
				{ R.id.dialogLose, R.id.btnLoseReplay } };
		for (int[] dialog : dialogs) {
			// Level, swaps and the stopped flag are set away from a fresh game so replay has to
			// reset them. Each dialog is made visible directly rather than reached through play.
			game.board.setLevel(4);
			game.board.setRemainingSwap(3);
			game.board.stopped = true;
			game.activity.findViewById(dialog[0]).setVisibility(View.VISIBLE);
			game.click(dialog[1]);
			assertFalse(game.shows(dialog[0]));
			Game.run(1000);
			// A fresh game has 144 tiles, 10 swaps and 720000 ms; one second of run leaves 719000.
			assertEquals("level 1, tiles 144, swaps 10, time 719000, playing true", game.state());
		}
	}

	@Test
	public void soundDialogSetsAndKeepsTheGameVolume() {
		Game game = new Game();
		game.click(R.id.btnSound);
		assertTrue(game.shows(R.id.dialogSound));
		// Runs tasks already posted on the main looper before the seek bar is pressed.
		Game.run(0);
		SeekBar bar = game.activity.findViewById(R.id.sbVolume);
		// A press at the right end gives volume 7, the top of the bar; at the left end it gives 0
		// and the off picture.
		Game.press(bar, bar.getWidth() - 1, bar.getHeight() / 2);
		assertVolume(game, 7, R.drawable.btn_volume_on);
		Game.press(bar, 0, bar.getHeight() / 2);
		assertVolume(game, 0, R.drawable.btn_volume_off);
		// The volume button goes from 0 to 3 and from 3 back to 0, and moves the bar to match.
		game.click(R.id.btnVolume);
		assertVolume(game, 3, R.drawable.btn_volume_on);
		assertEquals(3, bar.getProgress());
		game.click(R.id.btnVolume);
		assertVolume(game, 0, R.drawable.btn_volume_off);

		game.click(R.id.btnOK);
		assertFalse(game.shows(R.id.dialogSound));
		game.click(R.id.btnSound);
		Game.press(game.activity.findViewById(R.id.dialogSound), 5, 5);
		assertFalse(game.shows(R.id.dialogSound));
	}

	private void assertVolume(Game game, int volume, int picture) {
		// The game volume is checked in three places: the system stream, the game_volume
		// preference and the button picture.
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
		assertEquals(volume, PreferenceHelper.getInt(app, "game_volume"));
		View button = game.activity.findViewById(R.id.btnVolume);
		assertEquals(picture, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void saveAndQuitThenResumePlaysOnFromTheSave() {
		Game game = new Game();
		game.board.setLevel(5);
		game.lay("", ".ab", "", "...ba");
		game.board.setRemainingSwap(7);
		// Three seconds run, so 717000 ms is saved. After resuming, one more second gives 716000,
		// showing the saved time carries over.
		Game.run(3000);
		String map = game.board.getMap();
		game.click(R.id.btnSaveAndQuit);
		assertEnds(game);

		game = new Game();
		assertTrue(game.shows(R.id.dialogResume));
		game.click(R.id.btnResume);
		assertFalse(game.shows(R.id.dialogResume));
		// Resuming clears the saved-game flag, so a later start would not offer the save again.
		assertFalse(PreferenceHelper.getBoolean(app, "key_has_saved_game"));
		assertEquals(map, game.board.getMap());
		assertEquals(R.drawable.level5, game.background());
		Game.run(1000);
		assertEquals("level 5, tiles 4, swaps 7, time 716000, playing true", game.state());
	}

	@Test
	public void saveAndQuitWithNoGameBeingPlayedSavesNothing() {
		Game game = new Game();
		game.board.setRemainingTime(0);
		// From 0, one more tick takes the clock below zero and loses the game, so nothing is
		// playing when save is pressed.
		Game.run(1000);
		game.click(R.id.btnSaveAndQuit);
		assertFalse(PreferenceHelper.getBoolean(app, "key_has_saved_game"));
		assertEnds(game);
	}

	@Test
	public void newGameFromTheResumeDialogStartsFreshAndDropsTheSave() {
		PreferenceHelper.putBoolean(app, "key_has_saved_game", true);
		PreferenceHelper.putInt(app, "key_level", 5);
		Game game = new Game();
		// leaving and coming back while the dialog shows starts no clock
		game.host.pause().resume();
		game.click(R.id.btnNewGame);
		assertFalse(PreferenceHelper.getBoolean(app, "key_has_saved_game"));
		Game.run(1000);
		// The saved level 5 is ignored; play starts at level 1.
		assertEquals("level 1, tiles 144, swaps 10, time 719000, playing true", game.state());
	}

	@Test
	public void quitFromMenuWinAndLoseDropsTheSaveAndEnds() {
		for (int button : new int[] { R.id.btnQuit, R.id.btnWinQuit, R.id.btnLoseQuit }) {
			// The kill record is cleared each round, so wasKilled reflects only this button.
			ShadowProcess.clearKilledProcesses();
			Game game = new Game();
			PreferenceHelper.putBoolean(app, "key_has_saved_game", true);
			game.click(button);
			assertFalse(PreferenceHelper.getBoolean(app, "key_has_saved_game"));
			assertEnds(game);
		}
	}

	private static void assertEnds(Game game) {
		assertTrue(game.activity.isFinishing());
		// The process kill is only seen once the lifecycle has run through destroy.
		game.host.pause().stop().destroy();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void leavingStopsTheClockAndGivesBackTheSystemVolume() {
		PreferenceHelper.putInt(app, "game_volume", 6);
		int systemVolume = audio.getStreamVolume(AudioManager.STREAM_SYSTEM);
		Game game = new Game();
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
		game.host.pause();
		assertEquals(systemVolume, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
		Game.run(3000);
		// While paused, three seconds pass without a tick: the clock stays at 720000.
		assertEquals(720 * 1000, game.board.getRemainingTime());
		game.host.resume();
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
		Game.run(1000);
		assertEquals(719 * 1000, game.board.getRemainingTime());

		// a replay while away runs one clock after coming back
		game.host.pause();
		game.click(R.id.btnReplay);
		game.host.resume();
		Game.run(1000);
		// 719000 rather than 718000, so only one clock ticks after the replay and the resume.
		assertEquals(719 * 1000, game.board.getRemainingTime());
	}
}
