/*
 * Finds the call site of a log line by walking the current stack trace.
 */
package com.callalin.core.log.util;

import com.callalin.core.log.model.NXToyStackTraceInfo;

public class NXToyLogUtil {
    private static final String LOG_PACKAGE = "com.callalin.core.log.";
    private static final String LOG_FACADE = "kr.co.callalin.mdev.log.";

    /**
     * The first frame outside the logging classes is the code that logged.
     */
    public static NXToyStackTraceInfo extractStackTrace() {
        // A new Throwable captures the stack as it is now. Frames from this method and from every
        // logging class come first and are skipped.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String className = element.getClassName();
            if (className.startsWith(LOG_PACKAGE) || className.startsWith(LOG_FACADE)) {
                continue;
            }
            // Keeps only the part after the last dot, so "com.foo.Bar" becomes "Bar" and
            // "com.foo.Bar$1" becomes "Bar$1".
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            return new NXToyStackTraceInfo(simpleName, element.getMethodName(), element.getLineNumber());
        }
        // Reached only when every frame belongs to a logging package. The result prints as
        // "[.:0]".
        return new NXToyStackTraceInfo("", "", 0);
    }
}
