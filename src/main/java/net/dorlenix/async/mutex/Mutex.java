package net.dorlenix.async.mutex;

import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import net.dorlenix.async.Blocking;

/**
 * A basic object-synchronizing object. You can "access" it to prevent multiple threads from clashing
 */
public final class Mutex<T> {
    /**
     * The underlying lock of this mutex.
     */
    private final ReentrantLock lock = new ReentrantLock();
    
    /**
     * The value of this mutex.
     * <p>However, modifications to the value should be done via {@link Access}
     */
    private T value;
    
    /**
     * Creates a "Mutex" that is initialized as "none"
     */
    public Mutex() {}
    
    /**
     * Creates a "Mutex" that is initialized as "none"
     */
    public static <T> Mutex<T> of() {
        return new Mutex<>();
    }
    
    /**
     * Creates a "Mutex" from an object, initializing it immediately
     */
    public Mutex(T value) throws NullPointerException {
        // Null is rejected because a null value is what marks a mutex as uninitialized.
        this.value = Objects.requireNonNull(value, "Could not create an initialized mutex from a `null` value");
    }
    
    /**
     * Creates a "Mutex" from an object, initializing it immediately
     */
    public static <T> Mutex<T> of(T value) throws NullPointerException {
        return new Mutex<>(value);
    }
    
    /**
     * Locks this mutex, allowing for the modification of its value once.
     */
    @Blocking
    public Access access() {
        // The returned Access holds the lock until it is closed, so use it in try-with-resources.
        return this.new Access();
    }
    
    /**
     * Locks this mutex, allowing for the modification of its value once.
     */
    @Blocking
    public void access(Consumer<Access> action) {
        // The lock is released even if the action throws.
        try (final var access = this.access()) {
            action.accept(access);
        }
    }
    
    /**
     * Accesses this mutex to test if the value is uninitialized.
     *
     * @see Access#uninitialized
     */
    @Blocking
    public boolean uninitialized() {
        try (final var access = this.access()) {
            return access.uninitialized();
        }
    }
    
    /**
     * Accesses this mutex, takes the value. What was it before now is uninitialized.
     *
     * @see Access#set
     */
    @Blocking
    public T take() {
        // Afterwards `uninitialized()` is true. Taking from an uninitialized mutex returns null.
        return this.set(null);
    }
    
    /**
     * Accesses this mutex, changes the value. The old value is returned.
     *
     * @see Access#set
     */
    @Blocking
    public T set(T value) {
        try (final var access = this.access()) {
            final var old = access.get();
            access.set(value);
            return old;
        }
    }
    
    /**
     * Compares the values of both mutexes, locking each of them.
     */
    @Override
    @Blocking
    public boolean equals(Object obj) {
        // Each mutex is locked in turn, never both at once, so `a.equals(b)` and `b.equals(a)`
        // running together cannot deadlock. The comparison is therefore not one atomic snapshot of
        // both values.
        if (obj instanceof Mutex<?> other) {
            final T value;
            try (final var access = this.access()) {
                value = access.get();
            }
            try (final var otherAccess = other.access()) {
                return Objects.equals(value, otherAccess.get());
            }
        }
        return false;
    }
    
    @Override
    @Blocking
    public int hashCode() {
        // Consistent with equals(): an uninitialized mutex hashes as 0.
        try (final var access = this.access()) {
            return Objects.hashCode(access.get());
        }
    }
    
    /**
     * Controlled-access wrapper for a mutex that allows for reading and modifying the mutex' value.
     * <p>When this object is closed, it frees the locked resource.</p>
     */
    public final class Access implements AutoCloseable {
        /**
         * Cleared by close(), so get, set and uninitialized on a closed Access throw instead of
         * touching the value without the lock.
         */
        private boolean currentlyLocked;
        
        private Access() {
            // Blocks until the lock is free. The lock is reentrant, so a thread already holding it
            // gets it again at once and must close each Access it opened.
            Mutex.this.lock.lock();
            this.currentlyLocked = true;
        }
        
        /**
         * Tests if the value is uninitialized. (null)
         */
        public boolean uninitialized() throws IllegalStateException {
            if (!this.currentlyLocked) {
                throw new IllegalStateException("This access is invalid (not holding the lock)");
            }
            return Mutex.this.value == null;
        }
        
        /**
         * Gets the value of the underlying mutex.
         */
        public T get() throws IllegalStateException {
            if (!this.currentlyLocked) {
                throw new IllegalStateException("This access is invalid (not holding the lock)");
            }
            return Mutex.this.value;
        }
        
        /**
         * Sets the value of the underlying mutex. Returns the old value.
         */
        public T set(T value) throws IllegalStateException {
            if (!this.currentlyLocked) {
                throw new IllegalStateException("This access is invalid (not holding the lock)");
            }
            final var old = Mutex.this.value;
            Mutex.this.value = value;
            return old;
        }
        
        /**
         * Frees the lock of the underlying mutex.
         */
        @Override
        public void close() {
            this.currentlyLocked = false;
            
            // unlock() throws IllegalMonitorStateException when the calling thread does not hold
            // the lock, for example on a repeated close(). That exception is swallowed here.
            try {
                Mutex.this.lock.unlock();
            } catch (IllegalMonitorStateException ignored) {
                // On error, exit silently.
            }
        }
    }
}
