/*
 * Converts between bytes or strings and standard Base64 text, using the A–Z, a–z, 0–9, '+', '/'
 * alphabet with '=' padding. A static initializer builds the alphabet and a reverse table before
 * any method runs. Encoding funnels into encodeBytesPartial and decoding into decodeChars; the
 * other methods are thin wrappers. Every encoding argument is ignored, and strings become bytes
 * and back with the platform default charset.
 */
package unlimited.util;

/**
 * Base64 representation for binary data.
 * 
 */
public class Base64 {
    /**
     * Position i holds the character for the 6-bit value i; the static block fills it.
     */
    private static char[] ALPHABET = new char[64];

    /**
     * Reverse lookup indexed by character codes 0–127, holding the 6-bit value or -1, which is how
     * decodeChars rejects characters outside the alphabet.
     */
    private static byte[] DECODE_TABLE;

    static {
        int idx = 0;

        // fill the alphabet charset
        for (char c = 'A'; c <= 'Z'; c++) {
            ALPHABET[idx++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            ALPHABET[idx++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            ALPHABET[idx++] = c;
        }
        ALPHABET[idx++] = '+';
        ALPHABET[idx++] = '/';

        // set up the decode table
        DECODE_TABLE = new byte[128];
        // Every code is marked invalid first, so only the 64 alphabet characters get non-negative
        // values below.
        for (int i = 0; i < DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = (byte) -1;
        }
        for (int i = 0; i < 64; i++) {
            DECODE_TABLE[ALPHABET[i]] = (byte) i;
        }
    }

    /**
     * Encode a string to base64, wrapped at 76 characters using the platform
     * line separator.
     * 
     * @param s
     *            The string to encode
     * @param encoding
     *            Ignored.
     * @return base-64 wrapped data
     */
    public static String encodeWrapped(String s, String encoding) {
        String lineSep = System.getProperty("line.separator");
        // The whole input is encoded first and then cut into 76-character pieces. Every piece but
        // the last is followed by the separator, so a 152-character encoding gives two lines with
        // one separator between them and nothing after. An empty input returns an empty string.
        String b64s = new String(encodeBytes(s.getBytes(), ""));
        String curLine = "";
        String nLine = "";

        int charCount = 0;
        while (true) {
            int partLen = 76;
            int endIdx = charCount + partLen;

            if (charCount >= b64s.length()) {
                break;
            }
            if (endIdx >= b64s.length()) {
                return curLine
                        + b64s.substring(charCount, b64s.length());
            } else {
                nLine = b64s.substring(charCount, endIdx) + lineSep;
            }

            charCount += partLen;

            curLine = curLine + nLine;
        }

        return curLine;
    }

    protected static String encodeBytesToString(String s, String encoding) {
        return new String(encodeBytes(s.getBytes(), ""));
    }

    protected static char[] encodeBytes(byte[] buf, String encoding) {
        return encodeBytesPartial(buf, buf.length, "");
    }

    /**
     * Encodes the first len bytes, three bytes to four characters, padding a short final group
     * with zero bytes; output positions at or past dataLen become '='. For len 4, dataLen is 6 and
     * the array holds 8, so the last two are '='. For len 2, dataLen is 3 and one '=' follows.
     */
    protected static char[] encodeBytesPartial(byte[] buf, int len,
            String encoding) {
        // number of output characters that carry data; the rest is '=' padding
        int dataLen = (len * 4 + 2) / 3;

        // output is rounded up to whole groups of four characters
        char[] encoded = new char[(len + 2) / 3 * 4];

        int encodedIndex = 0;
        int dataIndex = 0;

        while (dataIndex < len) {
            // Masking with 0xff turns the signed byte into 0–255, so the shifts below see no sign
            // bits.
            int i = (int) buf[dataIndex++] & 0xff;

            int j = dataIndex < len ? ((int) buf[dataIndex++] & 0xff) : 0;
            int k = dataIndex < len ? ((int) buf[dataIndex++] & 0xff) : 0;

            int val1 = i >>> 2;
            int val2 = ((i & 3) << 4 | j >>> 4);
            int val3 = ((j & 15) << 2 | k >>> 6);
            int val4 = k & 63;

            encoded[encodedIndex++] = ALPHABET[val1];
            encoded[encodedIndex++] = ALPHABET[val2];

            // Only the third and fourth characters of a group can be padding, because one input
            // byte always fills two data characters.
            encoded[encodedIndex] = encodedIndex < dataLen ? ALPHABET[val3]
                    : '=';
            encodedIndex++;
            encoded[encodedIndex] = encodedIndex < dataLen ? ALPHABET[val4]
                    : '=';
            encodedIndex++;
        }

        return encoded;
    }

    protected static String decodeToString(String s, String encoding) {
        return new String(decodeBytes(s, ""));
    }

    /**
     * Removes every LF and then every CR, so wrapped output from encodeWrapped decodes. The result
     * is rebuilt with the default charset. Any other whitespace stays and makes decodeChars throw.
     */
    public static String decodeStripped(String s, String encoding) {

        String newStr = s;

        // strip newlines
        int index = 0;
        String tmp = "";
        while ((index = newStr.indexOf("\n")) != -1) {
            if (index == 0) {
                newStr = newStr.substring(1);
            } else {
                tmp = newStr.substring(0, index);
                newStr = tmp
                        + newStr.substring(index + "\r\n".length() - 1, newStr
                                .length());
            }
        }

        // strip carriage returns
        while ((index = newStr.indexOf("\r")) != -1) {
            if (index == 0) {
                newStr = newStr.substring(1);
            } else {
                tmp = newStr.substring(0, index);
                newStr = tmp
                        + newStr.substring(index + "\r".length(), newStr
                                .length());
            }
        }
        return decodeToString(newStr, "");
    }

    protected static byte[] decodeBytes(String s, String encoding) {
        return decodeChars(s.toCharArray(), "");
    }

    /**
     * The input length must be a multiple of four. Trailing '=' are dropped and the byte count
     * comes from what remains: "QQ==" leaves 2 characters and 1 output byte. Missing characters of
     * the last group count as 'A', value zero, and the outPos checks stop extra bytes from being
     * written.
     */
    protected static byte[] decodeChars(char[] c, String encoding) {
        int inputLen = c.length;
        if (inputLen % 4 != 0) {
            throw new IllegalArgumentException(
                    "Length of Base64 encoded input string is not a multiple of 4.");
        }
        while (inputLen > 0 && c[inputLen - 1] == '=') {
            inputLen--;
        }
        int outputLen = inputLen * 3 / 4;
        byte[] out = new byte[outputLen];
        int inPos = 0;
        int outPos = 0;
        while (inPos < inputLen) {
            char c0 = c[inPos++];
            char c1 = c[inPos++];
            char c2 = inPos < inputLen ? c[inPos++] : 'A';
            char c3 = inPos < inputLen ? c[inPos++] : 'A';
            // Codes above 127 are checked before indexing, because DECODE_TABLE has only 128
            // entries. An '=' that is not trailing maps to -1 and is rejected below.
            if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127) {
                throw new IllegalArgumentException(
                        "Illegal character in Base64 encoded data.");
            }
            byte b0 = DECODE_TABLE[c0];
            byte b1 = DECODE_TABLE[c1];
            byte b2 = DECODE_TABLE[c2];
            byte b3 = DECODE_TABLE[c3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
                throw new IllegalArgumentException(
                        "Illegal character in Base64 encoded data.");
            }
            int o0 = b0 << 2 | b1 >>> 4;
            int o1 = (b1 & 15) << 4 | b2 >>> 2;
            int o2 = (b2 & 3) << 6 | b3;
            out[outPos++] = (byte) o0;
            if (outPos < outputLen) {
                out[outPos++] = (byte) o1;
            }
            if (outPos < outputLen) {
                out[outPos++] = (byte) o2;
            }
        }
        return out;
    }

    /**
     * encode produces wrapped text and decode accepts it; the protected overloads below only fill
     * in the ignored encoding argument.
     */
    public static String encode(String s) {
        return Base64.encodeWrapped(s, "");
    }

    protected static String encodeString(String s) {
        return encodeBytesToString(s, "");
    }

    protected static char[] encodeBytes(byte[] buf) {
        return Base64.encodeBytes(buf, "");
    }

    protected static char[] encodeBytesPartial(byte[] buf, int len) {
        return Base64.encodeBytesPartial(buf, len, "");
    }

    protected static String decodeToString(String s) {
        return Base64.decodeToString(s, "");
    }

    public static String decode(String s) {
        return Base64.decodeStripped(s, "");
    }

    protected static byte[] decodeBytes(String s) {
        return Base64.decodeBytes(s, "");
    }

    protected static byte[] decodeChars(char[] c) {
        return Base64.decodeChars(c, "");
    }

}
