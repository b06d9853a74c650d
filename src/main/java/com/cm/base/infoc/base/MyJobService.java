/*
 * A JobService that flushes cached reports from a background AsyncTask. onStartJob starts the task
 * and returns true, so the job counts as running until jobFinished is called. The task finishes
 * the job with a reschedule request when ReportManager has no context; otherwise it posts a flush
 * and finishes from the flush listener. onStopJob cancels the task and returns true, asking for
 * the job to run again.
 */
package com.cm.base.infoc.base;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;

import com.cm.base.infoc.callback.FlushListener;
import com.cm.base.infoc.util.Logger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {
    private FlushTask flushTask;

    @Override
    public boolean onStartJob(final JobParameters params) {
        Logger.log("onStartJob");
        flushTask = new FlushTask();
        flushTask.execute(params);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.log("onStopJob");
        if (flushTask != null) {
            flushTask.cancel(true);
        }
        //停止任务保留，下次重新执行
        return true;
    }

    final class FlushTask extends AsyncTask<JobParameters, Void, Void> {

        @Override
        protected Void doInBackground(final JobParameters... params) {
            if (ReportManager.getInstance().context == null) {
                Logger.error("初始化失败，关闭jobschedule");
                // There is no context to flush with, so the job ends at once and asks to be
                // rescheduled.
                jobFinished(params[0], true);
                return null;
            }
            Logger.log("jobschedule事件检查缓存数据");
            final ReportManager manager = ReportManager.getInstance();
            manager.postTask(new FlushListener() {
                @Override
                public void onFlush() {
                    Logger.log("jobschedule执行上报完成");
                    // On Android N and above, the job finishes with a reschedule request and
                    // checkCache runs again. Below N, it finishes without one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        jobFinished(params[0], true);
                        manager.checkCache();
                    } else {
                        jobFinished(params[0], false);
                    }
                }
            });
            return null;
        }
    }
}
