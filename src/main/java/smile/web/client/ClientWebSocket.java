/*
 * Runs JSON request/response calls and one-way messages over a WebSocket, and hands incoming
 * commands to a listener. A call builds an RPC with a random integer id, registers it in the
 * shared rpcs map, sends it and blocks until onTextFrame matches a reply by id and wakes it, or
 * until the timeout ends. Frames without an id go to the listener on a new thread. onClose fails
 * every call still pending.
 */
package smile.web.client;

import com.smile.net.WebSocket;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.smile.JSONException;
import org.json.smile.JSONObject;
import org.json.smile.Utility;

public class ClientWebSocket extends WebSocket
{
	/**
	 * Pending calls keyed by id. The caller threads and the frame-reading thread both use it, so
	 * every access synchronizes on the map.
	 */
	private HashMap rpcs = new HashMap();
	private Random random = new Random();
	private WebSocketListener listener;

	public ClientWebSocket(String resource, String id, String key, String secret, WebSocketListener listener)
		throws Exception
	{
		super(resource, "json.api.vendor.example", id, key, secret);
		this.listener = listener;
	}

	public Object sendCommand(String method, Map params, long timeout)
		throws Exception
	{
		return new RPC(method, params, timeout).call();
	}

	public void sendIndication(String method, Map params)
		throws Exception
	{
		JSONObject message = new JSONObject();
		message.put("method", method);
		message.put("params", params);
		sendTextFrame(message.toString().getBytes("UTF-8"));
	}

	protected void onTextFrame(byte[] payload)
	{
		String string;
		try
		{
			string = new String(payload, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			string = new String(payload);
		}
		try
		{
			JSONObject json = Utility.parseJson(string);
			Object id = json.get("id");
			if (id != null)
			{
				RPC rpc;
				synchronized (rpcs)
				{
					// Removing instead of reading delivers each reply at most once. A reply whose
					// id has already been dropped, for example after a timeout, is ignored.
					rpc = (RPC)rpcs.remove(id);
				}
				if (rpc == null)
				{
					return;
				}
				Object result = json.get("result");
				if (result != null)
				{
					rpc.setResult(result);
				}
				else
				{
					// A reply without a result counts as an error. With no error message, call
					// throws "unknown error".
					json = (JSONObject)json.get("error");
					rpc.setError(json != null ? json.get("message") : null);
				}
			}
			else
			{
				// The constructor starts its own thread, so the listener never runs on the
				// frame-reading thread.
				new CommandHandler(json);
			}
		}
		catch (Throwable e)
		{
			System.out.println(e + ": " + string);
		}
	}

	protected void onClose(int prefix, int code)
	{
		Object[] pending;
		synchronized (rpcs)
		{
			// Takes a snapshot and clears the map under the lock, so setError later runs outside
			// it.
			pending = rpcs.values().toArray();
			rpcs.clear();
		}
		for (Object object : pending)
		{
			((RPC)object).setError("socket closed");
		}
	}

	// inner classes

	class RPC
	{
		int id = -1;
		private Object result;
		private long timeout;
		private boolean error;
		private String message;

		public RPC(String method, Map params, long timeout)
			throws Exception
		{
			JSONObject json = new JSONObject();
			json.put("method", method);
			json.put("params", params);
			json.put("id", id = random.nextInt());
			message = json.toString();
			this.timeout = timeout;
		}

		public synchronized void setResult(Object result)
		{
			this.result = result;
			notify();
		}

		public synchronized void setError(Object result)
		{
			this.result = result;
			error = true;
			notify();
		}

		/**
		 * The RPC's monitor is held from registration through sending. A reply that arrives early
		 * blocks in setResult until wait releases the monitor, so the wakeup is not lost.
		 */
		public synchronized Object call()
			throws Exception
		{
			synchronized (rpcs)
			{
				rpcs.put(id, this);
			}
			sendTextFrame(message.getBytes("UTF-8"));
			try
			{
				wait(timeout);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw e;
			}
			finally
			{
				synchronized (rpcs)
				{
					rpcs.remove(id);
				}
			}
			if (error)
			{
				throw new Exception(result != null ? result.toString() : "unknown error");
			}
			// No error and no result after waking means the wait ran out.
			if (result == null)
			{
				throw new Exception("timeout");
			}
			return result;
		}
	}

	class CommandHandler implements Runnable
	{
		String method;
		Map parameters;

		public CommandHandler(JSONObject json)
			throws JSONException
		{
			method = (String)json.get("method");
			parameters = ((JSONObject)json.get("params")).getMap();
			new Thread(this).start();
		}

		public void run()
		{
			listener.processCommand(method, parameters);
		}
	}
}
