/*
 * Checks the library as logback starts it at the first logger: the service name and bizId on both
 * contexts, the strategies from the properties file, and the tasks queued on the executor. It
 * checks that, while the start-up window is open, each failing name is forwarded once and names
 * with a strategy are held back. It also checks how initConfig keeps or replaces strategies by
 * priority. The last test checks that a Spring AOP proxy counts the calls to @LogDetect methods.
 */
package com.yy.ent.mobile.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.yy.ent.clients.bam.context.BamContext;
import com.yy.ent.mobile.log.config.ErrorConfig;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;

/**
 * Start, forwarding, strategies from the properties file and call counting in the first five
 * minutes of the JVM, the library started by logback from logback-test.xml.
 */
public class StartupTest {

    private static final Logger LOG = LoggerFactory.getLogger(StartupTest.class);

    @Test
    public void logbackStartsTheLibrary() throws InterruptedException {
        assertEquals("test", LogContext.srvname);
        assertEquals("test", BamContext.srvname);
        assertEquals("biz-test", LogContext.bizId);
        assertTrue(LogManager.errorManager.containsKey("com.yy.ent.mobile.log.ForwardingTest.configured"));
        // The loop waits up to 50 times 100 ms, about five seconds, for the queue to hold three
        // tasks before asserting.
        BlockingQueue<Runnable> tasks = ((ScheduledThreadPoolExecutor) LogManager.executorService).getQueue();
        for (int i = 0; i < 50 && tasks.size() < 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, tasks.size());
    }

    @Test
    public void startUpWindowForwardsEachNameOnceAndHoldsBackConfiguredNames() {
        List<String> lines = Forwarded.during(() -> {
            failing();
            failing();
            configured();
        });
        // Two errors from failing() give one line and the error from configured() gives none.
        assertEquals(1, lines.size());
        // The content is a fixed prefix, then >>, then the logged message, and the exception type
        // is given by its simple class name.
        assertTrue(lines.get(0), lines.get(0).contains("\tcontent=\u53d1\u7248\u671f\u95f4>>boom\t"));
        assertTrue(lines.get(0), lines.get(0).contains("\texceptionType=IllegalStateException\t"));
    }

    @Test
    public void initConfigKeepsEqualAndHigherPriorityStrategiesAndSkipsShortLines() {
        ErrorConfig config = new ErrorConfig();
        // The sixth value is the priority; p.equal has none, and p.short has only four values,
        // which is too few to be kept.
        config.addKeyValueToMap("p.high", "5,5,300,1,2,9");
        config.addKeyValueToMap("p.equal", "5,5,300,1,2");
        config.addKeyValueToMap("p.short", "5,5,300,1");
        LogManager.initConfig(config);
        ErrorStrategy high = LogManager.errorManager.get("p.high");
        ErrorStrategy equal = LogManager.errorManager.get("p.equal");
        assertFalse(LogManager.errorManager.containsKey("p.short"));
        // Two errors are recorded on the first p.high object, so later merges show whether it is
        // kept or replaced.
        high.error();
        high.error();

        config = new ErrorConfig();
        config.addKeyValueToMap("p.high", "7,7,300,1,2,3");
        config.addKeyValueToMap("p.equal", "5,5,300,1,2");
        LogManager.initConfig(config);
        // A lower priority (3 against 9) and an equal missing priority both leave the existing
        // objects in place.
        assertSame(high, LogManager.errorManager.get("p.high"));
        assertSame(equal, LogManager.errorManager.get("p.equal"));

        config = new ErrorConfig();
        config.addKeyValueToMap("p.high", "8,8,300,1,2,9");
        LogManager.initConfig(config);
        // An equal priority of 9 brings in the new threshold of 8 yet keeps the day error count of
        // 2 from the earlier object.
        assertEquals(8, LogManager.errorManager.get("p.high").getErrorThreshold());
        assertEquals(2, LogManager.errorManager.get("p.high").getDayError());
    }

    @Test
    public void interceptorCountsCallsOfLogDetectMethods() {
        ProxyFactory factory = new ProxyFactory(new Counted());
        // Counted has no interface, so the proxy subclasses it, and the pointcut picks the methods
        // marked @LogDetect.
        factory.setProxyTargetClass(true);
        factory.addAdvisor(new DefaultPointcutAdvisor(AnnotationMatchingPointcut.forMethodAnnotation(LogDetect.class),
            new LogMethodInterceptor()));
        Counted counted = (Counted) factory.getProxy();
        counted.work();
        counted.work();
        counted.work();
        ErrorStrategy strategy = LogManager.errorManager.get(Counted.class.getName() + ".work");
        // The call count sits at index 1 of the list cached under VALUE_KEY in the strategy's day
        // cache, so three calls give 3.
        assertEquals(3, ((AtomicInteger) strategy.dayCache().getIfPresent(ErrorStrategy.VALUE_KEY).get(1)).get());
    }

    private void failing() {
        LOG.error("boom", new IllegalStateException("bad state"));
    }

    private void configured() {
        LOG.error("held back");
    }

    public static class Counted {

        @LogDetect
        public void work() {
        }
    }
}
