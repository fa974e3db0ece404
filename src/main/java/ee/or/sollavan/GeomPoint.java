package ee.or.sollavan;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import ee.or.db.DbAccess;
import ee.or.selnevio.Projection;
import ee.or.is.GlobalData;
import ee.or.is.GlobalFunc;
import ee.or.is.MException;

import java.awt.geom.Point2D;

/**
 * Single point whose coordinate field holds a copy of what it is given. A null coordinate means
 * empty.
 */
public class GeomPoint extends Geom
{	private Point2D aCoord = null;									// Coordinate, YX
	
/** 			Constructor
 */
	public GeomPoint()
	{
	}
	
/** 			Constructor
 * @param aCoord - coordinate
 */
	public GeomPoint(Point2D aCoord)
	{	setCoord(aCoord);
	}

/** 			Constructor
 * @param iSRID  - spatial reference identifier
 * @param aCoord - coordinate
 */
	public GeomPoint(int iSRID, Point2D aCoord)
	{	super(iSRID);
        setCoord(aCoord);
	}
	
/** 			Constructor, copies a given instance
 * @param aPoint - instance
 */
	public GeomPoint(GeomPoint aPoint)
	{	super(aPoint.getSRID());
        setCoord(aPoint.getCoord());        
	}
	
/** 			To get coordinate
 * @return - coordinate
 */
	public Point2D getCoord()
	{	return aCoord;
	}
    
/** 			To get coordinate in projection
 * @param  iSRID - spatial reference identifier
 * @return       - new coordinates
 */
    public Point2D getCoord(int iSRID)
    {   return (iSRID != getSRID() ? Projection.getCoord(aCoord, getSRID(), iSRID, null) : aCoord);
    }
	
/** 			To get center in projection
 * @param  iSRID - spatial reference identifier
 * @return       - new coordinates
 */
    public Point2D getCenter(int iSRID)
    {   return getCoord(iSRID);
    }

/** 			To get X value of the point
 * @return - X value
 */
	public double getX()
	{	return (aCoord != null ? aCoord.getX() : 0);
	}

/** 			To get Y value of the point
 * @return - Y value
 */
	public double getY()
	{	return (aCoord != null ? aCoord.getY() : 0);
	}
    
/** 			To set coordinate
 * @param aCoord - coordinate
 */
	public void setCoord(Point2D aCoord)
	{	this.aCoord = (aCoord != null ? new Point2D.Double(aCoord.getX(), aCoord.getY()) : null); 
	}
    
/** 			To set value
 * @param aGeom - geometry object
 */
	public void set(Geom aGeom)
	{	setCoord(aGeom.getCenter());
        setSRID(aGeom.getSRID());
	}
	
/** 			To project the object
 * @param iSRID - new projection
 */
    public void toProjection(int iSRID)
    {   setCoord(getCoord(iSRID));
        // The SRID must change after the coordinate. getCoord(iSRID) compares against the current
        // SRID, so setting it first would return the coordinate unprojected.
        setSRID(iSRID);
    }
	
/** 			To project the object
 * @param aDb   - database function
 * @param iSRID - new projection
 */
    public void toProjection(DbAccess aDb, int iSRID) throws MException
    {   setCoord(aDb.callGeometry(aCoord, getSRID(), iSRID));
        // callGeometry reads the old SRID from getSRID(), so the SRID is updated only afterwards.
        setSRID(iSRID);
    }
	
/** 			Put Coordinates into class
 * @param sCoord - coordinates
 */
	public void setCoord(String sCoord)
	{	if (sCoord != null)
		{	int i = setSRID(sCoord);
			// No SRID index, no coordinates, or an empty coordinate list all clear the point.
			if (i >= 0)
			{	Point2D[] aCoords = getCoords(sCoord.substring(i));
				// Only the first parsed coordinate is used, and any further ones are ignored.
				if (aCoords != null && aCoords.length != 0)
				{
                    // In CS_LL the two parsed values are swapped before storing, so the field
                    // holds YX order.
                    if (getSRID() == Projection.CS_LL)                            // YX
                    {   Point2D aCoord = new Point2D.Double(aCoords[0].getY(), aCoords[0].getX());
                        setCoord(aCoord);
                    }
                    else
                   		setCoord(aCoords[0]);
				}
				else
					setCoord((Point2D)null);
			}
			else
				setCoord((Point2D)null);
		}
	}
	
/** 			To get object
 * @return - object
 */
	public String toString()
	{	if (aCoord != null)
		{	StringBuffer Coords = new StringBuffer();
            addSRID(Coords);
			// Writes X then Y exactly as stored. An empty point gives null rather than a string.
			Coords.append("POINT(");													// item type
			Coords.append(GlobalData.DoubleToString(aCoord.getX(), getFormat()));
			Coords.append(" ");									
			Coords.append(GlobalData.DoubleToString(aCoord.getY(), getFormat()));
			Coords.append(")");
			return Coords.toString();
		}
		else
			return null;
	}
	
/** 			If object is a point
 * @return - true = point
 */
	public boolean isPoint()
	{	return true;
	}
	
/** 			Distance of initial point to object
 * @return - distance
 */
	public double distance(Point2D aPr)
	{	return GlobalFunc.dLineLength(aPr, aCoord);
	}
    
/** 			Distance of other point to object
 * @return - distance
 */
	public double distance(GeomPoint aGeom)
	{	if (aGeom != null && aGeom.isPoint())
        {	return Projection.getDistance(aGeom.getCoord(), aGeom.getSRID(), aCoord, getSRID());
        }
        // A null argument gives -1.
        return -1;
 	}
	
/** 			To get center
 * @return - center coordinate
 */
	public Point2D getCenter()
	{	return getCoord();
	}
		
/** 			To get coordinate list
 * @return      - Coordinate list
 */
	public Point2D[] getCoordsArray()
	{	if (aCoord != null)
		{	Point2D[] aPs = new Point2D.Double[1];
			// The array holds the stored object itself, so changing it changes this point.
			aPs[0] = aCoord;
			return aPs;
		}
		else
			return null;
	}

/** 			To get start coordinate
 * @return      - Start coordinate
 */
	public Point2D getStartCoord()
	{	return getCoord();
	}
	
/** 			To get end coordinate
 * @return      - end coordinate
 */
	public Point2D getEndCoord()
	{	return getCoord();
	}
	
/** 			To get geometry object
 * @return - geometry object
 */
	public Geometry getGeometry()
	{	GeometryFactory aGF = new GeometryFactory(new PrecisionModel(), Projection.CS_L_EST);
        // The factory's SRID is CS_L_EST, whatever getSRID() returns. An empty point throws
        // NullPointerException here.
        return aGF.createPoint(new Coordinate(aCoord.getX(), aCoord.getY()));
	}
}
