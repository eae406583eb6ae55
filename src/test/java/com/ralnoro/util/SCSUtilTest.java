/*
 * Checks two helpers. formatDate turns "yyyy-MM-dd HH:mm:ss" text into "MM/dd/yyyy HH:mm", returns
 * an empty input unchanged and throws ParseException for text it cannot parse. isValidOrderId
 * accepts only strings of digits and rejects the empty string.
 */
package com.ralnoro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;

import org.junit.Test;

public class SCSUtilTest {

    /**
     * Passes only if the last call throws, after the two assertions before it hold.
     */
    @Test(expected = ParseException.class)
    public void formatDateKeepsEmptyAndRefusesBadDates() throws Exception {
        assertEquals("", SCSUtil.formatDate(""));
        assertEquals("12/01/2026 10:00", SCSUtil.formatDate("2026-12-01 10:00:00"));
        SCSUtil.formatDate("yesterday");
    }

    @Test
    public void orderIdsAreDigits() {
        assertTrue(SCSUtil.isValidOrderId("5001"));
        assertFalse(SCSUtil.isValidOrderId("50a1"));
        assertFalse(SCSUtil.isValidOrderId(""));
    }
}
