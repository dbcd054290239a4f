/*
 * Tracks how a play ends: one thread blocks in getTermination for up to maxtime while other
 * threads end the play through isMaskValid or terminate, which store a code in result and wake it.
 * The value 32 in result means no termination has been recorded yet. Both sides synchronize on the
 * player's own monitor.
 */
package com.smile.telephony;

/**
 * RTP file player.
 */
public class RTPMediaSocketPlayer {
   /** default maximum time in seconds */
   final static int MAXTIME = 10000;
   /** initial value for result */
   private int result = 32;
   /** digit mask */
   private char[] sig_mask;
   /** maxtime */
   int maxtime;
   /** clear digit buffer */
   boolean clearbuf = true;

   /**
    * Constructs the player with maskCharactrs and maxTime.
    * @param maskCharactrs digits that terminate the play
    * @param maxTime maximum play time in seconds
    */
   public RTPMediaSocketPlayer(char[] maskCharactrs,int maxTime){
      sig_mask = maskCharactrs;
      // Seconds become milliseconds, so 5 gives 5000; zero or a negative value falls back to
      // MAXTIME*1000.
      maxtime = maxTime > 0 ? maxTime*1000 : MAXTIME*1000;
   }

   /**
    * Checks a received digit against the mask.
    * @param digit the entry character
    * @return boolean true if the digit is in the mask
    */
   boolean isMaskValid(char digit){
      /* if control character */
      if(digit == '\u001f' || digit == '\u001e'){
         /* terminate */
         terminate(8192);
         // Either control character ends the play with code 8192 but is not counted as a mask
         // match.
         return false;
      }
      /* if mask exists and digit matches */
      if(sig_mask != null){
         // This is a linear scan where the first match ends the play with code 64, so duplicate
         // mask entries change nothing.
         for(int i = 0; i < sig_mask.length; i++){
            if(digit == sig_mask[i]){
               /* terminate with a control */
               terminate(64);
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Checks whether the digit buffer needs to be cleared.
    * @return boolean
    */
   boolean needClearDigitBuffer(){
      // This is true only while no code-64 or no-argument termination has cleared clearbuf and the
      // mask has at least one digit.
      return clearbuf && sig_mask != null && sig_mask.length > 0;
   }

   /**
    * Method is called from play method and waits for maxtime.
    * @return termination condition of the play.
    */
   synchronized int getTermination(){
      /* if already terminated */
      if(result != 32)
         return result;
      /* will wait here for the maximum time */
      try {
         // There is a single wait with no loop, and interrupts are ignored, so 32 is returned when
         // the wait ends without terminate being called.
         wait(maxtime);
      }catch(InterruptedException ex){
      }
      return result;
   }

   /**
    * Terminates the play.
    */
   synchronized void terminate(){
      // Unlike terminate(int), this does not pause after notifying.
      result = 256;
      clearbuf = false;
      notify();
   }

   /**
    * Terminates with par.
    * @param par termination parameter
    */
   synchronized void terminate(int par){
      result = par;
      // A mask digit (code 64) leaves clearbuf false, while any other code, such as 8192, sets it
      // true.
      clearbuf = (par != 64);
      notify();
      /* allow notified thread to finish play method  */
      try {
         // The timed wait releases the monitor so the woken getTermination can reacquire it and
         // return, which blocks the caller for up to 100 ms.
         wait(100);
       }catch(InterruptedException ex){
       }
   }
}
