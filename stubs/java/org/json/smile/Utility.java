/*
 * Stand-in for the maker's fork of org.json (not served): parses a JSON object text.
 */
package org.json.smile;

public class Utility
{
	public static JSONObject parseJson(String text)
		throws JSONException
	{
		return new JSONObject(text);
	}
}
