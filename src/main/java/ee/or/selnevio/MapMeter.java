/*
 * Turns a series of clicked screen points into map measurements: total path length, last segment
 * length, bearing, and, for shapes, area. ctrlFormXML parses the pixel lists from the request,
 * converts them to map coordinates through the sight, and stores the results in the fields. Those
 * fields persist between requests, so a later call that only asks to return can reuse them. The
 * results are computed with a PostGIS query in the CS_M projection and with planar geometry
 * otherwise. getFormXML then writes the stored results, the view bounds and the points, converted
 * back to pixels, into the sight's response template.
 */
package ee.or.selnevio;

import ee.or.db.Database;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalFunc;
import ee.or.is.GlobalGIS;
import ee.or.is.ISServlet;
import ee.or.is.Sight;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

public class MapMeter {

    /**
     * Map coordinates of the measured points in click order; ctrlFormXML fills them and setXML
     * reads them.
     */
    private Point2D[]   Coords  = null;	
	
	public Point2D[] getCoords() {
		return Coords;
	}
	public void setCoords(Point2D[] Coords) {
		this.Coords = Coords;
	}
	
	/**
	 * Length of the last segment, or of the closing last-to-first segment in planar area mode.
	 */
	private double      dLength = 0;
	    /**
	     * Bearing of the last segment in degrees, measured clockwise from north.
	     */
	    private double      dDeg    = 0;
        /**
         * Total path length; getFormXML writes the measurement nodes only when this is positive.
         */
        private double      dPath   = 0;
        /**
         * Formatted area text; null means no area, which the RETURN branch maps to code 1 instead
         * of 2.
         */
        private String      sArea   = null;


    public void clear() {
        Coords  = null;
        dLength = 0;
        dDeg    = 0;
        dPath   = 0;
        sArea   = null;
    }

    public int ctrlFormXML(GISSight aSight, HttpServletRequest Request) throws ExceptionIS {

        int iRet = Sight.getReturn(Request);

        // A positive code means new point lists were posted; ID_IX and ID_IY hold matching
        // comma-separated pixel values.
        if (iRet > 0) {
            // Koordinaadid
            String sX  = Request.getParameter("ID_IX");
            String[] aX = sX.split(",");
            String sY  = Request.getParameter("ID_IY");
            String[] aY = sY.split(",");

            // Mismatched counts make the input unusable, so the old state is cleared and -1 is
            // returned. An empty parameter splits into one empty element, which fails parseInt and
            // also yields -1.
            if (aX.length != aY.length) {
            	clear();
                iRet = -1;
            } else {

                // numbrid
                int n = aX.length;
                Coords = new Point2D.Double[n];

                try {
                    int i=n;
                    while (--i>=0) {
                        int iX = Integer.parseInt(aX[i]);
                        int iY = Integer.parseInt(aY[i]);

                        Coords[i] = aSight.getCoord(iX, iY);
                    }

                } catch (NumberFormatException aE) {
                    // sellist ei tohiks ju juhtuda, et sys errorid
                    clear();
                    return -1;
                }

                dPath   = 0;
                dLength = 0;

                // Code 12 is remembered here because iRet is overwritten with 3 before the final
                // mapping to 2 or 3.
                boolean bCorner = (iRet == 12);
                if (iRet == 12) {
                    // Lisame hiirega broneeritud nurgapunkti
                    addCorner(Coords);
                    iRet = 3;
                }

                if (n > 1) {

                    int iProjection = aSight.getProjection();

                    if (iProjection == Projection.CS_M) {

                        // Koostame oleviku SQL-ky
                        StringBuffer sCoord = new StringBuffer(
                                "select st_length( setsrid( 'LINESTRING(");
                        // Builds one SELECT whose columns are the whole polyline length, the last
                        // segment length, the last segment azimuth in degrees and, optionally, the
                        // polygon area, all in SRID iProjection.
                        for(int i = 0 ; i<n ; i++) {
                            if (i>0) sCoord.append(",");
                            Point2D aP = Coords[i];
                            sCoord.append(aP.getX());
                            sCoord.append(" ");
                            sCoord.append(aP.getY());
                        }
                        sCoord.append(")'::geometry, ");
                        sCoord.append(iProjection);
                        sCoord.append(")), st_length( setsrid( 'LINESTRING(");
                        Point2D aP = Coords[n-2];
                        sCoord.append(aP.getX());
                        sCoord.append(" ");
                        sCoord.append(aP.getY());
                        sCoord.append(",");
                        aP = Coords[n-1];
                        sCoord.append(aP.getX());
                        sCoord.append(" ");
                        sCoord.append(aP.getY());
                        sCoord.append(")'::geometry, ");
                        sCoord.append(iProjection);
                        sCoord.append(")), st_azimuth( setsrid( 'POINT(");
                        aP = Coords[n-2];
                        sCoord.append(aP.getX());
                        sCoord.append(" ");
                        sCoord.append(aP.getY());
                        sCoord.append(")'::geometry,");
                        sCoord.append(iProjection);
                        sCoord.append("), setsrid( 'POINT(");
                        aP = Coords[n-1];
                        sCoord.append(aP.getX());
                        sCoord.append(" ");
                        sCoord.append(aP.getY());
                        sCoord.append(")'::geometry,");
                        sCoord.append(iProjection);
                        sCoord.append(")) / PI() * 180");

                        // The polygon ring is closed by repeating Coords[0], as WKT requires, so
                        // three points produce four ring vertices.
                        if ((iRet > 0) && (n>2)) {
                            sCoord.append(", st_area2d( setsrid( 'POLYGON((");
                            for(int i = 0 ; i<n ; i++) {
                                if (i>0) sCoord.append(",");
                                aP = Coords[i];
                                sCoord.append(aP.getX());
                                sCoord.append(" ");
                                sCoord.append(aP.getY());
                            }
                            sCoord.append(",");
                            aP = Coords[0];
                            sCoord.append(aP.getX());
                            sCoord.append(" ");
                            sCoord.append(aP.getY());
                            sCoord.append("))'::geometry, ");
                            sCoord.append(iProjection);
                            sCoord.append("))");
                        }


                        ResultSet RS  = null;
                        Database  aDB = aSight.getDatabase();
                        try {

                            RS = aDB.execSelect(sCoord.toString());
                            // A failed or empty query is only logged; dPath and dLength stay at
                            // zero, so getFormXML omits the results.
                            if ((RS != null) && (RS.next())) {
                                dPath   = RS.getDouble(1);
                                dLength = RS.getDouble(2);
                                dDeg    = RS.getDouble(3);

                                if ((iRet > 0) && (n>2))
                                    sArea = aSight.getAreaString( RS.getDouble(4) );
                                else
                                    sArea = null;

                            } else {
                                aSight.log( "callGeometry statment error: no results");
                            }

                        } catch (Exception E) {
                            aSight.log("callGeometry error: " + E.getMessage());
                        } finally {
                            aDB.close( RS );
                        }


                    } else {

                        // Muu projektsioon: tasapinnalised kaugused,
                        // tulemused moonutatud

                        int i=n;
                        // Walks the segments from last to first, so the first nonzero segment
                        // found is the last one. For example, points (0,0),(3,4),(3,10) give
                        // dLength 6 and dPath 11.
                        while (--i>0) {
                            double dL = Coords[i].distance(Coords[i-1]);
                            dPath += dL;
                            if (dLength == 0)
                                dLength = dL;
                        }
                        double dX = Coords[n-1].getX() - Coords[n-2].getX();
                        double dY = Coords[n-1].getY() - Coords[n-2].getY();

                        try {
                            // Converts the math angle from the x axis into a clockwise angle from
                            // north: dX=0,dY=1 gives 0, dX=1,dY=0 gives 90, and dX=-1,dY=0 gives
                            // -90, which wraps to 270.
                            dDeg = 90 - (Math.atan2(dY, dX) / Math.PI * 180);
                            if (dDeg < 0) dDeg += 360;
                        } catch (Exception aE) {
                            if (dY > 0) dDeg = 0 ;
                            else        dDeg = 180;
                        }

                        // Area mode treats the points as a closed shape. The map-unit area is
                        // scaled by the square of the map meter factor, and the closing edge
                        // becomes dLength and is added to the path.
                        if (iRet > 1) {
                            double dMM = aSight.getMapMeter();
                            sArea = aSight.getAreaString(
                                    GlobalGIS.getArea(Coords) *	dMM * dMM );
                            dLength = Coords[n-1].distance(Coords[0]);
                            dPath += dLength;
                        }
                    }
                }

                // The final code is 3 after a corner insert, 2 for a shape, and 0 otherwise; code
                // 1 also ends as 0 with the area cleared.
                if (iRet > 1) {

                    if (bCorner)
                        iRet = 3;
                    else
                        iRet = 2;

                } else {
                    sArea = null;
                    iRet  = 0;
                }
            }

        } else if ((iRet>=0) && (ISServlet.hasParameter(Request, "RETURN"))) {
            // A plain return reuses the stored state and reports 2 if an area exists, otherwise 1.
            iRet = (sArea == null) ?1 :2;

        } else {
            clear();
            iRet = 0;
        }

        return iRet;
    }

    /**
     * Moves the last point into the polygon edge nearest to it, in place, keeping the array
     * length. It only does so with at least four points, three vertices plus the new one. For
     * example, with n=4 and nearest edge Points[1]-Points[2], iMin is 2, Points[2..3] shift up,
     * and Pr lands at index 2.
     */
    public void addCorner(Point2D[] Points) {
        int n = Points.length;
        if (n<=0) return;
        n--;
        Point2D Pr = Points[n];
        Point2D Ps = null;

        int iMin   = 0;
        double dMinL = 0;

        if (n>=3) {
            for(int i = 0 ; i<=n ; i++) {
                // At i==n the closing edge from the last vertex back to Points[0] is tested; iMin
                // is the index of the edge's end point.
                Point2D Pe = Points[ (i < n) ? i : 0 ];
                if (Ps != null) {
                    double dL = GlobalFunc.dLengthToLine2(Pr,Ps,Pe);
                    // Negative distances are skipped. iMin<=0 means nothing has been chosen yet,
                    // so the first valid edge is always taken.
                    if ((dL >=0) && ( (iMin<=0) || (dL < dMinL) )) {
                        iMin = i;
                        dMinL = dL;
                    }
                }
                Ps = Pe;
            }
        }

        // Closest to the closing edge (iMin==n) means the point already sits between the last
        // vertex and Points[0], so nothing moves.
        if ((iMin <= 0) || (iMin >= n)) return ;

        for(int i=n ; i>iMin ; i--)
            Points[i] = Points[i-1];

        Points[iMin] = Pr;
    }

    /**
     * Writes the points back as pixel arrays iax and iay, optionally under a new map_meter node.
     */
    public void setXML(GISSight aSight, DOMData Doc, Node Root, boolean bNewRoot) {
        if (bNewRoot)
            Root = Doc.addChildNode(Root, "map_meter");

        if (Coords != null) {
            int n = Coords.length;
            int[] AX = new int[n];
            int[] AY = new int[n];
            int   i  = n;
            while (--i>=0) {
                Point Ps = aSight.getCoord( Coords[i] );
                AX[i] = Ps.x;
                AY[i] = Ps.y;
            }
            Doc.addChildNode(Root, "iax", AX, true);
            Doc.addChildNode(Root, "iay", AY, true);
        }
    }

    public DOMData getFormXML(GISSight aSight, int iRet)
            throws ExceptionIS {

        DOMData aDoc  = aSight.getTemplate();
        Node    Root  = aDoc.getRootNode();	
		if (aSight.isError())
			aDoc.addChildNode(Root, "error", aSight.getError());
		
        // The length, bearing, path and area nodes appear only after a computed path; the return
        // code, view bounds and points are always written.
        if (dPath > 0) {
            aDoc.addChildNode(Root, "ll", getLengthString(dLength));
            aDoc.addChildNode(Root, "deg", Math.round(dDeg));
            aDoc.addChildNode(Root, "pl", getLengthString(dPath));
            aDoc.addChildNode(Root, "s" , sArea);
        }

        aDoc.addChildNode(Root, "return", iRet);

		Rectangle2D DrawRect = aSight.getDrawRect();
        aDoc.addChildNode(Root, "xmin", DrawRect.getMinX());
        aDoc.addChildNode(Root, "xmax", DrawRect.getMaxX());
        aDoc.addChildNode(Root, "ymin", DrawRect.getMinY());
        aDoc.addChildNode(Root, "ymax", DrawRect.getMaxY());
		
		aDoc.addChildNode(Root, "w"   , aSight.getUserWidth());
		aDoc.addChildNode(Root, "h"   , aSight.getUserHeight());
		aDoc.addChildNode(Root, "mm"  , aSight.getMapMeter());
		
		setXML(aSight, aDoc, Root, false);
		
		return aDoc;	
	}
	
	/**
	 * Rounds to whole meters and splits off thousands with a space and a zero-padded remainder.
	 * For example, 12345.6 gives "12 346 m", 1005 gives "1 005 m", 999.6 gives "1 000 m", and
	 * 1234567 gives "1234 567 m", with only one separator.
	 */
	public String getLengthString(double dL) {
		dL = Math.round(dL);
		int iL = (int) Math.floor( dL / 1000 );
		if (iL == 0)
			return Math.round(dL) + " m";
		
		dL -= iL * 1000;
		
		if (dL >= 100)
			return (iL + " " + Math.round(dL) + " m");
		
		if (dL >= 10)
			return (iL + " 0" + Math.round(dL) + " m");
		
		if (dL > 0)
			return (iL + " 00" + Math.round(dL) + " m");

		return (iL + " 000 m");
	}   
}
