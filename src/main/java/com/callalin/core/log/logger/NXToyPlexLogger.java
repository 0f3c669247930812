package com.callalin.core.log.logger;

import com.callalin.core.log.constant.NXToyLogLevel;
import com.callalin.core.log.model.NXToyStackTraceInfo;

/**
 * Log lines meant for the platform's log collection; they go out only while sending is enabled.
 * No log server is part of this SDK's requests, so an enabled logger writes them to standard out.
 */
public class NXToyPlexLogger extends NXToyLogger {
    private volatile boolean enableSend = false;

    public void setEnableSend(boolean enableSend) {
        this.enableSend = enableSend;
    }

    @Override
    public void addLog(NXToyStackTraceInfo traceInfo, NXToyLogLevel level, String message, Object[] formatArgs) {
        if (!enableSend) {
            return;
        }
        System.out.println(level + " " + buildMessage(traceInfo, message, formatArgs));
    }
}
