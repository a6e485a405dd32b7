package com.dalvato.sync.client.engine.engineclient;

/**
 * Engine specific exception to catch errors during synchronisation.
 */
public class SyncException extends Exception {

	/**
	 * Generated serial version ID
	 */
	private static final long serialVersionUID = 1L;

	/** Security error type */
	public static final int SECURITY_ERROR = 1;

	/** Login missing type */
	public static final int LOGIN_MISSING = 2;

	/** Password missing error type */
	public static final int PWD_MISSING = 3;

	/** URL missing error type */
	public static final int URL_MISSING = 4;

	/** Database open error type */
	public static final int DATABASE_OPEN_ERROR = 5;

	/** list id error type */
	public static final int LIST_IDS_ERROR = 6;

	/** Database not found */
	public static final int DATABASE_NOT_FOUND = 7;

	/** Database close error type */
	public static final int DATABASE_CLOSE_ERROR = 8;

	/** Item invalid type */
	public static final int ITEM_INVALID = 9;

	/** Item parse error type */
	public static final int ITEM_PARSING_ERROR = 10;

	/** Item not found type */
	public static final int ITEM_NOT_FOUND = 11;

	/** Item access error type */
	public static final int ITEM_ACCESS_ERROR = 12;

	/** Item already exists type */
	public static final int ITEM_ALREADY_EXISTS = 13;

	/** item creation error type */
	public static final int ITEM_CREATION_ERROR = 14;

	/** Sync results error type */
	public static final int SYNC_RESULTS_ERROR = 15;

	/** Connection error */
	public static final int CONNECTION_ERROR = 16;

	/** No response exception */
	public static final int NO_RESPONSE = 17;

	/** Database full exception */
	public static final int DATABASE_FULL_ERROR = 18;

	/** Item size too bid */
	public static final int ITEM_INVALID_SIZE = 19;

	/** Bad format exception */
	public static final int BAD_FORMAT = 20;

	/** The item has changed and is already no more in current filtered DB */
	public static final int ITEM_LEAVE_FILTER = 21;

	/** The server cannot be reached */
	public static final int CONNECTION_TIME_OUT = 22;

	/** The server cannot be reached and the device should not retry */
	public static final int CONNECTION_NO_RETRY = 23;

	/** Connection redirected */
	public static final int HTTP_REDIRECT = 24;

	/** Unauthorized */
	public static final int UNAUTHORIZED = 25;

	/** Forbidden */
	public static final int FORBIDDEN = 26;

	/** Connection error */
	public static final int HTTP_CONNECTION_ERROR = 27;

	/** Stored error type */
	private int _exceptionType;

	/** Constructor that initializes the exception error type */
	public SyncException(int a_ErrorType) {
		// The message stays null with this constructor, so the type code alone identifies the
		// error.
		_exceptionType = a_ErrorType;
	}

	/** Constructor that initializes the exception error type and error string */
	public SyncException(int a_ErrorType, String message) {
		// The message goes to Throwable, so getMessage() returns it.
		super(message);
		_exceptionType = a_ErrorType;
	}

	/**
	 * Returns the type exactly as given to the constructor. It is meant to be one of the constants
	 * above (1 to 27), but no range check is done, so any int comes back unchanged.
	 */
	public int getExceptionType() {
		return _exceptionType;
	}
}
