/*
 * Runs one download on its own thread and talks to the caller only through Handler messages whose
 * what is a DownloadService constant. run always sends the connecting message first. It then
 * either sends one error and stops, or sends started and a series of progress reports, ending with
 * an error if the body came up short. stopRequest can be called from another thread and ends the
 * read loop without any message. The static isAlive flag is set when run begins and cleared in its
 * finally block on every path.
 */
package com.sydelix.lcm.sdk.update;

import android.os.Handler;
import android.os.Message;

import com.sydelix.lcm.sdk.LCMLog;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file to a path and reports to DownloadService's handler: connecting, started
 * (sizes in KB), progress (sizes in bytes) and errors. A partly downloaded file is continued with
 * a Range request; a server that answers the whole file restarts it.
 */
public class DownloaderThread extends Thread {

    private static final String TAG = DownloaderThread.class.getSimpleName();

    private static final int BUFFER_SIZE = 8192;
    /**
     * At most one progress report per this many milliseconds, plus the final one.
     */
    private static final long PROGRESS_INTERVAL = 200;

    /**
     * True while a download thread runs.
     */
    public static boolean isAlive = false;

    /**
     * The service's start id of this task.
     */
    public int threadID;

    private Handler handler;
    private String downloadUrl;
    private String savePath;
    /**
     * Volatile so the read loop sees a stopRequest made from another thread.
     */
    private volatile boolean stopRequested = false;

    public DownloaderThread(int threadID, Handler handler, String downloadUrl, String savePath) {
        this.threadID = threadID;
        this.handler = handler;
        this.downloadUrl = downloadUrl;
        this.savePath = savePath;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getSavePath() {
        return savePath;
    }

    /**
     * Checked before each read, so a read in progress still finishes and its bytes are written.
     * The loop then exits and the incomplete check is skipped, so no error is sent. The partial
     * file stays on disk, and a later thread resumes from it.
     */
    public void stopRequest() {
        stopRequested = true;
    }

    @Override
    public void run() {
        isAlive = true;
        HttpURLConnection connection = null;
        InputStream in = null;
        RandomAccessFile out = null;
        try {
            send(DownloadService.MESSAGE_CONNECTING_STARTED, 0, 0, downloadUrl);

            File file = new File(savePath);
            // Creates missing parent folders so RandomAccessFile can open the file.
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // Bytes already on disk become the resume offset: a 3000-byte partial file asks for
            // "bytes=3000-".
            long existing = file.exists() ? file.length() : 0;

            connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            connection.setConnectTimeout(LCMUpdater.CONNECTION_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            // getResponseCode sends the request; any status other than 200 or 206 ends the run
            // through finally.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                send(DownloadService.MESSAGE_ENCOUNTERED_ERROR, 0, 0, "HTTP " + code);
                return;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                existing = 0;
            }
            // On 206 the content length counts only the remaining bytes: 3000 on disk plus 7000
            // sent gives a total of 10000.
            long total = existing + connection.getContentLength();

            out = new RandomAccessFile(file, "rw");
            // On 200 existing is 0, so this truncates the old partial file; on 206 it keeps the
            // bytes the server is continuing.
            out.setLength(existing);
            out.seek(existing);
            // Integer division to KB: 3000 and 10000 bytes are reported as 2 and 9.
            send(DownloadService.MESSAGE_DOWNLOAD_STARTED, (int) (existing / 1024), (int) (total / 1024), savePath);

            in = connection.getInputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            long downloaded = existing;
            // Starting at 0 makes the first read always report.
            long lastReport = 0;
            int len;
            while (!stopRequested && (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                downloaded += len;
                long now = System.currentTimeMillis();
                // The final chunk reaching total is reported even inside the 200 ms window, so
                // listeners see 100%.
                if (downloaded == total || now - lastReport >= PROGRESS_INTERVAL) {
                    lastReport = now;
                    send(DownloadService.MESSAGE_UPDATE_PROGRESS, (int) downloaded, (int) total, savePath);
                }
            }
            // Reached when the stream ended early, for example 9000 of 10000.
            if (!stopRequested && downloaded != total) {
                send(DownloadService.MESSAGE_ENCOUNTERED_ERROR, 0, 0, "Download incomplete: " + downloaded + "/" + total);
            }
        } catch (Exception e) {
            LCMLog.e(TAG, "download error. url=" + downloadUrl, e);
            // String.valueOf turns a null exception message into the text "null", so obj is never
            // null.
            send(DownloadService.MESSAGE_ENCOUNTERED_ERROR, 0, 0, String.valueOf(e.getMessage()));
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                LCMLog.e(TAG, "close error", e);
            }
            if (connection != null) {
                connection.disconnect();
            }
            isAlive = false;
        }
    }

    /**
     * obtainMessage takes a pooled Message; the handler delivers it on its own looper's thread,
     * not this one.
     */
    private void send(int what, int arg1, int arg2, Object obj) {
        Message msg = handler.obtainMessage(what, arg1, arg2, obj);
        handler.sendMessage(msg);
    }
}
