/*
 * Builds the Elasticsearch index and alias names used for products and apps, and checks and parses
 * product keys and index names. VIP products get names of their own built from the lowercased key,
 * while other products share names stamped with the current UTC time: yyyyMMddHHmmss for index
 * names and yyyyMMdd for the daily search and index aliases. getProductDefaultSearchAlias turns a
 * time range into a comma-separated list of those daily search aliases. Each call creates its own
 * SimpleDateFormat, so no formatter is shared between threads.
 */
package com.gizwits.platform.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class ESUtil {
    /**
     * One or more ASCII letters, digits or underscores; the empty string does not match.
     */
    private static Pattern CHARS_PATTERN = Pattern.compile("^[a-zA-Z0-9_]+$");

    /**
     * Two calls in the same UTC second return the same name; a VIP key "AbC" gives
     * "product.vip.abc.<yyyyMMddHHmmss>", and non-VIP names ignore productKey.
     */
    public static String getProductIndexName(boolean isVipProductKey, String productKey) {
        if (isVipProductKey) {
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = simpleDateFormat.format(date);
            return String.format("product.vip.%s.%s", productKey.toLowerCase(), time);
        } else {
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = simpleDateFormat.format(date);
            return String.format("product.default.%s", time);
        }
    }

    /**
     * The VIP alias is fixed per key, while the default alias changes at UTC midnight.
     */
    public static String getProductSearchAlias(boolean isVipProductKey, String productKey) {
        if (isVipProductKey) {
            return String.format("product.vip.%s.search", productKey.toLowerCase());
        }
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = simpleDateFormat.format(date);
        return String.format("product.default.%s.search", time);
    }

    /**
     * Both bounds are read as UTC days, and the result names one search alias per day from the
     * start day through the end day, joined with commas.
     */
    public static String getProductDefaultSearchAlias(long startTimeMs, long endTimeMs) {
        Date startDate = new Date(startTimeMs);
        Date endDate = new Date(endTimeMs);

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(startDate);
        // calendar now holds start plus one day, and the loop below keeps adding to this same
        // instance.
        calendar.add(Calendar.DATE, 1);
        Date oneDaysLaterDate = calendar.getTime();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String startDateStr = simpleDateFormat.format(startDate);
        String oneDaysLaterDateStr = simpleDateFormat.format(oneDaysLaterDate);
        String endDateStr = simpleDateFormat.format(endDate);

        String startSearchAlias = String.format("product.default.%s.search", startDateStr);
        String oneDaysLaterSearchAlias = String.format("product.default.%s.search", oneDaysLaterDateStr);
        String endSearchAlias = String.format("product.default.%s.search", endDateStr);

        // Start and end on the same UTC day give one alias.
        if (startSearchAlias.equals(endSearchAlias)) {
            return startSearchAlias;
        }
        // Adjacent days give exactly two aliases.
        if (oneDaysLaterSearchAlias.equals(endSearchAlias)) {
            return startSearchAlias + "," + endSearchAlias;
        }
        String searchAlias = startSearchAlias + "," + oneDaysLaterSearchAlias;
        calendar.add(Calendar.DATE, 1);
        String dateStr = simpleDateFormat.format(calendar.getTime());
        // yyyyMMdd strings sort in date order, so this adds every day after start plus one and
        // before the end day; days 1 to 4 give 1, 2, then 3 here, then 4.
        while (dateStr.compareTo(endDateStr) < 0) {
            searchAlias += "," + String.format("product.default.%s.search", dateStr);
            calendar.add(Calendar.DATE, 1);
            dateStr = simpleDateFormat.format(calendar.getTime());
        }
        return searchAlias + "," + endSearchAlias;
    }

    /**
     * Mirrors getProductSearchAlias, ending in ".index" instead of ".search".
     */
    public static String getProductIndexAlias(boolean isVipProductKey, String productKey) {
        if (isVipProductKey) {
            return String.format("product.vip.%s.index", productKey.toLowerCase());
        }
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = simpleDateFormat.format(date);
        return String.format("product.default.%s.index", time);
    }

    public static String getAppIndexName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = simpleDateFormat.format(date);
        return String.format("app.%s", time);
    }

    public static String getAppIndexAlias() {
        return "app.index";
    }

    public static String getAppSearchAlias() {
        return "app.search";
    }

    /**
     * A null key throws NullPointerException from matcher.
     */
    public static boolean isValidProductKey(String key) {
        return CHARS_PATTERN.matcher(key).matches();
    }

    /**
     * Matches the text anywhere in type, not only as a prefix.
     */
    public static boolean isProductTypeVip(String type) {
        if (type == null) {
            return false;
        }
        return type.contains("product.vip");
    }

    public static String getProductKeyByIndexName(String indexName) {
        // Returns the third dot-separated part: "product.vip.abc.<time>" gives "abc",
        // "product.default.<time>" gives the timestamp, and fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        return indexName.split("\\.")[2];
    }
}
