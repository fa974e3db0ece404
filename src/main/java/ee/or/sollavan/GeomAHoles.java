/*
 * Represents a polygon as an outer ring held by the GeomArea superclass plus an optional list of
 * GeomArea holes. setCoords parses text such as POLYGON((outer),(hole),...) into these parts, and
 * the toString variants write them back. Point tests, projection changes and the JTS conversion
 * act on the outer ring first and then on each hole. The hole list stays null until a hole is
 * parsed or added, so every method that walks it checks for null first.
 */
package ee.or.sollavan;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.PrecisionModel;

import ee.or.selnevio.Projection;

import java.awt.geom.Point2D;
import java.util.ArrayList;

public class GeomAHoles extends GeomArea {
    /**
     * Inner rings; null means no holes were ever parsed or added. Most loops walk it from the last
     * index down to the first.
     */
    ArrayList<GeomArea> aHoles = null;

    public GeomAHoles() {
        super();
    }

    public GeomAHoles(int iSRID) {
        super(iSRID);
    }

    /**
     * Copies only the SRID and outer coordinates of aArea; the new object starts without holes.
     */
    public GeomAHoles(GeomArea aArea) {
        super(aArea.getSRID(), aArea.getCoordsArray());
    }

    public GeomAHoles(int iSRID, Point2D aCoord[]) {
        super(iSRID, aCoord);
    }

    public GeomAHoles(int iSRID, ArrayList<Point2D> aCoord) {
        super(iSRID, aCoord);
    }

    @Override
    public String toString() {
        String sRet = null;

        if (getCoords() != null) {
            StringBuffer Coords = new StringBuffer();
            addSRID(Coords);

            Coords.append("POLYGON(");
            // Passing true includes the holes, despite the parameter name.
            addCoords(Coords, true);
            Coords.append(")");

            sRet = Coords.toString();
        }
        return sRet;
    }

    public String toStringWithout() {
        String sRet = null;

        if (getCoords() != null) {
            StringBuffer Coords = new StringBuffer();
            addSRID(Coords);

            Coords.append("POLYGON(");
            addCoords(Coords, false);
            Coords.append(")");

            sRet = Coords.toString();
        }
        return sRet;
    }

    @Override
    public String toStringBorder() {
        String sRet = null;

        if (getCoords() != null) {
            StringBuffer Coords = new StringBuffer();
            addSRID(Coords);

            // Only the outer ring is written, with no extra parentheses around it, giving a line
            // along the border.
            Coords.append("LINESTRING");
            addCoords(Coords, false);

            sRet = Coords.toString();
        }
        return sRet;
    }

    /**
     * Writes the outer ring through the superclass, then, when bWitoutHoles is true, each hole
     * after a comma from the last hole to the first. Reading this output back with setCoords
     * therefore stores the holes in reverse order.
     */
    public void addCoords(StringBuffer Coords, boolean bWitoutHoles) {
        super.addCoords(Coords);
        if (bWitoutHoles && aHoles != null) {
            GeomArea aGA;
            for (int i = aHoles.size(); --i >= 0;) {
                aGA = aHoles.get(i);
                Coords.append(",");
                aGA.addCoords(Coords);
            }
        }
    }

    /** add coords text together with holes */
    @Override
    public void addCoords(StringBuffer Coords) {
        addCoords(Coords, true);
    }

    @Override
    public boolean isArea() {
        return true;
    }

    @Override
    public boolean hasHoles() {
        // Stays true after the last hole is removed, because removeHole leaves an empty list
        // rather than null.
        if (aHoles != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setCoords(final String sCoord) {
//  process outer border and holes - POLYGON((...),(...))
        if (sCoord != null) {
            int i;
            // setSRID reads an SRID=...; prefix and returns where the geometry text starts; the -1
            // it returns for null input is clamped to 0.
            i = setSRID(sCoord);
            if (i < 0) {
                i = 0;
            }

            i = sCoord.indexOf('(', i);
            if (i >= 0) {
                // j is the second '(', the start of the outer ring; for POLYGON((0 0,10 0,10 10,0
                // 0)) the substring from j to k is (0 0,10 0,10 10,0 0).
                int j = sCoord.indexOf('(', i + 1);
                if (j > 0) {
                    int k = sCoord.indexOf(')', j);
                    if (k > 0) {
                        super.setCoords(getCoords(sCoord.substring(j, k + 1)));
                        // Cleared so that parsing new text does not keep holes from earlier text.
                        aHoles = null;

                        k++;

                        GeomArea aGA;
                        do {
                            // Each further '(' ... ')' pair is one hole; the loop ends when no
                            // further '(' or matching ')' is found.
                            j = sCoord.indexOf('(', k);
                            if (j < 0) {
                                break;
                            }

                            k = sCoord.indexOf(')', j);
                            if (k < 0) {
                                break;
                            }

                            aGA = new GeomArea(getSRID(), getCoords(sCoord.substring(j, k + 1)));
                            if (aHoles == null) {
                                aHoles = new ArrayList<GeomArea>();
                            }
                            aHoles.add(aGA);
                            k++;
                        } while (true);
                        if (aHoles != null) {
                            aHoles.trimToSize();
                        }
                    }
                }
            } else {
                // Text without any '(' is parsed as a bare coordinate list.
                super.setCoords(getCoords(sCoord));
            }
        }
    }

    /** @return true if aPointP is inside this area */
    public boolean isInsideFull(Point2D aP) {
        GeomArea aGA;

        // A point counts as inside only if it is inside the outer ring and outside every hole.
        boolean bRet = super.isInside(aP);
        if (bRet && aHoles != null) {
            for (int i = aHoles.size(); --i >= 0;) {
                aGA = aHoles.get(i);
                if (aGA.isInside(aP)) {
                    bRet = false;
                    break;
                }
            }
        }

        return bRet;
    }

    /** @return true if aNewHole can be inside this Area */
    @Override
    public boolean isHole(GeomArea aNewHole) {
        // Besides the superclass check, a new hole must not intersect any existing hole.
        boolean bRet = super.isHole(aNewHole);
        if (bRet && aHoles != null) {
            GeomArea aGA;
            for (int i = aHoles.size(); --i >= 0;) {
                aGA = aHoles.get(i);
                if (aGA.intersects(aNewHole)) {
                    bRet = false;
                    break;
                }
            }
        }

        return bRet;
    }

    /** add aHole into this Area */
    @Override
    public Geom addHole(GeomArea aHole) {
        // No containment or overlap test is made here; isHole provides that check.
        if (aHoles == null) {
            aHoles = new ArrayList<GeomArea>(1);
        }
        aHoles.add(aHole);
        return this;
    }

    /** remove index-th hole and return the removed hole */
    public GeomArea removeHole(int index) {
        // Returns null instead of throwing when there are no holes or the index is out of range.
        try {
            return aHoles.remove(index);
        } catch (Exception e) {
        }
        return null;
    }

    public int getHolesCount() {
        return aHoles != null ? aHoles.size() : 0;
    }

    /**
     * Returns null instead of throwing when there are no holes or the index is out of range.
     */
    public GeomArea getHole(int i) {
        try {
            return aHoles.get(i);
        } catch (Exception e2) {
        }
        return null;
    }

    public void trimToSize() {
        if (aHoles != null) {
            aHoles.trimToSize();
        }
    }

    public String toStringHoles() {
        String sRet = null;

        if (getCoords() != null) {
            StringBuffer Coords = new StringBuffer();
            addSRID(Coords);

            Coords.append("POLYGON");
            // Writes the outer ring first, then each hole on its own labelled line, last hole
            // first.
            super.addCoords(Coords);

            GeomArea aGA;
            if (aHoles != null) {
                Coords.append("\n    Holes:");

                for (int i = aHoles.size(); --i >= 0;) {
                    Coords.append("\n    Hole:");
                    aGA = aHoles.get(i);
                    aGA.toString(Coords);
                }
            }

            sRet = Coords.toString();
        }
        return sRet;
    }

    @Override
    /** convert all coordinates into given projection */
    public void toProjection(int iProjection) {
        // Converts the outer ring, then each hole, so all parts share the new projection.
        super.toProjection(iProjection);

        GeomArea aGA;
        if (aHoles != null) {
            for (int i = aHoles.size(); --i >= 0;) {
                aGA = aHoles.get(i);
                aGA.toProjection(iProjection);
            }
        }
    }

// 0 = 1-st hole, 1 = 2-nd hole or -1 if not found
    @Override
    public int getHoleIndex(Point2D aP) {
        GeomArea aArea;

        if (aHoles != null) {
            // Because the search starts from the end, a point inside overlapping holes yields the
            // highest matching index.
            for (int i = aHoles.size(); --i >= 0;) {
                aArea = aHoles.get(i);
                if (aArea.isInside(aP)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** convert into valid Geometry for using JTS functions */
    @Override
    public Geometry getGeometry() {
        // The JTS factory always uses Projection.CS_L_EST as its SRID, not this geometry's own
        // SRID. Holes become inner rings in list order, and a null array gives a polygon without
        // holes.
        GeometryFactory aGF = new GeometryFactory(new PrecisionModel(), Projection.CS_L_EST);
        LinearRing aBorder = super.getBorder();
        LinearRing[] aBorderHoles = null;
        if (aHoles != null && aHoles.size() > 0) {
            aBorderHoles = new LinearRing[aHoles.size()];
            for (int j = 0; j < aHoles.size(); j++) {
                aBorderHoles[j] = getHole(j).getBorder();
            }
        }
        Geometry ala = aGF.createPolygon(aBorder, aBorderHoles);
        return ala;
    }
}
