/*
 * Runs Runnables on one of four cached thread pools held by a process-wide singleton, all creating
 * their threads in one shared ThreadGroup. The sized pools give their threads 64K, 128K or 256K
 * stacks; executeSmall, executeMedium and executeLarge use them only when SystemInfo.isWindows()
 * is true and otherwise hand off to execute and the default pool. A rejected task has its stack
 * trace printed, is reported to the optional ErrorListener and makes the call return false.
 * shutdown stops all four pools and clears the singleton, so the next getInstance call builds a
 * new queue.
 */
package unlimited.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class WorkQueue
{
    private final int minThreads;
    private final int keepAliveSeconds;
    BlockingQueue queue;
    long stackSize = 65536;
    long timeoutMillis = 120000;
    ErrorListener errorHandler = null;
    
    /**
     * Shared singleton, created by getInstance or getDefaultInstance and set back to null by
     * shutdown.
     */
    static WorkQueue instance = null;
    
    ExecutorService smallStackPool = null;
    ExecutorService mediumStackPool = null;
    ExecutorService largeStackPool = null;
    ExecutorService defaultPool = null;
    
    ThreadGroup group = null;

    /**
     * The arguments only matter on the call that creates the instance; once it exists they are
     * ignored and the existing queue is returned. Synchronized on the class so that concurrent
     * first calls build a single queue.
     */
    public static synchronized WorkQueue getInstance( int minThreads, int keepAliveSeconds, ErrorListener errorHandler )
    {
        if ( instance == null )
        {
            instance = new WorkQueue( minThreads, keepAliveSeconds, errorHandler );
        }
        
        return instance;
    }
    public static synchronized WorkQueue getDefaultInstance()
    {
        if ( instance == null )
        {
            // Defaults: 10 minimum threads, 300 seconds keep-alive and no error listener.
            instance = new WorkQueue( 10, 300, null );
        }
        
        return instance;
    }
    private WorkQueue( int minThreads, int keepAliveSeconds, ErrorListener errorHandler )
    {
        this.minThreads = minThreads;
        this.keepAliveSeconds = keepAliveSeconds;
        this.errorHandler = errorHandler;
        
        group = new ThreadGroup( "WorkQueue group" );
        
        // Cached pools create threads on demand and reuse idle ones; the last Thread constructor
        // argument is the requested stack size in bytes, which the JVM may treat only as a hint.
        smallStackPool = Executors.newCachedThreadPool( new ThreadFactory() { public Thread newThread ( Runnable runnable ) { return new Thread( group, runnable, "Pool Worker 64K", 64*1024 ); } } );
        mediumStackPool = Executors.newCachedThreadPool( new ThreadFactory() { public Thread newThread ( Runnable runnable ) { return new Thread( group, runnable, "Pool Worker 128K", 128*1024 ); } } );
        largeStackPool = Executors.newCachedThreadPool( new ThreadFactory() { public Thread newThread ( Runnable runnable ) { return new Thread( group, runnable, "Pool Worker 256K", 256*1024 ); } } );
        defaultPool = Executors.newCachedThreadPool( new ThreadFactory() { public Thread newThread ( Runnable runnable ) { return new Thread( group, runnable, "Pool Worker Default" ); } } );

    } 

    /**
     * If shutdown has cleared the singleton, a new one is built and published, but the task still
     * goes to this object's defaultPool; a pool that has been shut down rejects it, which leads to
     * the catch and a false return.
     */
    public boolean execute( Runnable runnable )
    {
        synchronized ( this )
        {
            if ( instance == null )
            {
                instance = new WorkQueue( minThreads, keepAliveSeconds, errorHandler );
            }
        }

        try
        {
            defaultPool.execute( runnable );
            return true;
        }
        catch ( RejectedExecutionException e )
        {
            e.printStackTrace();
            if ( errorHandler != null ) errorHandler.onError( e );
        }
        return false;
    }
    
    public boolean executeSmall( Runnable runnable )
    {
        synchronized ( this )
        {
            if ( instance == null )
            {
                instance = new WorkQueue( minThreads, keepAliveSeconds, errorHandler );
            }
        }

        try
        {
            // Off Windows the task goes through execute, which catches and reports its own
            // rejection, so this catch only sees rejections from smallStackPool.
            if ( SystemInfo.isWindows() )
            {
                smallStackPool.execute( runnable );
                return true;
            }
            else
            {
                // Just use the default pool
                return execute( runnable );
            }
        }
        catch ( RejectedExecutionException e )
        {
            e.printStackTrace();
            if ( errorHandler != null ) errorHandler.onError( e );
        }
        return false;
    }
    public boolean executeMedium( Runnable runnable )
    {
        synchronized ( this )
        {
            if ( instance == null )
            {
                instance = new WorkQueue( minThreads, keepAliveSeconds, errorHandler );
            }
        }

        try
        {
            if ( SystemInfo.isWindows() )
            {
                mediumStackPool.execute( runnable );
                return true;
            }
            else
            {
                // Just use the default pool
                return execute( runnable );
            }
        }
        catch ( RejectedExecutionException e )
        {
            e.printStackTrace();
            if ( errorHandler != null ) errorHandler.onError( e );
        }
        return false;
    }
    public boolean executeLarge( Runnable runnable )
    {
        synchronized ( this )
        {
            if ( instance == null )
            {
                instance = new WorkQueue( minThreads, keepAliveSeconds, errorHandler );
            }
        }

        try
        {
            if ( SystemInfo.isWindows() )
            {
                largeStackPool.execute( runnable );
                return true;
            }
            else
            {
                // Just use the default pool
                return execute( runnable );
            }
        }
        catch ( RejectedExecutionException e )
        {
            e.printStackTrace();
            if ( errorHandler != null ) errorHandler.onError( e );
        }
        return false;
    }
    /**
     * Each pool finishes tasks already submitted but accepts no new ones, and clearing instance
     * lets getInstance and getDefaultInstance build a fresh queue afterwards.
     */
    public void shutdown()
    {
        defaultPool.shutdown();
        smallStackPool.shutdown();
        mediumStackPool.shutdown();
        largeStackPool.shutdown();
        instance = null;
    }

}
