/*
 * Unchecked wrapper for reflection failures raised by FieldAccessor.
 */
package com.app.detail.util;

public class ReflectException extends RuntimeException{

    public ReflectException(String name, Throwable t) {
        super(name, t);
    }

    public ReflectException(Throwable t) {
        super(t);
    }
}
