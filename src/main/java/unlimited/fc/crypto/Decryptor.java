/*
 * Turns a Base64 string back into UTF-8 text. The key text's UTF-8 bytes make the key, the input
 * is trimmed and decoded, and the result is decrypted in ECB mode with PKCS5 padding.
 */
package unlimited.fc.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Decrypts a Base64 parameter string that was encrypted with DES under the given key (the first
 * 8 bytes of the key text).
 */
public class Decryptor
{
    private final String desKey;

    public Decryptor(String desKey)
    {
        this.desKey = desKey;
    }

    public String decrypt(String s)
    {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(desKey.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(Base64.getDecoder().decode(s.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure, from a key shorter than 8 bytes to bad padding, comes out as an
            // unchecked SecurityException carrying the cause's message.
            throw new SecurityException("can't decrypt params: " + e.getMessage());
        }
    }
}
