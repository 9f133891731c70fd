/*
 * Checks that Channel broadcasts: each receiver from rx gets every message posted by any sender
 * from tx, in posting order, and a receiver's iteration ends once all senders are closed. It also
 * checks the errors for posting after close and for reading past the end, and that closing a
 * receiver wakes a thread blocked on it.
 */
package net.dorlenix.async.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ChannelTest {
    @Test
    void everyReceiverGetsEveryMessageInOrder() throws Exception {
        final var channel = new Channel<Integer>();
        final var waiting = channel.rx();
        final var late = channel.rx();
        // This receiver is drained on another thread while the posts happen, so it blocks until
        // messages arrive; its loop ends only after both senders close at the end of the try
        // block.
        final var waited = CompletableFuture.supplyAsync(() -> {
            final var messages = new ArrayList<Integer>();
            for (final var message : waiting) {
                messages.add(message);
            }
            return messages;
        });

        try (var first = channel.tx(); var second = channel.tx()) {
            first.post(1);
            second.post(2);
            first.post(3);
        }

        assertEquals(List.of(1, 2, 3), waited.get(5, TimeUnit.SECONDS));
        final var messages = new ArrayList<Integer>();
        assertTrue(late.hasNext() && late.hasNext()); // The second call keeps the held message
        // get returns an empty Optional once the channel is finished, which ends the loop.
        for (Optional<Integer> message; (message = late.get()).isPresent(); ) {
            messages.add(message.get());
        }
        assertEquals(List.of(1, 2, 3), messages);
    }

    @Test
    void rejectsMisuse() throws Exception {
        final var channel = new Channel<String>();
        final var rx = channel.rx();
        final var tx = channel.tx();
        tx.close();
        assertThrows(IllegalStateException.class, () -> tx.post("late"));
        // With the only sender closed and nothing posted, next has no message to return.
        assertThrows(NoSuchElementException.class, rx::next);

        final var closed = channel.rx();
        // The sleep gives the other thread time to block inside hasNext; closing the receiver then
        // makes that call return false.
        final var waited = CompletableFuture.supplyAsync(closed::hasNext);
        Thread.sleep(100);
        closed.close();
        assertFalse(waited.get(5, TimeUnit.SECONDS));
        assertFalse(closed.hasNext());
    }
}
