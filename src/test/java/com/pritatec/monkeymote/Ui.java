/*
 * Gives tests two helpers. waitFor polls a condition while running the tasks queued on
 * Robolectric's main looper, and find searches a view tree by class.
 */
package com.pritatec.monkeymote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

/** Idles the main looper until a condition holds, as background threads post their results to it. */
final class Ui {
    /**
     * Fifteen seconds of real time is the default limit.
     */
    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 15000);
    }

    /**
     * Each turn first runs every task queued on the main looper, so results posted by background
     * threads are applied before the condition is checked. The limit is in wall-clock
     * milliseconds: the condition is always checked at least once, and the test fails only after
     * the deadline has passed.
     */
    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not reached in " + millis + " ms");
            try {
                // A short real sleep gives background threads time to post more work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** The first view of the given class in a view tree, or null. */
    static View find(View root, Class<?> type) {
        // Depth-first in child order. The root itself counts, so a matching root is returned
        // before any child.
        if (type.isInstance(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); ++i) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
