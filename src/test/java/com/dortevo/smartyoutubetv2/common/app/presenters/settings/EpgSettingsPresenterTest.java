/*
 * Tests EPG source handling by driving EpgSettingsPresenter through DialogRecorder against a
 * MockWebServer that builds XMLTV on every request. The dispatcher picks the body by path. /slow
 * returns a prefixed guide after a one-second delay, /placeholder adds a zero-length programme, a
 * .gz path returns gzipped bytes, and any other path returns the plain guide. Sources are added
 * through the add dialog and activated through the choose dialog, waiting for the confirmation
 * toast. Only then is the EpgManager singleton queried for the current and next programme by
 * channel id or display name.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class EpgSettingsPresenterTest {
    /**
     * One server per test instance, started in setUp and shut down in tearDown.
     */
    private final MockWebServer mServer = new MockWebServer();
    private Activity mActivity;
    private DialogRecorder mDialog;

    @Before
    public void setUp() throws Exception {
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    if (request.getPath().startsWith("/slow")) {
                        // The Slow prefix tells this source's titles apart, and the one-second
                        // body delay keeps its fetch running while a test switches away.
                        return new MockResponse().setBody(xmltv("Slow ")).setBodyDelay(1, TimeUnit.SECONDS);
                    }
                    if (request.getPath().startsWith("/placeholder")) {
                        return new MockResponse().setBody(withPlaceholder());
                    }
                    if (request.getPath().endsWith(".gz")) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // The gzip stream is closed by try-with-resources before toByteArray, so
                        // its trailer is written and the body is a complete gzip file.
                        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                            gzip.write(xmltv("GZ ").getBytes(StandardCharsets.UTF_8));
                        }
                        // The bytes go into an okio Buffer so the compressed data is sent as-is
                        // rather than as a String.
                        return new MockResponse().setBody(new Buffer().write(bytes.toByteArray()));
                    }
                    return new MockResponse().setBody(xmltv(""));
                } catch (Exception e) {
                    // Any failure while building a body becomes a 500 response instead of an
                    // exception on the server thread.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        mServer.start();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mDialog = DialogRecorder.attach(mActivity);
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void addsPlainAndGzippedSourcesAndFindsCurrentAndNextWithTimeShift() {
        addSource("Plain", mServer.url("/epg.xml").toString());
        addSource("Packed", mServer.url("/epg.xml.gz").toString());
        EpgManager epg = EpgManager.getInstance();

        switchTo("Plain");
        // Looked up by the channel id news.vn; Now is the programme whose span covers the current
        // time.
        assertEquals("Now", epg.getCurrentProgram("news.vn", null).getTitle());
        assertEquals("Next", epg.getNextProgram("news.vn", null).getTitle());
        // An unknown id with the display name News HD must resolve to the same channel.
        assertEquals("Now", epg.getCurrentProgram("unknown", "News HD").getTitle());

        switchTo("Packed");
        // After the switch, the gzipped source's programmes replace the plain ones.
        assertEquals("GZ Now", epg.getCurrentProgram("news.vn", null).getTitle());

        EpgSettingsPresenter.instance(mActivity).show();
        mDialog.click("Bù trừ múi giờ");
        // A +1 hour offset moves every programme an hour later. Earlier, which ran from now-90 to
        // now-30 minutes, becomes now-30 to now+30 and is current, while GZ Now becomes next. The
        // change is polled for because it may not apply during the click itself.
        mDialog.click("+1 giờ");
        DialogRecorder.waitFor(() -> epg.getCurrentProgram("news.vn", null) != null
                && "GZ Earlier".equals(epg.getCurrentProgram("news.vn", null).getTitle()));
        assertEquals("GZ Now", epg.getNextProgram("news.vn", null).getTitle());
    }

    @Test
    public void switchingWhileASlowFetchRunsEndsWithTheNewSource() {
        addSource("Slow", mServer.url("/slow.xml").toString());
        addSource("Plain", mServer.url("/epg.xml").toString());

        EpgSettingsPresenter.instance(mActivity).show();
        mDialog.click("Chọn nguồn EPG");
        mDialog.click("Slow"); // its fetch is still running when the next switch comes
        // switchTo returns only after the Plain toast appears.
        switchTo("Plain");

        // A title without the Slow prefix shows that the slow fetch, finishing later, did not
        // overwrite the newer source.
        assertEquals("Now", EpgManager.getInstance().getCurrentProgram("news.vn", null).getTitle());
    }

    @Test
    public void legacyDefaultBeforeTheSelectedSourceKeepsItActive() {
        // Seeds the preferences the presenter reads when it is created: a list whose first entry
        // carries the legacy default name, followed by Mine and Other.
        mActivity.getSharedPreferences("oktivi_prefs", Context.MODE_PRIVATE).edit()
                .putString("epg_sources", "[{\"name\":\"Mặc định (VN)\",\"url\":\"http://127.0.0.1/old.xml\"},"
                        + "{\"name\":\"Mine\",\"url\":\"http://127.0.0.1/mine.xml\"},"
                        + "{\"name\":\"Other\",\"url\":\"http://127.0.0.1/other.xml\"}]")
                .putInt("current_epg_source_index", 2) // auto entry 0, legacy 1, Mine 2
                .commit();

        // Only creating the presenter is needed here; with the legacy entry counted, stored index
        // 2 must still resolve to Mine.
        EpgSettingsPresenter.instance(mActivity);

        assertEquals("Mine", EpgManager.getInstance().getCurrentSource().name);
    }

    @Test
    public void zeroLengthPlaceholderIsNotTheCurrentProgramme() {
        addSource("Placeholder", mServer.url("/placeholder.xml").toString());

        switchTo("Placeholder");

        // The placeholder starts and stops at the same instant ten minutes ago, so the lookup must
        // pass over it and return Now.
        assertEquals("Now", EpgManager.getInstance().getCurrentProgram("news.vn", null).getTitle());
    }

    private void addSource(String name, String url) {
        // The settings dialog is reopened first because the previous click may have closed it.
        EpgSettingsPresenter.instance(mActivity).show();
        mDialog.click("Thêm nguồn EPG mới");
        if (mDialog.shown) {
            mDialog.click("thủ công"); // a playlist already named its EPG: pick manual entry
        }
        // Name goes to the first edit field and URL to the second.
        DialogRecorder.fill(name, url);
    }

    private void switchTo(String name) {
        EpgSettingsPresenter.instance(mActivity).show();
        mDialog.click("Chọn nguồn EPG");
        mDialog.click(name);
        // Fails after 15 s if the confirmation toast never appears, so lookups after this call see
        // the new source.
        DialogRecorder.waitForToast("Đã chuyển sang nguồn: " + name);
    }

    /** Three programmes of one hour: before, around and after now. */
    private static String xmltv(String prefix) {
        // XMLTV timestamps: fourteen digits of UTC time, then the numeric offset +0000.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><tv>"
                + "<channel id=\"news.vn\"><display-name>News HD</display-name></channel>");
        String[] titles = {"Earlier", "Now", "Next"};
        for (int i = 0; i < titles.length; i++) {
            // start = now + (i-1)·1h - 30 min, giving now-90 min for Earlier, now-30 min for Now
            // and now+30 min for Next. Each lasts one hour, so only Now spans the current time.
            long start = now + (i - 1) * 3_600_000L - 1_800_000L;
            xml.append("<programme channel=\"news.vn\" start=\"").append(format.format(new Date(start)))
                    .append("\" stop=\"").append(format.format(new Date(start + 3_600_000L)))
                    .append("\"><title>").append(prefix).append(titles[i]).append("</title></programme>");
        }
        return xml.append("</tv>").toString();
    }

    /** The programmes of xmltv("") after a zero-length placeholder ten minutes ago. */
    private static String withPlaceholder() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Start and stop share this one timestamp, which makes the programme zero length.
        String at = format.format(new Date(System.currentTimeMillis() - 600_000L));
        // replaceFirst puts the placeholder ahead of the first programme element, so in document
        // order it comes before Earlier.
        return xmltv("").replaceFirst("<programme", "<programme channel=\"news.vn\" start=\"" + at + "\" stop=\"" + at
                + "\"><title>Placeholder</title></programme><programme");
    }
}
