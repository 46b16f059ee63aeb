/*
 * Turns times into display text and back. It turns an age in seconds into a localized "ago" string
 * from string resources, and converts second counts to and from colon-separated clock text. It
 * also turns a hyphen-separated year, month and day into day, month name and year. The methods
 * share no state; the only link is that the String form of formatDuration parses its input and
 * calls the int form.
 */
package com.brivevio.caster.util;

import android.content.res.Resources;

import com.brivevio.caster.R;

import java.util.Calendar;
import java.util.Locale;

public final class TimeUtils {

    public static String formatTimeAgo(Resources resIn, long secondsIn) {
        // Each branch uses long division, so Math.round sees a value that is already truncated:
        // 90000 seconds passes the 86400 test and gives 1, and so does 172799.
        if (secondsIn > 29030400) {
            return resIn.getString(R.string.count_years_ago, Integer.toString(Math.round(secondsIn / 29030400)));
        } else if (secondsIn > 2419200) {
            return resIn.getString(R.string.count_months_ago, Integer.toString(Math.round(secondsIn / 2419200)));
        } else if (secondsIn > 604800) {
            return resIn.getString(R.string.count_weeks_ago, Integer.toString(Math.round(secondsIn / 604800)));
        } else if (secondsIn > 86400) {
            return resIn.getString(R.string.count_days_ago, Integer.toString(Math.round(secondsIn / 86400)));
        } else if (secondsIn > 3600) {
            return resIn.getString(R.string.count_hours_ago, Integer.toString(Math.round(secondsIn / 3600)));
        } else if (secondsIn > 60) {
            return resIn.getString(R.string.count_minutes_ago, Integer.toString(Math.round(secondsIn / 60)));
        } else {
            // anything up to a minute is shown as one minute
            return resIn.getString(R.string.count_minutes_ago, Integer.toString(1));
        }
    }

    // format a duration in seconds to a readable string
    public static String formatDuration(final String durationIn) {
        try {
            // Null or non-numeric text gives "".
            return formatDuration(Integer.parseInt(durationIn));
        } catch (Exception e) {
            return "";
        }
    }

    public static String formatDuration(final int durationIn) {
        final String DUR_SEPARATOR = ":";
        int dur = durationIn;
        String hr = "";
        String min = "00";

        // Example: 3725 gives hours "1" and leaves 125; minutes become "2", padded to "02" because
        // hours exist, leaving 5; seconds pad to "05", giving "1:02:05".
        if (dur >= 3600) {
            hr = Integer.toString((int) Math.floor(dur / 3600));
            dur = dur % 3600;
        }
        if (dur >= 60) {
            min = Integer.toString((int) Math.floor(dur / 60));

            // Without hours the minutes are not padded, so 75 gives "1:15"; below 60 the "00"
            // default stays, so 5 gives "00:05".
            if (hr.length() > 0 && min.length() == 1) {
                min = "0" + min;
            }

            dur = dur % 60;
        }

        String sec = Integer.toString(dur);
        if (sec.length() == 1) {
            sec = "0" + sec;
        }

        return (hr.equals("")) ? min + DUR_SEPARATOR + sec : hr + DUR_SEPARATOR + min + DUR_SEPARATOR + sec;
    }

    public static int parseDuration(final String durationIn) {
        int returnVal = 0;
        // Text without a colon gives 0.
        if (durationIn != null && durationIn.contains(":")) {
            String[] durationArray = durationIn.split(":");
            int hr = 0;
            int min = 0;
            int sec = 0;
            // Three parts are read as hours, minutes and seconds, and two as minutes and seconds;
            // any other count leaves all of them at 0. A part that fails to parse counts as 0, so
            // "1:x:05" gives 3605.
            if (durationArray.length == 3) {
                try {
                    hr = Integer.parseInt(durationArray[0]);
                } catch (Exception e) {
                }
                try {
                    min = Integer.parseInt(durationArray[1]);
                } catch (Exception e) {
                }
                try {
                    sec = Integer.parseInt(durationArray[2]);
                } catch (Exception e) {
                }
            } else if (durationArray.length == 2) {
                try {
                    min = Integer.parseInt(durationArray[0]);
                } catch (Exception e) {
                }
                try {
                    sec = Integer.parseInt(durationArray[1]);
                } catch (Exception e) {
                }
            }

            min = min * 60;
            hr = hr * 3600;

            // Example: "1:02:05" gives 5 + 120 + 3600 = 3725.
            returnVal = sec + min + hr;
        }
        return returnVal;
    }

    public static String formatDate(final String yyyyMMddIn) {
        boolean errored = false;
        String day = "";
        String yr = "";
        Calendar calendar = Calendar.getInstance();
        try {
            // Only the first two characters of the day part are kept, so text after the day is
            // dropped; fewer than three parts or a day part shorter than two characters throw into
            // the error path.
            String[] dateData = yyyyMMddIn.split("-");
            yr = dateData[0];

            int month = Integer.parseInt(dateData[1]);
            day = dateData[2].substring(0, 2);

            // this may throw if invalid
            // day reset first so a short month doesn't roll over into the next one
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // the parsed month is 1-based, Calendar.MONTH is 0-based
            calendar.set(Calendar.MONTH, month - 1);
        } catch (Exception e) {
            errored = true;
        }

        if (!errored) {
            // strip a leading zero from the day
            if (day.length() == 2 && day.charAt(0) == '0') {
                // A day part of "05" shows as "5".
                day = day.substring(1, 2);
            }

            // Only the month name comes from the calendar, in the default locale; the day and year
            // are the input text as given.
            return day + " " + calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + yr;
        } else {
            return "";
        }
    }

}
