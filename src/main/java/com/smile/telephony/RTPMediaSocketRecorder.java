/*
 * Decides when a recording stops, whichever comes first: a silence period with no audio reported,
 * the overall time limit, or a code passed to terminate. One thread blocks in getTermination and
 * re-arms silenceOn before each silence wait. Other threads call setSilenceOff when sound arrives,
 * or isMaskValid or terminate to end the recording. The notified flag lets the waiting loop tell a
 * termination apart from a timeout.
 */
package com.smile.telephony;

/**
 * RTP recorder.
 */
public class RTPMediaSocketRecorder {
   /**
    * default maximum time in seconds
    */
   final static int MAXTIME = 10000;

   /**
    * initial value for result
    */
   private int result = 32;

   /**
    *  signal mask array
    */
   private char[] sig_mask;

   /**
    * maximum silence period
    */
   private int maxsilence;

   /**
    * maximum recording time
    */
   private long stopTime;

   /**
    * This is set true before each silence wait and cleared by setSilenceOff, and it is read after
    * the wait to detect a fully silent period.
    */
   boolean silenceOn;
   /**
    * This is set only by terminate and is never reset.
    */
   boolean notified;

   /**
    * Constructs the recorder with mask, silence interval, max totalrecord time.
    *
    * @param maskCharactrs digits that terminate the recording
    * @param maxSilence    maximum silence lenght before stop recordizng
    * @param maxTime       maximum totalrecord time
    */
   public RTPMediaSocketRecorder(char[] maskCharactrs, int maxSilence, int maxTime) {
      sig_mask = maskCharactrs;
      // The parameter is reused to hold milliseconds, and zero or a negative value gives
      // MAXTIME*1000.
      maxTime = (maxTime > 0 ? maxTime*1000 : MAXTIME*1000);
      maxSilence = (maxSilence > 0 ? maxSilence*1000 : MAXTIME*1000);
      // The silence period is capped at the total time, so a 20 s silence with a 5 s limit gives
      // 5000 ms.
      maxsilence = (maxSilence > maxTime ? maxTime : maxSilence);
      /* set stop time */
      stopTime = System.currentTimeMillis() + maxTime;

   }

   /**
    * Checks a received digit against the mask.
    *
    * @param digit the entry character
    * @return boolean true if the digit is in the mask
    */
   boolean isMaskValid(char digit) {
      /* if control character */
      if (digit == '\u001f' || digit == '\u001e') {
         /* terminate */
         terminate(8192);
         // A control character ends recording with code 8192 but is not reported as a mask match.
         return false;
      }
      /* if mask exists and digit matches */
      if (sig_mask != null) {
         // The first matching digit ends recording with code 64.
         for (int i = 0; i < sig_mask.length; i++) {
            if (digit == sig_mask[i]) {
               /* terminate with a control */
               terminate(64);
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Method is called from record method and waits for maxsilence or maxtime or termination from another thread.
    * Recording ends when a whole silence period passes without setSilenceOff being called, when the maximum time
    * is reached, or when terminate is called.
    *
    * @return termination condition of the record.
    */
   synchronized int getTermination() {
      /* if already terminated */
      if (result != 32)
         return result;
      /* will wait here for the maximum time */
      while (System.currentTimeMillis() < stopTime) {
         // Re-arming silenceOn before every wait means only sound reported during this period
         // keeps recording going.
         silenceOn = true;
         try {
            wait(maxsilence);
            // Termination is checked before silence, so a code passed to terminate wins over code
            // 2.
            if (notified) {
               break;
            }
            /* silence lasted the whole period */
            if (silenceOn) {
               // The stopTime deadline is fixed at construction. For example, with a 3000 ms
               // silence and a deadline 5000 ms away, the second wait starts at about 3 s, so
               // silence can still return 2 at about 6 s.
               return 2;
            }
         } catch (InterruptedException ex) {
            // An interrupt stops waiting and returns result, which is 32 if nothing terminated the
            // recording.
            break;
         }
      }
      // After the deadline passes this is 32 unless terminate ran.
      return result;
   }

   /**
    * Turns off silence detection
    */
   synchronized void setSilenceOff() {
      silenceOn = false;
   }


   /**
    * Terminates with par.
    *
    * @param par termination control code
    */
   synchronized void terminate(int par) {
      result = par;
      /* wake the waiting thread */
      notified = true;
      // Setting notified before notify lets the woken loop break instead of treating the wakeup as
      // silence.
      notify();
      /* allow notified thread to finish record method  */
      try {
         // Waiting releases the monitor so getTermination can return, and the caller pauses for up
         // to 100 ms.
         wait(100);
      } catch (InterruptedException ex) {
      }
   }
}
