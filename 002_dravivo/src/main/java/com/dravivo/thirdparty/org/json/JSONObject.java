package com.dravivo.thirdparty.org.json;

/**
 * The platform's JSON object: org.json's, with its arrays handed out as {@link JSONArray}.
 */
public class JSONObject extends org.json.JSONObject
{
	public JSONObject()
	{
		super();
	}

	public JSONObject(String source)
	{
		super(source);
	}

	@Override
	public JSONArray getJSONArray(String key)
	{
		return new JSONArray(super.getJSONArray(key));
	}

	@Override
	public JSONArray optJSONArray(String key)
	{
		org.json.JSONArray array = super.optJSONArray(key);
		return array == null ? null : new JSONArray(array);
	}

	public Long optLong(String key, Long defaultValue)
	{
		return has(key) && !isNull(key) ? Long.valueOf(getLong(key)) : defaultValue;
	}
}
