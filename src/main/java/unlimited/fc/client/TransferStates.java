/*
 * Names the transfer states as int codes, with a parallel array of display names.
 */
package unlimited.fc.client;

/**
 * Transfer state constants.
 */
public class TransferStates {

    /**
     * Codes run 0 to 9 with no gaps, so each one doubles as an index into STATE_NAMES:
     * STATE_FAILED (5) gives "Failed", and a code outside 0 to 9 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int STATE_QUEUED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_COMPLETE = 4;
    public static final int STATE_FAILED = 5;
    public static final int STATE_CANCELLED = 6;
    public static final int STATE_RETRYING = 7;
    public static final int STATE_SKIPPED = 8;
    public static final int STATE_STOPPED = 9;

    /**
     * State name array.
     */
    public static final String[] STATE_NAMES =
        {"Queued", "Connecting", "Active", "Paused", "Complete", "Failed", "Cancelled", "Retrying",
         "Skipped", "Stopped"};
}
