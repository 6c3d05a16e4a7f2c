/*
 * Drives the DNS settings dialog through DialogRecorder: it picks the Cloudflare preset and then
 * system DNS. After each pick it checks the stored preference values. After the first pick it also
 * checks that the shared OkHttp manager and the Retrofit client are rebuilt. A registered listener
 * collects each change name in order and is removed before the final comparison.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dortevo.googlecommon.common.helpers.RetrofitOkHttpHelper;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.sharedutils.prefs.GlobalPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class DnsSettingsPresenterTest {
    @Test
    public void choosesPresetThenSystemDns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogRecorder dialog = DialogRecorder.attach(activity);
        List<String> told = new ArrayList<>();
        // Each notification's name is appended, so the list records both the count and the order
        // of the changes.
        DnsSettingsPresenter.OnDnsChangeListener listener = told::add;
        DnsSettingsPresenter.addListener(listener);
        // Captured before any change, so the identity checks below can show that new clients were
        // built.
        OkHttpManager manager = OkHttpManager.instance();
        OkHttpClient retrofitClient = RetrofitOkHttpHelper.getClient();

        DnsSettingsPresenter.instance(activity).show();
        dialog.click("Cloudflare");

        GlobalPreferences prefs = GlobalPreferences.instance(activity);
        // Picking the preset stores DNS type 3 with preset index 1.
        assertEquals(3, prefs.getPreferredDnsType());
        assertEquals(1, prefs.getCustomDnsPreset());
        // assertNotSame checks object identity: the manager and the Retrofit client must both be
        // new objects after the change.
        assertNotSame(manager, OkHttpManager.instance());
        assertNotSame(retrofitClient, RetrofitOkHttpHelper.getClient());

        DnsSettingsPresenter.instance(activity).show();
        // Reopening the dialog marks the stored choice as the selected row.
        assertTrue(dialog.find("Cloudflare").isSelected());
        dialog.click("DNS hệ thống");

        // System DNS sets the type back to 0, and its short display name is Hệ thống.
        assertEquals(0, prefs.getPreferredDnsType());
        assertEquals("Hệ thống", DnsSettingsPresenter.getShortDnsName(activity));
        DnsSettingsPresenter.removeListener(listener);
        // Exactly two notifications arrive, in the order the rows were picked.
        assertEquals(List.of("Cloudflare", "Hệ thống"), told);
    }
}
