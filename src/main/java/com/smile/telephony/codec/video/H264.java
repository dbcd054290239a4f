/*
 * Holds H.264 encoder settings as named string parameters through the inherited setParam, plus
 * static lookup tables keyed by an H.264 level_idc or a "WxH" format string. The constructor
 * writes a baseline, low-latency default set. Each typed setter then turns one value into text
 * under its own key, for example setPreset under "preset" and setImplCodec under "impl". The
 * static helpers cover the level tables: getMaxBitrate reads "profile-level-id" and
 * "max-recv-level" from a VideoCapability and passes the level to getMaxBr, while
 * getSupportedFormats walks VideoCapability.FORMATS downward from the index that
 * getMaxFormatIndex(int) picks.
 */
package com.smile.telephony.codec.video;

import com.smile.telephony.video.VideoCapability;

import java.util.Vector;

public class H264 extends Codec {
    static final int IntelH264_QUALITY_AUTO = 0;
    static final int IntelH264_QUALITY_BALANCED = 4;
    static final int IntelH264_QUALITY_BEST_QUALITY = 1;
    static final int IntelH264_QUALITY_BEST_SPEED = 7;

    /**
     * Setters store each enum constant through toString(), which is the constant's name, so the
     * names here are the exact text written; setImplCodec(hardware), for example, writes
     * "hardware" under "impl".
     */
    public enum codecImpl {
        auto,
        hardware,
        software

    }

    public enum x264directpred {
        none,
        spatial,
        temporal,
        auto

    }

    public enum x264BPyramid {
        none,
        strict,
        normal

    }

    public enum x264WeightPredMethod {
        none,
        simple,
        smart

    }

    public enum x264aqmode {
        none,
        variance,
        autovariance

    }

    public enum x264tune {
        film,
        animation,
        grain,
        stillimage,
        psnr,
        ssim,
        fastdecode,
        zerolatency

    }

    public enum x264Preset {
        ultrafast,
        superfast,
        veryfast,
        faster,
        fast,
        medium,
        slow,
        slower,
        veryslow,
        placebo

    }

    /**
     * setProfile writes these names verbatim, so the default profile is stored as "h264_baseline"
     * and the result of constraint handling as "h264_constrained".
     */
    public enum x264Profile {
        h264_baseline,
        h264_constrained,
        h264_main,
        h264_extended,
        h264_high,
        h264_high_10,
        h264_high_10_intra,
        h264_high_422,
        h264_high_422_intra,
        h264_high_444,
        h264_high_444_intra,
        h264_high_444_predictive,
        h264_cavlc_444

    }

    /**
     * Starts from profile_idc 128 and level_idc 30 and lets each parameter that is present and
     * parses as hex replace both values. Bits 8–15 become profile_idc and the low byte becomes
     * level_idc. Example: "42e01f" gives pid 0x42E01F, profile_idc 0xE0 (224) and level_idc 0x1F
     * (31). Bit 0x10 of 224 is clear and the level is not 9, so the result is getMaxBr(31) =
     * 14000000. The casts throw ClassCastException if getParameter returns something other than a
     * String.
     */
    public static int getMaxBitrate(VideoCapability vcodec) {
        int profile_idc = 128;
        int level_idc = 30;
        
        String pids = (String)vcodec.getParameter("profile-level-id");
        if (pids != null) {
            try {
                int pid = Integer.parseInt(pids, 16);
                profile_idc = (pid >> 8) & 0xFF; 
                level_idc = pid & 0xFF; 
            } catch (NumberFormatException ex) {
            }
        }
             
        // Applied after profile-level-id, so a parseable max-recv-level replaces both values taken
        // from it. An unparseable value is swallowed and leaves the earlier values in place.
        String recv_level = (String)vcodec.getParameter("max-recv-level");
        if (recv_level != null) {
            try {
                int pid = Integer.parseInt(recv_level, 16);
                profile_idc = (pid >> 8) & 0xFF; 
                level_idc = pid & 0xFF; 
            } catch (NumberFormatException ex) {
            }
        }     
        
        // Rewrites level 11 (bit 0x10 of profile_idc set) or level 9 (bit clear) to 27, which
        // getMaxBr maps through its ">= 21" branch to 4000000.
        if (((profile_idc & 0x10) != 0 && level_idc == 11) ||
            ((profile_idc & 0x10) == 0 && level_idc == 9))
            level_idc = 27;
        
        return getMaxBr(level_idc);
    }
    
    // Maximum frame rate of the format at the given level, 0 if not supported
    public static int getMaxFr(String format, int level_idc) {
        if (format.equals("128x96") || format.equals("96x128")) {
            if (level_idc <= 10) return 30;
            else if (level_idc == 11) return 62;
            else if (level_idc == 12) return 125;
            else return 172;
        } else if (format.equals("160x90") || format.equals("90x160")) {
            if (level_idc <= 10) return 25;
            else if (level_idc == 11) return 62;
            else if (level_idc == 12) return 125;
            else return 172;
        } else if (format.equals("160x120") || format.equals("120x160")) {
            if (level_idc <= 10) return 20;
            else if (level_idc == 11) return 62;
            else if (level_idc == 12) return 125;
            else return 172;
        } else if (format.equals("176x144") || format.equals("144x176")) {
            if (level_idc <= 10) return 15;
            else if (level_idc == 11) return 30;
            else if (level_idc == 12) return 60;
            else if (level_idc <= 20) return 120;
            else return 172;
        } else if (format.equals("192x144") || format.equals("144x192")) {
            if (level_idc <= 10) return 15;
            else if (level_idc == 11) return 30;
            else if (level_idc == 12) return 60;
            else if (level_idc <= 20) return 120;
            else return 172;
        } else if (format.equals("320x180") || format.equals("180x320")) {
            if (level_idc <= 10) return 0;
            else if (level_idc == 11) return 15;
            else if (level_idc == 12) return 30;
            else if (level_idc <= 20) return 39;
            else if (level_idc == 21) return 66;
            else if (level_idc == 22) return 67;
            else if (level_idc == 30) return 135;
            else return 172;
        } else if (format.equals("320x240") || format.equals("240x320")) {
            if (level_idc <= 10) return 0;
            else if (level_idc == 11) return 10;
            else if (level_idc == 12) return 20;
            else if (level_idc <= 20) return 39;
            else if (level_idc == 21) return 66;
            else if (level_idc == 22) return 67;
            else if (level_idc == 30) return 135;
            else return 172;
        } else if (format.equals("352x240") || format.equals("240x352")) {
            if (level_idc <= 10) return 0;
            else if (level_idc == 11) return 9;
            else if (level_idc == 12) return 18;
            else if (level_idc <= 20) return 36;
            else if (level_idc == 21) return 60;
            else if (level_idc == 22) return 61;
            else if (level_idc == 30) return 122;
            else return 172;
        } else if (format.equals("352x288") || format.equals("288x352")) {
            if (level_idc <= 10) return 0;
            else if (level_idc == 11) return 7;
            else if (level_idc == 12) return 15;
            else if (level_idc <= 20) return 30;
            else if (level_idc == 21) return 50;
            else if (level_idc == 22) return 51;
            else if (level_idc == 30) return 102;
            else return 172;
        } else if (format.equals("384x288") || format.equals("288x384")) {
            if (level_idc <= 10) return 0;
            else if (level_idc == 11) return 7;
            else if (level_idc == 12) return 15;
            else if (level_idc <= 20) return 30;
            else if (level_idc == 21) return 50;
            else if (level_idc == 22) return 51;
            else if (level_idc == 30) return 102;
            else return 172;
        } else if (format.equals("352x480")) {
            // Unlike most entries, this one and "352x576" match only the width-first string, so
            // "480x352" returns 0 here.
            if (level_idc <= 20) return 0;
            else if (level_idc <= 22) return 30;
            else if (level_idc == 30) return 61;
            else if (level_idc == 31) return 163;
            else return 172;
        } else if (format.equals("352x576")) {
            if (level_idc <= 20) return 0;
            else if (level_idc <= 22) return 25;
            else if (level_idc == 30) return 51;
            else if (level_idc == 31) return 136;
            else return 172;
        } else if (format.equals("640x360") || format.equals("360x640")) {
            if (level_idc <= 21) return 0;
            else if (level_idc == 22) return 16;
            else if (level_idc == 30) return 33;
            else if (level_idc == 31) return 90;
            else return 172;
        } else if (format.equals("640x480") || format.equals("480x640")) {
            if (level_idc <= 21) return 0;
            else if (level_idc == 22) return 16;
            else if (level_idc == 30) return 33;
            else if (level_idc == 31) return 90;
            else return 172;
        } else if (format.equals("704x480") || format.equals("480x704")) {
            if (level_idc <= 21) return 0;
            else if (level_idc == 22) return 15;
            else if (level_idc == 30) return 30;
            else if (level_idc == 31) return 81;
            else if (level_idc == 32) return 163;
            else return 172;
        } else if (format.equals("720x480") || format.equals("480x720")) {
            if (level_idc <= 21) return 0;
            else if (level_idc == 22) return 15;
            else if (level_idc == 30) return 30;
            else if (level_idc == 31) return 80;
            else if (level_idc == 32) return 160;
            else return 172;
        } else if (format.equals("704x576") || format.equals("576x704")) {
            if (level_idc <= 21) return 0;
            else if (level_idc == 22) return 12;
            else if (level_idc == 30) return 25;
            else if (level_idc == 31) return 68;
            else if (level_idc == 32) return 136;
            else if (level_idc <= 41) return 155;
            else return 172;
        } else if (format.equals("720x576") || format.equals("576x720")) {
            if (level_idc <= 21) return 0;
            else if (level_idc == 22) return 12;
            else if (level_idc == 30) return 25;
            else if (level_idc == 31) return 66;
            else if (level_idc == 32) return 133;
            else if (level_idc <= 41) return 151;
            else return 172;
        } else if (format.equals("800x600") || format.equals("600x800")) {
            if (level_idc <= 30) return 0;
            else if (level_idc == 31) return 56;
            else if (level_idc == 32) return 113;
            else if (level_idc <= 41) return 129;
            else return 172;
        } else if (format.equals("1024x768") || format.equals("768x1024")) {
            if (level_idc <= 30) return 0;
            else if (level_idc == 31) return 35;
            else if (level_idc == 32) return 70;
            else if (level_idc <= 41) return 80;
            else return 172;
        } else if (format.equals("1280x720") || format.equals("720x1280")) {
            if (level_idc <= 30) return 0;
            else if (level_idc == 31) return 30;
            else if (level_idc == 32) return 60;
            else if (level_idc <= 41) return 68;
            else if (level_idc == 42) return 145;
            else if (level_idc == 50) return 163;
            else return 172;
        } else if (format.equals("1280x960") || format.equals("960x1280")) {
            if (level_idc <= 31) return 0;
            else if (level_idc == 32) return 45;
            else if (level_idc <= 41) return 51;
            else if (level_idc == 42) return 108;
            else if (level_idc == 50) return 122;
            else return 172;
        } else if (format.equals("1280x1024") || format.equals("1024x1280")) {
            if (level_idc <= 31) return 0;
            else if (level_idc == 32) return 42;
            else if (level_idc <= 41) return 48;
            else if (level_idc == 42) return 102;
            else if (level_idc == 50) return 115;
            else return 172;
        } else if (format.equals("1408x960") || format.equals("960x1408")) {
            if (level_idc <= 32) return 0;
            else if (level_idc <= 41) return 46;
            else if (level_idc == 42) return 98;
            else if (level_idc == 50) return 111;
            else return 172;
        } else if (format.equals("1408x1152") || format.equals("1152x1408")) {
            if (level_idc <= 32) return 0;
            else if (level_idc <= 41) return 38;
            else if (level_idc == 42) return 82;
            else if (level_idc == 50) return 93;
            else return 155;
        } else if (format.equals("1600x1200") || format.equals("1200x1600")) {
            if (level_idc <= 32) return 0;
            else if (level_idc <= 41) return 32;
            else if (level_idc == 42) return 69;
            else if (level_idc == 50) return 78;
            else return 131;
        } else if (format.equals("1920x1080") || format.equals("1080x1920")) {
            if (level_idc <= 32) return 0;
            else if (level_idc <= 41) return 30;
            else if (level_idc == 42) return 64;
            else if (level_idc == 50) return 72;
            else return 120;
        } else
            return 0;
    }
    
    /**
     * Returns bits per second for the same "WxH" strings, accepting both orientations for most
     * entries. "640x480" gives 576000 and "1920x1080" gives 6500000. Any string not listed,
     * including an unexpected case or spacing, gets the default.
     */
    public static int getSuggestedBitrate(String format) {
        if (format.equals("128x96") ||
            format.equals("96x128"))
            return 48000;
        else if (format.equals("160x90") ||
            format.equals("90x160") ||
            format.equals("160x120") ||
			format.equals("120x160"))
			return 64000;
        else if (format.equals("176x144") ||
                 format.equals("144x176"))
			return 96000;
        else if (format.equals("192x144") ||
                 format.equals("144x192"))
			return 128000;		
        else if (format.equals("320x180") ||
			format.equals("180x320") ||
			format.equals("320x240") ||
			format.equals("240x320") ||
			format.equals("352x240") ||
			format.equals("240x352"))
            return 256000;
        else if (format.equals("352x288") ||
                 format.equals("288x352"))
			return 320000;
        else if (format.equals("384x288") ||
                format.equals("288x384"))
            return 384000;
        else if (format.equals("352x480") ||
			format.equals("480x352") ||
			format.equals("352x576") ||
			format.equals("576x352") ||
            format.equals("640x360") ||
            format.equals("360x640"))
            return 512000;
        else if (format.equals("640x480") ||
			format.equals("480x640"))
            return 576000;
        else if (format.equals("704x480") ||
            format.equals("480x704") ||
            format.equals("720x480") ||
            format.equals("480x720"))
            return 640000;
        else if (format.equals("704x576") ||
			format.equals("576x704") ||
			format.equals("720x576") ||
			format.equals("576x720"))
            return 768000;
       else if (format.equals("800x600") ||
			format.equals("600x800"))
            return 1024000;
       else if (format.equals("1024x768") ||
    		   format.equals("768x1024"))
           return 2048000;
       else if (format.equals("1280x720") ||
    		   format.equals("720x1280"))
           return 2804000;
       else if (format.equals("1280x960") ||
    		   format.equals("960x1280") ||
    		   format.equals("1280x1024") ||
    		   format.equals("1024x1280"))
           return 3072000;
       else if (format.equals("1408x960") ||
    		   format.equals("960x1408"))
           return 3328000;
       else if (format.equals("1408x1152") ||
    		   format.equals("1152x1408"))
           return 3584000;
       else if (format.equals("1600x1200") ||
    		   format.equals("1200x1600"))
           return 4500000;
       else if (format.equals("1920x1080") ||
    		   format.equals("1080x1920"))
           return 6500000;
       else
            //Default value
            return 1024000;        
    }
    
    /**
     * Maps available bandwidth in bits per second to the highest usable FORMATS index, with
     * inclusive bounds: 300000 gives 13 and exactly 512000 still gives 13. Anything above 4096000
     * keeps the last index of FORMATS. Callers must pass a double to reach this overload, because
     * an int argument selects getMaxFormatIndex(int), which treats the value as a level.
     */
    public static int getMaxFormatIndex(double dbw){
    	int max = VideoCapability.FORMATS.length - 1;
    	if (dbw <= 128000)
			max = 4;
		else if (dbw <= 256000)
			max = 9;
		else if (dbw <= 512000)
			max = 13;
		else if (dbw <= 1024000)
			max = 18;
		else if (dbw <= 2048000)
			max = 20;
		else if (dbw <= 4096000)
			max = 26;
		
		return max;
    }
    
    /**
     * Resolves to the int overload, so level_idc is treated as a level, not as a bandwidth. The
     * raw Vector is filled from FORMATS[idx] down to FORMATS[0], so the first element has the
     * largest index. Level 21 gives idx 11 and 12 entries. FORMATS needs more entries than the
     * fixed index chosen, up to 23, or the first add throws ArrayIndexOutOfBoundsException.
     */
    public static Vector getSupportedFormats(int level_idc) {
    	Vector avail = new Vector();
    	//get max format index
    	int idx = getMaxFormatIndex(level_idc);
    	while (idx >= 0) {
    		avail.add(VideoCapability.FORMATS[idx]);
    		idx--;
    	}
    	return avail;
    }
    
    /**
     * Thresholds are checked in order, so level 13 lands in the <=20 branch (idx 9) and level 22
     * in the <=30 branch (idx 17). Levels above 32 keep the last index of FORMATS.
     */
    public static int getMaxFormatIndex(int level_idc) {
    	int idx = VideoCapability.FORMATS.length - 1;
    	if (level_idc <= 10)
    		idx = 4;
    	else if (level_idc <= 12)
    		idx = 6;
    	else if (level_idc <= 20)
    		idx = 9;
    	else if (level_idc == 21)
    		idx = 11;
    	else if (level_idc <= 30)
    		idx = 17;
    	else if (level_idc == 31)
    		idx = 20;
    	else if (level_idc == 32)
    		idx = 22;
    	
		return idx;
    }


	/**
	 * Bit flags OR-ed together for setPartitions; all five together make 0x1F (31). They are
	 * instance fields, not static, so building a mask needs an H264 object.
	 */
	public final int p8x8 = 0x01;
	public final int p4x4 = 0x02;
	public final int b8x8 = 0x04;
	public final int i8x8 = 0x08;
	public final int i4x4 = 0x10;




	/**
	 * Baseline profile, the veryfast preset, zerolatency tuning, 2 threads and subq 7 form the
	 * starting point. Every key set here can be rewritten afterwards by the matching setter. The
	 * profile call resolves to setProfile(x264Profile), not the int overload. The slice size of
	 * 1200 and "impl" = "software" are written last and can be changed with setSliceMaxSize and
	 * setImplCodec.
	 */
	public H264()
    {
		//Set codec name
        setParam("codec", "h264");
		
		//set base profile
		setProfile(x264Profile.h264_baseline);
		
		//Fast enoding
		setParam("preset", "veryfast");
		
		//Zero latency encoding
		setParam("tune", "zerolatency");
                
                //Two threads
                setParam("threads", "2");
		
		//Subpixel refinement level
		setParam("subq", "7");
	
		// GOP size		
		setGOPlength(30);
			
		// Smooth rate control function
		setQcomp(0.6);
		// Quantizer range
        setQmin(10);
        setQmax(51);
        setQdiff(4);
        
        //Set max size for fragmentation
		setSliceMaxSize(1200);

        // software implementation
        setParam("impl", "software");
        }
    	
    
    /**
     * Maps a numeric profile_idc and its constraint byte to a named profile. Baseline becomes
     * constrained when bit 0x40 is set, Main when bit 0x80 is set, and Extended only when both
     * bits (0xC0) are set. Example: profile 66 with constraint byte 0xE0 has 0x40 set, so
     * "h264_constrained" is stored. Any other profile_idc, such as 110, matches no case and leaves
     * the previous "profile" value unchanged.
     */
    public void setProfile(int profile_idc, int constraint_set)
    {
    	switch (profile_idc)
    	{
    	case 66: //BASELINE
    		if ((constraint_set & 0x40)!=0)
    				setProfile(x264Profile.h264_constrained);
    		else	setProfile(x264Profile.h264_baseline);
    			break;
    	case 77: //MAIN
    		if ((constraint_set & 0x80)!=0)
    				setProfile(x264Profile.h264_constrained);
    		else	setProfile(x264Profile.h264_main);
    			break;
    	case 88: //EXTENDED
    		if ((constraint_set & 0xC0)==0xC0)
    				setProfile(x264Profile.h264_constrained);
    		else	setProfile(x264Profile.h264_extended);
    			break;
    	case 100: //HIGH
    			setProfile(x264Profile.h264_high);
    			break;
    	}
    }
    
    public void setMaxBFrames(int frames)
    {
    	// Stored as decimal text; a value of 0 gives "0".
    	setParam("max_b_frames", Integer.toString(frames));
    }
    public void setBQfactor(double qfactor)
    {
    	// Double.toString yields text such as "1.3", or "1.0" for a whole number.
    	setParam("b_qfactor", Double.toString(qfactor));
    }
    
    public void setBQoffset(double qoffset)
    {
    	setParam("b_qoffset", Double.toString(qoffset));
    }

	public void setProfile(x264Profile profile)
	{
		// Overwrites the profile chosen in the constructor or by setProfile(int, int).
		setParam("profile", profile.toString());
	}

	public void setPreset(x264Preset preset)
	{
		setParam("preset", preset.toString());
	}

	public void setTune(x264tune tune)
	{
		setParam("tune", tune.toString());
	}

	public void setLevel(int level)
	{
		// The level is written as a plain decimal such as "31", not in the hex form parsed by
		// getMaxBitrate.
		setParam("level", Integer.toString(level));
	}

	public void setCabac(boolean cabac)
	{
		// Every boolean setter in this class uses this encoding, true as "1" and false as "0".
		setParam("cabac", cabac ? "1" : "0");
	}

	public void setCRF(float crf)
	{
		// Float.toString writes 23f as "23.0", so the stored text always has a decimal point.
		setParam("crf", Float.toString(crf));
	}

	public void setCRFmax(float crfmax)
	{
		setParam("crf_max", Float.toString(crfmax));
	}

	public void setQP(int qp)
	{
		setParam("qp", Integer.toString(qp));
	}

	public void setAQMode(x264aqmode aqmode)
	{
		// Writes the enum name, for example "autovariance", under the hyphenated key "aq-mode".
		setParam("aq-mode", aqmode.toString());
	}

	public void setAQStrength(float aqstrength)
	{
		setParam("aq-strength", Float.toString(aqstrength));
	}

	public void setPsy(boolean psy)
	{
		setParam("psy", psy ? "1" : "0");
	}

	public void setPsyRD(float psyrd,float psytrellis)
	{
		// Joins both values with a colon into one parameter; (1.0f, 0.15f) gives "1.0:0.15".
		setParam("psy-rd", Float.toString(psyrd) + ":" + Float.toString(psytrellis));
	}

	public void setRCLookahead(int lookahead)
	{
		setParam("rc-lookahead", Integer.toString(lookahead));
	}

	public void setWeightb(boolean weightb)
	{
		setParam("weightb", weightb ? "1" : "0");
	}

	public void setWeightp(x264WeightPredMethod method)
	{
		// Takes an enum, not a boolean, so the stored value is "none", "simple" or "smart" rather
		// than "1" or "0".
		setParam("weightp", method.toString());
	}

	public void setIntraRefresh(boolean intra)
	{
		setParam("intra-refresh", intra ? "1" : "0");
	}

	public void setBBias(int bias)
	{
		setParam("b-bias", Integer.toString(bias));
	}

	public void setBPyramid(x264BPyramid pyramid)
	{
		setParam("b-pyramid", pyramid.toString());
	}

	public void setMixedRefs(boolean mixedrefs)
	{
		setParam("mixed-refs", mixedrefs ? "1" : "0");
	}

	public void set8x8dct(boolean dct)
	{
		setParam("8x8dct", dct ? "1" : "0");
	}

	public void setFastPSkip(boolean pskip)
	{
		setParam("fast-pskip", pskip ? "1" : "0");
	}
	public void setAud(boolean aud)
	{
		setParam("aud", aud ? "1" : "0");
	}

	public void setMBTree(boolean mbtree)
	{
		setParam("mbtree", mbtree ? "1" : "0");
	}

	public void setDeblock(float deblock1, float deblock2)
	{
		// Joins both values with a colon the same way as setPsyRD; (-1f, -1f) gives "-1.0:-1.0".
		setParam("deblock", Float.toString(deblock1) + ":" + Float.toString(deblock2));
	}

	public void setCPLXBlur(float cplxblur)
	{
		setParam("cplxblur", Float.toString(cplxblur));
	}

	public void setPartitions(int partitions)
	{
		// Zero maps to "none", and any value above 0x1F maps to "all". Otherwise each set bit
		// appends its name followed by a comma, in the fixed order p8x8, p4x4, b8x8, i8x8, i4x4.
		// Example: p8x8 | i4x4 (0x11) gives "p8x8,i4x4," with a trailing comma. Exactly 0x1F lists
		// all five names instead of giving "all". A negative mask such as -1 passes both tests and
		// also lists all five.
		String param="";

		if (partitions == 0) {
			param = "none";
		} else if (partitions > (p8x8 | p4x4 | b8x8 | i8x8 | i4x4)) {
			param = "all";
		} else {			
			if ((partitions & p8x8) != 0) param+="p8x8,";
			if ((partitions & p4x4) != 0) param+="p4x4,";
			if ((partitions & b8x8) != 0) param+="b8x8,";
			if ((partitions & i8x8) != 0) param+="i8x8,";
			if ((partitions & i4x4) != 0) param+="i4x4,";
		}
		setParam("partitions", param);
	}
	
	public void setDirectPred(x264directpred direct)
	{
		setParam("direct-pred", direct.toString());
	}
	
	public void setSliceMaxSize(int size)
    {
    	// The constructor calls this with 1200, so the stored text starts as "1200".
    	setParam("slice-max-size",Integer.toString(size));
    }
        
        
        
        public int getImpl(){
		// Reads the "hardware" parameter, while setImplCodec writes "impl". An empty string
		// returns -1. Any other text must be a decimal integer, or Integer.parseInt throws
		// NumberFormatException.
		String hard= getParam("hardware");
		if (hard.equals(""))
		 return -1;
		return Integer.parseInt(hard);
            
	}
        
        public void setQuality(int quality)
    	{
       setParam("quality", Integer.toString(quality));
       
    }
    	
    	
        public void setImplCodec(codecImpl  impl)
        {
            
            // Replaces the "software" value written by the constructor.
            setParam("impl", impl.toString());
        }
        
        public void setMaxBitRate(int maxBitRate)
        {
            // Stored under "maxBR", a key separate from anything getMaxBitrate or getMaxBr
            // compute; callers pass in whatever value they choose.
            setParam("maxBR", Integer.toString(maxBitRate));
        }
        
        public void setQPI(int qp)
        {
            // qpi, qpp and qpb are three keys separate from the single "qp" key written by setQP.
            setParam("qpi", Integer.toString(qp));
        }
        
        public void setQPP(int qp)
        {
            setParam("qpp", Integer.toString(qp));
        }
        
        public void setQPB(int qp)
        {
            setParam("qpb", Integer.toString(qp));
        }
        
        public void setAccuracy(int accuracy)
        {
            setParam("accuracy", Integer.toString(accuracy));
        }
        
        public void setConvergence(int convergence)
        {
            setParam("convergence", Integer.toString(convergence));
        }
        
    /**
     * Levels are tested from the top down. Example: 13 gives 768000, 22 gives 4000000 through ">=
     * 21", and 32 or above gives 20000000. Levels that match no exact branch, such as 9 or any of
     * 14 to 19, fall through to the 64000 default.
     */
    public static int getMaxBr(int level_idc)
    {
    	 // Check level
        if (level_idc >= 32)
            return 20000000;
        else if (level_idc == 31)
            return 14000000;
        else if (level_idc == 30)
            return 10000000;
        else if (level_idc >= 21)
            return 4000000;
        else if (level_idc == 20)
            return 2000000;
        else if (level_idc == 13)
            return 768000;
        else if (level_idc == 12)
            return 384000;
        else if (level_idc == 11)
            return 192000;
        else if (level_idc == 10)
            return 128000;
        else
            return 64000;        
    }
    
    /**
     * The ranges mirror getMaxBr. Example: 30 gives 1620 through ">= 22", and 41 gives 8192.
     * Levels 33 to 39 also take the ">= 22" branch and give 1620, and level 13 takes ">= 11" and
     * gives 396. Anything below 11 gives 99.
     */
    public static int getMaxFbs(int level_idc)
    {
        // Check level
        if (level_idc >= 40)
            return 8192;
        else if (level_idc == 32)
            return 5120;
        else if (level_idc == 31)
            return 3600;
        else if (level_idc >= 22)
            return 1620;
        else if (level_idc == 21)
            return 792;
        else if (level_idc >= 11)
            return 396;
        else
            return 99;
    }

    /**
     * Returns a fixed string, whatever profile or parameters have been set.
     */
    public String getDefaultPixelFormat() {
        return "YUV420P";
    }

}
