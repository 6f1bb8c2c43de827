/*
 * Renders a log record as one text line of timestamp, level name and formatted message, followed
 * by the thrown exception's stack trace on the lines after it.
 */
package unlimited.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats each log record on one line: time, level and message, then the stack trace of an
 * attached exception, if any.
 */
public class LogFormatter extends Formatter
{
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Synchronized because the SimpleDateFormat field is shared and not thread-safe; formatMessage
	 * applies the record's parameters to its message text.
	 */
	public synchronized String format(LogRecord record)
	{
		StringBuffer line = new StringBuffer();
		line.append(timeFormat.format(new Date(record.getMillis())));
		line.append(' ').append(record.getLevel().getName());
		line.append(' ').append(formatMessage(record));
		line.append('\n');
		if (record.getThrown() != null)
		{
			StringWriter trace = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(trace));
			line.append(trace);
		}
		return line.toString();
	}
}
