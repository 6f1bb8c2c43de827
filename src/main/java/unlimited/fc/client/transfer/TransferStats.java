/*
 * Exposes one transfer's retry count, speed, progress, timing, byte count and outcome flags
 * through getters only, so holders of this type cannot change them.
 */
package unlimited.fc.client.transfer;

/**
 * Read-only interface to transfer statistics.
 *
 */
public interface TransferStats 
{
    public int getRetryCount();
    public double getSpeed();
    public int getProgress();
    public long getStartTime();
    public long getEndTime();
    public long getBytesTransferred();
    public boolean isPaused();
    public boolean isComplete();
    public boolean isFailed();
    public boolean isCancelled();
}
