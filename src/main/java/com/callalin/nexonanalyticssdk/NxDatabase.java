/*
 * Stores analytics log records and summary counters in a local SQLite database reached through one
 * shared instance that create() builds and getInstance() returns. Each log row points by log_key
 * to a log_common_info row holding a base time, and the row's passing_time is added to that base
 * when a batch is loaded. A write batch runs insertBaseTime, then getLatestLogKey to learn the new
 * key, then insertLog for each entry. A read batch runs loadNxLogInfo, which fills shared buffers
 * that getBulkLog, getLogIds and getBulkNxLogType then drain, before deleteLog removes the sent
 * rows. Summary rows record one event each, and popSummaryInfo tallies them by type and clears
 * them in one transaction.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The constructor is private, so the only way to get an instance is create() followed by
 * getInstance().
 */
class NxDatabase extends SQLiteOpenHelper{
    interface JournalMode{
        String OFF = "OFF";
        String PERSIST = "PERSIST";
        String TRUNCATE = "TRUNCATE";
        String WAL = "WAL";
    }

    interface SyncLevel{
        int OFF = 0;
        int NORMAL = 1;
        int FULL = 2;
        int EXTRA = 3;
    }

    /**
     * This flag is stored in is_nxlog_type. Only rows marked IS_NXLOG add their type to
     * loadedNxLogType, and only those rows count in insertBulkSummaryInfo.
     */
    public static final int IS_NOT_NXLOG = 0;
    public static final int IS_NXLOG = 1;

    public static final String DATABASE_NAME = "nxlog";
    /**
     * Version 2 adds the log_type and is_nxlog_type columns and the two summary tables, and
     * onUpgrade brings version 1 files up to it.
     */
    private static final int DATABASE_VERSION = 2;

    //Columns keyword
    static private final String TABLE_NAME_LOG = "log";
    static private final String COLUMN_CONTENTS = "contents";
    static private final String COLUMN_PASSINGTIME = "passing_time";
    static private final String COLUMN_LOGID = "log_id";
    static private final String COLUMN_TIMESYNC = "time_sync";
    static private final String COLUMN_BASETIME = "base_time";
    static private final String COLUMN_LOG_KEY = "log_key";
    static private final String COLUMN_LOG_TYPE = "log_type";
    static private final String COLUMN_IS_NXLOG_TYPE = "is_nxlog_type";

    static private final String TABLE_NAME_LOG_COMMON_INFO = "log_common_info";

    //Summary table keyword
    static private final String TABLE_NAME_SUMMARY_INFO = "summary_info";
    static private final String COLUMN_SUMMARY_TYPE = "summary_type";
    static private final String TABLE_NAME_SUMMARY_SUB_INFO = "summary_sub_info";
    static private final String COLUMN_SUMMARY_BEGIN_TIME = "summary_begin_time";

    //PRAGMA Query
    private final String QUERY_PRAGMA_SYNC = "PRAGMA synchronous=";
    private final String QUERY_PRAGMA_JOURNAL = "PRAGMA journal_mode=";

    /**
     * log_id autoincrements, so ordering by it gives insertion order, which loads and the
     * over-limit delete depend on.
     */
    private final String QUERY_CREATE_LOG_TABLE = "CREATE TABLE log(log_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
             COLUMN_CONTENTS + " TEXT, "+ COLUMN_PASSINGTIME + " INTEGER, "+ COLUMN_LOG_KEY+" INTEGER, " +
             COLUMN_LOG_TYPE + " TEXT, " + COLUMN_IS_NXLOG_TYPE + " INTEGER, "+
             //set foreign key
            "FOREIGN KEY(" + COLUMN_LOG_KEY + ") REFERENCES " + TABLE_NAME_LOG_COMMON_INFO + " (" + COLUMN_LOG_KEY + "));";

    /**
     * time_sync stays 0 until updateBaseTimeAndTimeSync sets it for a key.
     */
    private final String QUERY_CREATE_LOG_COMMON_INFO_TABLE = "CREATE TABLE log_common_info" +
            "(log_key INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_BASETIME + " INTEGER, "
            + COLUMN_TIMESYNC + " INTEGER DEFAULT 0" + ")";

    /**
     * There is no key here, so repeated rows are how events are counted, and popSummaryInfo turns
     * them into per-type totals.
     */
    private final String QUERY_CREATE_SUMMARY_INFO_TABLE = "CREATE TABLE " + TABLE_NAME_SUMMARY_INFO +"(" +
        COLUMN_LOG_TYPE +" TEXT, "+ COLUMN_SUMMARY_TYPE + " INTEGER " + ");" ;

    /**
     * Only the row with rowid 1 is ever read or updated.
     */
    private final String QUERY_CREATE_SUMMARY_SUB_INFO_TABLE = "CREATE TABLE " + TABLE_NAME_SUMMARY_SUB_INFO +"(" +
            COLUMN_SUMMARY_BEGIN_TIME + " INTEGER " + ");" ;

    private final String QUERY_SELECT_SUMMARY_INFO = "SELECT " + COLUMN_LOG_TYPE + ", " + COLUMN_SUMMARY_TYPE + " FROM " + TABLE_NAME_SUMMARY_INFO;

    private final String QUERY_INSERT_SUMMARY_INFO = "INSERT INTO " + TABLE_NAME_SUMMARY_INFO + " "+
            "( " + COLUMN_LOG_TYPE + ", " +  COLUMN_SUMMARY_TYPE + " ) VALUES ( ?, ? )";

    private final String QUERY_INSERT_BULK_SUMMARY_INFO = "INSERT INTO " + TABLE_NAME_SUMMARY_INFO + " VALUES " +
            "%s" + ";";


    /**
     * Keys autoincrement, so the smallest remaining key is the oldest batch still stored.
     */
    private final String QUERY_SELECT_LOG_KEY = "SELECT " + COLUMN_LOG_KEY + " FROM " +TABLE_NAME_LOG_COMMON_INFO+
            " " + "ORDER BY " + COLUMN_LOG_KEY + " ASC LIMIT 1" + ";";

    private final String QUERY_SELECT_SUMMARY_BEGIN_TIME = "SELECT " + COLUMN_SUMMARY_BEGIN_TIME + " FROM " + TABLE_NAME_SUMMARY_SUB_INFO+
            " " + "WHERE ROWID = 1";

    // only allowed single row
    private final String QUERY_INSERT_SUMMARY_BEGIN_TIME = "INSERT INTO " + TABLE_NAME_SUMMARY_SUB_INFO + " "+
            "( " + COLUMN_SUMMARY_BEGIN_TIME + " ) VALUES ( %d )";

    private final String QUERY_UPDATE_SUMMARY_BEGIN_TIME = "UPDATE " + TABLE_NAME_SUMMARY_SUB_INFO + " "+
            "SET "+ COLUMN_SUMMARY_BEGIN_TIME + " = %d WHERE rowid = 1";
    private final String QUERY_DELETE_SUMMARY_INFO = "DELETE FROM " + TABLE_NAME_SUMMARY_INFO;
    private final String QUERY_SELECT_COUNT = "SELECT COUNT(" + COLUMN_LOGID + ") FROM " + TABLE_NAME_LOG;
    private final String QUERY_INSERT_COMMON_BASE_TIME_VALUE = "INSERT INTO " + TABLE_NAME_LOG_COMMON_INFO +
            " ( " + COLUMN_BASETIME+ ") VALUES ( %d );";
    private final String QUERY_SELECT_LAST_INSERT_ROWID = "SELECT LAST_INSERT_ROWID();";
    private final String QUERY_INSERT_LOG = "INSERT INTO " + TABLE_NAME_LOG + " ( " + COLUMN_CONTENTS + ", " +
            COLUMN_PASSINGTIME + ", " + COLUMN_LOG_KEY +", " + COLUMN_LOG_TYPE + ", " + COLUMN_IS_NXLOG_TYPE +") VALUES " +
            "( ?, ?, ?, ?, ? );" ;
    /**
     * This fills the {id, type, flag} rows that selectLogToDelete returns, limited to the given
     * count.
     */
    private final String QUERY_SELECT_LOG_TO_DELETE = "SELECT " + COLUMN_LOGID + ", " + COLUMN_LOG_TYPE + ", " + COLUMN_IS_NXLOG_TYPE + " FROM " + TABLE_NAME_LOG +
            " " + "LIMIT %d;";
    /**
     * The join brings in base_time and time_sync for each log row. It is filtered to one log_key
     * and ordered by log_id, so a batch comes back oldest first, up to the given limit.
     */
    private final String QUERY_SELECT_LOG = "SELECT " +
            TABLE_NAME_LOG + "." + COLUMN_LOGID + ", " + TABLE_NAME_LOG + "." + COLUMN_CONTENTS + ", " +
            TABLE_NAME_LOG + "." + COLUMN_PASSINGTIME + ", " + TABLE_NAME_LOG + "." + COLUMN_LOG_TYPE +", " +
                TABLE_NAME_LOG + "." + COLUMN_IS_NXLOG_TYPE + ", " +
            TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_BASETIME + ", " + TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_TIMESYNC
            + " FROM " + TABLE_NAME_LOG +
            " INNER JOIN " + TABLE_NAME_LOG_COMMON_INFO + " ON " + TABLE_NAME_LOG + "." +COLUMN_LOG_KEY+" = " +
            TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_LOG_KEY + " " + "WHERE " +
            TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_LOG_KEY + " = %d" + " " + "ORDER BY " +
            "" + TABLE_NAME_LOG + "." + COLUMN_LOGID + " ASC LIMIT %d ;";

    private final String QUERY_SELECT_BASETIME = "SELECT " + COLUMN_BASETIME + " FROM " + TABLE_NAME_LOG_COMMON_INFO +
                                                 " " + "WHERE " + COLUMN_LOG_KEY + " = %d ";

    private final String QUERY_UPDATE_BASETIME_TIMESYNC = "UPDATE " + TABLE_NAME_LOG_COMMON_INFO + " " + "SET " +
            COLUMN_BASETIME + " = %d"+  ", " + COLUMN_TIMESYNC+ " = %d " + " WHERE " + COLUMN_LOG_KEY + " = %d;";

    /**
     * This is only the clause text, because SQLiteDatabase.delete adds the WHERE keyword itself.
     */
    private final String QUERY_DELETE_LOG_COMMON_WHERE_LOG_KEY = COLUMN_LOG_KEY + " = %d";
    private final String QUERY_SELECT_MAX_LOGID = "SELECT MAX(" + COLUMN_LOGID + ") FROM " + TABLE_NAME_LOG + ";";
    /**
     * With the newest rows first, OFFSET skips that many and LIMIT takes the next ones. For
     * example, LIMIT 100 OFFSET 1000 selects the rows ranked 1001 to 1100 from the newest.
     */
    private final String QUERY_DELETE_LOG_OVER_LIMIT_STORE = COLUMN_LOGID + " IN " + "( SELECT " + COLUMN_LOGID+" FROM "+TABLE_NAME_LOG+" ORDER BY " + COLUMN_LOGID +
            " DESC LIMIT %d OFFSET %d" + " );";
    /**
     * %s must be a non-empty list of ids separated by commas, or the IN clause is not valid SQL.
     */
    private final String QUERY_DELETE_BULK_LOG_IN_LOGID = COLUMN_LOGID +" IN " + "( %s );";


    private final String QUERY_DELETE_LOG_WHERE_SELECTED_LOGID = COLUMN_LOGID + " IN " + "( %s )";

    private static NxDatabase database;
    /**
     * Returns null with a warning until create() has run, so callers must check the result.
     */
    static NxDatabase getInstance(){
        if(database == null){
            NxLogcat.w("You must create Nxdatabase!");
            return null;
        }
        return database;
    }

    /**
     * Each call replaces the earlier instance. The file itself opens only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public static void create(Context context){
        database = new NxDatabase(context);
    }


    // reused buffers for building the id list and the bulk log payload
    private StringBuilder logIdListBuilder = new StringBuilder(2048);
    /**
     * loadNxLogInfo fills these two buffers, and getBulkLog and getLogIds read and clear them, so
     * one batch must be drained before the next load.
     */
    private StringBuilder logContentBuilder = new StringBuilder(40960);


    /**
     * This holds the value set through setStorageLimitCount; the value 0 is never stored.
     */
    private int storageLimitCount = 1000;
    /**
     * Holds the types of IS_NXLOG rows in the last non-empty batch. The next such load clears it.
     */
    private ArrayList<String> loadedNxLogType = new ArrayList<>();
    private NxDatabase(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * log_common_info is created first so the log table's foreign key names a table that exists. A
     * failure is only logged, which can leave some tables missing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try{
            db.execSQL(QUERY_CREATE_LOG_COMMON_INFO_TABLE);
            db.execSQL(QUERY_CREATE_LOG_TABLE);
            db.execSQL(QUERY_CREATE_SUMMARY_INFO_TABLE);
            db.execSQL(QUERY_CREATE_SUMMARY_SUB_INFO_TABLE);
        }catch (SQLException se){
            NxLogcat.e("NxDatabase onCreate : " + se.getMessage());
        }
    }


    @Override
    public void onConfigure(SQLiteDatabase db){
        setDatabaseMode(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If summary_info already exists, the columns are taken as already added and the method
        // returns early, so ALTER TABLE does not hit a duplicate column.
        if(oldVersion < 2){
            Cursor data = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name ='" + TABLE_NAME_SUMMARY_INFO+"'", null);
            if(data.moveToFirst()){
                String result = data.getString(0);
                if(result != null && result.equals(TABLE_NAME_SUMMARY_INFO)){
                    data.close();
                    return;
                }
            }
            data.close();
            String QueryAlterLog = "ALTER TABLE " + TABLE_NAME_LOG + " ADD COLUMN " + COLUMN_LOG_TYPE + " TEXT ";
            String QueryAlterLog2 = "ALTER TABLE " + TABLE_NAME_LOG + " ADD COLUMN " + COLUMN_IS_NXLOG_TYPE + " INTEGER ";
            db.execSQL(QueryAlterLog);
            db.execSQL(QueryAlterLog2);
            db.execSQL(QUERY_CREATE_SUMMARY_INFO_TABLE);
            db.execSQL(QUERY_CREATE_SUMMARY_SUB_INFO_TABLE);
        }

    }

    /**
     * A value of 0 is ignored and the previous limit stays; negative values are still stored.
     */
    public void setStorageLimitCount(int storageLimitCount){
        if(storageLimitCount == 0) return;
        this.storageLimitCount = storageLimitCount;
    }

    public int getStorageLimitCount(){
        return this.storageLimitCount;
    }


    /**
     * Turns off both the rollback journal and syncing, which trades crash durability for write
     * speed on every connection.
     */
    public void setDatabaseMode(SQLiteDatabase db){
        setJournalMode(db, JournalMode.OFF);
        setSynchronous(db, SyncLevel.OFF);
    }

    public void setJournalMode(SQLiteDatabase db, String mode){
        // The mode is joined into the SQL text, and the cursor is stepped once before it is
        // closed.
        Cursor cursor = db.rawQuery(QUERY_PRAGMA_JOURNAL + mode, null);
        cursor.moveToNext();
        NxLogcat.i("Database journal mode : " + mode);
        cursor.close();
    }

    public void setSynchronous(SQLiteDatabase db, int level){
        // An out-of-range level is still sent to SQLite after the warning.
        if(level > SyncLevel.EXTRA || level < SyncLevel.OFF) NxLogcat.w("Sqlite Sync level Out of range.");
        Cursor cursor = db.rawQuery(QUERY_PRAGMA_SYNC + level, null);
        cursor.moveToNext();
        NxLogcat.i("Sqlite Sync level : " + level);
        cursor.close();
    }

    /**
     * Each call adds a new common-info row, and its key is read right afterward with
     * getLatestLogKey.
     */
    public void insertBaseTime(long value){
        SQLiteDatabase db = this.getWritableDatabase();

        String QueryInsertBase = String.format(QUERY_INSERT_COMMON_BASE_TIME_VALUE, value);
        try{
            db.execSQL(QueryInsertBase);
        }catch(SQLException se){
            NxLogcat.e("insertBaseTime : " + se.getMessage());
        }
    }

    /**
     * All three values are formatted into the SQL as integers, and the row is matched by logKey.
     */
    public void updateBaseTimeAndTimeSync(long baseTime, int timeSync, long logKey){
        SQLiteDatabase db = this.getWritableDatabase();

        String QueryUpdateBaseAndTimeSync = String.format(QUERY_UPDATE_BASETIME_TIMESYNC,
                baseTime, timeSync, logKey);

        try{
            db.execSQL(QueryUpdateBaseAndTimeSync);
        }catch(SQLException se){
            NxLogcat.e("updateBaseTimeAndTimeSync : " + se.getMessage());
        }


    }

    /**
     * A row for logKey must exist, because on an empty cursor getLong(0) throws instead of
     * returning a default.
     */
    public long getBaseTime(long logKey){
        SQLiteDatabase db = this.getReadableDatabase();

        String QuerySelectBaseTime = String.format(QUERY_SELECT_BASETIME, logKey);

        Cursor data = db.rawQuery(QuerySelectBaseTime, null);
        try{
            data.moveToFirst();
            return data.getLong(0);
        }finally {
            data.close();
        }
    }

    /**
     * LAST_INSERT_ROWID gives the rowid of the latest insert on this connection from any table.
     * Call it right after insertBaseTime and before any insertLog, or it returns a log_id instead
     * of a log_key.
     */
    public long getLatestLogKey(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor data = db.rawQuery(QUERY_SELECT_LAST_INSERT_ROWID, null);
        try{
            data.moveToFirst();
            return data.getLong(0);
        }finally {
            data.close();
        }

    }

    /**
     * Values are bound as parameters. String.valueOf turns a null content or type into the text
     * "null".
     */
    public synchronized void insertLog(String logContent, long logKey, long passingTime, String logType, boolean isNxlog){
        SQLiteDatabase db = this.getWritableDatabase();

        int isNxlogVal = isNxlog ? IS_NXLOG : IS_NOT_NXLOG;
        Object[] insertArgs = new Object[]{String.valueOf(logContent), passingTime, logKey, String.valueOf(logType), isNxlogVal};
        try{
            db.execSQL(QUERY_INSERT_LOG, insertArgs);
        }catch (SQLException se){
            NxLogcat.e("insertLog : " + se.getMessage());
        }
    }

    /**
     * Returns 0 when the table is empty, and the key is read with getInt, so it is narrowed to
     * int.
     */
    public long getOldestLogKey(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor data = db.rawQuery(QUERY_SELECT_LOG_KEY, null);
        try{
            data.moveToFirst();
            if(data.isAfterLast()) return 0;
            return data.getInt(0);
        }finally {
            data.close();
        }
    }

    /**
     * Counts the log rows for every log_key together.
     */
    public int getLogCount(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor data = db.rawQuery(QUERY_SELECT_COUNT, null);
        data.moveToFirst();
        int cnt = data.getInt(0);
        data.close();
        return cnt;
    }

    /**
     * Example: two rows under key 5 with base_time 1000 and passing times 5 and 7 pass 1005 and
     * 1007 to NxUtils.completeLog. This leaves content like "[a,b ]", ids "1,2 " and returns 2.
     */
    public int loadNxLogInfo(long lastPostLogKey, int postLimit){
        SQLiteDatabase db = this.getReadableDatabase();

        String QuerySelectSendLogInfo = String.format(QUERY_SELECT_LOG, lastPostLogKey, postLimit);

        Cursor data = db.rawQuery(QuerySelectSendLogInfo, null);
        // The count is taken before reading. A count of 0 returns early, leaving the buffers and
        // loadedNxLogType as they were.
        int loadedLogCount = data.getCount();
        try{

            data.moveToFirst();

            if(loadedLogCount == 0)
                return 0;

            // Only the id buffer and type list are reset here. The content buffer is cleared by
            // getBulkLog, so it must run between loads or the new "[" is appended to old text.
            loadedNxLogType.clear();
            logIdListBuilder.setLength(0);

            long logId, passingTime, baseTime = 0;
            int timeSync;
            String logContent, logType;
            logContentBuilder.append("[");
            while(!data.isAfterLast()){
                logId = data.getLong(0);
                logContent = data.getString(1);
                passingTime = data.getLong(2);
                logType = data.getString(3);
                int isNxlogType = data.getInt(4);
                baseTime = data.getLong(5);
                timeSync = data.getInt(6);
                int startIndex = logContentBuilder.length();
                logContentBuilder.append(logContent);
                // completeLog gets the start index of this entry and the absolute time base_time +
                // passing_time, and its return value becomes the builder.
                logContentBuilder = NxUtils.completeLog(logContentBuilder ,startIndex, baseTime + passingTime, timeSync);
                logContentBuilder.append(",");
                logIdListBuilder.append(logId + ",");
                if(isNxlogType == IS_NXLOG){
                    loadedNxLogType.add(logType);
                }

                data.moveToNext();
            }
            //replace trailing (,) with white space
            logIdListBuilder.setCharAt(logIdListBuilder.length()-1, ' ');
            // The trailing comma is overwritten with a space rather than removed, so "1,2,"
            // becomes "1,2 ", which still fits the IN ( %s ) delete clauses.
            logContentBuilder.setCharAt(logContentBuilder.length()-1, ' ');
            logContentBuilder.append("]");
        }finally {
            data.close();
        }
        return loadedLogCount;
    }

    /**
     * Clears the buffer after copying it, so a second call before the next load returns an empty
     * string.
     */
    public String getBulkLog(){
        String response = logContentBuilder.toString();
        logContentBuilder.setLength(0);
        return  response;
    }

    /**
     * Returns the live list, not a copy, so the next non-empty load changes what the caller holds.
     */
    public List<String> getBulkNxLogType(){
        return loadedNxLogType;
    }

    /**
     * The result, for example "1,2 ", is in the form deleteLog(String) expects.
     */
    public String getLogIds(){
        String tempLogIds = logIdListBuilder.toString();
        logIdListBuilder.setLength(0);
        return  tempLogIds;
    }

    /**
     * Deletes only the common-info row. Returns true if a row was removed, and log rows that point
     * to the key are left alone.
     */
    public boolean deleteLogKey(long deleteCommonLogKey){
        SQLiteDatabase db = this.getWritableDatabase();

        NxLogcat.d("delete logKey Number : " + deleteCommonLogKey);

        String deleteWhere = String.format(QUERY_DELETE_LOG_COMMON_WHERE_LOG_KEY, deleteCommonLogKey);

        return db.delete(TABLE_NAME_LOG_COMMON_INFO, deleteWhere, null ) > 0;
    }


    /**
     * Expects selectLogToDelete rows with the id at index 0. The list must not be empty, because
     * setCharAt on an empty builder throws.
     */
    public long deleteLog(List<Object[]> logList){
        SQLiteDatabase db = this.getWritableDatabase();

        StringBuilder logIds = new StringBuilder();

        for(Object[] logInfo : logList){
            logIds.append(logInfo[0] + ",");
        }
        //remove last (,)
        logIds.setCharAt(logIds.length()-1, ' ');
        String deleteWhere = String.format(QUERY_DELETE_BULK_LOG_IN_LOGID, logIds.toString());

        return db.delete(TABLE_NAME_LOG, deleteWhere, null);
    }

    /**
     * logIds is put into the IN clause as given, so it must be ids separated by commas, such as
     * the output of getLogIds.
     */
    public long deleteLog(String logIds){
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteWhere = String.format(QUERY_DELETE_LOG_WHERE_SELECTED_LOGID, logIds);

        return db.delete(TABLE_NAME_LOG, deleteWhere, null);
    }

    /**
     * Each call adds one event row, and repeated calls are counted separately by popSummaryInfo.
     */
    public void insertSummaryInfo(String logType, int summaryType){
        SQLiteDatabase db = this.getWritableDatabase();
        try{
            db.execSQL(QUERY_INSERT_SUMMARY_INFO, new Object[]{String.valueOf(logType), summaryType});
        }catch (SQLException se){
            NxLogcat.e("insertSummaryInfo : " + se.getMessage());
        }
    }
    /*  Returns up to deleteCount rows as { log_id, log_type, is_nxlog_type }.
     */
    public List<Object[]> selectLogToDelete(int deleteCount){
        SQLiteDatabase db = this.getWritableDatabase();
        String query_select_log_to_delete = String.format(QUERY_SELECT_LOG_TO_DELETE, deleteCount);
        Cursor cursor = db.rawQuery(query_select_log_to_delete, null);
        List<Object[]> resultList = new ArrayList<>();
        try{
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                Object[] row = new Object[3];
                row[0] = cursor.getLong(0);
                row[1] = cursor.getString(1);
                row[2] = cursor.getInt(2);
                cursor.moveToNext();
                resultList.add(row);
            }
        }finally {
            cursor.close();
        }
        return resultList;
    }

    /**
     * Returns 0 when no begin time is stored, which lets the caller choose between
     * insertSummaryBeginTime and updateSummaryBeginTime.
     */
    public long getSummaryBeginTime(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(QUERY_SELECT_SUMMARY_BEGIN_TIME, null);
        try{
            cursor.moveToFirst();
            if(cursor.isAfterLast()) return 0;
            else {
                return cursor.getLong(0);
            }
        }finally {
            cursor.close();
        }
    }

    /**
     * Only rowid 1 is updated, so nothing changes until insertSummaryBeginTime has created that
     * row.
     */
    public void updateSummaryBeginTime(long currentTime){
        SQLiteDatabase db = this.getWritableDatabase();
        String queryUpdate = String.format(QUERY_UPDATE_SUMMARY_BEGIN_TIME, currentTime);
        try{
            db.execSQL(queryUpdate);
        }catch (SQLException se){
            NxLogcat.e("updateSummaryBeginTime : " + se.getMessage());
        }
    }

    /**
     * Every call adds a row, but only the first row (rowid 1) is ever read.
     */
    public void insertSummaryBeginTime(long currentTime){
        SQLiteDatabase db = this.getWritableDatabase();
        String queryInsert = String.format(QUERY_INSERT_SUMMARY_BEGIN_TIME, currentTime);
        try{
            db.execSQL(queryInsert);
        }catch (SQLException se){
            NxLogcat.e("insertSummaryBeginTime : " + se.getMessage());
        }
    }

    /**
     * Accepts either selectLogToDelete rows, where only IS_NXLOG rows are kept, or plain type
     * strings; any other element is stored as "null". For example, [{1,"A",1},{2,"B",0}] stores
     * one row for "A".
     */
    public <T> void insertBulkSummaryInfo(List<T> logList, int summaryType){

        if(logList.size() == 0) return;
        SQLiteDatabase db = this.getWritableDatabase();
        List<String> logTypes = new ArrayList<>();
        String logType;
        int cnt = 0;
        for(T logInfo : logList){
            if(logInfo instanceof Object[]){
                // rows from selectLogToDelete: only nxlog rows are counted
                logType = null;
                Object[] logInfoArr = (Object[]) logInfo;
                // The flag was boxed from getInt in selectLogToDelete, so the cast to Integer
                // matches it.
                if( ((Integer)logInfoArr[2]) != IS_NXLOG) continue;

                cnt++;
                logType = (String) logInfoArr[1];

            }else if(logInfo instanceof String){
                logType = (String) logInfo;
            }else{
                logType = null;
            }
            logTypes.add(String.valueOf(logType));
        }
        if(logTypes.isEmpty()) return;
        // All inserts share one transaction. An SQLException skips setTransactionSuccessful, so
        // endTransaction rolls back the whole batch.
        db.beginTransaction();
        try{
            for(String type : logTypes){
                db.execSQL(QUERY_INSERT_SUMMARY_INFO, new Object[]{type, summaryType});
            }
            db.setTransactionSuccessful();
        }catch (SQLException se){
            NxLogcat.e("insertBulkSummaryInfo : " + se.getMessage());
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Example: rows (A,sent), (A,sent) and (B,failed) give {"sent-messages":{A:2,total:2},
     * "failed-messages":{B:1,total:1}}. Returns null when the table is empty. Rows with an unknown
     * summary type are not counted but are still deleted.
     */
    public Map<String, Object> popSummaryInfo(){

        Map<String, Object> summary = new HashMap<>();
        Map<String, Object> summaryFailed = new HashMap<>();
        Map<String, Object> summaryRequested = new HashMap<>();
        Map<String, Object> summarySent = new HashMap<>();
        Map<String, Object> summaryDeleted = new HashMap<>();

        int failedCount = 0;
        int requestedCount = 0;
        int sendCount = 0;
        int deleteCount = 0;

        int summaryType; String logType;

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        Cursor cursor = db.rawQuery(QUERY_SELECT_SUMMARY_INFO, null);
        try{
            cursor.moveToFirst();
            if(cursor.isAfterLast()) return null;
            while(!cursor.isAfterLast()){
                logType = cursor.getString(0);
                summaryType = cursor.getInt(1);

                switch (summaryType){
                    case NxLogSummaryInfos.VALUE_SUMMARY_REQUESTED :
                        summaryRequested.put(logType,
                                (summaryRequested.containsKey(logType)? (int)summaryRequested.get(logType) : 0) + 1);
                        requestedCount++;
                        break;
                    case NxLogSummaryInfos.VALUE_SUMMARY_FAILED :
                        summaryFailed.put(logType,
                                (summaryFailed.containsKey(logType)? (int)summaryFailed.get(logType) : 0) + 1);
                        failedCount++;
                        break;
                    case NxLogSummaryInfos.VALUE_SUMMARY_SENT :
                        summarySent.put(logType,
                                (summarySent.containsKey(logType)? (int)summarySent.get(logType) : 0) + 1);
                        sendCount++;
                        break;
                    case NxLogSummaryInfos.VALUE_SUMMARY_DELETED :
                        summaryDeleted.put(logType,
                                (summaryDeleted.containsKey(logType)? (int)summaryDeleted.get(logType) : 0) + 1);
                        deleteCount++;
                        break;
                }
                cursor.moveToNext();
            }
            // The delete runs in the same transaction as the read, so rows added on this
            // connection in between cannot be deleted without being counted.
            db.execSQL(QUERY_DELETE_SUMMARY_INFO);

        }catch (SQLException se){
            NxLogcat.e("popSummaryInfo : " + se.getMessage());
        }finally {
            cursor.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        // "total" shares a map with the type keys, so a log type named "total" would be
        // overwritten by the sum.
        if(!summaryFailed.isEmpty()){
            summaryFailed.put("total", failedCount);
            summary.put("failed-messages", summaryFailed);
        }
        if(!summaryRequested.isEmpty()){
            summaryRequested.put("total", requestedCount);
            summary.put("requested-messages", summaryRequested);
        }
        if(!summarySent.isEmpty()){
            summarySent.put("total", sendCount);
            summary.put("sent-messages", summarySent);
        }
        if(!summaryDeleted.isEmpty()){
            summaryDeleted.put("total", deleteCount);
            summary.put("deleted-messages", summaryDeleted);
        }
        return summary;
    }
}
