/*
 * OkHttp callback that runs on a background thread. It parses the notice JSON, compares its id and
 * message hash with the values saved when a notice was last closed, and, if they differ or
 * show_always is set, posts the dialog to the main thread.
 */
package com.dortevo.smartyoutubetv2.tv.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

class NoticeResponseCallback implements Callback {
    final Context context;

    NoticeResponseCallback(Context ctx) { this.context = ctx; }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("DevNoticeManager", "Failed to fetch notice", e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            // A non-success status is closed and ignored, with no dialog shown.
            response.close();
            return;
        }

        try {
            String body = response.body().string();
            JSONObject json = new JSONObject(body);
            // Missing fields fall back to id 0, a default title and an empty message.
            int id = json.optInt("id", 0);
            String title = json.optString("title", "THÔNG BÁO");
            String message = json.optString("message", "");
            boolean showAlways = json.optBoolean("show_always", false);

            SharedPreferences prefs = context.getSharedPreferences("dev_notice", Context.MODE_PRIVATE);
            // Defaults of -1 apply when nothing has been saved, so a first notice normally passes
            // the check below.
            int lastId = prefs.getInt("last_shown_id", -1);
            int lastMsgHash = prefs.getInt("last_message_hash", -1);
            int currentMsgHash = message.hashCode();

            // Unless show_always is set, skip a notice that was already shown
            if (showAlways || (id != lastId || currentMsgHash != lastMsgHash)) {
                // The dialog is posted to the main thread because this callback runs on an OkHttp
                // worker thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    DevNoticeManager.showNoticeDialog(context, title, message, id, currentMsgHash, prefs);
                });
            }

        } catch (Exception e) {
            // Parse errors are only logged, and no dialog is shown.
            Log.e("DevNoticeManager", "Failed to parse notice", e);
        }
    }
}
