/*
 * Counts ticks on a daemon java.util.Timer and reports them to the Handler, so receivers run on
 * the Handler's thread. The instance lock guards all state shared by startTimer, closeTimer and
 * the timer task.
 */
package com.sydelix.lcm.socialprovider.cellphone.cellphone;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Count-down timer of the link dialog: after delay, every period it sends what=0 with arg1 = the
 * number of ticks already sent (0, 1, ...); after maxTimes ticks, or on closeTimer, it stops and
 * sends what=1.
 */
public class CellphoneTimerManager {
    static final int MSG_TICK = 0;
    static final int MSG_CLOSED = 1;

    private Handler mHandler;
    private long mDelay;
    private long mPeriod;
    private int mMaxTimes;
    private Timer mTimer;
    private int mTimes;

    public CellphoneTimerManager(Handler handler, long delay, long period, int maxTimes) {
        mHandler = handler;
        mDelay = delay;
        mPeriod = period;
        mMaxTimes = maxTimes;
    }

    public synchronized void startTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimes = 0;
        // Any earlier timer was cancelled above and the count restarted at 0; a daemon thread does
        // not keep the process alive.
        final Timer timer = new Timer(true);
        mTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (CellphoneTimerManager.this) {
                    // A task of a timer already replaced or cleared may still fire once, and this
                    // check drops it.
                    if (mTimer != timer) {
                        return;
                    }
                    // With maxTimes 3, runs send arg1 0, 1 and 2, and the fourth run closes the
                    // timer.
                    if (mTimes >= mMaxTimes) {
                        closeTimer();
                        return;
                    }
                    Message msg = mHandler.obtainMessage(MSG_TICK);
                    msg.arg1 = mTimes++;
                    mHandler.sendMessage(msg);
                }
            }
        }, mDelay, mPeriod);
    }

    public synchronized void closeTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // Sent even when no timer is running, so each closeTimer call yields one MSG_CLOSED.
        mHandler.sendEmptyMessage(MSG_CLOSED);
    }
}
