package com.sap.conn.jco;

/**
 * Exception thrown by the J2SE Connector.<br>
 * The <code>JCoException</code> provides the following information:
 * <ul>
 * <li>{@link #getKey()}: the exception key, by default derived from the exception group's constant name.
 * <li>{@link #getGroup()}: the exception group constant (one of the <code>JCO_ERROR_*</code> constants).
 * <li>{@link #getMessage()}: the exception message.
 * </ul>
 * If ABAP message details are available, the message number, class, type and parameters
 * can be retrieved by their respective <code>get</code> methods. All details are combined
 * in the {@link #toString() toString()} output.
 */
public class JCoException extends Exception
{
	/**
	 * The serialization version of this class.
	 */
	static final long serialVersionUID = 20050909001L;

	/**
	 * The general exception group indicating a JCo programming error.
	 */
	public final static int JCO_ERROR_PROGRAM = 101;

	/**
	 * The general exception group indicating incorrect or insufficient configuration.
	 */
	public final static int JCO_ERROR_CONFIGURATION = 101;

	/**
	 * The exception group indicating a communication error.
	 */
	public final static int JCO_ERROR_COMMUNICATION = 102;

	/**
	 * The exception group indicating a logon failure.
	 */
	public final static int JCO_ERROR_LOGON_FAILURE = 103;

	/**
	 * The exception group indicating a system failure.
	 */
	public final static int JCO_ERROR_SYSTEM_FAILURE = 104;

	/**
	 * The exception group indicating that an application exception has been raised.
	 */
	public final static int JCO_ERROR_APPLICATION_EXCEPTION = 105;

	/**
	 * The exception group indicating a resource error.
	 */
	public final static int JCO_ERROR_RESOURCE = 106;

	/**
	 * The exception group indicating a protocol error.
	 */
	public final static int JCO_ERROR_PROTOCOL = 107;

	/**
	 * The exception group indicating an internal error.
	 */
	public final static int JCO_ERROR_INTERNAL = 108;

	/**
	 * The exception group indicating that the operation has been cancelled.
	 */
	public final static int JCO_ERROR_CANCELLED = 109;

	/**
	 * The exception group indicating a busy state.
	 */
	public final static int JCO_ERROR_STATE_BUSY = 110;

	/**
	 * The exception group indicating an ABAP class-based exception.
	 */
	public final static int JCO_ERROR_ABAP_CLASS_EXCEPTION = 111;

	/**
	 * The exception group indicating that the current request has been cancelled.
	 */
	public final static int JCO_ERROR_REQUEST_CANCELLED = 112;

	/**
	 * The general exception group indicating that a registration has been denied.
	 */
	public final static int JCO_ERROR_REGISTRATION_DENIED = 113;

	/**
	 * The exception group for extension-related exceptions.
	 */
	public final static int JCO_ERROR_EXTENSION = 120;

	/**
	 * The general exception group indicating a null handle.
	 */
	public final static int JCO_ERROR_NULL_HANDLE = 121;

	/**
	 * The general exception group indicating that a data conversion has failed.
	 */
	public final static int JCO_ERROR_CONVERSION = 122;

	/**
	 * The general exception group indicating that a function module has not been found.
	 */
	public final static int JCO_ERROR_FUNCTION_NOT_FOUND = 123;

	/**
	 * The general exception group indicating an illegal TID.
	 */
	public final static int JCO_ERROR_ILLEGAL_TID = 124;

	/**
	 * The exception group indicating that a code page is not supported.
	 */
	public final static int JCO_ERROR_UNSUPPORTED_CODEPAGE = 125;

	/**
	 * The general exception group indicating that an ABAP exception has been raised.
	 */
	public final static int JCO_ERROR_ABAP_EXCEPTION = 126;

	/**
	 * The exception group indicating that a field of a table or a structure is not defined.
	 */
	public final static int JCO_ERROR_FIELD_NOT_FOUND = 127;

	/**
	 * The exception group indicating that an operation is not supported.
	 */
	public final static int JCO_ERROR_NOT_SUPPORTED = 128;

	/**
	 * The general exception group indicating an error during server startup.
	 */
	public final static int JCO_ERROR_SERVER_STARTUP = 129;

	/**
	 * The general exception group indicating an XML parser error.
	 */
	public final static int JCO_ERROR_XML_PARSER = 130;

	/**
	 * The general exception group indicating an illegal argument.
	 */
	public final static int JCO_ERROR_ILLEGAL_ARGUMENT = 131;

	/**
	 * The general exception group indicating that a concurrent call has been detected.
	 */
	public final static int JCO_ERROR_CONCURRENT_CALL = 132;

	/**
	 * The general exception group indicating an invalid handle.
	 */
	public final static int JCO_ERROR_INVALID_HANDLE = 133;

	/**
	 * The general exception group indicating an initialization error.
	 */
	public final static int JCO_ERROR_INITIALIZATION = 134;

  	/**
  	 * The general exception group indicating that a timeout has occurred.
  	 */
  	public final static int JCO_ERROR_TIMEOUT = 135;
  	
  	/**
  	 * The general exception group indicating an illegal state.
  	 */
  	public final static int JCO_ERROR_ILLEGAL_STATE = 136;  	

	/**
  	 * The exception group indicating that a password change is required.
  	 */
    public final static int JCO_ERROR_PASSWORD_CHANGE_REQUIRED = 138;  	

	/**
	 * The exception group indicating that loading DSR has failed.
	 */
	public final static int JCO_ERROR_DSR_LOAD_ERROR = 150;

	/**
	 * The exception group indicating that a session reference is not valid.
	 */
	public final static int JCO_ERROR_SESSION_REF_NOT_VALID = 153;

	/**
	 * The general exception group indicating that JARM could not be loaded.
	 */
	public final static int JCO_ERROR_JARM_LOAD_ERROR = 155;

	/**
	 * The exception group indicating an error of a data provider.
	 */
	public final static int JCO_ERROR_DATA_PROVIDER_ERROR = 156;

	/**
	 * The exception group indicating an error of the shareable container.
	 */
	public final static int JCO_ERROR_SHAREABLE_CONTAINER = 160;

	/**
	 * The general exception group indicating an error while creating a session.
	 */
	public final static int JCO_ERROR_CREATE_SESSION = 170;

	/**
	 * The general exception group indicating an error while passivating a session.
	 */
	public final static int JCO_ERROR_PASSIVATE_SESSION = 171;

	/**
	 * The general exception group indicating an error while restoring a session.
	 */
	public final static int JCO_ERROR_RESTORE_SESSION = 172;

	/**
	 * The general exception group indicating an error while destroying a session.
	 */
	public final static int JCO_ERROR_DESTROY_SESSION = 173;

	/**
	 * The exception group indicating that destination data is invalid.
	 */
	public final static int JCO_ERROR_DESTINATION_DATA_INVALID = 180;

	/**
	 * The exception group indicating that server data is invalid.
	 */
	public final static int JCO_ERROR_SERVER_DATA_INVALID = 181;

	/**
	 * The general exception group indicating an invalid repository cache.
	 */
	public final static int JCO_ERROR_INVALID_REPOSITORY_CACHE = 190;

	/**
	 * The general exception group indicating a repository serialization error.
	 */
	public final static int JCO_ERROR_REPOSITORY_SERIALIZATION = 191;

	/**
	 * The exception key.
	 */
	private String key;

	/**
	 * The exception group as a number.
	 */
	private int group;

	/**
	 * The remote system information.
	 */
	private String remoteSystemInfo;

	/**
	 * The ABAP message class.
	 */
	private String messageClass;

	/**
	 * The ABAP message type.
	 */
	private char messageType;

	/**
	 * The ABAP message number.
	 */
	private String messageNumber;

	/**
	 * The ABAP message parameters.
	 */
	private String[] messageParameters;


	/**
	 * Returns the key for an exception group, built from the group's constant name.
	 * @param group the exception group
	 * @return the key, or <code>JCO_UNKNOWN_GROUP_</code> followed by the group number for unknown groups
	 */
	static String getKeyForGroup(int group) {
		
		// Groups 101 through 191 map to their constant's own name, and any other number falls to
		// the default case, which generates a key like JCO_UNKNOWN_GROUP_200.
		switch (group) {

			// JCO_ERROR_PROGRAM and JCO_ERROR_CONFIGURATION share the value 101, so only one case
			// label can exist for them, and both resolve to the configuration key.
			case JCO_ERROR_PROGRAM:
				return "JCO_ERROR_CONFIGURATION";
				
			case JCO_ERROR_COMMUNICATION:
				return "JCO_ERROR_COMMUNICATION";
				
			case JCO_ERROR_LOGON_FAILURE:
				return "JCO_ERROR_LOGON_FAILURE";
				
			case JCO_ERROR_SYSTEM_FAILURE:
				return "JCO_ERROR_SYSTEM_FAILURE";
				
			case JCO_ERROR_APPLICATION_EXCEPTION:
				return "JCO_ERROR_APPLICATION_EXCEPTION";
				
			case JCO_ERROR_RESOURCE:
				return "JCO_ERROR_RESOURCE";
				
			case JCO_ERROR_PROTOCOL:
				return "JCO_ERROR_PROTOCOL";
				
			case JCO_ERROR_INTERNAL:
				return "JCO_ERROR_INTERNAL";
				
			case JCO_ERROR_CANCELLED:
				return "JCO_ERROR_CANCELLED";
				
			case JCO_ERROR_STATE_BUSY:
				return "JCO_ERROR_STATE_BUSY";
				
			case JCO_ERROR_ABAP_CLASS_EXCEPTION:
				return "JCO_ERROR_ABAP_CLASS_EXCEPTION";
				
			case JCO_ERROR_REQUEST_CANCELLED:
				return "JCO_ERROR_REQUEST_CANCELLED";
				
			case JCO_ERROR_REGISTRATION_DENIED:
				return "JCO_ERROR_REGISTRATION_DENIED";
				
			case JCO_ERROR_EXTENSION:
				return "JCO_ERROR_EXTENSION";
				
			case JCO_ERROR_NULL_HANDLE:
				return "JCO_ERROR_NULL_HANDLE";
				
			case JCO_ERROR_CONVERSION:
				return "JCO_ERROR_CONVERSION";
				
			case JCO_ERROR_FUNCTION_NOT_FOUND:
				return "JCO_ERROR_FUNCTION_NOT_FOUND";
				
			case JCO_ERROR_ILLEGAL_TID:
				return "JCO_ERROR_ILLEGAL_TID";
				
			case JCO_ERROR_UNSUPPORTED_CODEPAGE:
				return "JCO_ERROR_UNSUPPORTED_CODEPAGE";
				
			case JCO_ERROR_ABAP_EXCEPTION:
				return "JCO_ERROR_ABAP_EXCEPTION";
				
			case JCO_ERROR_FIELD_NOT_FOUND:
				return "JCO_ERROR_FIELD_NOT_FOUND";
				
			case JCO_ERROR_NOT_SUPPORTED:
				return "JCO_ERROR_NOT_SUPPORTED";
				
			case JCO_ERROR_SERVER_STARTUP:
				return "JCO_ERROR_SERVER_STARTUP";
				
			case JCO_ERROR_XML_PARSER:
				return "JCO_ERROR_XML_PARSER";
				
			case JCO_ERROR_ILLEGAL_ARGUMENT:
				return "JCO_ERROR_ILLEGAL_ARGUMENT";
				
			case JCO_ERROR_CONCURRENT_CALL:
				return "JCO_ERROR_CONCURRENT_CALL";
				
			case JCO_ERROR_INVALID_HANDLE:
				return "JCO_ERROR_INVALID_HANDLE";
				
			case JCO_ERROR_INITIALIZATION:
				return "JCO_ERROR_INITIALIZATION";
				
			case JCO_ERROR_TIMEOUT:
				return "JCO_ERROR_TIMEOUT";
				
			case JCO_ERROR_ILLEGAL_STATE:
				return "JCO_ERROR_ILLEGAL_STATE";
				
			case JCO_ERROR_PASSWORD_CHANGE_REQUIRED:
				return "JCO_ERROR_PASSWORD_CHANGE_REQUIRED";
				
			case JCO_ERROR_DSR_LOAD_ERROR:
				return "JCO_ERROR_DSR_LOAD_ERROR";
				
			case JCO_ERROR_SESSION_REF_NOT_VALID:
				return "JCO_ERROR_SESSION_REF_NOT_VALID";
				
			case JCO_ERROR_JARM_LOAD_ERROR:
				return "JCO_ERROR_JARM_LOAD_ERROR";
				
			case JCO_ERROR_DATA_PROVIDER_ERROR:
				return "JCO_ERROR_DATA_PROVIDER_ERROR";
				
			case JCO_ERROR_SHAREABLE_CONTAINER:
				return "JCO_ERROR_SHAREABLE_CONTAINER";
				
			case JCO_ERROR_CREATE_SESSION:
				return "JCO_ERROR_CREATE_SESSION";
				
			case JCO_ERROR_PASSIVATE_SESSION:
				return "JCO_ERROR_PASSIVATE_SESSION";
				
			case JCO_ERROR_RESTORE_SESSION:
				return "JCO_ERROR_RESTORE_SESSION";
				
			case JCO_ERROR_DESTROY_SESSION:
				return "JCO_ERROR_DESTROY_SESSION";
				
			case JCO_ERROR_DESTINATION_DATA_INVALID:
				return "JCO_ERROR_DESTINATION_DATA_INVALID";
				
			case JCO_ERROR_SERVER_DATA_INVALID:
				return "JCO_ERROR_SERVER_DATA_INVALID";
				
			case JCO_ERROR_INVALID_REPOSITORY_CACHE:
				return "JCO_ERROR_INVALID_REPOSITORY_CACHE";
				
			case JCO_ERROR_REPOSITORY_SERIALIZATION:
				return "JCO_ERROR_REPOSITORY_SERIALIZATION";
				
			default:
				// A negative group gives a key such as JCO_UNKNOWN_GROUP_-5; this method never
				// returns null.
				return "JCO_UNKNOWN_GROUP_" + group;
		}
	}

	/** 
	 * Constructs a JCo exception.
	 * 
	 * @param group The associated exception group.
	 * @param key The exception key.
	 * @param message The message for the exception.
	 */
	public JCoException(int group, String key, String message) {

		// The key is taken as given and not derived from the group, so it may be null.
		this(group, key, message, null, (char) 0, (String) null, (String[]) null, (Throwable) null, (String) null);
	}

	/**
	 * Constructs a JCo exception.
	 * 
	 * @param group The associated exception group.
	 * @param message The message for the exception.
	 */
	public JCoException(int group, String message) {

		// The key is derived from the group number, so two exceptions built with the same group
		// always share a key.
		this(group, getKeyForGroup(group), message, null, (char) 0, (String) null, (String[]) null, (Throwable) null,
				(String) null);
	}

	/** 
	 * Constructs a JCo exception. If the cause is a <code>JCoException</code>, its message details are copied.
	 * 
	 * @param group The associated exception group.
	 * @param key The exception key.
	 * @param message The message for the exception.
	 * @param cause The exception that caused this exception to be thrown.
	 */
	public JCoException(int group, String key, String message, Throwable cause) {

		// The delegated constructor leaves the message details empty so that they can be filled
		// from the cause afterwards.
		this(group, key, message, (String) null, (char) 0, (String) null, (String[]) null, cause, (String) null);
		// Only message class, number, type and parameters are inherited from a JCoException cause.
		// The remote system information is not copied, so it stays null here.
		if (cause instanceof JCoException) 
		{
			copyMessageInfo((JCoException) cause);
			return;
		}
	}

	/**
	 * Constructs a JCo exception. If the cause is a <code>JCoException</code>, its message details are copied.
	 * 
	 * @param group The associated exception group.
	 * @param message The message for the exception.
	 * @param cause The exception that caused this exception to be thrown.
	 */
	public JCoException(int group, String message, Throwable cause) {

		this(group, getKeyForGroup(group), message, (String) null, (char) 0, (String) null, (String[]) null, cause,
				(String) null);
		// Same inheritance rule as the keyed variant above. The group and key of this exception
		// still come from the arguments, not from the cause.
		if (cause instanceof JCoException) 
		{
			copyMessageInfo((JCoException) cause);
			return;
		}
	}

	/**
	 * Constructs a JCo exception with specified ABAP message details.
	 * 
	 * @param group The associated exception group.
	 * @param key The exception key.
	 * @param message The message for the exception, possibly not set.
	 * @param messageClass The ABAP message class.
	 * @param messageType The ABAP message type.
	 * @param messageNumber The ABAP message number.
	 * @param messageParameters The ABAP message parameters.
	 */
	public JCoException(int group, String key, String message, String messageClass, char messageType, String messageNumber,
			String[] messageParameters) {

		this(group, key, message, messageClass, messageType, messageNumber, messageParameters, (Throwable) null,
				(String) null);
	}

	/**
	 * Constructs a JCo exception with specified ABAP message details.
	 * 
	 * @param group The associated exception group.
	 * @param key The exception key.
	 * @param message The message for the exception, possibly not set.
	 * @param messageClass The ABAP message class.
	 * @param messageType The ABAP message type.
	 * @param messageNumber The ABAP message number.
	 * @param messageParameters The ABAP message parameters.
	 * @param cause The exception that caused this exception to be thrown.
	 */
	public JCoException(int group, String key, String message, String messageClass, char messageType, String messageNumber,
			String[] messageParameters, Throwable cause) {

		this(group, key, message, messageClass, messageType, messageNumber, messageParameters, cause, (String) null);
	}

	/**
	 * Constructs a JCo exception with specified ABAP message details and remote system information.
	 *
	 * @param group The associated exception group.
	 * @param message The message for the exception, possibly not set.
	 * @param messageClass The class of the message associated with the exception.
	 * @param messageType The type of the message associated with the exception.
	 * @param messageNumber The number of the message associated with the exception.
	 * @param messageParameters The parameters of the message associated with the exception.
	 * @param cause The exception, possibly not set.
	 * @param remoteSystemInfo The remote system information, possibly not set.
	 */
	public JCoException(int group, String message, String messageClass, char messageType, String messageNumber,
			String[] messageParameters, Throwable cause, String remoteSystemInfo) {

		this(group, getKeyForGroup(group), message,  messageClass, messageType, messageNumber, messageParameters, cause,
				remoteSystemInfo);
	}

	/**
	 * Constructs a JCo exception with specified ABAP message details and remote system information.
	 * At most four message parameters are kept.
	 * 
	 * @param group The associated exception group.
	 * @param key The exception key.
	 * @param message The message for the exception, possibly not set.
	 * @param messageClass The ABAP message class.
	 * @param messageType The ABAP message type.
	 * @param messageNumber The ABAP message number.
	 * @param messageParameters The ABAP message parameters.
	 * @param cause The exception that caused this exception to be thrown.
	 * @param raisedBy The remote system information, possibly not set.
	 */
	public JCoException(int group, String key, String message, String messageClass, char messageType, String messageNumber,
			String[] messageParameters, Throwable cause, String raisedBy) {

		// Every other constructor funnels into this one, so changes to field setup here affect all
		// of them.
		super(message, cause);
		this.key = key;
		this.group = group;
		this.messageClass = messageClass;
		this.messageType = messageType;
		this.messageNumber = messageNumber;
		// A null parameter array stays null, and the getters then report null instead of an empty
		// array.
		if (messageParameters != null) {
			// Whenever parameters are present, the stored array is always exactly four slots long,
			// and the getters rely on that length. For example, six parameters keep only the first
			// four, while two parameters leave slots 2 and 3 null.
			this.messageParameters = new String[4];
			// Copying into a fresh array means later changes to the caller's array do not reach
			// this exception.
			System.arraycopy(messageParameters, 0, this.messageParameters, 0, Math.min(messageParameters.length,
					this.messageParameters.length));
		}
		this.remoteSystemInfo = raisedBy;
	}
	
	

	/**
	 * Gets the associated exception group.
	 * 
	 * @return The exception group number.
	 */
	public final int getGroup() {

		return group;
	}

	/**
	 * Gets the key identifying this exception.
	 * 
	 * @return The exception key.
	 */
	public final String getKey() {

		return key;
	}

	/**
	 * @return The message class.
	 */
	public String getMessageClass() {

		return messageClass;
	}

	/**
	 * @return The message number.
	 */
	public String getMessageNumber() {

		return messageNumber;
	}

	/**
	 * Returns the concatenation of all non-null message parameters.
	 * 
	 * @return the concatenated parameters, if available, else <code>null</code>
	 * @see #getMessageParameter(int)
	 * @see #getMessageParameters()
	 */
	public String getMessageText() {

		// Null parameters are skipped rather than appended as "null". For example, {"A", null,
		// "B", null} yields "AB". An all-null array yields an empty string, not null.
		if (messageParameters != null) 
		{
			StringBuffer buf = new StringBuffer(256);
			for (int i = 0; i < messageParameters.length; i++) 
			{
				if (messageParameters[i] != null) 
				{
					buf.append(messageParameters[i]);
				}
			}
			return buf.toString();
		}
		return null;
	}

	/**
	 * @param index The message parameter index (0-3).
	 * @return The message parameter.
	 * @throws IndexOutOfBoundsException If the index is outside 0-3.
	 */
	public String getMessageParameter(int index) {

		// The bound is checked before the null test, so an index such as 4 throws even when no
		// parameters are stored.
		if (index < 0 || index > 3) 
		{
			throw new IndexOutOfBoundsException("Message parameter " + index + " is not available. Valid range is 0-3");
		}
		if (messageParameters != null) 
		{
			// This is safe for indices 0 to 3 because the stored array always has four slots.
			return messageParameters[index];
		}
		return null;
	}

	/**
	 * @return A copy of the message parameters.
	 */
	public String[] getMessageParameters() {

		if (messageParameters != null) 
		{
			String[] returnMessageParameters = new String[4];
			// The fixed length of 4 matches the invariant set in the constructor and
			// copyMessageInfo. Returning a copy keeps callers from altering this exception's
			// parameters.
			System.arraycopy(messageParameters, 0, returnMessageParameters, 0, 4);
			return returnMessageParameters;
		}
		return null;
	}

	/**
	 * @return The message type.
	 */
	public char getMessageType() {

		return messageType;
	}

	/**
	 * This overwrites any message details set so far. The class, number and type are copied even
	 * when they are null or zero, so a cause without details clears them.
	 */
	private void copyMessageInfo(JCoException jcoException) {

		messageClass = jcoException.messageClass;
		messageNumber = jcoException.messageNumber;
		messageType = jcoException.messageType;
		if (jcoException.messageParameters != null) 
		{
			// A fresh four-slot array is used so that this exception never shares its parameter
			// array with the cause. A cause with null parameters leaves the existing value in
			// place.
			messageParameters = new String[4];
			System.arraycopy(jcoException.messageParameters, 0, this.messageParameters, 0, Math.min(
					jcoException.messageParameters.length, this.messageParameters.length));
		}
	}

	/**
	 * Returns a string representation of this object.
	 * 
	 * @return A string representation of this object.
	 */
	@Override
	public String toString() {

		StringBuilder buffer = new StringBuilder();
		// The output begins like "com.sap.conn.jco.JCoException: (104) JCO_ERROR_SYSTEM_FAILURE:
		// msg".
		buffer.append(getClass().getName()).append(": ").append('(').append(group).append(')').append(' ');
		buffer.append(key).append(": ").append(getMessage());
		// message 341 of class 00 with type X denotes a remote short dump
		if (messageType == 'X'
				&& "00".equals(messageClass) && "341".equals(messageNumber)) 
		{
			// Here the dump name comes from parameter 0, and the regular message details block is
			// not printed in this branch.
			if (messageParameters != null && messageParameters[0] != null) 
			{
				buffer.append(" (").append("Remote shortdump: ").append(messageParameters[0]);
			}
			if (remoteSystemInfo != null) 
			{
				buffer.append(" in system ").append(remoteSystemInfo);
			}
			// The closing parenthesis is always appended, even when neither the dump name nor the
			// system info was added. In that case the output ends with a lone ')'.
			buffer.append(')');
		}
		else 
		{
			if (remoteSystemInfo != null) 
			{
				// The wording depends on the group: only system failures say "raised by system",
				// and every other group says "remote system is".
				if (group == JCoException.JCO_ERROR_SYSTEM_FAILURE) 
				{
					buffer.append(" (").append("raised by system ");
				}
				else 
				{
					buffer.append(" (").append("remote system is ");
				}
				buffer.append(remoteSystemInfo).append(')');
			}
			// Message details appear only when a message class is set. A number or type given
			// without a class is left out of the text.
			if (messageClass != null) 
			{
				buffer.append(" Message ").append(messageNumber).append(" of class ").append(messageClass);
				buffer.append(" type ").append(messageType);
				// The loop runs over the four slots the stored array always has. Parameters are
				// numbered from 1 in the output, so slot 0 prints as "Par[1]".
				for (int i = 0; i < 4; i++) 
				{
					if (messageParameters != null && messageParameters[i] != null) 
					{
						buffer.append(", Par[").append(i + 1).append("]: ").append(messageParameters[i]);
					}
				}
			}
		}
		return buffer.toString();
	}
}
