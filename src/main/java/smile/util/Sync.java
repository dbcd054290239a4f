package smile.util;

/**
 * A one-shot signal between threads: waitForNotification returns when doNotification was called,
 * at once if it was called before, or after the timeout in milliseconds.
 */
public class Sync
{
	private boolean notified;

	public synchronized void doNotification()
	{
		notified = true;
		notifyAll();
	}

	public synchronized boolean waitForNotification(long timeout)
	{
		long end = System.currentTimeMillis() + timeout;
		while (!notified)
		{
			long rest = end - System.currentTimeMillis();
			if (rest <= 0)
			{
				break;
			}
			try
			{
				wait(rest);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		boolean result = notified;
		notified = false;
		return result;
	}
}
