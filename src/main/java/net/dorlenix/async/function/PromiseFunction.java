/*
 * Transform that may throw any Throwable; noop returns its input unchanged.
 */
package net.dorlenix.async.function;

@FunctionalInterface
public interface PromiseFunction<T, R> {
  R apply(T value) throws Throwable;

  static <T> T noop(T value) {
    return value;
  }
}
