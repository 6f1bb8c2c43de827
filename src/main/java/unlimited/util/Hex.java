package unlimited.util;

public class Hex {

    public static final int NIBBLE_BITS = 4;

    public static final int NIBBLE_MASK = 0x0f;

    private static final String HEX_DIGITS = "0123456789ABCDEF";

    public static String toHex(byte[] data) {
        StringBuffer hexbuf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The mask removes the sign extension from >>. Example: byte 0xAB (-85) >> 4 is -6,
            // and -6 & 0x0F is 10, giving 'A'.
            hexbuf.append(HEX_DIGITS.charAt((data[i] >> NIBBLE_BITS)
                    & NIBBLE_MASK));
            hexbuf.append(HEX_DIGITS.charAt(data[i] & NIBBLE_MASK));
        }
        return hexbuf.toString();
    }

    /**
     * Outputs the a range of a data buffer as a hex string [start, end)
     * 
     * Starting at start until just before end.
     * 
     * @param data
     * @param start
     * @param end
     * @return
     */
    public static String toHexRange(byte[] data, int start, int end) {
        // end is exclusive. start == end returns an empty string.
        StringBuffer hexbuf = new StringBuffer();
        for (int i = start; i < end; i++) {
            hexbuf.append(HEX_DIGITS.charAt((data[i] >> NIBBLE_BITS)
                    & NIBBLE_MASK));
            hexbuf.append(HEX_DIGITS.charAt(data[i] & NIBBLE_MASK));
        }
        return hexbuf.toString();

    }
}
