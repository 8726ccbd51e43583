/*
 * Ticks run on a java.util.Timer thread and reach the handler's thread only as messages. Both
 * public methods and each tick hold the instance lock, so a restart and a tick never interleave.
 */
package com.sydelix.lcm.store.dena.cn.util;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Countdown timer: after delay, every period it sends what=0 with arg1 = the tick number (1, 2,
 * ...) to the handler; after the last of times ticks, or on closeTimer while running, it sends
 * what=1.
 */
public class DenaStoreCnTimerManager {

    public static final int MSG_TICK = 0;
    public static final int MSG_CLOSED = 1;

    private Handler mHandler;
    private long mDelay;
    private long mPeriod;
    private int mTimes;
    private Timer mTimer;
    private int mCount;

    public DenaStoreCnTimerManager(Handler handler, long delay, long period, int times) {
        mHandler = handler;
        mDelay = delay;
        mPeriod = period;
        mTimes = times;
    }

    public synchronized void startTimer() {
        if (mTimer != null) {
            // Cancelling here sends no MSG_CLOSED; the old run just stops.
            mTimer.cancel();
        }
        mCount = 0;
        final Timer timer = new Timer();
        mTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (DenaStoreCnTimerManager.this) {
                    // A tick from a replaced or closed timer sees a different mTimer and returns,
                    // so stale ticks never reach the handler.
                    if (mTimer != timer) {
                        return;
                    }
                    mCount++;
                    mHandler.sendMessage(Message.obtain(mHandler, MSG_TICK, mCount, 0));
                    // Example: times 60 sends ticks 1 to 60, then MSG_CLOSED; with times 0 or
                    // less, the first tick already closes.
                    if (mCount >= mTimes) {
                        closeTimer();
                    }
                }
            }
        }, mDelay, mPeriod);
    }

    public synchronized void closeTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            // Clearing the field makes a second closeTimer a no-op, so MSG_CLOSED goes out once
            // per run.
            mTimer = null;
            mHandler.sendEmptyMessage(MSG_CLOSED);
        }
    }
}
