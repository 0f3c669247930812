/*
 * HTTP methods. The postman sends the constant's name as the request method.
 */
package com.callalin.core.requestpostman.constants;

public enum NXToyRequestMethod {
    GET,
    POST
}
