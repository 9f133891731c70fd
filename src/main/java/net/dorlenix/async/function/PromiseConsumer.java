/*
 * Callback that takes a value and may throw any Throwable; noop ignores its argument.
 */
package net.dorlenix.async.function;

@FunctionalInterface
public interface PromiseConsumer<T> {
  void accept(T value) throws Throwable;

  static <T> void noop(T value) {
    // no-op
  }
}
