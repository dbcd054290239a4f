package smile.util;

/**
 * Thrown when the server answers a request with a redirection to a web page,
 * which the client opens at the given location.
 */
public class RedirectionException extends Exception
{
	private String location;

	public RedirectionException(String location)
	{
		super("redirected to " + location);
		this.location = location;
	}

	public String getLocation()
	{
		return location;
	}
}
