package com.dravivo.m2ee.api;

import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

/**
 * 
 * Base class for administrative actions, holding the action's name and description.
 * 
 */
public abstract class AdminAction implements Cloneable {

	private final String name;
	private final String description;

	/**
	 * Construct an action with name and an empty description.
	 * 
	 * @param name
	 *            the name of the action, must not be null
	 */
	public AdminAction(String name) {
		// Delegating keeps the null checks in one constructor. The description defaults to the
		// empty string and is never null.
		this(name, "");
	}

	/**
	 * Construct an action with name and description.
	 * 
	 * @param name
	 *            the name of the action, must not be null
	 * @param description
	 *            the description of the action, must not be null
	 */
	public AdminAction(String name, String description) {
		// Both fields are final and checked here, so getName and getDescription never return null.
		if (name == null) {
			throw new IllegalArgumentException("Name should not be null");
		}
		if (description == null) {
			throw new IllegalArgumentException("Description should not be null");
		}
		this.name = name;
		this.description = description;
	}

	/**
	 * Executes the action, where all parameters are passed in the params parameter and results should be placed in the
	 * returned JSONObject
	 * 
	 * @param params
	 *            the parameters as provided to the admin handler
	 * @return a JSONObject with the results
	 */
	public abstract JSONObject execute(JSONObject params) throws AdminException, JSONException;

	/**
	 * The getters are final, so subclasses cannot change what name or description is reported.
	 */
	public final String getName() {
		return name;
	}

	public final String getDescription() {
		return description;
	}

	@Override
	public AdminAction clone() {
		try {
			// The copy is shallow: mutable fields a subclass adds are shared between the original
			// and the clone.
			return (AdminAction) super.clone();
		} catch (CloneNotSupportedException e) {
			// should not be able to happen
			throw new RuntimeException("Error cloning AdminAction", e);
		}
	}
}
