/*
 * Records app analytics events (session start and end, page views, purchases, errors, custom and
 * timed events, user and device info) as rows in a local SQLite table named event_logs. Uploads
 * them gzipped to a server when a new session starts. A single shared instance holds the session
 * state. onStartSession must run first, because it creates the database helper that every write
 * uses, and most recording methods do nothing until a session has started. onEndSession does not
 * close the session at once: a main-thread Handler writes the END row only after the continue
 * interval, so a quick restart resumes the same session. Uploaded rows are deleted only after the
 * server reports success.
 */
package com.talvetro.analysis;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Package-private singleton. Callers reach it through getInstance, and its constructor installs a
 * process-wide crash handler.
 */
class SkyNetInternal {

    /** 默认会话延续间隔 */
    private static final long DEFAULT_SESSION_INTERVAL = 10000;
    /** 默认记录位置信息 */
    private static final boolean DEFAULT_REPORT_LOCATION = true;
    /** 默认捕获程序崩溃信息 */
    private static final boolean DEFAULT_CAPTURE_UNCAUGHT_EXCEPTION = true;
    /** 默认记录自定义事件 */
    private static final boolean DEFAULT_LOG_ENABLED = true;
    /** 默认不开启https */
    private static final boolean DEFAULT_USE_HTTPS = false;

    private static final String LOG_TAG = "SkyNetInternal";

    /**
     * Created lazily by getInstance. After that, every caller shares this one instance and its
     * session state.
     */
    private static SkyNetInternal sInstance;

    /**
     * The first call creates the instance under the class lock, and that also installs the crash
     * handler. Later calls return the same object without locking.
     */
    public static SkyNetInternal getInstance() {

        if (sInstance == null) {
            synchronized (SkyNetInternal.class) {
                if (sInstance == null) {
                    sInstance = new SkyNetInternal();
                }
            }
        }

        return sInstance;
    }

    private SkyNetInternal() {

        // Saved before it is replaced, so that the new handler can pass each crash on to it.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

        // The handler records one exception row per crash for the current session, then always
        // passes the crash on to the saved handler in its finally block.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {

                try {
                    if (!mCaptureUncaughtExceptionEnabled) {
                        return;
                    }

                    // A crash can come before any session call, so mSession is created here if
                    // needed rather than read as null.
                    checkSession();

                    if (!mSession.started) {
                        Log.w(LOG_TAG, "session not started, ignore uncaught exception");
                        return;
                    }

                    // Crash rows share the per-session limit of 20 errors with onError.
                    if (mSession.currErrorsCount >= Session.MAX_ERRORS) {
                        return;
                    }

                    HashMap<String, Object> params = new HashMap<String, Object>();

                    params.put("error_type", "uncaught exception");

                    StackTraceElement[] elements = ex.getStackTrace();
                    int len = elements.length;

                    StringBuilder builder = new StringBuilder(1024);

                    // Joins the stack frames with newlines and no trailing newline. For example,
                    // two frames give "frameA\nframeB".
                    for (int i = 0; i < len; i++) {
                        StackTraceElement e = elements[i];
                        builder.append(e.toString());

                        if (i != len - 1) {
                            builder.append("\n");
                        }
                    }

                    params.put("error_thread", "id=" + thread.getId() + ", name=" + thread.getName());
                    params.put("error_detail", builder.toString());

                    // The error count rises only when the insert succeeds, so failed writes do not
                    // use up the limit.
                    if (writeRecord(TAG_EXCEPTION, STATUS_SESSION_UNDEFINED, params)) {
                        mSession.currErrorsCount += 1;
                    }
                } finally {
                    // The handler that was there before still runs, so the crash ends the process.
                    if (previous != null) {
                        previous.uncaughtException(thread, ex);
                    }
                }

            }
        });

    }

    private Context mApplicationContext;

    /**
     * Milliseconds that onEndSession waits before writing END. A start within this gap continues
     * the session.
     */
    private long mSessionInterval = DEFAULT_SESSION_INTERVAL;
    private boolean mShouldReportLocation = DEFAULT_REPORT_LOCATION;
    private boolean mCaptureUncaughtExceptionEnabled = DEFAULT_CAPTURE_UNCAUGHT_EXCEPTION;
    private boolean mLogEnabled = DEFAULT_LOG_ENABLED;
    private boolean mUseHttps = DEFAULT_USE_HTTPS;

    private static final String TAG = "SkyNetInternal";

    private static final String TAG_SESSION = "session";
    private static final String TAG_PAGE = "pageview";
    private static final String TAG_PURCHASED = "purchased";
    private static final String TAG_EXCEPTION = "exception";
    private static final String TAG_INFO = "info";
    private static final String TAG_EVENT = "event";
    private static final String TAG_DEVICE = "device";

    /**
     * Values of the _status column. Session rows use START and END, timed events reuse START and
     * END, and every other row uses UNDEFINED.
     */
    private static final int STATUS_SESSION_UNDEFINED = 0;
    private static final int STATUS_SESSION_START = 1;
    private static final int STATUS_SESSION_END = 2;

    /**
     * Upper bound on session END rows per upload batch. The rows of up to 500 whole sessions are
     * sent at once.
     */
    private static final int MAX_UPLOAD_RECORDS = 500;

    private DBHelper mDbHelper;
    private Session mSession;

    public String getServerUrl() {
        return null;
    }

    public String getSecureServerUrl() {
        return null;
    }

    public Context getApplicationConext() {
        return mApplicationContext;
    }

    /**
     * State of the current session. The end-session handler resets it after writing END; the
     * object itself is kept.
     */
    private static class Session {

        /**
         * Wall-clock time of the last onEndSession call. It is -1 when none is pending, which
         * makes the interval in onStartSession larger than any positive setting.
         */
        long lastEndCalledTime = -1;
        boolean started = false;

        int age;
        byte gender = -1;
        String userId;
        HashMap<String, String> categories = new HashMap<String, String>();

        int currEventsCount;
        int currErrorsCount;

        static final int MAX_CATEGORIES = 10;
        static final int MAX_EVENTS = 200;
        static final int MAX_ERRORS = 20;

    }

    /**
     * Bound to the main looper. Message 0 is the delayed session end that onEndSession schedules
     * and onStartSession may cancel.
     */
    private Handler mEndSessionHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            // The END row is written first. The fields are then reset, so age, gender, user id and
            // categories set earlier do not carry over into the next session.
            writeRecord(TAG_SESSION, STATUS_SESSION_END, null);

            // 清空Session状态区相关统计数据
            mSession.age = 0;
            mSession.categories.clear();
            mSession.currEventsCount = 0;
            mSession.currErrorsCount = 0;
            mSession.gender = -1;
            mSession.lastEndCalledTime = -1;
            mSession.started = false;
            mSession.userId = null;

        }

    };

    /**
     * Writes a non-custom row. Because it passes false, setLogEnabled has no effect on these rows.
     */
    private boolean writeRecord(String tag, int status, HashMap<String, Object> params) {

        return writeRecord(tag, status, params, false);

    }

    /**
     * Synchronized, so inserts from the crash handler, the main thread and the upload thread do
     * not interleave. Returns true only if the insert produced a row id.
     */
    private synchronized boolean writeRecord(String tag, int status, HashMap<String, Object> params,
            boolean isNormalEvent) {

        // Only logEvent and endTimedEvent pass true, so setLogEnabled(false) drops custom events but
        // not sessions, pages, purchases, errors or info rows.
        if (isNormalEvent && (!mLogEnabled)) {
            return false;
        }

        // Any status outside 0..2 is stored as UNDEFINED. For example, 5 is stored as 0.
        if (status < STATUS_SESSION_UNDEFINED || status > STATUS_SESSION_END) {
            status = STATUS_SESSION_UNDEFINED;
        }

        ContentValues values = new ContentValues();
        values.put("_event", tag);
        values.put("_status", status);

        if (params != null) {
            // Params are stored as a JSON text column. A null map leaves _params NULL, and the
            // upload sends that as a JSON null.
            values.put("_params", new JSONObject(params).toString());
        }

        values.put("_created", System.currentTimeMillis());

        boolean success = false;

        // Any database failure, including a null mDbHelper before the first onStartSession, is
        // swallowed and reported only as false.
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            long id = db.insert("event_logs", null, values);

            success = (-1 != id);

        } catch (Exception e) {

        }

        return success;

    }

    /**
     * Removes every row up to and including endId. Rows inserted after the batch was read have
     * larger ids and stay queued.
     */
    private synchronized void deleteRecords(long endId) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete("event_logs", "_id <= ?", new String[] {
            String.valueOf(endId)
        });
    }

    /**
     * Without the network-state permission the state cannot be checked, so this returns true and
     * the upload is still attempted.
     */
    public boolean isNetworkEnable() {

        if (!ContextUtils.hasPermission(mApplicationContext, "android.permission.ACCESS_NETWORK_STATE")) {
            return true;
        }

        ConnectivityManager conMan = (ConnectivityManager) mApplicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Only the newest session row is checked. If it is not an END row, the last session never
     * closed and an END row is added. An empty table adds nothing.
     */
    private void checkLastRecord() {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT _status FROM event_logs WHERE _event = ? ORDER BY _id DESC LIMIT 1",
                new String[] {
                    TAG_SESSION
                });

        boolean insertEndSession = false;

        // LIMIT 1 gives at most one row. The break makes that explicit, and an empty result leaves
        // insertEndSession false.
        while (cursor.moveToNext()) {

            int status = cursor.getInt(cursor.getColumnIndex("_status"));

            if (status != STATUS_SESSION_END) {
                insertEndSession = true;
            }

            break;
        }

        cursor.close();

        if (insertEndSession) {
            try {
                writeRecord(TAG_SESSION, STATUS_SESSION_END, null);
                // 上次用户程序异常闪退，最后一条记录并非END_SESSION记录
                Log.w(LOG_TAG, "the process died unexceptedly last time");
            } catch (Exception e) {
                Log.e(LOG_TAG, "write end session failed: " + e.toString());
            }
        }

    }

    /**
     * Runs on a background thread started by onStartSession. It picks a cut-off id at a session
     * END row, so only rows of closed sessions are sent. It then streams each row as one JSON line
     * into a gzip buffer and hands the bytes to an upload request.
     */
    private void uploadRecordsToServer() {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long startTime = SystemClock.uptimeMillis();
        long endId = -1;

        ByteArrayOutputStream baos = null;
        boolean baosOpened = false;
        GZIPOutputStream gzipOut = null;
        boolean gzipOpened = false;
        Cursor cur = null;

        try {

            // Lists only session END rows. The last one chosen becomes the cut-off id for the
            // batch.
            Cursor cursor = db.rawQuery("SELECT _id FROM event_logs WHERE _event = ? AND _status = 2",
                    new String[] {
                        TAG_SESSION
                    });

            int column = cursor.getColumnIndex("_id");

            // 最多上传到第MAX_UPLOAD_RECORDS条会话结束记录为止
            while (cursor.moveToNext()) {
                long id = cursor.getLong(column);
                // Positions are zero-based. With 3 END rows whose ids are 7, 15 and 40, endId ends
                // as 40. With 600 END rows, the 501st row steps back and takes the id of the
                // 500th.
                if (cursor.getPosition() + 1 <= MAX_UPLOAD_RECORDS) {
                    endId = id;
                } else {
                    cursor.moveToPrevious();
                    endId = cursor.getLong(column);
                    break;
                }
            }

            cursor.close();

            // With no closed session yet, nothing is uploaded. Rows of the open session wait for a
            // later start.
            if (endId == -1) {
                return;
            }

            baos = new ByteArrayOutputStream(8096);
            baosOpened = true;
            gzipOut = new GZIPOutputStream(baos);
            gzipOpened = true;

            SQLiteDatabase db2 = mDbHelper.getWritableDatabase();
            // Reads every row up to the cut-off, in all event types, including info, device and
            // page rows from those sessions.
            cur = db2.rawQuery("SELECT * FROM event_logs WHERE _id <= " + String.valueOf(endId), null);

            column = cur.getColumnIndex("_id");
            int columnEvent = cur.getColumnIndex("_event");
            int columnStatus = cur.getColumnIndex("_status");
            int columnParams = cur.getColumnIndex("_params");
            int columnCreated = cur.getColumnIndex("_created");

            while (cur.moveToNext()) {

                String event = cur.getString(columnEvent);
                int status = cur.getInt(columnStatus);
                String params = cur.getString(columnParams);
                long created = cur.getLong(columnCreated);

                JSONStringer stringer = new JSONStringer();
                stringer.object();
                stringer.key("event");
                stringer.value(event);
                stringer.key("status");
                stringer.value(status);
                stringer.key("params");

                if (params == null) {
                    stringer.value(null);
                } else {

                    // Custom events store their parameters as a JSON string inside the JSON. They
                    // are parsed again here, so the server gets a nested object instead of an
                    // escaped string.
                    if (event.equals(TAG_EVENT)) {
                        JSONObject jo = new JSONObject(params);
                        String valueEventId = jo.getString("event_id");
                        // End-of-timed-event rows carry no "params" key, so this is null and the
                        // event's params go out as JSON null.
                        String valueParams = jo.optString("params", null);

                        JSONObject joParams = null;

                        if (valueParams != null) {
                            joParams = new JSONObject(valueParams);
                        }

                        JSONObject jObject = new JSONObject();
                        jObject.put("event_id", valueEventId);
                        jObject.put("params", joParams);

                        stringer.value(jObject);
                    } else {
                        JSONObject jo = new JSONObject(params);
                        stringer.value(jo);
                    }

                }

                stringer.key("created");
                // Created times are stored in milliseconds and sent in whole seconds. For example,
                // 5123 becomes 5.
                stringer.value(created / 1000);
                stringer.endObject();

                StringBuilder builder = new StringBuilder();
                builder.append(stringer.toString());
                builder.append("\n");

                // Each record is one line of JSON followed by a newline, all inside one gzip
                // stream that finish() closes.
                gzipOut.write(builder.toString().getBytes());
            }

            gzipOut.finish();

            cur.close();

            final long lastUploadedId = endId;

            final byte[] data = baos.toByteArray();

            // Captures the cut-off id and the finished bytes, so the callbacks still work after
            // this method returns.
            UploadFileRequest request = new UploadFileRequest() {

                @Override
                public void onSuccess(String responseString) {

                    // Deleting only on success leaves a failed batch in the table. The next
                    // session start sends it again.
                    deleteRecords(lastUploadedId);

                }

                @Override
                public void onFail(String response) {

                }

                @Override
                public String getPath() {
                    return "https://analytics.example/sessions/upload";
                }

                @Override
                public byte[] getUploadData() {
                    return data;
                }

                @Override
                public String getMIMEType() {
                    return "application/octet-stream";
                }
            };

            request.makeRequest();

        } catch (Exception e) {

        } finally {

            if (cur != null) {
                cur.close();
            }

            if (baosOpened) {
                try {
                    baos.close();
                } catch (IOException e) {

                }
            }

            if (gzipOpened) {
                try {
                    gzipOut.close();
                } catch (IOException e) {

                }
            }

        }

    }

    /**
     * Creates the database helper on the first call. A call within mSessionInterval of the last
     * onEndSession resumes that session. Otherwise it closes any leftover session, starts an
     * upload, writes START and device info, and then writes the user details that were set before
     * the session began.
     */
    void onStartSession(Context context, String apiKey) {

        mApplicationContext = context.getApplicationContext();

        if (mDbHelper == null) {
            mDbHelper = new DBHelper(context.getApplicationContext());
        }

        checkSession();

        long now = System.currentTimeMillis();
        // For example, with an interval of 10000, an end at 100000 and a start at 105000 give
        // 5000, so the pending END is cancelled and the session goes on.
        long interval = now - mSession.lastEndCalledTime;

        if (interval < mSessionInterval) {
            // 与上一次会话时间间隔不超过sessionInterval则认为是同一次调用
            mEndSessionHandler.removeMessages(0);
            return;
        }

        // After a sleep the END may still be queued (the looper's clock stops, the wall clock
        // doesn't): it runs now, so that it does not end the new session later.
        if (mEndSessionHandler.hasMessages(0)) {
            mEndSessionHandler.removeMessages(0);
            mEndSessionHandler.handleMessage(null);
        }

        // Runs before START is written, so a session that ended in a crash or a kill gets its END
        // row. Its rows then become uploadable.
        checkLastRecord();

        // The upload runs on its own thread and reads only rows up to an existing END row. The
        // START row written below is not in that batch.
        if (isNetworkEnable()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    uploadRecordsToServer();
                }
            }).start();
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("apk_key", apiKey);

        writeRecord(TAG_SESSION, STATUS_SESSION_START, params);

        // Set after the START row, so the device and info rows below, and later events, count as
        // part of this session.
        mSession.started = true;

        gatherDeviceInfo();

        params = new HashMap<String, Object>();

        // Age 0, gender -1 and a null user id mean the value was never set, so no info row is
        // written for them.
        if (mSession.age != 0) {
            params.put("age", mSession.age);
            writeRecord(TAG_INFO, STATUS_SESSION_UNDEFINED, params);
        }

        if (mSession.gender != -1) {
            params.clear();
            params.put("gender", mSession.gender);
            writeRecord(TAG_INFO, STATUS_SESSION_UNDEFINED, params);
        }

        if (mSession.userId != null) {
            params.clear();
            params.put("user_id", mSession.userId);
            writeRecord(TAG_INFO, STATUS_SESSION_UNDEFINED, params);
        }

        if (mSession.categories.size() > 0) {

            params.clear();

            // All categories go into one info row as a flat map of category id to value.
            HashMap<String, Object> temp = new HashMap<String, Object>(mSession.categories);
            writeRecord(TAG_INFO, STATUS_SESSION_UNDEFINED, temp);

        }

    }

    /**
     * Collects device, network, app version and language values through ContextUtils and Build.
     * The location entry is included only when location reporting is on. All of it is stored as
     * one device row per session start.
     */
    private void gatherDeviceInfo() {

        Context context = mDbHelper.getAppContext();

        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("device_id", ContextUtils.getDeviceId(context));
        params.put("device_model", Build.MODEL);
        params.put("device_os_version", Build.VERSION.RELEASE);
        params.put("device_resolution", ContextUtils.getResolutionAsString(context));
        params.put("cpu_model", ContextUtils.getCpuModel());
        params.put("ip", ContextUtils.getLocalIpAddress());
        params.put("network", ContextUtils.getNetWorkType(context));

        if (mShouldReportLocation) {
            params.put("location", ContextUtils.getLocationJson(context));
        }

        params.put("application_version", ContextUtils.getAppVersion(context));
        params.put("language", Locale.getDefault().getDisplayLanguage());

        writeRecord(TAG_DEVICE, STATUS_SESSION_UNDEFINED, params);

    }

    /**
     * Does nothing before a session has started. Repeated calls push the END back, so only the
     * last end within the interval counts.
     */
    void onEndSession() {

        checkSession();

        if (mSession.started) {
            mSession.lastEndCalledTime = System.currentTimeMillis();

            mEndSessionHandler.removeMessages(0);
            // Removing the pending message first keeps only one END scheduled at any time.
            mEndSessionHandler.sendEmptyMessageDelayed(0, mSessionInterval);
        }

    }

    void setContinueSessionMillis(long milliseconds) {
        // Zero or a negative value falls back to the 10000 ms default.
        mSessionInterval = milliseconds > 0 ? milliseconds : DEFAULT_SESSION_INTERVAL;
    }

    void setReportLocation(boolean isReportLocation) {
        mShouldReportLocation = isReportLocation;
    }

    void setCaptureUncaughtExceptions(boolean enabled) {
        mCaptureUncaughtExceptionEnabled = enabled;
    }

    void logEvent(String eventId) {
        logEvent(eventId, (Map<String, Object>) null);
    }

    /**
     * 自定义事件统计，传入eventId标识自定义事件，并可为该事件指定相应的参数来统计。
     *
     * @param eventId
     *            事件ID
     * @param isTimed
     *            是否需要统计时长
     */
    void logEvent(String eventId, boolean isTimed) {
        logEvent(eventId, null, isTimed);
    }

    /**
     * 自定义事件统计，传入eventId标识自定义事件，并可为该事件指定相应的参数来统计。
     *
     * @param eventId
     *            事件ID
     * @param parameters
     *            请根据实际需要自定义相关事件参数
     */
    void logEvent(String eventId, Map<String, Object> parameters) {
        logEvent(eventId, parameters, false);
    }

    /**
     * 自定义事件统计，传入eventId标识自定义事件，并可为该事件指定相应的参数来统计。
     *
     * @param eventId
     *            事件ID
     * @param parameters
     *            请根据实际需要自定义相关事件参数
     * @param isTimed
     *            是否需要统计时长
     */
    void logEvent(String eventId, Map<String, Object> parameters, boolean isTimed) {

        checkSession();

        // Empty event ids and events sent outside a session are dropped, with only a log warning.
        if (TextUtils.isEmpty(eventId) || !mSession.started) {
            Log.w(LOG_TAG, "session not started, ignore eventId " + eventId);
            return;
        }

        // Custom events, timed starts and timed ends share the limit of 200 per session.
        if (mSession.currEventsCount >= Session.MAX_EVENTS) {
            // 一次会话最多记录数量的自定义事件
            return;
        }

        // A null parameter map is stored as the JSON text "{}", never as a missing key.
        if (parameters == null) {
            parameters = new HashMap<String, Object>();
        }

        JSONObject jo = new JSONObject(parameters);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("event_id", eventId);
        params.put("params", jo.toString());

        // A timed event writes a START row here, and endTimedEvent writes the matching END row
        // with the same event id.
        if (isTimed) {
            if (writeRecord(TAG_EVENT, STATUS_SESSION_START, params, true)) {
                mSession.currEventsCount += 1;
            }
        } else {
            if (writeRecord(TAG_EVENT, STATUS_SESSION_UNDEFINED, params, true)) {
                mSession.currEventsCount += 1;
            }
        }

    }

    /**
     * 结束一个定时事件的时间统计，需要与{@link #logEvent(String, boolean)}匹配使用。
     *
     * @param eventId
     *            事件ID
     */
    void endTimedEvent(String eventId) {

        checkSession();

        if (TextUtils.isEmpty(eventId) || !mSession.started) {
            Log.w(LOG_TAG, "session not started, ignore eventId " + eventId);
            return;
        }

        if (mSession.currEventsCount >= Session.MAX_EVENTS) {
            // 一次会话最多记录数量的自定义事件
            return;
        }

        // Only the id is stored. The upload matches start and end rows by event id and status.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("event_id", eventId);

        // Passing true means setLogEnabled(false) also drops timed-event ends.
        if (writeRecord(TAG_EVENT, STATUS_SESSION_END, params, true)) {
            mSession.currEventsCount += 1;
        }

    }

    /**
     * 自定义异常事件统计
     *
     * @param errorId
     *            发生异常时，请自定义该处异常错误码
     * @param message
     *            异常信息，例如：“404 not found”
     * @param errorClass
     *            异常信息，例如：“java.lang.NullPointerException”
     */
    void onError(String errorId, String message, String errorClass) {

        checkSession();

        // The message and class may be null or empty. Only errorId is required.
        if (TextUtils.isEmpty(errorId) || !mSession.started) {
            Log.w(LOG_TAG, "session not started, ignore errorId " + errorId);
            return;
        }

        if (mSession.currErrorsCount >= Session.MAX_ERRORS) {
            // 一次会话最多记录数量的异常事件
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("error_id", errorId);
        params.put("message", message);
        params.put("error_class", errorClass);

        // Counts toward the same per-session error limit as captured crashes.
        if (writeRecord(TAG_EXCEPTION, STATUS_SESSION_UNDEFINED, params)) {
            mSession.currErrorsCount += 1;
        }

    }

    /**
     * 页面分析 。
     *
     * @param pageId
     *            页面标识
     */
    void onPageView(String pageId) {

        checkSession();

        if (TextUtils.isEmpty(pageId) || !mSession.started) {
            Log.w(LOG_TAG, "session not started, ignore pageId " + pageId);
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("page_id", pageId);

        writeRecord(TAG_PAGE, STATUS_SESSION_UNDEFINED, params);

    }

    /**
     * 充值/消费分析，玩家购买游戏中的物品时需要统计到该充值/消费事件内。
     *
     * @param productId
     *            商品ID，用于标识商品的唯一性
     * @param price
     *            商品价格
     */
    void onPurchased(String productId, float price) {

        // The two-argument form records an empty channel id, not null.
        onPurchased(productId, price, "");

    }

    /**
     * 充值/消费分析，玩家购买游戏中的物品时需要统计到该充值/消费事件内。
     *
     * @param productId
     *            商品ID，用于标识商品的唯一性
     * @param price
     *            商品价格
     * @param channelId
     *            渠道ID，用于标识商品的充值渠道
     */
    void onPurchased(String productId, float price, String channelId) {

        checkSession();

        if (TextUtils.isEmpty(productId) || !mSession.started) {
            Log.w(LOG_TAG, "session not started, ignore productId " + productId);
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("product_id", productId);
        params.put("price", price);
        params.put("channel_id", channelId);

        writeRecord(TAG_PURCHASED, STATUS_SESSION_UNDEFINED, params);

    }

    /**
     * 设置用户分群标识，用于分析不同群组的玩家行为。
     *
     * @param categoryId
     *            用户分群标识信息，例如：user_group
     * @param value
     *            用户分群信息，例如：充值玩家
     */
    void setCategory(String categoryId, String value) {

        checkSession();

        HashMap<String, String> categories = mSession.categories;

        String currentValue = categories.get(categoryId);
        // Goes on only for a new key while fewer than 10 are stored, or for a known key with a
        // different value. For example, with 10 keys a new key is dropped, while changing an
        // existing key's value still goes through.
        if (!(currentValue == null && categories.size() < Session.MAX_CATEGORIES) && !(currentValue != null && !currentValue.equals(value))) {
            // 要么重复设定value值，要么添加新key超过Session.MAX_CATEGORIES
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("category_id", categoryId);
        params.put("value", value);

        // Before a session starts, the value is only kept. onStartSession then writes all
        // categories together after START.
        if (mSession.started) {
            writeRecord(TAG_INFO, STATUS_SESSION_UNDEFINED, params);
        }

        categories.put(categoryId, value);

    }

    void setLogEnabled(boolean enabled) {
        mLogEnabled = enabled;
    }

    void setUseHttps(boolean useHttps) {
        mUseHttps = useHttps;
    }

    private void checkSession() {

        if (mSession == null) {
            mSession = new Session();
        }

    }

    void setUserID(String userId) {

        checkSession();

        if (mSession.started) {

            // During a session a null id is ignored and the stored id stays. Before a session, any
            // value, null included, replaces it.
            if (userId != null && !userId.equals(mSession.userId)) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("user_id", userId);
                writeRecord(TAG_INFO, STATUS_SESSION_UNDEFINED, params);

                mSession.userId = userId;
            }

        } else {

            mSession.userId = userId;

        }

    }

    void setAge(int age) {

        checkSession();

        if (mSession.started) {

            // An info row is written only on a change. Setting the same age again writes nothing.
            if (age != mSession.age) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("age", age);
                writeRecord(TAG_INFO, STATUS_SESSION_UNDEFINED, params);

                mSession.age = age;
            }

        } else {
            mSession.age = age;
        }

    }

    void setGender(byte gender) {

        checkSession();

        // 只接受0和1，其余一律视为未知(-1)
        if ((gender != 1) && (gender != 0)) {
            gender = -1;
        }

        // After the normalization above, any value other than 0 or 1 compares as -1. So, for
        // example, setting 2 when gender is unknown writes nothing.
        if (mSession.started) {

            if (gender != mSession.gender) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("gender", gender);
                writeRecord(TAG_INFO, STATUS_SESSION_UNDEFINED, params);

                mSession.gender = gender;
            }

        } else {
            mSession.gender = gender;
        }

    }

    /**
     * Fixed version string. Nothing else in this class reads it.
     */
    String getAgentVersion() {
        return "1.0";
    }

}
