package com.sap.cloud.account;

/**
 * Indicates that a certain tenant could not be resolved. Either the
 * tenant does not exist or it is not associated with an account.
 */
public class InvalidTenantException extends RuntimeException
{
	/**
	 * Creates a new instance based in a detail message and an exception
	 * which stands as root cause.
	 * @param message Detail message
	 * @param nestedException Root cause of this exception
	 */
	public InvalidTenantException(String message, Exception nestedException)

	{
		// Unchecked, so no throws clause is required; the nested exception becomes the cause
		// reported by getCause().
		super(message, nestedException);
	}

	/**
	 * Creates a new instance based in a detail message.
	 * @param message Detail message
	 */
	public InvalidTenantException(String message)
	{
		// No cause is set, so getCause() returns null unless initCause is called later.
		super(message);
	}
}
