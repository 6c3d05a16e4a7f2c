/*
 * Walks the account flow from settings to device-code sign-in and back. A bare activity is made
 * current and given the TV dialog view, so AccountSettingsPresenter's dialog can be driven with
 * Views. The entry tapped there starts MobileSignInActivity, which shows a code and finishes by
 * itself. The account then appears in settings, and signing it out removes its entry.
 */
package com.dortevo.smartyoutubetv2.tv.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.AccountSettingsPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.SignInView;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.testutil.Views;
import com.dortevo.smartyoutubetv2.testutil.Wait;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.common.TvAppDialogView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileSignInActivityTest {
    @Test
    public void signsInWithTheDeviceCodeAndTheAccountShowsInTheSettings() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Mapping SignInView to the mobile activity is what makes the settings entry start
        // MobileSignInActivity.
        ViewManager.instance(host).register(SignInView.class, MobileSignInActivity.class);
        ViewManager.instance(host).setCurrentActivity(host); // as the shell does on resume
        AppDialogPresenter.instance(host).setView(new TvAppDialogView(host));

        AccountSettingsPresenter.instance(host).show();
        Views.tap(Views.dialog(), "Thêm tài khoản");
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(MobileSignInActivity.class.getName(), started.getComponent().getClassName());

        MobileSignInActivity signIn = Robolectric.buildActivity(MobileSignInActivity.class, started).setup().get();
        TextView code = signIn.findViewById(R.id.mobile_user_code_text);
        Wait.until(() -> code.getText().length() > 0);
        // The code has the shape of four capital letters, a dash and four more.
        assertTrue(code.getText().toString().matches("[A-Z]{4}-[A-Z]{4}"));
        // No input is given: the screen is expected to finish by itself, after which the account
        // is listed in settings.
        Wait.until(signIn::isFinishing);

        AccountSettingsPresenter.instance(host).show();
        Views.tap(Views.dialog(), "Đăng xuất Local User");
        AccountSettingsPresenter.instance(host).show();
        // The dialog is shown again so the check runs on a fresh list; withText returns null when
        // no view carries the label.
        assertEquals(null, Views.withText(Views.dialog(), "Đăng xuất Local User"));
    }
}
