/*
 * Holds a road network of OsmRoad edges in an OsmRoads collection and draws it in layers by road
 * type, use flag and direction. Loading reads the edges first, reindexes them, then reads turn
 * restrictions using the table names set beforehand. calcTracks builds a fresh OsmCalcGraph from
 * this graph for each request and returns the resulting tracks. Roads that could not be loaded can
 * be gathered separately and drawn in red.
 */
package ee.or.dorlaria.osm;

import ee.or.db.Database;
import ee.or.selnevio.GISSight;
import ee.or.selnevio.MapGraphic;
import ee.or.is.ISServlet;
import ee.or.is.Log;
import ee.or.is.MException;
import ee.or.dorlaria.Graph;
import ee.or.dorlaria.GraphEdges;
import ee.or.dorlaria.GraphNodes;
import ee.or.dorlaria.GraphTrack;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Date;

public class OsmRoadGraph extends Graph
{
  // Ei loetud teed
  ArrayList<OsmRoad>                NotLoaded = null;
  
  private String                    sTableName = null;
  public  String getTableName()
  {
    return sTableName;
  }
  public  void setTableName( String sTableName )
  {
    this.sTableName = sTableName;
  }
  
  private String                    sRtrTableName = null;
  public  String getRtrTableName()
  {
    return sRtrTableName;
  }
  public  void setRtrTableName( String sRtrTableName )
  {
    this.sRtrTableName = sRtrTableName;
  }
    
  // Konstruktor
  public OsmRoadGraph()
  {
    super( 100000 );
  }
  /**
   * Factory override that makes the base graph store its edges in an OsmRoads collection.
   */
  public GraphEdges createEdges( int iSize, GraphNodes aNodes )
  {
    return new OsmRoads( iSize, aNodes );
  }
  
  // GraphLoader calls this form: loads from the servlet's database
  public boolean load( ISServlet aServlet )
  {
    // A database error is recorded through setError rather than thrown.
    try { Database Db = new Database( aServlet.getDbDesc() ); load( Db ); Db.close(); }
    catch ( MException e ) { setError( e.getMessage() ); }
    // An empty load without an error still gets an error naming sTableName, and the method returns
    // true only if at least one edge was loaded.
    if ( getEdgesSize() == 0 && getError() == null ) setError( "no roads in " + sTableName );
    return getEdgesSize() > 0;
  }

  // Loeb GR graafi
  public void load( Database Db )
  {
    ((OsmRoads)Edges).load( Db, this );
    // Runs between edge loading and restriction loading; keep that order.
    Edges.reindex();
    ((OsmRoads)Edges).loadRestrictionsOsm( Db, sTableName, sRtrTableName );
  }
    
  public void draw( MapGraphic MapGr, int iFlag )
  {
    // Paints type 0 in gray, type 30 in black and types 20 and 10 in widths 2 and 3, so the higher
    // classes are drawn last and on top. The caller's color and stroke are restored.
    Color OldColor = MapGr.gr.getColor();
    Stroke OldStroke = MapGr.gr.getStroke();
    
    MapGr.gr.setStroke( new BasicStroke( 1 ) );
    MapGr.gr.setColor( java.awt.Color.gray );
    draw( MapGr, 0, iFlag, -1 );
    
    MapGr.gr.setColor( java.awt.Color.black );
    draw( MapGr, 30, iFlag, -1 );
    
    MapGr.gr.setStroke( new BasicStroke( 2 ) );
    draw( MapGr, 20, iFlag, -1 );
    MapGr.gr.setStroke( new BasicStroke( 3 ) );
    draw( MapGr, 10, iFlag, -1 );
    
    MapGr.gr.setStroke( OldStroke );
    MapGr.gr.setColor( OldColor );
   
  }

  public boolean isRestrictions( int iFlag )
  {
    // Accepts flag values up to 3, so car (1), bike (2) and their combination qualify, but foot
    // (4) does not.
    if ( iFlag <= 3 )
      return true;
    return false;
  }
  
  public void drawOneWay( MapGraphic MapGr, int iFlag )
  {
    Color OldColor = MapGr.gr.getColor();
    Stroke OldStroke = MapGr.gr.getStroke();
    
    // Direction-1 roads are drawn first in colors by type, and direction-2 roads are then drawn in
    // red over them. The caller's color and stroke are restored.
    MapGr.gr.setColor( new Color( 174, 83, 38 ) );
    
    MapGr.gr.setStroke( new BasicStroke( 2 ) );
    draw( MapGr, 30, iFlag, 1 );
    MapGr.gr.setStroke( new BasicStroke( 3 ) );
    draw( MapGr, 20, iFlag, 1 );
    
    
    MapGr.gr.setColor( java.awt.Color.black );
    draw( MapGr, 40, iFlag, 1 );

    MapGr.gr.setColor( java.awt.Color.blue );
    draw( MapGr, 10, iFlag, 1 );
    
    MapGr.gr.setColor( java.awt.Color.green );
    draw( MapGr, 50, iFlag, 1 );
    
    MapGr.gr.setColor( java.awt.Color.red );
    MapGr.gr.setStroke( new BasicStroke( 2 ) );
    draw( MapGr, 30, iFlag, 2 );
    MapGr.gr.setStroke( new BasicStroke( 3 ) );
    draw( MapGr, 20, iFlag, 2 );
    draw( MapGr, 40, iFlag, 2 );
    draw( MapGr, 50, iFlag, 2 );
    draw( MapGr, 10, iFlag, 2 );
       
    MapGr.gr.setStroke( OldStroke );
    MapGr.gr.setColor( OldColor );
    
  }
    
  public void draw( MapGraphic MapGr, int iType, int iFlag, int iOneWay )
  {
    // A negative argument disables its filter. For example, (20, 1, -1) draws every type-20 road
    // with the car bit in either direction, and null edges are skipped.
    int i = getEdgesSize();
    while ( --i >= 0 )
    {
      OsmRoad aRoad = (OsmRoad)getEdge( i );
      if (
        ( aRoad != null ) &&
        ( iType < 0 || aRoad.getType() == iType ) &&
        ( iFlag < 0 || aRoad.isFlag( iFlag ) ) && 
        ( iOneWay < 0 || iOneWay == aRoad.getOneWay() )         
        )
        aRoad.draw( MapGr );
    }
  }
    
  public String getTooltip( int iCurrent )
  {
    String sTooltip = null;
    // A negative value encodes an edge index as -index-1, so -1 selects edge 0; zero or a positive
    // value gives null.
    if ( iCurrent < 0 )
    {
      OsmRoad aEdge = (OsmRoad)Edges.getAt( -iCurrent - 1 );
      if ( aEdge != null )
      {
        sTooltip = aEdge.getTooltip();
      }
    }
    return sTooltip;
  }
    
  public boolean find( MapGraphic MapGr, int iX, int iY )
  {
    if ( MapGr == null ) return false;
    boolean bFound = false;
    // Converts the pixel to map coordinates, and a hit requires the nearest edge to be within 5
    // pixels at the current scale. The current selection is cleared before the search and again on
    // a miss.
    Point2D P = MapGr.getCoordLEst( MapGr.getCoord( iX, iY ) );
    double dX = P.getX(), dY = P.getY();
    MapGr.setCurrent( 0 );
    double dLen = Edges.find( MapGr, dX, dY );
    if ( dLen >= 0 )
    {
      int iLen = MapGr.getLength( dLen );
      if ( iLen <= 5 )
        bFound = true;
    }
    
    if ( !bFound ) MapGr.setCurrent( 0 );
    
    return bFound;    
  }
  
  
  
  public void close()
  {
  }
  
  //---------------------------------------------------------------------------
  
  // Lisab ei loetud teed
  public void addNotLoaded( OsmRoad aRoad )
  {
    if ( NotLoaded == null )
      NotLoaded = new ArrayList<OsmRoad>();
    NotLoaded.add( aRoad );
  }
  
  // Joonistab ei loetud teed
  public void drawNotLoaded( MapGraphic MapGr )
  {
    // Sets red even when the list is empty.
    MapGr.gr.setColor( java.awt.Color.red );
    if ( NotLoaded != null )
    {
      int i = NotLoaded.size();
      while ( --i >= 0 )
      {
        OsmRoad aRoad = NotLoaded.get( i );
        aRoad.draw( MapGr );
      }
    }    
  }

  // Leiab teekonnad
  public ArrayList<GraphTrack> calcTracks( GISSight aSight, ArrayList<Point2D> aStarts, ArrayList<Point2D> aEnds, int iType, boolean bUTurnAllowed )
  {
    // Returns null on empty inputs or when setting end or start points fails. End points are set
    // before start points. An exception is logged to the sight and also yields null, and timings
    // are logged at debug level 5.
    long lSTime = (new Date()).getTime();
    if ( aStarts == null || aStarts.size() == 0 ) return null;
    if ( aEnds == null || aEnds.size() == 0 ) return null;
    ArrayList<GraphTrack> aTracks = null;
    try
    {
      OsmCalcGraph aCalcGraph = new OsmCalcGraph( this );
      aCalcGraph.setFlag( iType );
      aCalcGraph.setUTurnAllowed( bUTurnAllowed );
      aCalcGraph.create();
      if ( Log.isDebug( 5 ) )
      {
        long lETime = (new Date()).getTime() - lSTime;
        Log.info( "Create Graph Time: " + lETime + "ms " );
      }
      if ( !aCalcGraph.setEndPoints( aEnds ) ) return null;
      if ( !aCalcGraph.setStartPoints( aStarts ) ) return null;
      if ( Log.isDebug( 5 ) )
      {
        long lETime = (new Date()).getTime() - lSTime;
        Log.info( "Start calc Time: " + lETime + "ms " );
      }
      aTracks = aCalcGraph.calcTracks();
    }
    catch ( Exception e )
    {
      aSight.log( e );
    }
    
    if ( Log.isDebug( 5 ) ) {
      long lETime = (new Date()).getTime() - lSTime;
      Log.info("Full calc Time: " + lETime + "ms ");
    }
    
    return aTracks;
  }
    
  // Leiab teekonnad
  public ArrayList<GraphTrack> calcTracksXXX( GISSight aSight, ArrayList<Point2D> aStarts, ArrayList<Point2D> aEnds )
  {
    // Builds a separate calculation graph for each start. Tracks are named A, A1, A2… by start and
    // B, B1… by position in that start's result, so start 2 with track 0 becomes A2-B. If any
    // start fails, the whole result is null.
    if ( aStarts == null || aStarts.size() == 0 ) return null;
    if ( aEnds == null || aEnds.size() == 0 ) return null;
    ArrayList<GraphTrack> aTracks = new ArrayList<GraphTrack>( 100 );
    try
    {
      // Iga algpunkti jaoks arvutatakse eraldi graaf
      for ( int i = 0; i < aStarts.size(); i++ )
      {
        OsmCalcGraph aCalcGraph = new OsmCalcGraph( this );
        aCalcGraph.setStart( aStarts.get(i), 0 );

        if ( !aCalcGraph.setEndPoints( aEnds ) ) return null;
        ArrayList<GraphTrack> aAddTracks = aCalcGraph.calcTracks();
        if ( aAddTracks != null )
        {
          int j = aAddTracks.size();
          while ( --j >= 0 )
          {
            GraphTrack aTrack = aAddTracks.get( j );
            aTrack.setStartName( i == 0 ? "A" : "A" + i );
            aTrack.setEndName( j == 0 ? "B" : "B" + j );
          }
          aTracks.addAll( aAddTracks );
        }
      }
    }
    catch ( Exception e )
    {
      aSight.log( e );
      return null;
    }
    return aTracks;
  }

}
