package smile.util;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log of the telephony and client layers: debug lines, errors with their stack traces,
 * and system events, written to standard output with a time stamp.
 */
public class ResourceStore
{
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");

	public static void toLog(String message)
	{
		print(System.out, message);
	}

	public static void syslog(String message)
	{
		print(System.out, "SYSTEM " + message);
	}

	public static void error(String message)
	{
		print(System.err, "ERROR " + message);
	}

	public static void error(String message, Throwable t)
	{
		print(System.err, "ERROR " + message + ": " + t);
		if (t != null)
		{
			t.printStackTrace();
		}
	}

	private static synchronized void print(PrintStream out, String message)
	{
		out.println(FORMAT.format(new Date()) + " " + message);
	}
}
