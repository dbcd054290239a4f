package smile.web.client;

/**
 * Follows a file transfer of an HttpRequest: the length of a download when the server gives it,
 * then each count of bytes read or written.
 */
public interface Tracker
{
	public void setFileLength(long length);

	public void onload(int count);
}
