package com.smile.telephony;

import com.smile.enterprise.cti.deviceDriver;
import com.smile.enterprise.cti.portDriver;
import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.codec.ConvertedInputStream;
import com.smile.telephony.codec.ConvertedOutputStream;
import com.smile.telephony.video.VideoResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * Manages telephony resources and drives the CTI ports built on them.
 */

public class ResourceManager implements deviceDriver, Runnable {
    
    /** Contains Resource manager properties. */
    private ResourceBundle resourceBundle;
    
    /** Contains Resource providers. */
    private ResourceProvider[] providers;
    
    /** Contains port drivers. */
    private portDriver[] drivers;
    
    /** Contains CTIPort objects. */
    private Hashtable ctiports = new Hashtable();
    
    /** Contains the list of all resources. */
    private static Vector resources = new Vector();
    
    /** Specifies a transmit direction of the call.*/
    public final static int TRANSMITTER = 1;
    
    /** Specifies a receive direction of the call.*/
    public final static int RECEIVER = 2;
    
    /** Contains the list of all supported codecs. */
    private WavAudioFormat codecs[];   
    
    /**
     * Ports polled by run(); a port leaves the list when its event is delivered.
     */
    private Vector waitingPorts = new Vector();
    
    /**
     * Checked on every poll; each listener is removed when it reports a disconnect.
     */
    private Vector disconnect_listeners = new Vector();
    
    private WavAudioFormat defaultFormat;
    
    /**
     * Creates ResourceManager object from resource properties file.
     *
     * @param resfilename - resource bundle file name.
     */
    public ResourceManager(String resfilename) {
        // resources is static, so every ResourceManager built adds to one shared list, and
        // getCodecs and getPortDrivers() see the resources of all instances.
        resourceBundle = new ResourceBundle(resfilename);
        ResourceProvider[] rps = resourceBundle.getResourceProviders();
        Vector rps2 = new Vector();
        int i, j;
        for (i = 0; i < rps.length; i++) {
            try {
                Resource res[] = rps[i].getResources();
                // A provider with no resources, or whose getResources throws, never enters
                // providers; only the throw is logged.
                if (res == null || res.length == 0) continue;
                for (j = 0; j < res.length; j++)
                    resources.addElement(res[j]);
                rps2.addElement(rps[i]);                
            } catch (Throwable e) {
                ResourceStore.error("ResourceManager", e);
            }
        }
        // providers is set even when empty, so it is not null after construction. The polling
        // thread starts only if some provider contributed resources.
        providers = new ResourceProvider[rps2.size()];
        if (rps2.isEmpty()) return;
        rps2.copyInto(providers);        
        (new Thread(this)).start();
    }
    
    /**
     * Gets list of all found codecs.
     *
     * @return list of codecs.
     */
    private static WavAudioFormat[] getCodecs() {
        // Intersects the codecs of all voice resources (type bit 2). Whenever the list is empty,
        // the next voice resource fills it. Each later one with a route socket removes codecs it
        // lacks. E.g. {A,B,C} then {B,C,D} gives {B,C}; a later resource without a route socket
        // does not narrow it.
        Vector codecs = new Vector();
        int i, j, n=resources.size();
        WavAudioFormat codecs1[];
        for (i = 0; i < n; i++) {
            Resource res = (Resource)resources.elementAt(i);
            if ((res.getType() & 2) == 0)
                continue;
            codecs1 = ((VoiceResource)res).getAvailableCodecs(1);
            // A null codec list from any voice resource makes the whole result null, as does an
            // empty final list.
            if (codecs1 == null) return null;
            if (codecs.size() == 0)             
                for (j = 0; j < codecs1.length; j++) 
                    codecs.addElement(codecs1[j]);
            else {
                if (res.getRouteSocket() == null) continue;
                // iterate over a copy, elements are removed from the list
                Enumeration enum1= ((Vector)codecs.clone()).elements();
                for (;enum1.hasMoreElements();) {
                    WavAudioFormat codec2= (WavAudioFormat)enum1.nextElement();
                    boolean found= false;
                    for (j = 0; j < codecs1.length; j++) {
                        if (codec2.equals(codecs1[j])) {                            
                            found= true;
                            break;                        
                        }                    
                    }                    
                    if (!found)
                        codecs.removeElement(codec2);
                }                               
            }
        }        
        if (codecs.size() == 0) return null;
        WavAudioFormat av[] = new WavAudioFormat[codecs.size()];
        for (i = 0; i < av.length; i++)
            av[i] = (WavAudioFormat)codecs.elementAt(i);
        return av;        
    }
    
    static Vector getResources() {
        return resources;
    }
    
    public WavAudioFormat getDefaultAudioFormat() {
        return defaultFormat;        
    }
    
    /**
     * Creates CTI port drivers for all ports.
     *
     * @see com.smile.enterprise.cti.deviceDriver
     */
    public portDriver[] getPortDrivers() throws IOException {
        // Drivers are built once from every resource with type bit 1 and then cached. When there
        // are none, null is returned and the next call scans again.
        if (drivers!=null) return drivers;
        Vector resources= new Vector();
        int i;
        for (i = 0; i < ResourceManager.resources.size(); i++) {
            Resource r= (Resource)ResourceManager.resources.elementAt(i);
            if ((r.getType() & 1)!=0) resources.addElement(r);            
        }        
        if (resources.isEmpty()) return null;
        drivers = createPortDrivers(resources);
        for (i = 0; i < drivers.length; i++)
            ctiports.put( drivers[i].getPortName(), drivers[i] );
        return drivers;
    }
    
    /**
     * Creates CTI port drivers.
     *
     * @param deviceName name of deviceDriver.
     * @see com.smile.enterprise.cti.deviceDriver
     */
    public portDriver[] getPortDrivers(String deviceName) throws IOException {
        int i, j;
        for (i = 0; i < providers.length; i++) {
            if (deviceName.equals(providers[i].getDeviceName())) {
                Resource res[] = providers[i].getResources();
                if (res == null) return null;
                Vector resources= new Vector();
                for (j = 0; j < res.length; j++) {
                    if ((res[j].getType() & 1)!=0) 
                        resources.addElement(res[j]);            
                }
                if (resources.isEmpty()) return null;
                // Replaces the cached drivers with this device's ports. When no provider has this
                // name, whatever drivers were cached before is returned, possibly null.
                drivers = createPortDrivers(resources);        
                for (j = 0; j < drivers.length; j++)
                    ctiports.put( drivers[j].getPortName(), drivers[j] );                
                return drivers;
            }
        }
        return drivers;
    }
    
    protected portDriver[] createPortDrivers(Vector resources) {
        CTIPort[] driver= new CTIPort[resources.size()];
        for (int i = 0; i < resources.size(); i++) 
            driver[i]= new CTIPort((Port)resources.elementAt(i), this);        
        return driver;
    }
    
    /**
     * Returns the device names of the resource providers. 
     */
    public String[] getDeviceNames() {
        // Returns an empty array rather than null.
        if (providers==null) return new String[0];
        String deviceName[]= new String[ providers.length ];
        for (int i = 0; i < providers.length; i++) 
            deviceName[i]= providers[i].getDeviceName();
        return deviceName;
    }
        
    /**
     * Returns CTIPort object with the specified name.
     * Any prefix up to the last '.' is ignored.
     * 
     * @param name CTIPort object name.
     * @return CTIPort object or null if not found.
     */
    public CTIPort getPortByName(String name) {
        // E.g. "board.line3" and "line3" find the same port. name must not be null.
        int idx = name.lastIndexOf('.');
        return (CTIPort)ctiports.get( (idx==-1)? name: name.substring(idx+1) );               
    }
    
    /** 
     * Returns CTIPort object with the specified name or routing label.
     * 
     * @param name CTIPort object name.
     * @return CTIPort object or null if not found.
     */    
    public CTIPort getPortByLabel(String name) {
        if (name==null) return null;
        CTIPort ctiport;
        // Names containing '.' are matched only against routing labels. Plain names are matched
        // against the port name or the name of a Resource route socket. Hashtable order is
        // unspecified, so with duplicates any match may be returned.
        if (name.indexOf('.')!=-1) {
            Enumeration enum1= ctiports.elements();
            while(enum1.hasMoreElements()) {
                ctiport= (CTIPort)enum1.nextElement();
                if (ctiport.getRoutingLabel().equals(name)) return ctiport;
            }
        } else {
            Enumeration enum2= ctiports.elements();
            while(enum2.hasMoreElements()) {
                ctiport= (CTIPort)enum2.nextElement();
                if (ctiport.getPortName().equals(name)) return ctiport;
                RouteSocket rs= ctiport.getRouteSocket();
                if ((rs instanceof Resource) && ((Resource)rs).getName().equals(name)) return ctiport;
            }
        }       
        return null;        
    }   
    
    public String getApplicationParametersString() {
        return resourceBundle.getApplicationParametersString();
    }   
    
    public static WavAudioFormat[] getAvailableCodecs() {
        return withAudioConverter(getCodecs());
    }     
        
    WavAudioFormat[] getAvailableCodecs(Resource parent) {       
        // A non-voice parent falls back to the codecs field.
        WavAudioFormat res[] = (parent.getType()& 2)==0? 
            codecs: ((VoiceResource)parent).getAvailableCodecs(1);
        return withAudioConverter(res);        
    }     
    
    /**
     * Converter codecs come first, then those given ones not already present by equals. A null
     * list adds nothing.
     */
    private static WavAudioFormat[] withAudioConverter(WavAudioFormat[] codecs1) {
        Vector codecs = new Vector();
        WavAudioFormat[] lcodecs = AudioConverter.getAvailableCodecs();
        int i;
        for (i = 0; i < lcodecs.length; i++) {
            codecs.addElement(lcodecs[i]);            
        }
        if (codecs1 != null) {
            for (i = 0; i < codecs1.length; i++) {
                if (codecs.contains(codecs1[i])) continue;
                codecs.addElement(codecs1[i]);
            }
        }
        codecs1 = new WavAudioFormat[codecs.size()];
        codecs.copyInto(codecs1);
        return codecs1;        
    }
    
    /**
     * Plays specified tone.
     *
     * If parameters 'duration' is -1, plays infinite tone or waits till 'digits' is detected.
     *
     * @param ctiport - ctiport playback object.
     * @param tonename - tone name.
     * @param digits - DTMF digits to break playback.
     * @param duration - duration in seconds.
     * @return status code.
     */
    public String playTone(CTIPort ctiport, String tonename, char digits[], int duration) {
        Port port = ctiport.getPort();
        // Ports without bit 0x1000, and the tone "Comfort Noise", play a generated PCM tone as a
        // stream. With a duration it is replayed while it ends with EOF, and the remaining time is
        // counted down in whole seconds.
        if ((port.getType() & 0x1000)==0 || tonename.equals("Comfort Noise")) {
            if (duration == -1) return playGenTone(ctiport, tonename, digits, -1);
            long maxtime= System.currentTimeMillis() + 1000*duration;
            for (;;) {
                String item= playGenTone(ctiport, tonename, digits, duration);
                if (!item.equals("EOF"))
                    return item;
                // E.g. duration 10 and a replay ending after 3.4 s leaves 6600/1000 = 6 s. At 0
                // the result is TIMEOUT.
                duration = (int)((maxtime - System.currentTimeMillis())/1000);
                if (duration <= 0) return "TIMEOUT";                
            }
        }
        // Other ports use a DSP resource (2048) that sends the tone cycle by cycle.
        DspResource rs= (DspResource)getResource(port, 2048, TRANSMITTER);
        if (rs==null) {
            ResourceStore.error(ctiport.getPortName()+ " playTone", new Exception("DSP resource not available"));
            return "ERROR";
        }        
        int def[]= ToneGenerator.getDef(tonename);
        if (def==null) return "FORMAT";
        // def[2]+def[3] is one cycle (signal plus pause) in milliseconds, so duration 5 with
        // 400+200 gives ceil(5000/600) = 9 cycles.
        int loops= (duration == -1)? Integer.MAX_VALUE: (int)Math.ceil(duration * 1000.0 / (def[2]+ def[3]));
        // duration is reused as the pause in whole seconds and becomes the digit timeout. E.g. 200
        // ms gives 0, so the pause is slept instead.
        duration= def[3]/1000; 
        String ret= "TIMEOUT";
        for (int i = 0; i < loops; i++) {
            rs.sendSignal(def[0], def[1], def[2]);
            if (duration==0) { // pause shorter than a second is waited out here
                try { Thread.sleep(def[3]); } catch (Exception ex) {} 
            }
            // Waits for one breaking digit during the pause. A hit is appended to digitsBuffer and
            // ends playback with DTMF.
            ret= getDigits(ctiport, 1, duration, digits, true, true);
            if (!ret.equals("TIMEOUT")) return ret;
            if (ctiport.isDisconnected()) return "DISCONNECT";                
            // Playback stops with TERMINATION as soon as the port status is neither "playing tone"
            // nor "call arrived".
            if (!(ctiport.getPortStatus().equals("playing tone") ||
                    ctiport.getPortStatus().equals("call arrived"))) 
                return "TERMINATION";
        }
        return ret;
    }
    
    /**
     * Sends the set of digits out the port.
     * This function only sends digits, it uses no timeout.
     *
     * @param ctiport - ctiport playback object.  
     * @param digits - string of DTMF digits to be sent.
     * @return status code.
     */
    public String sendDigits(CTIPort ctiport, String digits) {
        DspResource rs= (DspResource)getResource(ctiport.getPort(), 2048, TRANSMITTER);
        if (rs==null) {
            ResourceStore.error(ctiport.getPortName()+ " sendDigits", new Exception("DSP resource not available"));
            return "ERROR";
        }
        rs.sendDigits(digits);
        return "OK";
    }
    
    /**
     * Returns digit given the timeout value specified by maxdigittimeout. 
     * If the digit entered by the user is a breaking digit, as specified by maskdigits, 
     * the function will be terminated. 
     *
     * @param ctiport - ctiport playback object.
     * @param indigits - maximum number of digits accepted before termination.
     * @param maxdigittimeout - maximum time to wait for a digit.
     * @param maskdigits - array of termination digits.
     * @param append - use digitsBuffer.
     * @param nobuffer - if true, do not save digit in ctiport digits buffer.
     * @return status code.
     */
    public String getDigits(CTIPort ctiport, int indigits, int maxdigittimeout, char maskdigits[], boolean append, boolean nobuffer) {
        DspResource rs= (DspResource)getResource(ctiport.getPort(), 2048, RECEIVER);
        if (rs==null) {
            ResourceStore.error(ctiport.getPortName()+ " getDigits", new Exception("DSP resource not available"));
            return "ERROR";
        }
        int i, j;
        for (i = 0; i < indigits ; i++) {
            // The digit mask is set on a PipeSocket only around the first retrieval and is cleared
            // right after it.
            if (i==0 && rs instanceof PipeSocket) 
                ((PipeSocket)rs).setDigitMask( maskdigits );
            char ret= rs.retriveSignal( maxdigittimeout );
            if (i==0 && rs instanceof PipeSocket) 
                ((PipeSocket)rs).setDigitMask( null );
            // Control codes from retriveSignal end the call at once; 0x1a is the timeout for this
            // digit.
            switch(ret) {
                case 0x1d: return "DISCONNECT";
                case 0x1b: return "ERROR";
                case 0x1a: return "TIMEOUT";
                case 0x1e:
                case 0x1f: return "FAX";
            }            
            if (ret==0x1c) return "TERMINATION";
            // maskdigits must not be null. A breaking digit goes to digitsBuffer when append is
            // set, otherwise to breakDigit, and ends with DTMF.
            for (j = 0; j < maskdigits.length; j++) {
                if (ret==maskdigits[j]) {
                    if (append) ctiport.digitsBuffer +=ret;
                    else ctiport.breakDigit=String.valueOf(ret);
                    return "DTMF";
                } 
            }     
            if (!nobuffer) ctiport.digitsBuffer +=ret;
        }
        // Counts digits already in digitsBuffer before this call, so a non-empty buffer yields
        // DTMF even if no new digit arrived. An indigits of 0 or less reads nothing and returns
        // here.
        return (ctiport.digitsBuffer.length()==0)? "TIMEOUT": "DTMF";
    }
    
    /**
     * Plays tone using ToneGenerator.
     */
    public String playGenTone(CTIPort ctiport, String tonename, char[] digits, int duration) {
        VoiceResource rs= (VoiceResource)getResource(ctiport.getPort(), 2, 3);
        if (rs==null) {
            ResourceStore.error(ctiport.getPortName()+ " play", new Exception("Voice resource not available"));
            return "ERROR";
        }      
        if (rs.getAvailableCodecs(2)==null) return "FORMAT";
        // Tones are always generated as 16-bit linear PCM; play() converts them when the resource
        // refuses that format.
        byte b[]= ToneGenerator.get(tonename, WavAudioFormat.PCM_LINEAR16);
        WavAudioFormat rep= null;
        InputStream is= null;
        if (b!=null) {
            rep= WavAudioFormat.PCM_LINEAR16;            
            is= new ByteArrayInputStream(b);
        }  
        if (is==null) return "FORMAT";
        return play(ctiport, is, digits, duration, rep);        
    }
    
    /**
     * Plays file.
     *
     * If parameters 'duration' is -1, plays infinite file or waits till 'digits' is detected.
     *
     * @param ctiport - ctiport playback object.
     * @param fname - file name with path.
     * @param digits - DTMF digits to break playback.
     * @param duration - duration in seconds.
     * @return status code.
     */
    public String play(CTIPort ctiport, String fname, char digits[], int duration) {
        VoiceResource rs= (VoiceResource)getResource(ctiport.getPort(), 2, 3);
        if (rs==null) {
            ResourceStore.error(ctiport.getPortName()+ " play", new Exception("Voice resource not available"));
            return "ERROR";
        }      
        if (rs.getAvailableCodecs(2)==null) return "FORMAT";
        return convertVoiceResult( rs.play(fname, digits, duration) );
    }
    
    /**
     * Plays file.
     */
    public String play(CTIPort ctiport, File file, char digits[], int duration) throws IOException {
        VoiceResource rs= (VoiceResource)getResource(ctiport.getPort(), 2, 3);
        if (rs==null) {
            ResourceStore.error(ctiport.getPortName()+ " play", new Exception("Voice resource not available"));
            return "ERROR";
        }      
        if (rs.getAvailableCodecs(2)==null) return "FORMAT";
        InputStream is= new FileInputStream(file);
        WavAudioFormat af=  null;
        wavFormatHeader fmt= new wavFormatHeader();
        try {  
            // A file whose WAV header cannot be parsed is closed and handed by path to the
            // resource's own play.
            is= new WaveParser().parseWavHeader(is, fmt);              
            af= fmt.getAudioFormat();   
        } catch (IOException ex) {
            try {
                is.close();
            } catch (IOException ex2) {                
            }
            return convertVoiceResult( rs.play(file.getAbsolutePath(), digits, duration) );   
        }  
        // Only a positive duration wraps the stream; -1 and 0 play it as it is.
        if (duration > 0) is= new CyclePlaybackStream(is);
        String res= play(ctiport, is, digits, duration, af);        
        is.close();
        return res;
    }
    
    /**
     * Plays stream.
     */
    public String play(CTIPort ctiport, InputStream stream, char digits[], int duration, WavAudioFormat fmt) {
        VoiceResource rs= (VoiceResource)getResource(ctiport.getPort(), 2, 3);
        if (rs==null) {
            ResourceStore.error(ctiport.getPortName()+ " play", new Exception("Voice resource not available"));
            return "ERROR";
        }      
        return convertVoiceResult(play(rs, stream, digits, duration, fmt));
    }
    
    public int play(VoiceResource rs, InputStream stream, char digits[], int duration, WavAudioFormat fmt) {     
        int status = rs.play(stream, digits, duration, fmt);
        // 16384 is the code convertVoiceResult reports as FORMAT. The stream is retried once
        // through an AudioConverter to a codec the resource offers, and the converted stream is
        // released afterwards. Without a converter stream, 16384 is returned.
        if (status == 16384) {
            ConvertedInputStream cis = (new AudioConverter()).getInputStream(stream, fmt, rs.getAvailableCodecs(2));
            if (cis != null) {
                status = rs.play(cis, digits, duration, 
                        AudioCodec.getWavAudioFormat(cis.getEncoder()));
                cis.release();
            }
        }
        return status;        
    }    
    
    /**
     * Records from the port and writes the data to the stream.
     *
     * @param ctiport - ctiport recording object.
     * @param stream - stream to record to.
     * @param digits - DTMF digits to break recording.
     * @param maxsilence - max silence length.
     * @param maxtime - max time to record.
     * @param fmt - media format.
     * @return status code.
     */
    public String record(CTIPort ctiport, OutputStream stream, char digits[], int maxsilence, int maxtime, WavAudioFormat fmt) {                                
        Port port= ctiport.getPort();
        VoiceResource rs= (VoiceResource)getResource(port, 2, RECEIVER);
        if (rs==null) {
            ResourceStore.error(ctiport.getPortName()+ " record", new Exception("Voice resource not available"));
            return "ERROR";            
        }
        int res = record(rs, stream, digits, maxsilence, maxtime, fmt);
        // A second attempt is made only when the first ended with 16384 on a port of type 4 or 7.
        // Other results are returned as they are.
        if (res != 16384 || port.getPortType() != 4
                && port.getPortType() != 7)
            return convertVoiceResult(res);
        return convertVoiceResult(record(rs, stream, digits, maxsilence, maxtime, fmt));
    }

    public int record(VoiceResource rs, OutputStream stream, char digits[], int maxsilence, int maxtime, WavAudioFormat fmt) {
        int res = rs.record(stream, digits, maxsilence, maxtime, fmt);
        if (res == 16384) {
            // Unlike play, the converter target here comes from getAvailableCodecs(1).
            ConvertedOutputStream cos= (new AudioConverter()).getOutputStream(stream, fmt,  rs.getAvailableCodecs(1));
            if (cos != null) {
                res= rs.record(cos, digits, maxsilence, maxtime,
                        AudioCodec.getWavAudioFormat(cos.getDecoder()));
                cos.release();
            }
        }                            
        return res;
    }
    
    /**
     * Sends fax document.
     *
     * @param ctiport - ctiport for fax.
     * @param file - fax file.
     * @param rate - fax rate.
     * @param sub - extended mode flag.
     * @param ecm - Error Correcting Mode flag.
     * @return status code.
     */
    public String sendFax(CTIPort ctiport, File file, int rate, boolean sub, boolean ecm) {
        Port port= ctiport.getPort();
        FaxResource rs= (FaxResource)getResource(port, 4, 3);
        if (rs==null) {
            ResourceStore.error(ctiport.getPortName()+ " sendFax", new Exception("Fax resource not available"));
            return "ERROR";            
        }
        // Header and local ID are taken from the ctiport before sending. Pages and remote ID are
        // copied back, and the fax resource is released whatever the result.
        rs.setHeaderInfo(ctiport.faxHeader);
        rs.setLocalID(ctiport.faxLocalID);
        int ret= rs.transmit(file, rate, sub, ecm);
        ctiport.transferredPages= rs.getTransferredPages();
        ctiport.faxRemoteID= rs.getRemoteID();
        releaseResource(port, rs, 3);
        return convertFaxResult(ret);
    }  
    
    /**
     * Receives fax document.
     * The transferred pages and remote ID are stored in the ctiport.
     *
     * @param ctiport - ctiport for fax.
     * @param file - new fax file to save to.
     * @param ecm - Error Correcting Mode flag.
     * @param sub - extended mode flag.
     * @return status code.
     */
    public String receiveFax(CTIPort ctiport, File file, boolean ecm, boolean sub) {
        Port port= ctiport.getPort();
        FaxResource rs= (FaxResource)getResource(port, 4, 3);
        if (rs==null) {
            ResourceStore.error(ctiport.getPortName()+ " receiveFax", new Exception("Fax resource not available"));
            return "ERROR";            
        }
        rs.setLocalID(ctiport.faxLocalID);
        int ret= rs.receive(file, ecm, sub);
        ctiport.transferredPages= rs.getTransferredPages();
        ctiport.faxRemoteID= rs.getRemoteID();
        releaseResource(port, rs, 3);
        return convertFaxResult(ret);
    }    
      
    boolean preRoute(Port port1, Port port2) {
        RouteSocket rs1= port1.getRouteSocket();
        RouteSocket rs2= port2.getRouteSocket();
        if (rs1==null || rs2==null) return false;
        // A MediaSocket side is pointed at the other port's socket. When that socket is not a
        // PipeSocket, it is pointed instead at a type-64 resource attached to the other port. Both
        // sides are handled when both are MediaSockets.
        if (rs1 instanceof MediaSocket) { 
            // cti port 1 converter after                                 
            if (!(rs2 instanceof PipeSocket)) // for pre-routing
                rs2= (RouteSocket)getResource(port2, 64, 3);
            if (!((MediaSocket)rs1).setRoutedSocket(rs2)) return false;
        } 
        if (rs2 instanceof MediaSocket) {             
            // cti port 2 converter after
            if (!(rs1 instanceof PipeSocket)) // for pre-routing
                rs1= (RouteSocket)getResource(port1, 64, 3);            
            if (!((MediaSocket)rs2).setRoutedSocket(rs1)) return false;            
        }  
        return true;    
    }
    
    boolean route(Port port1, Port port2, int type) {
        RouteSocket rs1= port1.getRouteSocket();
        RouteSocket rs2= port2.getRouteSocket();
        if (rs1==null || rs2==null) return false;
        
        int tp1= rs1.getSocketType();
        int tp2= rs2.getSocketType();
        // Sockets of types 1 and 2 are joined through a type-64 resource attached on the type-1
        // port and routed full duplex (3) to the other port. Any other mix of types fails.
        if (tp1!=tp2) {
            // different socket types are joined through a converter
            if (tp1== 1 && tp2==2) {
                Resource rs= getResource(port1, 64, 3);
                if (rs!=null && ((RouteSocket)rs).route(port2, 3)) return true; 
            } else if (tp1== 2 && tp2==1) {
                Resource rs= getResource(port2, 64, 3);
                if (rs!=null && ((RouteSocket)rs).route(port1, 3)) return true; 
            }
          return false;  
        }        
        // A type other than 3 is a single route on rs2 toward port1 with that type.
        if (type!= 3) return rs2.route(port1, type);
        // Full duplex is built as two TRANSMITTER routes. If the second fails, the first is undone
        // so no one-way route is left. Which leg goes first depends on whether port1 itself is a
        // MediaSocket.
        if (port1 instanceof MediaSocket) {
            if (!rs2.route(port1, TRANSMITTER)) return false;
            if (!rs1.route(port2, TRANSMITTER)) {
                rs2.unroute(port1, TRANSMITTER);
                return false;
            } 
        } else {
            if (!rs1.route(port2, TRANSMITTER)) return false;
            if (!rs2.route(port1, TRANSMITTER)) {
                rs1.unroute(port2, TRANSMITTER);
                return false;
            } 
        }
        return true;       
    } 
    
    void unroute(Port port1, Port port2) {
        RouteSocket rs1= port1.getRouteSocket();
        RouteSocket rs2= port2.getRouteSocket();
        if (rs1==null || rs2==null) return;
        
        int tp1= rs1.getSocketType();
        int tp2= rs2.getSocketType();
        if (tp1!=tp2) {
           // Mirrors route(), but the converter is looked up with findResource rather than
           // attached, and nothing is done if none is found.
           if (tp1== 1 && tp2==2) {  
               Resource rs= rs1.findResource(64);
               if (rs!=null) ((RouteSocket)rs).unroute(port2, 3);
           } else if (tp1== 2 && tp2==1) {
               Resource rs= rs2.findResource(64);
               if (rs!=null) ((RouteSocket)rs).unroute(port1, 3);            
           }            
        } else {
            // Both TRANSMITTER legs are undone.
            rs1.unroute(port2, TRANSMITTER);
            rs2.unroute(port1, TRANSMITTER);
        }
    } 
    
    boolean routeMix(CTIPort ctiport1, CTIPort ctiport2, Mixer mixer, int rtype) {
        if (ctiport2 == null)
            return false;
        RouteSocket rs1= ctiport1.getRouteSocket();
        RouteSocket rs2= ctiport2.getRouteSocket();
        if (rs1==null || rs2==null) return false;        
        // The mixer is taken from the argument first, then from a type-32 resource already
        // attached to either socket, and only then created new.
        Resource mix= mixer;
        if (mix==null) mix= rs1.findResource(32);
        if (mix==null) mix= rs2.findResource(32);
        if (mix==null) mix=  getMixer(ctiport1.getPort(), ctiport2.getPort());
        // rs1 always joins full duplex and rs2 joins in rtype. If rs2 fails, rs1 is unrouted
        // again.
        if (!rs1.route(mix, 3)) return false;
        if (!rs2.route(mix, rtype)) { 
            rs1.unroute(mix, 3);
            return false;  
        }            
        return true;
    }
    
    private Mixer getMixer(Port p1, Port p2) {
        if ((p1 instanceof VideoResource) && (p2 instanceof VideoResource)) {
            if (((VideoResource)p1).getVideoMode()!= -1 && 
                    ((VideoResource)p2).getVideoMode()!= -1) {
                return new Mixer();
            }
            return new Mixer();
        }
        return new Mixer();
    }
    
    /**
     * Returns the port itself when it already has one of the requested type bits. Otherwise a
     * resource of that type is attached through the route socket in the given mode. A port without
     * a route socket yields null when it lacks the type.
     */
    private Resource getResource(Port port, int type, int mode) {
        RouteSocket rs1= port.getRouteSocket();        
        if (rs1==null) {
            return ((type & port.getType())==0)? null: port;            
        }
        if ((type & port.getType())!=0 ) return port;
        return rs1.attachResource(type, mode);        
    }    
    
    private boolean releaseResource(Port port, Resource res, int mode) {
        RouteSocket rs1= port.getRouteSocket();
        // Nothing is released when the resource is the port itself or there is no route socket. A
        // resource is released only after it was successfully unrouted.
        if (rs1!=null && port!=res) {                     
            if (rs1.unroute(res, mode))
                res.release();
            else return false;            
        }
        return true;        
    } 
    
    void releaseResources(Port port, boolean background) {
        RouteSocket rs1= port.getRouteSocket();
        if (rs1!=null) rs1.releaseResources(background);               
    }
    
    boolean releaseResource(Port port, Resource res) {    
        return releaseResource(port, res, 3);
    }
    
    void stopOperation(Port port, boolean clearPort) {
       // The port is released before the resources attached to its route socket.
       port.release();
       releaseResources(port, clearPort);
    }
    
    /**
     * Adding the same listener twice has no effect.
     */
    void addDisconnectListener(DisconnectListener listener) {
        if (!disconnect_listeners.contains(listener))
            disconnect_listeners.addElement(listener);
        notifyWaitingPorts();
    }
    
    boolean removeDisconnectListener(DisconnectListener listener) {
        return disconnect_listeners.removeElement(listener);
    }
    
    public void dropCall(CTIPort ctiport, int event, String result) {
    }
    
    public void onRouting(CTIPort ctiport, CTIPort ctiport1) {
    }
    
    /**
     * Creates a route request for the port, wakes up the waiting ports
     * and returns the route.
     */
    public String routeCall(CTIPort ctiport, String direction, int origtype, 
            String callerid, String dnis, String calledid, String dialeddigits, CallInfo callinfo, Map customvariables) {    
        RouteRequest request= new RouteRequest(ctiport, direction, origtype, callerid, dnis, calledid, dialeddigits, callinfo, customvariables);
        // Wakes the polling thread so waiting ports can pick up the new request without waiting
        // for the next poll.
        notifyWaitingPorts();
        return request.getRoute();
    }    
    
    public synchronized void notifyWaitingPorts() {
        notify();
    }
    
    /*
     * Adds ctiport to the ports waiting for events.
     */
    public void addEventListener(CTIPort ctiport) {
        waitingPorts.add(new WaitingPort(ctiport));
        notifyWaitingPorts();
    }        
    
    /**
     * Polls the waiting ports for calls, route requests and timeouts,
     * and checks the disconnect listeners.
     */
    public void run() {
        int i;
        for(;;) {
            try {
                long ctime= System.currentTimeMillis();
                WaitingPort wport;
                int result;
                // Walks the list from the end because delivered ports are removed by index during
                // the walk, while PortThread may append ports again from another thread.
                for (i = waitingPorts.size()-1; i >= 0; i--) {
                    wport= (WaitingPort)waitingPorts.get(i);
                    result= 0;
                    String status= wport.ctiport.getPortStatus();
                    // Only ports whose status is "waiting call" or "waiting" are polled; any other
                    // status delivers result 5 at once, so a caller of waitCall must have set one
                    // of these statuses beforehand.
                    if (status.equals("waiting call") ||
                            status.equals("waiting")) {
                        // After endtime the result stays 0, so an expired wait is delivered as 0.
                        // Before it, an incoming call reported by waitCall(0) wins; with 'in'
                        // false or no call the result is -1, and a route request turns it into 1
                        // when 'out' allows.
                        if (wport.endtime >= ctime) {
                            if (!wport.in || (result= wport.ctiport.getPort().waitCall(0))==0)
                                result= -1;
                            if (result==-1 && wport.out) {
                                wport.request= RouteRequest.getRouteRequest(wport.ctiport);
                                if (wport.request!=null) result= 1;  
                            }                            
                        }
                    } else result= 5;
                    // Any result other than -1 ends the wait. The port leaves the list and is then
                    // either woken on its own monitor (waitCall) or handed to a new PortThread
                    // (addEventListener).
                    if (result!=-1) {
                        wport.result= result;
                        waitingPorts.removeElementAt(i);
                        if (!wport.newway) {
                            synchronized(wport.ctiport) { wport.ctiport.notify(); }
                        } else (new PortThread(wport)).start();
                    }
                }            
                DisconnectListener cl;
                for (i = disconnect_listeners.size()-1; i >= 0; i--) {
                    try {
                        cl = (DisconnectListener)disconnect_listeners.elementAt(i); 
                        CTIPort ctiport = cl.getCTIPort();
                        // A listener fires once: remoteDisconnect is called only if this thread
                        // removed it. A failure in one listener is ignored so the rest are still
                        // checked.
                        if (cl.isDisconnected() && 
                                removeDisconnectListener(cl))
                            ctiport.remoteDisconnect();
                    } catch (Exception ex) {                    
                    }                    
                }
            } catch (Throwable ex) {
                // Throwable is caught so that one failing port or listener cannot end the endless
                // polling loop.
                ex.printStackTrace();       
            }    
            synchronized(this) {
                try { 
                    // Polls every 100 ms while a port waits or a disconnect listener is set.
                    // Otherwise it sleeps until notifyWaitingPorts, which a port joining the list
                    // or a route request calls.
                    wait((waitingPorts.isEmpty() && disconnect_listeners.isEmpty())? Integer.MAX_VALUE: 100);
                } catch(InterruptedException e) {} 
            }   
        }
    }      
        
    /**
     * Waits call for limited time for 'in' incoming or 'out' outgoing calls.
     *
     * @param ctiport - ctiport for waiting.
     * @param tmout - waiting timeout in seconds.
     * @param in - incoming call flag (true - incoming calls are accepted).
     * @param out - outgoing call flag (true - outgoing calls are accepted).
     * @return the result event, or the route request result if one was found.
     */
    public int waitCall(CTIPort ctiport, int tmout, boolean in, boolean out) {        
        WaitingPort wport= new WaitingPort(ctiport, tmout, in, out);
        waitingPorts.add(wport);
        notifyWaitingPorts();
        // Blocks until run() notifies this ctiport's monitor after storing the result, unless the
        // result is already there. An InterruptedException ends the wait early with the result
        // still -1.
        synchronized(ctiport) {
            try { if (wport.result == -1) ctiport.wait();}
            catch(InterruptedException e) {}
        }
        int res= wport.result;     
        if (wport.request==null) return res;
        return wport.request.process(ctiport);        
    }
    
    /** A port waiting for events. */
    class WaitingPort {
        
        int result= -1;  // -1 until an event is found
        
        CTIPort ctiport;
        
        long endtime;
        
        boolean in, out;
        
        RouteRequest request;
        
        boolean newway;
        
        public WaitingPort(CTIPort ctiport) { // waiting incoming call
            this.ctiport= ctiport;
            // Never expires, accepts both directions and is handled by PortThread. The status set
            // here is what makes run() poll it.
            endtime= Long.MAX_VALUE;
            in= true;
            out= true;
            newway= true;
            ctiport.setStatus("waiting call"); 
        }
        
        /**
         * Leaves newway false, so run() wakes the caller with notify instead of starting a thread.
         * The port status is left unchanged.
         */
        public WaitingPort(CTIPort ctiport, int tmout, boolean in, boolean out) { // waitCall
            this.ctiport= ctiport;
            // 1000L keeps the multiplication in long; e.g. tmout 30 gives endtime now + 30000 ms.
            this.endtime= System.currentTimeMillis() + 1000L*tmout;
            this.in= in;
            this.out= out;
        }
    }
    
    class PortThread extends Thread {
        
        WaitingPort wp;
        
        public PortThread(WaitingPort wport) {
            wp= wport;
        }
        
        public void run() {
            // A stopped port waits for no more events, so no route request goes to it.
            if (wp.ctiport.getPortStatus().equals(CTIPort.STATUS_STOPPED))
                return;
            try {               
                wp.ctiport.processEvent(wp.result, wp.request);
            } catch(Exception e) {
                ResourceStore.error("PortThread",e);
            }
            // The port is re-armed even if processEvent threw: its status is reset, the request is
            // dropped and it goes back on the waiting list.
            wp.ctiport.setStatus("waiting call");
            wp.request=null;            
            waitingPorts.add(wp);
            notifyWaitingPorts();
        }
    }
        
    /**
     * Try to accept the incoming call.
     *
     * @param ctiport - ctiport for accepting.
     * @param maxringbacktime - maximum time for provide ringback tone.
     * @return true if call accepted.
     */
    public boolean acceptCall(CTIPort ctiport, int maxringbacktime) {
        Port port= ctiport.getPort();
        int ret= port.acceptCall(maxringbacktime);
        // Result 1 means accepted. Result 2 needs ringback first and falls through to false if the
        // caller hung up meanwhile. Anything else is refused.
        switch (ret) {
            case 1 : return true;
            case 2: {                
                if (maxringbacktime > 0)
                    playTone(ctiport, "Ringback", new char[0], maxringbacktime*ToneGenerator.getTime("Ringback"));
                if (!port.isCallDisconnected()) return true;
            }
            default: return false;
        }        
    }
    
    /**
     * Answers the incoming call.
     *
     * @param ctiport - ctiport for answering.
     * @return true if answered.
     */
    public boolean answerCall(CTIPort ctiport) {
        return ctiport.getPort().answerCall(0);
    }    
    
    /**
     * Places an outbound call and, when not routing, waits for its progress
     * up to the ringback time.
     *
     * The status can be BUSY, PROGRESS, INBAND, ALERTED, NO RINGBACK, NO ANSWER and others.
     *
     * @param ctiport - ctiport object.
     * @param number - destination phone number.
     * @param maxringbacktime - maximum ringback time in seconds.
     * @param callInfo - additional call reference information for the outbound call.
     * @param ctiport2 - ctiport object for routing.
     * @return status code.
     */
    public String makeCall(CTIPort ctiport, String number, int maxringbacktime, CallInfo callInfo, CTIPort ctiport2) {
        Port port= ctiport.getPort();
        // An empty number is allowed only on port types 0 and 1.
        if (number.length()==0 && port.getPortType()!=0 &&
                port.getPortType()!=1) {
            return "FORMAT";
        }
        Resource res= null;
        // With a routing partner the sockets are pre-routed. Otherwise a type-2 port holds a DSP
        // resource during call setup, released again on every return after makeCall.
        if (ctiport2 != null) {
            if (!preRoute(port, ctiport2.getPort())) return "COMPATIBILITY";
        } else if (port.getPortType()==2 ) {  
            res= getResource(port, 2048, 3);
            if (res==null) {
                ResourceStore.error(ctiport.getPortName()+ " makeCall", new Exception("DSP Resource not available"));
                return "NOT AVAILABLE";
            }
        }                          
        String ret= port.makeCall(number, maxringbacktime, callInfo);
        if (ret.equals("ERROR")) {        
            if (res!=null) releaseResource(port, res, 3);
            ResourceStore.error(ctiport.getPortName()+ " makeCall", new Exception(port.getErrorMessage()));
            return "ERROR";
        }         
        // Without routing, progress statuses (and NO ANSWER, NO RINGBACK) are polled again until
        // another status arrives or maxringbacktime seconds pass, which is reported as NO ANSWER.
        if (ctiport2 == null && (ret.equals("ALERTED") ||
                ret.equals("PROGRESS") || ret.equals("INBAND") ||
                ret.equals("NO ANSWER") || ret.equals("NO RINGBACK"))) {
            long maxtime= System.currentTimeMillis() + 1000*maxringbacktime;
            do {
                ret= port.progressCall(maxringbacktime);
                if (!ret.equals("PROGRESS") && !ret.equals("INBAND")
                    && !ret.equals("ALERTED")) break;
                maxringbacktime = (int)((maxtime - System.currentTimeMillis())/1000);
                if (maxringbacktime <= 0) {
                    ret= "NO ANSWER";
                    break;
                }
            } while (true);                      
        }
        // For BUSY the disconnect cause is kept on the ctiport.
        if (ret.equals("BUSY")) ctiport.setCause(port.getDisconnectCause());
        if (res!=null) releaseResource(port, res, 3);
        return ret;
    }   
    
    /**
     * Places an outbound call. This call returns after the port has placed the call.
     *
     * @param ctiport - ctiport object.
     * @param number - destination phone number.
     * @param callInfo - additional call reference information for the outbound call.
     * @param ctiport2 - ctiport object for routing.
     * @return status code.
     */
    public String makeCall(CTIPort ctiport, String number, CallInfo callInfo, CTIPort ctiport2) {
        Port port= ctiport.getPort();
        if (number.length()==0 && port.getPortType()!=0 &&
                port.getPortType()!=1) {
            return "FORMAT";
        }
        Resource res= null;
        if (ctiport2 != null) {
            if (!preRoute(port, ctiport2.getPort())) return "COMPATIBILITY";
        } else if (port.getPortType()==2 ) {  
            res= getResource(port, 2048, 3);
            if (res==null) {
                ResourceStore.error(ctiport.getPortName()+ " makeCall", new Exception("DSP Resource not available"));
                return "NOT AVAILABLE";
            }
        }                          
        // call mode by port type
        int mode;
        switch (port.getPortType()) {
            case 0: mode= 1; break;
            case 1: mode= 5; break;
            case 2: mode= 5; break;
            case 3: mode= 2; break;
            case 5: mode= 1; break;
            case 6: mode= 5; break;
            default: mode= 4;         
        }
        String ret= port.makeCall(number, mode, callInfo);
        if (ret.equals("ERROR")) {        
            if (res!=null) releaseResource(port, res, 3);
            ResourceStore.error(ctiport.getPortName()+ " makeCall", new Exception(port.getErrorMessage()));
            return "ERROR";
        } 
        if (ret.equals("BUSY")) ctiport.setCause(port.getDisconnectCause());
        if (res!=null) releaseResource(port, res, 3);
        return ret;
    }

    /**
     * Performs a call progression operation on the specified port.
     *
     * @param ctiport - ctiport object.
     * @param maxtime - maximum time a port will attempt trying to progress a call.
     * @param notify - if true, keeps waiting while the call is in progress.
     * @return status code.
     */
    public String progressCall(CTIPort ctiport, int maxtime, boolean notify) {
        Port port= ctiport.getPort();
        Resource res= null;
        if (port.getPortType()==2 ) {  
            res= getResource(port, 2048, 3);
            if (res==null) {
                ResourceStore.error(port.getName()+ " progressCall", new Exception("DSP Resource not available"));
                return "NOT AVAILABLE";
            }
        } 
        String ret;
        // The deadline is fixed once, so each retry gets only the whole seconds left.
        long time= System.currentTimeMillis() + maxtime*1000;
        do { 
            ret= port.progressCall(maxtime);
            if (!notify || (!ret.equals("PROGRESS") && 
                    !ret.equals("INBAND") && !ret.equals("ALERTED")) ) break;
            maxtime= (int)((time - System.currentTimeMillis())/1000);
            if (maxtime <= 0) {
                ret= "NO ANSWER";
                break;
            }
        } while (true);            
        if (ret.equals("BUSY")) ctiport.setCause(port.getDisconnectCause());
        // The DSP resource is released only for VOICE or FAX; for other results it stays attached
        // to the port.
        if (res!=null && (ret.equals("VOICE") || ret.equals("FAX")))
            releaseResource(port, res, 3);
        return ret;
    } 
    
    /**
     * Analyse call progression operation on the specified port.
     *
     * @param port - port object.
     * @param maxtime - maximum time a port will attempt trying to progress a call.
     * @return status code.
     */
    public String progressCallAnalyse(Port port, int maxtime) {
        Resource res= getResource(port, 2048, RECEIVER);
        if (res==null) {
            ResourceStore.error(port.getName()+ " progressCallAnalyse", new Exception("DSP Resource not available"));
            return "ERROR";
        }
        String ret= ((DspResource)res).progressCallAnalyse(maxtime);   
        // STOPPED is reported as NO ANSWER. The DSP resource is released in the same RECEIVER mode
        // it was attached with.
        if (ret.equals("STOPPED")) ret= "NO ANSWER";
        releaseResource(port, res, RECEIVER);
        return ret;
    }  
    
    /**
     * Checks for routing request.
     *
     * @return the request result, or 0 if no routing request found.
     */    
    private int checkRouteRequest(CTIPort ctiport) {
        RouteRequest req= RouteRequest.getRouteRequest(ctiport);
        if (req != null) {
            return req.process(ctiport);
        }
        return 0;
    }         
        
    /**
     * Returns default device name.
     */
    public String getDeviceName() {        
        return "Resource Manager";        
    }    
    
    public static boolean isArrayContains(Object arr[], Object obj) {
        // A null array or object gives false; elements must not be null.
        if (arr==null || obj==null) return false;
        for (int i = 0; i < arr.length; i++)
            if (arr[i].equals(obj)) return true;        
        return false;        
    }    
    
    private String convertVoiceResult(int res) {
        switch (res) {
            // Both 0 and 512 end as EOF; unknown codes become ERROR.
            case 0: return "EOF";
            case 2: return "SILENCE";
            case 64: return "DTMF";
            case 256: return "TERMINATION";
            case 8: return "DISCONNECT";
            case 8192: return "FAX";
            case 32: return "TIMEOUT";
            case 512: return "EOF";
            case 16384: return "FORMAT";
        }
        return "ERROR";
    }   
    
    private String convertFaxResult(int res) {
        // Codes not listed, such as 4 or anything above 9, are reported as DISCONNECT.
        String result= "DISCONNECT";
        switch (res) {
            case -1: result= "ERROR"; break;
            case 0: result= "EOF"; break;
            case 1: result= "POLLING"; break;
            case 2: result= "FORMAT"; break;                                                                  
            case 3: result= "COMMUNICATION ERROR"; break;                                                                 
            case 5: result= "TIMEOUT"; break;                                                           
            case 6: result= "USER STOP"; break;                                                           
            case 7: result= "COMPATIBILITY"; break;                                             
            case 8: result= "NO POLL"; break;
            case 9: result= "TERMINATION"; break;
        }
        return result;
    } 
    
}
