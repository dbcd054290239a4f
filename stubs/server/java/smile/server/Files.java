/*
 * Stand-in for the vendor's server (not available): its file store, kept in memory by path. GET
 * answers 304 when the file is not newer than If-Modified-Since, PUT stores the body, POST stores
 * each file part of a multipart/form-data body (as HttpRequest.postFile sends it) under the
 * request path, DELETE removes.
 */
package smile.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Files
{
	public static class Stored
	{
		public final byte[] data;
		public final String type;
		public final long modified = System.currentTimeMillis();
		public final String owner;

		Stored(byte[] data, String type, String owner)
		{
			this.data = data;
			this.type = type != null ? type : "application/octet-stream";
			this.owner = owner;
		}
	}

	public final Map<String, Stored> store = new ConcurrentHashMap<>();

	void handle(Server.Request request, User user, OutputStream out)
		throws IOException
	{
		Stored file = store.get(request.path);
		Map<String, String> headers = new LinkedHashMap<>();
		switch (request.method)
		{
		case "GET":
			if (file == null)
			{
				Server.respond(out, "404 Not Found", null, new byte[0]);
			}
			else if (file.modified / 1000 <= parseDate(request.headers.get("If-Modified-Since")) / 1000)
			{
				Server.respond(out, "304 Not Modified", null, null);
			}
			else
			{
				headers.put("Content-Type", file.type);
				headers.put("Last-Modified", format().format(file.modified) + " GMT");
				Server.respond(out, "200 OK", headers, file.data);
			}
			break;
		case "PUT":
			store.put(request.path, new Stored(request.body, request.headers.get("Content-Type"), user.name));
			Server.respond(out, file == null ? "201 Created" : "200 OK", null, new byte[0]);
			break;
		case "POST":
			Matcher boundary = Pattern.compile("multipart/form-data;\\s*boundary=(\\S+)").matcher(String.valueOf(request.headers.get("Content-Type")));
			String location = boundary.find() ? storeParts(request, user, boundary.group(1)) : null;
			if (location == null)
			{
				Server.respond(out, "400 Bad Request", null, new byte[0]);
				break;
			}
			headers.put("Location", location);
			Server.respond(out, "201 Created", headers, new byte[0]);
			break;
		case "DELETE":
			Server.respond(out, store.remove(request.path) != null ? "200 OK" : "404 Not Found", null, new byte[0]);
			break;
		default:
			Server.respond(out, "405 Method Not Allowed", null, new byte[0]);
		}
	}

	/**
	 * Stores each part that has a filename as request path + "/" + filename; returns the first
	 * path stored, or null when there was none.
	 */
	private String storeParts(Server.Request request, User user, String boundary)
	{
		String body = new String(request.body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		String first = null;
		for (int start = body.indexOf(delimiter); start != -1 && !body.startsWith("--", start + delimiter.length());)
		{
			int next = body.indexOf("\r\n" + delimiter, start + delimiter.length());
			int split = body.indexOf("\r\n\r\n", start);
			if (next == -1 || split == -1 || split > next)
			{
				break;
			}
			String head = body.substring(start + delimiter.length(), split);
			Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(head);
			if (name.find())
			{
				String path = request.path + (request.path.endsWith("/") ? "" : "/") + name.group(1);
				byte[] data = body.substring(split + 4, next).getBytes(StandardCharsets.ISO_8859_1);
				store.put(path, new Stored(data, type.find() ? type.group(1) : null, user.name));
				first = first != null ? first : path;
			}
			start = next + 2;
		}
		return first;
	}

	private static SimpleDateFormat format()
	{
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	/**
	 * An HTTP date with or without its trailing " GMT" (HttpRequest sends it without), or -1.
	 */
	private static long parseDate(String date)
	{
		try
		{
			return date != null ? format().parse(date).getTime() : -1;
		}
		catch (ParseException e)
		{
			return -1;
		}
	}
}
