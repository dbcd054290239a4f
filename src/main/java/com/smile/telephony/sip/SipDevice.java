/*
 * Exposes SIP endpoints as telephony resources and routes process-wide messaging, registration and
 * media settings to them. getResources creates one endpoint per transport, with one port per
 * channel, and adds each endpoint to a static list shared by all instances. The static methods
 * then walk that list in creation order: queries and sends stop at the first endpoint that gives a
 * result, while settings go to every endpoint. Because the list is filled only by getResources,
 * the static methods see no endpoints until it has run.
 */
package com.smile.telephony.sip;

import com.smile.telephony.DeviceListener;
import com.smile.telephony.Resource;
import com.smile.telephony.ResourceProvider;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.stack.ServerTransaction;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

public
class SipDevice implements ResourceProvider
{
    /**
     * Shared by every SipDevice instance; each instance's first getResources call appends its
     * endpoints here.
     */
    private static Vector endpoints = new Vector ();

    /**
     * Ports created per transport; startBoard sets it to the length of the options array.
     */
    private int channels = 1;
    protected Resource[] resources;

    /**
     * Must run before the first getResources call to take effect, since resources are built once
     * and cached.
     */
    public void startBoard(String id, byte[] options)
    {
        channels = options.length;
    }

    /**
     * Built once and then returned from cache. For each transport one endpoint is made and gets
     * channels ports, named with its default port name followed by the index, so two channels give
     * suffixes 0 and 1; ports of all transports go into one array in transport order.
     */
    public Resource[] getResources()
    {
        if (resources != null)
            return resources;
        Vector results = new Vector ();
        String[] transports = getTransport ();
        SipEndpoint endpoint;
        for (int i = 0; i < transports.length; i++)
        {
            endpoint = createEndpoint (transports[i]);
            for (int j = 0; j < channels; j++)
            {
                results.add (endpoint.createPort (endpoint.getDefaultPortName () + j));
            }
            endpoints.add (endpoint);
        }
        resources = new Resource[results.size ()];
        results.copyInto (resources);
        return resources;
    }

    /**
     * Subclasses override this and createEndpoint to change which transports and endpoint type are
     * created.
     */
    protected String[] getTransport()
    {
        return new String[] { "UDP" };
    }

    protected SipEndpoint createEndpoint(String transport)
    {
        return new com.smile.telephony.video.SipVideoEndpoint (transport);
    }

    /**
     * Sends plain text as a text/plain message with no session id; the length passed is the UTF-8
     * byte count, not the character count, so "é" counts as 2.
     */
    public static String sendMessage(String from,
                                     String to,
                                     String text)
        throws Exception
    {
        byte[] data = text.getBytes ("UTF-8");
        return sendMessage (null, from, to, data, data.length, "text", "plain");
    }

    /**
     * Endpoints are tried in creation order and the first non-null result is returned; null means
     * no endpoint sent the message.
     */
    public static String sendMessage(String sessionId,
                                     String from,
                                     String to,
                                     Object value,
                                     int len,
                                     String mimeType, String encoding)
        throws Exception
    {
        String result;

        Enumeration elem = endpoints.elements ();
        while (elem.hasMoreElements ())
        {
            result = ((SipEndpoint)elem.nextElement ()).sendMessage (
                sessionId, from, to, value, len, mimeType, encoding);
            if (result != null)
                return result;
        }
        return null;
    }

    /**
     * Stops at the first endpoint that reports it handled the response for this message id.
     */
    public static void sendMessageResponse(String msgId, int status)
    {
        Enumeration elem = endpoints.elements ();
        while (elem.hasMoreElements ())
        {
            if ((((SipEndpoint)elem.nextElement ()).processMessageResponse (msgId, status)))
                return;
        }
    }

    /**
     * The address a delivered MESSAGE came from, asked of every endpoint as its answer is; null
     * when none holds that message id.
     */
    public static String getMessageSource(String msgId)
    {
        String result;
        Enumeration elem = endpoints.elements ();
        while (elem.hasMoreElements ())
        {
            if ((result = ((SipEndpoint)elem.nextElement ()).getMessageSource (msgId)) != null)
                return result;
        }
        return null;
    }

    /**
     * The first endpoint to return a non-null result takes the incoming message; null means none
     * did.
     */
    public static String deliverMessage(Request request, ServerTransaction transaction)
    {
        String result;
        Enumeration elem = endpoints.elements ();
        while (elem.hasMoreElements ())
        {
            if ((result = ((SipEndpoint)elem.nextElement ()).deliverMessage (request, transaction)) != null)
                return result;
        }
        return null;
    }

    public static void setDeviceListener(DeviceListener listener)
    {
        Enumeration elem = endpoints.elements ();
        while (elem.hasMoreElements ())
        {
            ((SipEndpoint)elem.nextElement ()).setDeviceListener (listener);
        }
    }

    /**
     * Besides configuring each endpoint, the codec list is also stored in each endpoint's
     * properties under "h323.capabilities".
     */
    public static void setCapabilities(int[] codecs)
        throws Exception
    {
        SipEndpoint endpoint;
        Enumeration elem = endpoints.elements ();
        while (elem.hasMoreElements ())
        {
            endpoint = (SipEndpoint)elem.nextElement ();
            endpoint.setCapabilities (codecs);
            endpoint.getProperties ().put ("h323.capabilities", codecs);
        }
    }

    public static void setJitterBuffer(int minimumDepth, int maximumDepth)
    {
        SipEndpoint endpoint;
        Enumeration elem = endpoints.elements ();
        while (elem.hasMoreElements ())
        {
            endpoint = (SipEndpoint)elem.nextElement ();
            endpoint.setMinJitter (minimumDepth);
            endpoint.setMaxJitter (maximumDepth);
        }
    }

    /**
     * Returns the first extension any endpoint yields for the registration item; if none does,
     * including when no endpoints exist yet, it throws "Transport unavailable".
     */
    public static String doRegistration(Map item, boolean force)
        throws Exception
    {
        String extension;
        Enumeration elem = endpoints.elements ();
        while (elem.hasMoreElements ())
        {
            extension = ((SipEndpoint)elem.nextElement ()).doRegistration (item, force);
            if (extension != null)
                return extension;
        }
        throw new Exception ("Transport unavailable");
    }

    public static void cancelRegistration(Map item)
    {
        Enumeration elem = endpoints.elements ();
        while (elem.hasMoreElements ())
            ((SipEndpoint)elem.nextElement ()).cancelRegistration (item);
    }

    public static void cancelRegistration(boolean all)
    {
        Enumeration elem = endpoints.elements ();
        while (elem.hasMoreElements ())
            ((SipEndpoint)elem.nextElement ()).cancelRegistration (all);
    }

    public static String getRegisteredUsername()
    {
        String result;
        Enumeration elem = endpoints.elements ();
        while (elem.hasMoreElements ())
        {
            if ((result = ((SipEndpoint)elem.nextElement ()).getRegisteredUsername ()) != null)
                return result;
        }
        return null;
    }

    public static String getRemoteSecret()
    {
        String result;
        Enumeration elem = endpoints.elements ();
        while (elem.hasMoreElements ())
        {
            if ((result = ((SipEndpoint)elem.nextElement ()).getRemoteSecret ()) != null)
                return result;
        }
        return null;
    }

    /**
     * Returns the first positive time an endpoint reports, or 0 when none has one.
     */
    public static long getLastRegistrationTime()
    {
        long result;
        Enumeration elem = endpoints.elements ();
        while (elem.hasMoreElements ())
        {
            if ((result = ((SipEndpoint)elem.nextElement ()).getLastRegistrationTime ()) > 0)
                return result;
        }
        return 0;
    }

    /**
     * Only the first endpoint whose registration id equals openPort receives the STUN address;
     * openPort must not be null.
     */
    public static void setStun(String openPort, String address)
    {
        SipEndpoint endpoint;
        Enumeration elem = endpoints.elements ();
        while (elem.hasMoreElements ())
        {
            endpoint = (SipEndpoint)elem.nextElement ();
            if (openPort.equals (endpoint.getRegistrationId ()))
            {
                endpoint.setStun (address);
                break;
            }
        }
    }

    public static void setProperty(String name, Object value)
    {
        Enumeration elem = endpoints.elements ();
        while (elem.hasMoreElements ())
            ((SipEndpoint)elem.nextElement ()).setProperty (name, value);
    }

    /**
     * Offers the password to endpoints in order until one accepts it.
     */
    public static void setRegistrationPassword(String password)
    {
        Enumeration elem = endpoints.elements ();
        while (elem.hasMoreElements ())
        {
            if (((SipEndpoint)elem.nextElement ()).setRegistrationPassword (password))
                return;
        }
    }

    public static boolean openChannel(String id)
    {
        return true;
    }

    public String getDeviceName()
    {
        return "SIP Device";
    }
}
