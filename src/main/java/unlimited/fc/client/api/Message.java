/*
 * Pairs an int type code with a string payload; only the constructors set them, and getValue and
 * getType read them.
 */
package unlimited.fc.client.api;

/**
 * Represents a typed text message.
 *
 */
public class Message
{
    /**
     * Message type code.
     */
    public static final int TYPE_UNKNOWN = 0;
    /**
     * Codes come in groups with gaps (1 to 2, 10 to 13, 20, 30 to 35); the two-argument
     * constructor accepts any int, so a message's type need not be one of them.
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_BINARY = 2;
    public static final int TYPE_HEADER = 10;
    public static final int TYPE_BODY = 11;
    public static final int TYPE_FOOTER = 12;
    public static final int TYPE_ERROR = 13;
    public static final int TYPE_PING = 20;
    public static final int TYPE_DATA = 30;
    public static final int TYPE_ACK = 31;
    public static final int TYPE_NAK = 32;
    public static final int TYPE_CLOSE = 33;
    public static final int TYPE_OPEN = 34;
    public static final int TYPE_REQUEST = 35;
    private String value = "";
    /**
     * Both constructors overwrite this, so TYPE_UNKNOWN appears only when it is passed explicitly.
     */
    private int type = TYPE_UNKNOWN;

    /**
     * Constructs a new text message.
     *
     * @param textContent the message string
     */
    public Message (String textContent) {
        this.type = TYPE_TEXT;
        // new String copies the argument, and a null argument throws NullPointerException, so
        // value is never null.
        this.value = new String(textContent);
    }

    /**
     * Constructs a new message of the given type.
     *
     * @param msgType the message type
     * @param msgContent the message string
     */
    public Message (int msgType, String msgContent) {
        this.type = msgType;
        this.value = new String(msgContent);
    }

    /**
     * Returns the string contained in this
     * message.
     *
     * @return the message value
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the type of this message.
     *
     * @return the message type (see the Message.TYPE_xxx constants).
     */
    public int getType() {
        return type;
    }
}
