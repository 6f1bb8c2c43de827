/*
 * Contract for objects that report a transfer's byte counts, percentage, rates, elapsed time and
 * failure, and that let callers mark the transfer stopped or finished and give it a label.
 */
package unlimited.ftp;

public interface TransferMonitor {

    public long getTotalBytes();
    public long getBytesTransferred();
    public int  getPercentDone();
    public int  getRate();
    public boolean   isFailed();
    public String getErrorMessage();
    boolean isStopped();
    public void setStopped(boolean stopped);
    public boolean isFinished();
    public int getTransferRate();
    public int getCurrentRate();
    public int getPeakRate();
    void setFinished(boolean finished);
    public String getLabel();
    void setLabel(String label);
    long getElapsedTime();
    long getExpectedBytes();
    double getRatio();

}
