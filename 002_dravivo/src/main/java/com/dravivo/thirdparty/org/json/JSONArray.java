package com.dravivo.thirdparty.org.json;

import java.util.Collection;

/**
 * The platform's JSON array: org.json's, with its nested arrays handed out as {@link JSONArray}.
 */
public class JSONArray extends org.json.JSONArray
{
	public JSONArray()
	{
		super();
	}

	public JSONArray(org.json.JSONArray array)
	{
		super(array.toList());
	}

	@Override
	public JSONArray getJSONArray(int index)
	{
		return new JSONArray(super.getJSONArray(index));
	}

	public Collection<Object> toCollection()
	{
		return toList();
	}
}
