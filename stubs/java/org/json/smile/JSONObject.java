/*
 * Stand-in for the maker's fork of org.json (not served): a JSON object that hands its work on to
 * the platform's org.json. get returns null for a missing name, a nested object as a JSONObject of
 * this package and an array as a List; getMap gives the whole object as Maps and Lists.
 */
package org.json.smile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONObject
{
	private final org.json.JSONObject json;

	public JSONObject()
	{
		json = new org.json.JSONObject();
	}

	public JSONObject(String source)
		throws JSONException
	{
		try
		{
			json = new org.json.JSONObject(source);
		}
		catch (org.json.JSONException e)
		{
			throw new JSONException(e.getMessage());
		}
	}

	JSONObject(org.json.JSONObject json)
	{
		this.json = json;
	}

	public JSONObject put(String name, Object value)
		throws JSONException
	{
		try
		{
			json.put(name, value instanceof JSONObject ? ((JSONObject)value).json : org.json.JSONObject.wrap(value));
			return this;
		}
		catch (org.json.JSONException e)
		{
			throw new JSONException(e.getMessage());
		}
	}

	public boolean has(String name)
	{
		return json.has(name);
	}

	public Object get(String name)
	{
		Object value = json.opt(name);
		if (value instanceof org.json.JSONObject)
		{
			return new JSONObject((org.json.JSONObject)value);
		}
		return toJava(value);
	}

	public String getString(String name)
		throws JSONException
	{
		try
		{
			return json.getString(name);
		}
		catch (org.json.JSONException e)
		{
			throw new JSONException(e.getMessage());
		}
	}

	public Map getMap()
	{
		return (Map)toJava(json);
	}

	public String toString()
	{
		return json.toString();
	}

	private static Object toJava(Object value)
	{
		if (value instanceof org.json.JSONObject)
		{
			org.json.JSONObject object = (org.json.JSONObject)value;
			Map map = new LinkedHashMap();
			for (Iterator<String> i = object.keys(); i.hasNext();)
			{
				String key = i.next();
				map.put(key, toJava(object.opt(key)));
			}
			return map;
		}
		if (value instanceof org.json.JSONArray)
		{
			org.json.JSONArray array = (org.json.JSONArray)value;
			List list = new ArrayList();
			for (int i = 0; i < array.length(); i++)
			{
				list.add(toJava(array.opt(i)));
			}
			return list;
		}
		return value == org.json.JSONObject.NULL ? null : value;
	}
}
