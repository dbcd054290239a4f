/*
 * Stand-in for the vendor's server (not available), its JSON: text to Maps, Lists, Strings, Longs,
 * Doubles, Booleans and null, and back.
 */
package smile.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Json
{
	private final String text;
	private int i;

	private Json(String text)
	{
		this.text = text;
	}

	public static Object parse(String text)
	{
		Json json = new Json(text);
		Object value = json.value();
		if (json.skip() != -1)
		{
			throw json.error();
		}
		return value;
	}

	public static String write(Object value)
	{
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	private static void write(Object value, StringBuilder out)
	{
		if (value instanceof Map)
		{
			out.append('{');
			for (Iterator<Map.Entry> it = ((Map)value).entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = it.next();
				write(String.valueOf(entry.getKey()), out);
				out.append(':');
				write(entry.getValue(), out);
				out.append(it.hasNext() ? "," : "");
			}
			out.append('}');
		}
		else if (value instanceof List)
		{
			out.append('[');
			for (Iterator it = ((List)value).iterator(); it.hasNext();)
			{
				write(it.next(), out);
				out.append(it.hasNext() ? "," : "");
			}
			out.append(']');
		}
		else if (value instanceof String)
		{
			out.append('"');
			for (char c : ((String)value).toCharArray())
			{
				if (c == '"' || c == '\\')
				{
					out.append('\\').append(c);
				}
				else if (c < 0x20)
				{
					out.append(String.format("\\u%04x", (int)c));
				}
				else
				{
					out.append(c);
				}
			}
			out.append('"');
		}
		else
		{
			out.append(value);
		}
	}

	private int skip()
	{
		while (i < text.length() && Character.isWhitespace(text.charAt(i)))
		{
			i++;
		}
		return i < text.length() ? text.charAt(i) : -1;
	}

	private IllegalArgumentException error()
	{
		return new IllegalArgumentException("Bad JSON at " + i + ": " + text);
	}

	private void expect(char c)
	{
		if (skip() != c)
		{
			throw error();
		}
		i++;
	}

	private Object value()
	{
		int c = skip();
		if (c == '{')
		{
			Map map = new LinkedHashMap();
			i++;
			if (skip() == '}')
			{
				i++;
				return map;
			}
			for (;; i++)
			{
				String key = string();
				expect(':');
				map.put(key, value());
				if (skip() != ',')
				{
					break;
				}
			}
			expect('}');
			return map;
		}
		if (c == '[')
		{
			List list = new ArrayList();
			i++;
			if (skip() == ']')
			{
				i++;
				return list;
			}
			for (;; i++)
			{
				list.add(value());
				if (skip() != ',')
				{
					break;
				}
			}
			expect(']');
			return list;
		}
		if (c == '"')
		{
			return string();
		}
		for (String word : new String[] {"true", "false", "null"})
		{
			if (text.startsWith(word, i))
			{
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = i;
		while (i < text.length() && "+-.eE0123456789".indexOf(text.charAt(i)) != -1)
		{
			i++;
		}
		String number = text.substring(start, i);
		try
		{
			return number.matches("-?\\d+") ? (Object)Long.valueOf(number) : (Object)Double.valueOf(number);
		}
		catch (NumberFormatException e)
		{
			throw error();
		}
	}

	private String string()
	{
		expect('"');
		StringBuilder out = new StringBuilder();
		for (char c; (c = text.charAt(i++)) != '"';)
		{
			if (c == '\\')
			{
				c = text.charAt(i++);
				int k = "\"\\/bfnrt".indexOf(c);
				if (c == 'u')
				{
					c = (char)Integer.parseInt(text.substring(i, i + 4), 16);
					i += 4;
				}
				else if (k != -1)
				{
					c = "\"\\/\b\f\n\r\t".charAt(k);
				}
				else
				{
					throw error();
				}
			}
			out.append(c);
		}
		return out.toString();
	}
}
