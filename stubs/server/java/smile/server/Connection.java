/*
 * Stand-in for the vendor's server (not available): the WebSocket connection of one logged-in
 * user and client (RFC 6455, server side), or of no user, which may only sign up. Client frames must be masked; fragments are joined,
 * pings answered, a close frame echoed. Each text message is a JSON-RPC request run through the
 * server's command table: one with an id is answered {"id","result"} or
 * {"id","error":{"message"}}, one without an id is run unanswered; commands run one at a time.
 * push sends a command without an id. The JSON is org.json's.
 */
package smile.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.smile.JSONException;
import org.json.smile.Utility;

public class Connection
{
	public final Server server;
	public final User user;
	public final String clientId;
	/** What the client said of its device (setDevice), with its "device" id. */
	public Map device;
	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;

	Connection(Server server, User user, String clientId, Socket socket, DataInputStream in, OutputStream out)
	{
		this.server = server;
		this.user = user;
		this.clientId = clientId;
		this.socket = socket;
		this.in = in;
		this.out = out;
	}

	public void push(String method, Map params)
		throws IOException
	{
		Map message = new LinkedHashMap();
		message.put("method", method);
		message.put("params", params);
		send(message);
	}

	public void send(Map message)
		throws IOException
	{
		sendFrame(0x81, new JSONObject(message).toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends one unmasked frame; first is its first byte (FIN bit and opcode).
	 */
	public synchronized void sendFrame(int first, byte[] payload)
		throws IOException
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 10);
		frame.write(first);
		if (payload.length < 126)
		{
			frame.write(payload.length);
		}
		else if (payload.length < 65536)
		{
			frame.write(126);
			frame.write(payload.length >> 8);
			frame.write(payload.length);
		}
		else
		{
			frame.write(127);
			for (int shift = 56; shift >= 0; shift -= 8)
			{
				frame.write((int)((long)payload.length >> shift));
			}
		}
		frame.write(payload, 0, payload.length);
		out.write(frame.toByteArray());
		out.flush();
	}

	void run()
		throws IOException
	{
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		for (;;)
		{
			int first = in.readUnsignedByte();
			int second = in.readUnsignedByte();
			long length = second & 0x7F;
			if (length == 126)
			{
				length = in.readUnsignedShort();
			}
			else if (length == 127)
			{
				length = in.readLong();
			}
			if ((second & 0x80) == 0)
			{
				// RFC 6455 5.1: an unmasked client frame fails the connection (1002, protocol error)
				sendFrame(0x88, new byte[] {0x03, (byte)0xEA});
				return;
			}
			byte[] mask = new byte[4];
			in.readFully(mask);
			byte[] payload = new byte[(int)length];
			in.readFully(payload);
			for (int i = 0; i < payload.length; i++)
			{
				payload[i] ^= mask[i & 3];
			}
			int opcode = first & 0x0F;
			if (opcode == 8)
			{
				sendFrame(0x88, payload.length >= 2 ? new byte[] {payload[0], payload[1]} : new byte[0]);
				return;
			}
			if (opcode == 9)
			{
				sendFrame(0x8A, payload);
			}
			else if (opcode <= 2)
			{
				if (opcode != 0)
				{
					message.reset();
				}
				message.write(payload, 0, payload.length);
				if ((first & 0x80) != 0)
				{
					handle(new String(message.toByteArray(), StandardCharsets.UTF_8));
				}
			}
		}
	}

	private void handle(String text)
		throws IOException
	{
		Map request;
		try
		{
			request = Utility.parseJson(text).getMap();
		}
		catch (JSONException e)
		{
			request = new LinkedHashMap();
		}
		Object id = request.get("id");
		String method = (String)request.get("method");
		Map params = request.get("params") instanceof Map ? (Map)request.get("params") : new LinkedHashMap();
		Map reply = new LinkedHashMap();
		reply.put("id", id);
		// one command at a time, its answer sent before the next one's pushes
		synchronized (server)
		{
			try
			{
				Command command = method != null ? server.commands.get(method) : null;
				if (command == null)
				{
					throw new Exception("Unknown method: " + method);
				}
				if (user == null && !"signUp".equals(method))
				{
					throw new Exception("Forbidden");
				}
				Object result = command.execute(this, params);
				reply.put("result", result != null ? result : new LinkedHashMap());
			}
			catch (Exception e)
			{
				Map error = new LinkedHashMap();
				error.put("message", String.valueOf(e.getMessage()));
				reply.put("error", error);
			}
			if (id != null)
			{
				send(reply);
			}
		}
	}

	public void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException ignored)
		{
		}
	}
}
