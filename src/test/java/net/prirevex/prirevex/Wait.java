/*
 * Polls a condition for up to 20 seconds, idling the main looper each round so results posted from
 * background threads are delivered, and sleeping 20 ms between rounds to let those threads
 * progress.
 */
package net.prirevex.prirevex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets AdvancedAsyncTask's background work finish: idles the main looper until the condition holds. */
public final class Wait {

    private Wait() {
    }

    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling before each check runs any result posted since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
