package com.callalin.core.log.logger;

import android.util.Log;

import com.callalin.core.log.constant.NXToyLogLevel;
import com.callalin.core.log.model.NXToyStackTraceInfo;

/**
 * Writes every log line to logcat; the log manager adds it only when its marker file exists.
 */
public class NXToyLogcatLogger extends NXToyLogger {
    public static final String TAG = "ToyLog";

    @Override
    public void addLog(NXToyStackTraceInfo traceInfo, NXToyLogLevel level, String message, Object[] formatArgs) {
        String text = buildMessage(traceInfo, message, formatArgs);
        if (level == NXToyLogLevel.ERROR) {
            Log.e(TAG, text);
        } else {
            Log.d(TAG, text);
        }
    }
}
