/*
 * Checks Interval's containment and sort order. contains is inclusive at both ends for a point,
 * and an inner interval must lie wholly inside. Natural ordering puts the latest end first, even
 * when two ends differ by more than an int can hold.
 */
package com.obmelia.drmagent.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class IntervalTest {

    @Test
    public void containsIsInclusiveAndSortsLatestEndFirst() {
        Interval cue = new Interval(1000, 2000);
        assertTrue(cue.contains(1000));
        assertTrue(cue.contains(2000));
        assertFalse(cue.contains(2001));
        assertTrue(cue.contains(new Interval(1200, 1800)));
        // 900 starts before 1000, so containment fails even though the end fits.
        assertFalse(cue.contains(new Interval(900, 1800)));

        List<Interval> list = new ArrayList<>();
        list.add(new Interval(0, 3000));
        list.add(new Interval(0, 5000));
        Collections.sort(list);
        assertEquals(5000, list.get(0).getEnd());
    }

    @Test
    public void endsFurtherApartThanAnIntStillSortLatestEndFirst() {
        List<Interval> list = new ArrayList<>();
        list.add(new Interval(0, 0));
        // 3,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647), so the ordering must hold where
        // the difference of the ends cannot be an int.
        list.add(new Interval(0, 3000000000L));
        Collections.sort(list);
        assertEquals(3000000000L, list.get(0).getEnd());
    }
}
