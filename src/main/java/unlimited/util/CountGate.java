package unlimited.util;

/*
 * CountGate is a 'gate' that will wait until a count has been released for as 
 * many times counted down. 
 */
public class CountGate 
{
    int count = 0;

    public CountGate(int count)
    {
        this.count = count;
    }

    public synchronized void release()
    {
        // The count never goes below zero, so extra releases are ignored.
        if (count>0)
            count--;
        notifyAll();
    }

    public synchronized void setCount(int count)
    {
        this.count = count;
        notifyAll();
    }
    
    public synchronized void awaitZero()
    {
        // Returns only when the count is zero or less; an interrupt is printed and waiting
        // resumes.
        while(count>0)
        {
            try
            {   
                wait();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
}
