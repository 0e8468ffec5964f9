/*
 * Drives PingTask and TracertTask through the shared TransceiverManager queue, and also calls them
 * directly. It checks the result maps the tasks fill and that each task is reported exactly once.
 * A report is recognized by the task's event_id appearing in a log line under the tag
 * TdmReportService, so reportsOf needs executeTask to have filled event_id first. Because the
 * manager is a singleton, one worker thread serves every test in the run. PingTask's private
 * parser is reached through reflection.
 */
package com.tencent.gcloud.transceivertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.gcloud.transceivertool.command.DetectNet.PingTask;
import com.tencent.gcloud.transceivertool.command.DetectNet.TracertTask;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

// Ping and trace tasks queued on TransceiverManager as a caller does, with real ping runs on loopback;
// each report is read from the TDM stand-in's log.
@RunWith(RobolectricTestRunner.class)
public class TransceiverManagerTest {
    @Before
    public void init() {
        // On the singleton, only the first call starts the worker; later calls just replace the
        // context.
        TransceiverManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private static HashMap<String, String> data(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        // Arguments alternate key and value: data("host", "h", "count", "3") gives {host=h,
        // count=3}. An odd count throws at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static int reportsOf(TNetCommandTask task) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TdmReportService")) {
            // Matches the id anywhere in a message; if event_id was never set, get returns null
            // and contains throws NullPointerException.
            if (item.msg.contains(task.result.get("event_id"))) {
                count++;
            }
        }
        return count;
    }

    private static Map<String, String> queueAndAwaitReport(TNetCommandTask task) throws InterruptedException {
        TransceiverManager.getInstance().addTaskList(-1, task);
        // Checks every 100 ms for up to 600 rounds, so a queued task has about 60 seconds to be
        // reported before the assertion below fails.
        for (int i = 0; i < 600 && reportsOf(task) == 0; i++) {
            Thread.sleep(100);
        }
        // Exactly one, so a task reported twice also fails here.
        assertEquals(1, reportsOf(task));
        return task.result;
    }

    @Test
    public void pingReportsLoopbackStatistics() throws Exception {
        // Three pings to loopback all come back, so sent and received are both "3.0" and the loss
        // is "0.0"; counts are reported as float text.
        Map<String, String> result = queueAndAwaitReport(
                new PingTask("ping", 1, "ping", data("type", "ping", "host", "127.0.0.1", "count", "3")));
        assertEquals("127.0.0.1", result.get("server_addr"));
        assertEquals("4", result.get("client_iptype"));
        assertEquals("3.0", result.get("send_pkg"));
        assertEquals("3.0", result.get("rece_pkg"));
        assertEquals("0.0", result.get("pkg_loss_rate"));
        assertTrue(Integer.parseInt(result.get("ttl")) > 0);
        for (String rtt : new String[]{"min_rtt", "avg_rtt", "max_rtt"}) {
            assertTrue(rtt, Float.parseFloat(result.get(rtt)) >= 0);
        }
        assertEquals("0", result.get("event_code"));

        // "v6" with "::1" sends the ping over IPv6, and client_iptype becomes "6".
        Map<String, String> v6 = queueAndAwaitReport(
                new PingTask("ping", 2, "ping", data("type", "ping", "host", "::1", "count", "2", "v4v6", "v6")));
        // The address is compared as an InetAddress, because IPv6 loopback text can appear as
        // "0:0:0:0:0:0:0:1" as well as "::1".
        InetAddress server = InetAddress.getByName(v6.get("server_addr"));
        assertTrue(server instanceof Inet6Address && server.isLoopbackAddress());
        assertEquals("6", v6.get("client_iptype"));
        assertEquals("2.0", v6.get("rece_pkg"));
    }

    @Test
    public void traceProbesUpToMaxHops() throws Exception {
        Map<String, String> result = queueAndAwaitReport(new TracertTask("tracert", 3, "tracert",
                data("type", "tracert", "host", "127.0.0.1", "maxHops", "1", "count", "2")));
        assertTrue(result.get("trace_info"), result.get("trace_info").matches("1 127\\.0\\.0\\.1 [0-9.]+ [0-9.]+;"));
        assertEquals("0", result.get("event_code"));
    }

    @Test
    public void emptyHostFailsAndIsReportedOnce() {
        // Run directly on the test thread rather than queued, so the checks need no waiting.
        for (TNetCommandTask task : new TNetCommandTask[]{
                new PingTask("ping", 4, "ping", data("type", "ping", "host", "")),
                new TracertTask("tracert", 5, "tracert", data("type", "tracert", "host", ""))}) {
            task.executeTask();
            assertEquals(TaskStatus.FAILED.getKey(), task.status);
            assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey(), task.errorCode);
            task.reportResult();
            // The second call must not log a second report.
            task.reportResult();
            assertEquals(1, reportsOf(task));
        }
    }

    @Test
    public void outOfRangeParamsTakeTheDefaults() {
        // count 0 and size 65 are rejected and replaced by the defaults 10 and 32; the missing
        // duration and v4v6 get 20 and "all".
        PingTask ping = new PingTask("ping", 6, "ping", data("type", "ping", "host", "h", "count", "0", "size", "65"));
        assertTrue(ping.checkParamValid());
        assertEquals("10", ping.data.get("count"));
        assertEquals("32", ping.data.get("size"));
        assertEquals("20", ping.data.get("duration"));
        assertEquals("all", ping.data.get("v4v6"));

        // maxHops 33 falls back to 30 and method 0 to 1; a task without a "type" entry fails the
        // check even though it has a host.
        TracertTask trace = new TracertTask("tracert", 7, "tracert",
                data("type", "tracert", "host", "h", "maxHops", "33", "method", "0"));
        assertTrue(trace.checkParamValid());
        assertEquals("30", trace.data.get("maxHops"));
        assertEquals("1", trace.data.get("method"));
        assertFalse(new TracertTask("tracert", 8, "tracert", data("host", "h")).checkParamValid());
    }

    @Test
    public void taskRunTooOftenIsDiscarded() {
        PingTask task = new PingTask("ping", 9, "ping", data("type", "ping", "host", "127.0.0.1"));
        // A task already run MAX_EXECUTE_COUNT (3) times is discarded by its next executeTask
        // instead of running.
        task.executeCount = ConfigConsts.MAX_EXECUTE_COUNT;
        task.executeTask();
        assertEquals(TaskStatus.DISCARD.getKey(), task.status);
        assertEquals(ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey(), task.errorCode);
    }

    // PingTask's own parser (private) on ping's printed statistics
    @SuppressWarnings("unchecked")
    private static Map<String, String> parseStatistics(String counts) throws Exception {
        // getDeclaredMethod with the exact parameter type finds the private method, and
        // setAccessible allows the call.
        Method parse = PingTask.class.getDeclaredMethod("parseDetailFromPing", String.class);
        parse.setAccessible(true);
        // The text imitates ping's summary: a header line naming the target, then the counts line
        // under test.
        return (Map<String, String>) parse.invoke(new PingTask("ping", 10, "ping", data()),
                "--- 10.0.0.9 ping statistics ---\n" + counts + "\n");
    }

    @Test
    public void lossComesFromTransmittedAndReceivedCounts() throws Exception {
        // Loss follows the counts: (5 - 4) / 5 = 20%, formatted as "20.0".
        Map<String, String> partial = parseStatistics("5 packets transmitted, 4 received, 20% packet loss, time 805ms");
        assertEquals("5.0", partial.get("send_pkg"));
        assertEquals("4.0", partial.get("rece_pkg"));
        assertEquals("20.0", partial.get("pkg_loss_rate"));

        // No replies at all: (4 - 0) / 4 gives "100.0".
        Map<String, String> full = parseStatistics("4 packets transmitted, 0 received, 100% packet loss, time 3063ms");
        assertEquals("4.0", full.get("send_pkg"));
        assertEquals("0.0", full.get("rece_pkg"));
        assertEquals("100.0", full.get("pkg_loss_rate"));
    }
}
