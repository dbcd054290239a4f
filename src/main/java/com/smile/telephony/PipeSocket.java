/*
 * Abstract audio endpoint that routes media to a peer PipeSocket or hands it to a PipeRecorder,
 * keeping the pairing in master and slave fields that both sides set together. A connection is
 * built around one PipeOutputStream: the peer's startRecord gets it as its output stream and this
 * socket's startPlayback gets a PipeInputStream over it, so what the peer writes with writeBuffer
 * is read back here by readBuffer. A codec is chosen by trying direct matches first and, only when
 * both sides allow full routing, by inserting an AudioConverter; video is joined afterward when
 * both sides are VideoResource. Subclasses supply the codec lists and the real start and stop of
 * recording and playback, and digits given to a socket are passed up to its master by RTP, DSP or
 * mixer.
 */
package com.smile.telephony;

import com.smile.telephony.codec.ConvertedInputStream;
import com.smile.telephony.codec.ConvertedOutputStream;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import smile.util.ResourceStore;

public abstract class PipeSocket extends RouteSocket {

    /**
     * Direction selectors: TX picks this socket's transmit codecs and its slave, RX picks receive
     * codecs and its master.
     */
    public static final int TX = 1;
    public static final int RX = 2;
    /**
     * Default upper jitter bound; it is the pipe buffer's maximum when the peer is neither
     * MediaSocket nor Mixer.
     */
    public final int BUFFER_TIME = 960;
    /**
     * Stream that playback reads from via readBuffer; out is the stream that writeBuffer feeds
     * while recording.
     */
    protected InputStream in;
    protected OutputStream out;
    /**
     * Peer whose pipe this socket records into; set together with that peer's slave field, and in
     * the fax case master and slave both name the same peer.
     */
    protected PipeSocket master;
    /**
     * Passed to the pipe buffer when a peer connects to this socket; in the non-media branch the
     * peer's flag is used instead.
     */
    protected boolean blockingRead = false;
    protected PipeSocket slave;
    /**
     * playCodec is set on the side that connected, recCodec on its peer, and disconnectSocket
     * clears both.
     */
    protected AudioCodec playCodec;
    protected AudioCodec recCodec;
    /**
     * Receives a copy of every buffer written through writeBuffer, in addition to the pipe.
     */
    protected PipeRecorder voiceRecorder;
    /**
     * Both sides must keep this true for connectAudio to fall back to a converter when no codec
     * matches directly.
     */
    protected boolean fullRouting = true;
    /**
     * True only on the side whose connectAudio succeeded; the peer sees it through
     * isConnected(RX).
     */
    protected boolean connected = false;
    protected boolean buffering = false;
    /**
     * Reset from buffering at the start of each connect attempt and forced to true on the
     * non-media and converter paths.
     */
    protected boolean buffered = false;
    /**
     * When false, transmitDigit drops every digit.
     */
    protected boolean transdigmode = true;
    /**
     * Digits listed here are never forwarded by transmitDigit.
     */
    private char[] digitMask;

    public abstract int getRecBufferDepth();

    public abstract int getPlayBufferDepth();

    /**
     * Jitter bounds a subclass may override; connectAudio passes the peer's values to the pipe
     * buffer.
     */
    protected int getMaxJitter() {
        return BUFFER_TIME;
    }

    protected int getMinJitter() {
        return 0;
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    protected void setInputStream(InputStream in) {
        this.in = in;
    }

    protected void setOutputStream(OutputStream out) {
        this.out = out;
    }

    public final int getSocketType() {
        return 2;
    }

    public abstract AudioCodec[] getAudioCodecs(int dir);

    public abstract boolean isCallDisconnected();

    public abstract boolean startRecord(AudioCodec codec);

    public abstract void stopRecord();

    public abstract boolean startPlayback(AudioCodec codec);

    public abstract void stopPlayback();

    /**
     * The peer is linked only after connectSocket succeeds, so a failed route leaves both master
     * and slave fields as they were.
     */
    protected boolean routeReceiver(RouteSocket slave) {
        ResourceStore.toLog(this + " routeReceiver " + slave + " tread=" + Thread.currentThread().getName());
        PipeSocket ps = (PipeSocket) slave;
        if (connectSocket(ps)) {
            ps.master = this;
            this.slave = ps;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts only on the current slave and always reports success; if disconnectSocket throws, the
     * links are not cleared.
     */
    protected boolean unrouteReceiver(RouteSocket slave) {
        ResourceStore.toLog(this + " unrouteReceiver " + slave + " slave=" + this.slave + " tread=" + Thread.currentThread().getName());
        if (this.slave == (PipeSocket) slave) {
            try {
                disconnectSocket(this.slave);
                this.slave.master = null;
                this.slave = null;
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * A PipeSocket master connects to this socket; a PipeRecorder instead starts recording this
     * socket with its current recCodec, after cancelling a different recorder already attached.
     */
    protected boolean routeTransmitter(RouteSocket master) {
        ResourceStore.toLog(this + " routeTransmitter " + master + " rec=" + voiceRecorder + " tread=" + Thread.currentThread().getName());
        if (master instanceof PipeSocket) {
            PipeSocket pm = (PipeSocket) master;
            if (pm.connectSocket(this)) {
                pm.slave = this;
                this.master = pm;
                return true;
            } else {
                return false;
            }
        } else if (master instanceof PipeRecorder) {
            if (voiceRecorder != null && master != voiceRecorder) {
                voiceRecorder.cancelRecord(this);
            }
            // The recorder is kept even when its startRecord fails.
            voiceRecorder = (PipeRecorder) master;
            if (voiceRecorder.startRecord(this, recCodec)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The PipeSocket link is cleared only when it matches the current master; a recorder is
     * cancelled and dropped unconditionally.
     */
    protected boolean unrouteTransmitter(RouteSocket master) {
        ResourceStore.toLog(this + " unrouteTransmitter " + master + " rec=" + voiceRecorder + " tread=" + Thread.currentThread().getName());
        if (master instanceof PipeSocket) {
            if (this.master == (PipeSocket) master) {
                try {
                    this.master.disconnectSocket(this);
                    this.master.slave = null;
                    this.master = null;
                } catch (Exception e) {
                }
            }
        } else if (master instanceof PipeRecorder) {
            PipeRecorder pr = (PipeRecorder) master;
            pr.cancelRecord(this);
            voiceRecorder = null;
        }
        return true;
    }

    /**
     * Full codec lists with first and firstOnly both false, so every candidate is tried and the
     * converter fallback stays available.
     */
    private boolean connectSocket(PipeSocket s) {
        return connectSocket(s, getAudioCodecs(TX), s.getAudioCodecs(RX), false, false);
    }

    /**
     * Connects using one chosen codec; firstOnly true puts the codec on the peer's receive side
     * against this socket's TX list, otherwise it is this socket's only play codec against the
     * peer's RX list.
     */
    private boolean connectSocket(PipeSocket s, AudioCodec c, boolean firstOnly) {
        // FAX пробуем установить отдельный трансивер между факс ресурсом и 
        // микшером для полноценной работы
        if (c.isFax() && (s instanceof Mixer)) {
            Mixer m = (Mixer) s;
            Hashtable ht = m.getInputStreams();
            // Only a mixer joining exactly two streams can be replaced by a direct link between
            // its two members.
            if (ht.size() != 2) {
                return false;
            }
            Enumeration en = ht.keys();
            while (en.hasMoreElements()) {
                Object o = en.nextElement();
                // The key that is not this socket is the other party; it must itself be a
                // PipeSocket to be linked.
                if (o != this) {
                    if (o instanceof PipeSocket) {
                        s = (PipeSocket) o;
                    } else {
                        return false;
                    }
                    break;
                }
            }

            // отключаем FAX ресурс от микшера
            m.cancelPlayback(this);
            // отключаем RE от микшера
            m.cancelPlayback(s);

            // Both directions point at the same peer, so each side is master and slave of the
            // other; no audio pipe is set up on this path.
            this.master = s;
            this.slave = s;
            s.master = this;
            s.slave = this;

            return true;
        }

        // обычный случай
        AudioCodec[] codecs = new AudioCodec[1];
        codecs[0] = c;
        if (firstOnly) {
            return connectSocket(s, getAudioCodecs(TX), codecs, true, true);
        } else {
            return connectSocket(s, codecs, s.getAudioCodecs(RX), true, false);
        }
    }

    /**
     * The result depends only on audio; a video failure or exception is logged and the connection
     * still counts as made.
     */
    private boolean connectSocket(PipeSocket s, AudioCodec[] playCodecs, AudioCodec[] recCodecs, boolean first, boolean firstOnly) {
        // устанавливаем в эту ноду кодек который работает
        // на приеме и проигрывании
        // сопрягаем с другой нодой
        boolean isAudio = connectAudio(s, playCodecs, recCodecs, first, firstOnly);
        ResourceStore.toLog(this + " isConnectAudio " + isAudio);
        if (!isAudio) {
            return false;
        }

        // video
        boolean isVideo = this instanceof VideoResource && s instanceof VideoResource;
        ResourceStore.toLog(this + " isVideoresources " + isVideo);
        if (this instanceof VideoResource && s instanceof VideoResource) {
            try {
                boolean isConnect = this.connectVideo(s);
                ResourceStore.toLog(this + " isConnectVideo " + isConnect);
            } catch (Throwable err) {
                ResourceStore.error("connectVideo", err);
            }
        }
        return true;
    }

    /**
     * Tries in order: direct codec match against a MediaSocket peer, a second pass with freshly
     * read codec lists when both sides are MediaSocket, a direct match for any other non-mixer
     * peer, then a converted path. For example with peer RX [A, B], this TX [B] and first false, A
     * is skipped for not matching and B starts the peer's recording and this playback, leaving
     * playCodec B.
     */
    private boolean connectAudio(PipeSocket s, AudioCodec[] playCodecs, AudioCodec[] recCodecs, boolean first, boolean firstOnly) {
        ResourceStore.toLog(this
                + " connectSocket " + s + "  isConnected(TX)=" + isConnected(TX)
                + " adj=" + first
                + " ts=" + fullRouting
                + " sts=" + s.fullRouting
                + " playCodecs=" + (playCodecs != null ? String.valueOf(playCodecs.length) : "null")
                + " recCodecs=" + (recCodecs != null ? String.valueOf(recCodecs.length) : "null"));

        if (playCodecs == null || recCodecs == null) {
            return false;
        }
        try {
            // Restore the subclass's buffering preference so a previous attempt that forced
            // buffered does not carry over.
            buffered = buffering;
            // создаем нод в который помещаем массу данных
            PipeOutputStream ros = new PipeOutputStream();
            // быть может напрямую соединить эти ходы?
            if (s instanceof MediaSocket) {
                for (int i = 0; i < recCodecs.length; i++) {
                    // факс-кодеки пропускаем, если не требуется соединение первых кодеков
                    if (recCodecs[i].isFax() && !first) {
                        continue;
                    }
                    if (!recCodecs[i].match(playCodecs)) {
                        // A mismatch aborts early once either call is gone, since further
                        // candidates cannot help.
                        if (s.isCallDisconnected() || isCallDisconnected()) {
                            return false;
                        }
                        continue;
                    }

                    // Any existing pipe is torn down before a new one is started on the same
                    // streams.
                    if (isConnected(TX)) {
                        disconnectSocket(s);
                    }

                    // запускаем запись на второй ноде
                    if (s.startRecord(this, ros, recCodecs[i])) {
                        // запускаем чтение с первой ноды
                        if (startPlayback(s, new PipeInputStream(ros), recCodecs[i])) {
                            // Запоминаем кодеки с которыми мы работаем
                            playCodec = recCodecs[i];
                            s.recCodec = playCodec;

                            // The buffer is sized by the agreed codec's frame size and time, with
                            // jitter bounds taken from the peer.
                            ros.setBuffer(playCodec.getFrameSize(),
                                    playCodec.getFrameTime(),
                                    blockingRead, s.getMinJitter(), s.getMaxJitter());
                            connected = true;
                            return true;
                        } else {
                            s.cancelRecord(this);
                        }
                    }
                    // With a requested codec, one failed start ends the direct attempt instead of
                    // trying other candidates.
                    if (first) {
                        return false;
                    }
                    if (s.isCallDisconnected() || isCallDisconnected()) {
                        return false;
                    }
                }
                // Second pass between two MediaSockets with the lists re-read from the sockets.
                // Example: from the RX path with codec c (first and firstOnly true) where c does
                // not match, it retries with only the peer's first RX codec against this socket's
                // full TX list.
                if (this instanceof MediaSocket) {
                    AudioCodec[] toCodecs = s.getAudioCodecs(RX);
                    if (toCodecs != null) {
                        if (first && firstOnly) {
                            recCodecs = new AudioCodec[1];
                            recCodecs[0] = toCodecs[0];
                        } else {
                            recCodecs = toCodecs;
                        }
                    }

                    if (!first || firstOnly) {
                        toCodecs = getAudioCodecs(TX);

                        if (toCodecs != null) {
                            playCodecs = toCodecs;
                        }
                    }
                    for (int i = 0; i < recCodecs.length; i++) {

                        if (recCodecs[i].isFax() && !first) {
                            continue;
                        }

                        if (!recCodecs[i].match(playCodecs)) {
                            if (s.isCallDisconnected() || isCallDisconnected()) {
                                return false;
                            }
                            continue;
                        }

                        if (isConnected(TX)) {
                            disconnectSocket(s);
                        }
                        if (s.startRecord(this, ros, recCodecs[i])) {
                            if (startPlayback(s, new PipeInputStream(ros), recCodecs[i])) {
                                playCodec = recCodecs[i];
                                s.recCodec = playCodec;
                                ros.setBuffer(playCodec.getFrameSize(),
                                        playCodec.getFrameTime(),
                                        blockingRead, s.getMinJitter(), s.getMaxJitter());
                                connected = true;
                                return true;
                            } else {
                                s.cancelRecord(this);
                            }
                        }
                        if (first) {
                            return false;
                        }
                        if (s.isCallDisconnected() || isCallDisconnected()) {
                            return false;
                        }
                    }
                }
            } else if (!(s instanceof Mixer)) {
                // For non-media, non-mixer peers this socket's play codecs lead, playback is
                // started before the peer's recording, and the peer's blockingRead with a zero
                // minimum jitter is used. A Mixer peer skips both direct loops.
                buffered = true;
                for (int i = 0; i < playCodecs.length; i++) {
                    if (playCodecs[i].isFax() && !first) {
                        continue;
                    }
                    if (!playCodecs[i].match(recCodecs)) {
                        if (s.isCallDisconnected() || isCallDisconnected()) {
                            return false;
                        }
                        continue;
                    }
                    if (isConnected(TX)) {
                        disconnectSocket(s);
                    }
                    if (startPlayback(s, new PipeInputStream(ros), playCodecs[i])) {
                        if (s.startRecord(this, ros, playCodecs[i])) {
                            playCodec = playCodecs[i];
                            s.recCodec = playCodec;
                            ros.setBuffer(playCodec.getFrameSize(),
                                    playCodec.getFrameTime(),
                                    s.blockingRead, 0, getMaxJitter());
                            connected = true;
                            return true;
                        } else {
                            cancelPlayback(s);
                        }
                    }
                    if (s.isCallDisconnected() || isCallDisconnected()) {
                        return false;
                    }
                }
            }

            // Conversion is attempted only when neither side has disabled full routing.
            if (!fullRouting || !s.fullRouting) {
                return false;
            }

            buffered = true;
            AudioConverter conv = new AudioConverter();
            // The peer writes one of its RX codecs into cout, which decodes into the pipe; each
            // play codec is then tried, wrapping the pipe with an encoder unless it is already
            // PCM16LINEAR.
            if (s instanceof MediaSocket) {
                ConvertedOutputStream cout = conv.getOutputStream(ros, recCodecs);
                if (cout == null) {
                    return false;
                }
                AudioCodec c = cout.getDecoder();
                // пробуем кодировать с тем кодеком с которым работаем
                for (int i = 0; i < playCodecs.length; i++) {
                    InputStream rpis = new PipeInputStream(ros);
                    if (!AudioCodec.PCM16LINEAR.equals(playCodecs[i])) {
                        rpis = conv.getInputStream(rpis, playCodecs[i]);
                    }

                    ResourceStore.toLog(((Resource) this).getName() + ": playCodecs[" + i + "]=" + playCodecs[i].getName() + " decoder=" + c + " rpis=" + rpis);
                    if (rpis != null) {
                        // Called before every attempt, not only when connected, so a half-started
                        // previous candidate is cleared.
                        disconnectSocket(s);
                        if (startPlayback(s, rpis, playCodecs[i])) {
                            if (s.startRecord(this, cout, c)) {
                                playCodec = playCodecs[i];
                                s.recCodec = c;
                                ros.setBuffer(playCodec.getFrameSize(),
                                        playCodec.getFrameTime(),
                                        blockingRead, s.getMinJitter(), s.getMaxJitter());
                                connected = true;
                                ResourceStore.toLog(((Resource) this).getName() + " piped to " + ((Resource) s).getName() + " encoder=" + playCodecs[i] + " decoder=" + c);
                                return true;
                            } else {
                                cancelPlayback(s);
                            }
                        }
                        // A candidate stream that failed is closed before the next one is built;
                        // cout is closed only if no play codec worked.
                        try {
                            rpis.close();
                        } catch (IOException e) {
                        }
                    }
                }
                try {
                    cout.close();
                } catch (IOException e) {
                }
            } else {
                // The peer writes its own codec unchanged into the pipe, and the converter turns
                // it into one of this socket's play codecs, whose encoder becomes playCodec.
                for (int i = 0; i < recCodecs.length; i++) {
                    ConvertedInputStream cin = conv.getInputStream(new PipeInputStream(ros),
                            recCodecs[i],
                            playCodecs);
                    ResourceStore.toLog(((Resource) this).getName() + " to " + ((Resource) s).getName() + ": recCodecs[" + i + "]=" + recCodecs[i].getName() + " cin=" + cin);
                    if (cin != null) {
                        if (isConnected(TX)) {
                            disconnectSocket(s);
                        }
                        if (s.startRecord(this, ros, recCodecs[i])) {

                            AudioCodec c = cin.getEncoder();
                            if (startPlayback(s, cin, c)) {
                                playCodec = c;
                                s.recCodec = recCodecs[i];
                                // Sized by the peer's codec, because the pipe carries the peer's
                                // unconverted frames on this path.
                                ros.setBuffer(recCodecs[i].getFrameSize(),
                                        recCodecs[i].getFrameTime(),
                                        blockingRead, s.getMinJitter(), s.getMaxJitter());
                                connected = true;
                                ResourceStore.toLog(((Resource) this).getName() + " piped to " + ((Resource) s).getName() + " encoder=" + c + " decoder=" + recCodecs[i]);
                                return true;
                            } else {
                                s.cancelRecord(this);
                            }
                        }
                        try {
                            cin.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the attempt reports false.
            ResourceStore.error(((Resource) this).getName(), e);
        }
        return false;
    }

    /**
     * Flags and codecs are cleared before streams are stopped; cancelling the peer's recording
     * closes its end of the pipe before this playback stops.
     */
    private void disconnectSocket(PipeSocket s) {
        connected = false;
        s.recCodec = null;
        playCodec = null;
        s.cancelRecord(this);
        cancelPlayback(s);
        if (this instanceof VideoResource && s instanceof VideoResource) {
            ((VideoResource) s).stopReceiver(this);
            ((VideoResource) this).stopTransmitter(s);
        }
    }

    protected boolean isBuffered() {
        return buffered;
    }

    /**
     * Contract with internal recording procedure.
     *
     * If need differ among case of receiving handle
     * and some times handleBuffer overide
     * startRecord(OutputStream out, AudioCodec c)
     */
    protected boolean startRecord(Object handle, OutputStream out, AudioCodec c) {
        // The base version ignores the handle; subclasses may override it to tell callers apart.
        return startRecord(out, c);
    }

    protected boolean startRecord(OutputStream out, AudioCodec c) {
        // The stream is stored before startRecord(c) so the subclass's recording already has a
        // target for writeBuffer.
        this.out = out;
        return startRecord(c);
    }

    /**
     * Closing out ends the pipe for the reading side; close errors are ignored, and out is cleared
     * only after stopRecord has run.
     */
    protected void cancelRecord(Object handle) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
        stopRecord();
        out = null;
    }

    protected boolean startPlayback(Object handle, InputStream in, AudioCodec c) {
        return startPlayback(in, c);
    }

    protected boolean startPlayback(InputStream in, AudioCodec c) {
        this.in = in;
        return startPlayback(c);
    }

    /**
     * Any close failure, including when no input stream is set, is swallowed so that stopPlayback
     * still runs.
     */
    protected void cancelPlayback(Object handle) {
        try {
            in.close();
        } catch (Exception e) {
        }
        stopPlayback();
        in = null;
    }

    /**
     * TX reflects this socket's own connected flag; RX counts as connected when the master is
     * connected or is a Mixer, whatever the mixer's flag.
     */
    protected boolean isConnected(int dir) {
        if (dir == TX) {
            return connected;
        } else {
            if (master != null && (master.connected || (master instanceof com.smile.telephony.Mixer))) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Renegotiates the existing pairing with one codec; with no peer in the requested direction it
     * does nothing and returns true.
     */
    protected boolean connectSocket(int dir, AudioCodec c) {
        ResourceStore.toLog(" connectSocket. codec=" + c + " dir=" + dir + " slave=" + slave + " master=" + master + " tread=" + Thread.currentThread().getName());
        if (dir == TX && slave != null) {
            return connectSocket(slave, c, false);
        }

        if (dir == RX && master != null) {
            AudioCodec oldRecCodec = recCodec;
            // The master reconnects with c on this socket's receive side, which may change
            // recCodec.
            if (master.connectSocket(this, c, true)) {
                // The codec is compared with recCodec as it was before the master's connect. The
                // recorder is restarted only when the codec changed.
                if (voiceRecorder != null && !c.equals(oldRecCodec)) {
                    voiceRecorder.cancelRecord(this);
                    voiceRecorder.startRecord(this, c);
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Only tears down a pipe that is currently connected in the given direction.
     */
    protected void disconnectSocket(int dir) {
        if (dir == TX && slave != null && connected) {
            disconnectSocket(slave);
        }
        if (dir == RX && master != null && (master.connected)) {
            master.disconnectSocket(this);
        }
    }

    /**
     * Reports true when there is no peer in the given direction, so a lone socket accepts any
     * codec.
     */
    protected boolean isCompatible(int dir, AudioCodec c) {
        if (dir == TX && slave != null) {
            return c.match(slave.getAudioCodecs(RX));
        }
        if (dir == RX && master != null) {
            return c.match(master.getAudioCodecs(TX));
        }
        return true;
    }

    public int readBuffer(byte[] buf) {
        return readBuffer(buf, 0, buf.length);
    }

    /**
     * Returns -1 both at end of stream and when the read fails for any reason, including a missing
     * input stream.
     */
    public int readBuffer(byte[] buf, int offs, int len) {
        int rc = -1;
        try {
            rc = in.read(buf, offs, len);
        } catch (Throwable re) {
            ResourceStore.toLog(((Resource) this).getName() + ": readBuffer " + re + " o=" + offs + " l=" + len + " bl=" + buf.length);
        }
        return rc;
    }

    /**
     * Each call is flushed at once so the reading side sees it; the recorder copy is made even
     * when no output stream is set, but not when the write to out throws.
     */
    public void writeBuffer(byte[] buf, int offs, int len) throws Exception {
        if (out != null) {
            out.write(buf, offs, len);
            out.flush();
        }
        if (voiceRecorder != null) {
            voiceRecorder.write(this, buf, offs, len);
        }
    }

    public void setDigitMask(char[] mask) {
        digitMask = mask;
    }

    /**
     * Digits are dropped when digit transmission is off, no master is connected or the digit is
     * masked; otherwise the master's type picks RTP signalling, in-band DSP tones or the mixer,
     * and other masters receive nothing.
     */
    public void transmitDigit(char c) {
        Resource resource = (Resource) this;
        ResourceStore.toLog(resource.getName() + ": " + resource.getName() + ": transmitDigit " + c + " con=" + isConnected(RX) + " mode=" + transdigmode + " master=" + master);
        if (!transdigmode || !isConnected(RX)) {
            return;
        }
        try {
            if (digitMask != null) {
                for (int i = 0; i < digitMask.length; i++) {
                    if (c == digitMask[i]) {
                        return;
                    }
                }
            }
            // стандарт для RTP сессии
            if (master instanceof RTPMediaSocket && this instanceof RTPMediaSocket) {
                ((RTPMediaSocket) master).transmitDigit(c, (RTPMediaSocket) this);
                // стандарт inband
            } else if (master instanceof DspResource) {
                ((DspResource) master).sendDigits(String.valueOf(c));
                ResourceStore.toLog(resource.getName() + ": " + resource.getName() + "->" + ((Resource) master).getName() + " = " + c);
            } else if (master instanceof Mixer) {
                ((Mixer) master).transmitDigit(c, this);
            }
        } catch (Exception e) {
            // Failures are printed and not passed on, so one bad digit does not stop the caller.
            e.printStackTrace();
        }
    }

    public void transmitDigits(String digits) {
        // A DSP master gets the whole string in one call, bypassing the mask and connection checks
        // that transmitDigit applies.
        if (master instanceof DspResource) {
            ((DspResource) master).sendDigits(digits);
        } else {
            for (int i = 0; i < digits.length(); i++) {
                transmitDigit(digits.charAt(i));
            }
        }
    }

    /**
     * Try to connect video resources capabilities.
     * If both video resources are MediaSocket, an exactly equal capability
     * is required, otherwise a compatible one.
     */
    private boolean connectVideo(PipeSocket s) {
        // Takes the first pair in this socket's capability order that matches, exact equality when
        // both sides are MediaSocket and compatibility otherwise. A video mode of -1 on this side,
        // or an empty capability list on either side, returns false.
        VideoResource vr1 = (VideoResource) this;
        VideoResource vr2 = (VideoResource) s;
        ResourceStore.toLog("connectVideo vr1=" + vr1 + " mode=" + vr1.getVideoMode() + " caps=" + vr1.getVideoCapabilities()
                + " to vr2=" + vr2 + " mode=" + vr2.getVideoMode() + " caps=" + vr2.getVideoCapabilities());
        if (vr1.getVideoMode() == -1) {
            return false;
        }

        Vector vcaps1 = vr1.getVideoCapabilities();
        ResourceStore.toLog("connectVideo caps1=" + vcaps1);
        if (vcaps1 == null || vcaps1.isEmpty()) {
            return false;
        }

        Vector vcaps2 = vr2.getVideoCapabilities();
        ResourceStore.toLog("connectVideo caps2=" + vcaps2);
        if (vcaps2 == null || vcaps2.isEmpty()) {
            return false;
        }

        boolean rm = (vr1 instanceof MediaSocket) && (vr2 instanceof MediaSocket);
        Enumeration en1 = vcaps1.elements();
        while (en1.hasMoreElements()) {
            VideoCapability vcap1 = (VideoCapability) en1.nextElement();
            Enumeration en2 = vcaps2.elements();
            while (en2.hasMoreElements()) {
                VideoCapability vcap2 = (VideoCapability) en2.nextElement();
                if ((rm && vcap1.equals(vcap2)) ||
                        (!rm && vcap1.isCompatible(vcap2))) {
                    FrameBuffer fb = new FrameBuffer();
                    // The MediaSocket side's capability wins when this socket is one; otherwise
                    // the peer's is used.
                    VideoCapability vcap = vr1 instanceof MediaSocket ? vcap1 : vcap2;
                    // на приемном компоненте устанавливается желаемый формат
                    vr2.startReceiver(vr1, vcap, fb);
                    // The receiver is started before the transmitter, and both share one
                    // FrameBuffer that carries the frames between them.
                    vr1.startTransmitter(vr2, vcap, fb);
                    ResourceStore.toLog(" connectVideo socket=" + s + " rm=" + rm + " vc=" + vcap);
                    return true;
                }
            }
        }
        return false;
    }
}
