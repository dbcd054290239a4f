package com.smile.telephony;

/**
 * The ResourceProvider is managing all the resources created from a single board in telepony application.
 * Provider startBoard method is called with a key, parameter pair taken from the application repository.
 * Providers are instantiated by the ResourceBundle constructor.
 * The managed objects are called resources (See {@link Resource}).
 */
public interface ResourceProvider {
   /**
    * Start the application board software defined by the instance from persistent key,param pair.
    * @param key the persistent storage parameters used to start.
    * @param param the persistent layer parameters used to start.
    */
   void startBoard(String key, byte[] param);

   /**
    * Method returns an array of resources managed by the object.
    * @return Resource[] all the managed resources.
    */
   Resource[] getResources();

   /**
    * Method returns device name.
    * @return String the resource manager device name.
    */
   String getDeviceName();
}
