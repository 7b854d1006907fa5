/*
 * Immutable record of one session error: its kind, a human-readable message and an optional cause.
 * All three fields are final and set only by the constructor, and none of them is checked for
 * null. The getters return the stored references unchanged.
 */
package com.talretor.onyxcamera.config;

/**
 * An error of a capture session, as handed to {@link OnyxConfiguration.ErrorCallback}.
 */
public class OnyxError {

    private final OnyxConfiguration.ErrorCallback.Error error;
    private final String message;
    private final Exception exception;

    public OnyxError(OnyxConfiguration.ErrorCallback.Error error, String message, Exception exception) {
        this.error = error;
        this.message = message;
        this.exception = exception;
    }

    public OnyxConfiguration.ErrorCallback.Error getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }
}
