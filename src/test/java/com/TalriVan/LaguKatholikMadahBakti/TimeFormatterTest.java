/*
 * Checks TimeFormatter.format on milliseconds: partial seconds truncate, hours show only from an
 * hour up, and negative values show 0:00.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesHoursAndNegative() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("1:02:03", TimeFormatter.format(3_723_000));
        assertEquals("0:00", TimeFormatter.format(-5));
    }
}
