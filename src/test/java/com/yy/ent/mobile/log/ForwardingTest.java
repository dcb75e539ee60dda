/*
 * Checks how many error lines reach standard output, and what the link in each one carries, once
 * the start-up flag on LogManager is turned off. One message name has a strategy and the other has
 * none. Each test logs from a private method of its own, and StartupTest expects strategies to be
 * keyed by this class name plus that method name.
 */
package com.yy.ent.mobile.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwarding after the start-up window, as ErrorStrategy.error() decides.
 */
public class ForwardingTest {

    private static final Logger LOG = LoggerFactory.getLogger(ForwardingTest.class);

    /**
     * The two %d slots take the numbers a test expects in the link, and the class name ends it, so
     * String.format(LINK, 3, 3) expects 3 in both slots.
     */
    private static final String LINK = "\tcontent=http://logs.example/e?d=%d&e=%d&a=" + ForwardingTest.class.getName();

    @BeforeClass
    public static void endStartUpWindow() throws ReflectiveOperationException {
        // justRun is a private static field, so reflection sets it for the whole JVM, and any test
        // that runs later in the same JVM also sees the window closed.
        Field justRun = LogManager.class.getDeclaredField("justRun");
        justRun.setAccessible(true);
        justRun.set(null, false);
    }

    @Test
    public void configuredNameGoesAtDayThresholdThenEachIncrementWithStrategyText() {
        List<String> lines = Forwarded.during(() -> {
            for (int i = 0; i < 5; i++) {
                configured();
            }
        });
        // Five errors give two lines, one when the count reaches 3 and one when it reaches 5.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains(String.format(LINK, 3, 3)));
        assertTrue(lines.get(0), lines.get(0).contains("&  day exceeded over threshold\t"));
        assertTrue(lines.get(1), lines.get(1).contains(String.format(LINK, 5, 5)));
    }

    @Test
    public void defaultNameGoesOnceThenOnFirstRatioBreachInSlot() {
        List<String> lines = Forwarded.during(() -> {
            for (int i = 0; i < 4; i++) {
                unconfigured();
            }
        });
        // With no strategy the first error goes out at once, and of the next three only the third,
        // at count 3, goes out.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains(String.format(LINK, 1, 1)));
        assertTrue(lines.get(0), lines.get(0).contains("& no strategy\t"));
        assertTrue(lines.get(1), lines.get(1).contains(String.format(LINK, 3, 3)));
    }

    /**
     * The errors come from two separate methods so that the two names stay apart.
     */
    private void configured() {
        LOG.error("over threshold");
    }

    private void unconfigured() {
        LOG.error("no strategy");
    }
}
