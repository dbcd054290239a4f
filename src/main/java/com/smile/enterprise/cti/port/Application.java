/*
 * Contract for an application run over a port Driver. It receives the driver, named init
 * parameters, three output streams and a database connection. It then runs through execute, which
 * returns an int, and can be paused, resumed and given an onExit hook. It is Serializable and
 * Cloneable; Cloneable declares no method, so an implementation must override clone itself for
 * copies to be made.
 */
package com.smile.enterprise.cti.port;

import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

//------------------------------------------------------------------------------------------------------------
public interface Application extends Serializable, Cloneable
{
  /**
   * EXT is a file-name suffix that includes its leading dot; the other three constants are dotted
   * key strings.
   */
  public final String EXT       = ".application";
  public final String MAXINSTANCES = "application.maxinstances";
  public final String HOMEDIR      = "application.homedir";
  public final String DEBUG 	    = "application.debug";


  //---------------------------------------------------
  public void setDriver(Driver dev) ;
  public String getName() ;
  public String getAbout() ;
  //---------------------------------------------------
  public Object getInstance();

  public void setInitParameter(String name, Object value);
  public Object getInitParameter(String name);

  public void setInitParameters(Hashtable parameters);
  public Hashtable getInitParameters();

  public void setStdOutputStream(OutputStream stream) ;
  public void setErrOutputStream(OutputStream stream) ;
  public void setDbgOutputStream(OutputStream stream) ;
  public OutputStream getDbgOutputStream() ;

  public int execute() ;
  public void stopExecute();
  public void resumeExecute();

  public void onExit();
  public void setDbConnection(Connection connection);
  public Connection getDbConnection() throws SQLException;
  public String getDbConnectionInfo();
  public void setDbConnectionInfo(String url) throws SQLException;
}
//------------------------------------------------------------------------------------------------------------
