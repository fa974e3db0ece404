package ee.or.sollavan;

import com.vividsolutions.jts.geom.Geometry;

import ee.or.selnevio.MapGraphic;
import ee.or.is.GlobalGIS;
import ee.or.is.Log;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 *  Geom - delivers basic interface for all Geom's and also provides some methods
 *  to set or get different kind of Geom'ss
 */
public class Geom {

    /** coordinates projection SRID */
    private int iSRID = 0;

    /** Get coordinates projection SRID */
    public int getSRID() {
        return iSRID;
    }

    /** coordinate output format */
    private int iFormat = 1;

    /** get coordinate output format */
    public int getFormat() {
        return iFormat;
    }
    /** set coordinate output format */
    public void setFormat(int iFormat) {
        this.iFormat = iFormat;
    }

// Constructors -------------
    public Geom() {
    }

    /**
     * create geom with srid=iSRID
     * @param iSRID geometry coordinates projection
     */
    public Geom(int iSRID) {
        this.iSRID = iSRID;
    }

// SRID -------------
    /**
     * set coordinates projection
     * @param iSRID geometry projection to set
     */
    public void setSRID(int iSRID) {
        this.iSRID = iSRID;
    }

    /**
     * check if SRID is set
     */
    public boolean hasSRID() {
        // Only a positive SRID counts as set. Both 0, the default, and negative values count as
        // unset.
        if (iSRID > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * set SRID
     * @param sCoord geometry as a string
     * @return start postion of the data inside geometry string
     */
    public int setSRID(String sCoord) {
        // Returns where the coordinate text starts: -1 for null input, 0 when there is no SRID
        // marker. For "SRID=3301;POINT(1 2)" the ';' is at 9, so SRID becomes 3301 and 10 is
        // returned. A ';' without "SRID=" still moves past it and leaves the SRID unchanged.
        int i = -1;
        if (sCoord != null) {
            i = sCoord.indexOf(';');
            if (i > 0) {
                int j = sCoord.indexOf("SRID=");
                if (j >= 0) {
                    iSRID = Integer.parseInt(sCoord.substring(j + 5, i));
                }
                i++;
            } else {
                int n = sCoord.length();
                i = sCoord.indexOf("setsrid(");
                if (i >= 0) {
                    i += 8;
                    // Depth counter starts at 1 for the '(' of "setsrid(" itself. The loop stops
                    // at the ')' that balances it.
                    int k = 1;
                    for (int j = i; j < n; j++) {
                        if (sCoord.charAt(j) == '(') {
                            k++;
                        } else if (sCoord.charAt(j) == ')') {
                            k--;
                            if (k == 0) {
                                //found end of setsrid data, find real SRID
                                iSRID = Integer.parseInt(sCoord.substring(Math.max(sCoord.lastIndexOf(',', j), i - 1) + 1, j).trim());
                                return i;
                            }
                        }
                    }
                } else {
                    i = 0;
                }
            }
        }
        return i;
    }

// -------------------------

    /** parse POINT Point from String, if format is not correct return null */
    static public Point2D getCoord(String sCoord) {
        // Returns null unless the text parses to exactly one point.
        Point2D aPs[] = getCoords(sCoord);
        if (aPs != null && aPs.length == 1) {
            return aPs[0];
        } else {
            return null;
        }
    }

    /** parse coordinates form String */
    static public Point2D[] getCoords(String sCoord) {
        // Parses "x y,x y,..." into points. Any parse error gives null and is logged. Every comma
        // after the start counts as a point separator, so the text should hold one coordinate list
        // (one ring).
        Point2D.Double[] aPs = null;
        try {
            if (sCoord != null) {
                int iStart;
// find data section and find count of coordinate defined
                int i = sCoord.indexOf('(');
                if (i < 0) {
                    i = sCoord.indexOf(' ');
                    i = 0;
                } else {
                    // Skips up to two more '(' so "POLYGON((" and "MULTIPOLYGON(((" both start at
                    // the first number.
                    i++;
                    if (sCoord.charAt(i) == '(') {
                        i++;
                        if (sCoord.charAt(i) == '(') {
                            i++;
                        }
                    }
                }
                iStart = i;
                // Point count is commas + 1. "LINESTRING(0 0,10 5)" gives k = 2.
                int k = 0;
                do {
                    k++;
                    i++;
                    i = sCoord.indexOf(',', i);
                } while (i >= 0);

                if (k > 0) {
                    aPs = new Point2D.Double[k];
                    for (i = 0; i < k; i++) {
                        while (sCoord.charAt(iStart) == ' ') {
                            iStart++;
                        }
// get X of Coord
                        int iSpace = sCoord.indexOf(' ', iStart);
                        if (iSpace < 0) {
                            break;
                        }
                        String s = sCoord.substring(iStart, iSpace).replace(',', '.');
                        double x;
                        // A value containing ':' is read by GlobalGIS.getFromLL instead of as a
                        // plain number.
                        if (s.indexOf(':') > 0) {
                            x = GlobalGIS.getFromLL(s);
                        } else {
                            x = Double.parseDouble(s);
                        }
// get Y of coord
                        iStart = iSpace + 1;
                        while (sCoord.charAt(iStart) == ' ') {
                            iStart++;
                        }
                        iSpace = sCoord.indexOf(' ', iStart);
                        // Y ends at the first space, comma or ')' after it. On the last point
                        // there is no comma, so the ')' is used.
                        int iComma = sCoord.indexOf(',', iStart);
                        if (iComma < 0) {
                            iComma = sCoord.indexOf(')', iStart);
                        }
                        if (iComma < 0) {
                            s = sCoord.substring(iStart);
                        } else {
                            if ((iSpace < 0) || (iSpace > iComma)) {
                                iSpace = iComma;
                            }
                            s = sCoord.substring(iStart, iSpace);
                        }
                        s = s.replace(',', '.');
                        double y;
                        if (s.indexOf(':') > 0) {
                            y = GlobalGIS.getFromLL(s);
                        } else {
                            y = Double.parseDouble(s);
                        }
// all OK, add coords
                        aPs[i] = new Point2D.Double(x, y);
                        // Moves past the separator, either ',' or ')', to the next pair.
                        iStart = iComma + 1;
                    }
                    // Only reached early through the break above, when a pair has no space between
                    // X and Y.
                    if (i < k) {
                        aPs = null;
                        Log.error("Syntax error in geometry parse at " + iStart);
                    }
                }
            }
        } catch (Exception ee) {
            aPs = null;
            Log.error(ee);
        }
        return aPs;
    }

    /** get geometry text */
    @Override
    public String toString() {
        StringBuffer Coords = new StringBuffer();
        addSRID(Coords);
        return Coords.toString();
    }

    /** add geometry SRID text */
    public void addSRID(StringBuffer Coords) {
        // A positive SRID is written as is, a negative one as -1, and an unset (0) one as 3301.
        if (Coords != null) {
            if (getSRID() > 0) {
                Coords.append("SRID=");
                Coords.append(getSRID());
                Coords.append(";");
            } else {
                if (getSRID() < 0) {
                    Coords.append("SRID=-1;");
                } else {
                    Coords.append("SRID=3301;");
                }
            }
        }
    }

    /** * @return true if geometry is single point */
    public boolean isPoint() {
        return false;
    }

    /** * @return true if geometry is shape without area */
    public boolean isLine() {
        return false;
    }

    /** * @return true if geometry is shape with area */
    public boolean isArea() {
        return false;
    }

    /** parse all supported geometry types */
    static public Geom getGeom(String sCoord) {
        int i;
        if (sCoord == null) {
            return null;
        }

// look what is real data written in String geometry
// GeomColection - set of all supported Geometries
        i = sCoord.indexOf("GEOMETRYCOLLECTION");
        if (i >= 0) {
            GeomM aM = new GeomM();
            aM.setCoords(sCoord);
            return aM;
        }

// GeomPoint defined in String geometry
        i = sCoord.indexOf("POINT");
        if (i >= 0 && sCoord.indexOf("MULTIPOINT") < 0) {
            GeomPoint aPoint = new GeomPoint();
            aPoint.setCoord(sCoord);
            return aPoint;
        }

// GeomLine and GeomMPoint the same :)
        i = sCoord.indexOf("MULTIPOINT");
        if (i >= 0) {
            GeomLine aLine = new GeomLine();
            aLine.setCoords(sCoord);
            return aLine;
        }

// GeomMLine - set of GeomLine's
        i = sCoord.indexOf("MULTILINESTRING");
        if (i >= 0) {
            GeomMLine aLine = new GeomMLine();
            aLine.setCoords(sCoord);
            return aLine;
        }

// GeomLine - line defined in String geometry
        i = sCoord.indexOf("LINESTRING");
        if (i >= 0) {
            GeomLine aLine = new GeomLine();
            aLine.setCoords(sCoord);
            return aLine;
        }

// combined GeomArea's - set of GeomArea's
        i = sCoord.indexOf("MULTIPOLYGON");
        if (i >= 0) {
            GeomMArea aArea = new GeomMArea();
            aArea.setCoords(sCoord);
            return aArea;
        }

// GeomArea with holes defined in String geometry
        i = sCoord.indexOf("POLYGON");
        if (i >= 0) {
            GeomAHoles aArea = new GeomAHoles();
            aArea.setCoords(sCoord);
            return aArea;
        }

        return null;
    }

    /**
     * create Geom from srid and array of 2D Points
     * @param iProjection projection
     * @param aCoords array of coordinates
     * @return Geom with given projection and coordinates
     */
    static public Geom getGeom(int iProjection, ArrayList<Point2D> aCoords) {
        // One point gives a point. A list whose first and last points print the same gives an
        // area, otherwise a line. An empty list gives null. Ends are compared through toString, so
        // the match is at output precision.
        int n = aCoords.size();
        if (n == 1) {
//  create geompoint
            return new GeomPoint(iProjection, aCoords.get(0));
        } else {
//  create geomline or geomarea
            if (n > 0) {
                GeomPoint aFirst = new GeomPoint(iProjection, aCoords.get(0));
                GeomPoint aEnd = new GeomPoint(iProjection, aCoords.get(n - 1));
                if (aFirst.toString().equalsIgnoreCase(aEnd.toString())) {
                    return new GeomArea(iProjection, aCoords);
                } else {
                    return new GeomLine(iProjection, aCoords);
                }
            }
        }
        return null;
    }

    /** @return distance between two geometries*/
    public double distance(Point2D aP) {
        return -1.0;
    } // distance()

    /** @return distance between two geometries*/
    public double distance(GeomPoint aP) {
        return -1.0;
    } // distance()

    /** @return length for shapes */
    public double getLength() {
        return 0.0;
    } // getLength()

    /** @return geometry center point */
    public Point2D getCenter() {
        return null;
    } // getCenter()

    /** @return geometry start Coord */
    public Point2D getStartCoord() {
        return null;
    } // getStartCoord()

    /** @return geometry end Coord */
    public Point2D getEndCoord() {
        return null;
    } // getEndCoord()

    /** @return geometry point coord */
    public Point2D getCoord(int iSRID) {
        return null;
    } // getCoord()

    /** @return geometry coords as array of Ponts */
    public Point2D[] getCoordsArray() {
        return null;
    } // getCoordsArray()

    /** @return geometry coords as array of Ponts */
    public ArrayList<Point2D> getCoords() {
        return null;
    } // getCoords()

    public Rectangle2D getDrawRect() {
        return null;
    } // getDrawRect()

    /** @return geometry converted into point (center) */
    public GeomPoint toPoint() {
        // Uses getCenter, so the point is only as good as the subclass center. The base class
        // gives a null coordinate.
        return new GeomPoint(getSRID(), getCenter());
    } // toPoint()

    /**
     * convert all coordinates into given projection
     * @param iProjection projection to convert
     */
    public void toProjection(int iProjection) {
        // The base class only records the new SRID. Converting coordinates is left to subclasses.
        iSRID = iProjection;
    }

    /** draw border shape */
    public void drawBorder(MapGraphic mapGr) {
    }

    /**
     * @param aP Point to check
     * @return true if geometry is inside aP
     */
    public boolean isInside(Point2D aP) {
        return false;
    } // isInside()

    /**
     * @param aPart shape to check if geom is inside this shape
     * @return true if geometry is inside aPart
     */
    public boolean isInside(Geom aPart) {
        return false;
    } // isInside()

    /**
     * check if this geometry is completely inside Rect
     * @param aRect rectangle to check if geometry is in
     */
    public boolean isVisible(Rectangle2D aRect) {
        return true;
    } // isVisible()

    /**
     * add Area to geom Muli or single
     * @param aAddArea area to add. can be inside current are (in case of holes)
     * @return true if add succeeded
     */
    public boolean addArea(Geom aAddArea) {
        return false;
    } // addArea()

    /**
     * convert geom into Area
     * @return Geom - if failed to convert null, sill no change this
     */
    public Geom toArea() {
        return null;
    } // toArea()

    /**
     * check if aNewHole is inside this Area and does not cross boundary of Area
     * @param aNewHole area to check
     * @return true if aNewHole can be inside this Area
     */
    public boolean isHole(GeomArea aNewHole) {
        return false;
    } // isHole()

    /** add aNewHole inside this area */
    public Geom addHole(GeomArea aNewHole) {
        return null;
    } // addHole()

    /**
     * insert new Area or Holes in correct order into multigeometry
     * @param aNewArea area to insert
     * @return Geom with all one level one holds
     */
    public Geom insertArea(GeomArea aNewArea) {
        return aNewArea;
    } // insertArea()

    /**
     * check if geom has intersection with aAddGeom
     * @return true if geom can be added
     */
    public boolean intersects(GeomArea aAddGArea) {
        return false;
    } // intersects()

    /** if aP is root of POLYGON then return external Border as Geometry Area */
    public GeomArea getBorder(Point2D aP) {
        return null;
    } // getBorder()

// 0 = 1-st hole, 1 = 2-nd hole or -1 if not found
    public int getHoleIndex(Point2D aP) {
        return -1;
    }

    /** Remove aBorderArea if possible */
    public Geom removeArea(GeomArea aBorderArea) {
        return null;
    } // removeArea()

    /**
     * add coords text
     * @param Coords StringBuffer to add coordinates text
     */
    public void addCoords(final StringBuffer Coords) {
        // Writes the ring in parentheses and closes it: (0 0,1 0,1 1) becomes (0 0,1 0,1 1,0 0). A
        // non-null list must hold at least one point for get(0).
        Coords.append("(");
        if (getCoords() != null) {
            int n = getCoords().size();
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    Coords.append(",");
                }
                GlobalGIS.toString(Coords, getCoords().get(i), getFormat());
            }

// add first point as last point, if not there
            String sFirst = GlobalGIS.toString(getCoords().get(0), getFormat());
            String sLast = GlobalGIS.toString(getCoords().get(n - 1), getFormat());
            if (!sFirst.equalsIgnoreCase(sLast)) {
                Coords.append(",");
                Coords.append(sFirst);
            }
        }

        Coords.append(")");
    } // addCoords()

    public com.vividsolutions.jts.geom.Geometry getGeometry() {
        return null;
    }

// TEST ONLY
    public static void main(String[] args) {
        // Round trip: parse, print, parse again and print, to check the text survives both
        // directions.
        String sCoord = "GEOMETRYCOLLECTION(MULTIPOLYGON(((10 20,40 50,60 70,10 20)),((0 0,0 100,100 100,100 0,0 0))),POINT(1230.09 234))";
        Geom aGeom = getGeom(sCoord);
        sCoord = aGeom.toString();
        aGeom = getGeom(sCoord);
        System.out.println(aGeom.toString());
    } // main()

}
