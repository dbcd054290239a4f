package smile.web.client;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.smile.net.TLSSocketChannel;

/**
 * The connection of an HttpRequest: to its proxy when one is set, or else to its host (port 80,
 * or 443 with TLS when the request uses SSL), read and written through the channel's streams.
 */
public class SocketChannel extends TLSSocketChannel
{
	public static int TIMEOUT = 10000;

	public SocketChannel(HttpRequest request)
		throws Exception
	{
		super(address(hasProxy(request) ? request.getProxy() : request.getHost(), request.useSSL() ? 443 : 80), TIMEOUT);
		if (request.useSSL() && !hasProxy(request))
		{
			createEngine(address(request.getHost(), 443).getHostString());
		}
	}

	private static boolean hasProxy(HttpRequest request)
	{
		return (request.getProxy() != null) && (request.getProxy().length() > 0);
	}

	/**
	 * The address of "host[:port]", also when given as a URL such as a 305 response's Location.
	 */
	private static InetSocketAddress address(String server, int port)
	{
		int i = server.indexOf("://");
		if (i != -1)
		{
			server = server.substring(i + 3);
		}
		if ((i = server.indexOf('/')) != -1)
		{
			server = server.substring(0, i);
		}
		if ((i = server.lastIndexOf(':')) != -1)
		{
			port = Integer.parseInt(server.substring(i + 1));
			server = server.substring(0, i);
		}
		return new InetSocketAddress(server, port);
	}

	public int read()
		throws IOException
	{
		return getInputStream().read();
	}

	public int read(byte[] buffer, int offset, int length)
		throws IOException
	{
		return getInputStream().read(buffer, offset, length);
	}

	public void write(byte[] buffer)
		throws IOException
	{
		getOutputStream().write(buffer);
	}

	public void write(byte[] buffer, int offset, int length)
		throws IOException
	{
		getOutputStream().write(buffer, offset, length);
	}
}
