/*
 * Stand-in for the vendor's server (not available): a user account, its password and the profile
 * that its clients set.
 */
package smile.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class User
{
	public final String name;
	public final String password;
	public final Map<String, Object> profile = new LinkedHashMap<>();

	public User(String name, String password)
	{
		this.name = name;
		this.password = password;
	}
}
