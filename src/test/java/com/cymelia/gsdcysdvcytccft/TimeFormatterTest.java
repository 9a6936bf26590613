/*
 * Checks TimeFormatter.format at three points: zero; 65999 ms, which shows as 1:05, so a partial
 * second is dropped; and 3723000 ms, which gains an hours field.
 */
package com.cymelia.gsdcysdvcytccft;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

    @Test
    public void formatsMillisAsMinutesAndSecondsWithHoursFromOneHourOn() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
