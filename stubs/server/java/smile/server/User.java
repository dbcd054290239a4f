/*
 * Stand-in for the vendor's server (not available): a user account, its password, the profile
 * that its clients set (name, state, details...), its number, the other users as its contacts
 * see them (status and personal data by user id), its personal contacts, SIP accounts, push
 * tokens and call activities.
 */
package smile.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class User
{
	public final String name;
	public String password;
	public String number;
	public final Map<String, Object> profile = new LinkedHashMap<>();
	public final Map<String, Map> relations = new LinkedHashMap<>();
	public final Map<String, Map> contacts = new LinkedHashMap<>();
	public final Map<String, Map> sipAccounts = new LinkedHashMap<>();
	public final Map<String, Object> tokens = new LinkedHashMap<>();
	public final List<Map> activities = new ArrayList<>();
	public final List<String> permissions = new ArrayList<>(List.of("chat", "users", "state"));

	public User(String name, String password)
	{
		this.name = name;
		this.password = password;
	}

	/**
	 * What this user thinks of another: {status, favorite, custom...}; status 4 (in the list)
	 * until changed.
	 */
	public Map relation(String other)
	{
		return relations.computeIfAbsent(other, key -> new LinkedHashMap<>(Map.of("status", 4)));
	}
}
