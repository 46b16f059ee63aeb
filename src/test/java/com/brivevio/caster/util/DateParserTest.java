/*
 * Feeds DateParser timestamps in several ISO 8601 shapes and checks that each parses to the
 * expected epoch milliseconds. It also checks that text which is not such a date throws
 * ParseException.
 */
package com.brivevio.caster.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.text.ParseException;

/** YouTube and Vimeo publish dates are ISO 8601 in several forms; all must give the same instant. */
public class DateParserTest {

    @Test
    public void parsesApiTimestampsToTheSameInstant() throws Exception {
        DateParser parser = new DateParser();
        long expected = 1425558896000L; // 2015-03-05T12:34:56Z
        assertEquals(expected, parser.parse("2015-03-05T12:34:56Z").getTime());
        assertEquals(expected, parser.parse("2015-03-05T12:34:56.789Z").getTime());
        assertEquals(expected, parser.parse("2015-03-05T14:34:56+02:00").getTime());
        // Offsets are applied: 14:34:56 at +02:00 and 07:34:56 at -0500 both equal 12:34:56 UTC.
        // The .789 fraction above does not change the result.
        assertEquals(expected, parser.parse("2015-03-05T07:34:56-0500").getTime());
        // Without seconds the time reads 12:34:00, which is 56,000 ms earlier.
        assertEquals(expected - 56000, parser.parse("2015-03-05T12:34").getTime());
        // A bare date gives midnight UTC, 45,296,000 ms (12 h 34 min 56 s) before the expected
        // instant.
        assertEquals(1425513600000L, parser.parse("2015-03-05").getTime());
    }

    @Test
    public void refusesTextThatIsNoDate() {
        // null, empty text, a word and a slash-separated date must each end in ParseException.
        // Returning normally hits fail, and any other exception also fails the test.
        for (String text : new String[] {null, "", "yesterday", "05/03/2015"}) {
            try {
                new DateParser().parse(text);
                fail("parsed " + text);
            } catch (ParseException expected) {
            }
        }
    }
}
