package unlimited.fc.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.util.logging.LogFormatter;
import unlimited.util.RotatingLogManager;

/**
 * Class to handle logging information to log files and to the console.
 */
public final class FileLogger {	
	/** The dev log file name, without extension or path */
	private static final String devLogName = "Dev";
	/** The user log file name, without extension or path */
	private static final String usrLogName = "Usr";	
	/** Extension for log files */
	private static final String logExtension = ".log";	
	/** Utility constant returned when no log path is available */
	private static final String emptyString = "";
	/** The default name prefixed to the log files within the chosen log directory */
	private static final String logDirName = "FCLog";
	
	/** The platform specific file separator representative string */
	private static final String fileSeparator = System.getProperty("file.separator");

	/** The logger instance to use */
	private Logger logger;	
	
	/** Path prefix of the current log files inside the logs directory */
	private StringBuffer logSubDirBuffer;
	/** Path to the logs directory */
	private StringBuffer logDirBuffer;
	
	/** To handle writing messages to the dev log */
	private RotatingLogManager devHandler;
	
	/** To handle writing messages to the user log */
	private RotatingLogManager usrHandler;
	
	/** To handle writing messages to the console, shared by all instances */
	private static ConsoleHandler consoleHandler;
	
	/** The log level of messages being logged to the user log */
	private Level level;
	/**
	 * Daily rotation time handed to each RotatingLogManager when it is created; setRotationTime
	 * also pushes a new value to handlers that already exist.
	 */
	String rotationTime = "00:00";
	/**
	 * Default constructor, uses the "unlimited" logger.
	 */
	public FileLogger()
	{
		logger = Logger.getLogger("unlimited");
		// Records stop at this logger and never reach the root logger's handlers, so output goes
		// only to handlers attached here; without this every message would also appear on the root
		// console handler.
		logger.setUseParentHandlers(false);
		level = Level.INFO;
	}
	
	/**
	 * Constructor.
	 * @param loggerName Name of the logger
	 */
	public FileLogger(String loggerName)
	{
		logger = Logger.getLogger(loggerName);
		logger.setUseParentHandlers(false);
		level = Level.INFO;
	}
	
	/**
	 * Stores the value for handlers created later and applies it to any existing ones. The string
	 * is passed through without any check.
	 */
	public void setRotationTime(String rotation){
		rotationTime = rotation;
		if(usrHandler != null){
			usrHandler.setRotationTime(rotationTime);
		}
		if(devHandler != null){
			devHandler.setRotationTime(rotationTime);
		}
	}
	
	/**
	 * Sets the path to the directory to store the log files in, the directory separator character
	 * must be appropriate for the current Operating System.
	 * @param dir String representation of the path to the desired directory
	 * @return true if the path was set
	 */
	public synchronized boolean setLogDir(String dir)
	{
		boolean result = true;
		
		// Null or empty input is rejected and the previously set directory is kept.
		if( null == dir || 0 == dir.length())
		{
			result = false;
		}
		else
		{
			if( null == logDirBuffer)
			{
				logDirBuffer = new StringBuffer(dir);
				
			}
			else
			{
				// The existing buffer is reused rather than replaced.
				logDirBuffer.setLength(0);
				logDirBuffer.append(dir);
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the path of the log file that is currently active
	 * @return Path of current active log file.
	 */
	public synchronized String getActiveLogPath()
	{
		// The user log wins over the dev log; an empty string means initLogFiles has not created
		// either handler.
		if(null != usrHandler)
			return usrHandler.getCurrentFileName();
		else if( null != devHandler )
			return devHandler.getCurrentFileName();
		else
			return emptyString;
	}
	
	/**
	 * Gets the path of the log directory, only the last directory path entered.
	 * If a log path is not set, empty string is returned.
	 * @return Set log directory path, or an empty string otherwise
	 */
	public synchronized String getLogDir()
	{
		String dir = null;
		
		if( null == logDirBuffer )
		{
			dir = emptyString;
		}
		else
		{
			dir = logDirBuffer.toString();
		}
		
		return dir;
	}
	
	/**
	 * Gets the path of the active log file
	 * @return Active log path, or an empty string otherwise
	 */
	public synchronized String getLogPath()
	{
		return getActiveLogPath();
	}
	
	/**
	 * Sets the minimum log level of messages to log to the user log.
	 * @param newLevel Log level to set
	 */
	public synchronized void setLevel(Level newLevel)
	{
		// The level is stored so that initLogFiles can apply it to a user handler created later.
		level = newLevel;
		
		//This will throw an exception if applied before usrHandler creation
		if( null != usrHandler )
		{
			usrHandler.setLevel(level);
		}
	}

	/**
	 * Sets the name of the sub-directory inside logs directory to store the logs in
	 * @param subDir Name of desired sub-dir
	 * @return True if subDir parameter is not null or empty
	 */
	public synchronized boolean setLogSubDir(String subDir)
	{
		boolean result = true;
		
		if( null == subDir || 0 == subDir.length() )
		{
			result = false;
		}
		else
		{
			// This is a name prefix for the log files, not a real sub-directory; see initLogFiles.
			logSubDirBuffer = new StringBuffer(subDir);
		}
		
		return result;
	}
	
	/**
	 * 
	 *	Reads the user log file and returns an array of the last 'count' log entries.<BR>
	 *	Note that performance will be affected with large log files.
	 *	@param count The number of lines to return from the log 
	 *	@return String array of the last log lines in the log.
	 *	@exception Exception If it cannot read from the underlying log file.
	 */
	public synchronized String[] tailLines(int count) throws Exception {
	    // Requires the user log to be initialised first, since usrHandler is dereferenced without
	    // a check.
	    String fileName = usrHandler.getCurrentFileName();
	    
	    //this assumes the platform default encoding
	    
	    RandomAccessFile logFile = new RandomAccessFile(new File(fileName), "r" );
	    
	    long pos = 0;
	    int distanceToEnd = 0;
	    long length = logFile.length();
	    
	    // The scan starts before the last byte, so a trailing newline is not counted as one of the
	    // lines.
	    pos = length - 1; // -1 to skip the very last byte which is usually 10 (newline)
	    logFile.seek(Math.max(pos, 0)); // an empty file has no last byte
	    /**
	     *  Keep reading backwards until count number of newlines are found or pos is at beginning of file (0)
	     */
	    while (distanceToEnd < count && pos>0)  
	    {  
	        //Go to special byte
	      logFile.seek(--pos);
	      // Scans backwards one byte at a time, counting newline bytes, until count are found or
	      // pos reaches 0.
	      byte byteRead;
	      //Read single byte, 8 bits = 1 byte
	      if ((byteRead = logFile.readByte()) == 10) //result 10 = \n newline, 13 is '\r'
	          distanceToEnd++;  
	    }  
	    // The read starts after the last newline counted, or at the start of a shorter file.
	    if (distanceToEnd < count) logFile.seek(0);
	    byte []buf= new byte[(int)(length - logFile.getFilePointer())];
	    logFile.read(buf);
	    String lines = new String(buf);
	    logFile.close();
	    // Splits on "\n" only, so a '\r' written before each newline stays at the end of its line.
	    return lines.split("\n");
	}
	
	/**
	 * Adds a Handler to the provided Logger
	 * @param handler The Handler to add
	 */
	public synchronized void addHandler(Handler handler)
	{
		// Handlers are compared with equals, so the same handler is never attached twice; a
		// duplicate would write every record twice.
		if( !Arrays.asList(logger.getHandlers()).contains(handler) )
		{
			logger.addHandler(handler);
		}
	}
	
	/**
	 * Removes a Handler from the provided Logger
	 * @param handler The Handler to remove
	 */
	public synchronized void removeHandler(Handler handler)
	{
		logger.removeHandler(handler);
	}
	
	/**
	 * Initializes log files and log file handlers.
	 * @return true if initialization was successful
	 */
	public synchronized boolean initUserLogs()
	{
		return initLogFiles(false);
	}	
	
	/**
	 * Enables writing log messages to the console, using only one shared
	 * console handler.  If output can be directed to a file instead, this is recommended.
	 * @return True if successfully enabled
	 */
	public synchronized boolean enableConsoleLogging()
	{	
		// Apply our formatter to the root handlers unless a logging configuration file is specified.
		if (!System.getProperties().containsKey("java.util.logging.config.file"))
		{
			// The root handlers get LogFormatter only when no logging config file is named, so an
			// external configuration keeps its own formatting. This runs on every call, even when
			// the console handler already exists.
			Handler[] handlers = Logger.getLogger("").getHandlers();
			for ( int index = 0; index < handlers.length; index++ )
			{
				handlers[index].setFormatter(new LogFormatter());
			}
		}			
		// consoleHandler is static and shared: a later call attaches it to this instance's logger,
		// once, and returns true.
		if( consoleHandler != null){
			addHandler(consoleHandler);
			return true;
		}
		
		boolean result = true;
		try
		{
			consoleHandler = new ConsoleHandler();
			try {
				// If UTF-8 cannot be set, the handler keeps its default encoding and console
				// logging is still enabled.
				consoleHandler.setEncoding("UTF-8");
			} catch (UnsupportedEncodingException e1) {
				//encoding not supported
			} catch (SecurityException e) {
				//can't change encoding
			}
			consoleHandler.setFormatter(new LogFormatter());
			logger.addHandler(consoleHandler);
		}
		catch( SecurityException ex)
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Disables and removes the console log handler.
	 */
	public synchronized void disableConsoleLogging()
	{
		try
		{
			// Detaches the shared handler from this logger only. The static field stays set, so a
			// later enableConsoleLogging attaches the same handler again.
			logger.removeHandler(consoleHandler);
		}
		catch( Exception ex )
		{
			//handler doesnt exist, no need to do again		
		}
	}
	
	/**
	 * Initialized log file handlers and the log file output streams.
	 * The default log directory is the current working directory,
	 * if no other log directory has been set, and
	 * the log files will be in that directory with the name [sub-dir name]Usr.log
	 * (and [sub-dir name]Dev.log for the developer log).
	 * If no sub-dir name is set, "FCLog" is used.
	 * @param buildDeveloper If both the developer and client logs should be created
	 * @return true if the user log file could be created and initialized successfully
	 */
	public synchronized boolean initLogFiles(boolean buildDeveloper)
	{
		boolean result = true;
		int filenum = 1;
		
		// Falls back to the current working directory when setLogDir was never called
		// successfully.
		while( null == logDirBuffer )
		{
			// Use the current working directory.
			logDirBuffer = new StringBuffer( System.getProperty("user.dir"));
		}
		
		if( null == logSubDirBuffer )
		{
			//Use the default sub-dir name
			logSubDirBuffer = new StringBuffer(logDirName);
		}
		
		
		//create the log directory
		StringBuffer sdPathBuff = new StringBuffer("");
		// The file names are appended directly to this prefix with no separator. For example
		// "/logs" + "/" + "FCLog" + "Usr.log" gives "/logs/FCLogUsr.log".
		sdPathBuff.append(logDirBuffer).append(fileSeparator).append(logSubDirBuffer);
		
		// Only the log directory itself is created, because the sub-dir name is a file name
		// prefix.
		File logDir = new File(logDirBuffer.toString());
		logDir.mkdirs(); 
		
		// Remembers the prefix length so the user log name can replace the dev log name in the
		// same buffer.
		int parsePointer = sdPathBuff.length();
		//create the logger log file handlers
		//e.g logDirPath + logDirName + logName + .log -> devLogName Dev
		if( buildDeveloper )
		{
			sdPathBuff.append(devLogName).append(logExtension);
			// Dev log is always Level.ALL. Its success flag is ignored, so the return value
			// reflects only the user log.
			createDevHandler(sdPathBuff.toString(), Level.ALL,rotationTime);
			sdPathBuff.setLength(parsePointer);
			sdPathBuff.append(usrLogName).append(logExtension);
			result = createUsrHandler(sdPathBuff.toString(), level,rotationTime);
		}
		else
		{
			sdPathBuff.append(usrLogName).append(logExtension);
			result = createUsrHandler(sdPathBuff.toString(), level,rotationTime);
		}
		
		return result;
	}
	
	/**
	 * Creates and initializes the user file handler and the file output stream.
	 * @param path The path to the log file.
	 * @param handlerLevel The Java Level of messages to write to the log
	 * @param rTime The time of log rotation per day (00:00 for midnight).
	 * @return True on successful creation, false on error (log not created)
	 */
	private synchronized boolean createUsrHandler( String path, Level handlerLevel, String rTime)
	{
		boolean result = true;
		
		try
		{
			//true for append if user log already has information inside
			usrHandler = new RotatingLogManager(path,true,rTime, logger);
		}		
		catch( SecurityException ex)
		{
			result = false;
		} catch (IOException e) {
			result = false;
		}
		
		if( result == true )
		{
			// On failure usrHandler keeps whatever it held before, and its level and formatter are
			// left unchanged.
			usrHandler.setLevel(handlerLevel);
			usrHandler.setFormatter(new LogFormatter());
		}
		
		return result;
	}
	
	/**
	 * Creates and initializes the dev file handler and the file output stream.
	 * @param path The path to the log file.
	 * @param handlerLevel The Java Level of messages to write to the log
	 * @param rTime The time of day each day to rotate the log , 00:00 is midnight
	 * @return True on successful creation, false on error (log not created)
	 */
	private synchronized boolean createDevHandler( String path, Level handlerLevel ,String rTime )
	{
		boolean result = true;
		
		try
		{
			//true for append if dev log already has information inside
			devHandler = new RotatingLogManager(path,true,rTime, logger);
		}
		catch( SecurityException ex)
		{
			result = false;
		} catch (IOException e) {
			result = false;
		}
		
		if( result == true )
		{
			// On failure devHandler keeps its previous value.
			devHandler.setLevel(handlerLevel);
			devHandler.setFormatter(new LogFormatter());
		}
		
		return result;
	}
	
	/**
	 * Logs an unexpected exception as an error without a message
	 * @param e Exception to log
	 */
	public synchronized void logException( Throwable e )
	{
		if( null != e )
		{
			// Logged with an empty message at SEVERE; a null throwable logs nothing.
			logger.log(Level.SEVERE, "", e);
		}
	}
	
	/**
	 * Logs stack trace of an exception, and additional information.
	 * @param extraInfo The additional information to associate with the stack trace
	 * @param e The exception thrown
	 */
	public synchronized void logError( String extraInfo, Throwable e )
	{
		// Nothing is logged when extraInfo is null or empty, even if an exception is given.
		if( null != extraInfo && 0 != extraInfo.length() )
		{
			logger.log(Level.SEVERE,extraInfo,e);
		}
	}
	
	/**
	 * Writes a message to the log at the given level.
	 * @param message The message to log
	 * @param e The exception to log a stacktrace of
	 * @param messageLevel The log level to write the message at
	 */
	public synchronized void logWithLevel(String message, Throwable e, Level messageLevel)
	{
		// Nothing is logged when message is null or empty, even if an exception is given.
		if( null != message && 0 != message.length() )
		{
			logger.log(messageLevel,message,e);
		}
	}
	
	/**
	 * Logs a detail for developers, below the user log's default level.
	 * @param message Message to write to the log
	 */
	public synchronized void debug( String message )
	{
		logMessage( Level.FINE, message );
	}

	public synchronized void log( Level messageLevel, String message )
	{
		logMessage( messageLevel, message );
	}

	public synchronized void log( Level messageLevel, StringBuffer message )
	{
		logBuffer( messageLevel, message );
	}

	/**
	 * Logs an informational message.
	 * @param message Message to write to the log
	 */
	public synchronized void logInfo( String message )
	{
		logMessage( Level.INFO, message );
	}
	
	/**
	 * Writes a message to the log at the provided Level.
	 * @param messageLevel The Level to write at
	 * @param message The message to write
	 */
	public synchronized void logMessage(Level messageLevel, String message)
	{
		if( null != message && 0 != message.length() )
		{
			logger.log(messageLevel,message);
		}
	}
	
	/**
	 * Writes the contents of the StringBuffer to the log at the Level messageLevel.
	 * @param messageLevel Level to write the contents of the buffer at
	 * @param buffer StringBuffer to write to the file
	 */
	public synchronized void logBuffer(Level messageLevel, StringBuffer buffer)
	{
		if( null != buffer && 0 != buffer.length() )
		{
			// substring(0) copies the buffer's current contents into a String before logging.
			logger.log(messageLevel,buffer.substring(0));
	    }
	}
	
	/**
	 * Closes the log file handlers.
	 */
	public synchronized void closeHandlers()
	{
		if( null != usrHandler )
		{
			// The handler fields are not cleared, so getActiveLogPath still reports the closed
			// file names.
			usrHandler.close();
		}
		if( null != devHandler )
		{
			devHandler.close();
		}
	}
}
