/*
 * Exercises M3uParser.fetchChannels on playlists served by a local MockWebServer or read from
 * in-memory streams. The cases cover attribute extraction, the EPG URL from the header, broken or
 * empty input, bare link lists, quoted commas, and an auth header that only some URLs get. The
 * last test encrypts a playlist with the helper at the bottom and checks that PlaylistDecryptor
 * gives it back only for the right token.
 */
package com.dortevo.smartyoutubetv2.common.m3u.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.dortevo.smartyoutubetv2.common.m3u.PlaylistDecryptor;
import com.dortevo.smartyoutubetv2.common.m3u.models.M3uSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class M3uParserTest {
    /**
     * The first entry carries catch-up attributes and a VLC referrer option, and the second
     * carries ClearKey KODIPROP lines, so together the two entries reach every attribute the first
     * test checks.
     */
    public static final String PLAYLIST = "#EXTM3U url-tvg=\"http://127.0.0.1/epg.xml\"\n"
            + "#EXTINF:-1 tvg-id=\"news.vn\" tvg-logo=\"http://127.0.0.1/news.png\" group-title=\"Tin tức\""
            + " catchup=\"default\" catchup-type=\"default\" catchup-days=\"3\" catchup-source=\"?utc={utc}&lutc={lutc}\",News HD\n"
            + "#EXTVLCOPT:http-referrer=http://127.0.0.1/ref\n"
            + "http://127.0.0.1/news.m3u8\n"
            + "#EXTINF:-1 tvg-id=\"movies.vn\" group-title=\"Phim\",Movies\n"
            + "#KODIPROP:inputstream.adaptive.license_type=clearkey\n"
            + "#KODIPROP:inputstream.adaptive.license_key=00112233445566778899aabbccddeeff:ffeeddccbbaa99887766554433221100\n"
            + "http://127.0.0.1/movies.mpd\n";

    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void fetchesAndParsesChannelsFromLocalServer() throws Exception {
        mServer.enqueue(new MockResponse().setBody(PLAYLIST));

        List<M3uSource> channels = M3uParser.fetchChannels(mServer.url("/list.m3u").toString());

        assertEquals(2, channels.size());
        M3uSource news = channels.get(0);
        assertEquals("News HD", news.getName());
        assertEquals("news.vn", news.getTvgId());
        assertEquals("Tin tức", news.getGroupTitle());
        assertEquals("http://127.0.0.1/news.png", news.getLogoUrl());
        // The catch-up source is kept as raw text, with its {utc} and {lutc} placeholders
        // unfilled.
        assertEquals("?utc={utc}&lutc={lutc}", news.getCatchupSource());
        assertEquals("default", news.getCatchupType());
        assertEquals("3", news.getCatchupDays());
        assertEquals("http://127.0.0.1/ref", news.getReferrer());
        assertEquals("http://127.0.0.1/news.m3u8", news.getUrl());
        M3uSource movies = channels.get(1);
        assertEquals("Phim", movies.getGroupTitle());
        assertEquals("clearkey", movies.getDrmLicenseType());
        // An entry without catchup-source gives null rather than an empty string.
        assertNull(movies.getCatchupSource());
        // The EPG URL comes from the url-tvg attribute of the #EXTM3U header and is read through a
        // static getter that reports the last fetch.
        assertEquals("http://127.0.0.1/epg.xml", M3uParser.getLastExtractedEpgUrl());
    }

    @Test
    public void emptyOrBrokenInputGivesNoChannels() throws Exception {
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // These are three failure shapes: an empty 200, an HTML page and a 404 for any
                // other path. Each is expected to give an empty list, not an exception.
                if (request.getPath().startsWith("/empty")) return new MockResponse().setBody("");
                if (request.getPath().startsWith("/page")) return new MockResponse().setBody("<html>not a playlist</html>");
                return new MockResponse().setResponseCode(404);
            }
        });

        assertTrue(M3uParser.fetchChannels(mServer.url("/empty.m3u").toString()).isEmpty());
        assertTrue(M3uParser.fetchChannels(mServer.url("/missing.m3u").toString()).isEmpty());
        assertTrue(M3uParser.fetchChannels(mServer.url("/page.html").toString()).isEmpty());
        // The first entry is followed by a line that is not a URL, and the last #EXTINF has no URL
        // line after it, so no entry yields a channel.
        String broken = "#EXTM3U\n#EXTINF:-1 tvg-id=\"x\",No URL\nnot-a-url\n#EXTINF:-1,Last\n";
        assertTrue(M3uParser.fetchChannels(new ByteArrayInputStream(broken.getBytes(StandardCharsets.UTF_8))).isEmpty());
    }

    @Test
    public void rawLinkListGivesOneChannelPerLink() throws Exception {
        StringBuilder links = new StringBuilder();
        // These are twenty bare URLs with no #EXTM3U header and no #EXTINF lines.
        for (int i = 1; i <= 20; i++) links.append("http://127.0.0.1/stream/channel-number-").append(i).append(".m3u8\n");
        mServer.enqueue(new MockResponse().setBody(links.toString()));

        List<M3uSource> channels = M3uParser.fetchChannels(mServer.url("/links.txt").toString());

        assertEquals(20, channels.size());
        // One channel per line, in order: index 19 holds the 20th link.
        assertEquals("http://127.0.0.1/stream/channel-number-20.m3u8", channels.get(19).getUrl());
    }

    @Test
    public void quotedCommaStaysInTheAttribute() throws Exception {
        // The first entry puts a comma inside a quoted attribute. The second has an unbalanced
        // quote inside tvg-name, and its name must still come from the text after the attributes.
        String playlist = "#EXTM3U\n#EXTINF:-1 tvg-id=\"a\" group-title=\"News, Sports\",Name\nhttp://127.0.0.1/a.m3u8\n"
                + "#EXTINF:-1 tvg-name=\"TV 24\" HD\" tvg-id=\"b\",Odd\nhttp://127.0.0.1/b.m3u8\n";

        List<M3uSource> channels = M3uParser.fetchChannels(new ByteArrayInputStream(playlist.getBytes(StandardCharsets.UTF_8)));

        assertEquals("News, Sports", channels.get(0).getGroupTitle());
        assertEquals("Name", channels.get(0).getName());
        // The broken quote in the second entry must not swallow the line, and its name is still
        // "Odd".
        assertEquals("Odd", channels.get(1).getName());
    }

    @Test
    public void protectedHostGetsAuthHeadersOthersDoNot() throws Exception {
        mServer.enqueue(new MockResponse().setBody(PLAYLIST));
        mServer.enqueue(new MockResponse().setBody(PLAYLIST));

        // Both requests go to the same local host, so the only difference between them is the
        // path; the path of the first looks like a host name.
        M3uParser.fetchChannels(mServer.url("/playlist-proxy-one.example/list.m3u").toString());
        M3uParser.fetchChannels(mServer.url("/open/list.m3u").toString());

        // MockWebServer hands back requests in arrival order, so the first one taken belongs to
        // the protected-looking URL.
        RecordedRequest protectedRequest = mServer.takeRequest();
        String token = protectedRequest.getHeader("X-Auth-Token");
        assertNotNull(token);
        assertTrue(!token.isEmpty());
        assertNull(mServer.takeRequest().getHeader("X-Auth-Token"));
    }

    @Test
    public void encryptedPlaylistIsDecryptedWithTheGivenToken() throws Exception {
        String cipherText = encrypt(PLAYLIST, "test-token");

        // decryptIfNeeded returns the plain playlist when the token matches.
        String plain = PlaylistDecryptor.decryptIfNeeded(cipherText, "test-token");
        List<M3uSource> channels = M3uParser.fetchChannels(new ByteArrayInputStream(plain.getBytes(StandardCharsets.UTF_8)));

        assertEquals(2, channels.size());
        // With the wrong token the input comes back unchanged rather than as garbage or an
        // exception.
        assertEquals(cipherText, PlaylistDecryptor.decryptIfNeeded(cipherText, "wrong-token"));
    }

    /** AES-256-CBC with key SHA-256(token), base64 of IV followed by the cipher text. */
    static String encrypt(String text, String token) throws Exception {
        // The IV is fixed so the output is repeatable: byte i is i * 7, which gives 0, 7, 14 …
        // 105.
        byte[] iv = new byte[16];
        for (int i = 0; i < iv.length; i++) iv[i] = (byte) (i * 7);
        // SHA-256 gives 32 bytes, which is why the cipher runs as AES-256.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // PKCS5 padding rounds the length up to the next multiple of 16, so the body is never
        // empty.
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The IV goes in front of the cipher text, and a reader must split off the first 16 bytes
        // before it decrypts.
        byte[] all = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(body, 0, all, iv.length, body.length);
        // NO_WRAP keeps the base64 on one line without line breaks.
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }
}
