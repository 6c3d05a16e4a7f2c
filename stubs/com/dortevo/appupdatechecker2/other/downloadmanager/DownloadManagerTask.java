// Stand-in for the maker's app update checker library: its download task, which fetches the
// update file. This one downloads with OkHttp into the app's cache and reports on the main thread.
package com.dortevo.appupdatechecker2.other.downloadmanager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadManagerTask {
    private final DownloadListener mListener;
    private final File mOut;
    private final String mUrl;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mCancelled;
    private Call mCall;

    public interface DownloadListener {
        void onDownloadStarted();

        void onDownloadUpdated(int percent);

        void onDownloadCancelled();

        void onDownloadCompleted(Uri out);

        /**
         * @param errorCode the HTTP status, or -1 when the connection or the file failed
         */
        void onDownloadFailed(int resId, int errorCode);
    }

    public DownloadManagerTask(DownloadListener listener, Context context, String url) {
        mListener = listener;
        mUrl = url;
        mOut = new File(context.getCacheDir(), Uri.parse(url).getLastPathSegment() != null
                ? Uri.parse(url).getLastPathSegment() : "update.apk");
    }

    public void execute() {
        mHandler.post(mListener::onDownloadStarted);
        new Thread(this::download, "update-download").start();
    }

    public void cancel(boolean mayInterrupt) {
        mCancelled = true;
        if (mCall != null) {
            mCall.cancel();
        }
    }

    private void download() {
        try {
            mCall = new OkHttpClient().newCall(new Request.Builder().url(mUrl).build());
            try (Response response = mCall.execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    int code = response.code();
                    mHandler.post(() -> mListener.onDownloadFailed(0, code));
                    return;
                }
                long total = body.contentLength();
                long done = 0;
                int lastPercent = -1;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(mOut)) {
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        if (mCancelled) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            mHandler.post(() -> mListener.onDownloadUpdated(percent));
                        }
                    }
                }
            }
            if (mCancelled) {
                mOut.delete();
                mHandler.post(mListener::onDownloadCancelled);
            } else {
                mHandler.post(() -> mListener.onDownloadCompleted(Uri.fromFile(mOut)));
            }
        } catch (Exception e) {
            if (mCancelled) {
                mHandler.post(mListener::onDownloadCancelled);
            } else {
                mHandler.post(() -> mListener.onDownloadFailed(0, -1));
            }
        }
    }
}
