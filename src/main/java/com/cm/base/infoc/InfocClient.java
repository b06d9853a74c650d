/*
 * Static entry point for a reporting client. init writes the host, common fields and type into the
 * ReportConfig singleton and gives ReportManager the application's base context. On the first call
 * with auto-posting enabled, it also registers one receiver for connectivity changes, locale
 * changes and an hourly alarm broadcast, then checks the cache. reportTable wraps values in a
 * ReportRecord and hands it to ReportManager.addPersistRecord unless the manager state is CLOSED.
 * Static fields hold settings that other classes read through getters, such as the pause-report
 * flag that ActivityTracker checks.
 */
package com.cm.base.infoc;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.cm.base.infoc.base.ActivityTracker;
import com.cm.base.infoc.base.ReportConfig;
import com.cm.base.infoc.base.ReportManager;
import com.cm.base.infoc.util.Logger;
import com.cm.base.infoc.util.ContextProvider;
import com.cm.base.infoc.util.ReportUtils;
import com.cm.base.infoc.model.ReportLevel;
import com.cm.base.infoc.model.FlushCallback;
import com.cm.base.infoc.model.ReportRecord;
import com.cm.base.infoc.model.ReportState;

/**
 * Kinfoc客户端接口
 */
public class InfocClient {
    private static String version = "3.0.1";
    private static String onResumeEvent = "sdk_onResume";
    private static String onPauseEvent = "sdk_onPause";
    private static String userId = null;

    private static int reportType = 7;
    private static int sessionTimeout = 30;
    /**
     * Set to false by init when no flush callback is given; ActivityTracker reads it on every
     * pause to decide whether to write a table "86" record.
     */
    private static boolean reportOnPause = true;
    private static ReportLevel logLevel = ReportLevel.All;
    private static FlushCallback flushCallback = null;

    public static String getVersion() {
        return version;
    }


    /**
     * 设置debug模式
     */
    public static void setDebug(boolean debug) {
        Logger.debug = debug;
    }

    /**
     * Merges para into the common values held by ReportConfig, and a null para is ignored. init
     * replaces that map with its own common argument, so only values added after init remain in
     * effect.
     */
    public static void addCommonValues(Context context, ContentValues para) {
        if (para == null) {
            return;
        }
        ReportConfig.getInstance().commonValues.putAll(para);
    }

    /**
     * The auto-post setup below runs only while manager.handler is null, so a second call does not
     * register the receivers or the alarm again. The ActivityTracker at the end, however, is
     * registered on every call.
     */
    public static void init(Application context, String hostname, ContentValues common, int type, FlushCallback callback) {
        if (callback == null) {
            reportOnPause = false;
        } else {
            flushCallback = callback;
        }
        ReportConfig config = ReportConfig.getInstance();
        config.hostname = hostname;
        config.commonValues = common;
        config.type = type;
        config.initialized = true;
        ReportManager manager = ReportManager.getInstance();
        // The base context is stored, not the Application itself, and it is used below for the
        // handler, the receivers and the alarm.
        manager.context = context.getBaseContext();
        ContextProvider.setContext(context.getBaseContext());
        // 初始化自动上报：网络、语言变化及定时广播
        if (manager.context != null && manager.handler == null && manager.autoPostEnabled) {
            // The handler is assigned before the try block, so even if setup fails, later init
            // calls skip this block and do not retry it.
            manager.handler = new Handler(manager.context.getMainLooper());
            try {
                Logger.log("initAutoPoster");
                IntentFilter connectivityFilter = new IntentFilter();
                connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // The same receiver is registered three times with separate filters, so it gets
                // all three actions.
                manager.context.registerReceiver(manager.receiver, connectivityFilter);
                IntentFilter localeFilter = new IntentFilter();
                localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
                manager.context.registerReceiver(manager.receiver, localeFilter);
                IntentFilter timerFilter = new IntentFilter();
                timerFilter.addAction("com.cm.base.infoc.kinfoc.ActivityTimer");
                manager.context.registerReceiver(manager.receiver, timerFilter);
                Intent timerIntent = new Intent();
                timerIntent.setAction("com.cm.base.infoc.kinfoc.ActivityTimer");
                // The PendingIntent carries the same custom action as the timer filter registered
                // just above, so each alarm firing reaches manager.receiver. Request code and
                // flags are both 0.
                PendingIntent broadcast = PendingIntent.getBroadcast(manager.context, 0, timerIntent, 0);
                AlarmManager alarmManager = (AlarmManager) manager.context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    // First fires 12000 ms from now, then repeats every hour.
                    alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 12000L, AlarmManager.INTERVAL_HOUR, broadcast);
                }
                manager.checkCache();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        // 注册Activity栈管理
        context.registerActivityLifecycleCallbacks(new ActivityTracker());
    }


    /**
     * immediately selects record type 4 and otherwise type 1. For example, reportTable("t", v,
     * true) queues a record with type 4 and table "t". The values object is stored as passed, not
     * copied.
     */
    public static void reportTable(String tableName, ContentValues values, boolean immediately) {
        ReportManager manager = ReportManager.getInstance();
        // A CLOSED state drops the record without queuing it; any other state lets it through.
        if (manager.state == ReportState.CLOSED) {
            Logger.log("上报被关闭");
            return;
        }
        Logger.log("上报数据：tableName:" + tableName);
        ReportRecord record = new ReportRecord();
        if (immediately) {
            record.type = 4;
        } else {
            record.type = 1;
        }
        record.values = values;
        record.tableName = tableName;
        manager.addPersistRecord(record);
    }

    @Deprecated
    public static void reportTable(String tableName, String kvlist, boolean immediately) {
        // The key-value string is turned into ContentValues by ReportUtils.parseValues before
        // delegating to the ContentValues overload.
        ContentValues values = ReportUtils.parseValues(kvlist);
        reportTable(tableName, values, immediately);
    }

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static ReportLevel getLogLevel() {
        return logLevel;
    }

    public static int getReportType() {
        return reportType;
    }

    public static int getSessionTimeout() {
        return sessionTimeout;
    }


    public static ReportState getReportState() {
        return ReportManager.getInstance().state;
    }


    public static void setReportState(Context context, ReportState state) {
        Logger.log("setReportState:" + state.toString());
        // Setting the state it already has returns after the first log line. A new state affects
        // later reportTable calls, which check it for CLOSED.
        if (state == ReportManager.getInstance().state) {
            return;
        }
        ReportManager.getInstance().state = state;
        Logger.log("KinfocClient 开关状态：" + state.toString());
    }

    public static FlushCallback getFlushCallback() {
        return flushCallback;
    }

    public static boolean getReportOnPause() {
        return reportOnPause;
    }

    public static boolean getDebug() {
        return Logger.debug;
    }

}
