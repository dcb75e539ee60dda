/*
 * Runs the config fetch, the short link fetch and the daily report against a local HTTP server on
 * port 80 that serves a temporary folder, and checks what each one loads or posts. The executor on
 * LogManager is replaced before the server starts, so anything scheduled runs at once on the
 * calling thread and its delay is recorded. Tests write the files the server answers from and read
 * back the report file it appends to. postedBy freezes the Joda clock at a chosen time of day and
 * compares the report before and after a run.
 */
package com.yy.ent.mobile.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.yy.ent.mobile.log.config.ConfigMonitorThread;
import com.yy.ent.mobile.log.config.ShortLinkCache;
import com.yy.ent.mobile.log.config.ShortLinkThread;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import logserver.LogServer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

/**
 * Remote config, short links and the daily report against the log server stand-in on port 80,
 * which stubs/hosts names for the servers' hosts.
 */
public class LogServerTest {

    /**
     * The server reads and writes this folder, and JUnit deletes it after the class.
     */
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * Delays in seconds that were passed to schedule, checked by the daily report test.
     */
    private static final List<Long> DELAYS = new ArrayList<>();

    private static HttpServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Logback starts the library here, as for any first logger.
        LoggerFactory.getLogger(LogServerTest.class);
        // The tasks that init scheduled stop; what report() schedules runs at once.
        LogManager.executorService.shutdown();
        LogManager.executorService.awaitTermination(10, TimeUnit.SECONDS);
        // Only this schedule overload is overridden: it runs the task on the caller's thread and
        // returns null instead of a future.
        LogManager.executorService = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
                DELAYS.add(unit.toSeconds(delay));
                command.run();
                return null;
            }
        };
        // The server picks files by the srvName query parameter, so test.c, test.s and test.report
        // belong to the service named test.
        server = LogServer.start(FOLDER.getRoot().toPath());
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    @Test
    public void configServerStrategiesGoIntoErrorManager() throws IOException {
        // One strategy line with six values and one line without '=', so exactly one entry is
        // added; its sixth value, 2, is the priority.
        write("test.c", "com.x.Remote.call=5,5,300,50,3,2\nnot a pair\n");
        // The size is taken before the refresh because errorManager is shared with the other
        // tests.
        int before = LogManager.errorManager.size();
        new ConfigMonitorThread().refreshConfig();
        assertEquals(before + 1, LogManager.errorManager.size());
        assertEquals(5, LogManager.errorManager.get("com.x.Remote.call").getErrorThreshold());
        assertEquals(2, LogManager.errorManager.get("com.x.Remote.call").getPriority());
    }

    @Test
    public void shortLinkServesItsClassAndLineOnly() throws IOException {
        write("test.s", "com.x.Linked,42,http://s.example/k\n");
        new ShortLinkThread().refreshConfig();
        assertEquals("http://s.example/k?d=1&e=2& m", ShortLinkCache.getLink(1, 2, "com.x.Linked", 42, "m"));
        assertEquals("http://logs.example/e?d=1&e=2&a=com.x.Linked&b=43& m",
            ShortLinkCache.getLink(1, 2, "com.x.Linked", 43, "m"));
    }

    @Test
    public void dailyReportPostsNamesWithDayErrorsOnceAt2358() throws IOException {
        // Four strategies: one with a single error, one with none, one in an s2s client package
        // with 19, and notImport with 20.
        Map<String, ErrorStrategy> strategies = new HashMap<>();
        strategies.put("com.x.A.m", withErrors("com.x.A.m", 1));
        strategies.put("com.x.Quiet.m", withErrors("com.x.Quiet.m", 0));
        strategies.put("com.yy.ent.client.s2s.B.m", withErrors("com.yy.ent.client.s2s.B.m", 19));
        String notImport = "com.yy.ent.external.yyp.MyClientSender.sendAndWait";
        strategies.put(notImport, withErrors(notImport, 20));
        // This map replaces errorManager for the rest of the class, so the later tests put in
        // their own.
        LogManager.errorManager = strategies;
        DailyReportThread thread = new DailyReportThread();

        // Nothing is posted at noon, one report is posted at 23:58, and running again at 23:59
        // posts nothing more.
        assertEquals("", postedBy(thread, 12, 0));
        String posted = postedBy(thread, 23, 58);
        assertTrue(posted, posted.startsWith("# bizId=biz-test ip=127.0.0.1\n"));
        // Each line is the name, the six constructor values, the day error count and a final 0,
        // ending in \n\r; the quiet name and the s2s name with 19 errors are left out, while
        // notImport with 20 is kept.
        assertTrue(posted, posted.contains("com.x.A.m,100,100,300,1,2,0,1,0\n\r"));
        assertTrue(posted, posted.contains(notImport + ",100,100,300,1,2,0,20,0\n\r"));
        assertFalse(posted, posted.contains("Quiet") || posted.contains("s2s"));
        assertEquals("", postedBy(thread, 23, 59));
        // Every delay handed to schedule must be at least 120 seconds and under 7320 seconds, that
        // is 120 plus two hours.
        for (long delay : DELAYS) {
            assertTrue(delay >= 120 && delay < 120 + 120 * 60);
        }
    }

    @Test
    public void dailyReportPingsWhenNothingOutsideDevAndTest() throws IOException {
        LogManager.errorManager = new HashMap<>();
        // With no strategies a ping line of eight zeros is posted; with dragon.destEnv set to 2
        // nothing is posted, and the property is cleared afterwards so other tests are not
        // affected.
        assertTrue(postedBy(new DailyReportThread(), 23, 58).endsWith("\nping,0,0,0,0,0,0,0,0\n"));
        System.setProperty("dragon.destEnv", "2");
        try {
            assertEquals("", postedBy(new DailyReportThread(), 23, 58));
        } finally {
            System.clearProperty("dragon.destEnv");
        }
    }

    @Test
    public void dailyReportCountsOnlyTheErrorsOfItsOwnDay() throws Exception {
        ErrorStrategy strategy;
        try {
            // Made 200 ms before midnight, and used again 200 ms before the next midnight.
            DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 10, 23, 59, 59, 800).getMillis());
            strategy = new ErrorStrategy("com.x.Daily.m", 100, 100, 300, 1, 2, 0);
            // The sleeps let real time pass while the clock stays frozen; after the second one,
            // the clock goes back to system time.
            Thread.sleep(300);
            DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 11, 23, 59, 59, 800).getMillis());
            strategy.total();
            strategy.error();
            Thread.sleep(300);
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
        // These last calls fall on the real current day, and the test expects only they count, so
        // the day error count must be 1.
        strategy.total();
        strategy.error();
        LogManager.errorManager = new HashMap<>();
        LogManager.errorManager.put("com.x.Daily.m", strategy);
        String posted = postedBy(new DailyReportThread(), 23, 58);
        // The value before the day error count is matched as any number; the line ends in \n\r
        // followed by the newline the server appends.
        assertTrue(posted, posted.matches("(?s).*\ncom\\.x\\.Daily\\.m,100,100,300,1,2,\\d+,1,0\n\r\n"));
    }

    /**
     * Builds a strategy with the same six values for every name and records the given number of
     * errors on it.
     */
    private static ErrorStrategy withErrors(String name, int errors) {
        ErrorStrategy strategy = new ErrorStrategy(name, 100, 100, 300, 1, 2, 0);
        for (int i = 0; i < errors; i++) {
            strategy.error();
        }
        return strategy;
    }

    /**
     * What the stand-in keeps of the reports that the thread posts when run at that time of day.
     */
    private static String postedBy(DailyReportThread thread, int hour, int minute) throws IOException {
        // The report file only grows, so the text this run posted is whatever follows the earlier
        // content.
        String before = report();
        // Joda's clock is frozen at the given hour and minute of one day and put back in finally,
        // even if run throws.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 12, hour, minute).getMillis());
        try {
            thread.run();
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
        return report().substring(before.length());
    }

    private static String report() throws IOException {
        File file = new File(FOLDER.getRoot(), "test.report");
        // Before the first post the file does not exist, and that counts as empty.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static void write(String name, String lines) throws IOException {
        // Replaces any earlier content of the file.
        Files.write(new File(FOLDER.getRoot(), name).toPath(), lines.getBytes(StandardCharsets.UTF_8));
    }
}
