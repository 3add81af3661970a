/*
 * Checked exception for encoding failures, built with no detail, a message or a wrapped cause.
 */
package barcode.hints;

/**
 * Generic encode exception.
 */
public final class EncodeException extends Exception
{

	public EncodeException()
	{
	}

	public EncodeException(final String message)
	{
		super(message);
	}

	public EncodeException(final Throwable cause)
	{
		super(cause);
	}
}
