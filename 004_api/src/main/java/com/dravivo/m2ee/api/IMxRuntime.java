/*
 * Defines the contract of the runtime: numeric result codes, the UTF-8 charset name, the lifecycle
 * states, and methods to initialize it with a container, start it, serve request and response
 * pairs, and shut it down. Start and shutdown report failure through AdminException.
 */
package com.dravivo.m2ee.api;

public interface IMxRuntime {

	/* Return codes */
	public final static int ERR_NO_EXISTING_DB = 2;
	/**
	 * Codes run from 2 and match the resultcode numbering in AdminException's comment, where 1 is
	 * the default unknown error.
	 */
	public final static int ERR_INVALID_DB_STRUCTURE = 3;
	public final static int ERR_MISSING_MF_CONSTANT = 4;
	public final static int ERR_ADMIN_1 = 5;
	public final static int ERR_INVALID_STATE = 6;
	public final static int ERR_MISSING_DTAP = 7;
	public final static int ERR_MISSING_BASEPATH = 8;
	public final static int ERR_MISSING_RUNTIMEPATH = 9;
	public final static int ERR_INVALID_LICENSE = 10;
	public final static int ERR_SECURITY_DISABLED = 11;
	public final static int ERR_STARTUP_ACTION_FAILED = 12;
	public final static int ERR_NO_MOBILE_IN_LICENSE = 13;

	public final static String CHARSET = "UTF-8";

	/**
	 * Lifecycle states of the runtime; toString yields the reported state name, which is shared by all starting
	 * sub-states.
	 */
	public enum RuntimeState {
		FEUT("feut"),
		CREATED("created"),
		STARTING("starting"),
		/**
		 * Every STARTING sub-state reports "starting", so toString cannot tell them apart; compare
		 * the enum constants to distinguish them.
		 */
		STARTING_HAS_MODELCONF("starting"),
		STARTING_HAS_CORE("starting"),
		STARTING_INITIALIZING_CONNECTIONBUS("starting"),
		STARTING_HAS_NO_DB("starting"),
		STARTING_HAS_CONNECTIONBUS("starting"),
		BROKEN("broken"),
		RUNNING("running"),
		STOPPING("stopping"),
		STOPPED("stopped");

		private final String description;

		RuntimeState(String description) {
			this.description = description;
		}

		public String toString() {
			return description;
		}
	}

	public RuntimeState getStatus();

	public void initialize(IAppContainer runningInContainer);

	public void start() throws AdminException;

	public void processRequest(IMxRuntimeRequest req, IMxRuntimeResponse resp) throws Exception;

	public void shutdown() throws AdminException;
}
