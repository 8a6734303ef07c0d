package com.zalvovan;

/**
 * Outcome of an SDK call: a code, SUCCESS or one of the failures below, and a message.
 */
public class Result {
	public static final int SUCCESS = 0;
	public static final int NOT_AUTHENTICATED = 1;
	public static final int NETWORK_UNAVAILABLE = 2;
	public static final int SERVER_ERROR = 3;

	private final int code;
	private final String message;

	public Result(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return code == SUCCESS;
	}
}
