/*
 * Test of a value that may throw any Throwable; always and never ignore their argument and return
 * a fixed result.
 */
package net.dorlenix.async.function;

@FunctionalInterface
public interface PromisePredicate<T> {
  boolean test(T value) throws Throwable;

  static <T> boolean always(T value) {
    return true;
  }

  static <T> boolean never(T value) {
    return false;
  }
}
