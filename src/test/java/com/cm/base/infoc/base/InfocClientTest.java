/*
 * Robolectric tests that drive InfocClient end to end, with a local MockWebServer acting as the
 * collector. setUp calls init with the server's host:port, a common value app=demo and a callback
 * that releases a semaphore after each flush. Each test makes reports and reads the resulting POST
 * bodies through nextPost, parsing lines with ReportUtils.parseValues. tearDown queues one last
 * flush and waits for it, relying on queue order so earlier test work finishes before the server
 * stops. ReportManager is a singleton shared by all tests.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.cm.base.infoc.InfocClient;
import com.cm.base.infoc.model.ReportState;
import com.cm.base.infoc.util.Logger;
import com.cm.base.infoc.util.ReportUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InfocClientTest {
    private final MockWebServer collector = new MockWebServer();
    private final Semaphore flushed = new Semaphore(0);
    /**
     * Volatile because the test thread writes it and the server's dispatcher thread reads it.
     */
    private volatile int status = 200;
    private Application app;

    @Before
    public void setUp() throws Exception {
        collector.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request gets the current status, so a test can switch between success and
                // failure mid-run.
                return new MockResponse().setResponseCode(status);
            }
        });
        collector.start();
        app = RuntimeEnvironment.getApplication();
        // Each test has a new Application: let init register on it again.
        ReportManager.getInstance().handler = null;
        ContentValues common = new ContentValues();
        common.put("app", "demo");
        InfocClient.init(app, collector.getHostName() + ":" + collector.getPort(), common, 1, flushed::release);
    }

    @After
    public void tearDown() throws Exception {
        CountDownLatch idle = new CountDownLatch(1);
        // postTask runs after every earlier queued task, so once the latch opens, the test's
        // inserts and flushes are done.
        ReportManager.getInstance().postTask(idle::countDown);
        assertTrue(idle.await(20, TimeUnit.SECONDS));
        collector.shutdown();
    }

    private String[] nextPost() throws InterruptedException {
        // Waits up to 20 seconds; null means no POST arrived.
        RecordedRequest request = collector.takeRequest(20, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        // split drops the empty string after the final newline, so two records give exactly two
        // lines.
        return request.getBody().readUtf8().split("\n");
    }

    @Test
    public void storedRecordsGoOutWithTheImmediateOneAndCommonValues() throws Exception {
        ContentValues extra = new ContentValues();
        extra.put("ver", "2");
        InfocClient.addCommonValues(app, extra);
        // Set before reporting so toLine stamps s1 on the lines.
        ReportManager.getInstance().sessionId = "s1";
        // The false report only waits in the cache; the true one triggers a flush that sends both
        // rows in insertion order.
        InfocClient.reportTable("later", new ContentValues(), false);
        ContentValues values = new ContentValues();
        values.put("a", "1");
        InfocClient.reportTable("now", values, true);

        String[] lines = nextPost();
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("table=later&"));
        ContentValues report = ReportUtils.parseValues(lines[1]);
        assertEquals("now", report.get("table"));
        assertEquals("1", report.get("a"));
        assertEquals("demo", report.get("app"));
        assertEquals("2", report.get("ver"));
        assertEquals("s1", report.get("session_id"));
        // The flush callback also fires, after the upload.
        assertTrue(flushed.tryAcquire(20, TimeUnit.SECONDS));
    }

    @Test
    public void kvListIsParsedSkippingPairsWithoutEquals() throws Exception {
        // bad has no '=', so parseValues skips it.
        InfocClient.reportTable("kv", "k1=v1&bad&k2=v2", true);
        ContentValues report = ReportUtils.parseValues(nextPost()[0]);
        assertEquals("v1", report.get("k1"));
        assertEquals("v2", report.get("k2"));
        assertFalse(report.containsKey("bad"));
    }

    @Test
    public void closedStateDropsReportsUntilOpenedAgain() throws Exception {
        InfocClient.setReportState(app, ReportState.CLOSED);
        InfocClient.reportTable("dropped", new ContentValues(), true);
        InfocClient.setReportState(app, ReportState.OPEN);
        InfocClient.reportTable("kept", new ContentValues(), true);
        // Only one POST is read and its first line is kept, so the report made while CLOSED never
        // reached the cache.
        assertEquals("kept", ReportUtils.parseValues(nextPost()[0]).get("table"));
    }

    @Test
    public void networkLocaleAndHourlyAlarmEachFlushTheCache() throws Exception {
        for (String action : new String[]{"android.net.conn.CONNECTIVITY_CHANGE", "android.intent.action.LOCALE_CHANGED"}) {
            InfocClient.reportTable(action, new ContentValues(), false);
            app.sendBroadcast(new Intent(action));
            // Idling the main looper delivers the broadcast, whose receiver queues a flush of the
            // waiting report.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(nextPost()[0].startsWith("table=" + action + "&"));
        }
        InfocClient.reportTable("timer", new ContentValues(), false);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // 3600000 ms is one hour; firing the alarm's PendingIntent must also flush the cache.
        assertEquals(3600000L, alarm.getIntervalMs());
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nextPost()[0].startsWith("table=timer&"));
    }

    @Test
    public void pauseReportsTable86AndLongGapStartsNewSession() throws Exception {
        ReportManager manager = ReportManager.getInstance();
        manager.pauseTime = 0;
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        String session = manager.sessionId;
        controller.pause();
        // Pausing reports table 86 with the resume and pause times, the activity name and the
        // current session.
        ContentValues report = ReportUtils.parseValues(nextPost()[0]);
        assertEquals("86", report.get("table"));
        assertEquals(String.valueOf(manager.resumeTime), report.get("resume_time"));
        assertEquals(String.valueOf(manager.pauseTime), report.get("pause_time"));
        assertEquals(controller.get().getLocalClassName(), report.get("activity_name"));
        assertEquals(session, report.get("session_id"));

        controller.resume();
        // A resume right after a pause keeps the session.
        assertEquals(session, manager.sessionId);
        controller.pause();
        // Moving the pause back 30001 ms makes the gap longer than 30 seconds, so the next resume
        // must start a new session.
        manager.pauseTime -= 30001;
        controller.resume();
        assertNotEquals(session, manager.sessionId);
    }

    @Test
    public void failedPostKeepsRecordsForTheScheduledJob() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        // A 500 reply keeps the row in the cache.
        status = 500;
        InfocClient.reportTable("job", new ContentValues(), true);
        nextPost();
        // The callback runs even though the upload failed.
        assertTrue(flushed.tryAcquire(20, TimeUnit.SECONDS));
        status = 200;
        // One row remains, so checkCache schedules job 1 needing any network.
        ReportManager.getInstance().checkCache();
        assertEquals(JobInfo.NETWORK_TYPE_ANY, scheduler.getAllPendingJobs().get(0).getNetworkType());

        MyJobService service = Robolectric.setupService(MyJobService.class);
        // true means the job goes on in the background; it must then upload the row, finish and
        // ask to be rescheduled.
        assertTrue(service.onStartJob(ReflectionHelpers.callConstructor(JobParameters.class)));
        assertTrue(nextPost()[0].startsWith("table=job&"));
        assertTrue(flushed.tryAcquire(20, TimeUnit.SECONDS));
        assertTrue(shadowOf(service).getIsJobFinished());
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
    }

    @Test
    public void setDebugTurnsLoggerOutputOnAndOff() {
        InfocClient.setDebug(true);
        assertTrue(InfocClient.getDebug());
        Logger.log("on");
        // Only the message logged while debug was on may appear.
        InfocClient.setDebug(false);
        Logger.log("off");
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("infoc")) {
            messages.add(item.msg);
        }
        assertEquals(Collections.singletonList("on"), messages);
    }

    @Test
    public void queueKeepsOrderAndIgnoresNull() throws Exception {
        List<Integer> consumed = Collections.synchronizedList(new ArrayList<Integer>());
        ReportQueue.ConsumerHolder<Integer> holder = new ReportQueue.ConsumerHolder<>();
        holder.consumer = consumed::add;
        ReportQueue<Integer> queue = holder.build();
        queue.enqueue(1);
        // The null item must be skipped without stopping the consumer.
        queue.enqueue(null);
        queue.enqueue(2);
        // Polls up to 200 times at 50 ms, about 10 seconds, for the last item.
        for (int i = 0; i < 200 && !consumed.contains(2); i++) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList(1, 2), consumed);
    }
}
