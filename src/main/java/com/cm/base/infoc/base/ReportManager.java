/*
 * Caches report lines in a local SQLite table and uploads them in one POST per flush, with all
 * cache work running as tasks on a single queue consumer. addPersistRecord builds the line at call
 * time and queues its insert, while postTask and the broadcast receiver queue a flush. Because
 * tasks run in order, a flush sends every row inserted by earlier tasks. A flush posts all rows as
 * newline-separated lines and deletes them only on HTTP 200. It then calls the caller's listener
 * and the global FlushCallback. checkCache runs on the calling thread and schedules MyJobService
 * while rows remain.
 */
package com.cm.base.infoc.base;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.cm.base.infoc.InfocClient;
import com.cm.base.infoc.callback.FlushListener;
import com.cm.base.infoc.model.FlushCallback;
import com.cm.base.infoc.model.ReportRecord;
import com.cm.base.infoc.model.ReportState;
import com.cm.base.infoc.util.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 上报管理：记录先存入本地缓存，再由同一个消费线程按顺序上报到 http://hostname/ ，
 * 每行一条记录。收集服务器返回 200 后才从缓存中删除。
 */
public final class ReportManager {
    private static final ReportManager instance = new ReportManager();
    private static final String TABLE = "report";
    /**
     * Fixed id, so scheduling again replaces the pending job instead of adding a second one.
     */
    private static final int JOB_ID = 1;

    /**
     * Used to open the cache database and to reach JobScheduler in checkCache.
     */
    public Context context;
    public Handler handler;
    public boolean autoPostEnabled = true;
    public ReportState state = ReportState.OPEN;
    public long resumeTime;
    public long pauseTime;
    /**
     * Read into each line when the record is queued, not when it is sent; a null id is written as
     * the text null.
     */
    public String sessionId;
    // 网络、语言变化及定时广播：每次都上报缓存
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Logger.log("receiver:" + intent.getAction());
            // No per-call listener here; the global FlushCallback still runs after the flush.
            postTask(null);
        }
    };
    /**
     * Single consumer running tasks in enqueue order, which is what lets a later flush see all
     * earlier inserts.
     */
    private final ReportQueue<Runnable> queue;

    private ReportManager() {
        ReportQueue.ConsumerHolder<Runnable> holder = new ReportQueue.ConsumerHolder<Runnable>();
        holder.consumer = new ReportQueue.ItemConsumer<Runnable>() {
            @Override
            public void consume(Runnable task) {
                // An exception from one task is logged here rather than escaping consume.
                try {
                    task.run();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        };
        queue = holder.build();
    }

    public static ReportManager getInstance() {
        return instance;
    }

    /**
     * Stores the record with the common values and session id of now; type 4 is sent right after.
     */
    public void addPersistRecord(ReportRecord record) {
        final ContentValues row = new ContentValues();
        // Built before queuing, so later changes to common values or sessionId do not alter this
        // line.
        row.put("line", toLine(record));
        final boolean immediately = record.type == 4;
        queue.enqueue(new Runnable() {
            @Override
            public void run() {
                try (SQLiteDatabase db = openCache()) {
                    db.insert(TABLE, null, row);
                }
                // Runs on the same consumer right after the insert, so this row goes out in one
                // POST together with every older cached row.
                if (immediately) {
                    flush(null);
                }
            }
        });
    }

    /**
     * Flushes the cache after every record queued before, then tells the listener.
     */
    public void postTask(final FlushListener listener) {
        queue.enqueue(new Runnable() {
            @Override
            public void run() {
                flush(listener);
            }
        });
    }

    /**
     * Counts rows on the calling thread and schedules nothing when the table is empty; for
     * example, one row left after a 500 reply gives count 1 and a job needing any network.
     */
    public void checkCache() {
        long count;
        try (SQLiteDatabase db = openCache()) {
            count = DatabaseUtils.queryNumEntries(db, TABLE);
        }
        Logger.log("缓存记录数:" + count);
        if (count > 0) {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, MyJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
        }
    }

    /**
     * post's exceptions are caught so that both listeners always run, whether the upload
     * succeeded, failed or found nothing to send.
     */
    private void flush(FlushListener listener) {
        try {
            post();
        } catch (Exception e) {
            Logger.logException(e);
        }
        if (listener != null) {
            listener.onFlush();
        }
        FlushCallback callback = InfocClient.getFlushCallback();
        if (callback != null) {
            callback.onFlush();
        }
    }

    private void post() throws Exception {
        // Rows are read in ascending _id order, so lines are sent in insertion order.
        try (SQLiteDatabase db = openCache();
             Cursor cursor = db.query(TABLE, new String[]{"_id", "line"}, null, null, null, null, "_id")) {
            StringBuilder body = new StringBuilder();
            // -1 marks an empty table, because AUTOINCREMENT ids start at 1.
            long lastId = -1;
            while (cursor.moveToNext()) {
                lastId = cursor.getLong(0);
                body.append(cursor.getString(1)).append('\n');
            }
            if (lastId < 0) {
                // Empty cache: no request is made, though flush still notifies the listeners.
                return;
            }
            HttpURLConnection connection = (HttpURLConnection)
                    new URL("http://" + ReportConfig.getInstance().hostname + "/").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            Logger.log("上报结果:" + code);
            if (code == HttpURLConnection.HTTP_OK) {
                // Example: rows 1 to 3 were sent, so rows with _id <= 3 are removed. Any other
                // status keeps them all, and the next flush resends them along with newer rows.
                db.delete(TABLE, "_id <= ?", new String[]{String.valueOf(lastId)});
            }
        }
    }

    private SQLiteDatabase openCache() {
        // A new helper is made on every call, and callers close the returned database. The table
        // is created the first time infoc_cache.db is opened, and onUpgrade does nothing.
        return new SQLiteOpenHelper(context, "infoc_cache.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    private String toLine(ReportRecord record) {
        // Example: table now, values a=1, common app=demo and session s1 give
        // table=now&a=1&app=demo&session_id=s1.
        StringBuilder line = new StringBuilder("table=").append(record.tableName);
        append(line, record.values);
        append(line, ReportConfig.getInstance().commonValues);
        return line.append("&session_id=").append(sessionId).toString();
    }

    /**
     * A null set adds nothing; each entry becomes &key=value in keySet order, with the value read
     * through getAsString.
     */
    private static void append(StringBuilder line, ContentValues values) {
        if (values == null) {
            return;
        }
        for (String key : values.keySet()) {
            line.append('&').append(key).append('=').append(values.getAsString(key));
        }
    }
}
