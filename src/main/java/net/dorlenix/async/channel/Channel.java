/*
 * Delivers every message posted by any sender to every receiver registered at the time of posting,
 * with all shared state guarded by one channel-wide mutex. Each receiver owns a queue of futures
 * whose tail stays pending until a send or close completes it. A send completes each receiver's
 * tail with the message and appends a fresh pending future, so earlier futures hold values in send
 * order. A receiver iterates by joining its head future outside the lock, then removing it. An
 * empty Optional marks the end of the stream: it is broadcast when the last sender closes and
 * placed by a receiver's own close.
 */
package net.dorlenix.async.channel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.dorlenix.async.Blocking;
import net.dorlenix.async.mutex.Mutex;

/**
 * A CompletableFuture-based MPMC queue implementation.
 */
public final class Channel<T> {
    /**
     * Used for its lock rather than its value, around both lists and every receiver queue.
     */
    private final Mutex<?> lock;
    /**
     * Live senders; when a close empties this list, the end marker is broadcast.
     */
    private final ArrayList<Sender> senders;
    /**
     * Each registered receiver gets every message; a receiver sees only messages posted after it
     * registers.
     */
    private final ArrayList<Receiver> receivers;
    
    public Channel() {
        this.lock = new Mutex<>();
        this.senders = new ArrayList<>();
        this.receivers = new ArrayList<>();
    }
    
    /**
     * Creates a new sender.
     * <p>
     * If the last sender closes, the receiver will complete and receive nothing (as if "yielding" to the iterator)
     */
    @Blocking
    public Sender tx() {
        return new Sender();
    }
    
    /**
     * Creates a new receiver. To be used as a traditional `for(:)` loop.
     * Advances to the next value via blocking wait.
     * Does not clone messages in case of 'broadcast' behaviour, be mindful.
     */
    @Blocking
    public Receiver rx() {
        return new Receiver();
    }
    
    public final class Sender implements AutoCloseable {
        private boolean open;
        
        @Blocking
        private Sender() {
            try (final var ignored = Channel.this.lock.access()) {
                Channel.this.senders.add(this);
                this.open = true;
            }
        }
        
        /**
         * Caller must hold the channel lock. A queue of [done(a), pending] becomes [done(a),
         * done(b), pending] when b is sent: the new pending future is appended before the old tail
         * is completed, so the tail is pending again when the lock is released.
         */
        @Blocking
        private void sendAll(Optional<T> message) {
            for (final var receiver: Channel.this.receivers) {
                final var future = receiver.queue.getLast();
                
                receiver.queue.addLast(new CompletableFuture<>());
                future.complete(message);
            }
        }
        
        @Override
        @Blocking
        public void close() {
            try (final var ignored = Channel.this.lock.access()) {
                this.open = false;
                Channel.this.senders.remove(this);
                
                // Only the last sender to close ends the stream; with two senders, the first close
                // only unregisters.
                if (Channel.this.senders.isEmpty()) {
                    this.sendAll(Optional.empty());
                }
            }
        }
        
        @Blocking
        public void post(T message) throws IllegalStateException {
            // A closed sender cannot post; this check runs before the lock is taken.
            if (!this.open) {
                throw new IllegalStateException("This sender is invalid (closed)");
            }
            
            try (final var ignored = Channel.this.lock.access()) {
                this.sendAll(Optional.of(message));
            }
        }
    }
    
    public final class Receiver implements Iterable<T>, Iterator<T>, AutoCloseable {
        private boolean open;
        /**
         * Futures in arrival order, seeded with one pending future when the receiver is created.
         */
        private final ArrayDeque<CompletableFuture<Optional<T>>> queue;
        
        @Blocking
        private Receiver() {
            this.queue = new ArrayDeque<>();
            
            try (final var ignored = Channel.this.lock.access()) {
                Channel.this.receivers.add(this);
                this.open = true;
                // Seeds the pending tail that the next send completes.
                this.queue.add(new CompletableFuture<>());
            }
        }
        
        @Override
        @Blocking
        public void close() {
            try (final var ignored = Channel.this.lock.access()) {
                this.open = false;
                Channel.this.receivers.remove(this);
                this.queue.getLast().complete(Optional.empty()); // No sender completes it now: wake a waiting `hasNext()`
            }
        }
        
        @Override
        public Iterator<T> iterator() {
            // Returns itself, so a receiver can be walked only once and shares its position with
            // any other loop over it.
            return this;
        }
        
        /**
         * Value fetched by hasNext() and not yet taken by next(); empty means nothing is held.
         */
        private Optional<T> current = Optional.empty();
        
        @Override
        @Blocking
        public boolean hasNext() {
            final CompletableFuture<Optional<T>> future;
            
            if (this.current.isPresent()) { // Still held for `next()`
                return true;
            }
            
            try (final var ignored = Channel.this.lock.access()) {
                // A closed receiver still drains futures already completed by sends; at size one
                // only its end-marker future remains, so iteration stops.
                if (!this.open && this.queue.size() <= 1) {
                    return false;
                }
                
                future = this.queue.getFirst();
            }
            
            // Joined outside the lock so senders can still complete it; blocks until a send or
            // close does.
            this.current = future.join();
            
            try (final var ignored = Channel.this.lock.access()) {
                this.queue.removeFirst(); // Only the senders append, so the first is still `future`
            }
            
            // An empty value is the end marker, which ends a for loop.
            return this.current.isPresent();
        }
        
        @Override
        @Blocking
        public T next() throws NoSuchElementException {
            try (final var ignored = Channel.this.lock.access()) {
                // Throws if hasNext() did not fetch a value first, including a second next() after
                // one hasNext().
                final var value = this.current.orElseThrow(
                    () -> new NoSuchElementException(
                        "Called `next()` on a channel's receiver without grabbing value via `hasNext()` first"
                    )
                );
                this.current = Optional.empty();
                return value;
            }
        }
        
        @Blocking
        public Optional<T> get() {
            // Blocks for one value; empty once the stream has ended.
            return this.hasNext() ?
                Optional.of(this.next()) :
                Optional.empty();
        }
    }
}
