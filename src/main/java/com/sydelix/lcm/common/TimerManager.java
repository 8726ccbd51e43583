package com.sydelix.lcm.common;

import android.os.Handler;
import android.os.Message;

/**
 * Repeating timer on the looper of the given handler. After delay ms, and then every period ms,
 * it sends message what=0 (arg1 = tick number, from 1) to the handler; with a times limit it stops
 * by itself after that many ticks.
 */
public class TimerManager {

    private Handler mHandler;
    private long mDelay;
    private long mPeriod;
    /**
     * -1 means no limit.
     */
    private int mTimes;
    private int mCount;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mCount++;
            Message msg = mHandler.obtainMessage(0);
            msg.arg1 = mCount;
            mHandler.sendMessage(msg);
            if (mTimes < 0 || mCount < mTimes) {
                mHandler.postDelayed(this, mPeriod);
            }
        }
    };

    public TimerManager(Handler handler, long delay, long period) {
        this(handler, delay, period, -1);
    }

    public TimerManager(Handler handler, long delay, long period, int times) {
        mHandler = handler;
        mDelay = delay;
        mPeriod = period;
        mTimes = times;
    }

    /**
     * (Re)starts the timer from the beginning; a running schedule is dropped first.
     */
    public void startTimer() {
        closeTimer();
        mCount = 0;
        mHandler.postDelayed(mTick, mDelay);
    }

    public void closeTimer() {
        mHandler.removeCallbacks(mTick);
    }
}
