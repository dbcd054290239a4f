/*
 * Maps a fixed set of mail service names to IMAP host names, filled once in the static block. It
 * answers lookups by name, reverse checks by host, and requests for the list of names.
 */
package com.smile.mail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ServiceProviders {

  static HashMap services;
  public final static String[] SERVICES = {"GMail", "Outlook", "Office 365", "ICloud", "Yahoo", "AOL"};

  static {
    services = new HashMap();
    services.put(SERVICES[0], "imap.gmail.com");
    services.put(SERVICES[1], "imap-mail.outlook.com");
    services.put(SERVICES[2], "outlook.office365.com");
    services.put(SERVICES[3], "imap.mail.me.com");
    services.put(SERVICES[4], "imap.mail.yahoo.com");
    services.put(SERVICES[5], "imap.aol.com");

  };

  /**
   * The names come from a HashMap key set, so the list order need not match SERVICES; use SERVICES
   * when a fixed order is needed.
   */
  public static List getServices() {
    Iterator i =  services.keySet().iterator();
    List servs = new ArrayList();
    while (i.hasNext()) {
      String key = (String) i.next();
      servs.add(key);
    }
    return servs;
  }

  /**
   * Returns null for a name that is not a key, including one that differs only in case.
   */
  public static String getServiceAddress(String service) {
    return (String)services.get(service);
  }

  /**
   * Matches each host exactly and case-sensitively; a null host throws NullPointerException.
   */
  public static boolean containsServiceHost(String host) {
    Iterator i =  services.values().iterator();
    while (i.hasNext()) {
      String h = (String) i.next();
      if (host.equals(h))
        return true;
    }
    return false;
  }
}
