package unlimited.fc.core;

/**
 * Error thrown to indicate that there was a transfer error of some sort.
 */
public class TransferException extends CodedException
{
	public TransferException(final String message)
	{
		super(message);
	}
}
