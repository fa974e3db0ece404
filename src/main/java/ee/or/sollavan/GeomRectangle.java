package ee.or.sollavan;

import ee.or.db.DbAccess;
import ee.or.is.GlobalData;
import ee.or.is.MException;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Axis-aligned rectangle kept as a Rectangle2D. The inherited corner list is built from it only on
 * first request.
 */
public class GeomRectangle extends GeomArea
{	private Rectangle2D aBBox = null;

/** 			Constructor
 * @param aBBox - Rectangle2D
 */
	public GeomRectangle(Rectangle2D aBBox)
	{	this.aBBox = aBBox;           
    }
    
/** 			Constructor
 * @param iSRID - spatial reference identifier
 * @param aBBox - Rectangle2D
 */
	public GeomRectangle(int iSRID, Rectangle2D aBBox)
	{	super(iSRID);
        // The given rectangle is kept by reference, so later changes to it show through.
        this.aBBox = aBBox;
    }
	
/** 			Constructor
 * @param iSRID - spatial reference identifier
 * @param aPmin - min coordinate
 * @param aPmax - max coordinate
 */
	public GeomRectangle(int iSRID, Point2D aPmin, Point2D aPmax)
	{	super(iSRID);
        // For min (10,20) and max (30,50) the box is x 10, y 20, width 20, height 30. A max below
        // the min gives a negative size.
        setCoords(aPmin, aPmax);
    }

/** 			To set rectangle coordinates
 * @param aPmin - min coordinate
 * @param aPmax - max coordinate
 */
    public void setCoords(Point2D aPmin, Point2D aPmax)
    {   aBBox = new Rectangle2D.Double(aPmin.getX(), aPmin.getY(), aPmax.getX() - aPmin.getX(), aPmax.getY() - aPmin.getY());
        if (super.getCoords() != null)
            super.getCoords().clear();
    }

/** 			To get drawing rectangle of the object
 * @return      - rectangle
 */
	public Rectangle2D getDrawRect()
	{	return aBBox;
	}
	
/** 			To get coordinates
 * @return      - coordinate list
 */
	public ArrayList<Point2D> getCoords()
	{	if ((super.getCoords() == null || super.getCoords().isEmpty()) && aBBox != null)
        {   addCoord(new Point2D.Double(aBBox.getMinX(), aBBox.getMinY()));
            // Corners run minX/minY, minX/maxY, maxX/maxY, maxX/minY. They are built while
            // the list is null or empty; setCoords and toProjection empty it so it is built
            // again from the new rectangle.
            addCoord(new Point2D.Double(aBBox.getMinX(), aBBox.getMaxY()));
            addCoord(new Point2D.Double(aBBox.getMaxX(), aBBox.getMaxY()));
            addCoord(new Point2D.Double(aBBox.getMaxX(), aBBox.getMinY()));
        }
        return super.getCoords();
	}
	
/** 			To project the object
 * @param aDb   - database function
 * @param iSRID - new projection
 */
    public void toProjection(DbAccess aDb, int iSRID) throws MException
    {   if (aBBox != null)
        {   Point2D aPmin = aDb.callGeometry(new Point2D.Double(aBBox.getMinX(), aBBox.getMinY()), getSRID(), iSRID);
            // Only the two extreme corners are converted. The result is the axis-aligned box
            // between them.
            Point2D aPmax = aDb.callGeometry(new Point2D.Double(aBBox.getMaxX(), aBBox.getMaxY()), getSRID(), iSRID);
            setCoords(aPmin, aPmax);
        }
        // The SRID changes even when there is no rectangle.
        setSRID(iSRID);
     }
	
/** 			To get string representation of the instance
 * @return      - object
 */
	public String toString()
	{	if (getCoords() != null)
		{	StringBuffer Coords = new StringBuffer();
            addSRID(Coords);
			Coords.append("POLYGON((");																				// item type
			int n = getCoords().size();
			for (int i=0; i < n; i++)
			{	Point2D aCoord = getCoords().get(i);
				Coords.append(GlobalData.DoubleToString(aCoord.getX(), getFormat()));
				Coords.append(" ");									
				Coords.append(GlobalData.DoubleToString(aCoord.getY(), getFormat()));
				Coords.append(",");									
			}
			// The first corner is repeated to close the ring.
			Point2D aCoord = getCoords().get(0);
			Coords.append(GlobalData.DoubleToString(aCoord.getX(), getFormat()));
			Coords.append(" ");									
			Coords.append(GlobalData.DoubleToString(aCoord.getY(), getFormat()));
			Coords.append("))");
			return Coords.toString();
		}
		else
			return null;
	}
}
