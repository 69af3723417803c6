/*
 * Unchecked exception with a plain message, optionally wrapping the cause that led to it.
 */
package com.dralevel.common.exception;

public class ServiceRuntimeException extends RuntimeException {
    public ServiceRuntimeException(final String message) {
        super(message);
    }

    public ServiceRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
