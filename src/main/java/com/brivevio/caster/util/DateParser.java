package com.brivevio.caster.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the ISO 8601 timestamps of the YouTube and Vimeo APIs: "2015-03-05T12:34:56Z",
 * "2015-03-05T12:34:56.000Z", "2015-03-05T12:34:56+00:00", or a bare date. Fractional seconds
 * are dropped; without a zone the time is UTC.
 */
public class DateParser {

    private static final Pattern ISO = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})(?:[T ](\\d{2}:\\d{2})(:\\d{2})?(?:\\.\\d+)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

    public Date parse(final String text) throws ParseException {
        if (text == null) {
            throw new ParseException("no date", 0);
        }
        final Matcher m = ISO.matcher(text.trim());
        if (!m.matches()) {
            throw new ParseException("not an ISO 8601 date: " + text, 0);
        }
        final String time = m.group(2) != null ? m.group(2) + (m.group(3) != null ? m.group(3) : ":00") : "00:00:00";
        final String zone = m.group(4) == null || m.group(4).equals("Z") ? "+0000" : m.group(4).replace(":", "");
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        return format.parse(m.group(1) + "T" + time + zone);
    }
}
