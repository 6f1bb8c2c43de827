package unlimited.fc.core;

/**
 * Exception signalling a session error.
 */
public class SessionException extends CodedException
{
	public SessionException( String message )
	{
		// No code is given, so getErrorCode returns -1.
		super( message );
	}
}
