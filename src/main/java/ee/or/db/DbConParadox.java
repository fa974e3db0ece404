/*
 * Connection subclass that answers false to both key-support checks and formats dates as
 * yyyy-MM-dd.
 */
package ee.or.db;

import ee.or.is.MException;

import java.sql.Connection;
import java.text.SimpleDateFormat;

public class DbConParadox extends DbConnection {

public DbConParadox(Database db, Connection con)
  throws MException {
  super(db, con);
  }

  public boolean supportsPreKey()
  throws MException {
    return false;
  }
  
  public boolean supportsPostKey()
  throws MException {
    return false;
  }
  
  /**
   * A new formatter on each call, since SimpleDateFormat is not thread-safe.
   */
  public SimpleDateFormat getSimpleDateFormat() throws MException {
    return new SimpleDateFormat("yyyy-MM-dd");
  }

}
