package com.minonor.client.core;

/** A non-2xx answer of the server, with its status, error code and request id. */
public final class TransportException extends RuntimeException {
    private final int status;
    private final String code;
    private final String requestId;

    public TransportException(int status, String code, String message, String requestId) {
        // For example, the message "Not found", status 404 and code not_found give "Not found (404
        // not_found)".
        super(message + " (" + status + " " + code + ")");
        this.status = status;
        this.code = code;
        this.requestId = requestId;
    }

    public String requestId() {
        return requestId;
    }

    /** True only for 409 {@code version_conflict}: the resource changed since the version sent. */
    public boolean versionConflict() {
        // The status alone is not enough: a 409 with any other code is not a conflict.
        return status == 409 && "version_conflict".equals(code);
    }
}
