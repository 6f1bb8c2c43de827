/*
 * A single query that callers poll to learn whether cancellation was requested.
 */
package unlimited.fc.client.api;

/**
 * Cancellable interface, for marking
 * operations that may be cancelled
 * prior to completion.
 *
 */
public interface Cancellable 
{
    public boolean isCancelled();
}
