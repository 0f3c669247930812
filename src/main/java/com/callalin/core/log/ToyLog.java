/*
 * Static shortcuts for logging at debug or error level, and for setting up logcat output. Each
 * call forwards the level, message and arguments to the NXToyLogManager singleton.
 */
package com.callalin.core.log;

import android.content.Context;

import com.callalin.core.log.constant.NXToyLogLevel;

/**
 * Static logging facade of the core; every call goes through NXToyLogManager.
 */
public class ToyLog {

    public static void d(String message, Object... formatArgs) {
        // The format arguments pass through unchanged. The loggers append them after the message
        // instead of substituting them.
        NXToyLogManager.getInstance().log(NXToyLogLevel.DEBUG, message, formatArgs);
    }

    public static void e(String message, Object... formatArgs) {
        NXToyLogManager.getInstance().log(NXToyLogLevel.ERROR, message, formatArgs);
    }

    public static void setupLogcatLogger(Context context) {
        NXToyLogManager.getInstance().setupLogcatLogger(context);
    }
}
