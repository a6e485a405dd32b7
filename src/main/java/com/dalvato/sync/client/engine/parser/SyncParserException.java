package com.dalvato.sync.client.engine.parser;

/**
 * Error while writing or reading a SyncML message; the type is a SyncException type.
 */
public class SyncParserException extends Exception {

	private static final long serialVersionUID = 1L;

	private int _exceptionType;

	public SyncParserException(int a_ErrorType) {
		_exceptionType = a_ErrorType;
	}

	public SyncParserException(int a_ErrorType, String a_Message) {
		super(a_Message);
		_exceptionType = a_ErrorType;
	}

	public int getExceptionType() {
		return _exceptionType;
	}
}
