/*
 * Formats epoch milliseconds as a calendar date in the default time zone, year-first or day-first;
 * each call builds its own formatter.
 */
package com.garrilin.streannott.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeParser {

    public static String parseStartTimeyyyyMMdd(long epochMs) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(epochMs));
    }

    public static String parseStartTimeddMMyyyy(long epochMs) {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date(epochMs));
    }
}
