/*
 * Holds the library version as a public compile-time string constant.
 */
package com.callalin.core;

public class NXToyVersion {

    public static final String VERSION = "1.5.6";

}
