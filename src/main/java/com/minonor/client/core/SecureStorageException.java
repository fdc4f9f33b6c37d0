package com.minonor.client.core;

/** The protected local store could not be used. */
public final class SecureStorageException extends RuntimeException {
    /**
     * Unchecked, so callers that tolerate an unusable store must catch it themselves.
     */
    public SecureStorageException(String message) {
        super(message);
    }

    public SecureStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
