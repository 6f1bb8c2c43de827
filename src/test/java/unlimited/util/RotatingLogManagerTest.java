/*
 * Sends records through a java.util.logging Logger that has a RotatingLogManager attached, then
 * reads the current file back to check them. Moving nextRotation into the past makes the next
 * record open a file named for the new rotation time, while the old file is zipped and deleted in
 * the background. The rotation time can be written on a 24-hour or a 12-hour clock, and it shows
 * up in the file name as HHMM followed by an underscore.
 */
package unlimited.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RotatingLogManagerTest {

    @TempDir
    File dir;

    @Test
    void rotatesToANewFileAndZipsTheOldOne() throws Exception {
        Logger logger = Logger.getLogger("test.rotation");
        // Keeps the test records away from the root logger's console handler.
        logger.setUseParentHandlers(false);
        RotatingLogManager manager = new RotatingLogManager(new File(dir, "log%d.txt").getPath(), true, "00:00", logger);
        logger.info("before");
        File first = new File(manager.getCurrentFileName());
        assertTrue(Files.readString(first.toPath()).contains("before"));

        // the rotation time is past: the next record opens a file for the new period
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
        manager.rotationTime = String.format("%02d:30", hour);
        manager.nextRotation = new Date(System.currentTimeMillis() - 1000);
        logger.info("after");
        File second = new File(manager.getCurrentFileName());
        assertNotEquals(first, second);
        assertTrue(second.getName().contains(String.format("%02d30_", hour)), second.getName() + " " + first.getName());
        assertTrue(Files.readString(second.toPath()).contains("after"));
        File zip = new File(first.getPath() + ".zip");
        // The old file is zipped apart from the logging call, so the test polls up to 100 times at
        // 50 ms, five seconds in all, for the file to disappear.
        for (int i = 0; i < 100 && first.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(first.exists());
        // The zip has to hold exactly one entry, named after the rotated file.
        assertEquals("[" + first.getName() + "]", ZipUtil.listZipEntries(zip).toString());
        manager.close();
    }

    @Test
    void rotationTimeHonoursTwelveHourClock() throws Exception {
        Logger logger = Logger.getLogger("test.rotation12");
        logger.setUseParentHandlers(false);
        RotatingLogManager manager = new RotatingLogManager(new File(dir, "x%d").getPath(), true, "02:30PM", logger);
        // 02:30PM must be read as 14:30.
        assertTrue(manager.getCurrentFileName().contains("1430_"), manager.getCurrentFileName());
        manager.close();
    }
}
