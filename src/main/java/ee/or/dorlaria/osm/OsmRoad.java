/*
 * Models one directed road segment read from a routing-table row, stored as a GraphEdge with
 * length in metres and a travel time instead of a speed. load fills it from the current DbAccess
 * row and reprojects the lon/lat line into Projection.CS_L_EST. It then attaches the segment to
 * existing GraphNodes or creates nodes at the path ends. The class code from "clazz" feeds
 * getType, which picks the drawing layer, and the "flags" bits mark car, bike and foot use. save
 * writes an edited speed or direction back to table "teed2" and updates the in-memory edge in the
 * same pass.
 */
package ee.or.dorlaria.osm;

import ee.or.db.DbAccess;
import ee.or.selnevio.GISServlet;
import ee.or.selnevio.GISSight;
import ee.or.selnevio.MapGraphic;
import ee.or.selnevio.Projection;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalFunc;
import ee.or.is.Log;
import ee.or.is.MException;
import ee.or.is.OptionsList;
import ee.or.is.Sight;
import ee.or.dorlaria.GraphEdge;
import ee.or.dorlaria.GraphNode;
import ee.or.dorlaria.GraphNodes;

import java.awt.BasicStroke;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Point2D;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

public class OsmRoad extends GraphEdge
{
  /**
   * Shared by all instances, this list resolves iNameID to a street name in getName.
   */
  private static OptionsList Streets = new OptionsList();
  
  //---------------------------------------------------------------------------
  
  private float         fTime = 0;                             // Liikumisaeg (sekundit teekonnal)
  private short         iNameID = 0;                           // Tee nimi
  private int           iClass = 0;

  /**
   * Maps the class code to a layer: iClass 15 gives 10 and 25 gives 20. Class 0 or a negative
   * class also gives 20, because the second test only checks < 30. Class 35 gives 30 for a car
   * road and 0 otherwise, and class 30 exactly always gives 0.
   */
  public int getType()
  {
    if ( iClass > 0 && iClass < 20 ) return 10;
    if ( iClass < 30 ) return 20;
    if ( isCar() && iClass > 30 ) return 30;
    return 0;
  }
  
  /**
   * Defaults to car-only until load overwrites it from the "flags" column.
   */
  private int         iFlag = 0x01;
  public boolean isCar()
  {
    if ( (iFlag & 0x01) != 0 ) return true;
    return false;
  }
  public boolean isBike()
  {
    if ( (iFlag & 0x02) != 0 ) return true;
    return false;
  }
  public boolean isFoot()
  {
    if ( (iFlag & 0x04) != 0 ) return true;
    return false;
  }  
  public boolean isFlag( int iType )
  {
    // True if any bit of the mask is set, so a mask of 0x06 matches a bike-only road as well as a
    // foot-only road.
    if ( (iFlag & iType) != 0 ) return true;
    return false;
  }
  
  private long          lRoadId = 0L;
  public long getRoadId()
  {
    return lRoadId;
  }
  
  //---------------------------------------------------------------------------
  
  public OsmRoad()
  {
  }
  
  /**
   * Reads the DbAccess row that is already positioned. It returns false when the geometry has
   * fewer than two points or when any exception occurs, and both exception kinds are swallowed.
   */
  public boolean load( DbAccess Db, GraphNodes Nodes )
  {
    try
    {  
      setID( Db.getInt( "id" ) ); // path id
      int iSourceID = Db.getInt( "source" );
      int iEndID = Db.getInt( "target" );
      lRoadId = Db.getLong( "osm_id" );

      int iWay = 3; //default
      // A reverse cost above 1000 marks the segment as direction 1; every other row gets direction
      // 3.
      if (Db.getInt("reverse_cost") > 1000)
        iWay = 1;
      setOneWay( iWay );
      
      // Converts km to metres and rounds. For example, 0.0004 km gives 0.4, which rounds to 0 and
      // is raised to 1, so the travel time derived below never starts from a zero length.
      int iLength = (int)Math.round( Db.getDouble( "km" ) * 1000 );
      if ( iLength <= 0 ) iLength = 1;
      setLength( iLength );
      // Must follow setLength, since setSpeed divides the current length to get fTime.
      setSpeed( Db.getInt( "kmh" ) );
      
      Point2D[] Path = Db.getGeomLine( "geom_way" ).getCoordsArray();
      // Teel peaks olema vahemalt kaks punkti
      if ( Path == null || Path.length <= 1 ) return false;
      // The path is reprojected before setPath, so the node coordinates taken from its ends are in
      // the same system as the path.
      Path = Projection.getCoords( Path, Projection.CS_LL, Projection.CS_L_EST, null );
      setPath( Path );
      
      // If the source node is unknown and its id is positive, a node with that id is created at
      // the first path point. Otherwise any node found by getFirstNode near that point with
      // tolerance 1 is reused, and a node without an id is created only if none is found.
      Source = Nodes.getByID( iSourceID );
      if ( Source == null )
      {
        Point2D aP = Path[0];
        if ( iSourceID > 0 )
        {
          Source = new GraphNode();
          Source.setID( iSourceID );
          Source.setCoord( aP );
          Nodes.insert( Source );
        }
        else
        {
          // Kontrollime kas sama koordinaadiga punkt on juba olemas
          Source = Nodes.getFirstNode( aP, 1 );
          if ( Source == null )
          {
            Source = new GraphNode();
            Source.setCoord( aP );
            Nodes.insert( Source );
          }
        }
      }
      // Same lookup for the end node, using the last path point.
      End = Nodes.getByID( iEndID );
      if ( End == null )
      {
        Point2D aP = Path[Path.length-1];
        if ( iEndID > 0 )
        {
          End = new GraphNode();
          End.setID( iEndID );
          End.setCoord( aP );
          Nodes.insert( End );
        }
        else
        {
          // Kontrollime kas sama koordinaadiga punkt on juba olemas
          End = Nodes.getFirstNode( aP, 1 );
          if ( End == null )
          {
            End = new GraphNode();
            End.setCoord( aP );
            Nodes.insert( End );
          }
        }
      }

      // Read after the nodes are linked, so an exception before this point leaves the class and
      // flag defaults in place.
      iClass = Db.getInt( "clazz" );
      iFlag = Db.getInt( "flags" );
      return true;
    }
    catch ( MException e ) { }
    catch (Exception E) {
      // For any other exception, the "t_the_geom" column is logged to identify the row.
      try { Log.info(Db.getString("t_the_geom"));} catch (MException E1) {}
    }
    return false;
  }
    
  public Object clone()
  {
    OsmRoad NewRP = new OsmRoad();
    // GraphEdge.setClone copies the base edge; fTime, iNameID, iClass, iFlag and lRoadId are copied here.
    NewRP.setClone( this );
    NewRP.fTime = fTime;
    NewRP.iNameID = iNameID;
    NewRP.iClass = iClass;
    NewRP.iFlag = iFlag;
    NewRP.lRoadId = lRoadId;
    return NewRP;
  }
    
  public void setClone( GraphEdge Edge )
  {
    super.setClone( Edge );
  }
    
  /**
   * Length is in metres and fTime in seconds, so 3.6·m/s gives km/h; for example, 1000 m over 72 s
   * gives 50.
   */
  public int getSpeed()
  {
    return (int)Math.round( 3.6 * getLength() / fTime );
  }
  
  public void setSpeed( int iSpeed )
  {
    // Speeds below 10 are raised to 10. At 1000 m and 50 km/h, fTime = 3600/50 = 72 s.
    if ( iSpeed < 10 ) iSpeed = 10; // Kiirus ei saa olla nuld
    fTime = (float)( 3.6 * getLength() / iSpeed );
    // fTime can only be zero or less when the length is; 1 s is used then.
    if ( fTime <= 0 ) fTime = 1;
  }
  
  //---------------------------------------------------------------------------
  
  public void draw( MapGraphic MapGr, boolean bDir, boolean bFull )
  {
    // When a highlight color is set, the stroke is widened by 2 for the base draw and then
    // restored. The cast requires that the current stroke be a BasicStroke.
    Stroke OldStroke = null;
    if ( getColor() != null )
    {
      OldStroke = MapGr.gr.getStroke();
      MapGr.gr.setStroke( new BasicStroke( ((BasicStroke)OldStroke).getLineWidth() + 2 ) );
    }
    
    super.draw( MapGr, bDir, bFull );
    
    if ( OldStroke != null )
      MapGr.gr.setStroke( OldStroke );
  }    
  
  public void drawX( MapGraphic MapGr, boolean bDir, boolean bFull )
  {
    // A direction mark is kept only when MapGr.getLength(2) is at most 1, and it is drawn on the
    // segment ending at point n/2.
    if ( bDir ) bDir = MapGr.getLength( 2 ) <= 1;
    Point2D[] Path = getPath();
    if ( Path == null ) return;
    int n = Path.length;
    Point aP1 = null, aP2; Point2D P2;
    for ( int i = 0; i < n; i++ )
    {
      P2 = Path[i];
      aP2 = MapGr.getCoord( P2 );
      // Draws only consecutive point pairs that MapGr reports as visible; the first point only
      // seeds aP1.
      if ( aP1 != null )
        if ( MapGr.isVisible( aP1, aP2 ) )
          drawLine( MapGr, aP1.x, aP1.y, aP2.x, aP2.y, bDir && i == n / 2 );
      aP1 = aP2;
    }
  }
  
  public DOMData FormXML( GISSight Sight, HttpServletRequest Request, boolean bEdit ) throws ExceptionIS
  {
    // Extends the base edge document with name, speed in km/h, time in seconds, class and flag
    // bits.
    DOMData Doc = super.FormXML( Sight, Request, bEdit );
    if ( Doc == null ) return null; // ID_RETURN 9: back
    Node Root = Doc.getRootNode();
    Doc.addChildNode( Root, "name", getName() );
    Doc.addChildNode( Root, "speed", getSpeed() );
    Doc.addChildNode( Root, "time", getTime() );
    Doc.addChildNode( Root, "class", iClass );
    Doc.addChildNode( Root, "flag", iFlag );
    return Doc;
  }
  
  
  public int getTime()
  {
    return (short)Math.round( fTime );
  }
  
  public String getName()
  {
    // A name id of 0 gives an empty name.
    return iNameID > 0 ? Streets.getNameByValue( iNameID ) : "";
  }
  
  public String getTooltip()
  {
    // Builds "source - end name length speed", with length and speed formatted by GlobalFunc.
    StringBuffer aTooltip = new StringBuffer();
    aTooltip.append( getSourceID() );
    aTooltip.append( " - " );
    aTooltip.append( getEndID() );
    aTooltip.append( " " );
    aTooltip.append( getName() );
    aTooltip.append( " " );
    aTooltip.append( GlobalFunc.getLengthKM2( getLength() ) );
    aTooltip.append( " " );
    aTooltip.append( GlobalFunc.getSpeedString( getSpeed() ) );
    return aTooltip.toString();
  }
  
  //---------------------------------------------------------------------------
  
  public void save( HttpServletRequest Request, GISSight aSight )
  {
    // Returns without opening the database unless the submitted ID_SPEED or ID_WAY differs from
    // the current value.
    boolean bSave = false;
    int iNewSpeed = GISServlet.getParameterInt( Request, "ID_SPEED" );
    if ( iNewSpeed != getSpeed() )
      bSave = true;
    
    int iNewWay = GISServlet.getParameterInt( Request, "ID_WAY" );
    if ( iNewWay != getOneWay() )
      bSave = true;
    
    if ( !bSave ) return;
    
    DbAccess DbIn = null;
    try
    {
      DbIn = new DbAccess( aSight.Db );
      DbIn.setTable( "teed2", "obj_id" );
      // An edge with a positive id edits its "teed2" row, and any other edge appends a new row.
      if ( getID() > 0 )
        DbIn.edit( getID() );
      else
        DbIn.addNew();
      
      // Each changed value is written to its column and then applied to this edge, so an unchanged
      // field is never rewritten.
      if ( iNewSpeed != getSpeed() )
      {
        DbIn.setInt( "kiirus", iNewSpeed );
        setSpeed( iNewSpeed );
      }
      
      if ( iNewWay != getOneWay() )
      {
        int iWay = iNewWay;
        String sOneWay = null;
        // Direction 1 is stored as "FT", 2 as "TF" and 0 as "N"; any other value is stored as "0".
        if ( iWay == 1 ) sOneWay = "FT";
        else if ( iWay == 2 ) sOneWay = "TF";
        else if ( iWay == 0 ) sOneWay = "N";
        else sOneWay = "0";
        if ( sOneWay != null )
          DbIn.setString( "oneway", sOneWay );
        setOneWay( iNewWay );
      }
      
      DbIn.update();
      
      // A new row's generated obj_id becomes this edge's id.
      if ( getID() <= 0 )
      {
        setID( DbIn.getInt( "obj_id" ) );
        if ( getID() <= 0 ) return;
      }
    }
    catch (MException e) { aSight.setError( e ); }
    finally
    {
      if ( DbIn != null ) DbIn.close();
    }
  }
  
  //---------------------------------------------------------------------------
  
  public boolean hasRestriction( GraphEdge aToEdge, GraphEdge aFromEdge )
  {
    // Turn restrictions from the base edge count only for roads open to cars.
    if ( isCar() && super.hasRestriction( aToEdge, aFromEdge ) )
      return true;
    return false;
  }
  
  public Point2D[] getFullPath()
  {
    return getPath();
  }
  
}
