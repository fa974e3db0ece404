package ee.or.sollavan;

import ee.or.selnevio.Projection;
import ee.or.is.GlobalGIS;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Polyline whose vertices are kept in one list. A null list means no coordinates.
 */
public class GeomLine extends Geom
{

/**
 * Koordinaatide massiiv
 */
    private ArrayList<Point2D>    aCoords  = null;

 /**
 * sisemine konstruktor
 */   
    public GeomLine ()              {  super(); }

 /**
 * sisemine konstruktor
 */   
    public GeomLine ( int iSRID)      {  super( iSRID); }

 /**
 * sisemine konstruktor koordinaatide massiiviga
 */   
    public GeomLine ( int iSRID, Point2D[] aCoords0) {
        super( iSRID);
        setCoords( aCoords0);
    }

 /**
 * sisemine konstruktor koordinaatide arrayga
 */   
    public GeomLine ( int iSRID, ArrayList<Point2D> aCoords) {
        super ( iSRID);
        setCoords( aCoords);
    }

    @Override
    public ArrayList<Point2D> getCoords() {
        // Returns the live list, so changes made by the caller change this line.
        return aCoords;
    }

    public int getCoordsSize() {
        return ( aCoords != null) ? aCoords.size() : 0;
    }

    /**
     * teeb koordinaatidest Point2D.Double massiivi
     * 
     * @return Point2D.Double massiiv kordinaatidega
     */
    public Point2D[] getCoordsArray() {
        if ( getCoords() == null) return null;
        int n = getCoords().size();
        Point2D.Double[] aPCoords = new Point2D.Double[ n];
        int i = n;
        while ( --i >= 0) {
            Point2D aP = aCoords.get( i);
            // Each point is copied, so changing the array does not touch the stored vertices.
            aPCoords[i] = new Point2D.Double( aP.getX(), aP.getY());
        }
        return aPCoords;
    }

    /**
     * koordinaadi getter
     * @param  i korde indeks
     * @return  punkt vastava indeksiga
     */
    public Point2D getCoord( int i) {
        if ( getCoords() == null) return null;
        int n = aCoords.size();
        // Any negative index means the last point, which getEndCoord relies on.
        if ( i < 0) {
            i = n - 1;
        } else if ( ( i < 0) || ( i >= n)) {
            return null;
        }
        Point2D aP = aCoords.get( i);
        // Returns a copy; changing it does not move the stored vertex.
        return new Point2D.Double( aP.getX(), aP.getY());
    }

    /**
     * koridnaatide algpunkt
     * @return  esimene punkt
     */
    public Point2D getStartCoord() {
        return getCoord( 0);
    }

    /**
     * koordinaatide lõpp
     * @return viimane punkt
     */
    public Point2D getEndCoord() {
        return getCoord( -1);
    }

    /**
     * koordinaatide lisaja
     */
    public void setCoords( ArrayList<Point2D> aCoords) {
        // The given list is kept as is, without copying, so the caller and this line share it.
        this.aCoords = aCoords;
    }

    /**
     * koordinaatide lisaja
     */
    public boolean setCoords( Point2D[] aPCoords) {
        // Null or empty input leaves the line with no coordinates, not with an empty list.
        if ( aPCoords == null || aPCoords.length == 0) {
            this.aCoords = null;
            return true;
        }
        int n = aPCoords.length;
        // A new list holds the same point objects as the array.
        aCoords = new ArrayList<Point2D>( n);

        for ( int i = 0; i < n; i++) {
            aCoords.add( aPCoords[ i]);
        }
        
        return true;
    }
    
    /**
     * lisab koordinaadi
     * @param sCoord lisatav stringkoordinaat
     */
    public void setCoords( String sCoord) {
        if ( sCoord == null) return;
        int i = setSRID( sCoord);
        // A negative result from setSRID clears the coordinates. Otherwise the text after that
        // index is parsed as coordinates.
        if ( i >= 0) {
            setCoords( getCoords( sCoord.substring( i)));
        } else {
            this.aCoords = null;
        }
    }

    /**
     * lisab koordinaadi
     * @param aCoord lisatav koordinaat
     */
    public void addCoord( Point2D aCoord) {
        if ( aCoords == null) {
            aCoords = new ArrayList<Point2D>();
        }
        aCoords.add( aCoord);
    }

    /**
     * lisab koordinaadi
     * @param aCoord lisatav koordinaat
     */
    public void addCoord( int i, Point2D aCoord) {
        if ( aCoords == null) {
            aCoords = new ArrayList<Point2D>();
        }
        aCoords.add( i, aCoord);
    }

    /**
     * lisab koordinaadid
     * @param aPoints lisatav koordinaatide massiiv
     */
    public void addCoords( Point2D[] aPoints) {
        if ( aPoints == null) return;
        if ( aCoords == null) {
            aCoords = new ArrayList<Point2D>();
        }
        for ( int i = 0; i < aPoints.length; i++) {
            addCoord( aPoints[ i]);
        }
    }

    /**
     * lisab koordinaadid
     * @param aPoints lisatav koordinaatide massiiv
     * @param bFor true - algusest lõpuni, false - lõpust alguseni
     */
    public void addCoords( Point2D[] aPoints, boolean bFor) {
        if ( aPoints == null) return;
        if ( aCoords == null) {
            aCoords = new ArrayList<Point2D>();
        }
        int i;
        if ( bFor) {
            for ( i = 0; i < aPoints.length; i++) {
                addCoord( aPoints[ i]);
            }
        } else {
            i = aPoints.length;
            while ( --i >= 0) {
                addCoord( aPoints[ i]);
            }
        }
    }

    /**
     * muudab koordinaadi
     * @param aCoord vahetuskoordinaat
     * @param i vahetatava koordinaadi indeks
     */
    public void setCoord( int i, Point2D aCoord) {
        // With no list yet, only index 0 or below starts one. A higher index is then ignored.
        if ( aCoords == null && i <= 0) {
            aCoords = new ArrayList<Point2D>();
            aCoords.add( aCoord);
        } else if ( aCoords != null) {
            if ( (i >= 0)&&(i < aCoords.size()) ) {
                aCoords.set( i, aCoord);
            } else {
                // An index outside the list appends the point instead of throwing.
                aCoords.add( aCoord);
            }
        }
    }

    @Override
    public String toString () {
        if ( aCoords != null) {
            StringBuffer Coords = new StringBuffer();
            addSRID( Coords);
            Coords.append( "LINESTRING(");
            int n = aCoords.size();
            for ( int i = 0; i < n; i++) {
                if ( i > 0) Coords.append( ",");
                GlobalGIS.toString( Coords, aCoords.get( i), getFormat());
            }
            Coords.append( ")");
            return Coords.toString();
        }
        return null;
    }

    /**
     * joone koodrinaadid stringiks, pane stringi hulka
     * @param Coords tekst, mida lisada
     */
    public void toString( StringBuffer Coords) {
        if ( aCoords != null) {
            int n = aCoords.size();
            for ( int i = 0; i < n; i++) {
                if ( i > 0) Coords.append( ",");
                GlobalGIS.toString( Coords, aCoords.get( i), getFormat());
            }
        }
    }

    /**
    * kas tegu on joonega
    * @return on joon - true
    */
    @Override
    public boolean isLine()  { return true;}

    /**
     * lühima kauguse arvutamine koordinaadieni
     *
     * @param aPr koordinaat, mille kaugust arvutatakse
     * @return joone kaugus koordinaadist
     */
    @Override
    public double distance( Point2D aPr) {
        return GlobalGIS.dLengthToLine( aPr, aCoords);
    }

    /**
     * leia serva piiripunktide min ja max väärtus
     * @return Punkti joonestusalas
     */
    public Rectangle2D getDrawRect() {
        double dXmin   = 0;
        double dXmax   = 0;
        double dYmin   = 0;
        double dYmax   = 0;
        boolean bFound = false;
        if ( aCoords != null) {
            Point2D aP;
            int iP = aCoords.size();
            while ( --iP >= 0) {
              aP = aCoords.get( iP);
              if ( aP != null) {
                double dX = aP.getX();
                double dY = aP.getY();
                if ( bFound) {
                  if ( dX < dXmin) {
                    dXmin = dX;
                  } else if ( dX > dXmax) {
                    dXmax = dX;
                  }
                  if ( dY < dYmin) {
                    dYmin = dY;
                  } else if ( dY > dYmax) {
                    dYmax = dY;
                  }
                } else {
                  dXmin = dX;
                  dXmax = dX;
                  dYmin = dY;
                  dYmax = dY;
                  bFound = true;
                }
              }
            }
        }
        if ( bFound) {
            double dX = dXmax - dXmin;
            // Width and height are at least 1, so one point or a straight edge still gives a
            // usable box. Points (5,5) and (5,9) give x 5, y 5, width 1, height 4.
            if ( dX < 1) dX = 1;
            double dY = dYmax - dYmin;
            if ( dY < 1) dY = 1;
            return new Rectangle2D.Double( dXmin, dYmin, dX, dY);
        }
        return null;
    }

    /**
     * leia serva piiripunktide min ja max väärtus
     * @return sisaldava kasti asukoht ja suurus
     */
    public GeomRectangle getGeomRect() {
      Rectangle2D aRect = getDrawRect();
      return ( aRect != null) ? new GeomRectangle( getSRID(), aRect) : null;
      }

    /**
     * leia sisaldava kasti keskpunkt
     * @return Point2D tüüpi koordinaat
     */
    public Point2D getCenter() {
      Rectangle2D aBBox = getDrawRect();
      return ( aBBox != null) ? new Point2D.Double( aBBox.getCenterX(), aBBox.getCenterY()) : null;
    }

    /**
     * leia joone pikkus
     * @return joone pikkus
     */
    public double getLength() {
        Point2D aP0 = null;
        double dLen;
        // For SRIDs other than CS_L_EST and 0, segment lengths come from Projection.getDistance.
        // Otherwise they are measured flat by GlobalGIS.
        if ( getSRID() != Projection.CS_L_EST && getSRID() != 0) {
          dLen = 0;
          int iP = getCoordsSize();
          while ( --iP >= 0) {
            Point2D aP = aCoords.get( iP);
            if ( aP0 != null) {
              dLen += Projection.getDistance( aP0, getSRID(), aP, getSRID());
            }
            aP0 = aP;
          }
        } else {
          dLen = ( aCoords != null) ? GlobalGIS.getLength( aCoords) : 0;
        }
        return dLen;
    }

    public GeomPoint getPoint() {
        return new GeomPoint(getSRID ( ), getStartCoord());
    }

/**
* arvuta punkti kaugus joonest
* @param aGeom joonest kaugust arvutatav punkt
* @return punkti kaugus joonest
*/
    @Override
    public double distance( GeomPoint aGeom) {
        // Returns -1 when the argument is null or not a point.
        return ( aGeom != null && aGeom.isPoint()) ? Projection.getDistance( aGeom.getCenter(), aGeom.getSRID(),
            getCoordsArray(), getSRID()) : -1;
    }

    /**
     * viimistele koordinaatide teisendus definitsiooni jaoks
     *
     * @param iProjection mis projektsioonis definitsioon on kasutusel
     */
    @Override
    public void toProjection( int iProjection) {
        if ( iProjection != getSRID()) {
            // The coordinates are converted from the old SRID before the new SRID is set; the
            // reverse order would convert from the wrong system.
            setCoords( Projection.getCoords( getCoordsArray(), getSRID(), iProjection));
            setSRID( iProjection);
        }
    }

    @Override
    /**
    * teeb joone koordinaatidest pindala
    * @return uus GeomArea või null, kui punkte on alla kolme
    */   
    public Geom toArea() {
        // An area needs at least three points.
        if ( getCoordsSize() > 2)
        {
            return new GeomArea( this.getSRID(), this.getCoordsArray());
        }
        return null;
    }
}
