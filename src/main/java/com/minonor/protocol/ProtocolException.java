package com.minonor.protocol;

/** A message or body that is not valid MinoNor API v1 JSON. */
public final class ProtocolException extends Exception {
    /**
     * The exception is checked, so invalid JSON has to be handled; the cause may be null.
     */
    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
