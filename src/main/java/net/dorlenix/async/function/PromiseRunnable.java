/*
 * A task whose run may throw any Throwable, plus factories that return tasks which block the
 * calling thread while run sleeps.
 */
package net.dorlenix.async.function;

import java.util.concurrent.TimeUnit;

import net.dorlenix.async.Promise;

@FunctionalInterface
public interface PromiseRunnable {
  void run() throws Throwable;

  static void noop() {
    // no-op
  }

  // one tick is 50 ms
  static PromiseRunnable delay(long ticks) {
    return () -> TimeUnit.MILLISECONDS.sleep(ticks * Promise.MINECRAFT_TICKS_TO_MILLIS);
  }

  static PromiseRunnable delay(long time, TimeUnit unit) {
    // The sleep starts only when run is called, not when delay builds the task.
    return () -> unit.sleep(time);
  }
}
