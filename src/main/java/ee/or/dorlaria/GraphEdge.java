package ee.or.dorlaria;

import ee.or.db.DbAccess;
import ee.or.sollavan.Geom;
import ee.or.sollavan.GeomLine;
import ee.or.sollavan.GeomPoint;
import ee.or.selnevio.GISSight;
import ee.or.selnevio.MapGraphic;
import ee.or.selnevio.Projection;
import ee.or.is.DOMData;
import ee.or.is.DataObject;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalFunc;
import ee.or.is.GlobalGIS;
import ee.or.is.Log;
import ee.or.is.MException;
import ee.or.is.Sight;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

/**
 * Graafi serv. Terve andme objekt
 * Edge: Servade ühendus ühesuunalise/kahesuunalise liiklusega.
 *
 */
public class GraphEdge extends DataObject {

  /** Start node */
  public GraphNode Source;
  /** End node */
  public GraphNode End;
  /** Edge points  */
  Point2D[] Path;

  /** Edge types  and time 1 way/2 ways */
  private int iWay = 0;   // =1 on minu suunatud = 2 on vastu minu suunda, muidu kahesuunaline 

  /**
   * Only values 1 and 2 make drawLine add a direction arrow.
   */
  public int getOneWay() {
    return iWay;
  }

  public void setOneWay(int iWay) {
    this.iWay = iWay;
  }
  /**
   * Edge íength
   */
  private int iLength;

  public int getLength() {
    return iLength;
  }
  public void setLength(int length) {
    this.iLength = length;
  }
  public void setLength(double dLength) {
    // Rounds to whole metres, half up: 12.5 becomes 13, 12.4 becomes 12.
    this.iLength = (int)Math.round(dLength); // m
  }
  /**
   * Edge time
   */
  private int iTime;

  public int getTime() {
    return iTime;
  }
  public void setTime(int iTime) {
    this.iTime = iTime;
  }

  /** Optional color to draw edge line */
  Color DrawColor = null;
  
  /** Restrictions table */
  public ArrayList<GraphRestriction> Restrictions = null;
  /**
   * Number of edge restrictions
   * @return 
   */
  public int getRestrictionsSize() { return Restrictions != null ? Restrictions.size() : 0; } 
  /**
   * Restriction To Edge object
   * @param iRestriction
   * @return 
   */
  public GraphEdge getRestrictionEdge(int iRestriction) {
    // The index must be below getRestrictionsSize(); with no list, any index gives null.
    return Restrictions != null ? Restrictions.get(iRestriction).getToEdge() : null;
  }

  /**
   * Constructor
   */
  public GraphEdge() {
  }

  /**
   * Constructor
   * @param Source
   * @param End 
   */
  public GraphEdge(GraphNode Source, GraphNode End) {
    this.Source = Source;
    this.End = End;
  }

  /**
   * Constructor
   * @param Source
   * @param End
   * @param Path 
   */
  public GraphEdge(GraphNode Source,GraphNode End, Point2D[] Path) {
    this.Source = Source;
    this.End = End;
    this.Path = Path;
    // Nodes take the first and last path points as their coordinates while Path keeps them, so
    // getFullPath then lists those points twice.
    if (null != Path && Path.length>0) {
      Source.setCoord(Path[0]);
      End.setCoord(Path[Path.length-1]);
    }
  }

  /**
   * Constructor
   * @param aGeom 
   */
  public GraphEdge(GraphNode Source,GraphNode End, Geom aGeom) {
    this.Source = Source;
    this.End = End;
    // setGeom writes node coordinates, so Source and End must be non-null for line and point
    // geometries.
    this.setGeom(aGeom);
  }

  /**
   * Clone object
   * @return
   */
  @Override
  public Object clone() {
    GraphEdge NewEdge = new GraphEdge();
    // Only the node references and the same Path array are copied. Direction, length, time, colour
    // and restrictions keep their defaults.
    NewEdge.setClone(this);
    return NewEdge;
  }

  /**
   * Set clone values
   * @param Edge 
   */
  public void setClone(GraphEdge Edge) {
    Source = Edge.Source;
    End = Edge.End;
    Path = Edge.Path;
  }

  /**
   * Object name
   * @return
   */
  public String getShortName() { return (Source != null ? Source.getShortName() : "")+" - "+(End != null ? End.getShortName() : ""); }

  /**
   * Load edge with edge full info 
   * @param Db
   * @param Nodes
   * @return
   */
  public boolean load(DbAccess Db, GraphNodes Nodes) {
    return false;
  }

  /**
   * Get full path points with node coordinates
   * @return
   */
  public Point2D[] getFullPath() {
    // Order is source coordinate, corners, end coordinate, skipping null nodes. Example: 3 corners
    // and both nodes give 5 points.
    int n = 0;
    if (Path != null) {
      n = Path.length;
    }
    if (Source != null) {
      n++;
    }
    if (End != null) {
      n++;
    }
    Point2D[] Ps = new Point2D.Double[n];
    int i, ii = 0;
    if (Source != null) {
      Ps[ii++] = Source.getCoord();
    }
    if (Path != null) {
      for (i=0;i<Path.length;i++) {
        Ps[ii++] = Path[i];
      }
    }
    if (End != null) {
      Ps[ii] = End.getCoord();
    }
    return Ps;
  }

  /**
   * Get edge points
   * @return
   */
  public Point2D[] getPath() {
    return Path;
  }

  /**
   * Set new points to edge
   * @param Path
   */
  public void setPath(Point2D[] Path) {
    this.Path = Path;
  }
  
  /**
   * Set new points to edge
   * @param Points 
   */
  public void setPath(ArrayList<Point2D> Points) {
    if (Points==null) {
      Path = null;
    } else {
      int i, n = Points.size();
      if (n==0) {
        Path = null;
      } else {
        // An empty or null list gives a null Path, so getCorners returns 0 in both cases.
        Path = new Point2D[n];  
        for (i=n;--i>=0;) {
          Path[i] = Points.get(i);
        }
      }
    }
  }

  /**
   * Get minimal distance to edge in m
   * @param P
   * @return
   */
  public double distance(Point2D P) {
    // Needs non-null Source and End.
    return GlobalFunc.dLengthToLine(P, Path, Source.getCoord(), End.getCoord());
  }

  /**
   * Get minimal distance to edge in m
   * @param P
   * @return
   */
  public double distance(MapGraphic MapGr, Point2D P) {
    return GlobalFunc.dLengthToLine(P, Path, Source.getCoord(), End.getCoord());
  }
  
  /**
   * Calc. distance of edge
   * @return
   */
  public double getCalcLength() {
    // Sum of the corner polyline plus each present node's link to the nearest path end. Without a
    // path, the node-to-node distance is used; with neither, the result is 0. A non-null Path must
    // hold at least one point.
    double dLength = 0;     // (m)
    if (Path != null) {
      int n = Path.length;
      dLength = GlobalFunc.dLineLength(Path);
      if (Source != null) {
        dLength += GlobalFunc.dLineLength(Source.getCoord(),Path[0]);
      }
      if (End != null) {
        dLength += GlobalFunc.dLineLength(End.getCoord(),Path[n-1]);
      }
    } else if (Source !=null && End !=null) {
      dLength = GlobalFunc.dLineLength(Source.getCoord(),End.getCoord());
    }
    return dLength;
  }
  /**
   * Draw line
   * @param MapGr
   * @param aP1
   * @param aP2
   * @param bDir 
   */
  public void drawLine(MapGraphic MapGr, Point aP1, Point aP2, boolean bDir) {
    drawLine(MapGr, aP1.x, aP1.y, aP2.x, aP2.y, bDir);
  }

  /**
   * Draw line and direction
   * @param MapGr
   * @param iX1
   * @param iY1
   * @param iX2
   * @param iY2
   * @param bDir 
   */
  public void drawLine(MapGraphic MapGr, int iX1, int iY1, int iX2, int iY2, boolean bDir) {
    // A zero-length segment draws nothing, which also keeps the division by dl away from zero.
    if (iX1==iX2 && iY1==iY2) return;
    MapGr.gr.drawLine(iX1, iY1, iX2, iY2);
    if (bDir && (iWay==1 || iWay==2)) {
      
      double dx = iX2-iX1, dy = iY2-iY1;
      double dax = Math.abs(dx);
      double day = Math.abs(dy);
      
      if (!bDir && dax<25 && day<25) {
        return;
      }
      
      // Axis-parallel segments get a unit direction without sqrt; all others are scaled to length
      // 1.
      if (dax==0) {
        dy = dy>=0 ? 1 : -1;
      } else if (day==0) {
        dx = dx>=0 ? 1 : -1;
      } else {
        double dl = Math.sqrt(dx*dx+dy*dy);
        dx/=dl;
        dy/=dl;
      }
      // Arrowhead at the segment midpoint: tip back 8 px along the line, wings 4 px to each side.
      // Example for a rightward segment: mx=8, ny=4. iWay 1 points the arrow towards (iX2,iY2);
      // iWay 2 points it towards (iX1,iY1).
      int iH = 8;
      int mx = (int)(dx*iH+0.5);
      int my = (int)(dy*iH+0.5);
      int nx = (int)(dy*iH/2+0.5);
      int ny = (int)(dx*iH/2+0.5);
      
      int cx = (iX1+iX2)/2;
      int cy = (iY1+iY2)/2;
      int kx, ky;
      if (iWay==1) {
        kx = cx - mx;
        ky = cy - my;
      } else {
        kx = cx + mx;
        ky = cy + my;
      }
      MapGr.gr.drawLine(cx,cy, kx+nx,ky-ny);
      MapGr.gr.drawLine(cx,cy, kx-nx,ky+ny);
    }
  }

  /**
   * Draw edge line
   * @param MapGr
   */
  @Override
  public void draw(MapGraphic MapGr) {
    draw(MapGr, false, false);
  }
  /**
   * Draw edge line
   * @param MapGr
   * @param bDir
   * @param bFull (draw + node coordinates)
   */
  public void draw(MapGraphic MapGr, boolean bDir, boolean bFull) {
    if (MapGr.gr==null) return;
    Color OldColor = null;
    // The previous colour is restored at the end only when this edge set its own.
    if (this.DrawColor != null) {
      OldColor = MapGr.gr.getColor();
      MapGr.gr.setColor(DrawColor);
    }
    Point2D aDP;
    Point aP1=null, aP2;
    int iToProjection = MapGr.getProjection();
    // Node points are projected only with bFull or when there is no path. Otherwise aP1 stays null
    // until the first corner has been handled.
    if (Source != null && (bFull || Path==null)) {
      aDP = Projection.getCoord(Source.getCoord(), Projection.CS_L_EST, iToProjection);
      aP1 = MapGr.getCoord(aDP);
    }
    if (Path != null) {
      for (int n=Path.length, i=0; i<n; i++) {
        aDP = Projection.getCoord(Path[i], Projection.CS_L_EST, iToProjection);
        aP2 = MapGr.getCoord(aDP);
        if (MapGr.isVisible(aP1, aP2)) {
          // Only one arrow is drawn: on the first visible segment in the second half of the path
          // that is over 10 px long (|dx|+|dy|). bDir is then cleared. The closing segment to End
          // never carries the arrow.
          if (bDir && i>=n/2) {
            int iX = aP1.x - aP2.x;
            if (iX<0) {
              iX = -iX;
            }
            int iY = aP1.y - aP2.y;
            if (iY<0) {
              iY = -iY;
            }
            if (iX+iY>10) {
              drawLine(MapGr, aP1, aP2, true);
              bDir = false;
            } else {
              drawLine(MapGr, aP1, aP2, false);
            }
          } else {
            drawLine(MapGr, aP1, aP2, false);
          }
        }
        aP1 = aP2;
      }
    }
    if (End != null && (bFull||Path==null)) {
      aDP = Projection.getCoord(End.getCoord(), Projection.CS_L_EST, iToProjection);
      aP2 = MapGr.getCoord(aDP);
      if (MapGr.isVisible(aP1, aP2)) {
        drawLine(MapGr, aP1, aP2, false);
      }
    }
    if (OldColor != null) {
      MapGr.gr.setColor(OldColor);
    }
  }
/**
 * Draw possible restriction
 * @param MapGr
 * @return 
 */  
  public int drawRestrictions(MapGraphic MapGr) {
    int iRet = 0;
    GraphEdge aToEdge; 
    for(int i=getRestrictionsSize(); --i>=0;) {
      Point2D aStart=null, aEnd=null, aCenter=null;
      aToEdge = getRestrictionEdge(i);
      // The node shared with aToEdge is the centre. The marker runs between points 20 m in from it
      // along both edges, and the last branch takes End as joined to aToEdge's End.
      if (getSource().equals(aToEdge.getSource())) {
        aStart = getClosePoint(getSource().getCoord(), getEnd().getCoord());
        aEnd = getClosePoint(aToEdge.getSource().getCoord(), aToEdge.getEnd().getCoord());
        aCenter = getSource().getCoord();
      } else if (getSource().equals(aToEdge.getEnd())) {
        aStart = getClosePoint(getSource().getCoord(), getEnd().getCoord());
        aEnd = getClosePoint(aToEdge.getEnd().getCoord(), aToEdge.getSource().getCoord());
        aCenter = getSource().getCoord();
      } else if (getEnd().equals(aToEdge.getSource())) {
        aStart = getClosePoint(getEnd().getCoord(), getSource().getCoord());
        aEnd = getClosePoint(aToEdge.getSource().getCoord(), aToEdge.getEnd().getCoord());
        aCenter = getEnd().getCoord();
      } else {
        aStart = getClosePoint(getEnd().getCoord(), getSource().getCoord());
        aEnd = getClosePoint(aToEdge.getEnd().getCoord(), aToEdge.getSource().getCoord());
        aCenter = getEnd().getCoord();
      }
      Point aP1 = MapGr.getCoord(aStart), aP2 = MapGr.getCoord(aEnd);
      if (MapGr.isVisible(aP1, aP2)) {
        // The arrow direction comes from this edge's iWay.
        drawLine(MapGr, aP1.x, aP1.y, aP2.x, aP2.y,true);
        iRet++;
        Point aP0 = MapGr.getCoord(aCenter);
        MapGr.gr.drawOval(aP0.x-10, aP0.y-10, 20, 20);
      }
    }    
    return iRet;
  } 
/**
 * Find restriction
 * @param MapGr
 * @param iX
 * @param iY
 * @return 
 */  
  public GraphRestriction findRestriction(MapGraphic MapGr, int iX, int iY) {
    Point2D aCenter;
    GraphEdge aToEdge; 
    Point2D aP = MapGr.getCoordLEst(MapGr.getCoord(iX, iY));
    for(int i=getRestrictionsSize(); --i>=0;) {
      aToEdge = getRestrictionEdge(i);
      if (getSource().equals(aToEdge.getSource()) || getSource().equals(aToEdge.getEnd())) {
        aCenter = getSource().getCoord();
      } else {
        aCenter = getEnd().getCoord();
      }
      // Distance is in map metres and converted to pixels. A click within 5 px of the shared node
      // matches; later list entries are tested first.
      double dLen = aCenter.distance(aP);
      if (dLen>=0.0) {
        int iLen = MapGr.getLength(dLen);
        if (iLen<=5) {
          return Restrictions.get(i);
        }
      }
    }    
    return null;
  } 
/**
 * GeomPoint 20 m from start to end
 * @param aS
 * @param aE
 * @return 
 */  
  public Point2D getClosePoint(Point2D aS, Point2D aE) {
    // Returns the point 20 m from aS towards aE. Example: aS=(0,0), aE=(100,0) gives (20,0). If
    // the points are under 20 m apart, the point lies beyond aE; coincident points give NaN.
    double dL = aS.distance(aE);
    return new Point2D.Double((20.0 * aE.getX() + (dL-20.0) * aS.getX())/dL,(20.0*aE.getY()+(dL-20.0)*aS.getY())/dL);
  }

  /**
   * Return edge corner point at position
   * @param iNr
   * @return
   */
  public Point2D getCorner(int iNr) {
    int n = getCorners();
    return iNr>=0 && iNr<n ? Path[iNr] : null;
  }

  /**
   * Number of corners
   * @return
   */
  public int getCorners() {
    return Path == null ? 0 : Path.length;
  }

  /**
   * Add corner coordinate
   * @param Pr
   * @return
   */
  public boolean addCorner(Point2D Pr) {
    // Inserts Pr into the segment of source, corners, end that is nearest to it, and ignores
    // negative distances. If no segment qualifies, Pr becomes the last corner. Needs non-null
    // Source and End.
    Point2D Ps = Source.getCoord();
    Point2D Pe;
    int i, iMin = -1;
    double dL, dMinL=0;
    int n = getCorners();
    int j;
    if (n > 0) {
      for (i = 0; i < n; i++) {
        Pe = Path[i];
        if (Ps != null) {
          dL = GlobalFunc.dLengthToLine2(Pr, Ps, Pe);
          if (dL >= 0 && (iMin < 0 || dL < dMinL)) {
            iMin = i;
            dMinL = dL;
          }
        }
        Ps = Pe;
      }
      Pe = End.getCoord();
      dL = GlobalFunc.dLengthToLine2(Pr, Ps, Pe);
      if (dL >= 0 && (iMin < 0 || dL < dMinL)) {
        iMin = n;
        dMinL = dL;
      }
      if (iMin<0) {
        iMin = n;
      }

      Point2D[]   NewPath = new Point2D.Double[n+1];

      // j walks the new array and leaves slot iMin empty for Pr. Example: n=3, iMin=1 gives [P0,
      // Pr, P1, P2].
      for (i=0, j=0; i<n; j++) {
        if (j!=iMin) {
          NewPath[j] = Path[i++];
        }
      }
      Path = NewPath;
      Path[iMin] = Pr;
    } else {
      Path = new Point2D.Double[1];
      Path[0] = Pr;
    }

    return true;
  }

  /**
   * Move the point onto the nearest path segment
   * @param Pr
   * @return
   */
  public static int findNearestPoint(Point2D Pr, Point2D[] Path) {
    Point2D Ps = null, Pe;
    int i, iMin = -1;
    double dL, dMinL=0;
    int n = Path.length;
    if (n > 0) {
      Pe = null;
      Point2D BestPP = null;
      for (i = 0; i < n; i++) {
        Pe = Path[i];
        if (Ps != null) {
          Point2D.Double PP = GlobalFunc.getLineProjPoint(Pr, Ps, Pe);
          if (PP == null) {
            continue;
          }
          dL = PP.distance(Pr);
          if (dL >= 0 && (iMin < 0 || dL < dMinL)) {
            iMin = i;
            dMinL = dL;
            BestPP = PP;
          }
        }
        Ps = Pe;
      }
      // Result is the index of the nearest segment's start point; Pr is moved onto that segment.
      // With no segment Pr is unchanged and -1 is returned. Path must not be null.
      if (--iMin >= 0) {
        Pr.setLocation(BestPP);
        return iMin;
      }
    }
    return -1;
  }

  /**
   * 
   * @param aPr
   * @return
   */
  public int getNearestPoint(Point2D aPr) {
    return GlobalGIS.getNearestPoint(aPr, getFullPath());
  }
  
  /**
   * Move corner to new coordinate
   * @param iM
   * @param Pr
   * @return
   */
  public boolean moveCorner(int iM, Point2D Pr) {
    // iM counts along the full path, where 0 is the source node, so corner k is addressed as k+1.
    // Node positions are never moved here, and out-of-range indices are ignored.
    iM--;
    int n = getCorners();
    if (iM >= 0 && iM < n) {
      Path[iM] = Pr;
    }
    return true;
  }

  /**
   * Delete corner
   * @param iM
   * @return
   */
  public boolean deleteCorner(int iM) {
    // Unlike moveCorner, iM is a plain index into Path. Out-of-range indices are ignored, and
    // removing the only corner sets Path to null.
    int n = getCorners();
    if (iM >= 0 && iM < n) {
      n--;
      if (n!=0) {
        int i, j;
        Point2D[] NewPath = new Point2D.Double[n];

        for (i = 0, j=0; j < n;) {
          if (i != iM) {
            NewPath[j++] = Path[i];
          }
          i++;
        }
        Path = NewPath;
      } else {
        Path = null;
      }
    }
    return true;
  }

  /**
   * Save new Row with server side value changed
   * @param aSight
   * @param DbIn
   * @param Request
   * @throws MException
   */
  public void saveAdd(Sight aSight, DbAccess DbIn, HttpServletRequest Request)
          throws MException {
  }
  /**
   * Make XML data for CGI
   * @param Doc
   * @param Row
   */
  @Override
  public void setXML(DOMData Doc, Node Row) {
    Doc.addChildNode(Row, "id", getID());
    if (Source != null) {
      Node RowS = Doc.createChildNode(Row, "source");
      Doc.addChildNode(RowS, "id", Source.getID());
      Doc.addChildNode(RowS, "name", Source.getFName());
    }
    if (End != null) {
      Node RowE = Doc.createChildNode(Row, "end");
      Doc.addChildNode(RowE, "id", End.getID());
      Doc.addChildNode(RowE, "name", End.getFName());
    }
    Doc.addChildNode(Row, "oneway", iWay);
    Doc.addChildNode(Row, "length", iLength);
    // Rounded calculated length, sent next to the stored length for comparison.
    Doc.addChildNode(Row, "calc_length", Math.round(getCalcLength()));
  }

// Edit control
  public boolean save(GISSight aSight) {
    return true;
  }

  public void save(HttpServletRequest Request, GISSight aSight) {
  }

  /**
   * Edit form
   * @param Sight
   * @param Request
   * @param bEdit
   * @return
   * @throws ExceptionIS
   */
  public DOMData FormXML(GISSight Sight, HttpServletRequest Request, boolean bEdit)
      throws ExceptionIS {
    int iRet = 0;
    // 9 returns no document. 1 saves when the user has rights; a missing right is only logged and
    // the form is still built. A non-numeric value throws NumberFormatException.
    String sRet = Request.getParameter("ID_RETURN");
    if (sRet != null) {
      iRet = Integer.parseInt(sRet);
      if (iRet == 9) {
        return null;
      }
      if (!Sight.hasUserRights(GraphEdge.class, iRet)) {
        Sight.log("no rights");
      } else if (iRet == 1) {
        save(Request, Sight);
        save(Sight);
      }
    }
    DOMData Doc = Sight.getTemplate();
    Node aRoot = Doc.getRootNode();
    Doc.addChildNode(aRoot, "edit", bEdit);
    Doc.addChildNode(aRoot, "return", 0);
    setXML(Doc, aRoot);
    if (Restrictions != null) {
      for (GraphRestriction aRest : Restrictions) {
         aRest.setXML(Doc, Doc.addChildNode(aRoot, "restriction"));
      }
    }
    Sight.addError(Doc);
    return Doc;
  }

  /**
   * Marker XY-coordinates
   * @param MapGr
   * @return
   */
  public int[] getMarkers(MapGraphic MapGr) {
    // Two ints per point for both nodes plus the corners. Null corners are skipped, leaving
    // trailing zeros. Source and End must be non-null.
    int i, j, n = getCorners();
    j = 0;
    int[] iAXY = new int[(n + 2) * 2];
    Point2D P;
    P = Source.getCoord();
    if (P != null) {
      Point Ps = MapGr.getCoord(P);
      iAXY[j++] = Ps.x;
      iAXY[j++] = Ps.y;
    }
    for (i = 0; i < n; i++) {
      if ((P = Path[i]) != null) {
        Point Ps = MapGr.getCoord(P);
        iAXY[j++] = Ps.x;
        iAXY[j++] = Ps.y;
      }
    }
    P = End.getCoord();
    if (P != null) {
      Point Ps = MapGr.getCoord(P);
      iAXY[j++] = Ps.x;
      iAXY[j++] = Ps.y;
    }
    return iAXY;
  }

  /**
   * Get Color to draw edge line
   * @return
   */
  public Color getColor() {
    return DrawColor;
  }
  /**
   * Set Color to draw edge line
   * @param DrawColor 
   */
  public void setColor(Color DrawColor) {
    this.DrawColor = DrawColor;
  }

  /**
   * Log source and end node IDs
   */
  public void log() {
    Log.info((Source != null ? Integer.toString(Source.getID()) : "null") + " -> " + (End != null ? Integer.toString(End.getID()) : "null"));
  }
  
  public GraphNode getEnd() {
    return End;
  }

  public GraphNode getSource() {
    return Source;
  }

  /**
   * Get source node ID
   * @return
   */
  public int getSourceID() {
    return Source != null ? Source.getID() : 0;
  }

  /**
   * Get end node ID
   * @return
   */
  public int getEndID() {
    return End != null ? End.getID() : 0;
  }

  /**
   * Check rights for this edge
   * @param aSight
   * @return true
   */
  public boolean isVisible(GISSight aSight) {
    return true;
  }

  /**
   * Is main edge
   */
  public boolean isMain() {
    return true;
  }

  /**
   * 
   * @param aToEdge
   * @return
   */
  public GraphRestriction addRestriction(GraphEdge aToEdge) {
    if (Restrictions == null) {
      Restrictions = new ArrayList<GraphRestriction>();
    }
    GraphRestriction aGraphRestriction = new GraphRestriction(aToEdge);
    Restrictions.add(aGraphRestriction);
    return aGraphRestriction;
  }
  
  /**
   * 
   * @param aToEdge
   * @param aFromEdge
   * @return
   */
  public boolean hasRestriction(GraphEdge aToEdge, GraphEdge aFromEdge) {
    // True when any stored restriction matches; a null aToEdge always gives false.
    if (Restrictions == null || aToEdge==null) {
      return false;
    }
    for(int i=Restrictions.size(); --i>=0;) {
      if (Restrictions.get(i).hasRestriction(aToEdge, aFromEdge)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Set end node
   * @param aGraphNode
   */
  public void setEnd(GraphNode aGraphNode) {
    End = aGraphNode;
  }

  /**
   * Set source node
   * @param aGraphNode
   */
  public void setSource(GraphNode aGraphNode) {
    Source = aGraphNode;
  }
 
  /**
   * Set coordinates from Line
   * @param aGeom
   */
  public void setGeom(Geom aGeom) {
    // A point geometry puts both nodes on the same coordinate. For any non-null geometry Path is
    // replaced, and the cast throws unless the array is Point2D.Double[].
    if (aGeom!=null) {
      if (aGeom.isLine()) {
        Source.setCoord(((GeomLine)aGeom).getStartCoord());
        End.setCoord(((GeomLine)aGeom).getEndCoord());
      } else if (aGeom.isPoint()) {
        Source.setCoord(((GeomPoint)aGeom).getCoord());
        End.setCoord(((GeomPoint)aGeom).getCoord());
      }
      this.Path = (Point2D.Double[])aGeom.getCoordsArray();
    }
  }
  
  /**
   * Change edge coordinates from projection iSRID to the map projection
   * @param iSRID
   * @param MapGr 
   */
  public void toSRID(int iSRID, MapGraphic MapGr) {
    // Nothing changes when iSRID equals the map projection. Afterwards the nodes are reset to the
    // converted first and last path points.
    if (iSRID != MapGr.getProjection()) {
      this.Path = (Point2D.Double[])Projection.getCoords(this.Path, iSRID, MapGr.getProjection());
      if (this.Path != null) {
        Source.setCoord(Path[0]);
        End.setCoord(Path[this.Path.length - 1]);
      }
    }
  }
  @Override
  public String toString() {
    // Unlike getShortName and log, this needs both nodes non-null.
    return Source.getID() + " -> " + End.getID();
  }
}
