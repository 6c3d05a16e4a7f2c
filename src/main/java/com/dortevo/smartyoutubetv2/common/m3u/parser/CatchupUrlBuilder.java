package com.dortevo.smartyoutubetv2.common.m3u.parser;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds catch-up / TimeShift URLs by substituting time-based tokens in a
 * catchup source template with concrete values for the watched window.
 * <p>
 * Supported tokens (case-insensitive, optional leading {@code $}):
 * <ul>
 *   <li>{@code ${start}}, {@code {start}}, {@code __START__}</li>
 *   <li>{@code ${stop}}  / {@code ${end}}, {@code __STOP__} / {@code __END__}</li>
 *   <li>{@code ${duration}}, {@code __DURATION__}</li>
 *   <li>{@code ${lutc}}, {@code ${utc}}, {@code __LUTC__}</li>
 *   <li>{@code ${startiso}} / {@code ${stopiso}} / {@code ${endiso}} (ISO-8601)</li>
 *   <li>{@code ${start uhr}} / {@code ${stop uhr}} / {@code ${end uhr}} (Unix-time variants)</li>
 * </ul>
 */
public class CatchupUrlBuilder {
    private static final String TAG = CatchupUrlBuilder.class.getSimpleName();

    private final long startUnix;
    private final long endUnix;
    private final long duration;
    private final long lutcUnix;

    /**
     * @param startUnix program start in seconds since epoch
     * @param duration  program length in seconds
     */
    public CatchupUrlBuilder(long startUnix, long duration) {
        this.startUnix = startUnix;
        this.duration = duration;
        // End is derived, not passed in: start 1700000000 with duration 3600 gives end 1700003600.
        this.endUnix = startUnix + duration;
        // The current time is taken once, at construction. Every build() on this instance reuses
        // that same moment for lutc/utc, even if it is called much later.
        this.lutcUnix = System.currentTimeMillis() / 1000L;
    }

    public String build(String template) {
        if (template == null || template.isEmpty()) {
            // A null or empty template yields null, not an empty string.
            return null;
        }

        String result = template;
        // These exact patterns need both braces, so {startiso} or {stopyyyymmdd} are not touched
        // here. Every specific token must be replaced before replaceGenericTimeVars runs.
        // Otherwise any name containing "start" or "end" would be turned into plain Unix seconds.
        result = replaceAll(result, "(?i)\\$\\{start\\}|\\{start\\}", String.valueOf(startUnix));
        result = replaceAll(result, "(?i)\\$\\{stop\\}|\\{stop\\}", String.valueOf(endUnix));
        result = replaceAll(result, "(?i)\\$\\{end\\}|\\{end\\}", String.valueOf(endUnix));
        result = replaceAll(result, "(?i)\\$\\{duration\\}|\\{duration\\}", String.valueOf(duration));
        result = replaceAll(result, "(?i)\\$\\{lutc\\}|\\{lutc\\}", String.valueOf(lutcUnix));
        result = replaceAll(result, "(?i)\\$\\{utc\\}|\\{utc\\}", String.valueOf(lutcUnix));

        // Uppercase __TOKEN__ form (no regex needed)
        result = result.replace("__START__", String.valueOf(startUnix));
        result = result.replace("__STOP__", String.valueOf(endUnix));
        result = result.replace("__END__", String.valueOf(endUnix));
        result = result.replace("__DURATION__", String.valueOf(duration));
        result = result.replace("__LUTC__", String.valueOf(lutcUnix));

        // ISO-8601 forms
        result = replaceAll(result, "(?i)\\$\\{startiso\\}|\\{startiso\\}", toIso8601(startUnix));
        result = replaceAll(result, "(?i)\\$\\{stopiso\\}|\\{stopiso\\}", toIso8601(endUnix));
        result = replaceAll(result, "(?i)\\$\\{endiso\\}|\\{endiso\\}", toIso8601(endUnix));

        // "uhr" forms, replaced with Unix time
        result = replaceAll(result, "(?i)\\$\\{start\\s*uhr\\}|\\{start\\s*uhr\\}", String.valueOf(startUnix));
        result = replaceAll(result, "(?i)\\$\\{stop\\s*uhr\\}|\\{stop\\s*uhr\\}", String.valueOf(endUnix));
        result = replaceAll(result, "(?i)\\$\\{end\\s*uhr\\}|\\{end\\s*uhr\\}", String.valueOf(endUnix));

        // Date-formatted and generic variable forms
        result = replaceStrftime(result);
        result = replaceGenericTimeVars(result);

        // Whitespace is trimmed first, so quotes wrapped in spaces are still found below.
        result = result.trim();

        // Remove surrounding quotes
        if (result.startsWith("\"") && result.endsWith("\"") && result.length() > 1) {
            result = result.substring(1, result.length() - 1);
        }

        Log.d(TAG, "Built catchup URL: " + result);
        return result;
    }

    private static String replaceAll(String input, String regex, String replacement) {
        // The value is quoted so that "$" or "\" in it are not read as group references.
        return input.replaceAll(regex, Matcher.quoteReplacement(replacement));
    }

    private static String toIso8601(long unix) {
        try {
            // The time is always rendered in the fixed Asia/Ho_Chi_Minh zone, whatever the device
            // zone is. "ZZ" produces the offset as +hhmm, with no colon.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
            return fmt.format(new java.util.Date(unix * 1000L));
        } catch (Exception e) {
            // If formatting fails, the raw seconds are used instead of the ISO string.
            return String.valueOf(unix);
        }
    }

    /**
     * Replace {@code ${YYYYMMDD}}, {@code ${YYYYMMDDHH}}, {@code ${YYYYMMDDHHMM}}, {@code ${YYYYMMDDHHMMSS}},
     * {@code ${STOPYYYYMMDD}} and {@code ${ENDYYYYMMDD}} based on the program start/end times.
     */
    private String replaceStrftime(String input) {
        SimpleDateFormat fmtFull = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        fmtFull.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));

        // The prefixes of yyyyMMddHHmmss give the shorter forms: 8 chars are the date, 10 add the
        // hour, 12 add the minute. Matching is case-sensitive, so only uppercase tokens are
        // replaced.
        String startStr = fmtFull.format(new java.util.Date(startUnix * 1000L));
        String endStr = fmtFull.format(new java.util.Date(endUnix * 1000L));

        String res = input;
        res = res.replace("${YYYYMMDD}", startStr.substring(0, 8));
        res = res.replace("${YYYYMMDDHH}", startStr.substring(0, 10));
        res = res.replace("${YYYYMMDDHHMM}", startStr.substring(0, 12));
        res = res.replace("${YYYYMMDDHHMMSS}", startStr);
        res = res.replace("${STOPYYYYMMDD}", endStr.substring(0, 8));
        res = res.replace("${ENDYYYYMMDD}", endStr.substring(0, 8));
        return res;
    }

    /**
     * Replaces remaining {@code {name}} / {@code ${name}} variables whose name contains a
     * start, end, duration or current-time keyword. Other variables are left as is.
     */
    private String replaceGenericTimeVars(String input) {
        // Names are checked by substring ("to" only as a whole part between underscores), and the
        // first group that matches wins. For example, {start_to} resolves to the start time,
        // because "start" is tested before "to".
        Pattern p = Pattern.compile("\\$?\\{([a-zA-Z_]+)\\}");
        Matcher m = p.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String varName = m.group(1).toLowerCase(Locale.US);
            String val = null;
            if (varName.contains("start") || varName.contains("begin") || varName.contains("from")) {
                val = String.valueOf(startUnix);
            } else if (varName.contains("stop") || varName.contains("end") || varName.matches("(.*_)?to(_.*)?") || varName.contains("until")) {
                val = String.valueOf(endUnix);
            } else if (varName.contains("dur") || varName.contains("length")) {
                val = String.valueOf(duration);
            } else if (varName.contains("lutc") || varName.contains("utc") || varName.contains("now") || varName.contains("current")) {
                val = String.valueOf(lutcUnix);
            }
            
            if (val != null) {
                m.appendReplacement(sb, Matcher.quoteReplacement(val));
            } else {
                // Unrecognised variables are written back unchanged.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

}
