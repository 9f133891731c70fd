/*
 * Unchecked exception that carries any value, which callers can read as an Object or as a type
 * they choose.
 */
package net.dorlenix.async.function;

/**
 * Runtime exception that carries an arbitrary value.
 */
public class PromiseFilterException extends RuntimeException {

  private final Object value;

  public PromiseFilterException(Object value) {
    this.value = value;
  }

  public Object get() {
    return value;
  }

  /**
   * The cast is unchecked, so a wrong type only fails with ClassCastException where the result is
   * used.
   */
  @SuppressWarnings("unchecked")
  public <T> T value() {
    return (T) value;
  }
}
