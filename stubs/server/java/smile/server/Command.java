/*
 * Stand-in for the vendor's server (not available): one JSON-RPC method of its command table. The
 * result goes back as {"id","result"}; an exception goes back as {"id","error":{"message"}}.
 */
package smile.server;

import java.util.Map;

public interface Command
{
	public Object execute(Connection connection, Map params)
		throws Exception;
}
