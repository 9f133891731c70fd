package net.dorlenix.async.function;

import java.util.concurrent.TimeUnit;

@FunctionalInterface
public interface PromiseRunnable {
  void run() throws Throwable;

  static void noop() {
    // no-op
  }

  // one tick is 50 ms
  static PromiseRunnable delay(long ticks) {
    return () -> TimeUnit.MILLISECONDS.sleep(ticks * 50);
  }

  static PromiseRunnable delay(long time, TimeUnit unit) {
    return () -> unit.sleep(time);
  }
}
