/*
 * Builds a readable message from a codec error string. The text after the last '-' is parsed as a
 * 1-based error code and mapped to a fixed description, and getMessage returns that text instead
 * of the raw message.
 */
package unlimited.codec;

public class FecException extends Exception {

    private static final String PREFIX = "Fatal error. DFCORE ";
    private String errorText;
    private int code;
    private String[] ERROR_NAMES = {
        "internal error",
        "invalid usage",
        "invalid parameter",
        "out of memory",
        "integrity failure",
        "misaligned pointer",
        "unsupported version",
        "schedule failure"};

    public FecException(String pMessage) {
        super(pMessage);

        int index = pMessage.lastIndexOf("-");
        if (-1 == index) {
            errorText = pMessage;
        } else {
            try {
                String sub = pMessage.substring(index + 1).trim();
                int error = Integer.parseInt(sub);
                // Codes are 1-based, so a message ending in "-3" yields the prefix plus
                // ERROR_NAMES[2], "invalid parameter".
                if (0 < error && error <= ERROR_NAMES.length) {
                    StringBuffer buff = new StringBuffer(PREFIX);
                    buff.append(ERROR_NAMES[error - 1]);
                    errorText = buff.toString();
                }
            } catch (NumberFormatException ex) {
                // When the part after the '-' is not a number, the raw message is kept.
                errorText = pMessage;
            }
        }
    }

    @Override
    public String getMessage() {
        return errorText;
    }
}
