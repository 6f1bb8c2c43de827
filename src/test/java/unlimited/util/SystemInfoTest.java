/*
 * Checks that SystemInfo.getUserProfileRoot falls back to user.home when user.name does not appear
 * in that path. Also checks that Version treats 2.8.0 and 2.8 as one key in a HashSet.
 */
package unlimited.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SystemInfoTest {

    @Test
    void profileRootOfAFolderOutsideTheProfileIsHome() {
        String user = System.getProperty("user.name");
        // user.name is shared by the whole JVM, so the finally puts the real name back for the
        // other tests.
        System.setProperty("user.name", "no-such-user-in-the-path");
        try {
            assertEquals(System.getProperty("user.home"), SystemInfo.getUserProfileRoot());
        } finally {
            System.setProperty("user.name", user);
        }
    }

    @Test
    void equalVersionsAreOneKey() {
        Set<Version> versions = new HashSet<Version>();
        versions.add(new Version("2.8.0"));
        // "2.8" must equal "2.8.0" and share its hash code, or the set lookup misses it.
        assertTrue(versions.contains(new Version("2.8")));
        assertFalse(versions.contains(new Version("2.9")));
    }
}
