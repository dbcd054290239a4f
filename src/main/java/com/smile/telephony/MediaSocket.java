/*
 * Models the media half of a call leg. It takes codec capabilities, timers and mode flags from a
 * MediaEndpoint and exchanges media addresses with a paired MediaSocket held in socket. Pairing
 * through setRoutedSocket decides whether the leg runs signalling-only; if so it copies the peer's
 * remoteOpen and remoteOpenAck into its own localOpen and localOpenAck instead of carrying media
 * itself. synchro1 and synchro2 let getMediaAddress wait, with T1 and T3 timeouts, until routing,
 * remoteMediaDefined, clearSocket or clear signal that the open or open-ack address changed. Codec
 * and crypto negotiation read the peer's remoteCapabilitiesInfo and crypto lists, and setEndpoint
 * must run before any method that reads capabilities or parameters.
 */
package com.smile.telephony;

import com.smile.telephony.video.VideoResource;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Sync;

public abstract class MediaSocket extends PipeSocket
{
  protected boolean allowLocalDirect;
  /**
   * Each entry packs a codec id in bits 8-15, a flag in bit 16 and a default packet size in bits
   * 0-7, as the shifts and masks below read it.
   */
  protected int[] capabilities;
  /**
   * Set when routing moves the leg into or out of signalling-only mode, or when a new open-ack
   * address arrives while reopening is allowed; cleared by a successful pairing and by clear.
   */
  protected boolean changeReceiverReq;
  protected byte[] cryptokey;
  /**
   * Null until setEndpoint; the capability, parameter, jitter and server-address methods all
   * dereference it.
   */
  protected MediaEndpoint endpoint;
  protected Vector localCryptoCapabilities;
  /**
   * localOpen and localOpenAck hold the peer's remote addresses while signalling-only, and are
   * null otherwise.
   */
  protected String localOpen;
  protected String localOpenAck;
  protected Vector localVideoCryptoCapabilities;
  /**
   * Index 2 to 4 hold T1 to T3 and index 5 holds the mode bits decoded in setLocalParameters, so
   * the array needs at least six entries.
   */
  protected int[] parameters;
  protected String portName;
  protected String rcvCryptoParameters;
  protected String rcvVideoCryptoParameters;
  protected Vector remoteCryptoCapabilities;
  /**
   * remoteOpen and remoteOpenAck are the addresses reported by this leg's own far end, through
   * setMediaAddress or mediaAddressChanged.
   */
  protected String remoteOpen;
  protected String remoteOpenAck;
  protected Vector remoteVideoCryptoCapabilities;
  /**
   * True only for signalling mode 3. It lets an accepted leg stay signalling-only and lets a
   * changed open-ack address request a receiver change.
   */
  protected boolean reopenRTPAllowed;
  /**
   * sigMode is the configured ability to run signalling-only; signallingOnly is whether the
   * current pairing actually does.
   */
  protected boolean sigMode;
  /**
   * The link is set one way at a time: setRoutedSocket sets it on this side, while route asks the
   * other socket to point back here.
   */
  protected MediaSocket socket;
  protected String tsmCryptoParameters;
  protected String tsmVideoCryptoParameters;
  protected boolean transcoding = true;
  /**
   * synchro1 signals changes of the open address or of the peer; synchro2 signals changes of the
   * open-ack address.
   */
  private Sync synchro1 = new Sync();
  private Sync synchro2 = new Sync();
  /**
   * The defaults are replaced by parameters[2] to parameters[4] whenever setLocalParameters runs.
   */
  protected int T1 = 5000;
  protected int T2 = 15000;
  protected int T3 = 5000;
  protected boolean signallingOnly = false;
  /**
   * When set, the crypto getters hand back the peer's remote lists instead of this leg's own.
   */
  protected boolean sigOnlyAddress = false;
  protected boolean allowMediaConnect = false;
  protected boolean symnat = true;
  /**
   * Keyed by capability & 0x1FF00 and holding the full capability; for example 0x0814 is stored
   * under 0x0800.
   */
  protected Hashtable localCapabilitiesInfo = new Hashtable();
  /**
   * Keyed by codec id shifted left 8, with 0x10000 added when flagged, and holding that key plus
   * the packet size; setMediaParameters fills it.
   */
  protected Hashtable remoteCapabilitiesInfo = new Hashtable();
  protected boolean accepted = false;
  /**
   * Zero means no preference; otherwise it holds a full capability value, not just a codec id.
   */
  protected int preferredCapability = 0;
  protected Vector acceptedCapabilities = new Vector();

  public void setName(String portName)
  {
    this.portName = portName;
  }

  public String getName()
  {
    return this.portName;
  }

  public String getPortId()
  {
    return this.portName;
  }

  /**
   * Setting the endpoint immediately reloads capabilities and parameters from it through
   * setProperties.
   */
  public void setEndpoint(MediaEndpoint endpoint)
  {
    this.endpoint = endpoint;
    setProperties(null);
  }

  public MediaEndpoint getEndpoint()
  {
    return this.endpoint;
  }

  /**
   * The map is not read. Both arrays are reloaded from the endpoint, which replaces any set
   * earlier through setLocalCapabilities or setLocalParameters.
   */
  public void setProperties(Map map)
  {
    setLocalCapabilities(this.endpoint.getCapabilities());
    setLocalParameters(this.endpoint.getParameters());
  }

  public Map getProperties()
  {
    return this.endpoint.getProperties();
  }

  protected int getMinJitter()
  {
    return this.endpoint.getMinJitter();
  }

  protected int getMaxJitter()
  {
    return this.endpoint.getMaxJitter();
  }

  public InetAddress getServerAddress()
  {
    return this.endpoint.serverAddress;
  }

  /**
   * Null falls back to the endpoint list. When two entries share a key, the later one wins in
   * localCapabilitiesInfo.
   */
  protected void setLocalCapabilities(int[] caps)
  {
    this.capabilities = (caps == null ? this.endpoint.getCapabilities() : caps);
    this.localCapabilitiesInfo.clear();
    for (int i = 0; i < this.capabilities.length; i++)
      this.localCapabilitiesInfo.put(new Integer(this.capabilities[i] & 0x1FF00), new Integer(this.capabilities[i]));
  }

  /**
   * With parameters[5] = 0x23, the mode is 3 (signalling-only with reopen) and buffering is off.
   * allowMediaConnect is then false because bit 0x20 is set, while transdigmode, symnat and
   * transcoding stay true because their bits are clear.
   */
  protected void setLocalParameters(int[] params)
  {
    this.parameters = (params == null ? this.endpoint.getParameters() : params);
    this.T1 = this.parameters[2];
    this.T2 = this.parameters[3];
    this.T3 = this.parameters[4];
    setSignallingMode(this.parameters[5] & 0x3);
    this.buffering = ((this.parameters[5] & 0x4) != 0);
    this.allowMediaConnect = ((this.parameters[5] & 0x20) == 0);
    this.transdigmode = ((this.parameters[5] & 0x200) == 0);
    this.symnat = ((this.parameters[5] & 0x800) == 0);
    this.transcoding = ((this.parameters[5] & 0x2000) == 0);
  }

  /**
   * Modes 1 to 3 enable signalling-only operation and only mode 3 allows reopening; signallingOnly
   * is reset to match.
   */
  protected void setSignallingMode(int mode)
  {
    this.sigMode = (mode != 0);
    this.signallingOnly = this.sigMode;
    this.reopenRTPAllowed = (mode == 3);
  }

  public boolean isMediaConnectAllowed()
  {
    return this.allowMediaConnect;
  }

  /**
   * Only when bit 0x1 of flags is set: a different MediaSocket is asked to pair back to this one,
   * while a Mixer detaches the peer and forces full routing. super.route runs in every case.
   */
  public boolean route(Resource resource, int flags)
  {
    if ((flags & 0x1) != 0)
    {
      if (((resource instanceof MediaSocket)) && (resource != this.socket))
        ((MediaSocket)resource).setRoutedSocket(this);
      else if ((resource instanceof Mixer))
      {
        if (this.socket != null)
        {
          this.socket.clearSocket(this);
          this.socket = null;
        }
        // A leg that was signalling-only records that its receiver must change now that the mixer
        // carries the media.
        this.changeReceiverReq = this.signallingOnly;
        this.signallingOnly = false;
        this.fullRouting = true;
        this.localOpen = null;
        this.localOpenAck = null;
      }
    }
    return super.route(resource, flags);
  }

  /**
   * Returns false for a null socket, for a leg that holds an open-ack address but is unaccepted
   * and cannot reopen, and for a codec mismatch without transcoding. Every path that returns true
   * re-decides signallingOnly and the local addresses.
   */
  public boolean setRoutedSocket(RouteSocket routeSocket)
  {
    if (routeSocket == null)
      return false;
    // A plain RouteSocket cannot share addresses, so the leg detaches its peer and carries the
    // media itself.
    if (!(routeSocket instanceof MediaSocket))
    {
      if (this.socket != null)
      {
        this.socket.clearSocket(this);
        this.socket = null;
      }
      this.signallingOnly = false;
      this.fullRouting = true;
      this.localOpen = null;
      this.localOpenAck = null;
      return true;
    }
    // Replacing an existing peer skips the codec check and the notifications. Signalling-only here
    // depends only on this leg's sigMode and the new peer's state, not on whether this leg was
    // accepted.
    if ((this.socket != null) && (this.socket != routeSocket))
    {
      this.socket.clearSocket(this);
      this.socket = ((MediaSocket)routeSocket);
      this.changeReceiverReq = (this.signallingOnly || (this.sigMode && ((this.socket instanceof MediaSocket)) && (this.socket.sigMode) && ((!this.socket.accepted) || (this.socket.reopenRTPAllowed))));
      this.signallingOnly = ((this.sigMode) && ((this.socket instanceof MediaSocket)) && (this.socket.sigMode) && ((!this.socket.accepted) || (this.socket.reopenRTPAllowed)));
      if (this.signallingOnly)
      {
        this.localOpen = this.socket.remoteOpen;
        this.localOpenAck = this.socket.remoteOpenAck;
      }
      else
      {
        this.localOpen = null;
        this.localOpenAck = null;
      }
      this.fullRouting = (!this.signallingOnly);
      this.allowLocalDirect = false;
      return true;
    }
    // This guard is reached only when there is no peer yet or the same peer is routed again.
    if ((!this.accepted) && (this.localOpenAck != null) && (!this.reopenRTPAllowed))
      return false;
    // When both sides transcode, no common codec is needed.
    if ((this.transcoding) && (((MediaSocket)routeSocket).transcoding))
    {
      // Signalling-only needs both legs to support it and each to be either unaccepted or allowed
      // to reopen.
      this.signallingOnly = ((this.sigMode) && ((!this.accepted) || (this.reopenRTPAllowed)));
      this.socket = ((MediaSocket)routeSocket);
      this.signallingOnly = ((this.signallingOnly) && (this.socket.sigMode) && ((!this.socket.accepted) || (this.socket.reopenRTPAllowed)));
      if (this.signallingOnly)
      {
        this.localOpen = this.socket.remoteOpen;
        this.localOpenAck = this.socket.remoteOpenAck;
        // synchro1 wakes a getMediaAddress call waiting for a peer. In the full-routing branch
        // synchro2 is signalled too, so an open-ack wait also ends.
        this.synchro1.doNotification();
      }
      else
      {
        this.localOpen = null;
        this.localOpenAck = null;
        this.synchro1.doNotification();
        this.synchro2.doNotification();
      }
      this.fullRouting = (!this.signallingOnly);
      this.changeReceiverReq = false;
      this.allowLocalDirect = false;
      return true;
    }
    // Without transcoding both sides need at least one common codec
    Hashtable remoteInfo = ((MediaSocket)routeSocket).remoteCapabilitiesInfo;
    Hashtable localInfo = ((MediaSocket)routeSocket).localCapabilitiesInfo;
    // The peer's negotiated codecs are used if it has any, otherwise its configured ones. An empty
    // local table finds nothing, so pairing is refused.
    Hashtable info = (remoteInfo.isEmpty()) ? localInfo : remoteInfo;
    boolean found = false;
    Enumeration keys = this.localCapabilitiesInfo.keys();
    while (keys.hasMoreElements())
    {
      Integer key = (Integer)keys.nextElement();
      // Both forms are tried, so flag bit 16 never blocks a match: local key 0x0800 and local key
      // 0x10800 both match peer keys 0x10800 and 0x0800.
      if ((info.containsKey(new Integer(key.intValue() | 0x10000))) || (info.containsKey(new Integer(key.intValue() & 0xFF00))))
      {
        found = true;
        break;
      }
    }
    if (!found)
      return false;
    this.signallingOnly = ((this.sigMode) && ((!this.accepted) || (this.reopenRTPAllowed)));
    this.socket = ((MediaSocket)routeSocket);
    this.signallingOnly = ((this.signallingOnly) && (this.socket.sigMode) && ((!this.socket.accepted) || (this.socket.reopenRTPAllowed)));
    if (this.signallingOnly)
    {
      this.localOpen = this.socket.remoteOpen;
      this.localOpenAck = this.socket.remoteOpenAck;
      this.synchro1.doNotification();
    }
    else
    {
      this.localOpen = null;
      this.localOpenAck = null;
      this.synchro1.doNotification();
      this.synchro2.doNotification();
    }
    this.fullRouting = (!this.signallingOnly);
    this.changeReceiverReq = false;
    this.allowLocalDirect = false;
    return true;
  }

  /**
   * Resets only per-call state, keeping capabilities, parameters and sigMode. Any exception from
   * the peer's clearSocket is ignored so the reset always completes.
   */
  protected void clear()
  {
    this.changeReceiverReq = false;
    this.allowLocalDirect = false;
    this.signallingOnly = false;
    this.accepted = false;
    if (this.socket != null)
      try
      {
        this.socket.clearSocket(this);
      }
      catch (Exception e)
      {
      }
    this.socket = null;
    this.localOpen = null;
    this.localOpenAck = null;
    this.remoteOpen = null;
    this.remoteOpenAck = null;
    this.preferredCapability = 0;
    this.fullRouting = true;
    this.sigOnlyAddress = false;
    this.transcoding = true;
    this.acceptedCapabilities.clear();
    this.remoteCapabilitiesInfo.clear();
    this.cryptokey = null;
    this.tsmCryptoParameters = (this.rcvCryptoParameters = null);
    this.localCryptoCapabilities = (this.remoteCryptoCapabilities = null);
    this.tsmVideoCryptoParameters = (this.rcvVideoCryptoParameters = null);
    this.localVideoCryptoCapabilities = (this.remoteVideoCryptoCapabilities = null);
    // Both signals release any getMediaAddress call still waiting, which then finds no peer and
    // returns null.
    this.synchro1.doNotification();
    this.synchro2.doNotification();
  }

  /**
   * Does nothing unless this leg currently points at routeSocket. signallingOnly is left as it is.
   */
  protected void clearSocket(RouteSocket routeSocket)
  {
    if (this.socket == routeSocket)
    {
      this.localOpen = null;
      this.localOpenAck = null;
      this.socket = null;
      this.sigOnlyAddress = false;
      this.synchro1.doNotification();
    }
  }

  /**
   * Takes effect only while unpaired. Afterwards setRoutedSocket keeps this leg signalling-only
   * only if reopenRTPAllowed is set.
   */
  protected void onAcceptCall()
  {
    if (this.socket == null)
    {
      this.accepted = true;
      this.signallingOnly = false;
      this.synchro1.doNotification();
    }
  }

  /**
   * A fully routed leg is always ready, since it supplies its own addresses. Otherwise it
   * refreshes from the peer; with no peer the NullPointerException is caught and the values
   * already held are tested.
   */
  protected boolean isMediaAddressReady(boolean withAck)
  {
    if (!this.signallingOnly)
      return true;
    try
    {
      this.localOpen = this.socket.remoteOpen;
      this.localOpenAck = this.socket.remoteOpenAck;
    }
    catch (NullPointerException e)
    {
    }
    return (this.localOpen != null) && ((!withAck) || (this.localOpenAck != null));
  }

  /**
   * Returns null unless this leg is signalling-only and has a peer. It first waits up to T1 for a
   * peer, then up to T3 for the requested address.
   */
  protected String getMediaAddress(boolean open)
  {
    if (!this.sigMode)
      return null;
    if ((this.socket == null) && (this.signallingOnly))
      this.synchro1.waitForNotification(this.T1);
    MediaSocket peer = this.socket;
    if ((peer == null) || (!this.signallingOnly))
      return null;
    try
    {
      if (open)
      {
        // Drops a notification left by routing with no one waiting, so the wait below is not cut short.
        this.synchro1.waitForNotification(0);
        this.localOpen = peer.remoteOpen;
        if (this.localOpen == null)
          this.synchro1.waitForNotification(this.T3);
        // A wait may end with the peer cleared; the NullPointerException from this.socket is
        // caught below and null is returned.
        this.localOpen = this.socket.remoteOpen;
        return this.localOpen;
      }
      this.localOpenAck = peer.remoteOpenAck;
      if (this.localOpenAck == null)
        this.synchro2.waitForNotification(this.T3);
      this.localOpenAck = this.socket.remoteOpenAck;
      return this.localOpenAck;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Direction bit 0x1 sets the open address, bit 0x2 the open-ack, and 3 sets both. The address is
   * forwarded to the peer together with this leg's preferred capability.
   */
  protected void setMediaAddress(String address, int direction)
  {
    if ((direction & 0x1) != 0)
      this.remoteOpen = address;
    if ((direction & 0x2) != 0)
      this.remoteOpenAck = address;
    if (this.socket != null)
    {
      this.allowLocalDirect = this.socket.allowLocalDirect;
      this.socket.remoteMediaDefined(address, direction, this.preferredCapability);
    }
  }

  /**
   * The preferred capability is copied even when the leg is not signalling-only. The address is
   * adopted only in signalling-only mode.
   */
  protected void remoteMediaDefined(String address, int direction, int preferred)
  {
    toLog(" remoteMediaDefined=" + address + " dir=" + direction + " signallingOnly=" + this.signallingOnly + " reopenRTPAllowed=" + this.reopenRTPAllowed + " localOpenAck=" + this.localOpenAck + " remoteOpenAck=" + this.remoteOpenAck);
    this.preferredCapability = preferred;
    if (!this.signallingOnly)
      return;
    if ((direction & 0x2) != 0)
    {
      // A different open-ack after one is already held, with reopen allowed, requests a receiver
      // change.
      if ((!address.equals(this.localOpenAck)) && (this.localOpenAck != null) && (this.reopenRTPAllowed))
      {
        this.changeReceiverReq = true;
        // Both addresses must contain ':'. If the text before it matches, for example hostA:4000
        // and hostA:5000, allowLocalDirect is set.
        if ((this.remoteOpenAck != null) && (this.remoteOpenAck.substring(0, this.remoteOpenAck.indexOf(58)).equals(this.localOpenAck.substring(0, this.localOpenAck.indexOf(58)))))
          this.allowLocalDirect = true;
      }
      this.localOpenAck = address;
      this.synchro2.doNotification();
    }
    if ((direction & 0x1) != 0)
    {
      this.localOpen = address;
      this.synchro1.doNotification();
    }
  }

  /**
   * Also sets the peer's signallingOnly to the same value.
   */
  protected void setLocalMediaAddress(boolean sigOnlyAddress)
  {
    this.sigOnlyAddress = sigOnlyAddress;
    if (this.socket != null)
      this.socket.signallingOnly = sigOnlyAddress;
  }

  /**
   * Requires a peer and reopenRTPAllowed. Both remote addresses are replaced and the peer is asked
   * to redefine its media; its result is not used.
   */
  public boolean mediaAddressChanged(String address)
  {
    if ((this.socket != null) && (this.reopenRTPAllowed))
    {
      this.remoteOpen = address;
      this.remoteOpenAck = address;
      this.socket.redefineMedia();
      return true;
    }
    return false;
  }

  /**
   * The base class cannot redefine media, so it always answers false.
   */
  public boolean redefineMedia()
  {
    return false;
  }

  /**
   * Needs a paired peer, otherwise it throws a NullPointerException.
   */
  protected Hashtable getCallCapabilitiesInfo()
  {
    return this.socket.remoteCapabilitiesInfo;
  }

  /**
   * True while either address for this leg is still missing.
   */
  protected boolean isMediaRouting()
  {
    return (this.localOpenAck == null) || (this.remoteOpenAck == null);
  }

  /**
   * Clearing the local addresses on both legs makes isMediaRouting true for each of them.
   */
  protected void setMediaRouting()
  {
    this.localOpen = null;
    this.localOpenAck = null;
    if (this.socket != null)
    {
      this.socket.localOpen = null;
      this.socket.localOpenAck = null;
    }
  }

  protected void setMediaParameters(int codecId, boolean ssup, int packetSize)
  {
    setMediaParameters(codecId, ssup, packetSize, 0);
  }

  /**
   * Looks up the first capability with codecId. For 0x0814 with codecId 8, ssup true and
   * packetSize 0, the key is 0x10800 and the value 0x10814. An unknown codec is only logged.
   */
  protected void setMediaParameters(int codecId, boolean ssup, int packetSize, int preferred)
  {
    int i = 0;
    while ((i < this.capabilities.length) && (codecId != (this.capabilities[i] >> 8 & 0xFF)))
      i++;
    if (i < this.capabilities.length)
    {
      int key = this.capabilities[i] & 0xFF00;
      if (ssup)
        key |= 0x10000;
      int value = (packetSize != 0 ? packetSize : this.capabilities[i] & 0xFF) + key;
      this.remoteCapabilitiesInfo.put(new Integer(key), new Integer(value));
      int capability = this.capabilities[i];
      // The first accepted capability becomes preferred. A later one replaces it only if its full
      // value equals preferred, and repeated calls add duplicates to acceptedCapabilities.
      if ((this.preferredCapability == 0) || (this.capabilities[i] == preferred))
        this.preferredCapability = capability;
      this.acceptedCapabilities.add(new Integer(capability));
    }
    toLog(" cap=(" + capabilitiesToString() + ") setMediaParameters codecid=" + codecId + " ssup=" + ssup + " pSize=" + packetSize + " pref=" + this.preferredCapability + " acceptedCapabilities=" + this.acceptedCapabilities);
  }

  /**
   * An unknown codec id leaves the current preference unchanged.
   */
  protected void setPreferredCapability(int codecId)
  {
    if (codecId == (this.preferredCapability >> 8 & 0xFF))
      return;
    int i = 0;
    while ((i < this.capabilities.length) && (codecId != (this.capabilities[i] >> 8 & 0xFF)))
      i++;
    if (i < this.capabilities.length)
      this.preferredCapability = this.capabilities[i];
  }

  protected void clearAcceptedCapabilities()
  {
    this.acceptedCapabilities.clear();
    this.preferredCapability = 0;
  }

  /**
   * Returns the first capability with this codec id, or 0 if there is none.
   */
  protected int getCapability(int codecId)
  {
    int i = 0;
    while ((i < this.capabilities.length) && (codecId != (this.capabilities[i] >> 8 & 0xFF)))
      i++;
    if (i < this.capabilities.length)
      return this.capabilities[i];
    return 0;
  }

  protected int getPreferredCapability()
  {
    return this.preferredCapability;
  }

  /**
   * Drops the codec under both key forms from both tables. The capabilities array and
   * acceptedCapabilities are not changed.
   */
  protected void removeMediaParameters(int codecId)
  {
    int i = (codecId & 0xFF) << 8;
    this.localCapabilitiesInfo.remove(new Integer(i));
    this.localCapabilitiesInfo.remove(new Integer(i | 0x10000));
    this.remoteCapabilitiesInfo.remove(new Integer(i));
    this.remoteCapabilitiesInfo.remove(new Integer(i | 0x10000));
  }

  /**
   * Reorders the shared vector in place and returns it, not a copy.
   */
  protected Vector getAcceptedCapabilities()
  {
    if ((this.socket != null) && (this.socket.preferredCapability != 0))
    {
      int i;
      Integer capability;
      for (i = 0; i < this.acceptedCapabilities.size(); i++)
      {
        capability = (Integer)this.acceptedCapabilities.elementAt(i);
        // Entries whose codec id matches the peer's preferred one move to the front; [A, B, C]
        // with C matching becomes [C, A, B]. Earlier elements shift up, so no entry is skipped,
        // and with several matches the last one ends up first.
        if ((capability.intValue() & 0xFF00) == (0xFF00 & this.socket.preferredCapability))
        {
          this.acceptedCapabilities.removeElementAt(i);
          this.acceptedCapabilities.insertElementAt(capability, 0);
        }
      }
    }
    return this.acceptedCapabilities;
  }

  /**
   * Without negotiated peer codecs, the own array itself is returned.
   */
  protected int[] getOfferedCapabilities()
  {
    if ((this.socket != null) && (!this.socket.remoteCapabilitiesInfo.isEmpty()))
    {
      Vector offered = new Vector();
      Vector peerCapabilities = new Vector();
      Vector unmatched = new Vector();
      int lastCapability = 0;
      for (int i = 0; i < this.capabilities.length; i++)
      {
        int j = this.capabilities[i] & 0x1FF00;
        // The entry whose key is 25088 is held back and appended after all other entries.
        if (j == 25088)
        {
          lastCapability = this.capabilities[i];
        }
        else
        {
          Integer info = (Integer)this.socket.remoteCapabilitiesInfo.get(new Integer(j));
          if (info == null)
            info = ((j & 0x10000) != 0) ? (Integer)this.socket.remoteCapabilitiesInfo.get(new Integer(j & 0xFF00)) : (Integer)this.socket.remoteCapabilitiesInfo.get(new Integer(j | 0x10000));
          if (info == null)
          {
            // With no negotiated match, a peer capability with the same codec id is queued
            // instead. If there is none, the own entry goes to unmatched, which is appended only
            // after at least one match.
            int k = 0;
            for (int n = 0; n < this.socket.capabilities.length; n++)
              if ((this.socket.capabilities[n] & 0xFF00) == (j & 0xFF00))
              {
                peerCapabilities.addElement(new Integer(this.socket.capabilities[n]));
                k = 1;
                break;
              }
            if (k == 0)
              unmatched.addElement(new Integer(this.capabilities[i]));
          }
          else
          {
            // When buffering, the own capability is offered; otherwise the peer's stored value
            // with its packet size.
            offered.addElement(this.buffering ? new Integer(this.capabilities[i]) : info);
          }
        }
      }
      Enumeration elements = peerCapabilities.elements();
      while (elements.hasMoreElements())
        offered.addElement(elements.nextElement());
      // Unmatched and held-back entries do not count here. A signalling-only or partly routed leg
      // offers nothing, while a fully routed one offers its whole list.
      if (offered.isEmpty())
      {
        if ((this.signallingOnly) || (!this.fullRouting))
          return null;
        return this.capabilities;
      }
      elements = unmatched.elements();
      while (elements.hasMoreElements())
        offered.addElement(elements.nextElement());
      if (lastCapability != 0)
        offered.addElement(new Integer(lastCapability));
      // The peer's preferred capability, if present in the list, is moved to the front.
      Integer preferred = new Integer(this.socket.preferredCapability);
      if (offered.removeElement(preferred))
        offered.insertElementAt(preferred, 0);
      int[] result = new int[offered.size()];
      for (int i1 = 0; i1 < result.length; i1++)
        result[i1] = ((Integer)offered.elementAt(i1)).intValue();
      return result;
    }
    return this.capabilities;
  }

  /**
   * The peer's negotiated value is tried first, unflagged then flagged, then this leg's own
   * capability, then 0.
   */
  protected int getCapabilityInfo(int codecId)
  {
    if (this.socket != null)
    {
      int key = codecId << 8;
      Integer info = (Integer)this.socket.remoteCapabilitiesInfo.get(new Integer(key));
      if (info != null)
        return info.intValue();
      info = (Integer)this.socket.remoteCapabilitiesInfo.get(new Integer(key | 0x10000));
      if (info != null)
        return info.intValue();
    }
    int i = 0;
    while ((i < this.capabilities.length) && (codecId != (this.capabilities[i] >> 8 & 0xFF)))
      i++;
    if (i < this.capabilities.length)
      return this.capabilities[i];
    return 0;
  }

  public abstract String getCodec();

  public abstract int getJitter();

  public abstract int getJitterFarEnd();

  public abstract int getDelay();

  public abstract int getDelayMax();

  public abstract int getJitterMax();

  public abstract int getOctetsSent();

  public abstract int getPacketsSent();

  public abstract int getPacketsSentLost();

  public abstract int getOctetsReceived();

  public abstract int getPacketsReceived();

  public abstract int getPacketsLost();

  /**
   * remoteOpen must contain ':'; only the part before it is reported.
   */
  public Hashtable getCallInfo()
  {
    Hashtable info = new Hashtable();
    if (this.remoteOpen != null)
      info.put("cti.MediaAddress", this.remoteOpen.substring(0, this.remoteOpen.indexOf(":")));
    return info;
  }

  protected void setLocalCryptoCapabilities()
  {
    this.localCryptoCapabilities = this.endpoint.getCryptoCapabilities();
    // The video list is filled only for a VideoResource, so for other legs the video crypto setter
    // returns early.
    if ((this instanceof VideoResource))
      this.localVideoCryptoCapabilities = this.endpoint.getCryptoCapabilities();
  }

  /**
   * The sigOnlyAddress branch needs a peer. After a suite is chosen, only the single chosen entry
   * is returned.
   */
  protected Vector getLocalCryptoCapabilities()
  {
    if (this.sigOnlyAddress)
      return this.socket.remoteCryptoCapabilities;
    if (this.tsmCryptoParameters != null)
    {
      Vector vector = new Vector();
      vector.add(this.tsmCryptoParameters);
      return vector;
    }
    return this.localCryptoCapabilities;
  }

  /**
   * Each remote entry needs at least two spaces, as tag, suite and rest. The first remote suite
   * found inside a local entry yields tag plus that local text from the suite onward. For example,
   * "1 SUITE_X key1" against "9 SUITE_X key2" gives "1 SUITE_X key2".
   */
  protected void setRemoteCryptoCapabilities(Vector remoteCryptoCapabilities)
  {
    if ((remoteCryptoCapabilities == null) || (this.localCryptoCapabilities == null))
      return;
    // The remote list is stored even when no suite matches, and in that case the tsm parameters
    // keep their previous value.
    this.remoteCryptoCapabilities = remoteCryptoCapabilities;
    Enumeration elements = remoteCryptoCapabilities.elements();
    while (elements.hasMoreElements())
    {
      String capability = (String)elements.nextElement();
      int i = capability.indexOf(32);
      if (i != -1)
      {
        String tag = capability.substring(0, i);
        String suite = capability.substring(i + 1);
        int j = suite.indexOf(32);
        if (j != -1)
        {
          suite = suite.substring(0, j).trim();
          for (int k = 0; k < this.localCryptoCapabilities.size(); k++)
          {
            String local = (String)this.localCryptoCapabilities.elementAt(k);
            int pos = local.indexOf(suite);
            if (pos != -1)
            {
              this.tsmCryptoParameters = (tag + " " + local.substring(pos));
              this.rcvCryptoParameters = capability;
              return;
            }
          }
        }
      }
    }
  }

  protected Vector getLocalVideoCryptoCapabilities()
  {
    if (this.sigOnlyAddress)
      return this.socket.remoteVideoCryptoCapabilities;
    if (this.tsmVideoCryptoParameters != null)
    {
      Vector vector = new Vector();
      vector.add(this.tsmVideoCryptoParameters);
      return vector;
    }
    return this.localVideoCryptoCapabilities;
  }

  /**
   * Same matching as setRemoteCryptoCapabilities, applied to the video lists and video parameters.
   */
  protected void setRemoteVideoCryptoCapabilities(Vector remoteVideoCryptoCapabilities)
  {
    if ((remoteVideoCryptoCapabilities == null) || (this.localVideoCryptoCapabilities == null))
      return;
    this.remoteVideoCryptoCapabilities = remoteVideoCryptoCapabilities;
    Enumeration elements = remoteVideoCryptoCapabilities.elements();
    while (elements.hasMoreElements())
    {
      String capability = (String)elements.nextElement();
      int i = capability.indexOf(32);
      if (i != -1)
      {
        String tag = capability.substring(0, i);
        String suite = capability.substring(i + 1);
        int j = suite.indexOf(32);
        if (j != -1)
        {
          suite = suite.substring(0, j).trim();
          for (int k = 0; k < this.localVideoCryptoCapabilities.size(); k++)
          {
            String local = (String)this.localVideoCryptoCapabilities.elementAt(k);
            int pos = local.indexOf(suite);
            if (pos != -1)
            {
              this.tsmVideoCryptoParameters = (tag + " " + local.substring(pos));
              this.rcvVideoCryptoParameters = capability;
              return;
            }
          }
        }
      }
    }
  }

  public abstract void forceDisconnect();

  /**
   * Decimal values separated by spaces, with a trailing space, for the log line in
   * setMediaParameters.
   */
  private String capabilitiesToString()
  {
    String s = "";
    for (int i = 0; i < this.capabilities.length; i++)
      s = s + this.capabilities[i] + " ";
    return s;
  }

  /**
   * Prefixes the port name so lines from different legs can be told apart.
   */
  public void toLog(String message)
  {
    ResourceStore.toLog(this.portName + ": " + message);
  }
}
