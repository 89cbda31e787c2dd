package com.dravivo.m2ee.api;

import com.dravivo.thirdparty.org.json.JSONObject;

/**
 * A checked exception carrying a numeric result code, plus optional JSON feedback and an action
 * name.
 */
public class AdminException extends Exception {

	private static final long serialVersionUID = -7723684348701250971L;

	/**
	 * feedback and actionName stay null unless a constructor that takes them is used, so their
	 * getters may return null.
	 */
	private JSONObject feedback;
	private int resultcode;
	private String actionName;

	/**
	 * These are symbolic error names. resultcode holds a number, and nothing here maps between the
	 * two.
	 */
	public static final String ERR_NO_EXISTING_DB = "NO_EXISTING_DB";
	public static final String ERR_INVALID_DB_STRUCTURE = "INVALID_DB_STRUCTURE";
	public static final String ERR_MISSING_MF_CONSTANT = "MISSING_MF_CONSTANT";
	public static final String ERR_ADMIN_1 = "ADMIN_1";
	public static final String ERR_INVALID_STATE = "INVALID_STATE";
	public static final String ERR_MISSING_DTAP = "MISSING_DTAP";
	public static final String ERR_MISSING_BASEPATH = "MISSING_BASEPATH";
	public static final String ERR_MISSING_RUNTIMEPATH = "MISSING_RUNTIMEPATH";
	public static final String ERR_INVALID_KEY = "INVALID_KEY";
	public static final String ERR_NO_MOBILE_IN_LICENSE = "NO_MOBILE_IN_LICENSE";
	public static final String ERR_SECURITY_DISABLED = "SECURITY_DISABLED";
	public static final String ERR_STARTUP_ACTION_FAILED = "STARTUP_ACTION_FAILED";
	public static final String ERR_FAILED = "FAILED";
	public static final String ERR_NEW_PASSWORD_REFUSED = "NEW_PASSWORD_REFUSED";
	public static final String ERR_NO_PING = "NO_PING";
	public static final String ERR_INVALID_TYPE = "INVALID_TYPE";
	public static final String ERR_NAME_EXISTS = "NAME_EXISTS";
	public static final String ERR_ALREADY_LOGGING = "ALREADY_LOGGING";
	public static final String ERR_UNKNOWN = "UNKNOWN";

	// error codes:
	// 1: unknown error (default)
	// 2: no persistent storage (no existing db connection)
	// 3: invalid database structure
	// 4: missing constant for: <constant name>
	// 5: admin:1
	// 6: invalid runtime state
	// 7: missing or unparsable database configuration: dtap
	// 8: missing or unparsable database configuration: basepath for mpr
	// 9: missing or unparsable database configuration: path for runtime
	// 10: invalid license key
	// 11: security was manually disabled
	// 12: a startup action failed
	// 13: you tried to start the mobile runtime, but you do not have a license
	// for it.

	public AdminException() {
		// Every constructor without a result code uses 1, the unknown-error code listed above.
		this.resultcode = 1;
	}

	public AdminException(String message) {
		super(message);
		this.resultcode = 1;
	}

	public AdminException(String message, String actionName) {
		super(message);
		this.resultcode = 1;
		this.actionName = actionName;
	}

	/**
	 * The result code is not range-checked; any int is stored as given.
	 */
	public AdminException(String message, int resultcode) {
		super(message);
		this.resultcode = resultcode;
	}

	public AdminException(String message, Throwable cause) {
		super(message, cause);
		this.resultcode = 1;
		// Only constructors that take a cause trim the trace. The cause keeps its full trace, so
		// getCause still shows the origin.
		removeStackTrace();
	}

	public AdminException(String message, int resultcode, Throwable cause) {
		super(message, cause);
		this.resultcode = resultcode;
		removeStackTrace();
	}

	public AdminException(String message, int resultcode, JSONObject feedback) {
		super(message);
		this.feedback = feedback;
		this.resultcode = resultcode;
	}

	public AdminException(String message, Throwable cause, int resultcode, JSONObject feedback) {
		super(message, cause);
		this.feedback = feedback;
		this.resultcode = resultcode;
		removeStackTrace();
	}

	public AdminException(String message, String actionName, int resultcode, Throwable cause) {
		super(message, cause);
		this.actionName = actionName;
		this.resultcode = resultcode;
		removeStackTrace();
	}

	public AdminException(String message, String actionName, Throwable cause, int resultcode, JSONObject feedback) {
		super(message, cause);
		this.feedback = feedback;
		this.actionName = actionName;
		this.resultcode = resultcode;
		removeStackTrace();
	}

	private void removeStackTrace() {
		// keep only the top frame of this exception's stack trace
		StackTraceElement[] stackTrace = getStackTrace();
		// A trace of 0 or 1 frames is left alone. A 20-frame trace becomes just its top frame.
		if (stackTrace.length > 1) {
			this.setStackTrace(new StackTraceElement[] { stackTrace[0] });
		}
	}

	public JSONObject getFeedback() {
		return feedback;
	}

	public int getResultCode() {
		return resultcode;
	}

	public String getActionName() {
		return actionName;
	}

}
