/*
 * Stand-in for Play services' com.google.android.gms.common.api.Api (play-services-base, not on
 * the class path): the key of an API a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
