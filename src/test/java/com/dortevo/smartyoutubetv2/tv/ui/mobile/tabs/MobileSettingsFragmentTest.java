/*
 * Checks the settings tab of the phone navigation shell. One test requires every row to open
 * something. The others drive single rows end to end: tab hiding, direct URL playback with
 * history, the log viewer's save, share and trimming, leaving during a log read, and the DNS
 * choice. setUp opens the tab through Launcher and drains the intents started at launch. The
 * helpers find rows by position or title, the topmost settings sheet in the fragment's child
 * manager, and whatever a click opened among fragments, dialogs, started activities and toasts.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.smartyoutubetv2.testutil.Launcher;
import com.dortevo.smartyoutubetv2.testutil.Views;
import com.dortevo.smartyoutubetv2.testutil.Wait;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobilePlayUrlSheetDialog;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileSettingsSheetDialog;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobileIptvPlayerActivity;
import com.dortevo.smartyoutubetv2.tv.util.LogcatLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Section;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import webhost.StubWebHost;

@RunWith(RobolectricTestRunner.class)
public class MobileSettingsFragmentTest {
    private StubWebHost host;
    private MobileNavigationActivity shell;
    private MobileSettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        host = StubWebHost.start();
        // Registered before the shell launches, so the app has an external storage directory from
        // the start.
        ShadowEnvironment.addExternalDir("sdcard");
        shell = Launcher.choose(R.id.card_phone_mode);
        shell.findViewById(R.id.btn_nav_settings).performClick();
        // The tab fragment is tagged with the nav button's id as a string; the wait covers the tab
        // being added after the click.
        settings = Wait.until(() -> (MobileSettingsFragment) shell.getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(R.id.btn_nav_settings)));
        Wait.until(() -> settings.isResumed());
        // started() removes each intent it returns, so the loop ends once the queue is empty, and
        // later checks see only intents the test itself caused.
        while (started() != null) {
            // drops the media permission request of the start
        }
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Each row opens a sheet with rows, a dialog, an activity or a toast, or flips its badge. */
    @Test
    public void everyRowOpensSomething() {
        int count = rows().getChildCount();
        // The list is expected to hold exactly 21 rows, so adding or removing a row changes this
        // number.
        assertEquals(21, count);
        for (int i = 0; i < count; i++) {
            // An effectively final copy of the index, needed because the lambdas below capture it.
            int row = i;
            // Toasts, the latest dialog and the badge text are captured before the click, so only
            // what this row causes is counted.
            ShadowToast.reset();
            Dialog before = ShadowDialog.getLatestDialog();
            String badge = badge(row);
            rows().getChildAt(row).findViewById(R.id.btn_setting_item).performClick();
            String opened;
            try {
                // Each poll idles 50 ms of main-looper time and then asks opened(). If nothing
                // opened, a changed badge counts as the row's effect and is reported with the new
                // text; a null result keeps the poll going.
                opened = Wait.until(() -> {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    String what = opened(before);
                    return what != null ? what : badge.equals(badge(row)) ? null : "badge " + badge(row);
                });
            } catch (AssertionError e) {
                // The timeout is rethrown with the row's title, so the message names the failing
                // row.
                throw new AssertionError(title(row) + " opened nothing");
            }
            // Any result passes unless it is a settings sheet, which must hold an options
            // container with at least one row; opened() returns simple class names, which is what
            // the prefix check matches.
            assertTrue(title(row) + ": " + opened, !opened.startsWith("MobileSettingsSheetDialog")
                    || sheet().findViewById(R.id.container_sheet_options) != null
                    && ((ViewGroup) sheet().findViewById(R.id.container_sheet_options)).getChildCount() > 0);
            // Closing everything before the next row keeps one row's dialog from being taken as
            // the next row's result.
            close();
        }
    }

    @Test
    public void tabManagementHidesAndShowsABottomTab() {
        Views.tap(rows(), "Quản Lý Tab");
        // Tapping the same entry twice toggles it: the first tap hides the movies nav button and
        // the second shows it again.
        Views.tap(sheet(), "MOVIES");
        assertEquals(View.GONE, shell.findViewById(R.id.btn_nav_movies).getVisibility());
        Views.tap(sheet(), "MOVIES");
        assertEquals(View.VISIBLE, shell.findViewById(R.id.btn_nav_movies).getVisibility());
    }

    @Test
    public void aTypedUrlPlaysAndIsKeptInTheHistory() {
        String url = "http://127.0.0.1/live/stream.m3u8";
        Views.tap(rows(), "Play Direct URL (M3U8 / Embed)");
        View sheet = playUrlSheet();
        ((TextView) sheet.findViewById(R.id.play_url_input)).setText(url);
        sheet.findViewById(R.id.btn_play_url_play).performClick();
        // The typed URL is passed unchanged to the IPTV player.
        Intent player = Wait.until(MobileSettingsFragmentTest::started);
        assertEquals(MobileIptvPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(url, player.getStringExtra("iptv_url"));

        // Reopening the sheet lists the URL as a history entry, and tapping that entry plays it
        // again.
        Views.tap(rows(), "Play Direct URL (M3U8 / Embed)");
        Views.tap(playUrlSheet(), url);
        assertEquals(url, Wait.until(MobileSettingsFragmentTest::started).getStringExtra("iptv_url"));
    }

    @Test
    public void theLogViewerSavesAndSharesTheLog() throws Exception {
        // FileProvider keeps the roots of the first data dir it met; each Robolectric test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Views.tap(rows(), "Xem Logcat Nhật Ký");
        Views.tap(sheet(), "Lưu OK-logcat.txt");
        // Saving reports the result in a toast that must start with the fixed prefix checked here.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Đã lưu: "));

        Views.tap(rows(), "Xem Logcat Nhật Ký");
        Views.tap(sheet(), "Chia sẻ file logcat");
        // The started intent carries the send intent under EXTRA_INTENT, and that inner intent
        // must hold the file as EXTRA_STREAM.
        Intent send = Wait.until(MobileSettingsFragmentTest::started).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theLogViewerShowsAShortLogWholeAndTheEndOfALongOne() throws Exception {
        // The log file goes in the directory LogcatLogger gives for this activity, and its parents
        // are created because the test writes the file directly.
        File log = new File(LogcatLogger.getLogDir(shell), "logcat.txt");
        log.getParentFile().mkdirs();
        Files.writeString(log.toPath(), "line 1\nline 2\n");
        // A short file is shown whole, after a blank line and a header that names the file.
        assertTrue(logShown().endsWith("\n\n===== logcat.txt =====\nline 1\nline 2\n"));
        close();
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= 3100; i++) {
            lines.append(String.format("line %04d\n", i));
        }
        Files.writeString(log.toPath(), lines);
        String shown = logShown();
        assertTrue(shown.contains("\n\nline 0101\n") && !shown.contains("line 0100"));
    }

    @Test
    public void leavingWhileTheLogIsReadDoesNotCrash() throws Exception {
        File log = new File(LogcatLogger.getLogDir(shell), "logcat.txt");
        log.getParentFile().mkdirs();
        Files.writeString(log.toPath(), "line 1\n");
        // The log row is found by its title rather than by its position.
        for (int row = 0; row < rows().getChildCount(); row++) {
            if ("Xem Logcat Nhật Ký".equals(title(row))) {
                rows().getChildAt(row).findViewById(R.id.btn_setting_item).performClick();
            }
        }
        // The settings screen goes away before the read log comes back to the main thread.
        shell.getSupportFragmentManager().beginTransaction().remove(settings).commitNow();
        // The read runs on a thread named logcat-dump. Once that thread has ended, idling the main
        // looper runs whatever it posted for the removed fragment, and the test passes if that
        // throws nothing.
        Wait.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "logcat-dump".equals(t.getName())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDnsPresetAsksItsServersAndTheSystemChoiceDoesNot() throws Exception {
        // The dns.server property is saved here and restored in finally, so later tests see the
        // value they started with.
        String setting = System.getProperty("dns.server");
        // try-with-resources closes the UDP socket and the web server, and closing the socket ends
        // the responder thread's loop.
        try (DatagramSocket dns = new DatagramSocket(0, InetAddress.getLoopbackAddress()); MockWebServer web = new MockWebServer()) {
            AtomicInteger asked = new AtomicInteger();
            new Thread(() -> answerWithLoopback(dns, asked)).start();
            // Points the dns.server property at the local responder's port.
            System.setProperty("dns.server", "127.0.0.1:" + dns.getLocalPort());
            web.enqueue(new MockResponse().setBody("ok"));
            // The test expects the preset to resolve this name through the local responder to
            // loopback, which reaches the web server, and expects the system resolver to fail on
            // the same name.
            String url = "http://kenh.media-center.test:" + web.getPort() + "/";

            Views.tap(rows(), "Cài đặt Máy Chủ DNS");
            Views.tap(sheet(), "Cloudflare — 1.1.1.1");
            assertEquals("ok", OkHttpManager.instance().doGetRequest(url).body().string());

            Views.tap(rows(), "Cài đặt Máy Chủ DNS");
            Views.tap(sheet(), "DNS hệ thống");
            // The count is taken after switching back, so the check below shows that the failed
            // request sent nothing to the local responder.
            int queries = asked.get();
            assertThrows(UnknownHostException.class, () -> OkHttpManager.instance().doGetRequest(url));
            assertEquals(queries, asked.get());
        } finally {
            if (setting == null) {
                System.clearProperty("dns.server");
            } else {
                System.setProperty("dns.server", setting);
            }
        }
    }

    /** A DNS server on this machine: answers each question with 127.0.0.1 and counts them. */
    private static void answerWithLoopback(DatagramSocket socket, AtomicInteger asked) {
        byte[] buffer = new byte[512];
        // Runs until the socket is closed; a receive on a closed socket throws, the exception is
        // caught, and the loop condition then ends the thread.
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // Counted before parsing, so every datagram received counts as a question.
                asked.incrementAndGet();
                Message question = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                // The reply keeps the question's ID, sets QR to mark itself as a response, repeats
                // the question, and answers the queried name with a loopback A record that has a
                // TTL of 60 seconds.
                Message answer = new Message(question.getHeader().getID());
                answer.getHeader().setFlag(Flags.QR);
                answer.addRecord(question.getQuestion(), Section.QUESTION);
                answer.addRecord(new ARecord(question.getQuestion().getName(), DClass.IN, 60,
                        InetAddress.getLoopbackAddress()), Section.ANSWER);
                byte[] wire = answer.toWire();
                socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // the socket was closed
            }
        }
    }

    /**
     * Opens the log viewer and returns the contents of its long text view.
     */
    private String logShown() {
        Views.tap(rows(), "Xem Logcat Nhật Ký");
        return ((TextView) sheet().findViewById(R.id.txt_option_longtext)).getText().toString();
    }

    private ViewGroup rows() {
        return shell.findViewById(R.id.container_mobile_settings);
    }

    private String title(int row) {
        return ((TextView) rows().getChildAt(row).findViewById(R.id.txt_setting_title)).getText().toString();
    }

    private String badge(int row) {
        return ((TextView) rows().getChildAt(row).findViewById(R.id.txt_setting_badge)).getText().toString();
    }

    /**
     * Each call removes the intent it returns from the application's queue.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The settings sheet on top. */
    private View sheet() {
        return Wait.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View found = null;
            // Keeps the last matching fragment that has a view, which is the most recently added,
            // so stacked sheets yield the top one; the wait continues while none is found.
            for (Fragment f : settings.getChildFragmentManager().getFragments()) {
                if (f instanceof MobileSettingsSheetDialog && f.isAdded() && f.getView() != null) {
                    found = f.getView();
                }
            }
            return found;
        });
    }

    private View playUrlSheet() {
        return Wait.until(() -> {
            for (Fragment f : settings.getChildFragmentManager().getFragments()) {
                // Returns the first added play-URL sheet; while that sheet's view is still null,
                // the wait keeps polling.
                if (f instanceof MobilePlayUrlSheetDialog && f.isAdded()) {
                    return f.getView();
                }
            }
            return null;
        });
    }

    /** What a row opened: a dialog fragment, a dialog, an activity or a toast. */
    private String opened(Dialog before) {
        // Checks in a fixed order: a DialogFragment in the tab's child manager, then one in the
        // shell's manager, then a dialog shown since the click, then a started activity, then a
        // toast. A null result means nothing has opened yet.
        for (FragmentManager fm : new FragmentManager[] {settings.getChildFragmentManager(), shell.getSupportFragmentManager()}) {
            for (Fragment f : fm.getFragments()) {
                if (f instanceof DialogFragment && f.isAdded()) {
                    return f.getClass().getSimpleName();
                }
            }
        }
        Dialog d = ShadowDialog.getLatestDialog();
        // Comparing with the dialog from before the click keeps an earlier dialog that is still
        // showing from counting as this row's result.
        if (d != null && d != before && d.isShowing()) {
            return "dialog";
        }
        // This consumes the started intent, so it is reported once and is not seen again for the
        // next row.
        Intent started = started();
        if (started != null) {
            return "activity " + started;
        }
        return ShadowToast.shownToastCount() > 0 ? "toast " + ShadowToast.getTextOfLatestToast() : null;
    }

    private void close() {
        // Every DialogFragment in both managers is closed; dismissAllowingStateLoss does not throw
        // even after the state has been saved.
        for (FragmentManager fm : new FragmentManager[] {settings.getChildFragmentManager(), shell.getSupportFragmentManager()}) {
            for (Fragment f : fm.getFragments()) {
                if (f instanceof DialogFragment) {
                    ((DialogFragment) f).dismissAllowingStateLoss();
                }
            }
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
        // Idling lets the dismissals finish before the next row is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
