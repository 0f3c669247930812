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
    INVALID_RESPONSE(90002),
    /**
     * The banner list was read, but the group holds no banner.
     */
    NOT_REGISTERED_BANNER(90101),
    /**
     * The group holds banners, but every one is hidden for today ("don't show today").
     */
    HAVENT_SHOW_BANNER(90102),
    /**
     * The Unity bridge was asked for a call the SDK does not offer.
     */
    UNKNOWN_METHOD(90300);

    private final int code;

    NXToyErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
