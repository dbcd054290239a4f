package smile.web.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import smile.util.MimeTypes;
import smile.util.Utils;

/**
 * The HttpRequest class implements a simple web client. It executes standard HTTP requests over a socket channel.
 */
public class HttpRequest
{
	public static int IO_BUFFER_SIZE = 1024;
	public static DateFormat TIME_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);

	public static int MAX_REDIRECTS = 20;

	private boolean closed;
	private String host;
	private String encodedURI;
	private String username;
	private String password;
	private String proxy;
	private boolean ssl;
	private Vector requestHeaders = new Vector();
	private Map responseHeaders;
	private SocketChannel channel;

	static
	{
		TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+0"));
	}

	/**
	 * Constructor for HttpRequest
	 *
	 * @param url the url
	 */
	public HttpRequest(String url)
		throws Exception
	{
		this(url, null);
	}

	/**
	 * Instantiates a new http request.
	 *
	 * @param url the url
	 * @param proxy the proxy
	 */
	public HttpRequest(String url, String proxy)
		throws Exception
	{
		this.proxy = proxy;
		parseURL(url);
	}

	/**
	 * Parses a URL. Sets the values for the TLS flag, host name and resource path.
	 *
	 * @param url the URL to parse
	 */
	private void parseURL(String url)
		throws Exception
	{
		int i = url.indexOf("://");
		if (i != -1)
		{
			String protocol = url.substring(0, i);
			ssl = protocol.equalsIgnoreCase("https") || protocol.equalsIgnoreCase("wss");
			url = url.substring(i + 3);
		}
		host = url;
		String path = "/";
		i = url.indexOf("/");
		if (i != -1)
		{
			host = url.substring(0, i);
			path = url.substring(i);
		}
		setResourceUri(path);
	}

	/**
	 * Sets the resource URI.
	 *
	 * @param uri the new resource URI
	 */
	public void setResourceUri(String uri)
	{
		encodedURI = "/";
		int l = uri.length();
		if (l > 1)
		{
			int i = uri.indexOf('?');
			if (i == -1)
			{
				i = uri.length();
			}
			for (int k = 1; k < i; k++)
			{
				char c = uri.charAt(k);
				if ((c == '/') || Character.isLetterOrDigit(c) || (c > 0xFF) ||
					((c == '%') && (k + 2 < i) && (Character.digit(uri.charAt(k + 1), 16) != -1) && (Character.digit(uri.charAt(k + 2), 16) != -1)))
				{
					encodedURI += c;
				}
				else
				{
					encodedURI += "%" + ((c < 0x10) ? "0" : "") + Integer.toHexString(c);
				}
			}
			if (i < uri.length())
			{
				encodedURI += uri.substring(i);
			}
		}
		if ((proxy != null) && (proxy.length() > 0))
		{
			encodedURI = (ssl ? "https" : "http") + "://" + host + encodedURI;
		}
		requestHeaders.removeAllElements();
	}


	/**
	 * Sets the user name and password for basic authentication.
	 *
	 * @param username the user name
	 * @param password the password
	 */
	public void setCredentials(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	/**
	 * Sets a socket channel.
	 *
	 * @param channel the channel
	 */
	public void setChannel(SocketChannel channel)
	{
		this.channel = channel;
	}

	/**
	 * Returns the socket channel.
	 *
	 * @return the channel
	 */
	public SocketChannel getChannel()
	{
		return closed ? null : channel;
	}

	/**
	 * Returns the server domain name.
	 *
	 * @return the domain name
	 */
	public String getHost()
	{
		return host;
	}

	/**
	 * Returns the proxy server.
	 *
	 * @return the proxy server
	 */
	public String getProxy()
	{
		return proxy;
	}

	/**
	 * Indicates if a TLS (SSL) connection should be used.
	 *
	 * @return the use TLS
	 */
	public boolean useSSL()
	{
		return ssl;
	}

	/**
	 * Gets the user name for basic authentication.
	 *
	 * @return the username
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * Gets the user password for basic authentication.
	 *
	 * @return the password
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Sets the password for basic authentication.
	 *
	 * @param password the new password
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Sets an additional HTTP request header.
	 *
	 * @param name the header name
	 * @param value the header value
	 */
	public void setHeader(String name, String value)
	{
		requestHeaders.addElement(name + ": " + value + "\r\n");
	}

	/**
	 * Gets the HTTP response header.
	 *
	 * @param name the header name, in any case
	 *
	 * @return the header value
	 */
	public String getResponseHeader(String name)
	{
		return (String)responseHeaders.get(name);
	}

	/**
	 * Gets the HTTP response headers.
	 *
	 * @return the map containing the headers
	 */
	public Map getResponseHeaders()
	{
		return responseHeaders;
	}

	/**
	 * Gets the output stream of the socket.
	 *
	 * @return the output stream
	 */
	public OutputStream getOutputStream()
	{
		return channel.getOutputStream();
	}

	/**
	 * Gets the input stream of the socket.
	 *
	 * @return the input stream
	 */
	public InputStream getInputStream()
	{
		return channel.getInputStream();
	}

	/**
	 * Indicates if the socket channel is connected.
	 *
	 * @return true, if the socket channel is connected
	 */
	public boolean isConnected()
	{
		return (channel != null) && channel.isConnected();
	}

	/**
	 * Opens a connection to the server.
	 *
	 * @throws Exception if the connection fails
	 */
	public void connect()
		throws Exception
	{
		if (!isConnected())
		{
			channel = new SocketChannel(this);
		}
	}

	/**
	 * Executes a GET request and saves the response to the file.
	 *
	 * @param file the file to save the response to
	 *
	 * @return the HTTP response code
	 *
	 * @throws Exception the IO exception
	 */
	public int get(File file)
		throws Exception
	{
		return get(file, (Tracker)null);
	}

	/**
	 * Executes a GET request and saves the response to the file.
	 *
	 * @param file the file to save the response to
	 *
	 * @return the HTTP response code
	 *
	 * @throws Exception the exception
	 */
	public int get(File file, Tracker tracker)
		throws Exception
	{
		return get(file, tracker, null);
	}

	/**
	 * Executes a GET request and saves the response to the file.
	 *
	 * @param file the file to save the response to
	 * @param tracker the tracker
	 * @param cipher the cipher to use with the output stream
	 *
	 * @return the HTTP response code
	 *
	 * @throws Exception the exception
	 */
	public int get(File file, Tracker tracker, Cipher cipher)
		throws Exception
	{
		if (file.exists() && (file.length() > 0))
		{
			setHeader("If-Modified-Since", TIME_FORMAT.format(file.lastModified()));
		}
		int i = get();
		if (i == 200)
		{
			if (file.exists())
			{
				file.delete();
			}
			OutputStream stream = new FileOutputStream(file);
			if (cipher != null)
			{
				stream = new CipherOutputStream(stream, cipher);
			}
			String length = (String)responseHeaders.get("Content-Length");
			boolean chunked = "chunked".equalsIgnoreCase((String)responseHeaders.get("Transfer-Encoding"));
			long fileLength = chunked ? nextChunk() : length != null ? Long.parseLong(length) : Long.MAX_VALUE;
			if ((length != null) && (tracker != null))
			{
				tracker.setFileLength(fileLength);
			}
			try
			{
				byte[] buffer = new byte[IO_BUFFER_SIZE];
				do
				{
					int readLength = (int)Math.min(fileLength, IO_BUFFER_SIZE);
					int read = channel.read(buffer, 0, readLength);
					if (read == -1)
					{
						break;
					}
					stream.write(buffer, 0, read);
					fileLength -= read;
					if (tracker != null)
					{
						tracker.onload(read);
					}
					if (chunked && (fileLength == 0))
					{
						readLine();
						fileLength = nextChunk();
					}
				}
				while (fileLength > 0);
				stream.close();
			}
			catch (Exception e)
			{
				stream.close();
				throw e;
			}
		}
		return i;
	}

	/**
	 * Reads the size line of the next chunk of a chunked body; after the last one (size 0), its
	 * trailer too.
	 *
	 * @return the size of the chunk
	 */
	private long nextChunk()
		throws IOException
	{
		String line = readLine();
		int i = line.indexOf(';');
		long size = Long.parseLong((i != -1 ? line.substring(0, i) : line).trim(), 16);
		if (size == 0)
		{
			while (readLine().length() > 0);
		}
		return size;
	}

	/**
	 * Reads a line of the response, without its CRLF.
	 *
	 * @return the line, empty at the end of the stream
	 */
	private String readLine()
		throws IOException
	{
		String line = "";
		int j;
		while (((j = channel.read()) != -1) && (j != '\n'))
		{
			if (j != '\r')
			{
				line += (char)j;
			}
		}
		return line;
	}

	/**
	 * Sends an HTTP/S GET request, following redirects. A redirect to another host, from HTTPS to
	 * HTTP or to a proxy drops the credentials.
	 *
	 * @return the HTTP response code
	 */
	public int get()
		throws Exception
	{
		int result = 0;
		for (int i = 0; i < MAX_REDIRECTS; i++)
		{
			connect();
			result = doGet();
			switch (result)
			{
			case 301:
			case 302:
			case 303:
			case 305:
			case 307:
				String location = (String)responseHeaders.get("Location");
				if (location != null)
				{
					close();
					String origin = host;
					boolean secure = ssl;
					if (result == 305)
					{
						proxy = location;
					}
					else
					{
						proxy = null;
						parseURL(new URL(new URL((encodedURI.startsWith("/") ? (ssl ? "https://" : "http://") + host : "") + encodedURI), location).toString());
					}
					if ((result == 305) || !host.equalsIgnoreCase(origin) || (secure && !ssl))
					{
						username = null;
						password = null;
					}
					continue;
				}
				else
				{
					return result;
				}
			default:
				return result;
			}
		}
		return result;
	}

	/**
	 * Does the GET.
	 *
	 * @return the HTTP response code
	 */
	private int doGet()
		throws Exception
	{
		byte[] requestLine = ("GET " + encodedURI + " HTTP/1.1\r\n").getBytes("UTF-8");
		String s = "Host: " + host + "\r\n";
		for (int i = 0; i < requestHeaders.size(); i++)
		{
			s += ((String)requestHeaders.get(i));
		}
		byte[] requestHeaders = s.getBytes();
		channel.write(requestLine);
		channel.write(requestHeaders);
		if ((username != null) && (password != null))
		{
			channel.write(("Authorization: Basic " + Utils.encodeBase64(username + ":" + password) + "\r\n").getBytes("UTF-8"));
		}
		channel.write("\r\n".getBytes());

		int result = getResponse();
		if (result == 401)
		{
			close();
			connect();
			String challange = getResponseHeader("WWW-Authenticate");
			String authString = makeAuthorizationHeader("GET", encodedURI, challange);
			channel.write(requestLine);
			channel.write(requestHeaders);
			channel.write((authString + "\r\n").getBytes("UTF-8"));
			result = getResponse();
		}
		return result;
	}

	/**
	 * Sends an HTTP/S POST request.
	 *
	 * @param content the query string
	 * @return the HTTP response code
	 */
	public int post(String content)
		throws Exception
	{
		connect();
		byte[] requestLine = ("POST " + encodedURI + " HTTP/1.1\r\n").getBytes("UTF-8");
		byte[] bytes = content.getBytes("UTF-8");
		String s = "Host: " + host + "\r\n";
		for (int i = 0; i < requestHeaders.size(); i++)
		{
			s += ((String)requestHeaders.get(i));
		}
		byte[] requestHeaders = (s + "Content-Length: " + bytes.length + "\r\n").getBytes();
		channel.write(requestLine);
		channel.write(requestHeaders);
		if ((username != null) && (password != null))
		{
			channel.write(("Authorization: Basic " + Utils.encodeBase64(username + ":" + password) + "\r\n").getBytes("UTF-8"));
		}
		channel.write("\r\n".getBytes());
		channel.write(bytes);
		channel.write("\r\n".getBytes());

		int result = getResponse();
		if (result == 401)
		{
			close();
			connect();
			String challange = getResponseHeader("WWW-Authenticate");
			String authString = makeAuthorizationHeader("POST", encodedURI, challange);
			channel.write(requestLine);
			channel.write(requestHeaders);
			channel.write((authString + "\r\n").getBytes("UTF-8"));
			channel.write(bytes);
			channel.write("\r\n".getBytes());
			result = getResponse();
		}
		return result;
	}

	/**
	 * Sends an HTTP/S POST request with one or more files attached.
	 *
	 * @param fields the fields and files to be posted
	 *
	 * @return the HTTP response code
	 *
	 */
	public int postFile(Map fields)
		throws Exception
	{
		String boundary = "----" + Utils.generateString(20);
		List params = new ArrayList();
		Map files = new HashMap();
		for (String name : (Set<String>)fields.keySet())
		{
			Object value = fields.get(name);
			String s = "--" + boundary + "\r\n";
			if (value instanceof File)
			{
				File file = (File)value;
				s += "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"\r\n";
				files.put(file, (s + "Content-Type: " + MimeTypes.get(file) + "\r\n\r\n").getBytes());
			}
			else
			{
				params.add((s + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n").getBytes());
			}
		}

		byte[] newline = "\r\n".getBytes();
		String footer = "--" + boundary + "--";
		long length = 0;
		for (int i = 0; i < params.size(); i++)
		{
			length += ((byte[])params.get(i)).length;
		}
		for (File file : (Set<File>)files.keySet())
		{
			length += ((byte[])files.get(file)).length + file.length() + newline.length;
		}
		byte[] bytes = footer.getBytes();
		length += bytes.length;
		connect();
		byte[] requestLine = ("POST " + encodedURI + " HTTP/1.1\r\n").getBytes("UTF-8");
		String s = "Host: " + host + "\r\n";
		for (int i = 0; i < requestHeaders.size(); i++)
		{
			s += ((String)requestHeaders.get(i));
		}
		s += ("Content-Length: " + length + "\r\n");
		s += ("Content-Type: multipart/form-data; boundary=" + boundary + "\r\n");
		if ((username != null) && (password != null))
		{
			s += ("Authorization: Basic " + Utils.encodeBase64(username + ":" + password) + "\r\n");
		}
		s += "\r\n";
		byte[] requestHeaders = s.getBytes();
		channel.write(requestLine);
		channel.write(requestHeaders);
		for (int i = 0; i < params.size(); i++)
		{
			byte[] param = (byte[])params.get(i);
			channel.write(param);
		}
		for (File file : (Set<File>)files.keySet())
		{
			byte[] header = (byte[])files.get(file);
			channel.write(header);
			InputStream stream = new FileInputStream(file);
			int j;
			byte[] bytes1 = new byte[IO_BUFFER_SIZE];
			while ((j = stream.read(bytes1)) != -1)
			{
				channel.write(bytes1, 0, j);
			}
			stream.close();
			channel.write(newline);
		}
		channel.write(bytes);

		return getResponse();
	}

	/**
	 * Sends an HTTP/S PUT request
	 * @param file the file to upload
	 *
	 * @return the HTTP response code
	 */
	public int put(File file)
		throws Exception
	{
		return put(file, null);
	}

	/**
	 * Sends an HTTP/S PUT request
	 *
	 * @param file the file to upload
	 * @param tracker the tracker
	 *
	 * @return the HTTP response code
	 */
	public int put(File file, Tracker tracker)
		throws Exception
	{
		connect();
		byte[] requestLine = ("PUT " + encodedURI + " HTTP/1.1\r\n").getBytes("UTF-8");
		String s = "Host: " + host + "\r\n";
		for (int i = 0; i < requestHeaders.size(); i++)
		{
			s += ((String)requestHeaders.get(i));
		}
		s += ("Content-Type: " + MimeTypes.get(file) + "\r\n");
		byte[] requestHeaders = (s + "Content-Length: " + file.length() + "\r\n").getBytes();
		channel.write(requestLine);
		channel.write(requestHeaders);
		if ((username != null) && (password != null))
		{
			channel.write(("Authorization: Basic " + Utils.encodeBase64(username + ":" + password) + "\r\n").getBytes("UTF-8"));
		}
		channel.write("\r\n".getBytes());
		writeFile(file, tracker);

		int result = getResponse();
		if (result == 401)
		{
			close();
			connect();
			String challange = getResponseHeader("WWW-Authenticate");
			String authString = makeAuthorizationHeader("PUT", encodedURI, challange);
			channel.write(requestLine);
			channel.write(requestHeaders);
			channel.write((authString + "\r\n").getBytes("UTF-8"));
			writeFile(file, tracker);
			result = getResponse();
		}
		return result;
	}

	/**
	 * Writes the content of the file to the channel.
	 *
	 * @param file the file
	 * @param tracker the tracker
	 */
	private void writeFile(File file, Tracker tracker)
		throws Exception
	{
		FileInputStream fin = null;
		try
		{
			fin = new FileInputStream(file);
			byte[] bytes = new byte[IO_BUFFER_SIZE];
			int j;
			while ((j = fin.read(bytes)) != -1)
			{
				channel.write(bytes, 0, j);
				if (tracker != null)
				{
					tracker.onload(j);
				}
			}
			fin.close();
		}
		catch (IOException e)
		{
			try
			{
				fin.close();
			}
			catch (Exception ignore)
			{
			}
			throw e;
		}
	}

	/**
	 * Sends an HTTP/S DELETE request.
	 *
	 * @return the HTTP response code
	 *
	 */
	public int delete()
		throws Exception
	{
		connect();
		byte[] requestLine = ("DELETE " + encodedURI + " HTTP/1.1\r\n").getBytes("UTF-8");
		String s = "Host: " + host + "\r\n";
		for (int i = 0; i < requestHeaders.size(); i++)
		{
			s += ((String)requestHeaders.get(i));
		}
		byte[] requestHeaders = s.getBytes();
		channel.write(requestLine);
		channel.write(requestHeaders);
		if ((username != null) && (password != null))
		{
			channel.write(("Authorization: Basic " + Utils.encodeBase64(username + ":" + password) + "\r\n").getBytes("UTF-8"));
		}
		channel.write("\r\n".getBytes());

		int result = getResponse();
		if (result == 401)
		{
			close();
			connect();
			String challange = getResponseHeader("WWW-Authenticate");
			String authString = makeAuthorizationHeader("DELETE", encodedURI, challange);
			channel.write(requestLine);
			channel.write(requestHeaders);
			channel.write((authString + "\r\n").getBytes("UTF-8"));
			result = getResponse();
		}
		return result;
	}

	/**
	 * Makes a HTTP authorization header for Basic or Digest authentication.
	 *
	 * @param method the method used to access the resource (for D-Auth)
	 * @param resource the URI of the resource (for D-Auth)
	 * @param challange the response message of the server (for D-Auth)
	 *
	 * @return the HTTP authorization header
	 */
	private String makeAuthorizationHeader(String method, String resource, String challange)
		throws Exception
	{
		if (challange.startsWith("Basic"))
		{
			return "Authorization: Basic " + Utils.encodeBase64(username + ":" + password) + "\r\n";
		}
		int i = challange.indexOf("realm=\"") + 7;
		String realm = challange.substring(i, challange.indexOf("\"", i));
		i = challange.indexOf("nonce=\"") + 7;
		String nonce = challange.substring(i, challange.indexOf("\"", i));
		MessageDigest md = MessageDigest.getInstance("MD5");
		String ha1 = username + ":" + realm + ":" + password;
		String ha2 = method + ":" + resource;
		String s = encode(encode(ha1, md) + ":" + nonce + ":" + encode(ha2, md), md);
		return "Authorization: Digest " +
			"username=\"" + username + "\"," +
			"uri=\"" + resource + "\"," +
			"realm=\"" + realm + "\"," +
			"nonce=\"" + nonce + "\"," +
			"response=\"" + s + "\"\r\n";
	}

	/**
	 * Encodes with MD5 and converts hex encoded string
	 *
	 * @param s String to encode
	 * @param md MessageDigest
	 *
	 * @return String (hex encoded)
	 *
	 */
	private static String encode(String s, MessageDigest md)
		throws Exception
	{
		md.update(s.getBytes("UTF-8"));
		return Utils.toHexString(md.digest());
	}

	/**
	 * Parses the HTTP response headers.
	 *
	 * @return the response code
	 *
	 * @throws IOException Signals that an I/O exception has occured.
	 */
	private int getResponse()
		throws IOException
	{
		responseHeaders = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		Vector headerLines = new Vector();
		byte[] b = new byte[1024 * 4];
		byte c;
		int counter = 0, entrancePoint = 0, param = 0, j;
		while ((j = channel.read()) != -1)
		{
			if (counter >= b.length)
			{
				throw new IOException("response header too large");
			}
			c = b[counter] = (byte)j;
			if ((j == '\n') && (counter > 0) && (b[counter - 1] == '\r'))
			{
				if (param != 0)
				{
					break;
				}
				param = 1;
			}
			else if (param != 0)
			{
				if ((j == ' ') || (j == '\t'))
				{
					// folded header line: drop the preceding CRLF
					param = 0;
					counter -= 2;
					b[counter] = c;
				}
				else
				{
					headerLines.add((new String(b, entrancePoint, counter - entrancePoint)).trim());
					param = (j != '\r') ? 0 : 1;
					entrancePoint = counter;
				}
			}
			counter++;
		}
		if (headerLines.isEmpty())
		{
			throw new IOException();
		}
		String s = (String)headerLines.get(0);
		s = s.substring(s.indexOf(' ')).trim();
		int i = s.indexOf(' ');
		int result = Integer.parseInt(i != -1 ? s.substring(0, i) : s);
		for (int k = 1; k < headerLines.size(); k++)
		{
			String s1 = (String)headerLines.get(k);
			if ((i = s1.indexOf(":")) != -1)
			{
				responseHeaders.put(s1.substring(0, i), s1.substring(i + 1).trim());
			}
		}
		closed = "close".equals(responseHeaders.get("Connection"));
		return result;
	}

	/**
	 * Closes the socket.
	 */
	public void close()
	{
		closed = true;
		try
		{
			channel.close();
		}
		catch (Exception ignore)
		{
		}
	}
}
