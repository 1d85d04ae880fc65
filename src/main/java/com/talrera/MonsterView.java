/*
 * A tile-matching game runs on this custom view. The board is an 11 × 18 grid whose outer ring
 * holds no tiles, and it starts with 144 tiles. The player taps two equal tiles, which are removed
 * when a path of up to three straight segments through empty cells joins them. canLinkTiles and
 * its helpers find that path and store its ends and bends in fields that onDraw later reads to
 * draw the line. nextLevel builds each board and resets time and swaps, applyGravity slides tiles
 * in a level-dependent direction, and shuffleBoard reshuffles until a move exists. Messages 1, 2
 * and 3 go to a Handler on the main looper, and the busy flag makes onTouchEvent ignore input.
 */
package com.talrera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class MonsterView extends View {

	/**
	 * Set to 720 * 1000 by nextLevel; onDraw sizes the time bar by it, and pause and resume act
	 * only while it is zero or more.
	 */
	int remainingTime;

	/**
	 * Starts at 10 on level 1, grows by one each later level, and drops by one when
	 * shuffleBoard(false) has to reshuffle; onDraw shows one or two digit images, so only 0 to 99
	 * display.
	 */
	int remainingSwap;

	/**
	 * While false, onDraw draws the match line and the removed pair from the line fields; a match
	 * clears it and nextLevel sets it again.
	 */
	boolean lineHidden = true;

	boolean menuPressed = false;

	/**
	 * When true, onDraw draws nothing and isPlaying reports false; the constructor leaves the view
	 * stopped until start or restart.
	 */
	boolean stopped;

	/**
	 * Side of one square cell in pixels, from calcTileSize; every position, icon size and the
	 * measured size derive from it.
	 */
	private final int tileSize;

	private final int buttonWidth;

	private final int iconSize;

	private final int iconTop;

	private final int menuX;

	private final Bitmap menuButton;
	private final Bitmap menuButtonPressed;

	private final Bitmap timeBar;

	private final Bitmap timeBarBorder;

	/**
	 * Indexed by digit value, each scaled to iconSize high while keeping its aspect ratio.
	 */
	private final Bitmap[] digits;

	private final Bitmap swapIcon;

	private final Paint highlightPaint;

	private final Paint linePaint;

	private final Paint textPaint;

	private final Paint strokePaint;

	private final Paint fillPaint;

	/**
	 * tiles[v - 1] is the image for board value v, so tile values run from 1 to tiles.length.
	 */
	private final Bitmap[] tiles;

	private final Paint bitmapPaint;

	private final Rect highlightRect;

	private final Rect timeRect;

	private final Path linePath;

	private final int[] tileIds;

	/**
	 * A value of 0 means empty and v > 0 is a tile. generateBoard leaves row 0, row 10, column 0
	 * and column 17 empty, and the slide methods never move a tile into them, so paths can run
	 * around the outside of the playing area.
	 */
	private final int[][] board = new int[11][18]; // y, x

	/**
	 * Released in onDetachedFromWindow; the sound fields below hold the ids that load returned,
	 * later passed to play.
	 */
	final SoundPool soundPool;

	final int swapSound;

	private final int successSound;

	private final int errorSound;

	final int loserSound;

	private final int touchSound;

	final int winnerSound;

	/**
	 * As a field initializer it exists before the constructor body calls nextLevel, which removes
	 * and posts its messages.
	 */
	private Handler handler = new TimerHandler(this, Looper.getMainLooper());

	/**
	 * Set when a matched pair is removed and cleared by nextLevel; while set, onTouchEvent ignores
	 * every touch.
	 */
	final AtomicBoolean busy = new AtomicBoolean(false);

	private int measuredWidth;

	/**
	 * Cell of the first tap, or -1 when nothing is selected; onTouchEvent and onDraw test
	 * selectedRow alone.
	 */
	private int selectedRow;

	private int selectedCol;

	private int secondRow;

	private int secondCol;

	/**
	 * Value of the last removed pair, kept because its cells are already 0 when onDraw draws the
	 * pair under the line.
	 */
	private int matchedTile;

	/**
	 * Ends and bends of the last path found, in cells. canLinkTiles sets the ends and the search
	 * methods set the bends; the gather methods read the ends to pick which rows and columns to
	 * compact. hasMoves also calls canLinkTiles, so it overwrites all of these.
	 */
	private int lineStartRow;

	private int lineStartCol;

	private int bend1Row;

	private int bend1Col;

	private int bend2Row;

	private int bend2Col;

	private int lineEndRow;

	private int lineEndCol;

	/**
	 * nextLevel moves it from 0 to 1 on its first call and stops advancing once it reaches 8.
	 */
	private int level = 0;

	private boolean paused = false;

	MainActivity activity;

	public MonsterView(Context context) {
		this(context, null);
	}

	public MonsterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MonsterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// set up the first level
		remainingTime = -1;
		// board, handler and busy are field-initialised before this body, so level 1 can be built
		// here; activity is still null, and level 1 posts no message 2.
		nextLevel();
		stopped = true;

		// tiles
		tileIds = new int[] { R.drawable._1, R.drawable._2, R.drawable._3, R.drawable._4, R.drawable._5, R.drawable._6,
				R.drawable._7, R.drawable._8, R.drawable._9, R.drawable._10, R.drawable._11, R.drawable._12,
				R.drawable._13, R.drawable._14, R.drawable._15, R.drawable._16, R.drawable._17, R.drawable._18,
				R.drawable._19, R.drawable._20, R.drawable._21, R.drawable._22, R.drawable._23, R.drawable._24,
				R.drawable._25, R.drawable._26, R.drawable._27, R.drawable._28, R.drawable._29, R.drawable._30,
				R.drawable._31, R.drawable._32, R.drawable._33, R.drawable._34, R.drawable._35, R.drawable._36 };
		tiles = new Bitmap[tileIds.length];
		int width = TalreRaApplication.getScreenWidth();
		int height = TalreRaApplication.getScreenHeight();
		// The longer screen side is used as the 18-column width and the shorter one as the 11-row
		// height, whatever the orientation.
		int max = width > height ? width : height;
		int min = width < height ? width : height;
		tileSize = calcTileSize(max, min);

		for (int i = 0; i < tiles.length; i++) {
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), tileIds[i]);
			tiles[i] = Bitmap.createScaledBitmap(bmp, tileSize, tileSize, true);
			// createScaledBitmap can return the source itself when no scaling is needed, so the
			// source is recycled only when a new bitmap was made; every scaled image below repeats
			// this check.
			if (tiles[i] != bmp) {
				bmp.recycle();
			}
		}

		// menu button
		iconSize = tileSize - tileSize / 5;
		// With a 98-pixel tile, iconSize = 98 - 19 = 79, buttonWidth = 158, iconTop = (98 - 79) /
		// 2 = 9 and menuX = 17 * 98 - 158 = 1508, so the button ends at the left edge of column
		// 17.
		buttonWidth = iconSize * 2;
		iconTop = (tileSize - iconSize) / 2;
		menuX = 17 * tileSize - buttonWidth;
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_menu);
		menuButton = Bitmap.createScaledBitmap(bmp, buttonWidth, iconSize, true);
		if (menuButton != bmp) {
			bmp.recycle();
		}

		bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_menu_pressed);
		menuButtonPressed = Bitmap.createScaledBitmap(bmp, buttonWidth, iconSize, true);
		if (menuButtonPressed != bmp) {
			bmp.recycle();
		}

		// digits
		int[] ids = { R.drawable.number0, R.drawable.number1, R.drawable.number2, R.drawable.number3,
				R.drawable.number4, R.drawable.number5, R.drawable.number6, R.drawable.number7, R.drawable.number8,
				R.drawable.number9 };
		digits = new Bitmap[ids.length];
		for (int i = 0; i < ids.length; i++) {
			bmp = BitmapFactory.decodeResource(context.getResources(), ids[i]);
			// For example, a 40 × 60 source with iconSize 79 becomes 79 * 40 / 60 = 52 pixels wide
			// and 79 high.
			digits[i] = Bitmap.createScaledBitmap(bmp, iconSize * bmp.getWidth() / bmp.getHeight(), iconSize, true);
			if (digits[i] != bmp) {
				bmp.recycle();
			}
		}

		// swap
		bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_swap);
		swapIcon = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, true);
		if (swapIcon != bmp) {
			bmp.recycle();
		}

		bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.time_bar_border);
		timeBarBorder = Bitmap.createScaledBitmap(bmp, iconSize * bmp.getWidth() / bmp.getHeight(), iconSize, true);
		if (timeBarBorder != bmp) {
			bmp.recycle();
		}

		bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.time_bar);
		timeBar = Bitmap.createScaledBitmap(bmp, iconSize * bmp.getWidth() / bmp.getHeight(), iconSize, true);
		if (timeBar != bmp) {
			bmp.recycle();
		}

		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);

		highlightRect = new Rect();
		highlightPaint = new Paint();
		// Translucent black laid over a selected or matched cell.
		highlightPaint.setColor(Color.argb(100, 0, 0, 0));
		highlightPaint.setStyle(Paint.Style.FILL);

		linePaint = new Paint();
		linePaint.setColor(Color.WHITE);
		linePaint.setStyle(Paint.Style.STROKE);

		timeRect = new Rect();
		strokePaint = new Paint();
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1.f);

		fillPaint = new Paint();
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(tileSize / 2);
		textPaint.setAntiAlias(true);

		linePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.line_width));
		linePaint.setTextAlign(Paint.Align.CENTER);

		linePath = new Path();

		// Up to 5 sounds can play at once, on the system stream.
		soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 100);
		errorSound = soundPool.load(context, R.raw.error, 1);
		successSound = soundPool.load(context, R.raw.success, 1);
		winnerSound = soundPool.load(context, R.raw.winner, 1);
		loserSound = soundPool.load(context, R.raw.loser, 1);
		touchSound = soundPool.load(context, R.raw.touch, 1);
		swapSound = soundPool.load(context, R.raw.swap, 1);
	}

	/**
	 * Reshuffles tile positions at random until hasMoves finds a linkable pair. Values are kept
	 * and only positions change, and nothing moves if a move already exists. One swap is charged
	 * per call that had to shuffle, however many rounds it took. When free is true, as
	 * generateBoard passes, no swap is charged.
	 */
	final void shuffleBoard(boolean free) {
		boolean shuffled = false;
		while (!hasMoves()) {
			shuffled = true;
			int[] ys = new int[18 * 11];
			int[] xs = new int[18 * 11];
			int size = 0;
			for (int y = 0; y < 11; y++) {
				for (int x = 0; x < 18; x++) {
					if (board[y][x] > 0) {
						ys[size] = y;
						xs[size] = x;
						size++;
					}
				}
			}

			// Each occupied cell trades places with a random occupied cell, possibly itself, so
			// empty cells stay empty.
			Random g = new Random();
			for (int i = 0; i < size; i++) {
				int j = g.nextInt(size);

				int y1 = ys[i];
				int x1 = xs[i];
				int y2 = ys[j];
				int x2 = xs[j];
				int v = board[y1][x1];
				board[y1][x1] = board[y2][x2];
				board[y2][x2] = v;
			}
		}

		if (!free && shuffled) {
			remainingSwap--;
		}
	}

	/**
	 * Both ends are included, and x1 and x2 may come in either order; equal ends test a single
	 * cell.
	 */
	private boolean isRowClear(int y, int x1, int x2) {
		if (x1 > x2) {
			int t = x2;
			x2 = x1;
			x1 = t;
		}

		for (int i = x1; i <= x2; i++) {
			if (board[y][i] > 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Called when the cells differ in both row and column, with both already zeroed by
	 * canLinkTiles. It first tries a vertical middle segment at each column between them, then a
	 * horizontal middle segment at each row between them. Last, it tries detours outside their
	 * bounding box.
	 */
	private boolean findPath(int y1, int x1, int y2, int x2) {
		int minX = x1;
		int maxX = x2;
		if (x1 > x2) {
			minX = x2;
			maxX = x1;
		}

		int minY = y1;
		int maxY = y2;
		if (y1 > y2) {
			minY = y2;
			maxY = y1;
		}

		for (int x = minX; x <= maxX; x++) {
			// For example, (2,3) to (5,7) at x = 5 needs row 2 clear from column 3 to 5, column 5
			// clear from row 2 to 5 and row 5 clear from 7 back to 5, giving bends (2,5) and
			// (5,5).
			if (isColumnClear(x, minY, maxY) && isRowClear(y1, x1, x) && isRowClear(y2, x2, x)) {

				bend1Row = y1;
				bend1Col = x;
				bend2Row = y2;
				bend2Col = x;

				return true;
			}
		}

		for (int y = minY; y <= maxY; y++) {
			if (isRowClear(y, minX, maxX) && isColumnClear(x1, y1, y) && isColumnClear(x2, y2, y)) {

				bend1Row = y;
				bend1Col = x1;
				bend2Row = y;
				bend2Col = x2;

				return true;
			}
		}

		// && binds tighter than ||, so these are four alternatives. Each pairs a clear run along
		// one cell's row or column with a detour search by canLinkViaColumn or canLinkViaRow,
		// which sets the bends only when it succeeds.
		return isRowClear(y1, x1, x2) && canLinkViaColumn(x2, y1, y2) || isRowClear(y2, x1, x2)
				&& canLinkViaColumn(x1, y1, y2) || isColumnClear(x1, y1, y2) && canLinkViaRow(y2, x1, x2)
				|| isColumnClear(x2, y1, y2) && canLinkViaRow(y1, x1, x2);
	}

	private boolean isColumnClear(int x, int y1, int y2) {
		if (y1 > y2) {
			int t = y2;
			y2 = y1;
			y1 = t;
		}

		for (int i = y1; i <= y2; i++) {
			if (board[i][x] > 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Both cells are emptied during the search so the path tests treat the endpoints as free.
	 * Afterwards both are restored with the first cell's value, which is why hasMoves and
	 * onTouchEvent compare the two values before calling.
	 */
	private boolean canLinkTiles(int y1, int x1, int y2, int x2) {
		lineStartRow = y1;
		lineStartCol = x1;
		lineEndRow = y2;
		lineEndCol = x2;

		int v = board[y1][x1];
		board[y1][x1] = 0;
		board[y2][x2] = 0;

		boolean ok;
		if (y1 == y2) {
			ok = canLinkViaRow(y1, x1, x2);
		} else if (x1 == x2) {
			ok = canLinkViaColumn(x1, y1, y2);
		} else {
			ok = findPath(y1, x1, y2, x2);
		}

		board[y1][x1] = v;
		board[y2][x2] = v;

		return ok;
	}

	/**
	 * Looks for a row t that is empty from x1 to x2 while both columns are empty between y and t.
	 * The upward scan starts at t = y, so a clear direct run is found first, with both bends equal
	 * to the endpoints. At the first clear row whose columns are blocked, it stops looking up,
	 * since rows further out would cross the same blocked cells, and then tries downward from y +
	 * 1.
	 */
	private boolean canLinkViaRow(int y, int x1, int x2) {
		for (int t = y; t >= 0; t--) {
			if (isRowClear(t, x1, x2)) {

				if (!isColumnClear(x1, y, t) || !isColumnClear(x2, y, t)) {
					break;
				}

				bend1Row = t;
				bend1Col = x1;

				bend2Row = t;
				bend2Col = x2;

				return true;
			}
		}

		// Below y, the first clear row decides: if its columns are blocked, there is no such link.
		for (int t = y + 1; t < 11; t++) {
			if (isRowClear(t, x1, x2)) {

				if (!isColumnClear(x1, y, t) || !isColumnClear(x2, y, t)) {
					return false;
				}

				bend1Row = t;
				bend1Col = x1;

				bend2Row = t;
				bend2Col = x2;

				return true;
			}
		}

		return false;
	}

	/**
	 * The same search turned sideways: it needs a column t clear from y1 to y2 and rows y1 and y2
	 * clear between x and t, scanning left from x and then right from x + 1.
	 */
	private boolean canLinkViaColumn(int x, int y1, int y2) {
		for (int t = x; t >= 0; t--) {
			if (isColumnClear(t, y1, y2)) {

				if (!isRowClear(y1, x, t) || !isRowClear(y2, x, t)) {
					break;
				}

				bend1Row = y1;
				bend1Col = t;

				bend2Row = y2;
				bend2Col = t;

				return true;
			}
		}

		for (int t = x + 1; t < 18; t++) {
			if (isColumnClear(t, y1, y2)) {

				if (!isRowClear(y1, x, t) || !isRowClear(y2, x, t)) {
					return false;
				}

				bend1Row = y1;
				bend1Col = t;

				bend2Row = y2;
				bend2Col = t;

				return true;
			}
		}

		return false;
	}

	/**
	 * w = 1920, h = 1080 gives 106, but 106 * 11 = 1166 > 1080, so the size becomes 1080 / 11 =
	 * 98.
	 */
	private int calcTileSize(int w, int h) {
		int size = w / 18;
		if (size * 11 > h) {
			size = h / 11;
		}
		return size;
	}

	/**
	 * The remaining count becomes 144, one per cell of the 9 × 16 inner area, and the selection
	 * and line fields are cleared.
	 */
	private void generateBoard() {
		JNI.getInstance().setRemainingPikachu(144);

		selectedRow = -1;
		selectedCol = -1;
		secondRow = -1;
		secondCol = -1;

		lineStartRow = -1;
		lineStartCol = -1;
		bend1Row = -1;
		bend1Col = -1;
		bend2Row = -1;
		bend2Col = -1;
		lineEndRow = -1;
		lineEndCol = -1;

		// Values 1 to 36 are dealt in turn over 144 cells, so each value appears exactly four
		// times.
		int it = 1;
		for (int y = 0; y < 11; y++) {
			for (int x = 0; x < 18; x++) {
				if (y == 0 || x == 0 || y == 10 || x == 17) {
					board[y][x] = 0;
					continue;
				}

				board[y][x] = it;
				it++;
				if (it > 36) {
					it = 1;
				}
			}
		}

		// randomize
		Random r1 = new Random();
		Random r2 = new Random();

		for (int y = 0; y < 11; y++) {
			for (int x = 0; x < 18; x++) {
				if (board[y][x] > 0) {
					// nextInt(9) + 1 gives rows 1 to 9 and nextInt(16) + 1 columns 1 to 16, so
					// swaps stay inside the playing area.
					int rY = r2.nextInt(9) + 1;
					int rX = r1.nextInt(16) + 1;
					int value = board[y][x];
					board[y][x] = board[rY][rX];
					board[rY][rX] = value;
				}
			}
		}

		// Free, so a fresh board gets a move without costing a swap.
		shuffleBoard(true);
	}

	/**
	 * At level 8 it stops play and asks the activity for the win dialog instead of building a
	 * board. Otherwise it resets the flags, sets or grows the swap count, raises the level, builds
	 * a board and refills the time. Level 1 waits for start or restart to post message 2.
	 */
	final void nextLevel() {
		handler.removeMessages(2);
		if (level == 8) {
			stopped = true;
			invalidate();
			if (activity != null) {
				activity.showWinDialog(0);
			}
		} else {
			stopped = false;
			busy.set(false);
			lineHidden = true;
			if (level == 0) {
				remainingSwap = 10;
			} else {
				remainingSwap++;
			}
			level++;
			generateBoard();
			remainingTime = 720 * 1000;
			if (level > 1) {
				handler.sendMessageDelayed(handler.obtainMessage(2), 1000);
			}
		}

		if (activity != null) {
			activity.setLevelImage(level);
		}
	}

	/**
	 * Each unordered pair of equal occupied cells is tested, returning at the first link; a full
	 * board of 144 tiles needs up to 144 * 143 / 2 = 10296 pair checks.
	 */
	final boolean hasMoves() {
		int[] ys = new int[18 * 11];
		int[] xs = new int[18 * 11];
		int size = 0;
		for (int y = 0; y < 11; y++) {
			for (int x = 0; x < 18; x++) {
				if (board[y][x] > 0) {
					ys[size] = y;
					xs[size] = x;
					size++;
				}
			}
		}

		for (int i = 0; i < size - 1; i++) {
			for (int j = i + 1; j < size; j++) {
				int y1 = ys[i];
				int x1 = xs[i];
				int y2 = ys[j];
				int x2 = xs[j];
				if (board[y1][x1] == board[y2][x2] && canLinkTiles(y1, x1, y2, x2)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Scanning from row 2 down, each tile moves into the space freed by the one above. For
	 * example, a gap at row 4 shifts rows 5 to 9 up one and leaves row 9 empty. The second loop
	 * does the same for the other removed cell's column.
	 */
	private void gatherUp() {
		// first tile's column
		for (int y = 2; y <= 9; y++) {
			if (board[y][lineStartCol] > 0) {
				slideUp(y, lineStartCol);
			}
		}

		// second tile's column
		for (int y = 2; y <= 9; y++) {
			if (board[y][lineEndCol] > 0) {
				slideUp(y, lineEndCol);
			}
		}
	}

	/**
	 * Mirror of gatherUp: it scans from row 8 upward so each tile drops into the space freed below
	 * it.
	 */
	private void gatherDown() {
		// first tile's column
		for (int y = 8; y >= 1; y--) {
			if (board[y][lineStartCol] > 0) {
				slideDown(y, lineStartCol);
			}
		}

		// second tile's column
		for (int y = 8; y >= 1; y--) {
			if (board[y][lineEndCol] > 0) {
				slideDown(y, lineEndCol);
			}
		}
	}

	/**
	 * Compacts each removed cell's row toward column 1, scanning left to right.
	 */
	private void gatherLeft() {
		// first tile's row
		for (int x = 2; x <= 16; x++) {
			if (board[lineStartRow][x] > 0) {
				slideLeft(lineStartRow, x);
			}
		}

		// second tile's row
		for (int x = 2; x <= 16; x++) {
			if (board[lineEndRow][x] > 0) {
				slideLeft(lineEndRow, x);
			}
		}
	}

	/**
	 * Compacts each removed cell's row toward column 16, scanning right to left.
	 */
	private void gatherRight() {
		// first tile's row
		for (int x = 15; x >= 1; x--) {
			if (board[lineStartRow][x] > 0) {
				slideRight(lineStartRow, x);
			}
		}

		// second tile's row
		for (int x = 15; x >= 1; x--) {
			if (board[lineEndRow][x] > 0) {
				slideRight(lineEndRow, x);
			}
		}
	}

	/**
	 * Each removed cell's row is compacted toward its own side. If the cell was in columns 1 to 8,
	 * tiles there slide left; otherwise columns 9 to 16 slide right. For example, lineStartCol 12
	 * runs the right-hand loop.
	 */
	private void gatherLeftAndRight() {
		if (lineStartCol < 9) {
			for (int x = 2; x < 9; x++) {
				if (board[lineStartRow][x] > 0) {
					slideLeft(lineStartRow, x);
				}
			}
		} else {
			for (int x = 15; x >= 9; x--) {
				if (board[lineStartRow][x] > 0) {
					slideRight(lineStartRow, x);
				}
			}
		}

		if (lineEndCol < 9) {
			for (int x = 2; x < 9; x++) {
				if (board[lineEndRow][x] > 0) {
					slideLeft(lineEndRow, x);
				}
			}
		} else {
			for (int x = 15; x >= 9; x--) {
				if (board[lineEndRow][x] > 0) {
					slideRight(lineEndRow, x);
				}
			}
		}
	}

	/**
	 * Rows 1 to 5 of each removed cell's column close upward, and rows 6 to 9 close downward.
	 */
	private void gatherUpAndDown() {
		if (lineStartRow <= 5) {
			for (int y = 2; y <= 5; y++) {
				if (board[y][lineStartCol] > 0) {
					slideUp(y, lineStartCol);
				}
			}
		} else {
			for (int y = 8; y > 5; y--) {
				if (board[y][lineStartCol] > 0) {
					slideDown(y, lineStartCol);
				}
			}
		}

		if (lineEndRow <= 5) {
			for (int y = 2; y <= 5; y++) {
				if (board[y][lineEndCol] > 0) {
					slideUp(y, lineEndCol);
				}
			}
		} else {
			for (int y = 8; y > 5; y--) {
				if (board[y][lineEndCol] > 0) {
					slideDown(y, lineEndCol);
				}
			}
		}
	}

	/**
	 * Left-half tiles slide right toward column 8 and right-half tiles slide left toward column 9.
	 * The scan runs outward from the centre so each tile fills the space its inner neighbour left.
	 */
	private void gatherTowardCenter() {
		if (lineStartCol < 9) {
			for (int x = 7; x >= 1; x--) {
				if (board[lineStartRow][x] > 0) {
					slideRight(lineStartRow, x);
				}
			}
		} else {
			for (int x = 10; x <= 16; x++) {
				if (board[lineStartRow][x] > 0) {
					slideLeft(lineStartRow, x);
				}
			}
		}

		if (lineEndCol < 9) {
			for (int x = 7; x >= 1; x--) {
				if (board[lineEndRow][x] > 0) {
					slideRight(lineEndRow, x);
				}
			}
		} else {
			for (int x = 10; x <= 16; x++) {
				if (board[lineEndRow][x] > 0) {
					slideLeft(lineEndRow, x);
				}
			}
		}
	}

	/**
	 * Chooses the post-match compaction for the current level; level 1 and any value without a
	 * case leave the board as it is.
	 */
	final void applyGravity() {
		switch (level) {
		case 2:
			gatherUp();
			return;
		case 3:
			gatherDown();
			return;
		case 4:
			gatherLeft();
			return;
		case 5:
			gatherRight();
			return;
		case 6:
			gatherLeftAndRight();
			return;
		case 7:
			gatherUpAndDown();
			return;
		case 8:
			gatherTowardCenter();
			return;
		case 9:
			rotateBoard();
			return;
		case 10:
			onStageTen();
			return;
		case 11:
			onStageEleven();
			return;
		case 12:
			onStageTwelve();
			return;
		}
	}

	public void onStageTwelve() {
	}

	public void onStageEleven() {
	}

	public void onStageTen() {
	}

	/**
	 * Starts play after the constructor left the view stopped; message 2 goes out after 1000 ms.
	 */
	public void start() {
		stopped = false;
		handler.sendMessageDelayed(handler.obtainMessage(2), 1000);
		invalidate();
	}

	/**
	 * Moves one tile up one cell when the cell above is empty; row 1 never moves up, so row 0
	 * stays empty.
	 */
	void slideUp(int y, int x) {
		if (y == 1 || board[y - 1][x] > 0) {
			return;
		}

		board[y - 1][x] = board[y][x];
		board[y][x] = 0;
	}

	public void pause() {
		// Pauses only a game that is being played and still has time and swaps left. resume also
		// requires the paused flag, so repeated resume calls post at most one timer message per pause.
		if (!stopped && remainingTime >= 0 && remainingSwap > 0) {
			handler.removeMessages(2);
			paused = true;
		}
	}

	/**
	 * Row 9 never moves down, so row 10 stays empty.
	 */
	void slideDown(int y, int x) {
		if (y == 9 || board[y + 1][x] > 0) {
			return;
		}

		board[y + 1][x] = board[y][x];
		board[y][x] = 0;
	}

	public void resume() {
		if (paused && remainingTime >= 0 && remainingSwap > 0) {
			handler.sendMessageDelayed(handler.obtainMessage(2), 1000);
			invalidate();
			paused = false;
		}
	}

	/**
	 * Column 1 never moves left, so column 0 stays empty.
	 */
	void slideLeft(int y, int x) {
		if (x == 1 || board[y][x - 1] > 0) {
			return;
		}

		board[y][x - 1] = board[y][x];
		board[y][x] = 0;
	}

	/**
	 * nextLevel from level 0 builds level 1 and posts no message 2 for it, so this posts it.
	 */
	public void restart() {
		level = 0;
		nextLevel();
		stopped = false;
		paused = false;
		handler.sendMessageDelayed(handler.obtainMessage(2), 1000);
		invalidate();
	}

	/**
	 * Column 16 never moves right, so column 17 stays empty.
	 */
	void slideRight(int y, int x) {
		if (x == 16 || board[y][x + 1] > 0) {
			return;
		}

		board[y][x + 1] = board[y][x];
		board[y][x] = 0;
	}

	/**
	 * Runs, for each column x from 16 down to 2, a fixed sequence of one-cell slides twice. For
	 * even x it drops column x, moves the row-1 tile from x - 1 into x, lifts column x - 1, then
	 * moves the row-9 tile from x - 2 into x - 1. Odd x uses the same steps with up and down
	 * swapped.
	 */
	public void rotateBoard() {
		for (int x = 16; x >= 2; x--) {
			int y;
			if (x % 2 == 0) {
				for (y = 9; y >= 1; y--) {
					slideDown(y, x);
				}
				slideRight(1, x - 1);
				for (y = 2; y < 10; y++) {
					slideUp(y, x - 1);
				}
				slideRight(9, x - 2);

				for (y = 9; y >= 1; y--) {
					slideDown(y, x);
				}
				slideRight(1, x - 1);
				for (y = 2; y < 10; y++) {
					slideUp(y, x - 1);
				}
				slideRight(9, x - 2);
			} else {
				for (y = 2; y < 10; y++) {
					slideUp(y, x);
				}
				slideRight(9, x - 1);
				for (y = 9; y >= 1; y--) {
					slideDown(y, x - 1);
				}
				slideRight(1, x - 2);

				for (y = 2; y < 10; y++) {
					slideUp(y, x);
				}
				slideRight(9, x - 1);
				for (y = 9; y >= 1; y--) {
					slideDown(y, x - 1);
				}
				slideRight(1, x - 2);
			}
		}
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Writes all 198 cells row by row, border zeros included, as space-separated integers and
	 * drops the final space; setMap reads this layout.
	 */
	public String getMap() {
		StringBuffer sb = new StringBuffer();
		for (int y = 0; y < 11; y++) {
			for (int x = 0; x < 18; x++) {
				sb.append(board[y][x]).append(' ');
			}
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	public int getRemainingPikachu() {
		return JNI.getInstance().getRemainingPikachu();
	}

	public int getRemainingSwap() {
		return remainingSwap;
	}

	public int getRemainingTime() {
		return remainingTime;
	}

	public boolean isPlaying() {
		return !stopped;
	}

	@Override
	protected void onDetachedFromWindow() {
		soundPool.release();
		super.onDetachedFromWindow();
	}

	/**
	 * The matched pair and its line are drawn first because their cells are already 0 and the
	 * board loop skips them. After that come the tiles, the selection shade, the time bar, the
	 * swap count and the menu button.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (stopped) {
			return;
		}

		if (!lineHidden) {
			// Each point is its cell's centre; column 3 with 98-pixel tiles gives 3 * 98 + 49 =
			// 343.
			int x1 = lineStartCol * tileSize + tileSize / 2;
			int y1 = lineStartRow * tileSize + tileSize / 2;
			int x2 = bend1Col * tileSize + tileSize / 2;
			int y2 = bend1Row * tileSize + tileSize / 2;
			int x3 = bend2Col * tileSize + tileSize / 2;
			int y3 = bend2Row * tileSize + tileSize / 2;
			int x4 = lineEndCol * tileSize + tileSize / 2;
			int y4 = lineEndRow * tileSize + tileSize / 2;
			linePath.reset();
			linePath.moveTo(x1, y1);
			linePath.lineTo(x2, y2);
			linePath.lineTo(x3, y3);
			linePath.lineTo(x4, y4);
			canvas.drawPath(linePath, linePaint);

			canvas.drawBitmap(tiles[matchedTile - 1], lineStartCol * tileSize, lineStartRow * tileSize, bitmapPaint);
			canvas.drawBitmap(tiles[matchedTile - 1], lineEndCol * tileSize, lineEndRow * tileSize, bitmapPaint);

			highlightRect
					.set(lineStartCol * tileSize, lineStartRow * tileSize, lineStartCol * tileSize + tileSize,
							lineStartRow * tileSize + tileSize);
			canvas.drawRect(highlightRect, highlightPaint);

			highlightRect.set(lineEndCol * tileSize, lineEndRow * tileSize, lineEndCol * tileSize + tileSize, lineEndRow
					* tileSize + tileSize);
			canvas.drawRect(highlightRect, highlightPaint);
		}

		int top = 0;
		for (int y = 0; y < 11; y++) {
			int left = 0;
			for (int x = 0; x < 18; x++) {
				if (board[y][x] > 0) {
					canvas.drawBitmap(tiles[board[y][x] - 1], left, top, bitmapPaint);
				}
				left += tileSize;
			}
			top += tileSize;
		}

		if (selectedRow != -1) {
			highlightRect.set(selectedCol * tileSize, selectedRow * tileSize, selectedCol * tileSize + tileSize,
					selectedRow * tileSize + tileSize);
			canvas.drawRect(highlightRect, highlightPaint);
		}

		// time bar
		canvas.drawBitmap(timeBarBorder, (18 * tileSize) / 2 - timeBarBorder.getWidth() / 2, iconTop, bitmapPaint);
		if (remainingTime > 0) {
			int start = (18 * tileSize) / 2 - timeBar.getWidth() / 2;
			// The clip width is the bar width times remainingTime / 720000; a 400-pixel bar at
			// 180000 shows 100 pixels. The swap count is drawn only inside this branch.
			timeRect.set(start, 0, (int) (start + remainingTime * timeBar.getWidth() * 1.f / (720 * 1000)), tileSize);
			canvas.save();
			canvas.clipRect(timeRect);
			canvas.drawBitmap(timeBar, start, iconTop, bitmapPaint);
			canvas.restore();

			// remaining swap
			canvas.drawBitmap(swapIcon, tileSize, iconTop, bitmapPaint);
			if (remainingSwap < 10) {
				canvas.drawBitmap(digits[remainingSwap], tileSize + swapIcon.getWidth(), iconTop, bitmapPaint);
			} else {
				// 12 swaps draw digits[1] and then digits[2] just to its right.
				Bitmap d1 = digits[remainingSwap / 10];
				Bitmap d2 = digits[remainingSwap % 10];
				canvas.drawBitmap(d1, tileSize + swapIcon.getWidth(), iconTop, bitmapPaint);
				canvas.drawBitmap(d2, tileSize + swapIcon.getWidth() + d1.getWidth(), iconTop, bitmapPaint);
			}
		}

		// menu
		if (menuPressed) {
			canvas.drawBitmap(menuButtonPressed, menuX, iconTop, bitmapPaint);
		} else {
			canvas.drawBitmap(menuButton, menuX, iconTop, bitmapPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored and the view always asks for exactly 18 × 11 cells.
		measuredWidth = 18 * tileSize;
		int measuredHeight = 11 * tileSize;
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed, but only ACTION_DOWN with one pointer acts.
		if (busy.get()) {
			return true;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (event.getPointerCount() > 1) {
				return true;
			}

			// On level 8 with no tiles left, a tap opens the menu instead of selecting.
			if (level == 8 && JNI.getInstance().getRemainingPikachu() == 0) {
				activity.toggleMenu();
				return true;
			}

			int x = (int) event.getX();
			int y = (int) event.getY();
			int row = y / tileSize;
			int col = x / tileSize;
			// Integer division maps pixels to cells; taps on empty cells or outside the grid fall
			// through to the menu check.
			if (row >= 0 && row < 11 && col >= 0 && col < 18 && board[row][col] > 0) {
				if (selectedRow == -1) {
					selectedRow = row;
					selectedCol = col;
					soundPool.play(touchSound, 1, 1, 1, 0, 1.f);
				} else if (row == selectedRow && col == selectedCol) {
					selectedRow = -1;
					selectedCol = -1;
				} else if (board[row][col] == board[selectedRow][selectedCol]) {
					secondRow = row;
					secondCol = col;

					if (canLinkTiles(selectedRow, selectedCol, secondRow, secondCol)) {

						matchedTile = board[row][col];

						board[selectedRow][selectedCol] = 0;
						board[secondRow][secondCol] = 0;

						lineHidden = false;
						busy.set(true);

						JNI.getInstance().setRemainingPikachu(JNI.getInstance().getRemainingPikachu() - 2);

						soundPool.play(successSound, 1, 1, 1, 0, 1.f);

						handler.sendMessageDelayed(handler.obtainMessage(1), 300);
					} else {
						soundPool.play(errorSound, 1, 1, 1, 0, 1.f);
					}

					selectedRow = -1;
					selectedCol = -1;
					secondRow = -1;
					secondCol = -1;
				} else {
					selectedRow = row;
					selectedCol = col;
					soundPool.play(touchSound, 1, 1, 1, 0, 1.f);
				}
			} else if (row == 0 && x >= menuX && x <= 17 * tileSize) {
				menuPressed = true;
				handler.sendMessageDelayed(handler.obtainMessage(3), 100);

				activity.onBackPressed();
			}

			invalidate();
			break;
		}

		return true;
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Changes the level without building a board; nextLevel, applyGravity and onTouchEvent read
	 * it.
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Needs at least 198 integers separated by single spaces, in getMap's order. Fewer values
	 * throw ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException. The
	 * remaining count is set separately through setRemainingPikachu.
	 */
	public void setMap(String s) {
		String[] values = s.split(" ");
		int it = 0;
		for (int y = 0; y < 11; y++) {
			for (int x = 0; x < 18; x++) {
				board[y][x] = Integer.parseInt(values[it]);
				it++;
			}
		}
	}

	public void setRemainingPikachu(int remainingPikachu) {
		JNI.getInstance().setRemainingPikachu(remainingPikachu);
	}

	public void setRemainingSwap(int remainingSwap) {
		this.remainingSwap = remainingSwap;
	}

	public void setRemainingTime(int remainingTime) {
		this.remainingTime = remainingTime;
	}
}
