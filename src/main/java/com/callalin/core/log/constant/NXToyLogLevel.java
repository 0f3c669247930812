/*
 * Severity of a log line. NXToyLogcatLogger maps ERROR to Log.e.
 */
package com.callalin.core.log.constant;

public enum NXToyLogLevel {
    DEBUG,
    ERROR
}
