/*
 * Tests PrefsStore, a persisted key-value singleton. TestSupport.forget clears its instance, so
 * the next getInstance() reloads from storage as after a restart. One test writes one value of
 * each type and reads them back after a reload; the other checks that typed reads fall back to the
 * default.
 */
package unnamed;

import static com.drarobex.main.TestSupport.forget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void prefsOfEachTypeSurviveAReload() throws Exception {
        forget(PrefsStore.class);
        PrefsStore prefs = PrefsStore.getInstance();
        prefs.putInt("i", 42);
        // 1L << 40 is 1099511627776, beyond int range, so a value cut to int on the way through
        // would read back wrong.
        prefs.putLong("l", 1L << 40);
        prefs.putBoolean("b", true);
        prefs.putString("s", "text");
        // The four puts are committed together, while saveInt writes alone; the reload checks that
        // both paths persist.
        prefs.commit();
        prefs.saveInt("saved", 7);
        // Dropping the instance again discards cached values, so the reads below come from
        // storage.
        forget(PrefsStore.class);

        PrefsStore reloaded = PrefsStore.getInstance();
        assertEquals(42, reloaded.getInt("i", 0));
        assertEquals(1L << 40, reloaded.getLong("l", 0));
        assertTrue(reloaded.getBoolean("b", false));
        assertEquals("text", reloaded.getString("s", null));
        assertEquals(7, reloaded.getInt("saved", 0));
    }

    @Test
    public void aKeyReadAsAnotherTypeGivesTheDefault() {
        PrefsStore prefs = PrefsStore.getInstance();
        prefs.writeString("shared", "not a number");
        assertEquals(-1, prefs.getInt("shared", -1));
        assertEquals(5L, prefs.getLong("shared", 5L));
        assertFalse(prefs.getBoolean("shared", false));
        // A missing key also yields the given default.
        assertTrue(prefs.getBoolean("missing", true));
    }
}
