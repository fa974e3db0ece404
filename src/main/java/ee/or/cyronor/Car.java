package ee.or.cyronor;

import ee.or.db.Database;
import ee.or.db.DbAccess;
import ee.or.sollavan.Geom;
import ee.or.sollavan.GeomPoint;
import ee.or.selnevio.GISServlet;
import ee.or.selnevio.MapGraphic;
import ee.or.selnevio.MapGraphicSVG;
import ee.or.selnevio.Projection;
import ee.or.is.DOMData;
import ee.or.is.DataObject;
import ee.or.is.ExceptionIS;
import ee.or.is.FunHTML;
import ee.or.is.GlobalData;
import ee.or.is.GlobalDate;
import ee.or.is.GlobalFunc;
import ee.or.is.GlobalGIS;
import ee.or.is.ISServlet;
import ee.or.is.Log;
import ee.or.is.MException;
import ee.or.is.OptionsList;
import ee.or.is.QService;
import ee.or.is.Sight;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Persistent car record from table car, also holding the live path-building state that
 * PacketToPath drives for that car.
 */
public class Car extends DataObject {
  /**
   * Unit id of the tracker; isOK checks it for uniqueness only when the IMEI is not positive, and
   * getLogName falls back to it when the name is empty.
   */
  public int iUID;
  public int getUID() { return iUID; }
  /**
   * Tracker IMEI; load sets it to 0 when the column is empty, and isOK checks it for uniqueness
   * when positive.
   */
  public long lIMEI;
  public long getIMEI() { return lIMEI; }
  // sim number
  private long lSIM = 0;
  /**
   * SIM number; reload copies it only when it differs, and setXML writes it out.
   */
  public long getSIM() { return lSIM; }
  public void setSIM( long lsim ) { lSIM = lsim; }
  // tech data
  public String sData = null;
  public String getData() { return sData; }
  public void setData( String sData ) { this.sData = sData; }
  // debug level
  public int iDebug = 0;
  /**
   * Debug level read by isDebug: a level of 98 or more enables the per-packet logs in
   * PacketToPath, 95 the firstPath and updatePath logs, 99 the addPacket and PacketToPath entry
   * logs, and 5 only the timeout message.
   */
  public int getDebug() { return iDebug; }
  public void setDebug( int iDebug ) { this.iDebug = iDebug; }
  /**
   * User group of the car; a sight whose group id is 0 sees every car in isVisible(CarsSight), any
   * other sight sees only cars with the same group.
   */
  private int iUserGroupID = 0;
  /**
   * Test cars skip the database path logic in setPacket and the forwarding POST in addPacket, and
   * addStateXML shows their raw last packet instead of speed and state.
   */
  private boolean bTest = false;
  public boolean isTest() { return bTest; }
  public void setTest( boolean bTest ) { this.bTest = bTest; }
  // tracker type
  private int iControlType = 0;
  /**
   * Tracker types stored in iControlType; getStateName only tells apart Rover and MKA and returns
   * an empty name for the other types.
   */
  public static int CONTROL_TYPE_ROVER = 1;
  public static int CONTROL_TYPE_MKA = 2;
  public static int CONTROL_TYPE_FM4 = 3;
  public static int CONTROL_TYPE_Enfora = 4;
  public static int CONTROL_TYPE_LogicIO = 5;
  public int getControlType() { return iControlType; }
  public void setControlType( int iControlType ) { this.iControlType = iControlType; }
  // draw packets
  private DrawPacket[] aPackets = null;
  /**
   * Drops the ring buffer so the next defined packet in addPacket allocates a new one and restarts
   * writing at slot 0.
   */
  public void setPackets() {
    aPackets = null;
  }
  /**
   * Newest packet received, defined or not; speed, power, addStateXML and sendXML all read it.
   */
  private Packet aLastPacket = null;
  public Packet getLastPacket() {
    return aLastPacket;
  }
  public void setLastPacket( Packet aLastPacket ) {
    this.aLastPacket = aLastPacket;
  }
  /**
   * Packet the car is drawn at; it comes from the ring buffer, from a loaded history path or from
   * a bare coordinate, and is null when nothing can be drawn.
   */
  private DrawPacket aDrawPacket = null;
  public DrawPacket getDrawPacket() {
    return aDrawPacket;
  }
  /**
   * Tags the new draw packet with the car state computed from iRID and iState at this moment, so
   * it keeps that colour even after the state changes.
   */
  public void setDrawPacket( Packet aPacket ) {
    aDrawPacket = new DrawPacket( aPacket );
    aDrawPacket.setCarState( getCurrentCarState() );
  }
  /**
   * Builds a draw packet that carries only a position, with no time or car state.
   */
  public void setDrawPacket( int iProjection, Point2D aCoord ) {
    aDrawPacket = new DrawPacket();
    aDrawPacket.setCoord( iProjection, aCoord );
  }
  /**
   * Set once writeIndex has wrapped past the end of aPackets, meaning every slot holds a packet;
   * getPackets then also reads the slots after writeIndex.
   */
  private boolean fullBufState = false;
  /**
   * Slot of the newest packet in aPackets, or -1 before any defined packet has been stored.
   */
  private int writeIndex = -1;

  public static int STATE_STOP = 0;
  public static int STATE_DRIVE = 1;
  public static int STATE_PANIC = 7;

  /**
   * Starts true; setHPacket clears it, and saveEvent opens the event mail query only while it is
   * false.
   */
  boolean bHistory = true;

  // times
  public long lLTime = 0;
  /**
   * lSTime is the start of the current path row in ms and stays 0 until a first packet or history
   * load; lNewSTime is the start time kept for the next row (a stop or drive candidate); lLTime
   * above is the last packet time that getTimeout measures from.
   */
  public long lSTime = 0;
  public long lNewSTime = 0;
  // last valid coord time
  private long lValidCoordTime = 0;
  // driven distance
  private int iDistance0 = 0;
  /**
   * iDistance0 above is the odometer reading the current path is measured from, iDistanceL the
   * distance already counted on it; both are only used when hasDistance returns true.
   */
  private int iDistanceL = 0;
  /**
   * Newest odometer reading not yet applied to a path row; updateDistance and updateOldDistance
   * reset it to 0 once they use it.
   */
  private int iNewDistance = 0;
  // path ids
  public int iPathID = -1;
  /**
   * Id of the path row before iPathID; updateOldDistance adds trailing distance to that row.
   */
  public int iOldPathID = -1;
  // car state and path code
  private int iState = 0;
  public int getState() { return iState; }
  /**
   * Returns whether the state changed, so PacketToPath can start a new path; for example, a state
   * of 3 followed by a packet with state 3 returns false, while a packet with state 4 returns
   * true.
   */
  public boolean setState( int iNewState ) {
    boolean bRet = iState != iNewState;
    iState = iNewState;
    return bRet;
  }
  public boolean setState( Packet aPacket ) {
    return setState( aPacket.getState() );
  }
  /**
   * Path code of the current row: positive while driving, 0 while stopped, -1 after a timeout or
   * error path, -2 after packets without a defined state. iOldRID holds the code of the row
   * before, and firstPathEvent compares the two to pick event types.
   */
  private int iRID = -1;
  private int iOldRID = -1;
  public int getRID() { return iRID; }
  public int getOldRID() { return iOldRID; }
  public void setRID( int iRID ) { this.iRID = iRID; }
  /**
   * Asks for a new path row: PacketToPath calls firstPath at its end while this is set, and
   * firstPath clears it.
   */
  public boolean bFirst = false;
  /**
   * Set when a timeout forced a new stop row; while it is set, a move within STOP_TIME of lSTime
   * only extends the row instead of opening a drive row.
   */
  private boolean bChangeRID = false;
  boolean bPanic = false;
  // on start
  public boolean bStart = false;
  // on car state error
  boolean bErrDrive = false;
  // on first invalid packet
  boolean bValidMsg = true;
  // car path coordinates
  private CarCoords aCarCoords = null;
  public CarCoords getCarCoords() { return aCarCoords; }
  public void setCarCoords( CarCoords aCarCoords ) { this.aCarCoords = aCarCoords; }
  /**
   * Throws if aCarCoords is null; both constructors create it, but setCarCoords can replace it.
   */
  public int getCoordsCount() { return aCarCoords.getCount(); }
  public void startCarCoords() { aCarCoords.start(); }
  // old distance
  int iR0 = 0;
  /**
   * While not null, a stop is being collected during a drive, and its size weights the smoothing
   * in PacketToPath. iR0 above keeps the previous distance from the path end, which is averaged
   * with the new one while driving.
   */
  ArrayList<Point2D> StopPoints = null;
  /**
   * First point of a possible move seen after undefined packets or at a stop; it is held until a
   * second point confirms the move and then becomes the start of the drive path.
   */
  Point2D aAddP = null;

  public Car() {
    aCarCoords = new CarCoords();
  }

  public Car( int iUID, long lIMEI ) {
    this.iUID = iUID;
    this.lIMEI = lIMEI;
    setName( "" );
    aCarCoords = new CarCoords();
  }

  /**
   * Closes the event mail cursor that saveEvent opens lazily; the database handles passed to the
   * other methods belong to their callers.
   */
  public void close() {
    if( DbMail != null ) DbMail.close();
  }

  public String getTableName() {
    return "car";
  }

  public DataObject createDataObject() {
    return new Car();
  }

  /**
   * Reads one car row. The name falls back to the id when reg_nr is empty, and the last packet
   * time is set to now, so getTimeout measures from load time until a packet arrives.
   */
  public boolean load( DbAccess DbIn ) throws MException {
    setID( DbIn.getInt( "id" ) );
    String sIMEI = DbIn.getString( "imei" );
    if( sIMEI != null && sIMEI.length() != 0 )
      lIMEI = Long.parseLong( sIMEI );
    else
      lIMEI = 0;
    iUID = DbIn.getInt( "uid" );
    setName( DbIn.getString( "reg_nr" ) );
    if( getName() == null || getName().length() == 0 ) setName( Integer.toString( getID() ) );
    iUserGroupID = DbIn.getInt( "user_group_id" );
    sData = DbIn.getString( "tehnilisedandmed" );
    setLastPackTime( GlobalDate.getCurrentDate().getTime() );
    return true;
  }

  /**
   * Copies identity fields from a freshly loaded car into this live object and logs each one that
   * changed; a null name keeps the old one, and the technical data is always copied.
   */
  public void reload( Car aNewCar ) {
    if( aNewCar.getUID() != getUID() ) {
      Log.info( "Car uid " + getUID() + " to " + aNewCar.getUID() );
      setUID( aNewCar.getUID() );
    }
    if( aNewCar.getIMEI() != getIMEI() ) {
      Log.info( "Car imei " + getIMEI() + " to " + aNewCar.getIMEI() );
      setIMEI( aNewCar.getIMEI() );
    }
    long lNewSIM = aNewCar.getSIM();
    if( lNewSIM != getSIM() ) {
      Log.info( "Car SIM " + getSIM() + " to " + lNewSIM );
      setSIM( lNewSIM );
    }
    String sNewName = aNewCar.getName();
    if( sNewName != null && !sNewName.equals( getName() ) ) {
      Log.info( "Car name " + getName() + " to " + sNewName );
      setName( sNewName );
    }
    sData = aNewCar.sData;
    Log.info( "Car " + getName() + " " + getID() + " " + getUID() + 
        " " + getIMEI() + " reloaded" );
  }

  @Override
  public boolean isOK( Sight aSight ) {
    if( super.isOK( aSight ) ) {
      // other car's IMEI 
      if( lIMEI > 0 ) {
        // The own key is zeroed for the lookup and restored right after, so the store cannot match
        // this object by its own value.
        long lNew = lIMEI; lIMEI = 0; Car aCar = getCars().getByIMEI( lNew ); lIMEI = lNew; // not this car itself
        if( aCar != null && !aCar.equals( this ) ) {
          aSight.setError( "Selline IMEI on juba olemas" );
          return false;
        }
        // other car's UID 
      } else if( iUID > 0 ) {
        int iNew = iUID; iUID = 0; Car aCar = getCars().getCarByUID( iNew ); iUID = iNew;
        if( aCar != null && !aCar.equals( this ) ) {
          aSight.setError( "Selline UID on juba olemas" );
          return false;
        }
      }
      return true;
    } else return false;
  }
  
  /**
   * Writes name, technical data, UID and IMEI to the current row; the id and the user group are
   * not written here.
   */
  public void save( DbAccess DbIn ) throws MException {
    DbIn.setString( "reg_nr", getName() );
    DbIn.setString( "tehnilisedandmed", sData );
    DbIn.setInt( "uid", iUID );
    DbIn.setLong( "imei", lIMEI );
  }

  /**
   * Copies form fields into the object without touching the database; the caller decides when to
   * save.
   */
  public void save( HttpServletRequest Request, Sight aSight ) {
    setName( Request.getParameter( "ID_NAME" ) );
    sData = Request.getParameter( "ID_DATA" );
    iUID = GISServlet.getParameterInt( Request, "ID_UID" );
    lIMEI = GISServlet.getParameterLong( Request, "ID_IMEI" );
    iDebug = GISServlet.getParameterInt( Request, "ID_DEBUG" );
  }
  
  /**
   * Trims the registration number and keeps at most six characters, so "  ABC1234 " becomes
   * "ABC123"; null or blank input leaves the name unchanged.
   */
  public void setRegNr( String sRegNr ) {
    if( sRegNr != null && sRegNr.trim().length() > 0 ) {
      if( sRegNr.trim().length() > 6 ) 
        setName( sRegNr.trim().substring( 0, 6 ) );
      else 
        setName( sRegNr.trim() );
    }
  }

  public synchronized long getLastPackTime() {
    return lLTime;
  }
  public void setLastPackTime( long lLastPackTime ) {
    this.lLTime = lLastPackTime;
  }

  /**
   * History path: clears bHistory, then runs only the path logic, with no ring buffer, no draw
   * packet, no forwarding and no last packet time update; nothing happens unless both database
   * handles are given.
   */
  public void setHPacket( DbAccess DbOutPath, DbAccess DbOutEvent, Packet P ) {
    if( DbOutPath != null && DbOutEvent != null ) {
      bHistory = false;
      PacketToPath( DbOutPath, DbOutEvent, P );
    }
  }

  /**
   * Live path: when PacketToPath rejects the packet it is marked undefined, so addPacket keeps it
   * as the last packet but does not draw it. Test cars and calls without database handles skip the
   * path logic and always reach addPacket.
   */
  public void setPacket( DbAccess DbOutPath, DbAccess DbOutEvent, Packet P ) {
    if( P != null ) {
      if( !isTest() ) {
        if( DbOutPath != null && DbOutEvent != null ) {
          if( !PacketToPath( DbOutPath, DbOutEvent, P ) ) {
            P.setUndefState( true );
          }
        }
      }
      addPacket( P );
    }
  }
  
  /**
   * Stores the packet for display and forwarding, then updates the last packet time for every
   * packet, defined or not.
   */
  public void addPacket( Packet P ) {
    Log.info( 99, "addPacket starts " + P.isUndefState() );
    aLastPacket = P;  // before sendXML, which sends the last packet
    if( !P.isUndefState() ) {   // draw only defined packet
      synchronized( this ) {
      // The buffer is created on first use with CarsServlet.PACKET_MAX slots. With 3 slots,
      // packets go to slots 0, 1, 2, then back to 0, and from then on fullBufState stays true.
      if( aPackets == null ) {
        aPackets = new DrawPacket[CarsServlet.PACKET_MAX];
        writeIndex = 0;
        fullBufState = false;
      } else if( ++writeIndex == aPackets.length ) {
        writeIndex = 0;
        fullBufState = true;
      }
      aPackets[writeIndex] = new DrawPacket( P );
      aDrawPacket = aPackets[writeIndex];
      aDrawPacket.setCarState( getCurrentCarState() );
      }
      
      // When a forwarding address is set, the car's XML goes to it; any failure is only logged, so
      // the packet is still counted as received.
      if( !isTest() && CarsServlet.sPacketSend != null ) {
        try {
          new DOMData().load( CarsServlet.sPacketSend, sendXML(), null );  // POST to REQUEST=sendPacket
        } catch (ExceptionIS aE) {
          Log.error( aE );
        } catch (Exception aE) {
          Log.error( aE );
        }
      }
    }
    setLastPackTime( P.getTime() );
  }

  /**
   * Newest stored draw packet, or null before any defined packet was stored.
   */
  public synchronized DrawPacket getLastDrawPacket() {
    return (writeIndex >= 0) ? aPackets[writeIndex] : null;
  }
  
  /**
   * Returns up to max draw packets newest first, treating 0 as 1. It walks down from writeIndex to
   * 0 and, once the buffer has wrapped, from the last slot down to writeIndex + 1. With 5 slots,
   * writeIndex 1, a full buffer and max 4, the slots read are 1, 0, 4, 3.
   */
  public synchronized List<DrawPacket> getPackets( int max ) {
    List<DrawPacket> list = new ArrayList<DrawPacket>();
    if( max == 0) max++;
    int i = writeIndex;
    while( i >= 0 && --max >= 0 ) {
      list.add( aPackets[i--] );
    }
    if( fullBufState ) {
      i = aPackets.length;
      while( --i > writeIndex && --max >= 0 ) {
        list.add( aPackets[i] );
      }
    }
    return list;
  }

  /**
   * Same walk as getPackets(int), but it stops at the first packet older than iTrailS seconds
   * before now; since the walk goes newest first, all older packets are left out. With iTrailS
   * 300, only packets from the last five minutes are returned.
   */
  public synchronized List<DrawPacket> getPackets( int max, int iTrailS ) {
    long lSTime = GlobalDate.getCurrentDate().getTime() - iTrailS * 1000;
    List<DrawPacket> list = new ArrayList<DrawPacket>();
    if( max == 0) max++;
    int i = writeIndex;
    while( i >= 0 && --max >= 0 ) {
      DrawPacket P = aPackets[i--];
      if( P.getTime() < lSTime ) return list;
      list.add( P );
    }
    if( fullBufState ) {
      i = aPackets.length;
      while( --i > writeIndex && --max >= 0 ) {
        DrawPacket P = aPackets[i];
        if( P.getTime() < lSTime ) return list;
        list.add( aPackets[i] );
      }
    }
    return list;
  }
  
  /**
   * Loads the path geometry of the current row; when its SRID differs from CarsServlet.COORD_SRID
   * the points are projected and also stored into this car's CarCoords. Returns null when the row
   * has no geometry.
   */
  public Point2D[] loadPath( DbAccess DbPath ) throws MException {
    Geom aGeom = loadGeom( DbPath );
    if( aGeom != null ) {
      if( aGeom.getSRID() == CarsServlet.COORD_SRID )
        return aGeom.getCoordsArray();
      else {
        Point2D[] aCoords = Projection.getCoords( aGeom.getCoordsArray(), aGeom.getSRID(),
              CarsServlet.COORD_SRID );
        setCoords( aCoords );
        return aCoords;
      }
    }
    return null;
  }
  
  public Geom loadGeom( DbAccess DbPath ) throws MException {
    // The geometry column name depends on the database: path on Oracle, t_path elsewhere.
    return DbPath.getGeom(  DbPath.isOracle() ? "path" : "t_path" );
  }

  public Point2D.Double[] loadPathLL( DbAccess DbPath ) throws MException {
    // Returns null when the query did not select a t_gpath_ll column.
    return DbPath.hasColumn( "t_gpath_ll" ) ? DbPath.getGeometryP( "t_gpath_ll" ) : null;
  }

  /**
   * Restores the live state from the car's last stored path row so that new packets continue it.
   * When the path has no valid coordinate, the car gets no draw packet and the path fields stay as
   * they were.
   */
  public void loadHistory( DbAccess DbPath, DbAccess DbOut ) {
    try {
      Point2D[] aPath = loadPath( DbPath );
      aCarCoords = new CarCoords( aPath );
      if( aCarCoords.hasValidCoord() ) {
        aDrawPacket = new DrawPacket();
        aDrawPacket.setCoord( aCarCoords.getCoord() );
      } else {
        aDrawPacket = null;
      }
      if( aDrawPacket != null ) {
        iPathID = DbPath.getInt( "id" );
        lSTime = DbPath.getDateTime( "stime" ).getTime();
        // The row stores ltime in seconds, so a row starting at 10:00:00 with ltime 125 gives a
        // last packet time of 10:02:05.
        lNewSTime = lLTime = lSTime + DbPath.getInt( "ltime" ) * 1000;
        iState = DbPath.getInt( "state" );
        iRID = iOldRID = DbPath.getInt( "rid" );
        // Only a driving row marks its start as the last valid coordinate time, so the first live
        // fix is checked against it for too-fast jumps.
        if( iRID > 0 ) lValidCoordTime = lSTime;
        iDistanceL = DbPath.getInt( "distance" );

        iR0 = 0;
        // bStart tells PacketToPath that the next packet is the first one after this restore and
        // may need a timeout restart.
        bStart = true;
      }
    } catch( MException e ) {
      // On a load failure the car has nothing to draw, and the path fields keep whatever was set
      // before the failure.
      aDrawPacket = null;
      Log.log( e );
    }
  }

  /**
   * Core state machine for one packet; it returns false when the packet is rejected or an
   * exception occurs, and true otherwise, including when an anomaly filter drops the packet early.
   * It checks time and position, handles timeouts and day changes, then sorts the packet into
   * driving, stopped or error handling and writes rows through firstPath and updatePath.
   */
  public boolean PacketToPath( DbAccess DbOut, DbAccess DbOutEvent, Packet P ) {
    try {
      if( isDebug( 99 ) ) Log.info( GlobalDate.getDateTimeString( lSTime ) + " " + 
                        lSTime + " " + iRID + " " + bStart );
      // new time
      long lETime = P.getTime();
      // A packet not later than the current path start is out of order and is rejected without any
      // change of state.
      if( lSTime > 0 ) {
        if( lETime <= lSTime ) {
          Log.info( "S\ufffdnumi aeg on vale!" + GlobalDate.getDateTimeStringS( lETime ) + " < " + 
                        GlobalDate.getDateTimeString( lSTime ) );
          return false;
        }
      }
      // max aeg + 10 min
      long lCTime = GlobalDate.getCurrentDate().getTime() + 600000;
      if( lETime > lCTime ) {
        Log.info( "S\ufffdnumi aeg on vale! Liiga tulevikus? " + 
                  GlobalDate.getDateTimeStringS( lETime ) + " > " + GlobalDate.getCurrentDateTimeString() );
        return false;
      }
      // With no path yet, the limit moves back one day: at 12:00 the limit is 12:10, so the first
      // packet must not be older than 12:10 on the day before.
      if( lSTime == 0 ) {
        lCTime -= 86400000;
        if( lETime < lCTime ) {
          Log.info( "Esimeseks s\ufffdnumiks aeg on vale! " + GlobalDate.getDateTimeStringS( lETime ) + 
              " > " + GlobalDate.getDateTimeStringS( lCTime ) );
          return false;
        }
      }
      // Undefined packets keep the current path end as their position.
      double dX = aCarCoords.getCoordX();
      double dY = aCarCoords.getCoordY();
      // check coord
      if( !P.isUndefState() ) {
        // check valid coord
        dX = P.getXmapCoord();
        dY = P.getYmapCoord();
        // check too big coord changes
        if( lValidCoordTime > 0 ) {
          long lCoordTime = lETime - lValidCoordTime;
          if( lCoordTime < 100 ) {
            return false;
          }
          int iSpeed = aCarCoords.getSpeed( dX, dY, lCoordTime );
          if( iSpeed > 100 ) {
            Log.info( "Koordinaadi muutus liialt suur ( m/s)? " + iSpeed );
            return false;
          }
        }
        lValidCoordTime = lETime;
      } else if( (lETime - lValidCoordTime) > 7200000L ) {
        lValidCoordTime = 0;
      }
      // check distance
      boolean bNewDay = false;      // new day found
      // Odometer handling. On the first reading the base is set so that already counted distance
      // is kept: reading 50 000 with iDistanceL 1 200 gives iDistance0 48 800. A reading below
      // base plus counted distance is taken as a reset counter, and the base moves to it.
      if( hasDistance() ) {
        int iPNewDistance = P.getDistance();
        if( iPNewDistance > 0 ) {
          iNewDistance = iPNewDistance;
          if( iDistance0 == 0 ) {
            iDistance0 = iNewDistance - iDistanceL;
            Log.info( " D alguses " + iNewDistance + " " + iDistance0 + " " + iDistanceL );
            iNewDistance = 0;
          } else if( iNewDistance < iDistance0 + iDistanceL ) {
            // change distance0
            Log.info( " D vahetus " + iNewDistance + " " + iDistance0 + " " + iDistanceL );
            iDistance0 = iNewDistance;
            iDistanceL = 0;
            iNewDistance = 0;
          } else {
            if( isDebug( 98 ) ) Log.info( " D-ga s\ufffdnum " + iNewDistance + " " + iDistance0 + " " + iDistanceL );
          }
        }
      }

      // good car start
      if( lSTime > 0 ) {
        // check timeout
        if( iRID != -1 ) {
          // getTimeout returns the instant the silence before this packet passed the timeout, or
          // 0; timeoutPath then closes the path at that instant, and its errors are only logged.
          long lTimeoutTime = getTimeout( lETime );
          if( lTimeoutTime > 0 ) {
            if( isDebug( 5 ) ) Log.info( "Car start timeout " + getName() );
            try {
              timeoutPath( DbOut, DbOutEvent, lTimeoutTime );
            } catch (Exception E) {
              Log.log( E );
            } catch (Error E) {
              Log.log( E );
            }
          }
        }
        // new day (DC>start)
        if( isNewDay( DbOut, DbOutEvent, lETime ) ) {
          bNewDay = true;
        } else if( bStart && iRID != -1 ) {      // check last time
          // new state ( stop probl) & timeout
          long lTTime = getTimeout( lETime );
          // First packet after loadHistory and the timeout has passed: the gap is written as an
          // error row and a new path starts at this packet, stopped for a defined packet and -2
          // for an undefined one.
          if( lTTime > 0 ) {
            lSTime = lNewSTime;
            // check next positon
            if( iRID == 0 && !P.isUndefState() ) {
              // While stopped, a new point within STOP_LENGTH of the path end (averaged with iR0)
              // is not trusted as a move, and the old end position is kept.
              int iR = ( iR0 + aCarCoords.getLength( dX, dY ) ) / 2;
              if( iR <= CarsServlet.STOP_LENGTH ) {
                dX = aCarCoords.getCoordX();
                dY = aCarCoords.getCoordY();
              }
            }
            errorPath( DbOut, DbOutEvent, lETime, dX, dY );
            aCarCoords.start();
            lNewSTime = lETime;
            lSTime = lETime;
            if( P.isUndefState() )
              iRID = -2;
            else
              iRID = 0;
            bChangeRID = true;
            bFirst = true;
          }
        }
        // bStart only affects the first packet after a restore.
        bStart = false;
        // state
        int iOldState = getState();
        // Any change of the state bits forces a new path row and drops a pending stop candidate.
        if( setState( P ) )      // stateId changed
        {
          if( !bFirst ) bFirst = true;
          StopPoints = null;
          iR0 = 0;
          if( isDebug( 98 ) ) Log.info( "state bit changed "
                    + iOldState + " -> " + getState() );
        }
      } else {
        // Without a path start there is nothing to split, so the state is only taken over.
        iState = P.getState();
        bStart = false;
      }
      // undefined packet
      if( P.isUndefState() ) {
        // Undefined packet: it marks the next valid packet for the anomaly check and drops a
        // pending move candidate.
        if( isDebug( 98 ) ) {
          Log.info( " V-ga s\ufffdnum " + iRID + bFirst + bNewDay + bValidMsg + getStopCount() );
        }
        bValidMsg = false;
        aAddP = null;
        // kui alguspunkt või uusöö
        if( lSTime == 0 || bStart ) {
          // At the very start or after a restore, the car goes straight to the -2 code.
          if( iRID != -2 ) {
            Log.info( "Set state to problem" );
            iRID = -2;
          }
        } else {
          // A row is already pending: a -1 code becomes -2, and the current row is closed at this
          // packet unless the day change has already closed it.
          if( bFirst ) {
            if( iRID == -1 ) iRID = -2;
            if( !bNewDay )
              updatePath( DbOut, DbOutEvent, lETime, aCarCoords.getCoord() );
          } else if( iRID > 0 ) {   // start & start drive and no errors
            // First undefined packet while driving: a collected stop is closed here, otherwise the
            // time of the last packet is kept as the possible start of an error row. Once
            // undefined packets have lasted ERR_TIME since then, an error row is started at the
            // path end.
            if( !bErrDrive ) {
              if( isStopCount() ) {
                updatePath( DbOut, DbOutEvent, lETime, aCarCoords.getCoord() );
                iR0 = 0;
                StopPoints = null;
                lNewSTime = lETime;
              } else {
                lNewSTime = lLTime;   // last period
              }
              bErrDrive = true;
            } else {
              if( (lETime - lNewSTime) >= CarsServlet.ERR_TIME ) {
                lSTime = lNewSTime;
                iRID = -2;
                dX = aCarCoords.getCoordX();
                dY = aCarCoords.getCoordY();
                aCarCoords.start();
                bFirst = true;
                bErrDrive = false;
              }
            }
          } else if( iRID == 0 ) {  // start & start stop
            // While stopped, undefined packets only extend the stop row.
            updatePath( DbOut, DbOutEvent, lETime, null );  // update stop
            lNewSTime = lETime;
          } else {                  // start & no gps start
            // Already in an error state: the row is extended, and a -1 row is replaced by a new -2
            // row starting now.
            updatePath( DbOut, DbOutEvent, lETime, null );  // update no gps
            if( iRID == -1 ) {
              lSTime = lETime;
              iRID = -2;
              aCarCoords.start();
              bFirst = true;
            }
          }
        }
      } else {
        // A valid packet ends any drive error pending from undefined packets.
        bErrDrive = false;    // stop car problem
        // valid msg
        if( !bValidMsg ) {  // anomaly msg subtituks pärast 2 kordselt
          // First valid packet after undefined ones. A point within 1 of the path end is noise and
          // is dropped. A jump beyond STOP_LENGTH while not driving is held in aAddP and needs a
          // second point to confirm it; a second point within 1 of aAddP is noise too.
          if( isDebug( 98 ) ) Log.info( " V-de j\ufffdrgne t\ufffd\ufffdtlus " + (aAddP == null) );
          // With a negative code there is nothing to compare against, so the packet is accepted at
          // once.
          if( iRID >= 0 ) {
            int iLength = aCarCoords.getLength( dX, dY );
            if( iLength <= 1 ) {
              if( isDebug( 98 ) ) Log.info( " V-de j\ufffdrgne t\ufffd\ufffdtlus anomalia k\ufffdrvaldamine " );
              bValidMsg = true;
              return true;
            } else if( iLength > CarsServlet.STOP_LENGTH && iRID <= 0 ) {
              if( aAddP == null ) {
                if( isDebug( 98 ) ) Log.info( " V-de j\ufffdrgne t\ufffd\ufffdtlus - kas l\ufffdksime liikvele " );
                aAddP = new Point2D.Double( dX, dY );
                lNewSTime = lETime;
                return true;
              } else {
                double d = GlobalFunc.dLineLength( 
                      aAddP.getX(), aAddP.getY(), dX, dY );
                if( d <= 1 ) {
                  if( isDebug( 98 ) ) Log.info( " V-de j\ufffdrgne t\ufffd\ufffdtlus 2k anomalia k\ufffdrvaldamine " );
                  bValidMsg = true;
                  return true;
                }
                if( isDebug( 98 ) ) Log.info( " Seismise ja V-de j\ufffdrgi l\ufffdksime liikvele" );
                // The move is confirmed: the old row is closed at lNewSTime and the drive path
                // starts at the held point. bValidMsg stays false on purpose, so the moving branch
                // below skips a second updatePath.
                bFirst = true;
                updatePath( DbOut, DbOutEvent, lNewSTime, null );
                aCarCoords.start( aAddP );
                aAddP = null;
              }
            } else {
              if( isDebug( 98 ) ) Log.info( " V-de j\ufffdrgne t\ufffd\ufffdtlus - OK " );
              bValidMsg = true;
              aAddP = null;
            }
          } else {
            if( isDebug( 98 ) ) Log.info( " V-de j\ufffdrgne t\ufffd\ufffdtlus - vea olukord on juba tekitatud " );
            bValidMsg = true;
            aAddP = null;
          }
        }
        // Distance from the path end decides stop or move. While driving it is averaged with iR0
        // and compared with a fifth of STOP_LENGTH; with STOP_LENGTH 50, a drive with iR0 8 and a
        // new distance of 14 gives 11, which is over 10, so the car counts as moving.
        int iLength = aCarCoords.getLength( dX, dY );
        if( iRID >= 0 ) {
          int iStopLength = CarsServlet.STOP_LENGTH;
          if( iRID > 0 ) {
            iLength = ( iR0 + iLength ) / 2;
            iStopLength /= 5;
          }
          if( iLength <= iStopLength ) { // seis CarsServlet.STOP_LENGTH
            if( isDebug( 98 ) ) Log.info( " seismine " + iRID + bFirst + bNewDay + bValidMsg + getStopCount() );
            // seisame - kõndime peatusesse
            if( iRID > 0 ) {    //liikumine, greed
              // Driving but near the path end: points are collected as a possible stop; once the
              // stop has lasted STOP_TIME, the drive row is closed at the stop start and a stop
              // row opens.
              boolean bStartStop = false;
              if( isStopCount() ) {   // esimene punkt juba liikumises
                // When the distance grows, the smoothing weight is growth / (growth + distance):
                // with iR0 4 and distance 8 it is 4/12. When the distance does not grow, the
                // weight is 2/3 for up to four stop points and 1/count after that, and the
                // distance is held at iR0.
                double dT = iLength - iR0;
                if( dT > 0 ) { // seistakse
                  dT /= (dT + iLength);
                } else {    // vedu seisma
                  // liigume aeglasem kui seistes
                  if( getStopCount() <= 4 ) 
                    dT = 2 / 3d;
                  else
                    dT = 1 / (double) getStopCount();
                  iLength = iR0;
                }
                // The path end is pulled toward the new point by the weight dT instead of adding a
                // coordinate, so jitter at a stop does not lengthen the drive.
                aCarCoords.setCoord( dX, dY, dT );
                if( (lETime - lNewSTime) >= CarsServlet.STOP_TIME ) {
                  bFirst = true;
                  bStartStop = true;
                } else {
                  addStopPoint( new Point2D.Double( dX, dY ) );
                }
              } else {   // esimene seisma
                // First near point: the path end snaps to it, and this time becomes the possible
                // stop start.
                if( !bFirst ) {
                  aCarCoords.setCoord( dX, dY );
                  iLength = 0;
                  lNewSTime = lETime;
                  addStopPoint( new Point2D.Double( dX, dY ) );
                }
              }
              // Closing the drive: a confirmed stop ends it at the stop start with the current end
              // coordinate, a pending state change ends it now; the coordinates then restart at
              // the end point, which is kept as the stop position.
              if( bFirst ) {
                if( bStartStop )
                  updatePath( DbOut, DbOutEvent, lNewSTime, aCarCoords.getCoord() );
                else 
                  updatePath( DbOut, DbOutEvent, lETime, null );
                aCarCoords.start();
                dX = aCarCoords.getCoordX();
                dY = aCarCoords.getCoordY();
                iLength = 0;
                StopPoints = null;
                iRID = 0;
              }
            } else {  // ei liigu, greed
              // Already stopped: the point is kept as a possible move start and the stop row is
              // extended to now.
              if( !bFirst ) {
                aAddP = new Point2D.Double( dX, dY );
                aCarCoords.start();
                updatePath( DbOut, DbOutEvent, lETime, null );
                lNewSTime = lETime;
                StopPoints = null;
                iLength = 0;
              } else if( !bNewDay ){    //  esimene seismine
                updatePath( DbOut, DbOutEvent, lETime, null );
                dX = aCarCoords.getCoordX();
                dY = aCarCoords.getCoordY();
                lNewSTime = lETime;
                StopPoints = null;
                iLength = 0;
              }
            }
            // The distance used here is remembered for smoothing with the next packet.
            iR0 = iLength;
          } else {                  // liikumine CarsServlet.STOP_LENGTH
            // Moving beyond the stop limit.
            if( isDebug( 98 ) ) Log.info( " liikumine " + iLength + " " + 
                  iRID + bFirst + bNewDay + bValidMsg + getStopCount() );
            // liigume - kõndime liikumise jälgi
            if( bFirst ) {    // esimene liikumine peale peatust
              // First movement after a stop: the previous row is closed, unless the anomaly check
              // already closed it or the day change did, and the code becomes driving.
              if( !bValidMsg ) {
                bValidMsg = true;
              } else if( !bNewDay ) {
                updatePath( DbOut, DbOutEvent, lETime, null );
              }
              iRID = 1;
            } else {          // jätkuv liikumine
              // Continuing drive: a stop candidate that did not last is turned into a plain
              // coordinate, then the point is appended to the drive row.
              if( iRID > 0 ) {
                if( isStopCount() ) {
                  aCarCoords.addCoord();
                  StopPoints = null;
                }
                Point2D aP = new Point2D.Double( dX, dY );
                updatePath( DbOut, DbOutEvent, lETime, aP );
              } else {
                // Stopped and moving away: a drive row starts from the held point with its start
                // at lNewSTime, unless a timeout-born stop is younger than STOP_TIME, in which
                // case the row is only extended as driving.
                if( !bChangeRID || (lETime - lSTime >=CarsServlet.STOP_TIME ) ) {
                  bFirst = true;
                  iRID = 1;
                  aCarCoords.start( aAddP );
                  aAddP = null;
                  lSTime = lNewSTime;
                } else {
                  iRID = 1;
                  Point2D aP = new Point2D.Double( dX, dY );
                  updatePath( DbOut, DbOutEvent, lETime, aP );
                }
              }
            }
            StopPoints = null;
            iR0 = 0;
            lNewSTime = lETime;
          }
        } else {
          // Valid fix while in an error state: the error row is closed and the car goes back to
          // stop or drive.
          if( isDebug( 98 ) ) Log.info( " vead l\ufffdppesid " + iRID + bFirst + bNewDay + bValidMsg + getStopCount() );
          // bFirst at the very start is cleared so the first valid packet is not written as a
          // separate row.
          if( bFirst ) {
            if( lSTime == 0 ) {
              bFirst = false;
              Log.info( " satub alguses valesse harru " );
            }
          } else if( lSTime != 0 ) {
            if( bStart ) {
              bStart = false;
            } else if( iLength <= CarsServlet.STOP_LENGTH ) { // seis CarsServlet.STOP_LENGTH
              // Near the path end: the error row becomes a stop, as long as the code is -2 or the
              // error is shorter than CAR_TIMEOUT.
              if( iRID == -2 ||
                (lETime - lSTime) < CarsServlet.CAR_TIMEOUT ) // no new day
              {
                iRID = 0;
                updatePath( DbOut, DbOutEvent, lETime, null );
              }
            } else {
              // Far from the path end: the row is closed with this point; the code drops to 0 only
              // when the error is shorter than CAR_TIMEOUT.
              if( (lETime - lSTime) < CarsServlet.CAR_TIMEOUT ) // no new day
              {
                iRID = 0;
              }
              bFirst = true;
              Point2D aP = new Point2D.Double( dX, dY );
              updatePath( DbOut, DbOutEvent, lETime, aP );
              bFirst = false;
            }
          }
          bChangeRID = false;
          // If the code is still negative and no row is pending, a new stop row starts at this
          // fix.
          if( iRID < 0 ) {
            if( !bFirst ) {
              bFirst = true;
              iRID = 0;
              aCarCoords.start( dX, dY );
              lSTime = lETime;
              lNewSTime = lETime;
            }
          }
          iR0 = 0;
        }
      }
      // Opens the requested row at the final position, then writes the panic event (type 12) for
      // every packet while bPanic is set; saveEvent ignores event 0.
      int iEvent = 0;   // no event
      if( bFirst ) {
        Point2D aP = new Point2D.Double( dX, dY );
        firstPath( DbOut, DbOutEvent, lETime, aP );
      }

      if( isPanic() ) iEvent = 12;      // panic, in any state
      saveEvent( iEvent, DbOutEvent, iPathID, lETime, "" );
      iEvent = 0;     // no events
      iOldRID = iRID;
    } catch( Exception E ) {
      // Any exception makes the packet count as rejected, so setPacket marks it undefined.
      Log.log_error( E, true );
      return false;
    }
    return true;
  }

  /**
   * Writes the collected coordinates into the gpath geometry of the current database row.
   */
  public void addPathCoord( DbAccess DbOut ) throws MException {
    if( aCarCoords != null && DbOut != null )
      DbOut.setGeometry( 
            "gpath", aCarCoords.getCoords(), aCarCoords.getCount() );
  }
  
  /**
   * Runs just before a new path row is written, and once more when a full coordinate buffer splits
   * a path; it does nothing here.
   */
  public void addFirstPath( DbAccess DbOut, long lETime ) throws MException {
  }

  /**
   * Opens a new path row from lSTime to lETime and records its transition events, then marks the
   * row as current. Without DbOut only the hook and the events run.
   */
  public void firstPath( DbAccess DbOut, DbAccess DbOutEvent, long lETime, Point2D aCoord ) {
    if( isDebug( 95 ) ) Log.info( "firstPath " + 
        ( (aCoord!=null)?(aCoord.getX() + " " + aCoord.getY() ) : "null" ) +
        " " + ((lETime - lSTime + 500) / 1000) );
    // Stops keep no coordinate list, so a point is only added for driving or error rows.
    if( aCoord != null && aCarCoords != null && iRID != 0 )
      aCarCoords.addCoord( aCoord );
    if( firstPathStart() ) {
      try {
        if( DbOut != null ) {
          DbOut.addNew();
          DbOut.setInt( "car_id", getID() );
          DbOut.setInt( "rid", iRID );
          DbOut.setTime( "stime", new Date( lSTime ) );   // real stime
          // time
          int iTime = (int)((lETime - lSTime + 500) / 1000);
          if( iTime > 24 * 60 * 60 ) iTime = 24 * 60 * 60;
          DbOut.setInt( "ltime", iTime );
          if( aCarCoords != null ) {
            int iLength = aCarCoords.getLength();
            if( iLength > 0 ) DbOut.setInt( "length", iLength );
          }
          DbOut.setInt( "state", iState );
          addPathCoord( DbOut );
          // The distance counted so far moves into the base before the new row takes its distance.
          if( hasDistance() ) {
            iDistance0 += iDistanceL;
            updateDistance( DbOut );
          }
          addFirstPath( DbOut, lETime );
          DbOut.update();
          DbOut.commit();
          // event
          iOldPathID = iPathID;
          // The new row id becomes iPathID after commit, and the previous one is kept for
          // updateOldDistance.
          iPathID = DbOut.getID();
          firstPathEvent( DbOut, DbOutEvent, lSTime, aCoord );
          updateOldDistance( DbOut, iDistanceL );
          iDistanceL = 0;
          updatePathEnd( DbOut );
        } else {
          addFirstPath( DbOut, lETime );
          firstPathEvent( DbOut, DbOutEvent, lSTime, aCoord );
        }
      } catch( MException e ) {
      } catch (Exception aE) {
        Log.error( null, aE, true );
      } catch (Error aE) {
        Log.error( null, aE, true );
      } finally {
        updatePathEnd( DbOut );
      }
    }
    // These resets run whether or not the write succeeded, so a failed insert does not repeat on
    // the next packet.
    bFirst = false;
    iOldRID = iRID;
    lNewSTime = lETime;
    StopPoints = null;
    bErrDrive = false;
    bStart = false;
  }
  
  /**
   * Switches to the -1 code unless the code is already negative, restarts the coordinates and
   * opens a row at the given point.
   */
  public void errorPath( DbAccess DbOut, DbAccess DbOutEvent, 
                        long lETime, double dX, double dY ) {
    if( iRID >= 0 )
      iRID = -1;
    if( aCarCoords != null )
      aCarCoords.start();
    Point2D aP = new Point2D.Double( dX, dY );
    firstPath( DbOut, DbOutEvent, lETime, aP );
  }
  
  /**
   * Same as the other errorPath but always sets -1 and opens the row without a position.
   */
  public void errorPath( DbAccess DbOut, DbAccess DbOutEvent, long lETime ) {
    iRID = -1;
    aCarCoords.start();
    firstPath( DbOut, DbOutEvent, lETime, null );
  }
  
  /**
   * When the packet is on a different day than lSTime, the current row is closed at just after
   * midnight and the next row starts at midnight of the packet's day. With lSTime 23:50 on the 5th
   * and a packet at 00:10 on the 6th, the old row ends at 00:00:00.001 and lSTime becomes
   * 00:00:00.000 on the 6th.
   */
  public boolean isNewDay( DbAccess DbOut, DbAccess DbOutEvent, long lETime ) {
    long lMTime = getStartDay( lSTime, lETime );
    if( lMTime > 0 ) {
      updatePath( DbOut, DbOutEvent, lMTime, aCarCoords.getCoord() );
      bFirst = true;
      bErrDrive = false;
      aCarCoords.start();
      lNewSTime = lSTime = getStartDay( lETime, 0 );
      if( isStopCount() ) {
        iR0 = 0;
        StopPoints = null;
      }
      return true;
    }
    return false;
  }

  /**
   * Returns one of three midnights in the default time zone. With lSTime 0 it is midnight at the
   * start of today; with lETime 0 it is midnight at the start of lSTime's day; otherwise it is
   * midnight at the end of lSTime's day plus 1 ms, or 0 when both times share the same day of the
   * year.
   */
  public long getStartDay( long lSTime, long lETime ) {
    long lDate = 0;
    int iD, iM, iY ;
    Calendar DateE = GregorianCalendar.getInstance();
    if( lSTime == 0 ) {
      iY = DateE.get( Calendar.YEAR );
      iM = DateE.get( Calendar.MONTH );
      iD = DateE.get( Calendar.DATE );
      lDate = new GregorianCalendar( iY, iM, iD, 0, 0 ).
                getTime().getTime();
    } else {
      Calendar DateS = GregorianCalendar.getInstance();
      DateS.setTime( new Date( lSTime ) );
      if( lETime > 0 ) {
        DateE.setTime( new Date( lETime ) );
        int iDayS = DateS.get(Calendar.DAY_OF_YEAR);
        int iDayE = DateE.get(Calendar.DAY_OF_YEAR);
        if( iDayS != iDayE ) {
          iY = DateS.get( Calendar.YEAR );
          iM = DateS.get( Calendar.MONTH );
          iD = DateS.get( Calendar.DATE );
          // Hour 24 rolls over to midnight of the next day in the lenient GregorianCalendar.
          lDate = new GregorianCalendar( iY, iM, iD, 24, 0 ).
                    getTime().getTime();
          lDate++;
        }
      } else {
        iY = DateS.get( Calendar.YEAR );
        iM = DateS.get( Calendar.MONTH );
        iD = DateS.get( Calendar.DATE );
        lDate = new GregorianCalendar( iY, iM, iD, 0, 0 ).
                  getTime().getTime();
      }
    }
    return lDate;
  }

  /**
   * Hook that decides whether a state means panic; here it always returns false.
   */
  public boolean setPanic( int iState ) {
    return false;
  }

  /**
   * Writes the transition events of a new row, all stamped with lSTime. Leaving a negative code
   * gives 4 (from -1) or 6 (from -2), stop to drive gives 1, drive to stop gives 2, and entering a
   * negative code gives 3 or 5. From -1 to 0 this writes events 4 and 2. Nothing is written until
   * a path row exists.
   */
  public void firstPathEvent( DbAccess DbOut, DbAccess DbOutEvent, long lETime, Point2D aCoord )
                            throws MException {
    if( iPathID > 0 ) {
      if( setPanic( iState ) ) {
        saveEvent( 11, DbOutEvent, iPathID, lSTime, null );
      }
      if( iOldRID < 0 && iRID != iOldRID )
        saveEvent( ( iOldRID == -1 ) ? 4 : 6, DbOutEvent, iPathID, lSTime, null );

      int iEvent = 0;   // no event
      if( iRID > 0 && iOldRID <= 0 )
        iEvent = 1;     // stop -> drive
      else if(  iRID == 0 && iOldRID != 0 )
        iEvent = 2;     // drive -> stop
      saveEvent( iEvent, DbOutEvent, iPathID, lSTime, null );

      if( iRID < 0 && iRID != iOldRID )
        saveEvent( ( iRID == -1 ) ? 3 : 5, DbOutEvent, iPathID, lSTime, null );
    }
  }
  
  /**
   * Runs after each path update or when no row can be updated; it does nothing here.
   */
  public void updatePathEvent( DbAccess DbOut, DbAccess DbOutEvent, 
                    long lETime, Point2D aP ) throws MException {
  }

  /**
   * Runs before an existing row is saved; it does nothing here.
   */
  public void addUpdatePath( DbAccess DbOut ) throws MException {
  }

  public void updatePath( DbAccess DbOut, DbAccess DbOutEvent, 
                        long lETime, double dX, double dY  ) {
    updatePath( DbOut, DbOutEvent, lETime, new Point2D.Double( dX, dY ) );
  }
  
  /**
   * Extends the current row up to lETime and can append a point. When the coordinate buffer is
   * full and a point is given, a new row continues the path instead. With no row or no DbOut, only
   * updatePathEvent runs.
   */
  public void updatePath( DbAccess DbOut, DbAccess DbOutEvent, 
                          long lETime, Point2D aP ) {
    if( isDebug( 95 ) )   Log.info( "updatePath " + iPathID + " " 
              + aCarCoords.getCount() + 
              (( aP != null )? " " + aP.getX() + " " + aP.getY() : "" ) );
    try {
      if( iPathID > 0 && DbOut != null ) {
        // Splitting a full path: the new row keeps the old code and starts at lNewSTime; iPathID 0
        // makes it an insert, whose id is read after commit.
        if( aCarCoords.isFull() && aP != null ) {

          lSTime = lNewSTime;
          aCarCoords.restart();
          firstPathStart();
          DbOut.addNew();

          DbOut.setInt( "car_id", getID() );
          DbOut.setInt( "rid", iOldRID );
          DbOut.setTime( "stime", new Date( lSTime ) );
          DbOut.setInt( "state", iState );
          iPathID = 0;
          iDistance0 += iDistanceL;
          iDistanceL = 0;

        } else {
          // Ordinary update: the code changes only when no new row is pending, and when a stop
          // turns into a drive, the drive-to-stop event (type 2) of this row is deleted.
          updatePathStart();
          DbOut.setID( iPathID );
          DbOut.edit();
          // event
          if( iOldRID != iRID && !bFirst ) {
            DbOut.setInt( "rid", iRID );
            if( iRID > 0 && iOldRID <= 0 ) {
              boolean bDel = DbOutEvent.delete( "CAR_PATH_ID=" + iPathID + 
                                " and CAR_EVENT_TYPE_ID=2" );
              if( isDebug( 95 ) ) Log.info( "delete (" + bDel + ") event stoped: "
                          + iOldRID + " -> " + iRID );
            }
            iOldRID = iRID;
          }
        }

        // time, rounded to seconds
        long l = (lETime - lSTime + 500) / 1000;
        // Rounded to seconds and clamped at 0 for end times before the start.
        if( l < 0 ) l = 0;
        DbOut.setInt( "ltime", (int)l );
        
        // fill coordinates including last coord
        if( (iRID > 0 || iOldRID < 0 && bFirst ) && aP != null ) {
          // Points are stored only while driving, or when an error row is being closed into a
          // pending new row.
          aCarCoords.addCoord( aP );
          int iLength = aCarCoords.getLength();
          if( iLength > 0 ) DbOut.setLong( "length", iLength );
          addPathCoord( DbOut );
        }
        
        if( iRID > 0 ) { 
          updateDistance( DbOut );
        }
        
        if( iPathID > 0 ) {
          addUpdatePath( DbOut );
        } else {
          addFirstPath( DbOut, lETime );
        }

        DbOut.update();
        DbOut.commit();
        // After a split, the inserted row becomes the current one.
        if( iPathID == 0 ) iPathID = DbOut.getID();
        updatePathEvent( DbOut, DbOutEvent, lETime, aP );
        // change distance and rid
        updateOldDistance( DbOut, -1 );
      } else {
        updatePathEvent( DbOut, DbOutEvent, lETime, aP );
      }
    } catch( MException e ) {
      Log.log( e );
    } catch (Exception aE) {
      Log.error( null, aE, true );
    } catch (Error aE) {
      Log.error( null, aE, true );
    } finally {
      updatePathEnd( DbOut );
    }
    // When a new row is pending, the coordinates restart at this point (driving) or empty, and
    // lSTime moves here, so firstPath starts the next row at this packet.
    if( bFirst ) {
      if( aP != null && iRID > 0 ) {
        aCarCoords.start( aP );
      } else {
        aCarCoords.start();
      }
      lSTime = lETime;
    }
  }

  /**
   * Distance of the current row is the reading minus the base: base 48 800 and reading 50 150 give
   * 1 350. It is skipped while stopped, and the reading is marked used.
   */
  private void updateDistance( DbAccess DbOut ) throws MException {
    if( hasDistance() && iRID != 0 && iNewDistance > 0 ) {
      iDistanceL = iNewDistance - iDistance0;
      if( iDistanceL > 0 ) DbOut.setInt( "distance", iDistanceL );
      iNewDistance = 0;
    }
  }
  
  /**
   * When a stop row follows a drive, distance that arrived after the drive row closed is added to
   * that previous row. iOldDistance -1 means its stored distance is read first. The base then
   * moves to the reading, and database errors leave the previous row unchanged.
   */
  private void updateOldDistance( DbAccess DbOut, int iOldDistance ) {
    if( hasDistance() && iRID == 0 && iNewDistance > 0 && iOldPathID != iPathID ) {
      iDistanceL = iNewDistance - iDistance0;
      if( iDistanceL > 0 ) {
        try {
          if( iOldDistance < 0 && 
              DbOut.select( "select distance from car_path where id=" + iOldPathID ) ) {
            iOldDistance = DbOut.getInt( "distance" );
          }
          if( iOldDistance >= 0 ) {
            iDistanceL += iOldDistance;
            DbOut.edit( iOldPathID );
            DbOut.setInt( "distance", iDistanceL );
            DbOut.update();
            DbOut.commit();
          }
          iDistance0 = iNewDistance;
          iDistanceL = 0;
          iNewDistance = 0;
        } catch( MException e ) {
        }
      }
    }
  }

  /**
   * Joins event subscriptions with their event types; the result is kept open in DbMail.
   */
  private static String sQueryEventMail = "select car_event_type.id as event_id, name, email from car_event_user left join car_event_type on " +
                        "car_event_type.id=car_event_user.car_event_type_id ";
  private DbAccess DbMail = null;

  /**
   * Inserts one event row. Event 0 or a null handle writes nothing, the path link is left out when
   * iPathID is not positive, and failures are silently dropped. For live cars the first saved
   * event also opens the mail query once.
   */
  public void saveEvent( int iEvent, DbAccess DbOutEvent, int iPathID, long lTime, String sPar ) {
    if( iEvent > 0 && DbOutEvent != null ) {
      try {
        DbOutEvent.addNew();
        if( iPathID > 0 ) DbOutEvent.setInt( "car_path_id", iPathID );
        DbOutEvent.setInt( "car_id", getID() );
        DbOutEvent.setInt( "car_event_type_id", iEvent );
        DbOutEvent.setTime( "stime", new Date( lTime ) );
        addEvent( iEvent, DbOutEvent, iPathID, lTime, sPar );
        DbOutEvent.update();
        DbOutEvent.commit();
        if( !bHistory && DbMail == null ) {
          DbMail = new DbAccess( DbOutEvent );
          DbMail.select( sQueryEventMail );
        }
      } catch( MException e ) {
      }
    }
  }
  
  /**
   * Hook that fills extra event columns; here it only stores sPar when it is not null.
   */
  public void addEvent( int iEvent, DbAccess DbOutEvent, int iPathID, long lTime, String sPar ) throws MException {
    if( DbOutEvent != null && sPar != null ) DbOutEvent.setString( "par", sPar );
  }

  public void saveEvent( int iEvent, DbAccess DbOutEvent, int iPathID, long lTime, int iPar ) {
    saveEvent( iEvent, DbOutEvent, iPathID, lTime, Integer.toString( iPar ) );
  }
  
  /**
   * A car is visible when it has a position to draw.
   */
  public boolean isVisible() {
    if( getDrawCoord() != null ) return true;
    return false;
  }  

  /**
   * A current coordinate needs a non-negative code and a valid path coordinate.
   */
  public boolean hasCurrentCoord() {
    if( iRID >= 0 && hasValidCoord() ) return true;
    return false;
  }  
  
  public boolean isVisible( CarsSight Sight ) {
    if( isVisible() && 
        (Sight.getUserGroupID() == 0 || iUserGroupID == Sight.getUserGroupID()) ) return true;
    return false;
  }  
  
	public Point2D getCoord() {
    // Prefers the path end and falls back to the draw packet only when aCarCoords is null.
    return ( aCarCoords != null )? aCarCoords.getCoord() : getDrawCoord();
	}
  
  public GeomPoint getGeom() {
		return new GeomPoint( CarsServlet.COORD_SRID, getCoord() );
  }
  
  public void drawPath( DbAccess Db, MapGraphic MapGr, int iUserGroupID ) throws MException {
  }
  
  /**
   * Draws a green 6-pixel circle around each remaining row of the GPS query.
   */
  public void drawGPSData( DbAccess Db, MapGraphic MapGr ) throws MException {
    int iD = 6;
    while( Db.next() ) {
      double dX = Db.getDouble( "x" );
      double dY = Db.getDouble( "y" );
      java.awt.Point P = MapGr.getCoord( dX, dY );
      MapGr.gr.setColor( Color.green );
      MapGr.gr.drawOval( P.x - iD / 2, P.y - iD / 2, iD, iD );
    }
  }

  public int getDiam() {
    return 10;
  }


  /**
   * Saves form fields straight to the car row and always returns false. Long.parseLong throws on
   * an IMEI that is null or not a number. The local sData hides the field, so the object keeps its
   * old technical data.
   */
  public boolean update( DbAccess DbOut, HttpServletRequest Request ) throws MException {
    setName( Request.getParameter( "ID_REGNR" ) );
    iUID = GISServlet.getParameterInt( Request, "ID_SID" );
    String sIMEI = GISServlet.getParameterString( Request, "ID_IMEI" );
    String sData = GISServlet.getParameterString( Request, "ID_DATA" );
    String sDriverName = GISServlet.getParameterString( Request, "ID_DRIVER" );
    // update
    DbOut.setTable( "car" );
    DbOut.setID( getID() );
    DbOut.edit();
    DbOut.setInt( "uid", iUID );
    DbOut.setString( "reg_nr", getName() );
    lIMEI = Long.parseLong( sIMEI );
    DbOut.setLong( "imei", lIMEI );
    DbOut.setString( "tehnilisedandmed", sData );
    DbOut.setString( "driver_name", sDriverName );
    DbOut.update();
    DbOut.commit();
    return false;
  }
  
  /**
   * Formats the speed without decimals; the km/h variant below adds the unit.
   */
  public String getSpeed() {
    DecimalFormat decform = new DecimalFormat( "##0" );
    return decform.format( getCurrentSpeed() );
  }
  
  public String getSpeedStringKH() {
    DecimalFormat decform = new DecimalFormat( "##0" );
    return decform.format( getCurrentSpeed() ) + " km/h";
  }
  
  public int getCurrentState() {
    return iState;
  }
  
  /**
   * The packet speed is treated as m/s and turned into km/h: 12.5 gives 12.5 / 1000 * 3600 = 45.
   * While not driving it is 0.
   */
  public int getCurrentSpeed() {
    return ( getLastPacket() != null && iRID > 0 ) ? 
      (int) Math.round( getLastPacket().getSpeed() / 1000d * 3600 ) : 0;
  }
  
  public double getCurrentPower() {
    return ( getLastPacket() != null ) ? getLastPacket().getPower() : 0;
  }

  public OptionsList getCarStates() {
    return getCars().getCarStates();
  }
  
  /**
   * Maps a stored edge, node or drive point to a car state by its code and state bits.
   */
  public int getCarState( CarDrivePoint Edge ) {
      return getCarState( Edge.getRid(), Edge.getState() );
  }
  
  public int getCarState( GraphEdgeCarPath Edge ) {
      return getCarState( Edge.getRid(), Edge.getState() );
  }
  
  public String getCarStatePathName( int iCarState ) {
    return "Path" + iCarState;
  }
  
  public int getCarState( GraphNodeCarPath Node ) {
      return getCarState( Node.getRid(), Node.getState() );
  }
  
  public int getCurrentCarState() {
    return getCarState( iRID, iState );
  }
  
  /**
   * Finds the style element of the template: "PathCur" for the highlighted path, otherwise "Path"
   * followed by the state.
   */
  public Element getPathElement( Document Doc, int iCarState, boolean bCur )
  {
    return bCur? Doc.getElementById( "PathCur" ) : Doc.getElementById( "Path" + iCarState );
  }

  public String getPathColor( Document Doc, int iCarState, boolean bCur )
  {
    return getPathColor( getPathElement( Doc, iCarState, bCur ) );
  }  
  
  public String getPathColor( Element elem )
  {
    // Uses the stroke attribute, or black when the template has no such element.
    return (elem != null) ? elem.getAttribute( "stroke" ) : "black";
  }  
  
  public String getPathColor( Document Doc, DrawPacket P )
  {
    return getPathColor( Doc, P.getCarState(), false );
  }  
  
  /**
   * Draws the car into the SVG: trail first so the marker lies on top, then the marker, name and
   * speed. A known state uses the state colour, state 0 a white marker with a dark gray name.
   */
  public void drawSVG( MapGraphic MapGr0, Point point )
  {
    MapGraphicSVG MapGr = (MapGraphicSVG)MapGr0;
    int iCarState = getCurrentCarState();
    String carcolor = getPathColor( MapGr.getDocument().Doc, iCarState, false );
    if( carcolor == null ) carcolor = "black";
      
    if( getTrail( MapGr ) > 0 ) {
      drawTrail( MapGr );
    }

    MapGr.drawPoint( "CarPoint", null, point, null );
    
    if( getCurrentCarState() > 0 ) {
      MapGr.drawPoint( "CarState", carcolor, point, null );
      MapGr.drawText( "CarID", null, point, getName() );
      MapGr.drawText( "CarSpeed", null, point, getSpeedStringKH() );
    } else {
      MapGr.drawPoint( "CarState", "white", point, null );
      MapGr.drawText( "CarID", "darkgray", point, getName() );
    }
      
    if( iRID > 0 ) {
        Packet aPacket = getLastPacket();
        if( aPacket != null ) {
          carcolor = getTrailColor( MapGr, iCarState );
          double dSpeed = aPacket.getSpeed();
          double dDir = aPacket.getSpeedAngle() / 180 * Math.PI;
          if( dSpeed >= 5 ) {
            int iX = (int)Math.round( Math.sin( dDir ) * dSpeed );
            int iY = (int)Math.round( Math.cos( dDir ) * dSpeed );
            MapGr.drawLine( "Dir", carcolor, point.x, point.y, point.x + iX, point.y - iY );
            MapGr.drawLineDir( "DirR", carcolor, point.x + iX, point.y - iY, dDir );
            MapGr.drawLineDir( "DirL", carcolor, point.x + iX, point.y - iY, dDir );
          }
        }
    }
  }
  
  /**
   * Trail length in packets from the sight's tail setting, 0 without a sight.
   */
  public int getTrail( MapGraphic MapGr )
  {
      CarsSight Sight = (CarsSight)MapGr.getSight();
      return (Sight != null) ? Sight.getTail() : 0;
  }
  
  /**
   * Trail age limit in seconds from the sight, 0 without a sight.
   */
  public int getTrailS( MapGraphic MapGr )
  {
      CarsSight Sight = (CarsSight)MapGr.getSight();
      return (Sight != null) ? Sight.getTailS() : 0;
  }
  
  /**
   * Joins up to iTail recent packets, newest first. Each visible segment is drawn in the colour of
   * its older packet and marks its newer end, and the oldest point is marked after the loop. A
   * positive map projection converts each packet; otherwise its own coordinate is used.
   */
  public void drawTrail( MapGraphic MapGr ) {
    Point aP1 = null;
    int iTail = getTrail( MapGr );
    List<DrawPacket> list = getPackets( iTail, getTrailS( MapGr ) );
    Iterator<DrawPacket> t = list.iterator();
    String sTrailColor = null;
    while( t.hasNext() && --iTail >= 0 ) {
      DrawPacket aP = t.next();
      sTrailColor = getTrailColor( MapGr, aP.getCarState() );
      int iToProjection = MapGr.getProjection();
      Point aP2 = MapGr.getCoord( ( iToProjection > 0 ) ? aP.getCoord( iToProjection ) : 
                        aP.getCoord() );
      if( MapGr.isVisible( aP1, aP2 ) ) {
        drawTrailLine( MapGr, aP1, aP2, sTrailColor );
        drawTrailPoint( MapGr, aP1, sTrailColor );
      }
      aP1 = aP2;
    }
    if( aP1 != null )
      drawTrailPoint( MapGr, aP1, sTrailColor );
  }
  
  /**
   * Hook for trail colours; null here leaves the colour to the SVG template.
   */
  public String getTrailColor( MapGraphic MapGr, int iCarState )
  {
    return null;
  }

  /**
   * Plain Java2D output draws a 5-pixel filled dot and ignores the colour.
   */
  public void drawTrailPoint( MapGraphic MapGr, java.awt.Point P, String sColor )
  {
    if( !(MapGr instanceof MapGraphicSVG) ) { MapGr.gr.fillOval( P.x - 2, P.y - 2, 5, 5 ); return; } // the plain java2d server
    ((MapGraphicSVG)MapGr).drawPoint( "TrailPoint", sColor, P, null );
  }  
  
  public void drawTrailLine( MapGraphic MapGr, java.awt.Point P1, java.awt.Point P2, String sColor )
  {
    if( !(MapGr instanceof MapGraphicSVG) ) { MapGr.gr.drawLine( P1.x, P1.y, P2.x, P2.y ); return; } // the plain java2d server
    ((MapGraphicSVG)MapGr).drawLine( "TrailLine", sColor, P1.x, P1.y, P2.x, P2.y );
  }
      
  /**
   * Java2D badge for the car, scaled by iR 3 and half width iW 25: white backing boxes, trail,
   * position marker, blue frame, then the name and the speed above the point.
   */
  public void drawImage( MapGraphic MapGr, Point P ) {
    int iR = 3;
    int iW = 25;
    
    MapGr.gr.setColor( Color.white );
    MapGr.gr.fillRect( P.x - iW, P.y - iR * 8, iW * 2, iR*5 );
    MapGr.gr.fillRect( P.x - iW + iR * 2, P.y - iR * 12, iW * 2 - iR * 4, iR * 4 );
    
    MapGr.gr.setColor( Color.black );
    MapGr.gr.setStroke( new BasicStroke( 1 ) );
    
    drawTrail( MapGr );
    
    // marker point
    MapGr.gr.drawOval( P.x - iR, P.y - iR, 
            iR * 2 + 1, iR * 2 + 1 );
    MapGr.gr.drawLine( P.x, P.y - iR, P.x, P.y - iR * 3 );
    
    MapGr.gr.fillRect( P.x - iW + iR, P.y - iR*3, iR * 2, iR * 3 ); 
    MapGr.gr.fillRect( P.x + iW - iR * 3, P.y - iR*3, iR * 2, iR * 3 ); 
    
    MapGr.gr.setColor( Color.blue );
    MapGr.gr.setStroke( new BasicStroke( 3 ) );
    
    MapGr.gr.drawLine( P.x - iW, P.y - iR * 3, P.x + iW, P.y - iR * 3 ); 
    MapGr.gr.drawLine( P.x - iW, P.y - iR * 3, P.x - iW, P.y - iR * 7 ); 
    MapGr.gr.drawLine( P.x + iW, P.y - iR * 3, P.x + iW, P.y - iR * 7 ); 
    MapGr.gr.drawLine( P.x - iW + iR, P.y - iR * 8, P.x + iW - iR, P.y - iR * 8 ); 
    
    MapGr.gr.drawOval( P.x - iW, P.y - iR * 8, iR * 2 + 1, iR * 2 + 1 );
    MapGr.gr.drawOval( P.x + iW - iR * 2, P.y - iR * 8, iR * 2 + 1, iR * 2 + 1 );
    
    MapGr.gr.setFont( new Font( "Dialog", 1, iR*4 ) );
    FontMetrics M = MapGr.gr.getFontMetrics();
    
    int iT = M.stringWidth( getName() );
    MapGr.gr.drawString( getName(), P.x - iT/2, P.y - iR * 7 / 2 ); 
    
    MapGr.gr.drawLine( P.x - iW + iR * 2, P.y - iR * 8, P.x - iW + iR * 2, P.y - iR * 11 ); 
    MapGr.gr.drawLine( P.x + iW - iR * 2, P.y - iR * 8, P.x + iW - iR * 2, P.y - iR * 11 ); 
    MapGr.gr.drawLine( P.x + iW - iR * 3, P.y - iR * 12, P.x - iW +iR * 3, P.y - iR * 12 ); 
    MapGr.gr.drawArc( P.x - iW + iR * 2, P.y - iR * 12, 
        iR * 2, iR * 2, 180, -90 ); 
    MapGr.gr.drawArc( P.x + iW - iR * 4, P.y - iR * 12, 
        iR * 2, iR * 2, 0, 90 ); 
    
    String speedtxt = getSpeed();
    iT = M.stringWidth( speedtxt );
    MapGr.gr.drawString( speedtxt, P.x - iT/2, P.y - iR * 17 / 2 ); 
  }

  @Override
  public void draw( MapGraphic MapGr ) {
    // KML output gets a placemark at the lat/lon position; screen output registers a DrawCar for
    // hit tests and then draws as SVG or image depending on the map document.
    if( aDrawPacket == null ) return;
    if( MapGr.isKML() ) { MapGr.getDocKML().addPoint( aDrawPacket.getCoordLL(), null, getName() ); return; } // kml: a Placemark, no screen
    int iToProjection = MapGr.getProjection();
    Point aPoint = MapGr.getCoord( aDrawPacket.getCoord( iToProjection ) );
    if( MapGr.isVisible( aPoint ) ) {
      ((CarsSight)MapGr.getSight()).addDrawCar( new DrawCar( this, aPoint ) );
      if( MapGr.getDocument() != null ) {
        drawSVG( MapGr, aPoint );
      } else {
        drawImage( MapGr, aPoint );
      }
    }
  }
  
  public static String sQueryC = "select * from gps_data where ";

  /**
   * HTML table of the first 100 GPS rows of the sight's period ordered by id, with speed in km/h
   * and rounded coordinates; the title is escaped and the connection is closed even on errors.
   */
  public String GPSDataForm( CarsSight Sight ) throws MException
  {
    String sWhere = Sight.getGPSHistoryWhere();
    DbAccess DbPath = new DbAccess( Sight.Db );
    
    String sTitle = "Auto " +  getName() + " aruanne " + 
      getDateTitle( Sight.BegDate, Sight.EndDate ) +
      " (punktid)";
    sTitle = escapeHTML( sTitle );
    try {
    StringBuffer sForm = new StringBuffer();
    sForm.append( FunHTML.getHeadStart( sTitle, "images/OptPath.css" ) );
    sForm.append( FunHTML.getScript( "images/OptPath.js" ) );
  	sForm.append( FunHTML.getScript( "images/DataForm.js" ) );
    sForm.append( FunHTML.getHeadEnd() );
    sForm.append( FunHTML.getBodyStart( "print_frm" ) );
    sForm.append( FunHTML.InputControl( "ID_WIN_W", "", 800, true ) );
    sForm.append( FunHTML.InputControl( "ID_WIN_H", "", 600, true ) );
    sForm.append( "<TABLE border=1 cellPadding=1 cellSpacing=1" );
    sForm.append( " style=\"HEIGHT: 54px; WIDTH: 100%\"" );
    sForm.append( " width=\"100%\" id=Results " );
    sForm.append( " >" );
    sForm.append( " <CAPTION>" + sTitle + "</CAPTION>" );
    
    sForm.append( "\n<TH scope=\"col\">Kuup\ufffdev ja aeg</TH>" );
    sForm.append( "\n<TH scope=\"col\">Asukoht</TH>" );
    sForm.append( "\n<TH scope=\"col\">Kiirus</TH>" );
    sForm.append( "\n<TH scope=\"col\">D sisend</TH>" );
    sForm.append( "\n<TH scope=\"col\">A sisend</TH>" );
    DbPath.select( sQueryC + sWhere + " order by id limit 100" );
    while( DbPath.next() ) {
      String sDate = GlobalFunc.DateToString( DbPath.getDateTime( "rtime" ) );
      int iSpeed = (int)Math.round(DbPath.getDouble( "sr" ) / 1000d * 3600);
      int iX = (int)Math.round( DbPath.getDouble( "x" ) );
      int iY = (int)Math.round( DbPath.getDouble( "y" ) );
      int iDI = DbPath.getInt( "di" );
      int iAI = DbPath.getInt( "ai2" );
      String sCoord = Integer.toString( iX ) + "," + Integer.toString( iY ); 
      StringBuffer sRow = new StringBuffer( "\n<TR>" );
      sRow.append( "\n<TD scope=\"row\">" + sDate + "</TD>" );
      sRow.append( "\n<TD>" + sCoord + "</TD>" );
      sRow.append( "\n<TD>" + iSpeed + "</TD>" );
      sRow.append( "\n<TD>" + iDI + "</TD>" );
      sRow.append( "\n<TD>" + iAI + "</TD>" );
      sRow.append( "\n</TR>" );
      sForm.append( sRow );
    }
    sForm.append( "\n</BODY>\n</HTML>" );
    return sForm.toString();
    } finally {
      DbPath.close();
    }
  }

  /**
   * Escapes & first, so the entities added by the later replacements are not escaped again: "A<B"
   * becomes "A&lt;B".
   */
  private static String escapeHTML( String s ) {
    if( s == null ) return null;
    return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
        .replace( "\"", "&quot;" ).replace( "'", "&#39;" );
  }
  
  /**
   * Sums per calendar day: drive time and length for rid > 0, stop time for rid = 0 and error time
   * for rid < 0. The comparison with 't' matches the boolean text of PostgreSQL.
   */
  private static String sQueryPPath = 
      "select date_part( 'year', stime) as y, date_part( 'month', stime) as m, date_part( 'day', stime) as d, " +
      "sum( case rid>0 when 't' then ltime else 0 end) as sum_dt, " + 
      "sum( case rid>0 when 't' then length else 0 end) as sum_dl, " +
      "sum( case rid=0 when 't' then ltime else 0 end) as sum_st, " +	
      "sum( case rid<0 when 't' then ltime else 0 end) as sum_et " +	
      "from car_path ";
  private static String sQueryPGroup = " group by y, m, d order by y, m, d";
  
  	
  /**
   * Adds the state, code and car state of one path row; read errors leave the node partly filled.
   */
  public void addPathXML( DOMData Doc, Node Path, DbAccess DbPath ) {
    try {
      int iState = DbPath.getInt( "state" );
      Doc.addChildNode( Path, "state", iState );
      int iRID = DbPath.getInt( "rid" );
      Doc.addChildNode( Path, "rid", iRID );
      int iCarState = getCarState( iRID, iState );
      Doc.addChildNode( Path, "car_state", iCarState );
      Doc.addChildNode( Path, "car_state_name", getCarStateName( iCarState ) );
		} catch( MException e ) {
		}
  }
    
  /**
   * One path node per row with formatted time and length, plus totals; drive time counts only rows
   * with a positive code, and distance appears only when hasDistance is true.
   */
  public DOMData PathXML( CarsSight Sight ) throws ExceptionIS, MException 
  {
    int iSumT = 0;
    int iSumDT = 0;
    int iSumL = 0;
    int iSumD = 0;
    DOMData Doc = Sight.getTemplate();
    Node P = Doc.getRootNode();
    Doc.addChildNode( P, "name", getName() );
    Doc.addChildNode( P, "beginDate", Sight.getHistoryBegDate() );
    Doc.addChildNode( P, "endDate", Sight.getHistoryEndDate() );
    
    DbAccess DbPath = new DbAccess( Sight.Db );
    try {
    // The do-while relies on select leaving the cursor on the first row when it returns true.
    if( DbPath.select( getPathQuery( Sight ) ) ) {
      do {
        Node L = Doc.createChildNode( P, "path" );
        java.sql.Date Date = DbPath.getDateTime( "stime" );
        String sDate = GlobalDate.getDateTimeString( Date );
        int iL = DbPath.getInt( "length" );
        iSumL += iL;
        int iT = DbPath.getInt( "ltime" );
        iSumT += iT;
        int iRID = DbPath.getInt( "rid" );
        if( iRID > 0 )
          iSumDT += iT;
        Doc.addChildNode( L, "id", DbPath.getInt( "id" ) );
        Doc.addChildNode( L, "stime", sDate );
        Doc.addChildNode( L, "ltime", GlobalFunc.getTimeHM2( iT ) );
        Doc.addChildNode( L, "length", GlobalFunc.getLengthKM2( iL ) );
        if( hasDistance() ) {
          int iD = hasDistance() ? DbPath.getInt( "distance" ) : 0;
          iSumD += iD;
          Doc.addChildNode( L, "distance", GlobalFunc.getLengthKM2( iD ) );
        }
        addPathXML( Doc, L, DbPath );
      } while( DbPath.next() );
    }
    Doc.addChildNode( P, "sum_ltime", GlobalFunc.getTimeHM2( iSumT ) );
    Doc.addChildNode( P, "sum_dtime", GlobalFunc.getTimeHM2( iSumDT ) );
    Doc.addChildNode( P, "sum_length", GlobalFunc.getLengthKM2( iSumL ) );
    Doc.addChildNode( P, "sum_distance", GlobalFunc.getLengthKM2( iSumD ) );
    } finally {
      DbPath.close();
    }
    return Doc;
  }
  
  /**
   * Daily summary built from sQueryPPath. A query error is ignored, and the totals are still added
   * with whatever was summed.
   */
  public DOMData PPathXML( CarsSight Sight ) throws ExceptionIS {
    DOMData Doc = Sight.getTemplate();
    Node P = Doc.getRootNode();
    Doc.addChildNode( P, "name", getName() );
    Doc.addChildNode( P, "beginDate", Sight.getHistoryBegDate() );
    Doc.addChildNode( P, "endDate", Sight.getHistoryEndDate() );
    long lSumDT = 0;
    long lSumDL = 0;
    long lSumST = 0;
    long lSumET = 0;
    String sWhere = Sight.getHistoryWhere();
    DbAccess DbPath = null;
    try {
      DbPath = new DbAccess( Sight.Db );
      if( DbPath.select( sQueryPPath + " where " + sWhere + sQueryPGroup ) ) {
        do {
          Node L = Doc.createChildNode( P, "date" );
          int iY = DbPath.getInt( "y" );
          int iM = DbPath.getInt( "m" );
          int iD = DbPath.getInt( "d" );
          int iDL = DbPath.getInt( "sum_dl" );
          lSumDL += iDL;
          int iDT = DbPath.getInt( "sum_dt" );
          lSumDT += iDT;
          int iST = DbPath.getInt( "sum_st" );
          lSumST += iST;
          int iET = DbPath.getInt( "sum_et" );
          lSumET += iET;
          Doc.addChildNode( L, "date", GlobalFunc.DateToString( iD, iM, iY ) );
          Doc.addChildNode( L, "length", GlobalFunc.getLengthKM( iDL ) );
          Doc.addChildNode( L, "drive_time", GlobalFunc.getTimeHM( iDT ) );
          Doc.addChildNode( L, "stop_time", GlobalFunc.getTimeHM( iST ) );
          Doc.addChildNode( L, "error_time", GlobalFunc.getTimeHM( iET ) );
        } while( DbPath.next() );
      }
    } catch( MException e ) {
    }
    
    if( DbPath != null ) DbPath.close();
    Doc.addChildNode( P, "sum_length", GlobalFunc.getLengthKM( lSumDL ) );
    Doc.addChildNode( P, "sum_drive_time", GlobalFunc.getTimeHM( lSumDT ) );
    Doc.addChildNode( P, "sum_stop_time", GlobalFunc.getTimeHM( lSumST ) );
    Doc.addChildNode( P, "sum_error_time", GlobalFunc.getTimeHM( lSumET ) );

    return Doc;
  }
    
  /**
   * Joins events with their type names and path rows; callers append the where clause.
   */
  public String getEventQuery( CarsSight aSight ) {
    return "select car_event.id, car_event_type_id, car_event.stime as stime, name, status, par, object_id " +
          "from car_event " +
          "left join car_event_type on car_event_type.id=car_event.car_event_type_id " +
          "left join car_path on car_path.id=car_event.car_path_id";
  }
    
  /**
   * The parameter replaces a %s in the type name, or is appended after a space: "Speed %s" with
   * "90" gives "Speed 90". Read errors are ignored.
   */
  public void addEventXML( DOMData Doc, Node Root, DbAccess DbPath ) {
    try {
      java.sql.Date Date = DbPath.getDateTime( "stime" );
      String sDate = GlobalDate.getDateTimeString( Date );
      Doc.addChildNode( Root, "date", sDate );
      String sName = DbPath.getString( "name" );
			String sPar = DbPath.getString( "par" );
			if( sPar != null ) {
				int i = sName.indexOf( "%s" );
				if( i >= 0 )
					sName = sName.replace( "%s", sPar );
				else
					sName = sName + " " + sPar;
			}
      Doc.addChildNode( Root, "name", sName );
		} catch( MException e ) {
		}
  }
    
  /**
   * With bMain only events whose status is true are listed; otherwise every event of the period is
   * listed.
   */
  public DOMData EventFormXML( CarsSight Sight, boolean bMain ) throws MException, ExceptionIS 
  {
    // Opts
    DOMData Doc = Sight.getTemplate();
    Node P = Doc.getRootNode();
    Doc.addChildNode( P, "name", getName() );
    Doc.addChildNode( P, "beginDate", Sight.getHistoryBegDate() );
    Doc.addChildNode( P, "endDate", Sight.getHistoryEndDate() );
    Doc.addChildNode( P, "main", bMain );
    
    // list
    String sWhere = Sight.getHistoryWhere( "car_event" );
    DbAccess DbPath = new DbAccess( Sight.Db );
    try {
    if( DbPath.select( getEventQuery( Sight ) + " where " + sWhere + " order by car_event.id" ) ) {
    	do {
        boolean bStatus = DbPath.getBoolean( "status" );
        if( !bMain || bStatus ) {
          Node E = Doc.createChildNode( P, "event" );
          Doc.addChildNode( E, "id", DbPath.getInt( "id" ) );
          addEventXML( Doc, E, DbPath );
        }
    	} while( DbPath.next() );
    }
    } finally {
      DbPath.close();
    }

    return Doc;
  }

  public GraphCarPath createCarPath() throws MException {
    return new GraphCarPath( this );
  }
  
  public GraphCarPath createCarPath( CarsSight aSight ) throws MException {
    return createCarPath( aSight, aSight.getHistoryWhere() );
  }
  
  public GraphCarPath createCarPath( CarsSight aSight, int iPathID ) throws MException {
    return createCarPath( aSight, "id=" + iPathID );
  }
  
  /**
   * Loads at most 500 path rows of the given filter into a graph, as text geometry transformed to
   * the sight projection unless the sight uses the L-Est projection.
   */
  public GraphCarPath createCarPath( CarsSight aSight, String sWhere ) throws MException {
    DbAccess DbPath = new DbAccess( aSight.Db );
    StringBuffer Query = new StringBuffer( "SELECT *, " );
    if( aSight.isProjectionLEst() ) {
      Query.append( "astext( gpath) as t_gpath FROM car_path where " );
    } else {
      Query.append( "astext( transform( gpath, " );
      Query.append( aSight.getProjection() );
      Query.append( ")) as t_gpath FROM car_path where " );
    }
    Query.append( sWhere );
    Query.append( " ORDER BY id LIMIT 500" );
    DbPath.select( Query.toString() );
    GraphCarPath Graph = createCarPath();
    Graph.load( DbPath, aSight );
    Graph.setProjection( aSight.getProjection() );
    
    DbPath.close();
    return Graph;
  }
  
  /**
   * Builds a graph from at most 500 raw GPS rows of the sight's period.
   */
  public GraphCarPath createCarGPSData( CarsSight Sight ) throws MException {
    String sWhere = Sight.getHistoryWhereGPS();
    DbAccess DbPath = new DbAccess( Sight.Db );
    String sQuery = "select * FROM gps_data where ";
    DbPath.select( sQuery + sWhere + " order by id limit 500" );
    GraphCarPath Graph = new GraphCarPath( this );
    Graph.loadGPSData( DbPath );
    DbPath.close();
    return Graph;
  }
  
  /**
   * Draws each path edge as SVG lines styled by its state, then draws stop nodes (code 0) as
   * circles. A negative iCurrent highlights edge -iCurrent - 1 and a positive one highlights node
   * iCurrent - 1: -3 picks edge 2, 3 picks node 2.
   */
  public void drawPathSVG( GraphCarPath Graph, MapGraphic MapGr0 ) {
    MapGraphicSVG MapGr = (MapGraphicSVG)MapGr0;
    Document Doc = MapGr.getDocument().Doc;

    CarsSight Sight = (CarsSight)MapGr.getSight();
    int iCurrent = Sight.iCurrent;
    for( int i = 0; i < Graph.Edges.size(); i++ ) {
      GraphEdgeCarPath Edge = (GraphEdgeCarPath)Graph.Edges.getAt( i );
      Point2D[] Path = Edge.getPath();
      if( Path != null ) {
        int n = Path.length;
        
        Element E = getPathElement( Doc, getCarState( Edge ), i == (-iCurrent - 1) );
        
        int iX0 = 0, iY0 = 0;
        for( int ii = 0; ii < n; ii++ ) {
          Point2D P = Path[ii];
          Point P1 = MapGr.getCoord( P );
          int iX1 = P1.x; 
          int iY1 = P1.y;
          if( ii > 0 && MapGr.isVisible( iX0, iY0, iX1, iY1 ) ) {
            MapGr.drawLine( E, null, iX0, iY0, iX1, iY1 );
            double dx = iX1 - iX0;
            double dy = iY1 - iY0;
            double dax = Math.abs( dx );
            double day = Math.abs( dy );
            // direction arrow in the middle or on long segments
            if( (ii == n / 2 || (dax > 25 || day > 25) ) && (dax >= 1 || day >= 1) ) {
              if( dax == 0 ) {
                dy = ( dy > 0 )?1:-1;
              } else if( day == 0 ) {
                dx = ( dx > 0 )?1:-1;
              } else {
                double dl = Math.sqrt( dx * dx + dy * dy );
                dx /= dl;
                dy /= dl;
              }
              // The arrowhead sits 12 pixels back from the midpoint and 6 pixels to each side. A
              // segment with dx 30 and dy 0 gives lines from the midpoint to (cx - 12, cy - 6) and
              // (cx - 12, cy + 6).
              int iH = 12;
              int mx = (int)(dx * iH + 0.5);
              int my = (int)(dy * iH + 0.5);
              int nx = (int)(dy * iH / 2d + 0.5);
              int ny = (int)(dx * iH / 2d + 0.5);
              int cx = (iX0 + iX1) / 2;
              int cy = (iY0 + iY1) / 2;
              int kx = cx - mx;
              int ky = cy - my;
              
              MapGr.drawLine( E, null, cx, cy, kx + nx, ky - ny );
              MapGr.drawLine( E, null, cx, cy, kx - nx, ky + ny );
            }
          }
          iX0 = iX1;
          iY0 = iY1;
        }
      }
    }

    
    for( int i = 0; i < Graph.Nodes.size(); i++ ) {
      GraphNodeCarPath Node = (GraphNodeCarPath)Graph.Nodes.getAt( i );
      
      if( Node != null && Node.getCoord() != null ) {
          String sColor = getPathColor( Doc, getCarState( Node ), i == iCurrent - 1 );
          if( Node.getRid() == 0 ) {
              Point P = MapGr.getCoord( Node.getCoord() );
              MapGr.drawCircle( "StopPoint", sColor, P.x, P.y );
          }
      }
    }
  }
  
  /**
   * Java2D version: drive edges are drawn in full with the same arrows, other edges only by their
   * first segment, and stop nodes as circles of radius 3.
   */
  public void drawPathImage( GraphCarPath Graph, MapGraphic MapGr ) {
    for( int i = 0; i < Graph.Edges.size(); i++ ) {
      GraphEdgeCarPath Edge = (GraphEdgeCarPath)Graph.Edges.getAt( i );
      Point2D[] Path = Edge.getPath();
      if( Path != null ) {
        if( Edge.getRid() > 0 ) {
          int iX0 = 0, iY0 = 0;
          int n = Path.length;
          for( int ii = 0; ii < n; ii++ ) {
            Point2D P = Path[ii];
            Point P1 = MapGr.getCoord( P );
            int iX1 = P1.x; 
            int iY1 = P1.y;
            if( ii > 0 && MapGr.isVisible( iX0, iY0, iX1, iY1 ) ) {
              MapGr.gr.drawLine( iX0, iY0, iX1, iY1 );
              double dx = iX1 - iX0;
              double dy = iY1 - iY0;
              double dax = Math.abs( dx );
              double day = Math.abs( dy );
              if( (ii == n / 2 || (dax > 25 || day > 25) ) && (dax >= 1 || day >= 1) ) {
                if( dax == 0 ) {
                  dy = ( dy > 0 )?1:-1;
                } else if( day == 0 ) {
                  dx = ( dx > 0 )?1:-1;
                } else {
                  double dl = Math.sqrt( dx * dx + dy * dy );
                  dx /= dl;
                  dy /= dl;
                }
                int iH = 12;
                int mx = (int)(dx * iH + 0.5);
                int my = (int)(dy * iH + 0.5);
                int nx = (int)(dy * iH / 2d + 0.5);
                int ny = (int)(dx * iH / 2d + 0.5);
                int cx = (iX0 + iX1) / 2;
                int cy = (iY0 + iY1) / 2;
                int kx = cx - mx;
                int ky = cy - my;
                
                MapGr.gr.drawLine( cx, cy, kx + nx, ky - ny );
                MapGr.gr.drawLine( cx, cy, kx - nx, ky + ny );
              }
            }
            iX0 = iX1;
            iY0 = iY1;
          }
        } else {
          if( Path.length >= 2 ) {
            Point2D P0 = Path[0];
            Point2D P1 = Path[1];
            Point Ps0 = MapGr.getCoord( P0 );
            int iX0 = Ps0.x; 
            int iY0 = Ps0.y;
            Point Ps1 = MapGr.getCoord( P1 );
            int iX1 = Ps1.x; 
            int iY1 = Ps1.y;
            MapGr.gr.drawLine( iX0, iY0, iX1, iY1 );
          }
        }
      }
    }
    
    // draw markers
    int iR = 3;
    for( int i = 0; i < Graph.Nodes.size(); i++ ) {
      GraphNodeCarPath Node = (GraphNodeCarPath)Graph.Nodes.getAt( i );
      if( Node.getCoord() != null && Node.getRid() == 0 ) {
        Point P = MapGr.getCoord( Node.getCoord() );
      
          MapGr.gr.drawOval( P.x - iR, P.y - iR, iR * 2, iR * 2 );
      }
    }
  }
  
  /**
   * Uses SVG when the map has a document and Java2D otherwise.
   */
  public void drawPath( GraphCarPath Graph, MapGraphic MapGr ) {
    if( MapGr.getDocument() != null )
      drawPathSVG( Graph, MapGr );
    else
      drawPathImage( Graph, MapGr );
  }
  
  /**
   * A missing end date means one day after the start.
   */
  public static String getDateTitle( java.sql.Date DateS, java.sql.Date DateE )
  {
    String sDateS = GlobalFunc.DateToString( DateS );
    String sDateE = "";
    if( DateE != null ) {
        sDateE = GlobalFunc.DateToString( DateE );
    } else {
        long lTime = DateS.getTime();
        lTime += 24 * 60 * 60 * 1000;
        sDateE = GlobalFunc.DateToString( new java.sql.Date(lTime) );
    }
    return sDateS + " - " + sDateE;
  }

    /**
     * The registration name serves as the key in the store.
     */
    public Object getKey() {
      return getName();
    }
    public void setKey( Object Obj ) {
      setName( (String)Obj );
    }

  public String getCode() {
    return Integer.toString( getID() );
  }

	public boolean isPanic() {
    return bPanic;
  }
  public boolean isPanic( int iState ) {
    return false;
  }
	public void setPanic( boolean panic ) {
    this.bPanic = panic;
  }

  /**
   * Adds the live state to the XML. Test cars get their raw last packet; other cars get speed and
   * course while driving and the state name unless the code is -1. Without a packet, only the last
   * packet time is added.
   */
  public void addStateXML( DOMData Doc, Node Root, CarsSight Sight ) {
    Packet P = getLastPacket();
    if( P != null ) {
      String sDate = GlobalFunc.DateToString( new java.sql.Date(P.getTime()) );
      Doc.addChildNode( Root, "last_time", sDate );
      Doc.addChildNode( Root, "power", GlobalData.DoubleToString( P.getPower(), 1 ) );
      if( isTest() ) {
        aLastPacket.setXML( Doc, Doc.addChildNode( Root, "packet" ) );
      } else {
        if( iRID > 0 ) {
          Doc.addChildNode( Root, "speed", getCurrentSpeed() );
        Doc.addChildNode( Root, "course", 
                Math.round( P.getSpeedAngle() ) );
        }
        if( iRID != -1 ) {
          Doc.addChildNode( Root, "state", iState );
          Doc.addChildNode( Root, "state_name", getStateName( iState ) );
        }
      }
    } else if( !isTest() ) {
      long lLastTime = getLastPackTime();
      String sDate = ( lLastTime > 0 ) ? 
        GlobalFunc.DateToString( new java.sql.Date( lLastTime ) ) : "";
      if( sDate != null ) 
        Doc.addChildNode( Root, "last_time", sDate );
    }
    if( !isTest() ) {
      Doc.addChildNode( Root, "rid", iRID );
      int iCarState = getCurrentCarState();
      Doc.addChildNode( Root, "car_state", iCarState );
      Doc.addChildNode( Root, "car_state_name", getCarStateName( iCarState ) );
    }
    if( aDrawPacket != null ) {
      Doc.addChildNode( Root, "coord", GlobalGIS.getAsXY( getDrawCoord() ) );
      Doc.addChildNode( Root, "coord_ll", GlobalGIS.getAsLL( getDrawCoord( Projection.CS_LL ) ) );
    }
  }  
  
  /**
   * State names come from the packet class of the tracker type and are empty for other types.
   */
  public String getStateName( int iState )
  {
    if( isControlTypeRover() )
      return PacketRoverV8.getStateString( iState );
    else if( isControlTypeMKA() )
      return PacketMKA.getStateString( iState );
    else
      return "";
  }

  /**
   * Writes the identity and settings fields of the car.
   */
  public void setXML( DOMData Doc, Node Root )
  {
    Doc.addChildNode( Root, "id", getID() );
    Doc.addChildNode( Root, "uid", getUID() );
    Doc.addChildNode( Root, "imei", getIMEI() );
    Doc.addChildNode( Root, "sim", lSIM );
    Doc.addChildNode( Root, "name", getName() );
    Doc.addChildNode( Root, "data", getData() );
    Doc.addChildNode( Root, "debug", iDebug );
  }

  public boolean isUserGroup( int iUserGroupID ) {
    if( this.iUserGroupID == iUserGroupID ) return true;
    return false;
  }

  /**
   * Log name by precedence: name, then UID, then IMEI, then a shared name.
   */
  public String getLogName() {
    if( getName() != null && getName().length() > 0 ) {
      return "Car " + getName();
    } else if( iUID > 0 ) {
      return "Car" + iUID;
    } else if( lIMEI > 0 ) {
      return "Car" + lIMEI;
    } else {
      return "CarsMsgs";
    }
  }
  
  /**
   * True when the car's debug level is at least the given level.
   */
  public boolean isDebug( int iDebug ) {
    if( this.iDebug >= iDebug ) return true;
    return false;
  }
  
  public boolean isNewForm()
  {
    return true;
  }
  
	/**
	 * Builds a read-only query form for this car's row, styled for the current request.
	 */
	public DOMData getFormXML( HttpServletRequest aRequest, CarsSight aSight ) throws ExceptionIS {
    DOMData aDoc = null;
    String sReq = aRequest.getParameter( "REQUEST" );
    QService aQService = aSight.createQService();
    aQService.setID( getID() );
    aQService.setTableName( "car" );
    aDoc = aQService.doQuery( aRequest, 0 );
    aDoc.setFileXSL( aSight, sReq );
    aDoc.setChildNodeValue( aDoc.getRootNode(), "edit", false );
    return aDoc;
  }
      
  /**
   * Adds the car list and marker coordinates to the base form. With markers, return codes 1 and 2
   * become 5 and 6, and codes 4 to 6 carry the marker pixels.
   */
  @Override
  public DOMData getFormXML( HttpServletRequest Request, Sight Sight, 
        boolean bEdit, int iRet ) throws ExceptionIS 
  {
    CarsSight aSight = (CarsSight)Sight;
    DOMData Doc = super.getFormXML( Request, Sight, bEdit, iRet );
    Node Root = Doc.getRootNode();
    
    Doc.addChildNode( Root, "DataObjects", aSight.getCars(), getID(), false, false );
    
    int[] iAXY = null;
    if( iRet == 1 && aSight.hasMarkers() ) iRet = 5;
    else if( iRet == 2 && aSight.hasMarkers() ) iRet = 6;
    if( iRet >= 4 && iRet <= 6) iAXY = aSight.getMarkersDraw();
    Doc.addChildNode( Root, "iax", iAXY, 0, true );
    Doc.addChildNode( Root, "iay", iAXY, 1, true );
    
    Doc.setChildNodeValue( Root, "return", iRet );
    Doc.setChildNodeValue( Root, "window", !aSight.isDataForm() );
    return Doc;
  }
  
  /**
   * Turns base form results into map actions. -9 closes the form and clears the markers; -1
   * centres on the car or clears the markers; 1 sets and 2 clears the marker; 11 ends panic and
   * saves event 13; 12 goes to the car; 0 marks the car's position.
   */
  @Override
  public int ctrlFormXML( HttpServletRequest Request, Sight aSight, boolean bEdit )
  {
    CarsSight aCarsSight = (CarsSight)aSight;
    int iRet = super.ctrlFormXML( Request, aSight, bEdit );
    if( iRet != 0 ) {
      if( iRet == -9 ) {
        aSight.CurDataObject = null;
        aCarsSight.clearMarkers();
      } else if( iRet == -1 ) {
        if( aSight.getRequest( Request ).equalsIgnoreCase( "CarForm" ) ) {
          if( aCarsSight.hasMarkers() ) {
            aCarsSight.clearMarkers();
            iRet = 4;
          } else {
            iRet = 0;
          }
        } else if( getDrawCoord() != null ) {
          aCarsSight.setMarkers( getDrawCoord() );
          iRet = aCarsSight.gotoVisible( CarsServlet.COORD_SRID, getDrawCoord() );
        } else if( aCarsSight.hasMarkers() ) {
          aCarsSight.clearMarkers();
          iRet = 4;
        } else {
          iRet = 0;
        }
      } else if( iRet == 1 ) {
        aCarsSight.setMarkers( getDrawCoord() );
        iRet = 0;
      } else if( iRet == 2 ) { 
        aCarsSight.clearMarkers();
        iRet = 0;
      } else if( iRet == 11 ) {   // stop panic
        setPanic( false );
        DbAccess DbOutEvent = null;
        try {
          DbOutEvent = new DbAccess( aSight.Db );
          DbOutEvent.setTable( "car_event", "id" );
          saveEvent( 13, DbOutEvent, iPathID, GlobalDate.getCurrentDate().getTime(), "" );
        } catch( MException E ) {
          aSight.setError( E );
        } finally {
          if( DbOutEvent != null ) DbOutEvent.close();
        }
        iRet = 0;
      } else if( iRet == 12 ) {
        aCarsSight.gotoCar( this );
        aCarsSight.setMarkers( getDrawCoord() );
        iRet = 1;
      } else if( iRet == 13 ) {
        iRet = 0;
      }
    } else {
      aCarsSight.setMarkers( getDrawCoord() );
      iRet = 0;
    }
    return iRet;
  }

  
  /**
   * Tooltip HTML with the bold name and the driver name, which is empty here.
   */
  public String getTooltip( CarsSight aSight )
  {
    StringBuffer Tooltip = new StringBuffer();
    Tooltip.append( "<b>" );
    Tooltip.append( getName() );
    Tooltip.append( "</b>" );
    Tooltip.append( "<small><i>" );
    Tooltip.append( getDriverName( aSight ) );
    Tooltip.append( "</i></small> " );
    return Tooltip.toString();
  }

  /**
   * Adds a car node with the identity fields followed by the live state.
   */
  public void getTooltipXML( DOMData aDoc, CarsSight aSight ) {
    Node aCN = aDoc.createChildNode( aDoc.getRootNode(), "car" );
    setXML( aDoc, aCN );
    addStateXML( aDoc, aCN, aSight );
  }    

  public String getDriverName( CarsSight aSight ) {
    return "";
  }
  
  public int getUserGroupID() {
    return iUserGroupID;
  }
  
  public void setUserGroupID( int iUserGroupID ) {
    this.iUserGroupID = iUserGroupID;
  }
  
  public String getCarStateName( int iCarStateID ) {
      CarsStore Cars = getCars();
      return ( Cars != null ) ? Cars.getCarStateName( iCarStateID ) : null;
  }
  
  public OptionsList getStates() {
      CarsStore Cars = getCars();
      return ( Cars != null ) ? Cars.getCarStates() : null;
  }
  
  /**
   * Checks the state options with values 1 to size and returns the id of the first whose rule
   * matches the code and state bits, or 0 when none match or no store is set.
   */
  public int getCarState( int iRID, int iState ) {
      int iCarState = 0;
      OptionsList CarStates = this.getStates();
      if( CarStates != null ) {
          for( int i = 1; i <= CarStates.size(); i++ ) {
              CarState CS = (CarState)(CarStates.getObjectByValue( i ));
              if( CS.isCarState( iRID, iState ) ) {
                  iCarState = CS.getID();
                  break;
              }
          }
      }
      return iCarState;
  }
  
  /**
   * Live state for forwarding; speed and course are left out for negative states, and coordinates
   * appear only when known.
   */
  public DOMData sendXML() throws ExceptionIS {
      CarsStore Cars = getCars();
      DOMData Doc = Cars.getTemplate();
      Node Root = Doc.getRootNode();
      
      Packet P = getLastPacket();
      if( P != null ) {
          Doc.addChildNode( Root, "car_id", getID() );
          Doc.addChildNode( Root, "time", P.getTime() );
          if( getCurrentState() >= 0 ) {
            Doc.addChildNode( Root, "speed", P.getSpeed() );
            Doc.addChildNode( Root, "course", P.getSpeedAngle() );
          }
          Point2D PLL = P.getCoordLL();
          if( PLL != null ) 
            Doc.addChildNode( Root, "coord_ll", GlobalGIS.getAsLL( PLL ) );
          Doc.addChildNode( Root, "power", GlobalData.DoubleToString( P.getPower(), 1 ) );
      } else {
          Doc.addChildNode( Root, "time", getLastPackTime() );
      }
      Doc.addChildNode( Root, "rid", iRID );
      Doc.addChildNode( Root, "state", getCurrentState() );
      Doc.addChildNode( Root, "car_state", getCurrentCarState() );
      if( getDrawCoord() != null ) 
        Doc.addChildNode( Root, "coord", GlobalGIS.getAsXY( getDrawCoord() ) );
      return Doc;
  }
  
  /**
   * Fills the packet from forwarded XML. Only a server with no onward forwarding address applies
   * the code and state and adds the packet, without any database path logic. Always returns true.
   */
  public boolean receiveXML( DOMData Doc, Packet aPacket ) 
  {
      boolean bRet = true;
      
      Node Root = Doc.getRootNode();
      aPacket.setCoord( GlobalGIS.getCoordFromXY( Doc.getValue( Root, "coord" ) ) );
      aPacket.setCoordLL( GlobalGIS.getCoordFromLL( Doc.getValue( Root, "coord_ll" ) ) );
      
      aPacket.setSpeed( Doc.getDoubleValue( Root, "speed" ) );
      aPacket.setSpeedAngle( Doc.getDoubleValue( Root, "course" ) );
      aPacket.setPower( Doc.getDoubleValue( Root, "power" ) );
      aPacket.setTime( Doc.getLongValue( Root, "time" ) );
      
      if( CarsServlet.sPacketSend == null ) {
        iRID = Doc.getIntValue( Root, "rid" );
        iState = Doc.getIntValue( Root, "state" );
        addPacket( aPacket );
      }
      
      return bRet;
  }
  
  public CarsSight getCarsSight() {
      CarsStore aCars = getCars();
      return ( aCars != null ) ? aCars.getCarsSight() : null;
  }
  
  public Database getDB() {
      CarsStore aCars = getCars();
      return ( aCars != null ) ? aCars.getDB() : null;
  }
  
  public Point2D[] getCoords() {
    return aCarCoords.getCoords2D();
  }
  
  public Point2D getCoord( int i ) {
    return aCarCoords.getCoord( i );
  }
  
  public void setCoords( Point2D[] aCoords ) {
    aCarCoords.setCoords( aCoords );
  }
  
  public void setCoords() {
    aCarCoords.setCoords();
  }
  
  public void setCoord( int i, Point2D aCoord ) {
    aCarCoords.setCoord( i, aCoord );
  }

  /**
   * Path rows of the sight's period in id order.
   */
  public String getPathQuery( CarsSight aSight ) {
    StringBuffer Query = new StringBuffer( "select * from car_path where " );
    Query.append( aSight.getHistoryWhere() );
    Query.append( " order by id" );
    return Query.toString();
  } 

  public String getPathQueryNewDBx( CarsSight aSight ) {
    StringBuffer Query = new StringBuffer( "select *, astext( gpath) as t_gpath from car_path where " );
    Query.append( aSight.getHistoryWhere() );
    Query.append( " order by id" );
    return Query.toString();
  } 
  
  public CarsStore getCars() {
      return (CarsStore)getDataObjects();
  }
  
  /**
   * True while a stop is being collected, even before its first point is added.
   */
  public boolean isStopCount()
  {
    if( StopPoints != null ) return true;
    return false;
  }
  
  public int getStopCount()
  {
    return (StopPoints != null) ? StopPoints.size(): 0;
  }
  
  public void addStopPoint( Point2D aP )
  {
    if( StopPoints == null ) StopPoints = new ArrayList<Point2D>();
    StopPoints.add( aP );
  }

  @Override
  public synchronized void set( DataObject DO ) {
    super.set( DO );
    Car aCar = (Car)DO;
    sData = aCar.sData;
    iUID = aCar.iUID;
    lIMEI = aCar.lIMEI;
    iDebug = aCar.iDebug;
  }  
  
  public ISServlet getServlet()
  {
    return getCars().getServlet();
  }
  
  public void setControlTypeRover()
  {
    iControlType = CONTROL_TYPE_ROVER;
  }
  
  public void setControlTypeMKA()
  {
    iControlType = CONTROL_TYPE_MKA;
  }
  
  public void setControlTypeFM4()
  {
    iControlType = CONTROL_TYPE_FM4;
  }
  
  public boolean isControlTypeRover()
  {
    if( iControlType == CONTROL_TYPE_ROVER ) return true;
    return false;
  }
  
  public boolean isControlTypeMKA()
  {
    if( iControlType == CONTROL_TYPE_MKA ) return true;
    return false;
  }
  
  public boolean isControlTypeFM4()
  {
    if( iControlType == CONTROL_TYPE_FM4 ) return true;
    return false;
  }
  
  public Point2D getDrawCoord() {
    return (aDrawPacket != null) ? aDrawPacket.getCoord() : null;
  }

  public Point2D getDrawCoord( int iProjection ) {
    return (aDrawPacket != null) ? aDrawPacket.getCoord( iProjection ) : null;
  }
  
  public GeomPoint getDrawGeom() {
    return (aDrawPacket != null) ? aDrawPacket.getGeom() : null;
  }
  
  public Point2D getMapCoord( CarsSight aSight ) {
    return (aDrawPacket != null) ? aDrawPacket.getCoord( aSight.getProjection() ) : null;
  }
  
  public void setUID( int iuid ) {
    iUID = iuid;
  }
  
  public void setIMEI( long limei ) {
    lIMEI = limei;
  }
  
  /**
   * Hook that turns on odometer distance handling; it is off here.
   */
  public boolean hasDistance() {
    return false;
  }
  	
  public boolean isInRoaming()
  {
    return false;
  }
  
  public long getTimeout()
  {
    return getTimeout( GlobalDate.getCurrentDate().getTime() );
  }
  
  /**
   * Returns the instant the car timed out before lPTime, or 0. Roaming and stop timeouts are in
   * seconds, the drive timeout in ms, and a zero setting disables its case; a -1 code never times
   * out. Last packet 12:00:00, stopped, CAR_STOP_TIMEOUT 600 and a packet at 12:15 give 12:10.
   */
  public long getTimeout( long lPTime )
  {
    long lLast = getLastPackTime();
    if( lLast > 0 && iRID != -1 ) {
      if( isInRoaming() ) {
        if( CarsServlet.CAR_ROAMING_TIMEOUT == 0 ) return 0;
        lLast += CarsServlet.CAR_ROAMING_TIMEOUT * 1000;    
      } else if( iRID > 0 ) {
        if( CarsServlet.CAR_TIMEOUT == 0 ) return 0;
        lLast += CarsServlet.CAR_TIMEOUT;    
      } else {
        if( CarsServlet.CAR_STOP_TIMEOUT == 0 ) return 0;
        lLast += CarsServlet.CAR_STOP_TIMEOUT * 1000;    
      }
      if( lPTime > lLast ) {
        return lLast;
      }
    }
    return 0;
  }
  
  /**
   * Closes the path at the timeout instant. A drive with a pending stop ends at the stop start,
   * then a day change, a post-restore packet, a pending row older than STOP_TIME, or a plain
   * extension is handled. After that, the car enters the -1 code with a new row when a valid
   * position exists.
   */
  public void timeoutPath( DbAccess DbOut, DbAccess DbOutEvent, long lETime ) {
    // last movement timeout
    if( iRID > 0 && isStopCount() ) {
      Point2D aP0 = aCarCoords.getCoord();
      updatePath( DbOut, DbOutEvent, lNewSTime, aP0 );
      lSTime = lNewSTime;
      iRID = 0;
      bFirst = true;
    }
    // new day
    if( isNewDay( DbOut, DbOutEvent, lETime ) ) {
      if( lETime > lSTime ) {
        aCarCoords.start();
        firstPath( DbOut, DbOutEvent, lETime, null );
        lNewSTime = lETime;
        lSTime = lETime;
      }
      bStart = false;
    } else if( bStart ) {
      // old lSTime
      bStart = false;
      lSTime = lLTime;
      if( lETime > lSTime ) {
        aCarCoords.start();
        firstPath( DbOut, DbOutEvent, lETime, null );
        lNewSTime = lETime;
        lSTime = lETime;
      }
    } else if( bFirst ) {    // timeout after stop or errdrive
      if( (lETime - lSTime) >= CarsServlet.STOP_TIME ) {
        aCarCoords.start();
        firstPath( DbOut, DbOutEvent, lETime, null );
        lNewSTime = lETime;
        lSTime = lETime;
      }
    } else {
      updatePath( DbOut, DbOutEvent, lETime, null );
      lNewSTime = lETime;
      lSTime = lETime;
    }
    iRID = -1;
    aCarCoords.start();
    if( hasValidCoord() )   // update last coord data  
      firstPath( DbOut, DbOutEvent, lETime, null );
  }

  public boolean hasValidCoord() {
    return aCarCoords.hasValidCoord();
  }

  /**
   * Marks this car as running in the store while a row is written; updatePathEnd clears the mark.
   */
  public boolean firstPathStart() {
    getCars().setRun( getName() );
    return true;
  }
  
  public void updatePathStart() {
    getCars().setRun( getName() );
  }

  public void updatePathEnd( DbAccess DbOut ) {
    getCars().resetRun();
  }
  
  private boolean bWaitTimeout = false;
  /**
   * Claims the timeout flag under the lock; returns true when another caller already holds it.
   */
  private synchronized boolean mustWaitTimeout() {
    if( !bWaitTimeout ) {
      bWaitTimeout = true;
      return false;
    } else  return true;
  }
  /**
   * Waits for the flag in one-second steps, giving up after about ten seconds without claiming it;
   * resetRunTimeout releases it.
   */
  public void setRunTimeout( boolean bTimeoutProcess ) {
    int iWaitNr = 10;
    while( mustWaitTimeout() ) {
      Log.info( "WaitTimeout " + bTimeoutProcess + getName() );
      if( --iWaitNr >= 0 ) {
        try { Thread.sleep( 1000 ); } catch (InterruptedException ex) { }
      } else {
        Log.info( "Interupt timeout" + bTimeoutProcess + " " + getName() );
        break;
      }
    }
  }
  public boolean isWaitTimeout() {
    return bWaitTimeout;
  }
  
  public void resetRunTimeout() {
    bWaitTimeout = false;
  }  

  /**
   * Drive rows of the sight's period in id order.
   */
  public String getDriveQuery( CarsSight aSight ) {
    StringBuffer Query = new StringBuffer( "select * from" );
    Query.append( " car_drive" );
    Query.append( " where " );
    Query.append( aSight.getHistoryWhere() );
    Query.append( " order by id" );
    return Query.toString();
  } 

  @Override
  public String toString() {
    return "Car " + getName() + " " + getID() + " " + getUID() + " " + getIMEI();
  }

  public void setNoHistory() {
    
  }

  /**
   * Manhattan distance in pixels to the drawn car, or -1 when it is 10 or more: an offset of (3,
   * 4) gives 7, an offset of (6, 5) gives -1.
   */
  public int getLength( DrawCar aDrawCar, int iX, int iY ) {
    int iLen = Math.abs( iX - aDrawCar.getCoord().x ) + Math.abs( iY - aDrawCar.getCoord().y );
    return (iLen < 10 ) ? iLen : -1;
  }

  /**
   * Rectangle of the given size centred on the current coordinate, or null without a position.
   */
  public Rectangle2D getDrawRect( double dWidth, double dHeight ) {
    Point2D aCoord = getCoord();
    if( aCoord != null )
      return new Rectangle2D.Double( aCoord.getX() - dWidth * 0.5, aCoord.getY() - dHeight * 0.5,
          dWidth, dHeight );
    return null;
  }  
}
