/*
 * Hosts the game screen: it wires the menu, resume, sound, win and lose overlays and their buttons
 * to one click handler, and drives MonsterView through start, restart, pause and resume. Saving
 * writes the level, counters, time and map to preferences along with a saved-game flag. go() shows
 * the resume overlay when that flag is set, and Resume reads the values back. On resume the system
 * sound stream is set from a stored game volume, and on pause it goes back to the level read at
 * creation. Quitting finishes the activity, and onDestroy then ends the process.
 */
package com.talrera;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;

public class MainActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
	private ImageView background;
	/**
	 * Drawable ids for levels 1 to 8, read at index level minus one by setLevelImage.
	 */
	private int[] levelImages;
	private MonsterView monsterView;
	private AudioManager audioManager;
	private SeekBar volumeBar;
	/**
	 * Maximum of the system stream and also the seek bar's maximum; half of it is the default game
	 * volume.
	 */
	private int maxVolume;
	private int startVolume;
	/**
	 * Current game volume in stream steps; 0 means muted and selects the off icon.
	 */
	private int volume;
	private View loseDialog;
	private View winDialog;
	private View resumeDialog;
	private View soundDialog;
	/**
	 * System stream level read in onCreate; onPause puts it back so the game's volume is not left
	 * on the device.
	 */
	private int systemVolume;

	private ImageButton replayButton;
	private ImageButton soundButton;
	private ImageButton saveAndQuitButton;
	private ImageButton quitButton;

	private ImageButton resumeButton;
	private ImageButton newGameButton;

	private ImageButton okButton;
	private ImageButton volumeButton;
	private ImageButton winReplayButton;
	private ImageButton winQuitButton;
	private ImageButton loseReplayButton;
	private ImageButton loseQuitButton;

	/**
	 * Set just before finish() on the quit paths; onDestroy kills the process only when it is
	 * true, so other kinds of destruction leave the process alone.
	 */
	private boolean quitting;

	private View menuDialog;

	/**
	 * Writes every value restoreGame reads, plus the flag go() checks. Each put commits on its
	 * own, so the flag is already true before the map is stored.
	 */
	private void saveAndExit() {
		PreferenceHelper.putBoolean(this, "key_has_saved_game", true);
		PreferenceHelper.putInt(this, "key_level",
				monsterView.getLevel());

		PreferenceHelper.putInt(this, "key_remaining_pikachu",
				monsterView.getRemainingPikachu());
		PreferenceHelper.putInt(this, "key_remaining_swap",
				monsterView.getRemainingSwap());
		PreferenceHelper.putInt(this, "key_remaining_time",
				monsterView.getRemainingTime());
		PreferenceHelper
				.putString(this, "key_map", monsterView.getMap());

		quitting = true;
		finish();
	}

	/**
	 * A missing key reads as 0 or an empty map string. The level goes to both the view and the
	 * background, and start() runs only after all the state is set.
	 */
	private void restoreGame() {
		int level = PreferenceHelper.getInt(this, "key_level");
		int pikachu = PreferenceHelper.getInt(this,
				"key_remaining_pikachu");
		int swap = PreferenceHelper.getInt(this, "key_remaining_swap");
		int time = PreferenceHelper.getInt(this, "key_remaining_time");
		String map = PreferenceHelper.getString(this, "key_map");

		monsterView.setLevel(level);
		setLevelImage(level);
		monsterView.setRemainingPikachu(pikachu);
		monsterView.setRemainingSwap(swap);
		monsterView.setRemainingTime(time);
		monsterView.setMap(map);
		monsterView.start();
	}

	/**
	 * Clearing the flag makes the next go() start a fresh game instead of offering a resume.
	 */
	private void exitWithoutSaving() {
		PreferenceHelper.putBoolean(this, "key_has_saved_game", false);
		quitting = true;
		finish();
	}

	public void showLoseDialog() {
		loseDialog.setVisibility(View.VISIBLE);
	}

	public void showWinDialog(int score) {
		winDialog.setVisibility(View.VISIBLE);
	}

	/**
	 * Levels outside 1 to the array length (8) leave the background unchanged; for example, level
	 * 3 shows levelImages[2].
	 */
	public void setLevelImage(int level) {
		if (level > 0 && level <= levelImages.length) {
			background.setImageResource(levelImages[level - 1]);
		}
	}

	public void showResumeDialog() {
		if (resumeDialog.getVisibility() == View.GONE) {
			resumeDialog.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The menu opens or closes only while the resume and sound overlays are both hidden, so it
	 * never stacks over them.
	 */
	public void toggleMenu() {
		if (resumeDialog.getVisibility() == View.GONE
				&& soundDialog.getVisibility() == View.GONE) {
			if (menuDialog.getVisibility() == View.VISIBLE) {
				menuDialog.setVisibility(View.GONE);
			} else {
				menuDialog.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Nothing starts unless the native check passes. With a saved game, the resume overlay lets
	 * the user pick Resume or New Game; otherwise the flag is written as false and a new game
	 * starts.
	 */
	public void go() {
		if (JNI.getInstance().valid()) {
			if (PreferenceHelper.getBoolean(this, "key_has_saved_game")) {
				showResumeDialog();
			} else {
				PreferenceHelper.putBoolean(this, "key_has_saved_game",
						false);
				monsterView.start();
			}
		}
	}

	/**
	 * Closes the topmost shown overlay in the order sound, win, lose, and otherwise toggles the
	 * menu. super is never called, so back never finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (soundDialog.getVisibility() == View.VISIBLE) {
			soundDialog.setVisibility(View.GONE);
		} else if (winDialog.getVisibility() == View.VISIBLE) {
			winDialog.setVisibility(View.GONE);
		} else if (loseDialog.getVisibility() == View.VISIBLE) {
			loseDialog.setVisibility(View.GONE);
		} else {
			toggleMenu();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnWinReplay:
			winDialog.setVisibility(View.GONE);
			monsterView.restart();
			break;
		case R.id.btnWinQuit:
			winDialog.setVisibility(View.GONE);
			exitWithoutSaving();
			break;
		case R.id.btnLoseReplay:
			loseDialog.setVisibility(View.GONE);
			monsterView.restart();
			break;
		case R.id.btnLoseQuit:
			loseDialog.setVisibility(View.GONE);
			exitWithoutSaving();
			break;
		case R.id.btnReplay:
			menuDialog.setVisibility(View.GONE);
			monsterView.restart();
			break;
		case R.id.btnSound:
			menuDialog.setVisibility(View.GONE);
			soundDialog.setVisibility(View.VISIBLE);
			break;
		// Saves only while a game is in play; otherwise the flag is cleared so no stale game is
		// offered later.
		case R.id.btnSaveAndQuit:
			menuDialog.setVisibility(View.GONE);
			if (monsterView.isPlaying()) {
				saveAndExit();
			} else {
				exitWithoutSaving();
			}
			break;
		case R.id.btnQuit:
			menuDialog.setVisibility(View.GONE);
			exitWithoutSaving();
			break;
		case R.id.btnResume:
			resumeDialog.setVisibility(View.GONE);
			// The flag is cleared before restoring, so a saved game is offered only once.
			PreferenceHelper
					.putBoolean(this, "key_has_saved_game", false);
			restoreGame();
			break;
		case R.id.btnNewGame:
			resumeDialog.setVisibility(View.GONE);
			// Discards the saved game: the flag is cleared and a new game starts without reading
			// the stored values.
			PreferenceHelper
					.putBoolean(this, "key_has_saved_game", false);
			monsterView.start();
			break;
		case R.id.btnOK:
			soundDialog.setVisibility(View.GONE);
			break;
		case R.id.btnVolume:
			// Toggles between mute and half of the maximum. For example, a maximum of 7 gives 3 by
			// integer division. setProgress called from code reports fromUser as false, so the value
			// is applied to the stream and stored here, as a drag on the bar does.
			if (volume == 0) {
				volume = maxVolume / 2;
				volumeBar.setProgress(volume);
				volumeButton.setBackgroundResource(R.drawable.btn_volume_on);
			} else {
				volume = 0;
				volumeBar.setProgress(volume);
				volumeButton.setBackgroundResource(R.drawable.btn_volume_off);
			}
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, volume, 0);
			PreferenceHelper.putInt(this, "game_volume", volume);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The keep-screen-on flag is added to the window before super.onCreate and the content
		// view are set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		quitting = false;

		levelImages = new int[] { R.drawable.level1, R.drawable.level2,
				R.drawable.level3, R.drawable.level4, R.drawable.level5,
				R.drawable.level6, R.drawable.level7, R.drawable.level8 };

		monsterView = findViewById(R.id.monsterView);
		background = findViewById(R.id.imgBackground);
		// The view gets this activity so it can call back, for example to showLoseDialog.
		monsterView.setActivity(this);

		menuDialog = findViewById(R.id.dialogMenu);
		// Touches on the menu and sound overlays go to onTouch, which closes them; the resume
		// overlay gets no listener, so it stays until a button is chosen.
		menuDialog.setOnTouchListener(this);

		resumeDialog = findViewById(R.id.dialogResume);

		soundDialog = findViewById(R.id.dialogSound);
		soundDialog.setOnTouchListener(this);

		loseDialog = findViewById(R.id.dialogLose);
		winDialog = findViewById(R.id.dialogWin);

		replayButton = findViewById(R.id.btnReplay);
		soundButton = findViewById(R.id.btnSound);
		saveAndQuitButton = findViewById(R.id.btnSaveAndQuit);
		quitButton = findViewById(R.id.btnQuit);
		replayButton.setOnClickListener(this);
		soundButton.setOnClickListener(this);
		saveAndQuitButton.setOnClickListener(this);
		quitButton.setOnClickListener(this);

		resumeButton = findViewById(R.id.btnResume);
		newGameButton = findViewById(R.id.btnNewGame);
		resumeButton.setOnClickListener(this);
		newGameButton.setOnClickListener(this);

		okButton = findViewById(R.id.btnOK);
		volumeButton = findViewById(R.id.btnVolume);
		volumeBar = findViewById(R.id.sbVolume);
		okButton.setOnClickListener(this);
		volumeButton.setOnClickListener(this);
		volumeBar.setOnSeekBarChangeListener(this);

		winReplayButton = findViewById(R.id.btnWinReplay);
		winQuitButton = findViewById(R.id.btnWinQuit);
		winReplayButton.setOnClickListener(this);
		winQuitButton.setOnClickListener(this);

		loseReplayButton = findViewById(R.id.btnLoseReplay);
		loseQuitButton = findViewById(R.id.btnLoseQuit);
		loseReplayButton.setOnClickListener(this);
		loseQuitButton.setOnClickListener(this);

		audioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		// The seek bar spans 0 to the stream maximum, so each step of progress is one step of
		// stream volume.
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		startVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		// Kept apart from volume so onPause can restore the level the device had before the game
		// changed it.
		systemVolume = startVolume;
		volumeBar.setMax(maxVolume);

		// Creates a com.talrera folder under external storage if it is absent, while the native
		// side is given the storage root path itself.
		File dir = new File(
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/com.talrera");
		if (!dir.exists()) {
			dir.mkdir();
		}
		JNI.getInstance().setAppDir(
				Environment.getExternalStorageDirectory().getAbsolutePath());

		// init is given this activity only after all views, listeners and volume fields are set
		// up.
		JNI.getInstance().init(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the quit paths end the process, right after the activity is destroyed.
		if (quitting) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * The menu key closes overlays in the same order as back; other keys get the default handling
	 * and its result.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (soundDialog.getVisibility() == View.VISIBLE) {
				soundDialog.setVisibility(View.GONE);
			} else if (winDialog.getVisibility() == View.VISIBLE) {
				winDialog.setVisibility(View.GONE);
			} else if (loseDialog.getVisibility() == View.VISIBLE) {
				loseDialog.setVisibility(View.GONE);
			} else {
				toggleMenu();
			}
			break;
		default:
			result = super.onKeyUp(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected void onPause() {
		// Pauses the view first, then returns the system stream to the level read at creation.
		monsterView.pause();
		audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVolume,
				0);
		super.onPause();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only drags change the stream and the stored value. setProgress called from code reports
		// fromUser as false and is ignored here.
		if (fromUser) {
			volume = progress;
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, progress,
					0);
			if (progress == 0) {
				volumeButton.setBackgroundResource(R.drawable.btn_volume_off);
			} else {
				volumeButton.setBackgroundResource(R.drawable.btn_volume_on);
			}
			PreferenceHelper.putInt(this, "game_volume", progress);
		}
	}

	@Override
	protected void onResume() {
		monsterView.resume();
		// Uses the stored game volume, or half the maximum when none is stored (a maximum of 15
		// gives 7). The value is applied to the stream and the icon, and written back so the key
		// then exists.
		volume = PreferenceHelper.getIntWithDefault(this,
				"game_volume", (maxVolume / 2));
		audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, volume,
				0);
		if (volume == 0) {
			volumeButton.setBackgroundResource(R.drawable.btn_volume_off);
		} else {
			volumeButton.setBackgroundResource(R.drawable.btn_volume_on);
		}
		PreferenceHelper.putInt(this, "game_volume", volume);
		// This call from code reports fromUser as false, so onProgressChanged does not store the
		// value again.
		volumeBar.setProgress(volume);
		super.onResume();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A touch that reaches an overlay itself closes it. Returning false leaves the event
		// unconsumed, so the view's own handling still runs.
		switch (v.getId()) {
		case R.id.dialogMenu:
			menuDialog.setVisibility(View.GONE);
			break;
		case R.id.dialogSound:
			soundDialog.setVisibility(View.GONE);
			break;
		}
		return false;
	}
}
