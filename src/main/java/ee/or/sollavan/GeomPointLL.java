package ee.or.sollavan;

import ee.or.selnevio.Projection;

import java.awt.geom.Point2D;

/**
 * Point that also caches its coordinate in CS_LL. The cache is filled on demand from the projected
 * coordinate and is used as the source for every reprojection.
 */
public class GeomPointLL extends GeomPoint
{	private Point2D aCoordLL = null;								// Coordinate LL, YX
    
/** 			Constructor
 */
	public GeomPointLL()
	{	
	}

	
/** 			Constructor
 * @param  iSRID  - spatial reference identifier
 * @param aCoord - coordinate 
 */
	public GeomPointLL(int iSRID, Point2D aCoord)
	{	set(iSRID, aCoord);
	}
    
/** 			Constructor
 * @param  iSRID    - spatial reference identifier
 * @param  aCoord   - coordinate
 * @param  aCoordLL - coordinate LL
 */
	public GeomPointLL(int iSRID, Point2D aCoord, Point2D aCoordLL)
	{	super(iSRID, aCoord);
        // The CS_LL copy is stored as given and is not checked against aCoord.
        this.aCoordLL = (aCoordLL != null ? new Point2D.Double(aCoordLL.getX(), aCoordLL.getY()) : null);
	}

/** 			Constructor, copies a given instance
 * @param aGeom - geometry object
 */
	public GeomPointLL(Geom aGeom)
	{	if (aGeom != null && aGeom.isPoint())
			set((GeomPoint)aGeom);
	}
	
/** 			Constructor, copies a given instance
 * @param aGeom - geometry object
 */
	public GeomPointLL(GeomPoint aGeom)
	{	set(aGeom);
	}
    
/** 			To set value
 * @param aGeom - geometry object
 */
	public void set(Geom aGeom)
	{	if (aGeom != null && aGeom.isPoint())
			set((GeomPoint)aGeom);
	}
    
/** 			To set value
 * @param aGeom - geometry object
 */
	public void set(GeomPoint aGeom)
	{	if (aGeom != null)
        {   set(aGeom.getSRID(), aGeom.getCoord());                	
        }
	}
	
/** 			To set value
 * @param iSRID  - spatial reference identifier
 * @param aCoord - coordinate
 */
	public void set(int iSRID, Point2D aCoord)
	{	if (iSRID == Projection.CS_LL)
        {   setSRID(iSRID);
            setCoord(aCoord);
            // In CS_LL the projected and CS_LL coordinates are the same value, so no conversion is
            // done.
            aCoordLL = (aCoord != null ? new Point2D.Double(aCoord.getX(), aCoord.getY()) : null);
        }
        else
        {   if (iSRID == 0)	iSRID = Projection.CS_L_EST;
			setSRID(iSRID);
            // Both X and Y must be strictly positive. For example (0, 6500000) or a null point
            // clears both coordinates.
            if (aCoord != null && aCoord.getX() > 0 && aCoord.getY() > 0)
            {   setCoord(aCoord);
                aCoordLL = Projection.getCoord(aCoord, iSRID, Projection.CS_LL);                    
            }
            else
            {   setCoord((Point2D)null);
                aCoordLL = null;
            }
        }
	}
	
/** 			To project the object
 * @param iProjection - new projection
 */
    public void toProjection(int iProjection)
    {   if (iProjection != getSRID())
        {   if (aCoordLL == null && getCoord() != null)
                aCoordLL = Projection.getCoord(getCoord(), getSRID(), Projection.CS_LL);
            // The CS_LL value is filled in before the SRID changes because the conversion reads
            // the current SRID. Each reprojection then starts from the cached CS_LL value, not
            // from the previous projected coordinate.
            setSRID(iProjection);
            super.setCoord(Projection.getCoord(aCoordLL, Projection.CS_LL, iProjection));
        }
    }
    
/** 			To get coordinate LL
 * @return       - Coordinate LL
 */
    public Point2D getCoordLL()
    {   if (aCoordLL == null && getCoord() != null)
            aCoordLL = Projection.getCoord(getCoord(), getSRID(), Projection.CS_LL);
        // Computed once, and again after setCoord gives a new coordinate.
        return aCoordLL;
    }

/** 			To set coordinate, the CS_LL value is taken from it again when needed
 * @param aCoord - coordinate
 */
	public void setCoord(Point2D aCoord)
	{	super.setCoord(aCoord);
		aCoordLL = null;
	}
    
/** 			To set coordinate LL
 * @param aCoordLL - coordinate LL
 */
	public void setCoordLL(Point2D aCoordLL)
	{	this.aCoordLL = (aCoordLL != null ? new Point2D.Double(aCoordLL.getX(), aCoordLL.getY()) : null); 
	}
    
/** 			To calculate Distance to other point
 * @param aGeom - GeomPoint instance
 * @return      - distance (m)
 */
    public double distance(GeomPoint aGeom)
    {   if (aGeom != null && aGeom.isPoint())
        {   int iSRID = aGeom.getSRID();                                            // use the other point's SRID
            // This point is converted into the other point's SRID, and both are measured there. A
            // null argument gives -1.
            return Projection.getDistance(getCoord(iSRID), iSRID, aGeom.getCoord(), iSRID);
        }
        return -1;
    }
    
/** 			To calculate map distance to other point
 * @param aGeom - GeomPoint instance
 * @return      - distance (m), -1 if SRIDs differ
 */
    public double getMapDistance(GeomPoint aGeom)
    {  	if (aGeom != null)
        {   int iSRID = aGeom.getSRID();                                            // use the other point's SRID
			// Map distance is only measured between points in the same SRID. Otherwise the result
			// is -1.
			if (iSRID == getSRID())
				return Projection.getMapDistance(getCoord(iSRID), aGeom.getCoord());
        }
        return -1;
    }
    
/** 			To get coordinate
 * @return - coordinate
 */
	public Point2D getCoord(int iToSRID)
	{	if (iToSRID == getSRID())
			return getCoord();
		else
		{	if (aCoordLL == null && getCoord() != null)
				aCoordLL = Projection.getCoord(getCoord(), getSRID(), Projection.CS_LL);
			// Conversion to any other SRID goes through the cached CS_LL value and fills the cache
			// if needed.
			return Projection.getCoord(aCoordLL, Projection.CS_LL, iToSRID);
		}
	}
}
