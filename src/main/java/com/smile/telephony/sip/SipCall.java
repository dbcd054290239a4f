/*
 * Models one SIP call built from its initial INVITE-style request and transaction, for either
 * direction. The constructor picks a parser by direction: incoming requests fill the local side
 * from the Request-URI and To header and the remote side from From, Via and Contact, and also
 * decode Diversion headers into original and latest redirection data, while outgoing requests take
 * the remote side from the To header and the local side from Contact. Accessors then map local and
 * remote fields onto calling and called roles by direction. setCallInfo flattens the gathered
 * state into a table of "cti." and "sip." keys for other components.
 */
package com.smile.telephony.sip;

import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.TelURL;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.CallInfoHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.ServerHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.UserAgentHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.Transaction;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

/**
 * Direction, parties, tags, redirection data, credentials and SDP for one call, plus any alternate
 * calls grouped under it; all state is set from the request at construction and later through
 * setters.
 */
public
class SipCall
{
    public final static int INCOMING = 1;
    public final static int OUTGOING = 2;

    private long       timestamp;
    private Request    request;

    private Transaction transaction;
    private URI         remoteURI;
    private URI         remoteSipAddress;
    private boolean    remoteContactAddress;
    private ServerHeader ush;
    private UserAgentHeader uah;
    private int         remotePort;
    private int         receivedPort;
    private String      remoteUser, remoteHost, receivedAddress, remoteAddress;
    private String      remoteLogin;
    private ViaHeader   localViaHeader;
    private Hashtable   altCalls;
    private SdpInfo     localSDPInfo;
    private SdpInfo     remoteSDPInfo;
    private int         direction;
    private ToHeader    toHeader;
    private String      localUser;
    private String      localHost;
    private String      user, pass;
    private String      localName, remoteName;
    private String      transport;
    private String      localTag, remoteTag;
    private String      redirectionNumber;
    private String      redirectionHost;
    private String      redirectionReason;
    private String      originalCalledUser;
    private String      originalCalledHost;
    private String      originalRedirectionReason;
    private String      toUser, toHost;
    private ContactHeader contactHeader;
    private FromHeader  fromHeader;
    private String      contactAddress;
    private int         contactPort;
    private AuthorizationHeader auth;
    private String      regKey;
    private String      proxyLogin;
    private String      proxyPassword;
    private String      routerAddress;
    private int         seqNumber;

    /**
     * Any direction other than INCOMING is parsed as outgoing; for outgoing calls the contact
     * address defaults to the host of the Request-URI when uri is null, and the contact port is
     * always taken from that Request-URI.
     */
    public SipCall(Request msg,
                   Transaction transaction,
                   int direction, String uri)
        throws UnknownHostException
    {
        timestamp = System.currentTimeMillis();
        request = msg;
        this.transaction = transaction;
        this.direction = direction;
        toHeader = (ToHeader)msg.getHeader ("To");
        fromHeader = (FromHeader)msg.getHeader ("From");
        contactHeader = (ContactHeader)msg.getHeader ("Contact");
        if (direction == INCOMING)
            parseIncomingRequest ();
        else
        {
            parseOutgoingRequest ();
            contactAddress = uri == null ? ((SipURI)remoteURI).getHost () : uri;
            contactPort = ((SipURI)remoteURI).getPort ();
        }
    }        

    /**
     * Order matters here: localUser must be set from the Request-URI before the To header is
     * compared against it, and before setRemoteContactAddress runs so that regKey can be built.
     */
    private void parseIncomingRequest()
        throws UnknownHostException
    {
        String value;
        SipURI contactAddr;
        ListIterator iter;

        // get user information from request
        URI uri = request.getRequestURI ();
        if (uri instanceof SipURI)
        {
            SipURI sipuri = (SipURI)uri;
            localUser = sipuri.getUser ();
            localHost = sipuri.getHost ();
        }
        else if (uri instanceof TelURL)
        {
            TelURL telurl = (TelURL)uri;
            localUser = telurl.getPhoneNumber ();
        }

        uri = toHeader.getAddress ().getURI ();

        if (uri instanceof SipURI)
        {
            SipURI sipuri = (SipURI)uri;
            value = toUser = sipuri.getUser ();
            // A To user that differs from the Request-URI user marks a retargeted call, so the To
            // user is kept as the original called number.
            if (localUser != null && !localUser.equals (value))
                originalCalledUser = toUser;

            value = toHost = sipuri.getHost ();
            // Unlike the user check, this also records the To host when the Request-URI gave no
            // host, as with a tel URL.
            if (localHost == null || !localHost.equals (value))
                originalCalledHost = toHost;
        }
        else if (uri instanceof TelURL)
        {
            TelURL telurl = (TelURL)uri;
            value = toUser = telurl.getPhoneNumber ();
            if (localUser != null && !localUser.equals (value))
                originalCalledUser = toUser;
        }

        localName = toHeader.getAddress ().getDisplayName ();
        remoteName = fromHeader.getAddress ().getDisplayName ();

        remoteSipAddress = fromHeader.getAddress ().getURI ();
        remoteTag = fromHeader.getTag ();

        if (remoteSipAddress instanceof SipURI)
        {
            contactAddr = (SipURI)remoteSipAddress;
            remoteUser = contactAddr.getUser ();
            remoteHost = contactAddr.getHost ();
        }
        else if (remoteSipAddress instanceof TelURL)
        {
            TelURL tel = (TelURL)remoteSipAddress;
            remoteUser = tel.getPhoneNumber ();
        }

        // Incoming calls never report a null remote party; a From URI with no user, or of another
        // scheme, yields an empty string.
        if (remoteUser == null)
            remoteUser = "";

        if (contactHeader != null)
            setRemoteContactAddress ((SipURI)contactHeader.getAddress ().getURI ());

        ViaHeader via = (ViaHeader)request.getHeader ("Via");
        transport = via.getTransport ();
        remoteAddress = via.getHost ();
        // A Via port of -1 means none was given, so the transport's default port is used instead.
        if ((remotePort = via.getPort ()) == -1)
            remotePort = SipEndpoint.getDefaultPort (transport);
        receivedPort = request.getReceivedPort ();
        receivedAddress = request.getReceivedAddress ();
        // The sequence number for requests this side sends starts 25 above the received CSeq.
        seqNumber = request.getSequenceNumber () + 25;
        uah = (UserAgentHeader)request.getHeader ("User-Agent");
        ush = (ServerHeader)request.getHeader ("Server");

        String number, host, reason;
        int ictx = 0, lastCtx=-1;
        int beg, end, at;

        // Each Diversion value is cut by hand: the text between '<' and '>' is the address, the
        // scheme before ':' is dropped and it is split at '@'. For example
        // "<sip:200@hostA>;reason=user-busy;counter=2" gives number "200", host "hostA", reason
        // "user-busy" and counter 2. Values without both angle brackets are skipped; continue in
        // this do-while goes straight to the hasNext test.
        iter = request.getHeaders ("Diversion");
        if (iter != null && iter.hasNext ())
        {
            do
            {
                value = iter.next ().toString ();
                beg = value.indexOf ('<');
                end = value.indexOf ('>');
                if (beg == -1 || end == -1)
                    continue;
                number = value.substring (beg+1, end);
                beg = number.indexOf (':');
                if (beg != -1) number = number.substring (beg+1);
                if ((at = number.indexOf ('@')) != -1)
                {
                    host = number.substring (at+1);
                    number = number.substring (0, at);
                }
                else
                    host = null;
                beg = value.indexOf ("reason=");
                if (beg != -1)
                {
                    beg += 7;
                    if ((end = value.indexOf (";", beg)) == -1)
                        reason = value.substring (beg);
                    else
                        reason = value.substring (beg, end);
                    reason = reason.trim ();
                }
                else
                    reason = null;
                beg = value.indexOf ("counter=");
                if (beg != -1)
                {
                    beg += 8;
                    if ((end = value.indexOf (";", beg)) == -1)
                        value = value.substring (beg);
                    else
                        value = value.substring (beg, end);
                    try
                    {
                        // A missing or unreadable counter counts as 0, which treats the entry as
                        // the first diversion.
                        ictx = Integer.parseInt (value.trim ());
                    }
                    catch (Exception exc)
                    {
                        ictx = 0;
                    }
                }
                else
                    ictx = 0;
                // Counter 0 or 1 marks the first diversion: if it names the number already taken
                // from the To header only its reason is kept, otherwise it fills the original
                // called fields only while they are still empty.
                if (ictx <= 1)
                {
                    if (number.equals (originalCalledUser))
                    {
                        originalRedirectionReason = reason;
                    }
                    else if (originalCalledUser == null)
                    {
                        originalCalledUser = number;
                        originalCalledHost = host;
                        originalRedirectionReason = reason;
                    }
                }
                // lastCtx starts at -1, so the first parsed entry always becomes the latest
                // redirection; a later entry replaces it only with a strictly higher counter, so
                // among equal counters the first one wins.
                if (ictx > lastCtx)
                {
                    redirectionNumber = number;
                    redirectionHost = host;
                    redirectionReason = reason;
                    lastCtx = ictx;
                }
            }
            while (iter.hasNext ());
        }
        else
        {
            request.getHeaders ("History-Info");
        }

        auth = (AuthorizationHeader)request.getHeader ("Authorization");
    }

    /**
     * Assumes a Contact header is present and holds a SIP URI, since the local user and host come
     * from it.
     */
    private void parseOutgoingRequest()
        throws UnknownHostException
    {
        remoteURI = request.getRequestURI ();
        localViaHeader = (ViaHeader)request.getHeader ("Via");
        remoteSipAddress = toHeader.getAddress ().getURI ();
        localTag = fromHeader.getTag ();
        seqNumber = request.getSequenceNumber ();
        remoteName = toHeader.getAddress ().getDisplayName ();
        localName = fromHeader.getAddress ().getDisplayName ();

        SipURI uri = (SipURI)contactHeader.getAddress ().getURI ();
        localUser = uri.getUser ();
        localHost = uri.getHost ();

        if (remoteSipAddress instanceof SipURI)
        {
            uri = (SipURI)remoteSipAddress;
            remoteUser = uri.getUser ();
            remoteHost = uri.getHost ();
        }
        else if (remoteSipAddress instanceof TelURL)
        {
            TelURL tel = (TelURL)remoteSipAddress;
            remoteUser = tel.getPhoneNumber ();
        }
    }

    /**
     * Alternate calls are keyed by Call-ID, so adding a call whose id is already present replaces
     * the earlier one; the table stays null until the first add.
     */
    public void addAlternateCall(SipCall alt)
    {
        if (altCalls == null)
            altCalls = new Hashtable ();
        altCalls.put (alt.getCallId (), alt);
    }

    public Hashtable getAlternateCalls()
    {
        return altCalls;
    }

    public void setLocalSDPInfo(SdpInfo sdp)
    {
        this.localSDPInfo = sdp;
    }

    public SdpInfo getLocalSDPInfo()
    {
        return localSDPInfo;
    }

    public void setRemoteSDPInfo(SdpInfo sdp)
    {
        this.remoteSDPInfo = sdp;
    }

    public SdpInfo getRemoteSDPInfo()
    {
        return remoteSDPInfo;
    }

    public long getTimeStamp()
    {
        return timestamp;
    }

    public Request getRequest()
    {
        return request;
    }

    public void setRequest(Request r)
    {
        request = r;
    }

    public Transaction getTransaction()
    {
        return transaction;
    }

    public void setTransaction(Transaction transaction)
    {
        this.transaction = transaction;
    }

    public URI getRemoteURI()
    {
        return remoteURI;
    }

    public void setRemoteURI(URI uri)
    {
        remoteURI = uri;
    }

    public URI getRemoteAddressURI()
    {
        return remoteSipAddress;
    }

    public boolean hasRemoteContactAddress()
    {
        return remoteContactAddress;
    }

    /**
     * Makes the contact the default destination and builds the registration key as local user,
     * "@", contact host and, when the port is positive, ":" and port. For example user "100", host
     * "h" and port 5070 give "100@h:5070", while port -1 gives "100@h"; with no local user regKey
     * is left unchanged.
     */
    public void setRemoteContactAddress(SipURI uri)
        throws UnknownHostException
    {
        remoteContactAddress = true;
        remoteURI = uri;    // default destination
        contactPort = uri.getPort ();
        if (localUser != null)
        {
            regKey = localUser + "@" + uri.getHost ();
            if (contactPort > 0)
                regKey += ":" + contactPort;
        }
    }

    public AuthorizationHeader getAuthorizationHeader()
    {
        return auth;
    }

    public void setAuthorizationHeader(AuthorizationHeader auth)
    {
        this.auth = auth;
    }

    public String getRegKey()
    {
        return regKey;
    }

    /**
     * Prefers the User-Agent product over the Server product and returns an empty string when
     * neither header was seen, so callers can use startsWith without a null check.
     */
    public String getRemoteUserAgent()
    {
        String value = "";

        if (uah != null)
            value = uah.getProduct ();
        else if (ush != null)
            value = ush.getProduct ();
        return value.trim ();
    }

    /**
     * Both references are replaced by those of the response, so a response lacking one of the
     * headers clears what the request supplied.
     */
    public void setRemoteInfo(Response response)
    {
        uah = (UserAgentHeader)response.getHeader ("User-Agent");
        ush = (ServerHeader)response.getHeader ("Server");
    }

    public void setRemoteTag(String tag) throws ParseException
    {
        remoteTag = tag;
        toHeader.setTag (tag);
    }

    public void setLocalTag(String tag) throws ParseException
    {
        localTag = tag;
        toHeader.setTag (tag);
    }

    public String getRemoteTag()
    {
        return remoteTag;
    }

    public String getLocalTag()
    {
        return localTag;
    }

    public String getLocalParty()
    {
        return localUser;
    }

    public String getLocalHost()
    {
        return localHost;
    }

    public String getRemoteParty()
    {
        return remoteUser;
    }

    public String getRemoteHost()
    {
        return remoteHost;
    }

    /**
     * These role accessors swap local and remote by direction: for an incoming call the remote
     * side is the caller, for an outgoing call the local side is.
     */
    public String getCallingParty()
    {
        return direction == INCOMING ? remoteUser : localUser;
    }

    public String getCalledParty()
    {
        return direction == INCOMING ? localUser : remoteUser;
    }

    public String getCallingName()
    {
        return direction == INCOMING ? remoteName : localName;
    }

    public String getCalledName()
    {
        return direction == INCOMING ? localName : remoteName;
    }

    /**
     * Reports the user of the current destination URI, which setRemoteContactAddress may have
     * moved to the remote Contact, falling back to the parsed remote user for other URI types.
     */
    public String getConnectedParty()
    {
        if (remoteURI instanceof SipURI)
            return ((SipURI)remoteURI).getUser ();
        else if (remoteURI instanceof TelURL)
            return ((TelURL)remoteURI).getPhoneNumber ();
        return remoteUser;
    }

    public String getCallingPartyNumber()
    {
        if (direction == OUTGOING)
            return localUser;

        // incoming call: use remote user as callingPartyNumber
        return remoteUser;
    }

    private boolean isPhoneNumber(String value)
    {
        char character;
        for (int i = 0; i < value.length (); i++)
        {
            character = value.charAt (i);
            if (i == 0 && character == '+')
                continue;
            if (character < '0' || character > '9')
                return false;
        }
        return true;
    }

    public String getCallingHost()
    {
        return direction == INCOMING ? remoteHost : localHost;
    }

    public String getCalledHost()
    {
        return direction == INCOMING ? localHost : remoteHost;
    }

    public String getReceivedAddress()
    {
        return receivedAddress;
    }

    public int getReceivedPort()
    {
        return receivedPort;
    }

    /**
     * Incoming calls answer with the address and port the request actually arrived from, outgoing
     * calls with the contact address and port set at construction or from the remote Contact.
     */
    public String getRemoteAddress()
    {
        return direction == INCOMING ? receivedAddress : contactAddress;
    }

    public int getRemotePort()
    {
        return direction == INCOMING ? receivedPort : contactPort;
    }

    public String getRouterAddress()
    {
        return routerAddress;
    }

    public void setRouterAddress(String ra)
    {
        routerAddress = ra;
    }

    public void setLocalParty(String localUser)
    {
        this.localUser = localUser;
    }

    public void setLocalHost(String localHost)
    {
        this.localHost = localHost;
    }

    public String getCallId()
    {
        return request.getCallId ();
    }

    /**
     * Builds a value of the form "callid;to-tag=T;from-tag=F" from the stored To and From headers,
     * as used when another request must name this dialog.
     */
    public String getReferReplaces()
    {
        return getCallId () + ";to-tag=" +
            toHeader.getTag () + ";from-tag=" +
            fromHeader.getTag ();
    }

    public ToHeader getToHeader()
    {
        return request.getTo ();
    }

    public FromHeader getFromHeader()
    {
        return request.getFrom ();
    }

    public int getDirection()
    {
        return direction;
    }

    public void clear()
    {
    }

    public int getSeqNumber()
    {
        return seqNumber;
    }

    public void setSeqNumber(int seqNumber)
    {
        this.seqNumber = seqNumber;
    }

    public void setUsername(String u)
    {
        user = u;
    }

    public void setPassword(String p)
    {
        pass = p;
    }

    public String getUsername()
    {
        return user;
    }

    public String getPassword()
    {
        return pass;
    }

    public void setProxyLogin(String login)
    {
        proxyLogin = login;
    }

    public void setProxyPassword(String password)
    {
        proxyPassword = password;
    }

    public String getProxyLogin()
    {
        return proxyLogin;
    }

    public String getProxyPassword()
    {
        return proxyPassword;
    }
    
    public ViaHeader getLocalViaHeader()
    {
        return localViaHeader;
    }

    public void setLocalViaHeader(ViaHeader h)
    {
        localViaHeader = h;
    }

    /**
     * The user matches when it equals either the To user or the Request-URI user; a match is
     * remembered as the remote login that setCallInfo later reports. The argument must not be
     * null.
     */
    public boolean isLocalUser(String user)
    {
        if (!user.equals (toUser) && !user.equals (localUser))
            return false;
        else
            remoteLogin = user;
        return true;
    }

    /**
     * Each optional value is put only when non-null, since a Hashtable rejects null values.
     */
    public void setCallInfo(Hashtable values)
    {
        String value;
        values.put ("cti.CallID", request.getCallId ());
        if ((value = remoteLogin) != null)
            values.put ("cti.RemoteHostLogin", remoteLogin);
        values.put ("cti.RemoteHost", getRemoteAddress ());
        values.put ("cti.RemoteDevice", getRemoteUserAgent ());
        if ((value = originalCalledUser) != null)
            values.put ("cti.OriginalCalledNumber", value);
        if ((value = originalCalledHost) != null)
            values.put ("cti.OriginalCalledHost", value);
        if ((value = originalRedirectionReason) != null)
            values.put ("cti.OriginalRedirectingReason", value);
        if ((value = redirectionNumber) != null)
            values.put ("cti.RedirectingNumber", value);
        if ((value = redirectionHost) != null)
            values.put ("cti.RedirectingHost", redirectionHost);
        if ((value = redirectionReason) != null)
            values.put ("cti.RedirectingReason", value);
        if ((value = getCallingName ()) != null)
        {
            // For incoming calls a calling name that merely repeats the caller's number is dropped
            // rather than reported as a name.
            if (direction != OUTGOING && value.equals (remoteUser))
                value = null;
            if (value != null)
                values.put ("cti.CallingName", value);
        }
        if ((value = getCalledName ()) != null)
            values.put ("cti.CalledName", value);
        if ((value = getCallingHost ()) != null)
            values.put ("cti.CallingHost", value);
        if ((value = getCalledHost ()) != null)
            values.put ("cti.CalledHost", getCalledHost ());

        // Incoming only: every extension header except Diversion and History-Info, which were
        // already decoded, is copied under "sip." plus its name; the router address is set as a
        // side effect to "address:port" of the received packet; and an answer-after parameter on
        // Call-Info is exposed as the auto-answer delay.
        if (direction == INCOMING)
        {
            List extHeaders = request.getExtensionHeaders ();
            Header header;
            for (int i = 0; i < extHeaders.size (); i++)
            {
                header = (Header)extHeaders.get (i);
                value = header.getHeaderName ();
                // skip diversion and history-info headers
                if (!value.equals ("Diversion") && !value.equals ("History-Info"))
                    values.put ("sip." + value, header.getValue ());
            }
            routerAddress = receivedAddress + ":" + receivedPort;

            // Auto-Answer
            CallInfoHeader ch = (CallInfoHeader)request.getHeader ("Call-Info");
            if (ch != null)
            {
                value = ch.getParameter ("answer-after");
                if (value != null)
                    values.put ("cti.AUTOANSWER", value);
            }
        }
    }

    /**
     * True when the remote User-Agent, or failing that the Server product, starts with "Smile".
     */
    public boolean isSmileClient()
    {
        return getRemoteUserAgent ().startsWith ("Smile");
    }
}
