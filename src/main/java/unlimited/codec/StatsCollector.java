package unlimited.codec;

/**
 * Receives the statistics of a UDP sender. No collector is attached yet.
 */
public interface StatsCollector {
}
