/*
 * Handles timed messages for MonsterView on the given looper, writing the view's fields directly.
 * Message 1 ends a match: it hides the line, then moves to the next level if the native count is
 * zero. Otherwise it lets the pieces fall, and if no move remains it shuffles while swaps are left
 * or ends the game as lost. Message 2 is a one-second countdown that reposts itself until time
 * runs out, and message 3 clears the menu button's pressed state.
 */
package com.talrera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class TimerHandler extends Handler {
	final MonsterView view;

	TimerHandler(MonsterView view, Looper looper) {
		super(looper);
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// the connecting line is hidden after a match
		case 1:
			view.lineHidden = true;
			if (JNI.getInstance().getRemainingPikachu() == 0) {
				view.soundPool.play(view.winnerSound, 1.0f, 1.0f, 1, 0, 1.0f);
				view.nextLevel();
			} else {
				view.applyGravity();
				if (!view.hasMoves()) {
					// A loss needs both no moves and no swaps left. The pending countdown is
					// removed so it cannot also report a loss.
					if (view.remainingSwap == 0) {
						view.soundPool.play(view.loserSound, 1.0f, 1.0f, 1, 0,
								1.0f);
						if (view.activity != null) {
							view.stopped = true;
							view.invalidate();
							removeMessages(2);
							view.activity.showLoseDialog();
						}
					} else {
						view.soundPool.play(view.swapSound, 1.0f, 1.0f, 1, 0,
								1.0f);
						view.shuffleBoard(false);
					}
				}
			}
			// busy is cleared after every branch of message 1.
			view.busy.set(false);
			view.invalidate();
			break;
		// countdown tick, once per second
		case 2:
			// Time is in milliseconds: 1000 left becomes 0, which still reposts, and the next tick
			// makes it -1000, which loses.
			view.remainingTime -= 1000;
			if (view.remainingTime < 0) {
				view.soundPool.play(view.loserSound, 1.0f, 1.0f, 1, 0, 1.0f);
				// Without an activity, nothing is stopped, and the tick is not reposted in either
				// case.
				if (view.activity != null) {
					view.stopped = true;
					view.invalidate();
					view.activity.showLoseDialog();
				}
			} else {
				sendMessageDelayed(obtainMessage(2), 1000);
			}
			view.invalidate();
			break;
		// reset the pressed state of the menu button
		case 3:
			view.menuPressed = false;
			view.invalidate();
			break;
		}
	}
}
