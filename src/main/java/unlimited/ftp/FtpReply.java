/*
 * Holds a reply's three-character code and the text after it, as split by FtpClient3's parsers;
 * toString rejoins them with one space.
 */
package unlimited.ftp;

public class FtpReply {

    private String code_;
    private String message_;


    FtpReply(String code, String message) {
        this.code_ = code;
        this.message_ = message;
    }

    public String getCode() {
        return code_;
    }

    public String getMessage() {
        return message_;
    }

    @Override
    public String toString() {
        return code_ + " " + message_;
    }

}
