/*
 * Static helpers that convert date strings between patterns and time zones, format the current GMT
 * time, and report the device's zone offset. They also read and write UTC timestamps in a fixed
 * ISO-style pattern with Joda-Time. The string conversions create a new SimpleDateFormat on each
 * call, so no formatter is shared between threads. The ISO helpers share one immutable Joda
 * formatter.
 */
package com.drarimex.contact.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class TimeHelper {

    /**
     * Quoted literals fix the T separator and the trailing Z. withZone makes parsing read the text
     * as UTC and printing emit UTC.
     */
    public static final DateTimeFormatter ISO_FORMATTER = DateTimeFormat.forPattern("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").withZone(DateTimeZone.UTC);

    @SuppressLint("SimpleDateFormat")
    public static String convertDate(String date, String initDateFormat, String endDateFormat, boolean isLocalTime) {

        SimpleDateFormat sdf = new SimpleDateFormat(initDateFormat);
        // Input is always read as UTC and only the output zone varies. For example, 10:00 parsed
        // here prints as 12:00 when the default zone is two hours ahead.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat outputFormat = new SimpleDateFormat(endDateFormat);
        if (isLocalTime) {
            outputFormat.setTimeZone(TimeZone.getDefault());
        } else {
            outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        String dateParsed = null;
        try {
            Date d = sdf.parse(date);
            if (d != null) {
                dateParsed = outputFormat.format(d);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Stays null when the input does not match initDateFormat, so callers must handle a null
        // result.
        return dateParsed;
    }

    public static String convertDateUtc(String date, String initDateFormat, String endDateFormat) {
        return convertDate(date, initDateFormat, endDateFormat, false);
    }

    public static String convertDateLocal(String date, String initDateFormat, String endDateFormat) {
        return convertDate(date, initDateFormat, endDateFormat, true);
    }

    @SuppressLint("SimpleDateFormat")
    public static String currentGmtTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        return sdf.format(new Date());
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatCurrentGmt(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        return sdf.format(new Date());
    }

    /**
     * Integer division truncates toward zero: an offset of +5:30 gives 5, and -3:30 gives -3. The
     * offset includes daylight saving at the current moment.
     */
    public static int getTimeZoneOffsetHours() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis()) / (60 * 60 * 1000);
    }

    public static int getTimeZoneOffsetMinutes() {
        TimeZone tz = TimeZone.getDefault();
        // The remainder keeps the sign of the offset: +5:30 gives 30, -3:30 gives -30, and
        // whole-hour zones give 0.
        return (tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis()) / (60 * 1000)) % 60;
    }

    /**
     * Joda throws IllegalArgumentException when the text does not match the pattern exactly.
     */
    public static DateTime parseIsoDateTime(String text) {
        return ISO_FORMATTER.parseDateTime(text);
    }

    public static String formatIsoDateTime(DateTime date) {
        // Non-UTC values are converted first so that the literal Z is correct. For example, 12:00
        // at +02:00 prints as 10:00:00.000Z.
        if (date.getZone() != DateTimeZone.UTC) {
            date = date.withZone(DateTimeZone.UTC);
            return date.toString("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'");
        } else {
            return date.toString("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'");
        }
    }
}
