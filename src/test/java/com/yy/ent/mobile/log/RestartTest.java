/*
 * Checks that counters saved to a dated file under /data/file/ are read back by the next
 * LogManager.init only when the date in the file name is today. Renaming today's file to an old
 * date stands in for restarting on a later day. The test creates the folder if it is absent and
 * deletes only what it made.
 */
package com.yy.ent.mobile.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import org.joda.time.DateTime;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counters written as the shutdown hook writes them, read back by the next init.
 */
public class RestartTest {

    private static final Logger LOG = LoggerFactory.getLogger(RestartTest.class);

    private static final File DIR = new File("/data/file/");

    @Test
    public void savedCountersComeBackOnlyOnTheSameDay() throws Exception {
        // Records whether /data existed, so that the finally block removes only the folders this
        // test created.
        boolean hadData = DIR.getParentFile().exists();
        boolean made = DIR.mkdirs();
        try {
            String name = RestartTest.class.getName() + ".failing";
            File today = new File(DIR, "test.mg." + DateTime.now().toString("yyyyMMdd"));
            File otherDay = new File(DIR, "test.mg.20000101");

            failing();
            save();
            // saveContent is expected to have written test.mg.<today>, and giving the file a past
            // date makes init treat it as old.
            assertTrue(today.renameTo(otherDay));
            LogManager.errorManager.clear();
            LogManager.init("test");
            // Counters from the old file must not be loaded, and that file is left where it is.
            assertFalse(LogManager.errorManager.containsKey(name));
            assertTrue(otherDay.exists());

            failing();
            save();
            LogManager.errorManager.clear();
            LogManager.init("test");
            // Counters saved on the same day come back with their single error, and afterwards
            // neither file is left.
            assertEquals(1, LogManager.errorManager.get(name).getDayError());
            assertFalse(today.exists() || otherDay.exists());
        } finally {
            if (made) {
                DIR.delete();
                if (!hadData) {
                    DIR.getParentFile().delete();
                }
            }
        }
    }

    /**
     * What the shutdown hook from init runs.
     */
    private static void save() throws ReflectiveOperationException {
        // saveContent is private and static, so it is reached by reflection and invoked with a
        // null target.
        Method saveContent = LogManager.class.getDeclaredMethod("saveContent");
        saveContent.setAccessible(true);
        saveContent.invoke(null);
    }

    private void failing() {
        LOG.error("lost connection");
    }
}
