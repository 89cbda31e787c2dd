package com.dravivo.thirdparty.org.json;

/**
 * The platform's name for org.json's exception.
 */
public class JSONException extends org.json.JSONException
{
	public JSONException(String message)
	{
		super(message);
	}

	public JSONException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
