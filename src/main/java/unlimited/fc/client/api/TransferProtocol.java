/*
 * Groups int constants for protocol, priority, direction and log level, plus a lookup from
 * protocol code to printable name.
 */
package unlimited.fc.client.api;

/**
 * Static class containing transfer protocol enumeration, 
 * priority levels, transfer direction, etc.
 *
 */
public class TransferProtocol 
{
    /**
     * Transfer protocol enumeration.
     */
    public static final int RAPTOR = 0;
    public static final int FTP = 1;
    public static final int AUTO = 2;
    public static final int HTTP = 3;
    public static final int UDP = 4;
    /**
     * Groups reuse the same small values, so an int alone does not tell which group it belongs to;
     * PRIORITY_URGENT is 3, above PRIORITY_LOW's 2, so comparing priority numbers does not rank
     * urgency.
     */
    public static final int PRIORITY_HIGH = 0;
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_LOW = 2;
    public static final int PRIORITY_URGENT = 3;
    public static final int DIRECTION_DOWNLOAD = 0;
    public static final int DIRECTION_UPLOAD = 1;
    public static final int LOG_NONE = 0;
    public static final int LOG_INFO = 1;
    public static final int LOG_DEBUG = 2;
    
    /**
     * Static utility for translating transfer protocol enumerations into 
     * corresponding printable names.
     * 
     * @param n the protocol id parameter.
     * @return The name.  If unknown <b>UNKNOWN</b>.
     */
    public static final String getProtocolName(int n)
    {
        // Cases use the literal values of RAPTOR through UDP, so getProtocolName(3) gives "HTTP"
        // and 7 gives "UNKNOWN".
        switch(n) {
            case 0 :
                return "RAPTOR";
            case 1 :
                return "FTP";
            case 2 :
                return "AUTO";
            case 3 :
                return "HTTP";
            case 4 :
                return "UDP";
            default :
                return "UNKNOWN";
        }
    }
}
