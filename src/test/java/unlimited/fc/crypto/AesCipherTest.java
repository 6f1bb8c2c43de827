/*
 * Runs AesCipher.main with standard output captured, then checks that the decrypted line printed
 * near the end matches the original on the first line and that the munged count is 96.
 */
package unlimited.fc.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AesCipherTest {

    @Test
    void mainEncryptsAndDecryptsBack() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        // Standard output is restored even if main throws, so later tests print normally.
        try {
            AesCipher.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = buf.toString().split("\n");
        assertEquals(lines[0].replace("Original", "Decrypted"), lines[lines.length - 2]);
        assertEquals("Munged bytes: 96", lines[lines.length - 3]);
    }
}
