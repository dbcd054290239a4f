/*
 * Stand-in for the maker's fork of org.json (not served): the error of a JSON text or value.
 */
package org.json.smile;

public class JSONException extends Exception
{
	public JSONException(String message)
	{
		super(message);
	}
}
