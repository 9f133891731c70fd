/*
 * Checks the static helpers of the function package: PromiseRunnable.delay with the default unit
 * and with an explicit one, and the fixed or pass-through results of the predicate and function
 * helpers.
 */
package net.dorlenix.async.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PromiseRunnableTest {
    @Test
    void delaysAndHelpers() throws Throwable {
        // start is taken only once, so the second check expects both delays together: at least 100
        // ms, then 50 ms more.
        final var start = System.nanoTime();
        PromiseRunnable.delay(2).run();
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));
        PromiseRunnable.delay(50, TimeUnit.MILLISECONDS).run();
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(150));

        assertTrue(PromisePredicate.always(null));
        assertFalse(PromisePredicate.never(null));
        assertEquals("x", PromiseFunction.noop("x"));
        // The type argument given at the call lets value return the stored 5 as an Integer.
        assertEquals(5, new PromiseFilterException(5).<Integer>value());
    }
}
