/*
 * Phone-layout sign-in screen: it shows a user code, a QR image and instructions, and lets the
 * user copy the code or open the sign-in page in an external browser. onCreate binds the views and
 * listeners first, then registers itself with the shared SignInPresenter and calls
 * onViewInitialized, so the view fields exist before any SignInView callback runs. showCode stores
 * the code and URL in fields that the button listeners read later. Back and cancel both go through
 * close; onDestroy detaches the presenter.
 */
package com.dortevo.smartyoutubetv2.tv.ui.signin;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.app.presenters.SignInPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.SignInView;
import com.dortevo.smartyoutubetv2.common.misc.ScreenKeepAliveManager;
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity;
import com.dortevo.smartyoutubetv2.tv.util.ViewUtil;

public class MobileSignInActivity extends AppCompatActivity implements SignInView {
    private static final String TAG = MobileSignInActivity.class.getSimpleName();

    private TextView mUserCodeText;
    private ImageView mQrCodeImage;
    private TextView mInstructionsText;
    private Button mBtnOpenBrowser;
    private Button mBtnCopyCode;
    private Button mBtnCancel;
    private ProgressBar mProgressBar;
    private TextView mStatusText;
    private SignInPresenter mSignInPresenter;
    private String mUserCode;
    private String mFullSignInUrl;

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key interaction is passed to the shared ScreenKeepAliveManager, in
        // addition to the default handling.
        ScreenKeepAliveManager.instance(this).onUserInteraction(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and orientation are set before super.onCreate so they already apply when the
        // window is created.
        setTheme(R.style.Theme_AppCompat_NoActionBar);
        
        // Lock orientation to portrait for mobile
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_signin);

        initViews();
        setupListeners();

        // The presenter is wired only after initViews, because its callbacks write straight into
        // the view fields.
        mSignInPresenter = SignInPresenter.instance(this);
        mSignInPresenter.setView(this);
        mSignInPresenter.onViewInitialized();
    }

    private void initViews() {
        mUserCodeText = findViewById(R.id.mobile_user_code_text);
        mQrCodeImage = findViewById(R.id.mobile_qr_code_image);
        mInstructionsText = findViewById(R.id.mobile_activation_instructions);
        mBtnOpenBrowser = findViewById(R.id.btn_mobile_open_browser);
        mBtnCopyCode = findViewById(R.id.btn_mobile_copy_code);
        mBtnCancel = findViewById(R.id.btn_mobile_signin_cancel);
        mProgressBar = findViewById(R.id.mobile_signin_progress);
        mStatusText = findViewById(R.id.mobile_signin_status);
        
        // This loading state stays on screen until showCode replaces the status text.
        mStatusText.setText("Đang tải mã đăng nhập...");
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void setupListeners() {
        mBtnCancel.setOnClickListener(v -> close());
        
        mBtnCopyCode.setOnClickListener(v -> {
            // A click that comes before any code has arrived does nothing, and the confirmation
            // toast appears only when a clipboard service was actually obtained.
            if (!TextUtils.isEmpty(mUserCode)) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("YouTube User Code", mUserCode);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(this, "Đã sao chép mã: " + mUserCode, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mBtnOpenBrowser.setOnClickListener(v -> {
            // mFullSignInUrl is null until the first successful showCode, so early clicks only get
            // the wait message.
            if (!TextUtils.isEmpty(mFullSignInUrl)) {
                // Copy code to clipboard for convenience
                if (!TextUtils.isEmpty(mUserCode)) {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("YouTube User Code", mUserCode);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                    }
                }
                Toast.makeText(this, "Đã sao chép mã! Hãy dán (Paste) vào trang web", Toast.LENGTH_LONG).show();
                // The page opens after the code is placed on the clipboard, so the user can paste
                // it there.
                Utils.openLinkExt(this, mFullSignInUrl);
            } else {
                Toast.makeText(this, "Đang tải mã, vui lòng chờ...", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is assigned last in onCreate, so it can still be null if creation stopped
        // earlier.
        if (mSignInPresenter != null) {
            mSignInPresenter.onViewDestroyed();
        }
    }

    @Override
    public void showCode(String userCode, String signInUrl) {
        // The plain sign-in URL doubles as the secret URL, so the QR code, the browser button and
        // the instructions all use the same address.
        showCode(userCode, signInUrl, signInUrl);
    }

    @Override
    public void showCode(String userCode, String signInUrl, String secretSignInUrl) {
        // The callback may arrive off the main thread, so all view updates are posted to the UI
        // thread.
        runOnUiThread(() -> {
            // An empty or null code shows the error and hides the progress bar, and it keeps
            // whatever code and URL an earlier call stored.
            if (TextUtils.isEmpty(userCode)) {
                mStatusText.setText("Lỗi lấy mã kết nối. Vui lòng thử lại.");
                mProgressBar.setVisibility(View.GONE);
                return;
            }
            
            mUserCode = userCode;
            // The secret URL wins when present; for example showCode("ABC", "u", null) leaves
            // mFullSignInUrl as "u".
            mFullSignInUrl = secretSignInUrl != null ? secretSignInUrl : signInUrl;
            
            mUserCodeText.setText(userCode);
            mStatusText.setText("Đang chờ xác nhận trên trình duyệt...");
            mProgressBar.setVisibility(View.VISIBLE);
            
            // The instructions print only signInUrl, while the QR code and the browser button use
            // mFullSignInUrl.
            String instructions = "Truy cập " + signInUrl + " trên trình duyệt để xác nhận.";
            mInstructionsText.setText(instructions);

            // Load QR code for the sign-in url
            Glide.with(this)
                    .load(Utils.toQrCodeLink(mFullSignInUrl))
                    .placeholder(R.drawable.activate_account_qrcode)
                    .apply(ViewUtil.glideOptions())
                    .error(R.drawable.activate_account_qrcode)
                    .into(mQrCodeImage);
        });
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the cancel button.
        close();
    }

    @Override
    public void close() {
        // Only phone mode brings the navigation screen forward; otherwise this screen just
        // finishes.
        if (GeneralData.instance(this).isPhoneMode()) {
            try {
                Intent intent = new Intent(this, MobileNavigationActivity.class);
                // Bring an existing navigation screen to front instead of creating a duplicate
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            } catch (Exception e) {
                // A failed launch is only logged, and finish still runs.
                Log.e(TAG, "Failed to return to MobileNavigationActivity: " + e.getMessage());
            }
        }
        finish();
    }
}
