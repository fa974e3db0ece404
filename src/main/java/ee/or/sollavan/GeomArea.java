package ee.or.sollavan;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.PrecisionModel;

import ee.or.selnevio.MapGraphic;
import ee.or.selnevio.MapGraphicSVG;
import ee.or.selnevio.Projection;
import ee.or.is.GlobalGIS;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/* ================================================================ */

public class GeomArea extends GeomLine
{
    /**
     * Integer copy of the outline, rebuilt by setArea() from the current coordinates on each call.
     */
    Area aArea = null;
/**
 * konstruktor, teeb tühja Area
 */    
    public GeomArea() {}

/**
 * konstruktor, teeb tühja Area
 */    
    public GeomArea( int iSRID) {
        // Starts with no coordinates, so the outline is empty until coordinates are set.
        super( iSRID);
    }
    
/**
 * konstruktor, teeb Area, mille vertexid on Point2D massiiv
 */    
    public GeomArea( int iSRID, Point2D[] aCoords) {
        super( iSRID, aCoords);
    }
    
/**
 * konstruktor, teeb Area, mille vertexid on Point2D array
 */    
    public GeomArea( int iSRID, ArrayList<Point2D> aCoords) {
        super( iSRID, aCoords);
    }

/**
 * Koordinaadid sobila PostGISe tüüpi polygoni stringiks
 */    
    public String toString () {
        // The text is the SRID prefix from addSRID, then POLYGON and the ring in double
        // parentheses, with the ring closed by addCoords.
        StringBuffer Coords = new StringBuffer();
        addSRID( Coords);
        Coords.append( "POLYGON(");
        addCoords( Coords);
        Coords.append( ")");
        return Coords.toString();
    }

/**
 * Koordinaadid sobila PostGISe tüüpi where lauseks
 * kui projektsioon erineb objekti projektsioonist, siis teisendada
 * 
 * ST_Intersects(setsrid('POLYGON((658987 6446528,659896 6437206,657355 6437256,656106 6444836))'::geometry,3301),om.the_geom)
 * @param iProjection filtreeritav projektsioon
 * @param sGeomName iseloom, mis tähistab andmebaasi tööle objekti
 */
     public String getWhere( int iProjection, String sGeomName) {
        // toProjection changes this object's coordinates and SRID for good, not only the text
        // built here. The filter is always stated in iProjection.
        StringBuffer aCoords = new StringBuffer( "ST_Intersects( setsrid( 'POLYGON(");
            if ( getSRID() != iProjection) toProjection( iProjection);
            addCoords( aCoords);
        aCoords.append( ")'::GEOMETRY, ");
        aCoords.append( iProjection);
        aCoords.append( "), ");
        aCoords.append(sGeomName);
        aCoords.append(')');
        
        return aCoords.toString();
     }

/**
 * Koordinaadid sobila stringiks, pane stringi hulka
 * polügoon peab olema suletud
 * 
 * @param Coords tekst, kus kasutatakse seda areat
 */
    public void addCoords (StringBuffer Coords) {
        Coords.append( "(");
        if (getCoords() != null) {
            int n = getCoords().size();
            for (int i = 0; i < n; i++) {
                if (i > 0) Coords.append( ",");
                GlobalGIS.toString( Coords, getCoords().get( i), getFormat());
            }
/**
 * Anna pärast viimast koordinaati tagasi esimene koordinaat
 */
            String s0 = GlobalGIS.toString( getCoords().get( 0), getFormat());
            String s1 = GlobalGIS.toString( getCoords().get( n - 1), getFormat());

            if ( !s0.equalsIgnoreCase( s1)) {
                Coords.append(",");
                Coords.append(s0);
            }
        }
        Coords.append( ")");
    }

    public boolean isArea() { return true; }

/**
 * kas geom sisaldab auke
 */
    public boolean hasHoles() { return false; }

    public void drawBorder( MapGraphic MapGr0) {
      // Only an SVG graphic is accepted here; any other MapGraphic fails on this cast.
      MapGraphicSVG MapGr = (MapGraphicSVG)MapGr0;
      Point[] aPs = MapGr.getCoords( getCoords());
      if ( aPs != null) MapGr.drawPolygon( "Area", null, null, aPs);
    }

/**
 * Uuenda sisemine Area objekt, et seda saaks õigesti näidata
 */
    synchronized public void setArea() {
      // Rebuilt on each call, so later changes to the coordinates or projection are always seen.
      aArea = null;
      if ( aArea == null) {
        Polygon Pg = new Polygon();
        ArrayList<Point2D> aPs = getCoords();
        if ( aPs == null) return;
/**
 * XY geomeetristest koordinaatidest luua lihtsad koordinaadid
 */
        for ( int i = 0; i < aPs.size(); i++) {
          Point2D aP = aPs.get( i);
          // java.awt.Polygon holds only ints, so every vertex is rounded. For example, (10.4, 7.6)
          // becomes (10, 8), and all tests that use aArea work at whole-unit precision.
          int iX    =  (int)Math.round( aP.getX());
          int iY    =  (int)Math.round( aP.getY());
          Pg.addPoint( iX, iY);
        }
        aArea = new Area( Pg);
      }
    }

/**
 * leida serva area
 */
    public Area getArea() { 
        setArea();
        return aArea; 
    }

/**
 * Kas punkt on selle ala sees
 */
    public boolean isInside( GeomPoint aP) {
      return isInside( aP.getCenter());
    }

/**
 * Kas parameetris olev punkt on serva avatud alas
 */
    public boolean isInside( Point2D aP0) {
      setArea();
      return ( aArea != null) ? aArea.contains( aP0) : false;
    }

/**
* Kas parameetris olev koht on sees selle alas, kui servad on pealekaupa, siis ei ole
 */
    public boolean isInside( Geom aPart) {
        // A part that is not a GeomArea is treated as a GeomMArea.
        if ( aPart == null || !aPart.isArea( )) return false;

        Geometry aGArea = this.getGeometry();
        Geometry aGPart = (aPart instanceof GeomArea)? ((GeomArea)aPart).getGeometry() : ((GeomMArea)aPart).getGeometry();

        return aGArea.contains( aGPart);
    }

/**
 * Kas parameetris olev Area on sees selle alas, kui servad on pealekaupa, siis ei ole
 */
    public boolean isHole( GeomArea aHole) {
        Geometry aGArea = this.getGeometry();
        Geometry aGHole = aHole.getGeometry();

        return aGArea.contains( aGHole);
    }

    @Override
    public Geom addHole( GeomArea aHole) {
        // Returns a new GeomAHoles built from this area with the hole added.
        GeomAHoles aNewArea = new GeomAHoles( this);
        aNewArea.addHole( aHole);
        return (Geom)aNewArea;
    }

 /**
 * Liidab Area selle objekti külge
 */
    public Geom insertArea( GeomArea aArea) {
        // Returns a new multi-area that holds this area and aArea.
        GeomMArea aNewArea = new GeomMArea();
        aNewArea.insert( this);
        aNewArea.insert( aArea);
        return aNewArea;
   }

 /**
  * Kas Area nähtav aREct-is
  */
    public boolean isVisible( Rectangle2D aRect) {
      setArea();
      return ( aArea != null) ? aArea.intersects( aRect) : false;
    }

 /**
 * Convert area into ArrayList
 */
    public void setCoords( Area aArea) {
      ArrayList<Point2D> aCoords = new ArrayList<Point2D>();
      // PathIterator segment types are 0 move, 1 line, 2 quad and 3 cubic. Close segments (4) fall
      // to default and add no point. Curve control points are stored as ordinary vertices.
      PathIterator aPath = aArea.getPathIterator( null);
      while ( !aPath.isDone()) {
        double[] coordinates = new double[6];
        int type = aPath.currentSegment( coordinates);
        switch( type) {
          case 0 : 
          case 1 : aCoords.add( new Point2D.Double( coordinates[0], coordinates[1]));
                   break;
          case 2 : aCoords.add( new Point2D.Double( coordinates[0], coordinates[1]));
                   aCoords.add( new Point2D.Double( coordinates[2], coordinates[3]));
                   break;
          case 3 : aCoords.add( new Point2D.Double( coordinates[0], coordinates[1]));
                   aCoords.add( new Point2D.Double( coordinates[2], coordinates[3]));
                   aCoords.add( new Point2D.Double( coordinates[4], coordinates[5]));
                   break;
          default: break;
        }
        aPath.next();
      }
        setCoords( aCoords);
    }

/**
 * Lisab Area see külge, uue serva korrasta
 */
    public boolean addArea( GeomArea aAddGArea) {
        // The union is done on the cached aArea itself, so the cache and the coordinates stay in
        // step.
        setArea();
        if ( aArea != null) {
            Area aAddArea = aAddGArea.getArea();
            if ( aAddArea != null) {
                aArea.add( aAddArea);
                // A union of separate pieces has more than one subpath. Writing it back would join
                // the pieces into one list, so false is returned before setCoords and the cached
                // union is dropped.
                if ( !aArea.isSingular())  {
                    aArea = null;
                    return false;
                }
                setCoords( aArea);
            }
        }
        return true;
    }

    @Override
    public boolean addArea( Geom aAddArea) {
        if ( aAddArea == null) return true;
        if ( aAddArea instanceof GeomArea) {
            return addArea( (GeomArea)aAddArea);
        }
        return false;
    }

    @Override
    /**
    * kontrollib, kas üks area lõikub teisega
    */
    public boolean intersects( GeomArea aAddGArea) {
        boolean bRet = false;
        setArea();
        if ( aArea != null) {
            Area aAddArea = aAddGArea.getArea();
            if ( aAddArea != null) {
                // Area.intersect changes aArea in place. The cache is cleared afterwards so the
                // next setArea rebuilds it from the coordinates.
                aArea.intersect( aAddArea);
                bRet = !aArea.isEmpty();
                aArea = null;
            }
        }
        return bRet;
    }

    public Point2D[] getCoordsArray( boolean bClosed) {
        
        Point2D[] aPs = super.getCoordsArray();
        if ( bClosed && aPs != null && aPs.length > 0) {
            int n = aPs.length;
            
            // Closure is judged on the getAsXY_2 text, not on exact doubles. An open ring of 4
            // points gives 5, with the last being the first point again.
            String sValue = GlobalGIS.getAsXY_2( aPs[n - 1]);
            String sValue0 = GlobalGIS.getAsXY_2( aPs[0]);
           
            if ( !sValue.equalsIgnoreCase( sValue0)) {
                Point2D[] aNewPs = new Point2D.Double[ n + 1];
                int i = n;
                while ( --i >= 0) {
                    aNewPs[i] = aPs[i];
                }
                aNewPs[ n] = aPs[ 0];
                aPs = aNewPs;
            }
        }
        return aPs;
    }
    /**
     * piirjoon LINESTRING stringina
     */
    public String toStringBorder() {
        if (getCoords() != null) {
            StringBuffer Coords = new StringBuffer();
            addSRID( Coords);
            Coords.append( "LINESTRING");
            addCoords( Coords);
            return Coords.toString();
        }
        return null;
    }  
    
    /**
     * leia poligooni geomeetria
     */
    public Geometry getGeometry() {
        
        // A JTS LinearRing must be closed and have at least 4 points, so closeArea may append the
        // first point to the stored coordinates first.
        closeArea();
        
        // The factory SRID is always CS_L_EST, whatever getSRID() returns.
        GeometryFactory aGF = new GeometryFactory( new PrecisionModel(), Projection.CS_L_EST);
        int j, n;
        Geometry ala = null;
        n = getCoordsSize();  //punktide arv

        Coordinate[]  areapoints = new Coordinate[n];
        j = n;
        while ( --j >= 0) {
            Point2D aP = getCoord( j);
            areapoints[ j] = new Coordinate( aP.getX(), aP.getY());
        }
        
        ala = aGF.createPolygon( aGF.createLinearRing( areapoints), null);
        return ala;
    }

    /**
     * leia poligooni piirjoon
     */
    public LinearRing getBorder() {
            
        closeArea();
        GeometryFactory aGF = new GeometryFactory( new PrecisionModel(), Projection.CS_L_EST);
        LinearRing ala = null;
        int n = getCoordsSize();  //punktide arv

        Coordinate[]  areapoints = new Coordinate[n];
        int j = n;
        while ( --j >= 0) {
            Point2D aP = getCoord( j);
            areapoints[ j] = new Coordinate( aP.getX(), aP.getY());
        }
        
        ala = aGF.createLinearRing( areapoints);
        return ala;
    }

    /**
     * veendu, et piiripunktide järjekorras on esimene ja viimane punkt ühesugused
     */
    public boolean closeArea() {

        int n = getCoordsSize();
        Point2D aP0 = getCoord( 0);
        Point2D aP1 = getCoord( n - 1);
        // Points less than 0.001 apart count as the same. Otherwise a copy of the first point is
        // appended, which changes this object's coordinates.
        if ( aP0.distance( aP1) > 0.001) {
                addCoord( aP0);
        }
        return true;
    }
    
    /**
     * kas parameetriks antud koordinaat on area sisealadesse
     */
    @Override
    public GeomArea getBorder( Point2D aP) {
        // Returns this area itself when the point is inside, otherwise null.
        return isInside( aP) ? this : null;
    }
    
    @Override
    public boolean isLine()  { return false;}
}
