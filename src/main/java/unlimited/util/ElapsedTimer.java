/*
 * Measures elapsed milliseconds between start and stop, or up to now while running. The clock is
 * System.nanoTime, looked up by reflection when SystemInfo reports a newer Java, and otherwise
 * System.currentTimeMillis. Timestamps are guarded by lock.
 */
package unlimited.util;

import java.lang.reflect.Method;

/**
 * Timer object to log elapsed time, and has an elapsed()
 * method that returns the number of milliseconds in the timer
 * if it is running, otherwise returns the number of milliseconds
 * between the start and stop times.
 */
public class ElapsedTimer
{
  boolean running = false;
  long startTime = 0;
  long elapsedTime = 0; 

  boolean useNanoTime = false;
  Class systemClass = null;
  Method nanoTimeMethod = null;
  
  final Object lock = new Object();
  
  public ElapsedTimer()
  {
      useNanoTime = SystemInfo.isJavaAbove15();
      if (useNanoTime)
      {
          try
          {
              initNanoTime();
          }
          catch(Exception e)
          {
              e.printStackTrace();
              // If the reflective lookup fails, the timer keeps working on the wall clock instead.
              useNanoTime = false;
          }
      }
  }
  
  public void start()
  {
      synchronized(lock)
      {
          running = true;
          startTime = now();
      }
  }
  
  public long stop()
  {
      synchronized(lock)
      {
          running = false;
          // elapsedTime stores the stop timestamp, not a duration; elapsed() subtracts startTime,
          // so a start at 1000 and a stop at 1250 give 250.
          elapsedTime = now();
      }
      return elapsed();
  }
  
  public long stopAndReset()
  {
      long e = stop();
      reset();
      return e;
  }
  
  public void reset()
  {
      synchronized(lock)
      {                   
          startTime = 0;
          elapsedTime = 0;
      }
  }

  public long elapsed()
  {
      synchronized(lock)
      {
        // While running, the clock is read live; after reset() both stamps are 0, so a stopped
        // timer reports 0.
        if (running)
        { return now() - startTime;}
        else
        {return elapsedTime - startTime;}
      }
  }
  
  public long now()
  {                        
        if (useNanoTime)
        {
            try
            {
                // Nanoseconds are divided by 1,000,000 to get milliseconds; the mode is fixed at
                // construction, so start and stop share one time base.
                return ((Long)nanoTimeMethod.invoke(null,null)).longValue()/1000000;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // Returns 0 when the reflective call throws.
            return 0;
        }
        else
        {
            return System.currentTimeMillis();
        }
  }
  
  private void initNanoTime() throws ClassNotFoundException, NoSuchMethodException
  {
      systemClass = Class.forName("java.lang.System");
      nanoTimeMethod = systemClass.getMethod("nanoTime",null);
  }
  
  public static void main(String[] args) throws InterruptedException
  {
      ElapsedTimer tc = new ElapsedTimer();
      tc.start();
      Thread.sleep(30000);
      System.out.println("result: "+tc.elapsed());
  }

}
