package com.smile.telephony;

/**
 * Resource is an object that represents a piece of hardware equipment or communication interconnection in software
 * space.<br>
 * Resource is characterized by name, state, type and interface to route service and seize/release methods.
 * Seize and release allow synchronization of access to the resources.
 */
public interface Resource {
   /**
    * PORT Resource type
    */
   int PORT = 0x01;

   /**
    * VOICE Resource type
    */
   int VOICE = 0x02;

   /**
    * FAX Resause type
    */
   int FAX = 0x04;

   /**
    * MSI Resource type
    */
   int MSI = 0x10;

   /**
    * CONF Resource type
    */
   int CONF = 0x20;

   /**
    * IPM Resource type
    */
   int IPM = 0x40;

   /**
    * BRI Resource type
    */
   int BRI = 0x80;

   /**
    * ASR Resource type
    */
   int ASR = 0x200;

   /**
    * TTS Resource type
    */
   int TTS = 0x100;

   /**
    * DSP Resource type
    */
   int DSP = 0x800;

   /**
    * TGEN Resource type
    */
   int TGEN = 0x1000;

   /**
    * VREC Resource type
    */
   int VREC = 0x2000;

   /**
    * State free
    */
   int STATE_IDLE = 0;

   /**
    * State busy
    */
   int STATE_BUSY = 1;

    /**
     * Method return RouteSocket interface to manage the resource.
     * @return RouteSocket of the resource
     */
    RouteSocket getRouteSocket();

    /**
     * Method return the type of the resource.
     * @return int the resource type.
     */
    int getType();

    /**
     * Method returns a resource internal or external name.
     * @return String the resource name.
     */
    String getName();

    /**
     * Method seizes the resource vs other attempts for seizure.
     * @return boolean true if successful.
     */
    boolean seize();

    /**
     * Method releases the resource.
     */
    void release();

    /**
     * Method returns the state of resource.
     * @return int the resource state.
     */
    int getState();


    /**
     * Method returns the error message of resource.
     * @return String fail reason.
     */
    String getErrorMessage();
}
