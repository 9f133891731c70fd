/*
 * Producer that takes no argument and may throw any Throwable, including checked exceptions.
 */
package net.dorlenix.async.function;

@FunctionalInterface
public interface PromiseSupplier<R> {
  R get() throws Throwable;
}
