/*
 * Unchecked exception that wraps another throwable, keeping it as the cause.
 */
package net.dorlenix.async;

public class PromiseException extends RuntimeException {
    public PromiseException(final Throwable cause) {
        super(cause);
    }
}
