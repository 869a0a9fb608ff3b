/*
 * Exercises CallCache's reading window and its balance sums. Before each test a separate CallCache
 * writes 70 calls named n0 to n69, and each test opens a fresh CallCache on the same application
 * to read them back. Rows are read in several orders and strides so the window has to move to
 * every position. A call is also added while the window sits away from the end.
 */
package ru.SybeNia.calls;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.SybeNia.AppTest;
import ru.SybeNia.CallData;

public class CallCacheTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static CallData call(String name) {
        // Every call is the same except for its name, which is all assertRow compares.
        return new CallData(1, name, "+7900", new Date(), new Date(1000), 10, 9, false, "25001", null);
    }

    @Before
    public void seventyRows() {
        CallCache writer = new CallCache(app);
        for (int i = 0; i < 70; i++)
            writer.addCall(call("n" + i), true);
    }

    private static void assertRow(CallCache cache, int i) {
        assertEquals("n" + i, cache.getCall(i).getData().get("name"));
    }

    @Test
    public void everyRowIsReadBackWhereverTheWindowStands() {
        CallCache cache = new CallCache(app);
        // Starting at 69 and walking down forces the window back across all 70 rows; the later
        // passes in strides of 3 and 4 make it jump rather than step.
        for (int i = 69; i >= 0; i--)
            assertRow(cache, i);
        for (int i = 0; i < 70; i++)
            assertRow(cache, i);
        for (int i = 0; i < 70; i += 3)
            assertRow(cache, i);
        for (int i = 69; i >= 0; i -= 4)
            assertRow(cache, i);
    }

    @Test
    public void aCallAddedWhileTheWindowIsAwayFromTheEndIsCountedAndReadable() {
        CallCache cache = new CallCache(app);
        assertRow(cache, 5);
        // addCall returns the new row's index: rows 0 to 69 exist, so the new one is 70 and the
        // count becomes 71, though the window was last at row 5.
        assertEquals(70, cache.addCall(call("new"), true));
        assertEquals(71, cache.getCallsCount());
        assertEquals("new", cache.getCall(70).getData().get("name"));
        // Row 69 must still read n69 after the window has moved to take in row 70.
        assertRow(cache, 69);
    }

    @Test
    public void theLastChangeCountsACallNotYetWritten() {
        CallCache cache = new CallCache(app);
        cache.addCall(new CallData(1, "new", "+7900", new Date(), new Date(1000), 100, 97, false, "25001", null), false);
        // The added call has balances 100 and 97, so the change is 97 - 100 = -3; both
        // getBalance(0) and getBalance(1) must include it although the call was added with false.
        assertEquals(-3.0, cache.getBalance(0), 1e-9);
        assertEquals(-3.0, cache.getBalance(1), 1e-9);
    }
}
