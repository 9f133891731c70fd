/*
 * Checks Mutex as a holder of one value: set returns the old value, equality and hash follow the
 * held value, take empties it, and an access handle stops working once it is closed. It also
 * checks that two threads comparing two mutexes in opposite order both finish, and that MutexMap
 * keeps one Mutex per key with Map-like return values.
 */
package net.dorlenix.async.mutex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class MutexTest {
    @Test
    void guardsItsValue() throws Exception {
        final var mutex = Mutex.of(1);
        // Traced: set returns the previous 1; take then returns 2 and leaves the mutex
        // uninitialized, which makes it equal to the empty Mutex.of().
        assertEquals(1, mutex.set(2));
        assertEquals(Mutex.of(2), mutex);
        assertEquals(Mutex.of(2).hashCode(), mutex.hashCode());
        assertEquals(2, mutex.take());
        assertTrue(mutex.uninitialized());
        assertEquals(Mutex.of(), mutex);

        mutex.access(access -> access.set(3));
        final var access = mutex.access();
        assertEquals(3, access.get());
        access.close();
        assertThrows(IllegalStateException.class, access::get);
        assertThrows(IllegalStateException.class, () -> access.set(4));

        final var other = Mutex.of(3); // Comparing both ways at once must not deadlock
        // The two loops compare in opposite orders at the same time; the ten-second limit on get
        // fails the test by timeout if they block each other.
        final var reversed = CompletableFuture.runAsync(() -> IntStream.range(0, 1_000_000).forEach(i -> other.equals(mutex)));
        IntStream.range(0, 1_000_000).forEach(i -> mutex.equals(other));
        reversed.get(10, TimeUnit.SECONDS);
    }

    @Test
    void mapHoldsAMutexPerKey() {
        final var map = new MutexMap<String, Integer>();
        assertNull(map.put("a", 1));
        assertEquals(1, map.put("a", 2));
        map.putAll(Map.of("b", 3));
        assertEquals(Mutex.of(3), map.get("b"));
        // computeIfAbsent keeps the existing 2 for "a" and uses the function only for the new key
        // "c".
        assertEquals(Mutex.of(2), map.computeIfAbsent("a", key -> 9));
        assertEquals(Mutex.of(4), map.computeIfAbsent("c", key -> 4));
        assertEquals(2, map.remove("a"));
        assertNull(map.get("a"));

        map.clear();
        // access exposes the whole map through get, and the try block closes the handle.
        try (var access = map.access()) {
            assertTrue(access.get().isEmpty());
        }
    }
}
