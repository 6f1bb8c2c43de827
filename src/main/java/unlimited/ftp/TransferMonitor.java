package unlimited.ftp;

public interface TransferMonitor {

    public long getTotalBytes();
    public long getStartTime();
    public int  getPacketCount();
    public int  getRate();
    public boolean   isActive();
    public String getLabel();
    boolean isClosed();
    public void setEnabled(boolean enabled);
    public boolean isReady();
    public int getTimeout();
    public int getRetries();
    public int getPort();
    void setVerbose(boolean verbose);
    public String getHost();
    void setLabel(String label);
    long getElapsedTime();
    long getDuration();
    double getRatio();

}
