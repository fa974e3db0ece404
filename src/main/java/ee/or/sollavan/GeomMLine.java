package ee.or.sollavan;

import ee.or.selnevio.MapGraphic;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Multi-line geometry held as a list of GeomLine. The list stays null until the first line is
 * added, so every method treats null as "no lines".
 */
public class GeomMLine extends Geom
{	private ArrayList<GeomLine> aLines = null;								// Lines
														
/** 			Constructor
 */
	public GeomMLine()
	{
	}
	
/** 			Constructor
 * @param iSRID - spatial reference identifier
 */
	public GeomMLine(int iSRID)
	{	super(iSRID);
	}

/** 			Constructor
 * @param iSRID - spatial reference identifier
 * @param aPoints - points
 */
	public GeomMLine(int iSRID, Point2D[] aPoints)
	{	super(iSRID);
		insert(new GeomLine(iSRID, aPoints));
	}
	
/** 			Put Coordinates into class
 * @param sCoords - coordinates
 */
	public void setCoords(String sCoords)
	{	if (sCoords != null)
		{	int i = setSRID(sCoords);
			// A negative result from setSRID means the scan simply starts at index 0.
			if (i < 0)	i = 0;
			// This first '(' opens the whole collection. Each line's own '(' is searched for after
			// it.
			i = sCoords.indexOf('(', i);
			if (i >= 0)
			{	int i1 = i, i2;
				while (true)
				{	i2 = sCoords.indexOf('(', i1+1);
					// When no further '(' exists, i2 is -1 and findEnd returns -1, which ends the
					// loop. An unbalanced group ends it the same way.
					i1 = findEnd(sCoords, i2);
					if (i1 <= 0)	break;
					GeomLine aLine = new GeomLine(getSRID());
					// The piece keeps the line's '(' but not its ')'. Scanning "((1 2,3 4),(5 6))"
					// from 0 yields "(1 2,3 4" and then "(5 6".
					aLine.setCoords(getCoords(sCoords.substring(i2, i1)));
					// Parsed lines are appended, and existing ones are not cleared, so calling
					// this twice accumulates lines.
					if (aLines == null)	aLines = new ArrayList<GeomLine>();
					aLines.add(aLine);
				}
				if (aLines != null)	aLines.trimToSize();
			}
		}
	}
	
/** 			To get a line
 * @param iLine - line index
 * @return      - line
 */
	public GeomLine getLine(int iLine)
	{	try
		{	return (aLines.get(iLine));
		}
		catch(Exception e)
		{	return null;
		}
	}
	
/** 			To get coordinates of a line 0
 * @return - list of coordinates (first line)
 */
	public ArrayList<Point2D> getCoords()
	{	return getCoords(0);
	}
	
/** 			To get coordinates of a line
 * @param iLine - line index
 * @return      - list of coordinates
 */
	public ArrayList<Point2D> getCoords(int iLine)
	{	try
		{	GeomLine aLine = aLines.get(iLine);
			return aLine.getCoords();
		}
		catch(Exception e)
		{	return null;
		}
	}
	
/** 			To draw lines
 * @param MapGr - graphical interface
 */
	public void drawBorder(MapGraphic MapGr)
	{	if (aLines != null)
		{	int i = aLines.size();
			// Lines are drawn from last to first.
			while (--i >= 0)
			{	GeomLine aLine = aLines.get(i);
				aLine.drawBorder(MapGr);
			}
		}
	}
	
/** 			To find end of one item
 * @param  sCoords - coordinates
 * @param  iS      - start index
 * @return         - end index
 */
	public int findEnd(String sCoords, int iS)
	{	while (iS > 0)
		{	iS++;
			// iS points at a '(' and must be above 0, so a '(' at index 0 is never matched and
			// gives -1. For "a(b(c)d)" with iS 1, the nested pair is skipped and 7 is returned.
			int iE = sCoords.indexOf(')', iS);
			if (iE < 0)	break;
			int iS1 = sCoords.indexOf('(', iS);
			if (iS1 < 0 || iE < iS1)
				return iE;
			// Continue after the nested ')'. A -1 from the nested call ends the loop with -1.
			iS = findEnd(sCoords, iS1);										// skip nested item
		}
		return -1;
	}
	
/** 			If point is inside the object
 * @param aP0 - point
 * @return    - true(is inside), false(no)
 */
	public boolean isInside(Point2D aP0)
	{	boolean bRet = false;
		// True as soon as any one line contains the point. No lines gives false.
		if (aLines != null)
		{	int i = aLines.size();
			while (--i >= 0)
			{	GeomLine aLine = aLines.get(i);
				if (aLine.isInside(aP0))
				{	bRet = true;
					break;
				}
			}
		}
		return bRet;
	}

/** 			If object is on visible area
 * @param aRect - visible area
 * @return		- true(is visible), false(no)
 */
	public boolean isVisible(Rectangle2D aRect)
	{	boolean bRet = false;
		// Visible if any one line is visible. No lines gives false.
		if (aLines != null)
		{	int i = aLines.size();
			while (--i >= 0)
			{	GeomLine aLine = aLines.get(i);
				if (aLine.isVisible(aRect))
				{	bRet = true;
					break;
				}
			}
		}
		return bRet;
	}

/** 			To get string representation of the instance
 * @return   - object
 */
    public String toString()
    {   StringBuffer Coords = new StringBuffer();
        addSRID(Coords);
        Coords.append("MULTILINESTRING(");        												// item type
		if (aLines != null)
		{	// Lines are written in list order, separated by commas.
			for (int i = 0; i < aLines.size(); i++)
			{	GeomLine aLine = aLines.get(i);
				if (i > 0)	Coords.append(",");
				Coords.append("(");																// line
				aLine.toString(Coords);
				Coords.append(")");
			}
		}
        Coords.append(")");
        return Coords.toString();
    }
	
/** 			To insert a new line
 * @param aLine - new line
 * @return      - operation is successful or not
*/
	public boolean insert(GeomLine aLine)
	{	if (aLines == null)	aLines = new ArrayList<GeomLine>();
		// ArrayList.add always returns true.
		return aLines.add(aLine);
	}

/** 			Make a list of coordinates shorter
 */
	public void trimToSize()
	{	if (aLines != null)
			aLines.trimToSize();
	}
	
/** 			To get drawing rectangle of the object
 * @return      - rectangle
 */
	public Rectangle2D getDrawRect()
	{		
		double dXmin = 0., dXmax = 0., dYmin = 0., dYmax = 0.;
		// bFound makes the first rectangle seed the bounds. Otherwise the 0 start values would
		// pull the origin into the box. Lines with no rectangle are skipped. For x ranges 2..5 and
		// 4..9 the result spans 2..9 with width 7.
		boolean bFound = false;
		if (aLines != null)
		{	int i = aLines.size();
			while (--i >= 0)
			{	GeomLine aLine = aLines.get(i);
				Rectangle2D aR = aLine.getDrawRect();
				if (aR != null)
				{	if (bFound)
					{	if (aR.getMinX() < dXmin)	dXmin = aR.getMinX();
						if (aR.getMaxX() > dXmax)	dXmax = aR.getMaxX();
						if (aR.getMinY() < dYmin)	dYmin = aR.getMinY();
						if (aR.getMaxY() > dYmax)	dYmax = aR.getMaxY();
					}
					else
					{	dXmin = aR.getMinX();
						dXmax = aR.getMaxX();
						dYmin = aR.getMinY();
						dYmax = aR.getMaxY();
						bFound = true;
					}
				}
			}
		}		
		// Null when no line has a rectangle.
		return bFound ? new Rectangle2D.Double(dXmin, dYmin, dXmax-dXmin, dYmax-dYmin) : null;
	}
	
/** 			To get center of the drawing rectangle of the object
 * @return    - object location
 */
	public Point2D getCenter()
	{	Rectangle2D aBBox = getDrawRect();
		return (aBBox != null ? new Point2D.Double(aBBox.getCenterX(), aBBox.getCenterY()) : null);
	}

/** 			To get an instance representation as area
 * @return   - object
 */
	public Geom toArea()
	{	GeomMArea aMArea = null;
		// No lines gives null, not an empty GeomMArea. Lines whose toArea is null are left out.
		if (aLines != null)
		{	aMArea = new GeomMArea(getSRID());
			int i = aLines.size();
			while (--i >= 0)
			{	GeomLine aLine = aLines.get(i);
				GeomArea aArea = (GeomArea)aLine.toArea();
				if (aArea != null)	aMArea.addArea(aArea);
			}
		}
		return aMArea;
	}
	
/** 			Calculate distance to initial point
 * @param aPr - initial point (YX)
 * @return - distance, 	-1 = cannot calculate distance
 */
	public double distance(Point2D aPr)
	{	double dDistance, dDistanceMin = -1;
		if (aLines != null)
		{	for (GeomLine aLine : aLines)
			{	dDistance = aLine.distance(aPr);
				// The first distance seeds the minimum. No lines leaves -1.
				if ((dDistanceMin < 0) || (dDistance < dDistanceMin))
					dDistanceMin = dDistance;
			}
		}
		return dDistanceMin;
	}
}
