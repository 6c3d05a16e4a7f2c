package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;

import com.dortevo.googlecommon.common.helpers.RetrofitOkHttpHelper;
import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.sharedutils.prefs.GlobalPreferences;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.plugin.api.PluginApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Presenter cho dialog chọn DNS provider.
 *
 * Flow:
 *   1. Show dialog → Hệ thống (System DNS) checked theo preferredDnsType = 0
 *   2. User chọn một preset → lưu prefs với preferredDnsType = 3
 *   3. Apply: reset OkHttp + PluginApiClient + Retrofit client → notify listeners
 */
public class DnsSettingsPresenter extends BasePresenter<Void> {

    // ── Static listener registry: CopyOnWriteArrayList thread-safe cho static mutation ──
    private static final List<OnDnsChangeListener> sListeners = new CopyOnWriteArrayList<>();
    /**
     * Null and already-registered listeners are ignored, so each listener is called at most once
     * per change. The copy-on-write list lets a listener remove itself during notification without
     * breaking the loop.
     */
    public  static void    addListener(OnDnsChangeListener l)    { if (l != null && !sListeners.contains(l)) sListeners.add(l); }
    public  static void    removeListener(OnDnsChangeListener l) { if (l != null) sListeners.remove(l); }
    private static void    notifyListeners(Context ctx) {
        // The name is read once from preferences, so every listener receives the same value even
        // if another change lands mid-loop.
        final String shortName = getShortDnsName(ctx);
        for (OnDnsChangeListener l : sListeners) {
            // A throwing listener is skipped so the remaining listeners are still notified.
            try { l.onDnsChanged(shortName); } catch (Exception ignored) {}
        }
    }

    private final Runnable mOnFinish = () -> { /* no-op */ };

    // Preset DNS list: {display name, primary, secondary}
    public static final String[][] PRESETS = {
            // ── IPv4 ──────────────────────────────────────────────────────────────
            {"Google DNS — 8.8.8.8",            "8.8.8.8",          "8.8.4.4"},
            {"Cloudflare — 1.1.1.1",            "1.1.1.1",          "1.0.0.1"},
            {"Quad9 — 9.9.9.9",                 "9.9.9.9",          "149.112.112.112"},
            {"NextDNS — 45.90.28.0",            "45.90.28.0",       "45.90.30.0"},
            {"AdGuard DNS — 94.140.14.14",      "94.140.14.14",     "94.140.15.15"},
            {"FPT Telecom (VN) — 210.245.24.20","210.245.24.20",    "210.245.24.22"},
            {"VNPT (VN) — 203.162.4.191",       "203.162.4.191",    "203.162.4.190"},
            {"Viettel (VN) — 203.113.131.1",    "203.113.131.1",    "203.113.131.2"},
            {"NetNam (VN) — 203.162.7.89",      "203.162.7.89",     "203.162.6.71"},
            // ── IPv6 ──────────────────────────────────────────────────────────────
            {"Google DNS IPv6 — 2001:4860:4860::8888",  "2001:4860:4860::8888",        "2001:4860:4860::8844"},
            {"Cloudflare IPv6 — 2606:4700:4700::1111",  "2606:4700:4700::1111",        "2606:4700:4700::1001"},
            {"Quad9 IPv6 — 2620:fe::fe",                "2620:fe::fe",                 "2620:fe::9"},
            {"NextDNS IPv6 — 2a07:a8c0::",              "2a07:a8c0::",                 "2a07:a8c1::"},
            {"AdGuard DNS IPv6 — 2a10:50c0::ad1:ff",   "2a10:50c0::ad1:ff",           "2a10:50c0::ad2:ff"},
    };

    // Short names tách riêng, index khớp với PRESETS
    public static final String[] SHORT_NAMES = {
            // IPv4
            "Google",     // 0
            "Cloudflare", // 1
            "Quad9",      // 2
            "NextDNS",    // 3
            "AdGuard",    // 4
            "FPT",        // 5
            "VNPT",       // 6
            "Viettel",    // 7
            "NetNam",     // 8
            // IPv6
            "Google v6",     // 9
            "Cloudflare v6", // 10
            "Quad9 v6",      // 11
            "NextDNS v6",    // 12
            "AdGuard v6",    // 13
    };

    // ── Interface callback ────────────────────────────────────────────────────

    public interface OnDnsChangeListener {
        void onDnsChanged(String shortName);
    }


    // ── Constructor ───────────────────────────────────────────────────────────

    public DnsSettingsPresenter(Context context) {
        super(context);
    }

    /**
     * Every call builds a new presenter; nothing is cached between calls.
     */
    public static DnsSettingsPresenter instance(Context context) {
        return new DnsSettingsPresenter(context);
    }

    // ── Public entry point ────────────────────────────────────────────────────

    public void show() {
        show(null);
    }

    /**
     * Show DNS picker dialog.
     *
     * @param onFinish runnable sẽ gọi khi dialog kết thúc
     */
    public void show(Runnable onFinish) {
        // onFinish may be null; the dialog's finish callback then does nothing.
        AppDialogPresenter dialog = AppDialogPresenter.instance(getContext());
        appendDnsOptions(dialog); // append vào category "DNS Preset"
        dialog.showDialog(getContext().getString(R.string.settings_dns), () -> {
            if (onFinish != null) onFinish.run();
        });
    }

    // ── Short name for title bar ─────────────────────────────────────────────

    /**
     * Trả về tên ngắn của DNS provider hiện tại để hiển thị trên subtitle preference.
     * Null-safe — handle context == null và type lạ.
     */
    public static String getShortDnsName(Context context) {
        // Without a context, preferences cannot be read, so a generic label is returned.
        if (context == null) return "DNS";
        GlobalPreferences gp = GlobalPreferences.instance(context);
        int    type = gp.getPreferredDnsType();
        // Only type 3 means a preset is active. Type 0 and any other stored value show the system
        // label.
        switch (type) {
            case 3:
                int preset = gp.getCustomDnsPreset();
                // A stored index outside SHORT_NAMES, such as a value saved before the list
                // shrank, falls back to the custom label instead of throwing.
                if (preset >= 0 && preset < SHORT_NAMES.length) return SHORT_NAMES[preset];
                return "Tùy chỉnh";
            default: return "Hệ thống";
        }
    }

    // ── Dialog options (append vào category) ─────────────────────────────────

    private void appendDnsOptions(AppDialogPresenter dialog) {
        List<OptionItem> items = new ArrayList<>();
        GlobalPreferences gp   = GlobalPreferences.instance(getContext());
        int               type = gp.getPreferredDnsType();

        // Option 1: Hệ thống
        items.add(UiOptionItem.from(getContext().getString(R.string.dns_use_system),
                optionItem -> applySystemDns(getContext()), type == 0));

        // Preset DNS — cho chọn trực tiếp
        final int curPreset = gp.getCustomDnsPreset();
        // The loop index is the value stored as the custom preset. Reordering PRESETS or
        // SHORT_NAMES changes which provider an existing saved index points to, and the two arrays
        // must keep the same length and order.
        for (int i = 0; i < PRESETS.length; i++) {
            // A final copy is needed because the lambda cannot capture the changing loop variable.
            final int idx = i;
            items.add(UiOptionItem.from(PRESETS[i][0],
                    optionItem -> selectPreset(getContext(), idx),
                    type == 3 && curPreset == i));
        }

        // Bọc vào category "DNS Preset"
        dialog.appendRadioCategory(getContext().getString(R.string.dns_preset), items);
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    /**
     * Static — không cần instance.
     */
    public static void selectPreset(Context context, int presetIndex) {
        // Invalid input returns silently, leaving preferences and clients untouched.
        if (context == null || presetIndex < 0 || presetIndex >= PRESETS.length) return;
        GlobalPreferences gp = GlobalPreferences.instance(context);
        // All preferences are written before the clients are reset and listeners are notified.
        // Listeners therefore see the new short name, for example index 1 gives "Cloudflare".
        gp.setCustomDnsPrimary(PRESETS[presetIndex][1]);
        gp.setCustomDnsSecondary(PRESETS[presetIndex][2]);
        gp.setCustomDnsPreset(presetIndex);  // lưu index để highlight đúng khi reopen dialog
        gp.setPreferredDnsType(3);
        refreshClients();
        // notify live listeners để update UI reactively
        notifyListeners(context);
        MessageHelpers.showMessage(context, R.string.dns_applied);
    }

    /**
     * Chuyển về DNS hệ thống. Static — không cần instance.
     */
    public static void applySystemDns(Context context) {
        if (context == null) return;
        // Only the type is changed. The saved preset addresses and index stay stored but no longer
        // mark any item as checked.
        GlobalPreferences.instance(context).setPreferredDnsType(0);
        refreshClients();
        // notify live listeners để update UI reactively
        notifyListeners(context);
        MessageHelpers.showMessage(context, R.string.dns_system_applied);
    }

    /**
     * Reset các HTTP client để áp dụng DNS mới.
     */
    public static void refreshClients() {
        OkHttpManager.unhold();
        PluginApiClient.INSTANCE.reset();
        RetrofitOkHttpHelper.resetClient();
    }

    // helper trả về static PRESETS
    private String[][] getPresets() { return PRESETS; }
}
