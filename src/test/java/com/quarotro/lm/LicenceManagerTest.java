/*
 * Exercises LicenceManager on the app context, where its counters, install date and rated flag
 * live in the default shared preferences. A second instance is built in each test to show that
 * values survive through storage, not just in fields. Robolectric gives every test fresh
 * preferences, so each starts from no stored state.
 */
package com.quarotro.lm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/** LicenceManager on the app's context, as its callers use it. */
@RunWith(RobolectricTestRunner.class)
public class LicenceManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each new instance counts one app start; uses and the first install date are read back by the
     * second instance.
     */
    @Test
    public void countsStartsAndUsesAndKeepsTheInstallDate() {
        LicenceManager first = new LicenceManager(context);
        assertTrue(first.installDate > 0);
        assertEquals(1, first.numAppStarts);
        assertEquals(0, first.numUses);
        first.incrementNumUses();
        first.incrementNumUses();
        assertEquals(2, first.numUses);

        LicenceManager second = new LicenceManager(context);
        assertEquals(first.installDate, second.installDate);
        assertEquals(2, second.numAppStarts);
        assertEquals(2, second.numUses);
    }

    @Test
    public void daysCountWholeDays() {
        // 47 hours ago is one whole day: the count is truncated, not rounded to 2.
        long installed = System.currentTimeMillis() - 47 * 60 * 60 * 1000L;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("installDate", installed).commit();
        assertEquals(1, new LicenceManager(context).getDaysSinceInstall());
        // getDaysLeft is static; it is expected to be minus the whole days from NINETY_AHEAD to
        // now.
        long expiredDays = ChronoUnit.DAYS.between(Instant.ofEpochMilli(LicenceManager.NINETY_AHEAD), Instant.now());
        assertEquals(-expiredDays, LicenceManager.getDaysLeft());
    }

    @Test
    public void ratedFlagIsSetAndStored() {
        LicenceManager lm = new LicenceManager(context);
        assertFalse(lm.hasRated);
        lm.setHasRated(true);
        assertTrue(lm.hasRated);
        // A fresh instance reads the stored flag.
        assertTrue(new LicenceManager(context).hasRated);
    }
}
