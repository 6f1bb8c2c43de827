/*
 * Checks FileLogger's user log: its folder, its name, one line per record, and a level filter. It
 * also checks reading back the last lines, an empty log, restarting the logs, and switching
 * console output off and on. The console check runs main in a child JVM and reads its combined
 * output.
 */
package unlimited.fc.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLoggerTest {

    @TempDir
    File dir;

    @Test
    void writesUserLogInItsFolderOneLinePerRecord() throws Exception {
        FileLogger logger = new FileLogger("test.userlog");
        // Each logger gets its own name and writes into the JUnit temporary folder.
        assertTrue(logger.setLogDir(dir.getPath()));
        logger.setLogSubDir("T%d");
        assertTrue(logger.initUserLogs());
        logger.logInfo("first message");
        // FINE falls below the level written to the file, so this record must not appear.
        logger.logMessage(Level.FINE, "below the level");
        logger.logError("second message", new IllegalStateException("cause"));

        File log = new File(logger.getActiveLogPath());
        assertEquals(dir.getCanonicalFile(), log.getParentFile().getCanonicalFile());
        // The file sits directly in the log folder, and its name is T, six digits, then Usr.log.
        assertTrue(log.getName().matches("T\\d{6}Usr\\.log"), log.getName());
        String text = Files.readString(log.toPath());
        // Each record is date, time, level and message on one line, and the exception's stack
        // trace follows the error line.
        assertTrue(text.matches("(?s)\\S+ \\S+ INFO first message\n\\S+ \\S+ SEVERE second message\njava.lang.IllegalStateException: cause\n.*"), text);
        assertFalse(text.contains("below the level"));
    }

    @Test
    void tailLinesGivesTheLastLines() throws Exception {
        FileLogger logger = new FileLogger("test.tail");
        assertTrue(logger.setLogDir(dir.getPath()));
        assertTrue(logger.initUserLogs());
        for (int i = 1; i <= 5; i++) {
            logger.logInfo("line " + i);
        }
        for (int n = 1; n <= 3; n++) {
            String[] tail = logger.tailLines(n);
            assertEquals(n, tail.length, Arrays.toString(tail));
            for (int i = 0; i < n; i++) {
                assertTrue(tail[i].endsWith(" INFO line " + (6 - n + i)), Arrays.toString(tail));
            }
        }
    }

    @Test
    void anEmptyLogTailsToNothingAndLogsStayInTheirFolder() throws Exception {
        FileLogger logger = new FileLogger("test.empty");
        assertTrue(logger.setLogDir(dir.getPath()));
        assertTrue(logger.initUserLogs());
        // A log with no records gives no text, however many lines are asked for.
        assertEquals("", String.join("", logger.tailLines(3)));
        // started again, the logs stay where they were
        String path = logger.getActiveLogPath();
        // A second initUserLogs call must succeed and keep the active log in the same folder.
        assertTrue(logger.initUserLogs());
        assertEquals(new File(path).getParent(), new File(logger.getActiveLogPath()).getParent());
    }

    @Test
    void consoleLoggingTurnsOnOffAndOnAgain() throws Exception {
        // the console handler is shared and keeps the stream it was made with: a JVM of its own
        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                FileLoggerTest.class.getName()).redirectErrorStream(true).start();
        // Output is read until the child exits, and stderr is merged in, so console records
        // written there are captured.
        String console = new String(java.getInputStream().readAllBytes());
        assertEquals(0, java.waitFor(), console);
        assertTrue(console.contains("INFO first record") && console.contains("INFO third record"), console);
        // The record logged while the console was off never reached it.
        assertFalse(console.contains("second record"), console);
    }

    /** Run by the test above in a JVM of its own: logs with the console on, off and on again */
    public static void main(String[] args) {
        FileLogger logger = new FileLogger("test.console");
        logger.enableConsoleLogging();
        logger.logInfo("first record");
        logger.disableConsoleLogging();
        logger.logInfo("second record");
        logger.enableConsoleLogging();
        logger.logInfo("third record");
    }
}
