/*
 * Application subclass that, at process start, initializes ScreenKeepAliveManager and
 * PlaylistAuth, starts LogcatLogger when it is enabled, and chains a crash handler. The handler
 * writes the crash through LogcatLogger first, then hands the error to the handler installed
 * before it, if any, so the earlier crash handling still runs.
 */
package com.dortevo.smartyoutubetv2.tv;

import android.app.Application;

import com.dortevo.smartyoutubetv2.common.m3u.PlaylistAuth;
import com.dortevo.smartyoutubetv2.common.misc.ScreenKeepAliveManager;
import com.dortevo.smartyoutubetv2.tv.util.LogcatLogger;

/** Starts what no screen starts: keep-alive, playlist auth, logcat capture and crash files. */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ScreenKeepAliveManager.init(this);
        PlaylistAuth.init(this);
        if (LogcatLogger.isEnabled(this)) {
            LogcatLogger.start(this);
        }
        // Saved before replacing it so the new handler can pass each error on to it.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            LogcatLogger.writeCrash(this, error);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }
}
