/*
 * Pins the names that ESUtil must build for product and app indices and aliases, the list of
 * search aliases for a time range, and the checks on keys and index names. The expected default
 * and app names come from the current day formatted in UTC by today. The range test also changes
 * the JVM's default time zone and restores it afterwards.
 */
package com.gizwits.platform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class ESUtilTest {
    /**
     * Formats the present moment in UTC with the given pattern, so "yyyyMMdd" gives eight digits
     * such as 20261210.
     */
    private static String today(String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(new Date());
    }

    /**
     * Turns an ISO-8601 instant such as "2026-12-10T00:30:00Z" into epoch milliseconds.
     */
    private static long at(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    @Test
    public void productNamesForVipAndDefault() {
        // Vip names lower-case the key ("MyKey01" becomes "mykey01") and end the index name in 14
        // digits, while both aliases stay fixed per key.
        assertTrue(ESUtil.getProductIndexName(true, "MyKey01").matches("product\\.vip\\.mykey01\\.\\d{14}"));
        assertEquals("product.vip.mykey01.index", ESUtil.getProductIndexAlias(true, "MyKey01"));
        assertEquals("product.vip.mykey01.search", ESUtil.getProductSearchAlias(true, "MyKey01"));

        String day = today("yyyyMMdd");
        // Default names carry no key; the index name is the UTC day followed by six more digits,
        // and both aliases name the day.
        assertTrue(ESUtil.getProductIndexName(false, "MyKey01").matches(String.format("product\\.default\\.%s\\d{6}", day)));
        assertEquals(String.format("product.default.%s.index", day), ESUtil.getProductIndexAlias(false, "MyKey01"));
        assertEquals(String.format("product.default.%s.search", day), ESUtil.getProductSearchAlias(false, "MyKey01"));
    }

    @Test
    public void productDefaultSearchAliasCoversTheRange() {
        // Both ends in one UTC day give one alias; 23:30 to 00:30 the next day gives two,
        // comma-joined; the 10th to the 13th gives four, in day order.
        assertEquals("product.default.20261210.search",
            ESUtil.getProductDefaultSearchAlias(at("2026-12-10T00:30:00Z"), at("2026-12-10T23:30:00Z")));
        assertEquals("product.default.20261210.search,product.default.20261211.search",
            ESUtil.getProductDefaultSearchAlias(at("2026-12-10T23:30:00Z"), at("2026-12-11T00:30:00Z")));
        assertEquals("product.default.20261210.search,product.default.20261211.search,product.default.20261212.search,"
            + "product.default.20261213.search",
            ESUtil.getProductDefaultSearchAlias(at("2026-12-10T00:30:00Z"), at("2026-12-13T23:30:00Z")));

        // the day after is the next UTC day, also where the default time zone leaves summer time that night
        TimeZone timeZone = TimeZone.getDefault();
        // The default zone is process-wide, hence the restore in finally. Berlin is UTC+2 that
        // night, so 23:30Z on the 24th is 01:30 on the 25th locally, yet the list must still start
        // at 20261024.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            assertEquals("product.default.20261024.search,product.default.20261025.search,product.default.20261026.search",
                ESUtil.getProductDefaultSearchAlias(at("2026-10-24T23:30:00Z"), at("2026-10-26T00:30:00Z")));
        } finally {
            TimeZone.setDefault(timeZone);
        }
    }

    @Test
    public void appNames() {
        assertTrue(ESUtil.getAppIndexName().matches(String.format("app\\.%s\\d{6}", today("yyyyMMdd"))));
        assertEquals("app.index", ESUtil.getAppIndexAlias());
        assertEquals("app.search", ESUtil.getAppSearchAlias());
    }

    @Test
    public void checksOnKeysAndIndexNames() {
        // Letters, digits and underscore pass; a hyphen, a space or a comma fails.
        assertTrue(ESUtil.isValidProductKey("Ab_09"));
        assertFalse(ESUtil.isValidProductKey("ab-cd"));
        assertFalse(ESUtil.isValidProductKey("ab cd"));
        assertFalse(ESUtil.isValidProductKey("ab,cd"));

        assertTrue(ESUtil.isProductTypeVip("product.vip.mykey01.20261210000000"));
        assertFalse(ESUtil.isProductTypeVip("product.default.20261210000000"));
        // A null index name must give false rather than throw.
        assertFalse(ESUtil.isProductTypeVip(null));
        // The key is expected as the third dot-separated part of a vip index name.
        assertEquals("mykey01", ESUtil.getProductKeyByIndexName("product.vip.mykey01.20261210000000"));
    }
}
