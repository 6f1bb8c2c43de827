package unlimited.fc.core;

/**
 * Class that is a subclass of {@link Exception} that contains an integer error code.
 */
public class CodedException extends Exception
{
	/**
	 * -1 means no code was given or the given code was not numeric.
	 */
	private int errorCode = -1;

	public CodedException(String message)
	{
		super(message);
	}

	public CodedException(String message, String code)
	{
		super(message);

		try
		{
			// For example "42" gives 42; null or "abc" throws NumberFormatException and leaves -1.
			errorCode = Integer.parseInt(code);
		}
		catch (NumberFormatException nfEx)
		{
			errorCode = -1;
		}
	}

	public CodedException(Exception e)
	{
		// The error code stays -1 for wrapped exceptions.
		super(e);
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
