/*
 * Runs update downloads one at a time, driven by start intents. Each onStartCommand with extras
 * queues a DownloaderThread tagged with that start id and posts DOWNLOAD_NEXT_WORK to a background
 * HandlerThread, which starts the next queued thread only when none is running. Status messages
 * arriving on activityHandler update the notification and the LCMUpdater progress listener, and
 * keep an "unfinished task" record in PreferencesUtils. On completion or error the service calls
 * stopSelf with the task's id and asks for the next task.
 */
package com.sydelix.lcm.sdk.update;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends Service {
	private final static String TAG = DownloadService.class.getSimpleName();
	/**
	 * Message code that tells ServiceHandler to start the next queued task.
	 */
	public static final int DOWNLOAD_NEXT_WORK = 967;
	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;
	private DownloaderThread downloaderThread;
	/**
	 * Filled from onStartCommand on the main thread and drained on the service looper thread,
	 * hence a concurrent queue.
	 */
	private ConcurrentLinkedQueue<DownloaderThread> taskThreads;
	public static final String KEY_DOWNLOAD_URL = "KeyDownloadURL";
	public static final String KEY_DOWNLOAD_PATH = "KeyDownloadPATH";
	private LCMUpdater.ProcessChangeListener mProcessChangeListener;
	private PreferencesUtils pUtils;

	public static final String KEY_TASK_ID = "key_id";
	public static final int MESSAGE_CONNECTING_STARTED = 1000;
	public static final int MESSAGE_DOWNLOAD_STARTED = 1001;
	public static final int MESSAGE_UPDATE_PROGRESS = 1002;
	public static final int MESSAGE_ENCOUNTERED_ERROR = 1003;
	/**
	 * A Handler built with no looper binds to the thread creating the service, so these messages
	 * are handled on the main thread, alongside onStartCommand.
	 */
	public Handler activityHandler = new ActivityHandler();

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			LCMLog.d(TAG,
					"handleMessage: "
							+ (msg.what == DOWNLOAD_NEXT_WORK ? "DOWNLOAD_NEXT_WORK"
									: msg.what));
			switch (msg.what) {
			case DOWNLOAD_NEXT_WORK:
				// Keeps downloads strictly sequential: a new thread is polled only when none was
				// started or the last one has ended, and polling removes it so it is never started
				// twice.
				if (downloaderThread == null || !downloaderThread.isAlive()) {
					downloaderThread = taskThreads.poll();
					if (null != downloaderThread) {
						downloaderThread.start();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	private final class ActivityHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_CONNECTING_STARTED:
				if (msg.obj != null && msg.obj instanceof String) {
					String downloadUrl = (String) msg.obj;
					LCMLog.d(TAG, "MESSAGE_CONNECTING_STARTED. downloadUrl: "
							+ downloadUrl);
				}
				break;
			case MESSAGE_DOWNLOAD_STARTED:
				if (msg.obj != null && msg.obj instanceof String) {
					// arg1 carries the current size, arg2 the total and obj the file path.
					int currentSizeInKB = msg.arg1;
					int totalSizeInKB = msg.arg2;
					String fullPath = (String) msg.obj;
					LCMLog.d(TAG, "MESSAGE_DOWNLOAD_STARTED. currentSizeInKB: "
							+ currentSizeInKB + ", totalSizeInKB: " + totalSizeInKB
							+ ", fullPath: " + fullPath);

					NotificationHelper.getInstance(DownloadService.this).showNotification(
							NotificationHelper.NOTIFICATION_ID);

					if (null == mProcessChangeListener) {
						mProcessChangeListener = LCMUpdater
								.getProcessChangeListener();
					}
					// The listener takes the total first and the current size second.
					mProcessChangeListener.onProcessChange(totalSizeInKB,
							currentSizeInKB);
				}
				break;
			case MESSAGE_UPDATE_PROGRESS:
				int downloadSize = msg.arg1;
				int totalSize = msg.arg2;
				String fullPath = (String) msg.obj;
				LCMLog.d(TAG, "MESSAGE_UPDATE_PROGRESS. downloadSize: "
						+ downloadSize + "; totalSize: " + totalSize + "; fullPath: "
						+ fullPath);

				NotificationHelper.getInstance(DownloadService.this).updateProgress(
						NotificationHelper.NOTIFICATION_ID, downloadSize, totalSize);
                // With 0 of 0, this branch still cancels the notification and stops the thread,
                // but the completion branch below is skipped because totalSize is 0.
                if (downloadSize == totalSize) {
                    NotificationHelper.getInstance(DownloadService.this)
                            .cancel(NotificationHelper.NOTIFICATION_ID);
                    if (null != downloaderThread) {
                        LCMLog.d(TAG, "downloaderThread exists. Stop downloaderThread!");
                        downloaderThread.stopRequest();
                    }
                }

				if (null == mProcessChangeListener) {
					mProcessChangeListener = LCMUpdater
							.getProcessChangeListener();
				}
				mProcessChangeListener.onProcessChange(totalSize, downloadSize);

				// Example: arg1 = 2048, arg2 = 2048 completes the task; arg1 = 1024 only updates
				// progress.
				if (totalSize != 0 && downloadSize == totalSize) {

					LCMLog.d(TAG, "Download complete. downloadSize: "
							+ downloadSize + "; totalSize: " + totalSize + "; fullPath: "
							+ fullPath);

					// The unfinished flag is cleared only if the recorded URL is this download's
					// URL.
					if (pUtils.getUnfinishedTaskFlag() && pUtils.getUnfinishedTaskUrl()
							.equals(downloaderThread.getDownloadUrl())) {
						pUtils.setUnfinishedTaskFlag(false);
					}
					// stopSelf(int) stops the service only when the id matches the latest start
					// id, so the service stays alive while later starts are queued.
					stopSelf(downloaderThread.threadID);
					doNextTask();

				}

				break;
			case MESSAGE_ENCOUNTERED_ERROR:

				String errorMsg = "MESSAGE_ENCOUNTERED_ERROR.";
				if (msg.obj != null && msg.obj instanceof String) {
					errorMsg += " errorMsg: " + msg.obj;
				}
				LCMLog.e(TAG, errorMsg);
				if (null == mProcessChangeListener) {
					mProcessChangeListener = LCMUpdater
							.getProcessChangeListener();
				}
				mProcessChangeListener.onError(new LCMError(
						LCMError.ErrorType.UPDATE_DOWNLOAD_ERROR));

				// Records URL and path so the next start can keep the partial file (same URL) or
				// delete it (different URL).
				pUtils.setUnfinishedTaskFlag(true);
				pUtils.setUnfinishedTaskUrl(downloaderThread.getDownloadUrl());
				pUtils.setUnfinishedTaskSavePath(downloaderThread.getSavePath());
				stopSelf(downloaderThread.threadID);
				doNextTask();

				break;
			default:
				break;
			}
		}

	}

	private void doNextTask() {
		if (taskThreads.size() > 0) {
			mServiceHandler.sendEmptyMessage(DOWNLOAD_NEXT_WORK);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LCMLog.i(TAG, "onCreate");
		// Background-priority looper thread on which ServiceHandler runs.
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		downloaderThread = null;
		taskThreads = new ConcurrentLinkedQueue<DownloaderThread>();
		pUtils = new PreferencesUtils(this);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LCMLog.i(TAG, "onStartCommand");
		mProcessChangeListener = LCMUpdater.getProcessChangeListener();
		if (null != intent) {

			Message msg = mServiceHandler.obtainMessage();
			// The start id becomes the task's threadID, later passed to stopSelf.
			msg.arg1 = startId;

			msg.what = DOWNLOAD_NEXT_WORK;

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				msg.setData(bundle);
				String url = msg.getData().getString(KEY_DOWNLOAD_URL);
				String path = msg.getData().getString(KEY_DOWNLOAD_PATH);
				DownloaderThread task = new DownloaderThread(msg.arg1,
						activityHandler, url, path);
				taskThreads.add(task);
				LCMLog.i(TAG, "New Task,Task url is " + url);
				LCMLog.i(TAG, "Add Task,Task size is " + taskThreads.size());
				// Sent after the task is queued, so the handler's poll finds it.
				mServiceHandler.sendMessage(msg);

				// 与本地未完成任务的url相同时清除未完成标记，否则删除本地未完成的文件及记录
				if (pUtils.getUnfinishedTaskUrl() != null && url.equals(pUtils.getUnfinishedTaskUrl())) {
					pUtils.setUnfinishedTaskFlag(false);
				} else if (pUtils.getUnfinishedTaskUrl() != null
						&& pUtils.getUnfinishedTaskSavePath() != null) {
					pUtils.setUnfinishedTaskFlag(false);
					File file = new File(pUtils.getUnfinishedTaskSavePath());
					file.delete();
					pUtils.setUnfinishedTaskUrl(null);
					pUtils.setUnfinishedTaskSavePath(null);

				}

			}
		}

		// START_REDELIVER_INTENT already includes the START_STICKY bit, so the combined value
		// behaves as START_REDELIVER_INTENT.
		return START_REDELIVER_INTENT | START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LCMLog.i(TAG, "onDestroy");
		// Ends the background thread; DOWNLOAD_NEXT_WORK messages still pending are never handled.
		mServiceLooper.quit();
	}

}
