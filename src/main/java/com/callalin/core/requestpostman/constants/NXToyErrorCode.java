package com.callalin.core.requestpostman.constants;

public enum NXToyErrorCode {
    SUCCESS(0),
    /**
     * The request never got an answer: no connection, a timeout or a broken stream.
     */
    NETWORK_ERROR(90001),
    /**
     * The server answered, but not with the JSON answer of the request's result class.
     */
    INVALID_RESPONSE(90002);

    private final int code;

    NXToyErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
