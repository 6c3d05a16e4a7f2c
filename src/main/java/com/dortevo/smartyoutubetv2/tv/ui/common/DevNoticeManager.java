/*
 * Shows a remote notice in a dialog built in code. checkAndShow starts an asynchronous request.
 * NoticeResponseCallback parses the reply and posts showNoticeDialog to the main thread. Closing
 * the dialog with its button, Back or Escape records the notice id and message hash in the
 * "dev_notice" preferences, which the callback checks to skip a notice already seen. The
 * preference names here are repeated as literal strings in NoticeResponseCallback, so the two must
 * change together.
 */
package com.dortevo.smartyoutubetv2.tv.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DevNoticeManager {
    private static final String TAG = "DevNoticeManager";
    /**
     * JSON source whose id, title, message and show_always fields are read by
     * NoticeResponseCallback.
     */
    private static final String URL = "https://raw.githubusercontent.com/example-dev/dev-notes/main/notice.json";
    private static final String PREFS_NAME = "dev_notice";
    private static final String KEY_LAST_SHOWN_ID = "last_shown_id";
    private static final String KEY_LAST_MESSAGE_HASH = "last_message_hash";

    public static void checkAndShow(Context context) {
        // enqueue returns at once. The reply is handled on an OkHttp background thread by the
        // callback, which holds the given context.
        new OkHttpClient().newCall(new Request.Builder().url(URL).build()).enqueue(new NoticeResponseCallback(context));
    }

    /**
     * Must run on the main thread because it creates views and a Dialog. prefs is the store that
     * the close actions write to.
     */
    static void showNoticeDialog(Context context, String title, String message,
                                 int id, int msgHash, SharedPreferences prefs) {
        // Don't show dialog if Activity is no longer alive
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }

        Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Phone mode selects smaller padding and text, and a wider, fixed-height window.
        boolean isPhone = GeneralData.instance(context).isPhoneMode();

        // Design Setup: dark mode
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setColor(0xFF1A1A1A);
        // Radius, stroke and padding values are raw pixels, not dp.
        bgDrawable.setCornerRadius(24);
        bgDrawable.setStroke(2, 0xFF333333); // subtle border for visibility

        FrameLayout root = new FrameLayout(context);
        root.setBackground(bgDrawable);
        int rootPadH = isPhone ? 32 : 48;
        int rootPadV = isPhone ? 32 : 40;
        root.setPadding(rootPadH, rootPadV, rootPadH, rootPadV);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // --- 1. Title ---
        TextView tvTitle = new TextView(context);
        tvTitle.setText(title);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, isPhone ? 18 : 20);
        tvTitle.setTextColor(0xFFFFCC00); // amber accent color
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setPadding(0, 0, 0, 20);
        mainLayout.addView(tvTitle);

        // --- 2. Message with scrollable area for long content ---
        TextView tvMsg = new TextView(context);
        tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, isPhone ? 14 : 15);
        tvMsg.setTextColor(0xFFFFFFFF);
        tvMsg.setLineSpacing(0, 1.2f);
        // The message and its ScrollView are made non-focusable, so D-pad focus can only land on
        // the close button.
        tvMsg.setFocusable(false);
        tvMsg.setFocusableInTouchMode(false);
        // The two-argument fromHtml exists from API 24. Older releases use the single-argument
        // form. The message is treated as HTML in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvMsg.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvMsg.setText(Html.fromHtml(message));
        }
        ScrollView scrollView = new ScrollView(context);
        // Prevent ScrollView from stealing D-pad focus from the close button
        scrollView.setFocusable(false);
        scrollView.setFocusableInTouchMode(false);
        scrollView.addView(tvMsg);
        // A height of 0 with weight 1 makes the scroll area take the space left after the title
        // and button. It only has a bound to fill on phones, where the window height is fixed.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, // Use weight instead of fixed height
                1.0f
        ));
        mainLayout.addView(scrollView);

        // --- 3. Buttons ---
        TextView btnClose = new TextView(context);
        btnClose.setText("ĐÓNG");
        btnClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btnClose.setTextColor(0xFF000000);
        btnClose.setGravity(Gravity.CENTER);
        btnClose.setPadding(isPhone ? 40 : 48, 12, isPhone ? 40 : 48, 12);
        btnClose.setFocusable(true);
        btnClose.setFocusableInTouchMode(true);

        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(0xFFFFCC00); // amber background
        btnBg.setCornerRadius(30);
        btnClose.setBackground(btnBg);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        btnParams.gravity = Gravity.CENTER_HORIZONTAL;
        btnParams.topMargin = isPhone ? 20 : 28;
        btnClose.setLayoutParams(btnParams);

        // Focus state
        btnClose.setOnFocusChangeListener((v, hasFocus) -> {
            GradientDrawable fd = new GradientDrawable();
            fd.setColor(hasFocus ? 0xFFFFFFFF : 0xFFFFCC00);
            fd.setCornerRadius(30);
            btnClose.setBackground(fd);
        });

        // The shown state is saved before dismissing, so this notice is skipped on later checks.
        btnClose.setOnClickListener(v -> {
            saveShownState(prefs, id, msgHash);
            dialog.dismiss();
        });

        mainLayout.addView(btnClose);
        root.addView(mainLayout);

        // Handle Back button
        dialog.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is handled, so one press is not processed twice. Because the dialog
            // is not cancelable, this listener is the only way Back or Escape can close it.
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
                saveShownState(prefs, id, msgHash);
                dialog.dismiss();
                return true;
            }
            return false;
        });

        dialog.setContentView(root);
        // Define the dialog constraints
        Window window = dialog.getWindow();
        if (window != null) {
            float widthPct = isPhone ? 0.90f : 0.55f;
            // A 1920-pixel-wide TV screen gives 0.55 × 1920 = 1056 px. Phones use 90% of the width
            // and 70% of the height, while TVs wrap the content height.
            int dialogWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * widthPct);
            int dialogHeight = isPhone
                ? (int) (context.getResources().getDisplayMetrics().heightPixels * 0.70f)
                : WindowManager.LayoutParams.WRAP_CONTENT;
            window.setLayout(dialogWidth, dialogHeight);
            window.setGravity(Gravity.CENTER);
            // The window background is made transparent so the rounded corners of the root
            // drawable are visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Back and outside touches no longer dismiss the dialog by default, so the shown state is
        // saved only through the button or the key listener.
        dialog.setCancelable(false);
        dialog.show();

        // Request focus after the dialog is shown
        root.post(() -> btnClose.requestFocus());
    }

    private static void saveShownState(SharedPreferences prefs, int id, int msgHash) {
        prefs.edit()
            .putInt(KEY_LAST_SHOWN_ID, id)
            .putInt(KEY_LAST_MESSAGE_HASH, msgHash)
            .apply();
    }
}
