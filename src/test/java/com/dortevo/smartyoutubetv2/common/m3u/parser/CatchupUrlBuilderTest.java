/*
 * Checks that CatchupUrlBuilder fills catch-up URL templates from a fixed start time and duration.
 * The templates cover several placeholder styles, and the expected strings show which tokens it
 * recognises and which it leaves as they are.
 */
package com.dortevo.smartyoutubetv2.common.m3u.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatchupUrlBuilderTest {
    // 2024-01-02 03:04:05 UTC, i.e. 10:04:05 in Ho Chi Minh City; one hour long.
    private final CatchupUrlBuilder mBuilder = new CatchupUrlBuilder(1704164645L, 3600L);

    @Test
    public void buildsEachTemplateKind() {
        assertEquals("http://127.0.0.1/tv?start=1704164645&end=1704168245&d=3600",
                mBuilder.build("http://127.0.0.1/tv?start=${start}&end={stop}&d=${duration}"));
        assertEquals("http://127.0.0.1/tv/1704164645/1704168245",
                mBuilder.build("http://127.0.0.1/tv/__START__/__END__"));
        // The ISO start is written as local time with its offset, so 10:04:05 comes with +0700
        // rather than the UTC hour.
        assertEquals("http://127.0.0.1/tv?from=2024-01-02T10:04:05+0700",
                mBuilder.build("http://127.0.0.1/tv?from=${startiso}"));
        // The compact date and date-time patterns use the same local time, so the time part reads
        // 100405.
        assertEquals("http://127.0.0.1/tv/20240102/20240102100405",
                mBuilder.build("http://127.0.0.1/tv/${YYYYMMDD}/${YYYYMMDDHHMMSS}"));
        // The surrounding double quotes are stripped, {begin} and ${until} act as start and end,
        // and the unknown {other} is kept as written.
        assertEquals("http://127.0.0.1/tv?b=1704164645&u=1704168245&x={other}",
                mBuilder.build("\"http://127.0.0.1/tv?b={begin}&u=${until}&x={other}\""));
        // An empty template yields null rather than an empty URL.
        assertNull(mBuilder.build(""));
    }

    @Test
    public void toIsTheEndButTokenIsLeftAlone() {
        // {token} begins with the same characters as {to}, yet it must come through unchanged
        // while {to} becomes the end time.
        assertEquals("http://127.0.0.1/tv?from=1704164645&to=1704168245&k={token}",
                mBuilder.build("http://127.0.0.1/tv?from={from}&to={to}&k={token}"));
    }
}
