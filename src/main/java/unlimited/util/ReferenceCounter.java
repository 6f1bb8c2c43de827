/*
 * Holds one process-wide counter in a lazily created singleton. Every access is synchronized, and
 * decrement stops at zero, so extra decrements leave the count at 0.
 */
package unlimited.util;

public class ReferenceCounter {
    private static ReferenceCounter instance  = null;

    int count = 0;

    private ReferenceCounter()
    {

    }

    public static synchronized ReferenceCounter getInstance()
    {
        if (instance == null)
        {
            instance = new ReferenceCounter();
        }

        return instance;
    }

    public synchronized void increment()
    {
        this.count ++;
    }

    public synchronized void decrement()
    {
        if ( this.count > 0 )
            this.count --;
    }

    public synchronized int getCount()
    {
        return this.count;
    }
}
