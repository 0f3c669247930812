/*
 * Shared base of the log sinks. Each subclass decides where a line goes in addLog, and builds the
 * line through buildMessage so that all sinks print the same format.
 */
package com.callalin.core.log.logger;

import com.callalin.core.log.constant.NXToyLogLevel;
import com.callalin.core.log.model.NXToyStackTraceInfo;

import java.util.Arrays;

public abstract class NXToyLogger {

    public abstract void addLog(NXToyStackTraceInfo traceInfo, NXToyLogLevel level, String message, Object[] formatArgs);

    /**
     * "[Class.method:line] message", followed by the extra arguments when there are any.
     */
    protected String buildMessage(NXToyStackTraceInfo traceInfo, String message, Object[] formatArgs) {
        // For example, call site [Foo.bar:12], message "x" and arguments {1, "a"} give
        // "[Foo.bar:12] x [1, a]". deepToString also expands nested arrays.
        String text = traceInfo + " " + message;
        if (formatArgs != null && formatArgs.length > 0) {
            text += " " + Arrays.deepToString(formatArgs);
        }
        return text;
    }
}
