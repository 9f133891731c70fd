/*
 * Keeps a map from keys to per-entry mutexes behind one outer mutex, so the map's structure
 * changes only under the outer lock while each value can be locked on its own. Each operation
 * holds the outer lock just for its map call; get and computeIfAbsent hand back the entry's mutex,
 * which callers lock separately. Replaced or removed entries are emptied through take(), which
 * returns their value and leaves that mutex uninitialized.
 */
package net.dorlenix.async.mutex;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.dorlenix.async.Blocking;

public class MutexMap<K, V> {
    private final Mutex<Map<K, Mutex<V>>> inner;
    
    public MutexMap() {
        this.inner = Mutex.of(new HashMap<>());
    }
    
    @Blocking
    public Mutex<Map<K, Mutex<V>>>.Access access() {
        // Exposes the raw map under the outer lock; while it is held, every other operation here
        // blocks.
        return this.inner.access();
    }
    
    @Blocking
    public V put(K key, V value) {
        try (final var access = this.access()) {
            Map<K, Mutex<V>> map = access.get();
            // A fresh mutex replaces the old one, so anyone still holding the old mutex keeps an
            // emptied one.
            final var previous = map.put(key, new Mutex<>(value));
            return previous == null ? null : previous.take();
        }
    }
    
    @Blocking
    public void putAll(Map<K, V> pairs) {
        try (final var access = this.access()) {
            Map<K, Mutex<V>> map = access.get();
            for (final var pair : pairs.entrySet()) {
                map.put(pair.getKey(), new Mutex<>(pair.getValue()));
            }
        }
    }
    
    @Blocking
    public V remove(K key) {
        try (final var access = this.access()) {
            Map<K, Mutex<V>> map = access.get();
            final Mutex<V> removed = map.remove(key);
            return removed == null ? null : removed.take();
        }
    }
    
    @Blocking
    public Mutex<V> get(K key) {
        try (final var access = this.access()) {
            Map<K, Mutex<V>> map = access.get();
            return map.get(key);
        }
    }
    
    public Mutex<V> computeIfAbsent(K key, Function<K, V> defaultValue) {
        try (final var access = this.access()) {
            Map<K, Mutex<V>> map = access.get();
            // The default function runs only for a missing key and while the outer lock is held.
            return map.computeIfAbsent(key, k -> new Mutex<>(defaultValue.apply(k)));
        }
    }
    
    @Blocking
    public void clear() {
        try (final var access = this.access()) {
            final var map = access.get();
            map.clear();
        }
    }
}
