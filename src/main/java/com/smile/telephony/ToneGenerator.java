/*
 * Synthesises DTMF, call-progress, fax, signalling and comfort-noise tones as 16-bit little-endian
 * PCM at 8000 samples per second, and keeps them in lookup tables keyed by audio format. The
 * static initializer builds every built-in tone into the PCM_LINEAR16 table and stores cadence
 * definitions in a separate table. init then converts the whole PCM table into each requested
 * codec, and setTones can add or replace PCM tones from definition lists. Callers fetch bytes with
 * get or getTones and timings with getTime, getOnTime and getOffTime. All state is static and
 * shared by every caller.
 */
package com.smile.telephony;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.wavFormatHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import smile.util.ResourceStore;

public class ToneGenerator {

  //builtin tone
  public static final String DTMF1 = "1";
  public static final String DTMF2 = "2";
  public static final String DTMF3 = "3";
  public static final String DTMF4 = "4";
  public static final String DTMF5 = "5";
  public static final String DTMF6 = "6";
  public static final String DTMF7 = "7";
  public static final String DTMF8 = "8";
  public static final String DTMF9 = "9";
  public static final String DTMF0 = "0";
  public static final String DTMFS = "*";
  public static final String DTMFH = "#";
  public static final String DTMFA = "A";
  public static final String DTMFB = "B";
  public static final String DTMFC = "C";
  public static final String DTMFD = "D";

  /**
   * These names are the keys of both the tone table and the definition table, so a tone's bytes
   * and its timings are looked up with the same string.
   */
  public static final String BEEP = "Beep";
  public static final String ROGER = "Roger";
  public static final String CONFIRM = "Confirmation";
  public static final String CONFERENCE = "Conference";
  public static final String HOLD = "Hold";

  public static final String DIAL = "Dial Tone";

  public static final String RINGBACK = "Ringback";
  public static final String RINGBACK2 = "Ringback2";
  public static final String PROGRESS = "Progress";
  public static final String PROGRESS2 = "Progress2";
  public static final String BUSY = "Busy";
  public static final String REORDER = "Reorder";
  public static final String CALLWAIT = "Call Waiting";
  public static final String DND = "DND Tone";

  public static final String FAX_TX = "Fax CNG";
  public static final String FAX_RX = "Fax CED";

  public static final String SIT = "SIT Tone";
  public static final String NOISE = "Comfort Noise";


  //
  // definition format
  // 0 frequency 1
  // 1 frequency 2
  // 2 on time (duration)
  // 3 off time
  // 4 repeat number
  // 5 amplitude (optional)
  //

  //builtin definition
  public static final int[] DTMF1_DEF =  {697,1209,100,50,0};
  /**
   * DTMF entries have repeat 0, so each is one 100 ms dual-tone burst followed by 50 ms of
   * silence; none goes into the definition table, so getTime returns 0 for them.
   */
  public static final int[] DTMF2_DEF =  {697,1336,100,50,0};
  public static final int[] DTMF3_DEF =  {697,1477,100,50,0};
  public static final int[] DTMF4_DEF =  {770,1209,100,50,0};
  public static final int[] DTMF5_DEF =  {770,1336,100,50,0};
  public static final int[] DTMF6_DEF =  {770,1477,100,50,0};
  public static final int[] DTMF7_DEF =  {852,1209,100,50,0};
  public static final int[] DTMF8_DEF =  {852,1336,100,50,0};
  public static final int[] DTMF9_DEF =  {852,1477,100,50,0};
  public static final int[] DTMF0_DEF =  {941,1336,100,50,0};
  public static final int[] DTMFS_DEF =  {941,1209,100,50,0};
  public static final int[] DTMFH_DEF =  {941,1477,100,50,0};
  public static final int[] DTMFA_DEF =  {697,1633,100,50,0};
  public static final int[] DTMFB_DEF =  {770,1633,100,50,0};
  public static final int[] DTMFC_DEF =  {852,1633,100,50,0};
  public static final int[] DTMFD_DEF =  {941,1633,100,50,0};
  public static final int[] BEEP_DEF =  {1000,0,500,500,0};
  public static final int[] ROGER_DEF =  {2520,0,250,0,0};
  /**
   * With repeat 2, generate cuts the 500 ms on time into three slices of tone, silence, tone: 4000
   * samples / 3 = 1333 each, followed by 500 ms of silence.
   */
  public static final int[] CONFM_DEF =  {620,0,500,500,2};
  public static final int[] CONF_DEF =  {350,0,500,0,1};
  public static final int[] HOLD_DEF =  {620,0,250,250,1};

  public static final int[] DIAL_DEF =  {350,440,10000,0,0};

  public static final int[] BACK1_DEF =  {440,480,2000,4000,1};
  public static final int[] BACK2_DEF =  {440,480,1000,3000,2};
  public static final int[] BACK3_DEF =  {440,480,250,3000,1};
  public static final int[] BACK4_DEF =  {440,480,250,0,1};
  public static final int[] BUSY_DEF =  {480,620,500,500,0};
  public static final int[] RRDER_DEF =  {480,620,250,250,0};
  /**
   * Used only to build the Reorder audio: 80000 on samples / 79 gives slices of 1012 samples,
   * about 126 ms, alternating tone and silence.
   */
  public static final int[] REORD_DEF =  {480,620,10000,250,40};
  /**
   * The sixth value replaces the default amplitude of 64, so this tone is a quarter as loud.
   */
  public static final int[] CWAIT_DEF =  {440,0,300,0,1,16};
  public static final int[] DND_DEF =  {480,620,500,500,2};

  public static final int[] CNG_DEF =  {1100,0,1000,4000,0};
  public static final int[] CED_DEF =  {2150,0,2000,3000,0};

  /**
   * The three SIT segments are generated separately and joined end to end, so each segment starts
   * its sine at phase zero.
   */
  public static final int[] SIT1_DEF =  {985,0,380,0,0,32};
  public static final int[] SIT2_DEF =  {1428,0,380,0,0,32};
  public static final int[] SIT3_DEF =  {1777,0,380,1000,0,32};

  /**
   * Only index 2 is read, as the noise length in milliseconds; these frequencies are never passed
   * to generate.
   */
  public static final int[] NOISE_DEF =  {0,0,10000,0,0};


  /**
   * Maps a tone name to its int[] definition; used only for timing lookups, so tones added by
   * setTones have no entry here.
   */
  private static Hashtable tonedefs = new Hashtable();
  /**
   * Maps a WavAudioFormat to a Hashtable of tone name to sample bytes; the PCM_LINEAR16 entry is
   * the source every other format is converted from.
   */
  private static Hashtable tonetable = new Hashtable();
  /**
   * Default peak of each sine in the high byte of a sample; generate lets a sixth definition value
   * override it, while generate2 always uses it.
   */
  private static int amplitude = 64;
  /**
   * Spread of the comfort-noise values passed to getNoise.
   */
  private static int noise = 64;
  private static int sampling = 32000;
  /**
   * Samples per second, used to turn millisecond durations and hertz into sample counts.
   */
  private static float rate = 8000;

  static {
    // dtmf tones
    Hashtable ht = new Hashtable();
    ht.put(DTMF1, generate(DTMF1_DEF));
    ht.put(DTMF2, generate(DTMF2_DEF));
    ht.put(DTMF3, generate(DTMF3_DEF));
    ht.put(DTMF4, generate(DTMF4_DEF));
    ht.put(DTMF5, generate(DTMF5_DEF));
    ht.put(DTMF6, generate(DTMF6_DEF));
    ht.put(DTMF7, generate(DTMF7_DEF));
    ht.put(DTMF8, generate(DTMF8_DEF));
    ht.put(DTMF9, generate(DTMF9_DEF));
    ht.put(DTMF0, generate(DTMF0_DEF));
    ht.put(DTMFS, generate(DTMFS_DEF));
    ht.put(DTMFH, generate(DTMFH_DEF));
    ht.put(DTMFA, generate(DTMFA_DEF));
    ht.put(DTMFB, generate(DTMFB_DEF));
    ht.put(DTMFC, generate(DTMFC_DEF));
    ht.put(DTMFD, generate(DTMFD_DEF));
    ht.put(BEEP, generate(BEEP_DEF));
    ht.put(ROGER, generate(ROGER_DEF));
    ht.put(CONFIRM, generate(CONFM_DEF));
    ht.put(CONFERENCE, generate(CONF_DEF));
    ht.put(HOLD, generate(HOLD_DEF));
    ht.put(DIAL, generate(DIAL_DEF));
    ht.put(RINGBACK, generate(BACK1_DEF));
    ht.put(RINGBACK2, generate(BACK2_DEF));
    ht.put(PROGRESS, generate(BACK3_DEF));
    ht.put(PROGRESS2, generate(BACK4_DEF));
    ht.put(BUSY, generate(BUSY_DEF));
    ht.put(REORDER, generate(REORD_DEF));
    ht.put(CALLWAIT, generate(CWAIT_DEF));
    ht.put(DND, generate(DND_DEF));
    ht.put(FAX_RX, generate(CED_DEF));
    ht.put(FAX_TX, generate(CNG_DEF));

    byte[] sit1 = generate(SIT1_DEF);
    byte[] sit2 = generate(SIT2_DEF);
    byte[] sit3 = generate(SIT3_DEF);
    Vector v = new Vector();
    v.addElement(sit1);
    v.addElement(sit2);
    v.addElement(sit3);
    // concat declares Exception only because ByteArrayOutputStream.write(byte[]) does; if it
    // fails, the SIT entry is left out while the rest of the table is still stored.
    try {
      ht.put(SIT, concat(v));
    }catch(Exception ex) {
      System.err.println("SIT Tone: "+ex.toString());
    }
    ht.put(NOISE, getNoise(noise, NOISE_DEF[2]));
    // Only after this put can getTones, get and init find the built-in tones.
    tonetable.put(WavAudioFormat.PCM_LINEAR16, ht);

    //definition
    tonedefs.put(BEEP, BEEP_DEF);
    tonedefs.put(ROGER, ROGER_DEF);
    tonedefs.put(CONFIRM, CONFM_DEF);
    tonedefs.put(CONFERENCE, CONF_DEF);
    tonedefs.put(HOLD, HOLD_DEF);
    tonedefs.put(DIAL, DIAL_DEF);
    tonedefs.put(RINGBACK, BACK1_DEF);
    tonedefs.put(RINGBACK2, BACK2_DEF);
    tonedefs.put(PROGRESS, BACK3_DEF);
    tonedefs.put(PROGRESS2, BACK4_DEF);
    tonedefs.put(BUSY, BUSY_DEF);
    // Reorder timing comes from RRDER_DEF, not the REORD_DEF used for its audio, so
    // getTime(REORDER) reports 500 ms.
    tonedefs.put(REORDER, RRDER_DEF);
    tonedefs.put(CALLWAIT, CWAIT_DEF);
    tonedefs.put(DND, DND_DEF);
    tonedefs.put(FAX_RX, CED_DEF);
    tonedefs.put(FAX_TX, CNG_DEF);
    tonedefs.put(SIT, SIT3_DEF);
  }

  /**
   * convert the builtin tones to each given format
   */
  public static void init(Vector codecs) {

    // Reads the PCM table as it stands at this call, so tones added later through setTones are not
    // carried into codecs already converted; call setTones first to include them.
    Hashtable basech = getTones();
    Enumeration en = codecs.elements();
    while(en.hasMoreElements()) {
      WavAudioFormat codec = (WavAudioFormat)en.nextElement();

      Hashtable ht = new Hashtable();
      Enumeration keys = basech.keys();
      while(keys.hasMoreElements()) {
        String name = (String)keys.nextElement();
        try {
          // A null conversion or a thrown error leaves only that tone absent for the codec; the
          // other tones are still converted.
          byte[] conv = AudioConverter.convert((byte[])basech.get(name), WavAudioFormat.PCM_LINEAR16, codec);
          if(conv!=null) {
            ht.put(name, conv);
          }
        }catch(Exception ex) {
          ResourceStore.error("TGEN", ex);
        }
      }

      // A later init with the same codec replaces its whole table.
      tonetable.put(codec, ht);
    }
  }

  /**
   * get all PCMS16LE tones
   */
  public static Hashtable getTones() {
    return (Hashtable)tonetable.get(WavAudioFormat.PCM_LINEAR16);
  }

  /**
   * Returns null for a format never passed to init.
   */
  public static Hashtable getTones(WavAudioFormat format) {
    return (Hashtable)tonetable.get(format);
  }

  public static int[] getDef(String tone) {
    return (int[])tonedefs.get(tone);
  }

  /**
   * Looks only in the PCM_LINEAR16 table and returns null for an unknown name.
   */
  public static byte[] get(String tone) {
    return (byte[])getTones().get(tone);
  }

  public static byte[] get(String tone, WavAudioFormat format) {

    Hashtable ht = getTones(format);
    if(ht==null) return null;

    return (byte[])(ht.get(tone));
  }

  /**
   * Each list element is a Map with a "tone" name and a "def" list of Integer values; elements
   * without "def" are skipped. The result is stored only in the PCM table, not in the timing table
   * or any converted codec table.
   */
  public static void setTones(List list) {

    for(int i=0;i<list.size();i++) {
      Map map = (Map)list.get(i);
      String tone = (String)map.get("tone");
      List<Integer> def_list = (List<Integer>)map.get("def");
      if(def_list!=null) {
        int size = def_list.size();
        int[] def = new int[size];
        for(int ii=0;ii<size;ii++) {
          // A null element fails on unboxing and a non-Integer element fails the cast, ending the
          // whole call with tones already processed kept.
          def[ii] = def_list.get(ii);
        }

        Hashtable tones = (Hashtable)tonetable.get(WavAudioFormat.PCM_LINEAR16);
        tones.put(tone, generate2(def));
      }
    }

  }

  /**
   * Returns on time plus off time in ms, or 0 for a name without a definition; for SIT this is 380
   * + 1000 = 1380, taken from SIT3_DEF alone.
   */
  public static int getTime(String tone) {
    int[] def = (int[])tonedefs.get(tone);
    return (def!=null) ? def[2]+def[3] : 0;
  }

  public static int getOnTime(String tone) {
    int[] def = (int[])tonedefs.get(tone);
    return (def!=null) ? def[2] : 0;
  }

  public static int getOffTime(String tone) {
    int[] def = (int[])tonedefs.get(tone);
    return (def!=null) ? def[3] : 0;
  }

  //concat bytearray
  private static byte[] concat(Vector parts) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for(int i=0;i<parts.size();i++) {
      byte[] part = (byte[])parts.elementAt(i);
      out.write(part);
    }

    return out.toByteArray();
  }

  /**
   * Each sample is written as a zero low byte followed by the sine value as the high byte, so
   * amplitude 64 gives a peak of 64 * 256 per sine.
   */
  private static byte[] generate(int[] def) {

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    double freq1 = 0.0;
    double freq2 = 0.0;

    // samples per period
    freq1 = (double)(rate/def[0]);
    if(def[1]!=0) freq2 = (double)(rate/def[1]);

    // On time in samples: 100 ms gives 800.
    int samples1 = (int)(def[2]*rate/1000.0f);

    // With repeat above 1, the on time is cut into 2n-1 equal slices that alternate tone and
    // silence, starting and ending with tone; repeat 0 or 1 gives one continuous burst.
    int on_samples = (def[4]>1) ? samples1/(def[4]*2-1) : samples1;
    boolean on=true;
    int curref=0;
    byte wave=0;
    int amp = (def.length>5) ? def[5] : amplitude;

    for(int i=0;i<samples1;i++) {

      if(on) {
        if(freq2!=0) {
          // Each sine keeps its own period and the two are summed sample by sample to form the
          // dual tone.
          double f = (Math.sin(2*Math.PI*((double)i/freq1))+Math.sin(2*Math.PI*((double)i/freq2)));
          wave = (byte)(f*amp);
        }
        else  {
          double f = Math.sin(2*Math.PI*((double)i/freq1));
          wave = (byte)(f*amp);
        }
      }
      else
        wave=0;

      // Flips between tone and silence at each slice boundary; a leftover sample from the integer
      // division, such as the 4000th in the 1333-sample case, falls after the last flip and is
      // silent.
      if(++curref==on_samples) {
        on=!on;
        curref=0;
      }

      out.write(0);
      out.write(wave);
    }

    //silent
    int off_samples2 = (int)(def[3]*rate/500.0f);
    byte w=0;
    for(int ii=0;ii<off_samples2;ii++) {
      out.write(w);
    }

    return out.toByteArray();
  }

  /**
   * Unlike generate, reads every value from index 2 on as a duration, with even indices tone and
   * odd indices silence, ignores repeat and amplitude fields, and restarts the sine phase at each
   * tone segment; {425,0,1000,4000} gives 8000 tone samples then 32000 silent ones.
   */
  private static byte[] generate2(int[] def) {

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    double freq1 = 0.0;
    double freq2 = 0.0;

    freq1 = (double)(rate/def[0]);
    if(def[1]!=0) freq2 = (double)(rate/def[1]);

    //on/off durations alternate from index 2
    for(int duration=2;duration<def.length;duration++) {
      // Each duration in ms becomes a sample count, written as two bytes per sample as in
      // generate.
      int samples = (int)(def[duration]*rate/1000.0f);

      boolean on = (duration%2==0);
      byte wave=0;

      for(int i=0;i<samples;i++) {

        if(on) {
          if(freq2!=0) {
            double f = (Math.sin(2*Math.PI*((double)i/freq1))+Math.sin(2*Math.PI*((double)i/freq2)));
            wave = (byte)(f*amplitude);
          }
          else
            wave = (byte)((Math.sin(2*Math.PI*((double)i/freq1)))*amplitude);
        }
        else
          wave=0;

        out.write(0);
        out.write(wave);
      }

    }

    return out.toByteArray();
  }

  /**
   * msec*rate/500 is a byte count, so 10000 ms gives 160000 bytes, and the loop fills one
   * little-endian sample of two bytes per step.
   */
  private static byte[] getNoise(double noise, int msec) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Random random = new Random();
    int samples = (int)(msec*rate/500.0f);
    int wave=0;
    byte[] noises = new byte[samples];

    for(int i=0;i<samples;i+=2) {
      double d = random.nextDouble();
      // Centres the random value on zero: with noise 64 each sample lies between -32 and 32, so
      // the high byte is 0 or -1 from sign extension.
      wave = (int)(Math.round(d*noise) - (noise/2.0));

      noises[i]=(byte)wave;
      noises[i+1]=(byte)(wave>>8);
    }

    return noises;
  }

  /**
   * Writes a PCM_LINEAR16 WAV header sized to data.length followed by the raw bytes, replacing any
   * existing file; failures are logged under TGEN, not thrown.
   */
  public static void toWavFile(String name, byte[] data) {

    try {
      FileOutputStream out = null;
      File f = new File(name);
      f.delete();
      wavFormatHeader header = new wavFormatHeader(WavAudioFormat.PCM_LINEAR16);

      out = new FileOutputStream(name);
      header.setDataLength(data.length);
      out.write(header.toByteArray());
      out.write(data);
      out.close();
    }catch(Exception ex) {
      ResourceStore.error("TGEN", ex);
    }
  }

  /**
   * Writes each PCM tone to ./tones/<name>.wav; the directory must already exist, and names with
   * spaces such as Dial Tone are used as file names as they stand.
   */
  public static void makeFiles() {
    Hashtable ht = getTones();

    Enumeration en = ht.keys();
    while(en.hasMoreElements()) {
      String name = (String)en.nextElement();
      byte[] data = (byte[])ht.get(name);

      toWavFile("./tones/"+name+".wav", data);
    }
  }

}
