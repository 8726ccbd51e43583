/*
 * Drives an app self-update: download() either treats a store listing as already complete or
 * compares the local APK with the server's Content-Length and starts DownloadService, checkMd5()
 * verifies the file, and install() opens the package installer or the store page. Remote size
 * queries run on a new background thread, so their callbacks post UI work through the activity.
 * showDefaultUI() shows the update dialog. Its confirm path calls download() with a listener that
 * drives the dialog's progress bar and, once current equals total, runs checkMd5() and then
 * install(). The last listener passed to download() is held in a static field shared by all
 * instances.
 */
package com.sydelix.lcm.sdk.update;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydelix.lcm.common.NetworkUtils;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class LCMUpdater {
    private static final String TAG = LCMUpdater.class.getSimpleName();
    /**
     * Connect timeout for the size query: 15 * 2 * 1000 = 30000 ms.
     */
    public static final int CONNECTION_TIMEOUT_MS = 15 * 2 * 1000;

    /**
     * urlType values: 0 sends the user to the store listing, and any other value, not just 1,
     * takes the direct-download path in download(), checkMd5() and install().
     */
    private static final int URL_TYPE_GOOGLE_PLAY = 0;
    private static final int URL_TYPE_DOWNLOAD_BACKGROUND = 1;

    /**
     * Static, so the latest listener passed to any instance's download() stays reachable through
     * getProcessChangeListener() after that instance is gone.
     */
    private static ProcessChangeListener mProcessChangeListener;
    private Activity mActivity;
    private String targetFilePath;
    private String targetAppVersion;
    private String downloadUrl;
    private boolean canSkip;
    private int urlType;
    private String fileMd5;
    private String description;

    public LCMUpdater(Activity activity, String targetAppVersion, String downloadUrl, boolean canSkip, int urlType, String fileMd5, String description) {
        mActivity = activity;
        this.targetAppVersion = targetAppVersion;
        this.downloadUrl = downloadUrl;
        this.canSkip = canSkip;
        this.urlType = urlType;
        this.fileMd5 = fileMd5;
        this.description = description;
        // The path depends only on the package and the target version, so a partly downloaded file
        // for the same version is found again by download()'s size comparison.
        this.targetFilePath = genDefaultTargetFilePath(mActivity, targetAppVersion);
    }

    /**
     * Results arrive through the listener rather than a return value. On the direct path they come
     * after the remote size query finishes, while errors for no network or an empty URL are
     * reported before this method returns.
     */
    public void download(final ProcessChangeListener processChangeListener) {
        LCMLog.d(TAG, "Invoke download()");
        mProcessChangeListener = processChangeListener;
        if (urlType == URL_TYPE_GOOGLE_PLAY) {
            // Reporting total 1 and current 1 marks the step done at once, since the store handles
            // the download. Callers that treat total == current as finished go straight on to
            // checkMd5() and install().
            processChangeListener.onProcessChange(1, 1);
        } else {
            if (NetworkUtils.isOnline(mActivity)) {
                if (Utils.isEmpty(downloadUrl)) {
                    LCMLog.e(TAG, "Download url is empty.");
                    processChangeListener.onError(new LCMError(LCMError.ErrorType.UPDATE_DOWNLOAD_ERROR));
                } else {
                    // The local size is read once, before the remote query starts, and 0 means
                    // there is no file.
                    final int fileSize = getFileSize(targetFilePath);
                    asyncGetFileSizeFromUrl(downloadUrl, new OnGetFileSize() {
                        @Override
                        public void onGetFileSize(int size) {
                            final int expectedFileSize = size;
                            LCMLog.d(TAG, "Compare file size.\nlocalFileSize: " + fileSize + "\nexpectedFileSize: " + expectedFileSize);
                            if (isFileExist(targetFilePath)) {
                                LCMLog.d(TAG, "File exists");
                                File file = new File(targetFilePath);
                                // 0 (the size query failed) or -1 (no Content-Length) is no size to compare with
                                if (expectedFileSize > 0 && fileSize > expectedFileSize) {
                                    LCMLog.d(TAG, "Local file size > expected file size, delete and download again");
                                    file.delete();
                                } else if (fileSize == expectedFileSize) {
                                    if (checkMd5()) {
                                        LCMLog.d(TAG, "Local file size == expected file size, and check MD5 success, return!You can install it now!");
                                        // Posted to the UI thread because the listener touches
                                        // views and this callback runs on a worker thread.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                processChangeListener.onProcessChange(fileSize, fileSize);
                                            }
                                        });
                                        // Returning here skips starting the service, so the
                                        // complete, verified file is reused.
                                        return;
                                    } else {
                                        LCMLog.d(TAG, "Local file size == expected file size, but check MD5 failure, delete and download again!");
                                        file.delete();
                                    }
                                } else {
                                    // Also reached when the remote size is 0 or -1 and differs
                                    // from the local size, so the file is kept and the service is
                                    // started anyway.
                                    LCMLog.d(TAG, "Local file size < expected file size, continue download");
                                }
                            }
                            LCMLog.d(TAG, "Do download");

                            // Hands the URL and the destination path to DownloadService under
                            // these two extra keys.
                            Intent intent = new Intent(mActivity, DownloadService.class);
                            intent.putExtra("KeyDownloadURL", downloadUrl);
                            intent.putExtra("KeyDownloadPATH", targetFilePath);
                            mActivity.startService(intent);
                        }
                    });
                }
            } else {
                processChangeListener.onError(new LCMError(LCMError.ErrorType.NETWORK_ERROR));
            }
        }
    }

    /**
     * Store updates always pass, since there is no local file to hash. Otherwise the whole file at
     * targetFilePath is hashed and compared with the server value ignoring case, so "AB12" matches
     * "ab12".
     */
    public boolean checkMd5() {
        LCMLog.d(TAG, "Invoke checkMd5()");
        boolean result = false;
        if (urlType == URL_TYPE_GOOGLE_PLAY) {
            result = true;
        } else {
            String localFileMd5 = MD5.fileCheckSum(targetFilePath);
            result = fileMd5.equalsIgnoreCase(localFileMd5);
            if (result) {
                LCMLog.d(TAG, "checkMd5(case insensitive) result: " + result + "\nfileMd5_server: " + fileMd5 + "\nfileMd5_locale: " + localFileMd5);
            } else {
                LCMLog.e(TAG, "checkMd5(case insensitive) result: " + result + "\nfileMd5_server: " + fileMd5 + "\nfileMd5_locale: " + localFileMd5);
            }
        }
        return result;
    }

    /**
     * Queries the remote size again before acting, so a file still smaller than the remote size is
     * refused. The activity argument is used only for the store redirect, and the installer is
     * started from the constructor's activity.
     */
    public void install(Activity activity) {
        LCMLog.d(TAG, "Invoke install()");
        if (urlType == URL_TYPE_GOOGLE_PLAY) {
            redirectToMarket(activity);
        } else {
            asyncGetFileSizeFromUrl(downloadUrl, new OnGetFileSize() {
                @Override
                public void onGetFileSize(int size) {
                    int fileSize = getFileSize(targetFilePath);
                    // The MD5 is checked only when the sizes match. A mismatch logs and stops,
                    // while a size difference falls to the last branch.
                    if (fileSize == size && !checkMd5()) {
                        LCMLog.e(TAG, "Check MD5 of downloaded file error, can not install!");
                    } else if (fileSize == size) {
                        LCMLog.d(TAG, "File exist, do install. fullPath: " + targetFilePath);
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        File file = new File(targetFilePath);
                        // A file Uri with the APK MIME type makes the system offer the package
                        // installer for the downloaded file.
                        installIntent.setDataAndType(Uri.fromFile(file),
                                "application/vnd.android.package-archive");
                        mActivity.startActivity(installIntent);
                    } else {
                        LCMLog.e(TAG, "File not exist, can not install!");
                    }
                }
            });
        }
    }

    /**
     * Called from the cancel button and from the confirm path of a skippable update. It clears the
     * SDK's resume block and calls LCMSDK.getStoreCredential().
     */
    public void continueProcessing() {
        LCMLog.w(TAG, "continueProcessing");
        LCMSDK.shouldBlockResume(false);
        LCMSDK.getStoreCredential();
    }

    /**
     * 显示默认的弹框
     */
    public void showDefaultUI() {
        LCMLog.d(TAG, "showDefaultUI()");
        //setNegativeButton null,如果canSkip=false,不显示cancel按钮
        DialogInterface.OnClickListener negativeButtonOnClickListener = null;
        LCMLog.d(TAG, "canSkip:" + canSkip);
        if (canSkip) {
            negativeButtonOnClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LCMLog.d(TAG, "Negative button clicked");
                    LCMUpdateDialog.getInstance(mActivity).dismiss();
                    continueProcessing();
                }
            };
        }

        DialogInterface.OnClickListener positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LCMLog.d(TAG, "Positive button clicked");
                positiveButtonClickProcess();
            }
        };

        LCMLog.d(TAG, "DownloaderThread.isAlive:" + DownloaderThread.isAlive);
        // When canSkip is true and DownloaderThread.isAlive reports a running download, the dialog
        // is not shown. The confirm path runs directly, and it dismisses the dialog and continues
        // at once.
        if (canSkip && DownloaderThread.isAlive) {
            positiveButtonClickProcess();
        } else {
            final DialogInterface.OnClickListener finalPositiveButtonOnClickListener = positiveButtonOnClickListener;
            final DialogInterface.OnClickListener finalNegativeButtonOnClickListener = negativeButtonOnClickListener;
            // Dialog work is posted to the UI thread, so showDefaultUI() may be called from any
            // thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LCMUpdateDialog.getInstance(mActivity).showDialog(null,description,  null, finalPositiveButtonOnClickListener, null, finalNegativeButtonOnClickListener, false);
                    // The dialog's install button calls install() again, which lets the user retry
                    // after the automatic attempt.
                    LCMUpdateDialog.getInstance(mActivity).setInstallBtnOnClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            install(mActivity);
                        }
                    });
                }
            });
        }
    }

    /**
     * 跳转到Google Play商店，没有就用浏览器跳转
     */
    private void redirectToMarket(Activity activity) {
        // resolveActivity is checked before each start because startActivity throws
        // ActivityNotFoundException when nothing handles the intent. The market: scheme is tried
        // first, then the web listing.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                LCMLog.e(TAG, "GooglePlay is not installed, even no browser is installed!");
            }
        }
    }

    /**
     * 判断文件文件是否存在
     *
     * @param fullPath 文件完整路径
     * @return 文件存在返回true，不存在返回false
     */
    private boolean isFileExist(String fullPath) {
        boolean isExist = false;
        File file = new File(fullPath);
        // isFile() makes a directory at the path count as missing.
        if (file.exists() && file.isFile()) {
            isExist = true;
        }
        return isExist;
    }

    /**
     * 获取文件大小
     *
     * @param fullPath 文件完整路径
     * @return 文件大小（单位：byte）
     */
    private int getFileSize(String fullPath) {
        int fileSize = 0;
        // Returns 0 both for a missing file and for an empty one, so callers cannot tell them
        // apart.
        if (isFileExist(fullPath)) {
            File file = new File(fullPath);
            fileSize = (int) file.length();
        }
        return fileSize;
    }

    private interface OnGetFileSize {
        void onGetFileSize(int size);
    }

    /**
     * 通过url获取文件大小（单位：byte）
     *
     * @param downloadUrl    url
     * @param onGetFileSize  在后台线程中回调，失败时大小为0
     */
    private void asyncGetFileSizeFromUrl(final String downloadUrl, final OnGetFileSize onGetFileSize) {
        // Each call starts its own thread and calls back on it, with getContentLength() on success
        // or with 0 after an exception such as a bad URL or a timeout. Only a connect timeout is
        // set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(downloadUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
                    connection.setRequestMethod("GET");
                    // getContentLength() opens the connection and reads the response headers. Only
                    // the header size is used, and the body is never read.
                    int fileSize = connection.getContentLength();
                    connection.disconnect();
                    onGetFileSize.onGetFileSize(fileSize);
                } catch (Exception e) {
                    LCMLog.e(TAG, e.getMessage(), e);
                    onGetFileSize.onGetFileSize(0);
                }
            }
        }).start();
    }

    /**
     * Example: app root /r and version 2.3 give /r/download/<hex MD5 of package name>_2.3.apk. The
     * version in the name keeps files for different target versions apart.
     */
    private static String genDefaultTargetFilePath(Context context, String targetAppVersion) {
        String appRoot = Utils.getAppRootDir(context);
        String pkgName = Utils.getPackageName(context);
        String pkgNameMD5 = MD5.encode2Hex(pkgName);
        return appRoot + "/download" + "/" + pkgNameMD5 + "_" + targetAppVersion + ".apk";
    }

    /**
     * 点击确认按钮要做的事情
     */
    private void positiveButtonClickProcess() {
        // dialog button
        LCMUpdateDialog.getInstance(mActivity).getButtonParent().setVisibility(View.GONE);

        // dialog progress bar
        LCMUpdateDialog.getInstance(mActivity).getProgressBarParent().setVisibility(View.VISIBLE);

        // With a skippable update the dialog closes and the SDK carries on at once, so the
        // download and its progress updates continue with the dialog dismissed.
        if (canSkip) {
            LCMUpdateDialog.getInstance(mActivity).dismiss();
            continueProcessing();
        }
        // The views are fetched once and captured by the listener below, which may be called many
        // times.
        final ProgressBar pb = LCMUpdateDialog.getInstance(mActivity).getProgressBar();
        // text percent
        final TextView percentTv = LCMUpdateDialog.getInstance(mActivity).getPercentTextView();

        download(new LCMUpdater.ProcessChangeListener() {

            @Override
            public void onProcessChange(long totalSize, long currentSize) {
                // Arguments come total first. For example, total 1000 and current 250 set the bar
                // to 250 of 1000 and the text to 25%.
                Log.d(TAG, "downloading. currentSize: " + currentSize + "; totalSize: " + totalSize);
                if (pb != null) {
                    pb.setMax((int) totalSize);
                    pb.setProgress((int) currentSize);
                }

                if (percentTv != null) {
                    int percent = (int) (currentSize * 100.0f / totalSize);
                    String percentStr = String.valueOf(percent) + "%";
                    percentTv.setText(percentStr);
                }

                // Completion is detected only by exact equality. This also matches the store
                // path's (1, 1) report, which routes it through install() to the store redirect.
                if (totalSize == currentSize) {

                    // dialog progress bar
                    LCMUpdateDialog.getInstance(mActivity).getProgressBarParent().setVisibility(View.GONE);

                    // dialog install bar
                    LCMUpdateDialog.getInstance(mActivity).getInstallParent().setVisibility(View.VISIBLE);

                    boolean isOk = checkMd5();
                    LCMLog.d(TAG, "isOK:" + isOk);
                    if (isOk) {
                        install(mActivity);
                    } else {
                        LCMLog.w(TAG, "Check MD5 of downloaded file error");
                    }
                }
            }

            @Override
            public void onError(LCMError error) {
                // Errors are only logged and shown as a toast, and the dialog keeps showing the
                // progress bar.
                LCMLog.e(TAG, "download error. " + error.toString());
                Utils.showLongToast(mActivity, error.toString());
            }

        });
    }


    /**
     * download() calls onProcessChange on the caller's thread for the store path and on the UI
     * thread for a reused file.
     */
    public interface ProcessChangeListener {
        void onError(LCMError error);

        void onProcessChange(long totalSize, long currentSize);
    }


    public String getTargetFilePath() {
        return targetFilePath;
    }

    /**
     * Changing the path after construction affects later download(), checkMd5() and install()
     * calls, which all read this field.
     */
    public void setTargetFilePath(String targetFilePath) {
        this.targetFilePath = targetFilePath;
    }

    public String getTargetAppVersion() {
        return targetAppVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isCanSkip() {
        return canSkip;
    }

    public int getUrlType() {
        return urlType;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public String getDescription() {
        return description;
    }

    public static ProcessChangeListener getProcessChangeListener() {
        return mProcessChangeListener;
    }

    @Override
    public String toString() {
        return "{" +
                "targetAppVersion:" + targetAppVersion +
                ", downloadUrl:" + downloadUrl +
                ", canSkip:" + canSkip +
                ", urlType:" + urlType +
                ", fileMd5:" + fileMd5 +
                ", description:" + description +
                ", targetFilePath:" + targetFilePath +
                "}";
    }
}
