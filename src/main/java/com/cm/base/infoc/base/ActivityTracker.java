/*
 * Lifecycle callbacks that drive session tracking and pause reports through ReportManager. On
 * resume, it records the resume time and starts a new session id when more than 30000 ms have
 * passed since the last pause. On pause, it records the pause time, may persist a type 7 record to
 * table "86", and posts a flush task. The other callbacks do nothing.
 */
package com.cm.base.infoc.base;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;

import com.cm.base.infoc.InfocClient;
import com.cm.base.infoc.callback.FlushListener;
import com.cm.base.infoc.model.ReportRecord;
import com.cm.base.infoc.util.Logger;
import com.cm.base.infoc.util.ReportUtils;

/**
 * Activity栈管理
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private long lastPauseTime;

    @Override
    public final void onActivityResumed(Activity activity) {
        Logger.log(" onActivityResumed name:" + activity.getLocalClassName());
        ReportManager manager = ReportManager.getInstance();
        String activityName = activity.getLocalClassName();
        Logger.log("======== onResume name:" + activityName);
        manager.resumeTime = System.currentTimeMillis();
        // Pause at 100000 ms and resume at 131000 ms gives 31000 > 30000, so a new session id is
        // made; resuming at 120000 ms gives 20000 and keeps the session.
        if (manager.resumeTime - manager.pauseTime > 30000) {
            manager.sessionId = ReportUtils.newSessionId();
            Logger.log("setSessionid:" + manager.sessionId);
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        Logger.log(" onActivityPaused name:" + activity.getLocalClassName());
        lastPauseTime = System.currentTimeMillis();

        ReportManager manager = ReportManager.getInstance();
        String activityName = activity.getLocalClassName();
        Logger.log("======== onPause name:" + activityName);
        manager.pauseTime = System.currentTimeMillis();
        if (InfocClient.getReportOnPause()) {
            ContentValues onPauseValues = new ContentValues();
            // resume_time comes from the most recent resume, so each pause record pairs that
            // resume with this pause.
            onPauseValues.put("resume_time", manager.resumeTime);
            onPauseValues.put("pause_time", manager.pauseTime);
            onPauseValues.put("activity_name", activityName);
            ReportRecord record = new ReportRecord();
            record.type = 7;
            record.values = onPauseValues;
            record.tableName = "86";
            manager.addPersistRecord(record);
        }
        Logger.log("onPause 事件尝试检查缓存数据:" + activityName);
        // The listener is empty: the flush is started but nothing follows when it completes.
        manager.postTask(new FlushListener() {
            @Override
            public void onFlush() {
            }
        });
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }


    @Override
    public final void onActivityStopped(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }
}
