/*
 * Default numeric settings for the client, held as interface fields, which Java makes implicitly
 * public, static and final.
 */
package unlimited.fc.client;

/**
 * Default client configuration values.
 *
 */
public interface ClientDefaults {

    public int CONNECT_TIMEOUT = 30000;

    public int READ_TIMEOUT = 30000;

    public int MAX_IDLE_TIME = 1800000;

    public int MAX_RETRIES = 2;

    public int MAX_CONNECTIONS = 10;

    public int RETRY_DELAY = 3000;

    public int MIN_THREADS = 1;

    public int THREAD_PRIORITY = 2;
}
