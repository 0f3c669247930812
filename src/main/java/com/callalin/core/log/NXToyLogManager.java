/*
 * Fans each log call out to a set of loggers kept in a singleton. The set holds at most one logger
 * per class. The Plex logger is registered at construction and is always present, and a logcat
 * logger is added later only through setupLogcatLogger. Each log call captures the caller's stack
 * trace once and passes the same info to every logger.
 */
package com.callalin.core.log;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import com.callalin.core.log.constant.NXToyLogLevel;
import com.callalin.core.log.logger.NXToyLogcatLogger;
import com.callalin.core.log.logger.NXToyLogger;
import com.callalin.core.log.logger.NXToyPlexLogger;
import com.callalin.core.log.model.NXToyStackTraceInfo;
import com.callalin.core.log.util.NXToyLogUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NXToyLogManager {
    /**
     * Keyed by logger class, so a second put for the same class replaces the first. The concurrent
     * map lets setupLogcatLogger add an entry while another thread is iterating in log().
     */
    private final Map<Class<? extends NXToyLogger>, NXToyLogger> loggers = new ConcurrentHashMap<>();

    private NXToyLogManager() {
        loggers.put(NXToyPlexLogger.class, new NXToyPlexLogger());
    }

    public void log(NXToyLogLevel level, String message, Object... formatArgs) {
        // The trace is taken here, once, so every logger reports the same caller location.
        NXToyStackTraceInfo traceInfo = NXToyLogUtil.extractStackTrace();

        for (Class<? extends NXToyLogger> key : loggers.keySet()) {
            NXToyLogger logger = loggers.get(key);
            // Iteration over a ConcurrentHashMap is weakly consistent; this skips a key whose
            // value is gone by the time get runs.
            if (logger == null) {
                continue;
            }

            logger.addLog(traceInfo, level, message, formatArgs);
        }
    }

    public void setEnableSendServer(final boolean isSend) {
        // The cast is safe because the map is keyed by class and the constructor stores an
        // NXToyPlexLogger under this key.
        final NXToyPlexLogger plexLogger = (NXToyPlexLogger) loggers.get(NXToyPlexLogger.class);
        if (plexLogger == null) {
            return;
        }

        plexLogger.setEnableSend(isSend);
    }

    // The logcat logger is only enabled when a marker file exists on external storage.
    public void setupLogcatLogger(Context context) {
        // Below API 19 (KITKAT) the logcat logger is never added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;

        // Without the storage read permission the marker file cannot be checked, so the method
        // returns without adding a logger.
        if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return;

        String filePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "NexonPlay";
        String fileName = filePath + File.separator + "ldfjwoj";

        File file = new File(fileName);
        if (!file.exists()) return;

        // This check keeps repeated calls from replacing an existing logcat logger with a new
        // instance.
        if (loggers.get(NXToyLogcatLogger.class) != null) return;

        loggers.put(NXToyLogcatLogger.class, new NXToyLogcatLogger());
    }

    private static class Singleton {
        private static final NXToyLogManager instance = new NXToyLogManager();
    }

    public static NXToyLogManager getInstance() {
        return Singleton.instance;
    }
}
