/*
 * Static helpers used across the SDK: null-to-default conversions, emptiness and range checks,
 * stack-trace capture, date formatting and parsing, and generation of random reference strings and
 * Zuid values. The Zuid generators pack time, data center, worker and a random sequence into a
 * 64-bit id whose layout Zuid's getters read back, and pair it with a SecureRandom secret. Date
 * parsing walks DATE_FORMAT_PATTERNS in array order and returns the first successful parse.
 */
package com.dortanex.sdk.internal;

import android.text.format.DateFormat;

import com.google.common.base.Strings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class Utils {

    public static final String        DATE_FORMAT_ISO                 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String        DATE_FORMAT_MILLIS              = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String        DATE_FORMAT_PLAIN               = "yyyy-MM-dd HH:mm:ss";
    public static final String        DATE_FORMAT_ZONE                = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String        DATE_FORMAT_MILLIS_ZONE_ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    /**
     * Order matters: parseDate returns on the first pattern that parses, and SimpleDateFormat may
     * accept a leading part of the text, so an earlier pattern matching a prefix wins over later
     * ones.
     */
    public static final String[]      DATE_FORMAT_PATTERNS            = {DATE_FORMAT_ISO,
                                                                         DATE_FORMAT_PLAIN,
                                                                         DATE_FORMAT_ZONE,
                                                                         DATE_FORMAT_MILLIS,
                                                                         DATE_FORMAT_MILLIS_ZONE_ISO8601};
    /**
     * Subtracted in generateDbId and added back by Zuid.getCreated, so both sides use this one
     * constant.
     */
    public static final long          TWEPOCH                         = 1142974214000L;


    /**
     * Builds an empty array of the given component type, so callers can iterate a null input
     * without a check; the unchecked cast matches clazz.
     */
    @SuppressWarnings({"unchecked"})
    public static <T> T[] ensureNotNull(T[] array, Class<T> clazz) {
        if (array == null) {
            return (T[]) Array.newInstance(clazz, 0);
        }
        return array;
    }


    public static String ensureNotNull(String original) {
        return original == null ? "" : original;
    }


    public static Map<String, String> ensureNotNull(Map<String, String> map) {
        if (map == null) {
            return new HashMap<String, String>();
        }
        return map;
    }


    public static float getNative(Float value, float nullValue) {
        return value != null ? value : nullValue;
    }


    public static double getNative(Double value, double nullValue) {
        return value != null ? value : nullValue;
    }


    public static int getNative(Integer value, int nullValue) {
        return value != null ? value : nullValue;
    }


    public static long getNative(Long value, long nullValue) {
        return value != null ? value : nullValue;
    }


    /**
     * Unboxes with a fallback: getNative(null, false) is false, and getNative(Boolean.TRUE, false)
     * is true.
     */
    public static boolean getNative(Boolean value, boolean nullValue) {
        return value != null ? value : nullValue;
    }


    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.size() <= 0;
    }


    public static boolean notEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }


    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.size() <= 0;
    }


    public static boolean notEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }


    public static boolean isEmpty(byte[] array) {
        return array == null || array.length <= 0;
    }


    public static boolean notEmpty(byte[] array) {
        return !isEmpty(array);
    }


    public static boolean isEmpty(int[] array) {
        return array == null || array.length <= 0;
    }


    public static boolean notEmpty(int[] array) {
        return !isEmpty(array);
    }


    public static boolean isEmpty(Object[] array) {
        return array == null || array.length <= 0;
    }


    public static boolean notEmpty(Object[] array) {
        return !isEmpty(array);
    }


    /**
     * Only null, an empty String and an empty Collection count as empty here; arrays and maps
     * reaching this overload as Object are empty only when null, because overloads are picked by
     * static type.
     */
    public static boolean isEmpty(Object object) {
        return object == null || object instanceof String && isEmpty((String) object) || object instanceof Collection && isEmpty((Collection<?>) object);
    }


    public static boolean isEmpty(String string) {
        return Strings.isNullOrEmpty(string);
    }


    public static boolean notEmpty(String string) {
        return !isEmpty(string);
    }


    /**
     * Returns an empty string for null, otherwise the full text printStackTrace writes, causes
     * included.
     */
    public static String getStackTraceAsString(final Throwable e) {
        if (e == null) {
            return "";
        }

        final StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));

        return sw.toString();
    }


    /**
     * A null or zero-length argument list counts as empty, so isAnyEmpty() is true and
     * notAnyEmpty() is false.
     */
    public static boolean isAnyEmpty(String... strings) {
        if (strings == null || strings.length <= 0) {
            return true;
        }
        for (String string : strings) {
            if (isEmpty(string)) {
                return true;
            }
        }
        return false;
    }


    public static boolean notAnyEmpty(String... strings) {
        return !isAnyEmpty(strings);
    }


    /**
     * Bounds may come in either order and both are inclusive: isInRange(5, 10, 1) gets lowerBound
     * 1 and upperBound 10 and returns true, and isInRange(10, 10, 1) is true as well.
     */
    public static boolean isInRange(int value, int bound1, int bound2) {
        int lowerBound = Math.min(bound1, bound2);
        int upperBound = Math.max(bound1, bound2);
        return value >= lowerBound && value <= upperBound;
    }


    public static boolean notInRange(int value, int bound1, int bound2) {
        return !isInRange(value, bound1, bound2);
    }


    /**
     * Milliseconds since TWEPOCH sit from bit 22 up, dataCenter at bits 17-21, worker at bits
     * 12-16 and a random value 0..4095 in bits 0-11, matching Zuid's getCreated, getDataCenter,
     * getWorkerId and getSequence; dataCenter and worker must fit in 5 bits to stay in their
     * fields.
     */
    private static long generateDbId(int dataCenter, int worker) {
        long millis = System.currentTimeMillis();
        long timestamp = millis - TWEPOCH;
        long sequence = new Random().nextInt(1 << 12);
        return (timestamp << 22) | ((dataCenter << 17)) | (worker << 12) |
                (sequence);
    }


    private static long generateSecret() {
        return new SecureRandom().nextLong();
    }


    /**
     * Worker 20 lands as 20 << 12 = 81920 in the id, and Zuid.getWorkerId returns (81920 >> 12) &
     * 0x1F = 20, with data center 0.
     */
    public static Zuid generateAndroidZuid() {
        return new Zuid(generateDbId(0, 20), generateSecret());
    }


    /**
     * Data center 1 sets bit 17 (1 << 17 = 131072), so getDataCenter returns 1 and getWorkerId
     * returns 0 for these ids.
     */
    public static Zuid generateUnlockZuid() {
        return new Zuid(generateDbId(1, 0), generateSecret());
    }


    /**
     * Produces 16 characters from the lowercase hex alphabet, using a new SecureRandom for each
     * character.
     */
    public static String generateReferenceId() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // nextDouble is below 1, so index is always in 0..15 and the substring stays inside the
            // 16-character alphabet.
            int index = (int) ((new SecureRandom().nextDouble()) * 16);
            builder.append("abcdef0123456789".substring(index, index + 1));
        }
        return builder.toString();
    }


    /**
     * Formats in the default time zone, since none is set, with a numeric offset after the
     * seconds; parseDate reads this back through DATE_FORMAT_ZONE to the second, after the ISO
     * pattern fails on the offset and the plain one fails on the 'T'.
     */
    public static String formatDate(long milis) {
        SimpleDateFormat sdf = new SimpleDateFormat(Utils.DATE_FORMAT_ZONE,
                Locale.US);
        return sdf.format(new Date(milis));
    }


    /**
     * Returns null when date is null or no pattern matches. Every pattern is read as UTC.
     */
    public static Date parseDate(String date) {
        if (date != null) {
            for (String pattern : DATE_FORMAT_PATTERNS) {
                try {
                    return parseDate(date, pattern);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }

        }
        return null;
    }


    private static Date parseDate(String pDate, String pFormat) throws
            ParseException {
        // Patterns that carry a zone take the offset from the text, and the UTC setting governs
        // only those without one; a new formatter per call avoids sharing a SimpleDateFormat,
        // which is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(pFormat, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(pDate);
    }


    /**
     * Uses Android's best-pattern lookup for the day-month skeleton, so day and month come in the
     * order the default locale prefers.
     */
    public static String formatDateMonth(Date date) {
        return DateFormat.format(
                DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMM"),
                date).toString();
    }


}
