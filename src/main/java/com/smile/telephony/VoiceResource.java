/*
 * Declares the playback and recording operations of a DSP voice resource, each taking a set of
 * terminating characters and returning an int result; file-based and stream-based variants exist
 * for both directions, and the stream variants take an explicit WavAudioFormat.
 */
package com.smile.telephony;

import com.smile.sound.WavAudioFormat;

import java.io.InputStream;
import java.io.OutputStream;

public interface VoiceResource extends DspResource {

  public static final int PLAYER = 2;
  public static final int RECORDER = 1;

  /**
    * Termination codes
    */
  public final static int TERM_NORMAL = 0;
  /**
   * Apart from TERM_NORMAL and TERM_ERROR, the codes are distinct powers of two, so they can be
   * tested as bit flags.
   */
  public final static int TERM_ERROR = -1;
  public final static int TERM_SILENCE = 2;
  public final static int TERM_STOP = 256;
  public final static int TERM_EOD = 512;
  public final static int TERM_MAXTIME = 32;
  public final static int TERM_LCOFF = 8;
  public final static int TERM_SIGMASK = 64;
  public final static int TERM_FAXTONE = 8192;
  public final static int TERM_FORMAT = 16384;

  public WavAudioFormat[] getAvailableCodecs(int mode);

  /**
   * play for wav file
   */
  public int play(String wavfile, char[] term, int timeout);

  public int play(InputStream in, char[] term, int timeout, WavAudioFormat format);

  /**
   * record for wav file
   */
  public int record(String wavfile, char[] term, int repeat, int size, WavAudioFormat format);

  public int record(OutputStream out, char[] term, int timeout, int duration, WavAudioFormat format);

}
