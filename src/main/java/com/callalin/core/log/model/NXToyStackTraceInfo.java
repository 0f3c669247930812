package com.callalin.core.log.model;

/**
 * The call site of a log line: class, method and line.
 */
public class NXToyStackTraceInfo {
    public final String className;
    public final String methodName;
    public final int lineNumber;

    public NXToyStackTraceInfo(String className, String methodName, int lineNumber) {
        this.className = className;
        this.methodName = methodName;
        this.lineNumber = lineNumber;
    }

    @Override
    public String toString() {
        return "[" + className + "." + methodName + ":" + lineNumber + "]";
    }
}
