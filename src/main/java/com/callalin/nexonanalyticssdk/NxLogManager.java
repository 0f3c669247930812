/*
 * Turns incoming message maps into stored log records. initialize must run first. It takes the
 * context, game-client info, start uptime and state callback out of the message, then sets up the
 * database, network, shared log info and scheduler, records a base time and the latest log key,
 * and stores an "initialize" record. Each enqueue method records a summary count and stops when
 * the summary type is the failed value. Otherwise it rewrites the stage and error fields and hands
 * the message to enqueueCoreLog, which builds header and body through the shared NxLogCreator and
 * inserts the serialized text under the current log key.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.SystemClock;

import java.util.Map;

class NxLogManager {
    private NxDatabase database;
    private NxLogInfo logInfo;
    private NxScheduler scheduler;
    private NxLogCreator logCreator;

    void initialize_TEST(Map<String, Object> message) {
        Context context = (Context) message.get("context");
        // The config is removed so it stays out of the initialize record's body. The database file
        // is deleted so initialize rebuilds the database from empty.
        Map<String, Object> config = (Map<String, Object>)message.remove("configInfo");
        context.deleteDatabase("nxlog");

        initialize(message);
        scheduler.setUpConfigInfo_TEST(config);
    }

    void initialize(Map<String, Object> message) {
        NxLogcat.i("initialize Mode is handling ");
        // Values are removed, not just read, so that whatever is left in the message becomes the
        // body of the initialize record.
        Context context = (Context) message.remove("context");
        Map<String, Object> gameclientInfo = (Map<String, Object>) message.remove(NxLogInfo.KEY_GAMECLIENT_INFO);
        // The message must hold createUpTime as a Long, since the cast unboxes it to a primitive.
        long upTime = (long) message.remove(NxLogInfo.KEY_CREATE_UP_TIME);
        NxStateCallback stateCallback = (NxStateCallback) message.remove("NxStateCallback");

        NxDatabase.create(context);
        this.database = NxDatabase.getInstance();
        this.logInfo = NxLogInfo.getInstance();
        this.scheduler = new NxScheduler(context);

        NxNetwork nxNetwork = NxNetwork.getInstance();

        logCreator = new NxLogCreator(logInfo);

        nxNetwork.initialize();
        // Must precede enqueueCoreLog below, because it creates the sequence counter that the
        // header reads.
        logInfo.initialize(context, gameclientInfo);
        scheduler.setStateCallback(stateCallback);

        long baseTime = System.currentTimeMillis();
        database.insertBaseTime(baseTime);
        // The key is read after the base time is inserted. getCurrentTime later looks up the base
        // time by this same key.
        long initKey = database.getLatestLogKey();
        logInfo.setInitUpTime(upTime);
        logInfo.setCurrentLogKey(initKey);

        message.put("moduleVersion", NxLogInfo.VALUE_NEXON_ANALYTICS_SDK_VERSION);
        // The only call that passes isContinue false; every enqueue path passes true. Its time
        // comes from the current uptime, not from the message.
        enqueueCoreLog(SystemClock.uptimeMillis(), "initialize", message, false);

        scheduler.cancelAll();
        scheduler.startAll();
    }

    void enqueueStageLog(Map<String, Object> message) {
        int summary_type = (int)message.remove(NxLogSummaryInfos.KEY_SUMMARY_TYPE);
        database.insertSummaryInfo(NxLogInfo.KEY_STABILITY_TYPE, summary_type);
        // Failed messages are still counted in the summary, but they stop here and never become
        // log records.
        if (summary_type == NxLogSummaryInfos.VALUE_SUMMARY_FAILED) {
            return;
        }

        long upTime = (long) message.remove(NxLogInfo.KEY_CREATE_UP_TIME);
        int stage = (int) message.remove(NxLogInfo.KEY_STAGE_CODE);
        String comment = (String) message.remove(NxLogInfo.KEY_COMMENT);
        // The stage is removed and put back so the body holds it beside the previous stage and the
        // invalid error-code marker.
        message.put(NxLogInfo.KEY_STAGE_CODE, stage);
        message.put(NxLogInfo.KEY_PREV_STAGE_CODE, logInfo.getPrevStage());
        message.put(NxLogInfo.KEY_ERROR_CODE, NxLogInfo.VALUE_STAGE_INVALID_CODE);
        if (comment != null) {
            message.put(NxLogInfo.KEY_COMMENT, comment);
        }
        // Updated only after the message is filled, so this body carries the earlier stage, and
        // later error logs report this one.
        logInfo.setPrevStage(stage);

        enqueueCoreLog(upTime, NxLogInfo.KEY_STABILITY_TYPE, message, true);
    }

    void enqueueErrorLog(Map<String, Object> message){
        int summary_type = (int)message.remove(NxLogSummaryInfos.KEY_SUMMARY_TYPE);
        database.insertSummaryInfo(NxLogInfo.KEY_STABILITY_TYPE, summary_type);
        if (summary_type == NxLogSummaryInfos.VALUE_SUMMARY_FAILED) {
            return;
        }

        long upTime = (long) message.remove(NxLogInfo.KEY_CREATE_UP_TIME);
        int errorCode = (int) message.remove(NxLogInfo.KEY_ERROR_CODE);
        String comment = (String) message.remove(NxLogInfo.KEY_COMMENT);
        // Mirrors the stage path: stage is the last recorded stage, prevStage gets the invalid
        // marker, and the stored previous stage is left unchanged.
        message.put(NxLogInfo.KEY_STAGE_CODE, logInfo.getPrevStage());
        message.put(NxLogInfo.KEY_PREV_STAGE_CODE, NxLogInfo.VALUE_STAGE_INVALID_CODE);
        message.put(NxLogInfo.KEY_ERROR_CODE, errorCode);
        if (comment != null) {
            message.put(NxLogInfo.KEY_COMMENT, comment);
        }

        enqueueCoreLog(upTime, NxLogInfo.KEY_STABILITY_TYPE, message, true);
    }

    void enqueueLog(Map<String, Object> message) {
        String type = (String) message.remove(NxLogInfo.KEY_LOG_TYPE);
        int summaryType = (int)message.remove(NxLogSummaryInfos.KEY_SUMMARY_TYPE);
        database.insertSummaryInfo(type, summaryType);
        if (summaryType == NxLogSummaryInfos.VALUE_SUMMARY_FAILED) {
            return;
        }

        long upTime = (long) message.remove(NxLogInfo.KEY_CREATE_UP_TIME);

        // Funnel messages get the app and device fields merged in; both fill methods return the
        // same map they receive.
        if (type.equals(NxLogInfo.KEY_MOBILE_FUNNEL)) {
            NxSystemInfo systemInfo = NxSystemInfo.getInstance();
            message = systemInfo.fillDeviceInfo(systemInfo.fillAppInfo(message));
        }
        enqueueCoreLog(upTime, type, message, true);
    }

    private void enqueueCoreLog(long upTime, String type, Map<String, Object> message, boolean isContinue) {
        logCreator.createHeaderLog();
        logCreator.addBodyLog(type, message);

        long initUpTime = logInfo.getInitUpTime();
        // The stored time is relative to the initialization uptime: upTime 12,000 with initUpTime
        // 10,000 stores 2,000.
        long relativeTime = upTime - initUpTime;

        scheduler.executeLogSenderInOverCounter();
        database.insertLog(logCreator.toString(), logInfo.getCurrentLogKey(), relativeTime, type, isContinue);
    }

    void setUserInfo(Map<String, Object> message) {
        logInfo.setUserInfo(message);
    }

}
