/*
 * Static helpers around java.util.zip Deflater and Inflater for ByteBuffers and strings.
 * compressString deflates UTF-8 bytes and returns unwrapped Base64. decompressString reverses
 * those steps and returns its input unchanged when it is not deflate data. The buffer methods work
 * in place, writing their result back from index zero.
 */
package unlimited.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Compressor {

    /**
     * Inflates the first length bytes, read from index zero whatever the current position, and
     * writes the result back from index zero, leaving the position at the inflated size. Only one
     * inflate call is made into an array of the buffer's capacity, so output beyond capacity bytes
     * is not written.
     */
    public static void inflateBuffer(ByteBuffer data, int length)
            throws DataFormatException {
        Inflater decompresser = new Inflater();
        byte[] output = new byte[data.capacity()];
        byte[] input = new byte[length];
        data.clear();
        data.get(input);
        decompresser.setInput(input, 0, length);
        int resultLength = decompresser.inflate(output);
        decompresser.end();
        data.position(0);
        data.put(output, 0, resultLength);
    }

    /**
     * Compress the given string and return the result Base64 encoded.
     * 
     * @param s
     * @return
     */
    public static String compressString(String s) {
        Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION);
        byte[] input = null;
        try {
            input = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.getLogger(Compressor.class.getName()).log(Level.SEVERE, null,
                    e);
            return s;
        }
        compresser.setInput(input);
        compresser.finish();

        byte[] output = new byte[input.length];
        int resultLength = compresser.deflate(output);
        while (!compresser.finished()) { // the deflated form is longer than the input
            // Each round grows the array to twice its size plus 64 and resumes deflating where the
            // last call stopped. An empty string starts with a zero-length array and grows to 64.
            output = Arrays.copyOf(output, output.length * 2 + 64);
            resultLength += compresser.deflate(output, resultLength, output.length - resultLength);
        }
        compresser.end();

        byte[] ret = new byte[resultLength];
        System.arraycopy(output, 0, ret, 0, resultLength);

        // The result has no line breaks, which is the form decompressString expects.
        return new String(Base64.encodeBytes(ret));
    }

    public static String decompressString(String out) {
        Inflater decompresser = new Inflater();

        // The input must be unwrapped Base64. A bad length or character throws
        // IllegalArgumentException, which is not caught here.
        byte[] ret = Base64.decodeBytes(out);
        // The output starts at 524288 bytes (1024 * 512) and doubles while more is inflated.
        byte[] output = new byte[1024 * 512];
        decompresser.setInput(ret);
        int resultLength = 0;
        try {
            resultLength = decompresser.inflate(output);
            // The loop stops when the stream finishes or a call leaves room in the array. The
            // second case also happens when the input ends early, and what was inflated so far is
            // returned.
            while (!decompresser.finished() && resultLength == output.length) {
                output = Arrays.copyOf(output, output.length * 2);
                resultLength += decompresser.inflate(output, resultLength, output.length - resultLength);
            }
        } catch (DataFormatException e) {
            // assume it wasn't compressed.
            return out;
        }
        decompresser.finished();
        decompresser.end();

        String s = null;
        try {
            s = new String(output, 0, resultLength, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.getLogger(Compressor.class.getName()).log(Level.SEVERE, null,
                    e);
            return out;
        }

        return s;
    }

    /**
     * Zip and deflate the buffer.
     * 
     * @param data
     * @param level
     *            Deflater.DEFAULT_COMPRESSION, Deflater.BEST_COMPRESSION,
     *            Deflater.BEST_SPEED, Deflater.NO_COMPRESSION
     * @param strategy
     */
    public static boolean deflateBuffer(ByteBuffer data, int level, int strategy) {
        Deflater compresser = new Deflater(level);
        compresser.setStrategy(strategy);
        // Compresses the buffer's whole capacity from index zero, whatever its position and limit
        // are, into an array 2.1 times that size.
        int length = data.capacity();
        byte[] input = new byte[data.capacity()];
        data.clear();
        data.get(input);

        byte[] output = new byte[length + ((int) (length * 1.1))];

        compresser.setInput(input);
        compresser.finish();
        int resultLength = compresser.deflate(output);
        compresser.end();
        compresser = null;

        // The result is kept only if strictly smaller. A 1000-byte buffer that deflates to 300
        // bytes ends with those bytes at the start, position and limit both 300, and returns true.
        // Otherwise the contents are unchanged, position and limit are set to capacity, and false
        // is returned.
        if (resultLength < data.capacity()) {
            data.position(0);
            data.put(output, 0, resultLength);
            data.limit(resultLength);
            output = null;
            return true;
        }
        output = null;

        data.position(length);
        data.limit(length);
        return false;

    }

    public static boolean deflateBufferInto(ByteBuffer data, byte[] output,
            int level, int strategy) {
        Deflater compresser = new Deflater(level);
        compresser.setStrategy(strategy);
        int length = data.capacity();

        // data.array() needs a heap buffer with an accessible array. The whole backing array is
        // compressed into the caller's output array, under the same keep-if-smaller rule as
        // deflateBuffer.
        compresser.setInput(data.array());
        compresser.finish();
        int resultLength = compresser.deflate(output);
        compresser.end();
        compresser = null;

        if (resultLength < data.capacity()) {
            data.position(0);
            data.put(output, 0, resultLength);
            data.limit(resultLength);
            return true;
        }
        data.position(length);
        data.limit(length);
        return false;
    }

    /**
     * Decrypt the params string
     * 
     * @param s
     *            params
     * @param desKey
     * @return
     * @throws SecurityException
     */
    public static String decryptParam(String s, String desKey)
            throws SecurityException {
        String r = "";
        // Null or empty parameter text or key is rejected with SecurityException before any
        // decoding.
        if (s == null || s.equals("")) {
            throw new SecurityException("params can't be empty or null");
        }

        if (desKey == null || desKey.equals("")) {
            throw new SecurityException("desKey can't be empty or null");
        }

        // Url decode params
        try {
            // URL decoding turns '+' into a space and %XX escapes into UTF-8 bytes; any failure is
            // rethrown as SecurityException.
            s = URLDecoder.decode(s, "UTF-8");
        } catch (Exception ex) {
            throw new SecurityException("can'r url decode " + ex.getMessage());
        }

        unlimited.fc.crypto.Decryptor crypto = new unlimited.fc.crypto.Decryptor(
                desKey);

        r = crypto.decrypt(s);

        return r;
    }

    /**
     * Round-trips a sample string through compressString and decompressString, printing the Base64
     * form and the restored text.
     */
    public static void runDemo(String argv[]) throws Exception {

        String t = "THis is a string that we want to compress sfdgggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggaggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggdsdfgsdfgsdfgsdfg s gf ssffgsdf                                        dfgsdfgsdfgsfgsfgsfgs\n\nfdgsdfgsdgfsdfgsdfg dfgsdfgksjdgflsdfg s";
        String tc = Compressor.compressString(t);
        System.out.println(tc);

        String td = Compressor.decompressString(tc);

        System.out.println(td);

    }
}
