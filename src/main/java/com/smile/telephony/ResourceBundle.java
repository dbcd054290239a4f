/*
 * Builds the telephony provider list from the repository: each key of the resource named by the
 * constructor argument is a provider class name. The matching entry holds board key and byte-array
 * pairs that are passed to startBoard. Classes are created reflectively, and any provider that
 * fails to load, cast or start is logged and left out.
 */
package com.smile.telephony;

import com.smile.security.Repository;
import com.smile.security.RepositoryResource;
import com.smile.security.ResourceEntry;

import java.util.Enumeration;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * The ResourceBundle manages all the ResourceProviders for telephony interface.
 * The bundle constructor reads the repository resource for the given key (see {@link com.smile.security.Repository})
 * and creates instances of configured providers.
 */
public class ResourceBundle {
   /**
    * array of ResourceProvider
    */
   private ResourceProvider[] provider = null;
   /**
    * constructs the bundle
    *
    * @param key The key used to retrieve parameters from the application store to create RourcePoviders.
    */
   public ResourceBundle(String key) {
      // The vector only collects providers that started successfully.
      Vector vp = new Vector();
      /* get the resource holding provider classes */
      RepositoryResource ers = Repository.getRepositoryResource(key);
      /* use the enumeration of keys of providers */
      Enumeration enum1 = ers.getKeysEnumeration();
      while(enum1.hasMoreElements()) {
        String provideClassName = (String) enum1.nextElement();
        ResourceEntry re = ers.getResourceEntry(provideClassName);
        appendProvider(provideClassName, re, vp);
      }
      // The array is sized to the successful providers, so it is empty rather than null when none
      // load.
      provider = new ResourceProvider[vp.size()];
      if(provider.length > 0)
        vp.copyInto(provider);
    }

    /**
     * append ResourceProvider to container
     */
    private void appendProvider(String providerClass, ResourceEntry re, Vector vp) {
        try {
            // The class must have an accessible no-argument constructor, and a class that does not
            // implement ResourceProvider fails the cast below.
            Class cls = Class.forName(providerClass);
            ResourceProvider rp = (ResourceProvider)cls.newInstance();
            Enumeration en = re.getKeysEnumeration();
            while(en.hasMoreElements()) {
               String key = (String) en.nextElement();
               // Each entry value must be a byte array, or the cast throws and the whole provider
               // is dropped.
               rp.startBoard(key, (byte[])re.get(key));
            }
            // A provider is added only after every board has started, so a failure partway through
            // discards it even though earlier boards already started.
            vp.addElement(rp);
        } catch(Throwable ex) {
            // Catching Throwable keeps one bad provider from stopping construction of the rest.
            ResourceStore.error(providerClass, ex);
        }
    }

    /**
     * get all providers
     */
    public ResourceProvider[] getResourceProviders() {
         // This returns the internal array itself, so changes by callers are seen by later
         // callers.
         return provider;
    }

    /**
     * get application parameters string
     */
    public String getApplicationParametersString() {
       // This reads the fixed "parameters" repository info and does not depend on the key passed
       // to the constructor.
       return Repository.getRepositoryInfo("parameters");
    }

}
