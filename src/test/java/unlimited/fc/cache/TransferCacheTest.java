/*
 * Clearing the upload direction of a cache in a temporary folder twice, then removing its index
 * files, must complete without throwing; the test asserts nothing else.
 */
package unlimited.fc.cache;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransferCacheTest {

    @TempDir
    File dir;

    @Test
    void aClearedDirectionClearsAgain() {
        TransferCache cache = new TransferCache("test-hot-folder", "test-site", dir.getPath(), "");
        cache.clear(TransferCache.UPLOAD);
        cache.clear(TransferCache.UPLOAD);
        cache.removeIndexFiles(TransferCache.UPLOAD);
    }
}
