package unlimited.fc.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unlimited.util.logging.LogFormatter;

class FileLoggerTest {

    @TempDir
    File dir;

    @Test
    void writesUserLogInItsFolderOneLinePerRecord() throws Exception {
        FileLogger logger = new FileLogger("test.userlog");
        assertTrue(logger.setLogDir(dir.getPath()));
        logger.setLogSubDir("T%d");
        assertTrue(logger.initUserLogs());
        logger.logInfo("first message");
        logger.logMessage(Level.FINE, "below the level");
        logger.logError("second message", new IllegalStateException("cause"));

        File log = new File(logger.getActiveLogPath());
        assertEquals(dir.getCanonicalFile(), log.getParentFile().getCanonicalFile());
        assertTrue(log.getName().matches("T\\d{6}Usr\\.log"), log.getName());
        String text = Files.readString(log.toPath());
        assertTrue(text.matches("(?s)\\S+ \\S+ INFO first message\n\\S+ \\S+ SEVERE second message\njava.lang.IllegalStateException: cause\n.*"), text);
        assertFalse(text.contains("below the level"));
    }

    @Test
    void consoleLoggingTurnsOnAndOff() {
        FileLogger logger = new FileLogger("test.console");
        Logger jul = Logger.getLogger("test.console");
        assertTrue(logger.enableConsoleLogging());
        Handler console = Arrays.stream(jul.getHandlers()).filter(h -> h instanceof ConsoleHandler).findFirst().orElseThrow();
        assertTrue(console.getFormatter() instanceof LogFormatter);
        logger.disableConsoleLogging();
        assertFalse(Arrays.stream(jul.getHandlers()).anyMatch(h -> h instanceof ConsoleHandler));
    }
}
