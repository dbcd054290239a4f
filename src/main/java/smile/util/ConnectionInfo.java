/*
 * Describes one configured connection: a generated id, a display name, enable and default-route
 * flags, a set of dialled-number prefixes and a string-keyed parameter map that holds the account
 * settings. The typed getters and setters are thin views over that map through the key constants,
 * so setParameter with the same key changes what they return. matchPrefix ranks this entry against
 * a number by its longest matching prefix, and equals compares only the id.
 */
package smile.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConnectionInfo implements Serializable
{
    public static final String USERNAME = "sip.user";
    public static final String AUTHNAME = "h323.gk_login";
    public static final String PASSWORD = "h323.gk_password";
    public static final String SIP_SERVER = "h323.gatekeeper";
    public static final String PROXY = "sip.outbound_proxy";
    public static final String SIP_TRANSPORT = "sip.protocol";
    public static final String PRODUCT_NAME = "h323.application_name";
    public static final String PRODUCT_VERSION = "h323.application_version";
    public static final String STUN_SERVER = "stun.server";
    public static final String LOCAL_PORT = "h323.port";
    public static final String EXPIRES = "sip.reg_expires";
    public static final String NO_RETRY = "sip.noretry";
    public static final String RECONNECT = "sip.reconnect";

    static final long serialVersionUID = 981243723741224023L;

    /**
     * Set once at construction from Utils.createCallId and never reassigned; equals relies on it
     * alone, so two entries with identical settings but different ids are unequal.
     */
    private String id = Utils.createCallId();// unique id
    private String name;
    /**
     * transient, so it is not serialized and reads back false after deserialization.
     */
    private transient boolean state;
    private boolean defroute;  //true if this is the default route
    private boolean enabled;
    private Set prefixes = new HashSet(); // number prefixes matched by matchPrefix
    /**
     * Raw map from key string to value; most values are Strings, but EXPIRES holds an Integer and
     * wss.pong is written as an Integer.
     */
    private Map parameters = new HashMap();

    public ConnectionInfo()
    {
    	// Seeds defaults so getExpires can unbox without a null and getTransport returns UDP until
    	// changed.
    	parameters.put(EXPIRES, 60);
    	parameters.put(SIP_TRANSPORT, "UDP");
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean getState()
    {
        return state;
    }

    public void setState(boolean state)
    {
        this.state = state;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isDefault()
    {
        return defroute;
    }

    public void setDefault(boolean defroute)
    {
        this.defroute = defroute;
    }

    public void addPrefix(String prefix)
    {
        // Duplicates collapse because this is a set; an empty-string prefix matches every number
        // but scores 0, the same as no match.
        prefixes.add(prefix);
    }

    public void removePrefix(String prefix)
    {
        prefixes.remove(prefix);
    }

    // returns the length of the longest matching prefix, 0 if none
    public int matchPrefix(String number)
    {
        // Example: prefixes {"1", "44", "441"} and number "4415551234" give 3, since "44" and
        // "441" both match and 441 is longer; a null number throws NullPointerException once any
        // prefix is checked.
        Iterator it = prefixes.iterator();
        int n = 0;
        while (it.hasNext())
        {
            String prefix = (String) it.next();
            if (number.startsWith(prefix))
            {
                int m = prefix.length();
                if (m > n)
                    n = m;
            }
        }
        return n;
    }

    public String getUserName()
    {
        // Casts to String, so a non-String stored under the same key through setParameter makes
        // this throw ClassCastException.
        return (String)parameters.get(USERNAME);
    }
    public void setUserName(String userName)
    {
    	parameters.put(USERNAME, userName);
    }
    public String getAuthName()
    {
        return (String)parameters.get(AUTHNAME);
    }
    public void setAuthName(String authName)
    {
    	parameters.put(AUTHNAME, authName);
    }
    public String getPassword()
    {
        return (String)parameters.get(PASSWORD);
    }

    public void setPassword(String password)
    {
    	parameters.put(PASSWORD, password);
    }
    public String getServer()
    {
        return (String)parameters.get(SIP_SERVER);
    }
    public void setServer(String server)
    {
    	parameters.put(SIP_SERVER, server);
    }

    public String getProxy()
    {
        return (String)parameters.get(PROXY);
    }
    public void setProxy(String proxy)
    {
    	parameters.put(PROXY, proxy);
    }

    public String getTransport()
    {
    	return (String)parameters.get(SIP_TRANSPORT);
    }
    public void setTransport(String transport)
    {
    	parameters.put(SIP_TRANSPORT, transport);
    }
    public int getExpires()
    {
        // Unboxes an Integer: throws ClassCastException if EXPIRES was replaced with a non-Integer
        // through setParameter, and NullPointerException if it was set to null or removed.
        return (Integer)parameters.get(EXPIRES);
    }
    public void setTExpires(int expires)
    {
    	// Writes the same EXPIRES entry that getExpires reads; the int is autoboxed to Integer.
    	parameters.put(EXPIRES, expires);
    }   
    public String getProductName()
    {
    	return (String)parameters.get(PRODUCT_NAME);
    }
    public void setProductName(String productName)
    {
    	parameters.put(PRODUCT_NAME, productName);
    }   
    public String getProductVersion()
    {
    	return (String)parameters.get(PRODUCT_VERSION);
    }
    public void setProductVersion(String productVersion)
    {
    	parameters.put(PRODUCT_VERSION, productVersion);
    }

    public Object getParameter(String name)
    {
    	return parameters.get(name);
    }
    public void setParameter(String name, Object value)
    {
    	parameters.put(name, value);
    }
    public Map getParameters()
    {
        // Returns the live map, not a copy, so changes made by the caller are seen by every
        // accessor.
        return parameters;
    }
    
    public void setPong(int p)
    {
    	parameters.put("wss.pong", p);
    }

    public boolean equals(Object o)
    {
        if(!(o instanceof ConnectionInfo))
        	return false;
        // Identity is the generated id only; name, server and parameters play no part.
        return id.equals(((ConnectionInfo)o).id);
    }

    public int hashCode()
    {
        return id.hashCode();
    }
    
    public String getKey()
    {
    	// Concatenation turns a missing auth name or server into the text null, e.g. null@null on
    	// a fresh instance.
    	return getAuthName() + "@" + getServer();
    }

    public String toString()
    {
        if (name != null)
            return name;
        // Falls back to the server, which may itself be null.
        return getServer();
    }
}
