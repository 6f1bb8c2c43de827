/*
 * Wraps a javax.crypto Cipher that is set up once, in the constructor, for either AES encryption
 * or decryption, using the provider's default transformation for "AES". Each process or
 * processInPlace call runs doFinal over one whole buffer, which ends that operation and returns
 * the cipher to its initialized state, so the next call starts fresh. Static helpers produce raw
 * random keys, and main runs an encrypt-then-decrypt round trip.
 */
package unlimited.fc.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption with default block modes.  Note that the
 * same object must be used to process all the data in a
 * buffer, and to process the entire buffer.
 */

public class AesCipher 
{
    Cipher cipher = null;
    public final static int ENCRYPT = 0;
    public final static int DECRYPT = 1;

    /**
     * For AES the key must be 16, 24 or 32 bytes, and any mode other than ENCRYPT sets up
     * decryption. An InvalidKeyException is printed, not thrown; the cipher then stays
     * uninitialized, so process returns null and processInPlace returns -1 through
     * IllegalStateException.
     */
    public AesCipher(byte[] key, int mode) throws NoSuchAlgorithmException
    {
        SecretKeySpec k = new SecretKeySpec(key, "AES");

        try {
            cipher = Cipher.getInstance("AES"); 
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } 
        try {
            switch (mode) {
                case ENCRYPT : cipher.init (Cipher.ENCRYPT_MODE, k); break;
                case DECRYPT : cipher.init (Cipher.DECRYPT_MODE, k); break;
                default :  cipher.init (Cipher.DECRYPT_MODE, k); break;
            }
        } catch (java.security.InvalidKeyException e) {
            e.printStackTrace();
        }
    }
    
    public int getBlockSize()
    {
        return cipher.getBlockSize();
    }
    
    public static byte[] generateKey()
    {
        return generateKeyOfLength(128);
    }
    
    /**
     * bits is the key size, so 128 yields a 16-byte array from getEncoded; KeyGenerator rejects
     * sizes that AES does not support.
     */
    public static byte[] generateKeyOfLength(int bits)
    {
        KeyGenerator kgen = null;

        try {
            kgen = KeyGenerator.getInstance("AES");
        } catch(NoSuchAlgorithmException e) {
        }  
        kgen.init(bits);
        return kgen.generateKey().getEncoded();
    }

    public byte[] process(byte[] buf) 
    { 
        byte[] b = null;

        try {
            // doFinal treats buf as the complete input, so a decrypt buffer with a wrong length or
            // bad padding returns null instead of throwing.
            b = cipher.doFinal(buf);
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return null;
        }  catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return null;
        } catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
        return b;
    }

    public int processInPlace(byte[] buf, int offset, int len) 
    { 
        int sz = 0;

        try {
            // Output overwrites the input starting at offset, and the result is the number of
            // bytes written, or -1 on any failure.
            sz = cipher.doFinal(buf, offset, len, buf, offset);
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return -1;
        }  catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return -1;
        } catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
            return -1;
        } catch (ShortBufferException e) {
            // Raised when the space from offset to the end of buf is too small for the output, for
            // example when encryption output is longer than len.
            return -1;
        }
        return sz;
    }
    /**
     * Round-trip demo: a 128-bit key encrypts the test string's bytes, a second object decrypts
     * them, and the printed lengths show any growth from padding. Both conversions use the
     * platform default charset.
     */
    public static void main(String[] args)
        throws Exception
    {
        String str = "This is a test of the AES object sdfg sdfg sdfgsdfgsdfgfffgsdgfsdfgsfetyeumimtmiutim";

        KeyGenerator kgen = null;

        try {
            kgen = KeyGenerator.getInstance("AES");
        } catch(NoSuchAlgorithmException e) {
        }  
        if (kgen != null)
            kgen.init(128);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();

        System.out.println ("Original data: " + str);
        System.out.println ("Original bytes: " + str.getBytes().length);

        AesCipher aesEnc = new AesCipher (raw, ENCRYPT);
        byte[] cryptix = aesEnc.process(str.getBytes());

        System.out.println ("Munged data: " + new String(cryptix));
        System.out.println ("Munged bytes: " + cryptix.length);

        AesCipher aesDec = new AesCipher (raw, DECRYPT);
        byte[] origbytes = aesDec.process(cryptix);

        System.out.println ("Decrypted data: " + new String(origbytes));
        System.out.println ("Decrypted bytes: " + origbytes.length);
    }

}
