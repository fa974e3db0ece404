package ee.or.sollavan;

import ee.or.selnevio.Projection;

import java.awt.geom.Point2D;

/**
 * Geom > GeomLine > GeomLineLL
 */
public class GeomLineLL extends GeomLine
{
    /**
     *  objekti LL koordinaadid
     */
    private Point2D[]    aCoordsLL = null;
    
    /**
     * konstruktor
     * @param iSRID koordinaatide projektsioon
     * @param aCoords joone koordinaatide massiiv
     */
    public GeomLineLL ( int iSRID, Point2D[] aCoords) {
        super();
        set( iSRID, aCoords);
    }

    /**
    * konstruktor
    * @param aGeom joone objekt
    */
    public GeomLineLL ( Geom aGeom) {
        super();
        // Geoms that are not lines leave the object with no coordinates.
        if ( aGeom != null && aGeom.isLine())
        {
            set( (GeomLine)aGeom);
        }
    }

    /**
    * konstruktor
    * @param aGeom joone objekt
    */
    public GeomLineLL ( GeomLine aGeom) {
        super();
        set( aGeom);
    }

    /**
     * teisendus LL koordinaatideks
     * @param aGeom joone objekt
     */
        public void set( GeomLine aGeom) {
            if ( aGeom != null)
            {
                set ( aGeom.getSRID(), aGeom.getCoordsArray());
            }
        }

    /**
     * teisendus LL koordinaatideks
     * @param iSRID koordinaatide projektsioon
     * @param aCoords joone koordinaatide massiiv
     */
        public void set( int iSRID, Point2D[] aCoords) {
            // CS_LL input fills only the LL copy. The SRID and the base coordinates stay as they
            // were.
            if ( iSRID == Projection.CS_LL)
            {
                aCoordsLL = aCoords;
            } else {
                setSRID ( iSRID);
                setCoords (aCoords);
                // Keeps a CS_LL copy so that later projections start from it.
                this.aCoordsLL = Projection.getCoords( aCoords, iSRID, Projection.CS_LL);
            }
        }
   
       /**
     * viimistele koordinaatide teisendus definitsiooni jaoks
     *
     * @param iProjection mis projektsioonis definitsioon on kasutusel
     */
    @Override
    public void toProjection( int iProjection) {
        if ( iProjection != getSRID()) 
        {
            setSRID ( iProjection);
            // Always converts from the stored LL copy, not from the current coordinates, so
            // repeated changes of projection do not chain one conversion onto another.
            setCoords( Projection.getCoords( aCoordsLL, Projection.CS_LL, iProjection)); 
        }
    }

    public Point2D[] getCoordsLL() {
        return aCoordsLL;
    }

    public void setCoordsLL( Point2D[] aCoordsLL) {
        this.aCoordsLL = aCoordsLL;
    }
}
