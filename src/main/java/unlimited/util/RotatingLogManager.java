package unlimited.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.Deflater;

import unlimited.fc.admin.AdminStrings;

/**
 * Keeps one FileHandler on the given logger and replaces it with a new file once the daily
 * rotation time passes; the check runs on each published record.
 */
public class RotatingLogManager 
{
  FileHandler handler = null;
  String rotationTime = null;
  Date nextRotation = null;      
  Date rotationStart = null;
  Date previousRotation = null;
  Date followingRotation = null;

  String fileNamePattern = null;
  boolean append = false;
  String currentFileName = ""; 

  Level level;
  Formatter formatter;
  
  Logger logger;

  
  
  /**
   * Create an Object to manage log rotation at the 
   * time specified. On rotation the previous log file is zipped
   * and the unzipped file deleted.
   * 
   * @param logName acts as the pattern of the log filename; %d is replaced
   * by the dates of the rotation period
   * @param append if true, will append info to the current log
   * @param rotationTime the daily log rotation time
   * @param logger the logger this LogManager should be in control of
   * @throws IOException
   */
  public RotatingLogManager(String logName, boolean append, String rotationTime, Logger logger) 
  throws IOException
  {
    this.logger = logger;
    this.rotationTime = rotationTime;
    this.fileNamePattern = logName;
    this.append = append;
    // The dates must be computed first, since openHandler builds the file name from rotationStart
    // and nextRotation.
    computeRotationDates();
    openHandler(false);	
  }

  public synchronized void rotateIfNeeded() 
  throws IOException, SecurityException
  {
    Date now = Calendar.getInstance().getTime();
    // Rotation happens only when a record is published after nextRotation, not on a timer.
    if (now.after(nextRotation))
    {
      computeRotationDates();
      openHandler(true);
    }
  }
  
  public synchronized void setRotationTime(String rotationTime)
  {
      this.rotationTime = rotationTime;
      computeRotationDates();
      try
      {
          // Opens a file for the new period without zipping the one just closed.
          openHandler(false);
      }
      catch(IOException e)
      {
          System.err.println("Error rotating logs");
          e.printStackTrace();
      }
      catch(SecurityException e)
      {
          System.err.println("Error rotating logs");
          e.printStackTrace();
      }
  }

  public FileHandler getHandler()
  {
	return this.handler;
  }

  public synchronized void close()
  {  
	logger.removeHandler(handler);
	handler.close();
  }

  /**
   * The level is kept so that handlers opened by later rotations get it too.
   */
  public void setLevel(Level level)
  {
  	this.level = level;
	handler.setLevel(level);
  }

  
  public void setFormatter(Formatter formatter)
  {
  	this.formatter = formatter;
	handler.setFormatter(formatter);
  }
  
  
  private void computeRotationDates()
  {
	// Determine the rotation dates around today's rotation time:
	// if today's rotation time is still ahead, it is the next rotation,
	// else the next rotation is at that time tomorrow
    Date rotationTime = null;      
    
    try
    {
      rotationTime = (Date) AdminStrings.TIME_FORMAT.parseObject(this.rotationTime);
    }
    catch(Exception e)
    {
        try
        {
            rotationTime = (Date) AdminStrings.FALLBACK_TIME_FORMAT.parseObject(this.rotationTime);
        }
        catch(Exception e2)
        {
          e2.printStackTrace();
        }
    }
    
    Calendar rotationCal = Calendar.getInstance();
    rotationCal.setTime(rotationTime);

    Calendar cal = Calendar.getInstance();
    // Only the hour and minute come from the parsed time; the day is today.
    cal.set(Calendar.HOUR_OF_DAY, rotationCal.get(Calendar.HOUR_OF_DAY));
    cal.set(Calendar.MINUTE, rotationCal.get(Calendar.MINUTE));
    cal.set(Calendar.SECOND, 0);  // run rotation on the minute (second not needed)
    
    Date rotationModified = cal.getTime(); // give today the rotationTime
    
    Date now = Calendar.getInstance().getTime();

    // With rotation at 02:00, at 10:00 the period runs from today 02:00 to tomorrow 02:00, while
    // at 01:00 it runs from yesterday 02:00 to today 02:00. previousRotation is one day before
    // rotationStart and followingRotation one day after nextRotation.
    if (rotationModified.after(now)) // if it's after now
    {
		// the current period started at yesterday's rotation time
		// and ends at today's
       this.nextRotation = rotationModified;

       // The default lenient Calendar carries day-of-year changes across year ends.
       cal.set(Calendar.DAY_OF_YEAR,cal.get(Calendar.DAY_OF_YEAR)+1);       	
       this.followingRotation = cal.getTime();

       cal.set(Calendar.DAY_OF_YEAR,cal.get(Calendar.DAY_OF_YEAR)-2);       	
       this.rotationStart = cal.getTime();

       cal.set(Calendar.DAY_OF_YEAR,cal.get(Calendar.DAY_OF_YEAR)-1);       	
       this.previousRotation = cal.getTime();
       
    }    
    else // the current period started at today's rotation time
    {        
       this.rotationStart = cal.getTime();

       cal.set(Calendar.DAY_OF_YEAR,cal.get(Calendar.DAY_OF_YEAR)+1); 
       this.nextRotation = cal.getTime();

       cal.set(Calendar.DAY_OF_YEAR,cal.get(Calendar.DAY_OF_YEAR)+1); 
       this.followingRotation = cal.getTime();
       
       cal.set(Calendar.DAY_OF_YEAR,cal.get(Calendar.DAY_OF_YEAR)-3);       	
       this.previousRotation = cal.getTime();
    }
    
  }

  private void openHandler(boolean zip)
  throws SecurityException, IOException
  {
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("ddMMyy-HHmm");
    SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
    String prefix= "";
	String oldFilename = this.currentFileName;
	
	Calendar cal = Calendar.getInstance();
	cal.setTime(nextRotation);
	
	// A midnight rotation names the file by its start day ("ddMMyy"). Any other time puts the
	// start and the end, "ddMMyy-HHmm_ddMMyy-HHmm", in place of %d.
	if (cal.get(Calendar.HOUR_OF_DAY)==0 && cal.get(Calendar.MINUTE)==0)
		currentFileName = TextUtils.replaceAll(this.fileNamePattern,"%d",dateFormat.format(rotationStart));
	else
		currentFileName = TextUtils.replaceAll(this.fileNamePattern,"%d",dateTimeFormat.format(rotationStart)+"_"+dateTimeFormat.format(nextRotation));

	// On rotation the old handler is detached and closed before its file is zipped. On the first
	// open, the file of the previous period is zipped if it still exists.
	if (handler != null)
    {
      logger.removeHandler(handler);
      handler.close();
      if (zip) 
	  	zipAndDelete(oldFilename); 
    }
	else
	{
		Calendar.getInstance();
		cal.setTime(nextRotation);
		prefix= "";
		String oldZip = "";
		
		if (cal.get(Calendar.HOUR_OF_DAY)==0 && cal.get(Calendar.MINUTE)==0)
			oldFilename = TextUtils.replaceAll(this.fileNamePattern,"%d",dateFormat.format(previousRotation));
		else
			oldFilename = TextUtils.replaceAll(this.fileNamePattern,"%d",dateTimeFormat.format(previousRotation)+"_"+dateTimeFormat.format(rotationStart));

		if (new File(oldFilename).exists())
		{
			zipAndDelete(oldFilename); 
		}
	}

    handler = new RotatingFileHandler(currentFileName, append, this);

    try
    {
      // A failure to set UTF-8 is ignored and the handler is used as it is.
      handler.setEncoding("UTF-8");
    }	
    catch (UnsupportedEncodingException e) {
        } catch (SecurityException e){}
    // Each rotation creates a new handler, so the level and formatter set earlier are applied
    // again.
    if (level != null) handler.setLevel(level);
    if (formatter != null) handler.setFormatter(formatter);
    logger.addHandler(handler);
  }
  
  private void zipAndDelete(final String oldFilename)
  {
	if (oldFilename==null || oldFilename.equals("")) return;

	final Vector files = new Vector();
    File oldFile = new File(oldFilename);
    if (!oldFile.exists())
    	return;
	files.add(oldFile);

  	final File zipFile = new File(oldFilename+".zip");
	// Zipping runs on its own thread so the publishing call is not held up; the plain file is
	// deleted only if zipFiles returns without an exception.
	new Thread()
	{
  		@Override
  		public void run()
		{
    		try
    		{
    			ZipUtil.zipFiles(zipFile,false,files,Deflater.BEST_COMPRESSION);
    			new File(oldFilename).delete();
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
  		}
	}.start();

  }
  
  public String getCurrentFileName(){return this.currentFileName;}
  
  // FileHandler that lets its manager rotate the log before each record is published
  class RotatingFileHandler extends FileHandler
  {
    RotatingLogManager owner;

    public RotatingFileHandler(String logName, boolean append, RotatingLogManager owner)
    throws IOException
    {
      super(logName, append);
      this.owner = owner;
    }

    @Override
    public void publish(LogRecord record)
    {
      try
      {
		// rotateIfNeeded is synchronized on the manager and advances nextRotation, so records
		// published at the same time rotate only once.
		owner.rotateIfNeeded();
      }
      catch(IOException e)
      {
          System.err.println("Error rotating logs");
          e.printStackTrace();
      }
      catch(SecurityException e)
      {
          System.err.println("Error rotating logs");
          e.printStackTrace();
      }
      // After a rotation this handler is closed: the record goes to the new one.
      if (owner.getHandler() != this)
        owner.getHandler().publish(record);
      else
        super.publish(record);
	}
  }
}
