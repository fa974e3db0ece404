package ee.or.selnevio;

import ee.or.db.DbAccess;
import ee.or.sollavan.GeomPoint;
import ee.or.is.DOMData;
import ee.or.is.GlobalData;
import ee.or.is.GlobalFunc;
import ee.or.is.Log;
import ee.or.is.MException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/** Class of map graphics
 *  Graphic object and all other settings needed for drawing.
 */
public class MapGraphic {
  /** Graphics object of map picture */
  public Graphics2D gr;
  /** Scale of axis X, function: dX = ((double)iX-dX0)/dQX */
  double dQx;
  /** Scale of axis Y */
  double dQy;
  /** Zero of axis X: iX = dQx * dX + dX0 */
  double dX0;
  /** Zero of axis Y */
  double dY0;
  /** Clip rectangle on map picture to draw in. */
  Rectangle ClipRect = null;
  /** Area of user coordinates to draw on the picture. */
  Rectangle2D DrawRect = null;
  /** List of map layers to draw */
  String sLayers = null;
  /** State flags: 1 for interactions (edit), 2 for calculations. */
  int iState = 0;

  /** indicator that result of calculations will try to be present on map */
  private boolean bCalcResults;
  
  /** switch to try to present result of calculations */
  public void setCalcResults(boolean bCalcResults) {
    this.bCalcResults = bCalcResults;
  }
  /** is set to try to present result of calculations */
  public boolean isCalcResults() {
    return bCalcResults;
  }
    
  /** Color of edges on map drawing */
  Color ColorE = null;
  /** Color of nodes on map drawing */
  Color ColorN = null;
  boolean bEdgeTurns = false; // end of edges drawn with arrow
  boolean bDrawAll = false;   // draw all nodes and edges
  /** Action for Current node or edge to draw */
  int iCurrent = 0;
  /** user group id or 0 */
  int iUserGroupID = 0;
  /** バッファイメージ */
  BufferedImage Image = null;
  /** User interaction on map document, tree root */
  DOMData DrawDoc = null;
  /** HttpRequest; null if no HttpServlet */
  HttpServletRequest Request;

  /** open database DbA */
  private DbAccess DbA = null;
  /** error messages */
  String sError = null;

  private GISSight aSight = null;
  
  /** mode for printing */
  private int iPrint = 0;
  /** is printing mode */
  public boolean isPrint() {
    return (iPrint > 0);
  }
  /** set printing mode */
  public void setPrint(int iPrint) {
    this.iPrint = iPrint;
  }
  
  
  /** constructor of map graphic
   * @param iState state flags
   */
  public MapGraphic(int iState) {
    this.iState = iState;
  }
  /** constructor of map graphic
   * @param gr graphic object
   */
  public MapGraphic(Graphics2D gr) {
    this.gr = gr;
  }
  /** constructor of map graphic
   * @param gr graphic object
   * @param iState calculation flag
   */
  public MapGraphic(Graphics2D gr, int iState) {
    this.gr = gr;
    this.iState = iState;
  }

  /** close map graphic */
  public void close() {
    if (gr != null) {
      gr.dispose();
    }
    Image = null;
    if (DrawDoc != null) {
      DrawDoc.close();
      DrawDoc = null;
    }
    if (DbA != null) {
      DbA.close();
    }
    Request = null;
  }

  /** SVG rendering (false for bitmap graphics)
   * @return false
   */
  public boolean isSVG() {
    return false;
  }
  
  /** set map engine state
   * 1=map in edit state, 2=in calculation mode
   */
  public void setState(int iState) {
    this.iState = iState;
  }
  /** get state
   */
  public int getState() {
    return iState;
  }

  /** Drawing on bit map image.
   * @param Image image if map or value null to cancel drawing.
   */
  public void setImage(BufferedImage Image) {
    this.Image = Image;
    // A null image clears Image but keeps the previous gr.
    if (Image != null) {
      gr = Image.createGraphics();
    }
  }
  /** Drawing on bit map image.
   */
  public BufferedImage getImage() {
    return Image;
  }

  /** set map drawing action document
   * @param DrawDoc action document
   */
  public void setDocument(DOMData DrawDoc) {
    this.DrawDoc = DrawDoc;
  }
  /** get map drawing action document
   * @return action document DOM query
   */
  public DOMData getDocument() {
    return DrawDoc;
  }
  
  /** set coordinate translation that corresponds to drawing map region
   * @param DrawRect coordinates of map region to draw
   * @param ClipRect clipping rectangle (x, y, width, height) in graphic (bitmap image)
   */
  public boolean setCoordTrans(Rectangle2D DrawRect, Rectangle ClipRect) {
    // With a KML document the transform is left as it was and success is still reported.
    if (isKML()) {
      return true;
    }
    if (DrawRect != null && ClipRect != null) {
      // In print mode the sight's margin is kept empty on every side, so the usable width and
      // height each shrink by twice the margin.
      int iS = iPrint > 0 ? getPrintMargin() : 0;
      int iW = iPrint > 0 ? ClipRect.width - iS*2 : ClipRect.width;
      int iH = iPrint > 0 ? ClipRect.height - iS*2 : ClipRect.height;
      dQx = iW/DrawRect.getWidth();
      dQy = iH/DrawRect.getHeight();
      // same scale for both axes: mean of the two
      dQy = dQx = (dQx+dQy)*.5;
      dQy = -dQy; // screen Y grows downwards
      dX0 =  ClipRect.x+iS - DrawRect.getX()*dQx;
      // The map top edge (y + height) lands on the clip top. Example: DrawRect (0,0,1000,500) and
      // ClipRect (0,0,800,400) give dQx=0.8, dQy=-0.8, dX0=0, dY0=400, so map y=500 goes to 0 and
      // y=0 goes to 400.
      dY0 =  ClipRect.y+iS - (DrawRect.getY()+DrawRect.getHeight())*dQy;
      this.ClipRect = ClipRect;
      this.DrawRect = DrawRect;
      return true;
    }
    return false;
  }

  /** Get coordinates in classical cartesian system with (0,0) to origin 
   * and axis X horizontal to right and Y vertical to up as integers
   * after coordinate transformation
   * @param P point in classical cartesian system with (0,0) to origin
   */
  public Point getCoord(Point2D P) {
    // When a sight is set it does the whole conversion, except in print mode 2, where the local
    // transform is used.
    if (aSight != null && iPrint != 2) {
      return aSight.getCoord(P);
    }
    Point aP = null;
    if (P != null) {
      long iX = _getCoordX(P.getX());
      long iY = _getCoordY(P.getY());
      if (iX >= Integer.MIN_VALUE && iX <= Integer.MAX_VALUE
      &&  iY >= Integer.MIN_VALUE && iY <= Integer.MAX_VALUE) {
        aP = new Point((int)iX, (int)iY);
      }
    }
    return aP;
  }

  /** get X int screen coordinates from Cartesian coords (double) */
  public int _getCoordX(double dX) {
    // The result is relative to the DrawRect origin and does not add dX0, so ClipRect offset and
    // print margin are not applied, unlike getAT. Values that do not fit in an int come back as
    // Integer.MIN_VALUE. DrawRect must have been set by setCoordTrans first.
    long iX = Math.round((dX - DrawRect.getX())*dQx);
    if (iX >= Integer.MIN_VALUE && iX <= Integer.MAX_VALUE) {
      return (int)iX;
    }
    return Integer.MIN_VALUE;
  }
  /** get Y int screen coordinates from Cartesian coords (double) */
  public int _getCoordY(double dY) {
    // Y is measured down from the DrawRect top edge. dQx is used because dQy holds the same scale
    // negated. Example: top 500, dY=450, dQx=0.8 gives 40.
    long iY = Math.round((DrawRect.getY() + DrawRect.getHeight() - dY)*dQx);
    if (iY >= Integer.MIN_VALUE && iY <= Integer.MAX_VALUE) {
      return (int)iY;
    }
    return Integer.MIN_VALUE;
  }

  /** Get coordinates in classical cartesian system with (0,0) to origin and axis X horizontal to right and Y vertical to up as integers
   * after coordinate transformation
   * @param iSRID source projection SRID <a target=top href=http://spatialreference.org/ref/epsg/3301/>epsg</a>
   * @param P point in cartesian system with (0,0) to origin
   */
  public Point getCoord(int iSRID, Point2D P) {
    // Without a sight the point is used as given.
    return getCoord(getMapCoord(iSRID, P));
  }
  public Point getCoord(GeomPoint aGeom) {
    return getCoord(aGeom.getSRID(), aGeom.getCoord());
  }
  
  /** Get cartesian map coord from geometry with SRID projection
   * @param iSRID source projection, 0 - same as map or no transformation defined
   * @param P source point
   * @return result point or null if not transformable
   */
  public Point2D getMapCoord(int iSRID, Point2D P) {
    // Without a sight the point is returned as given, whatever the SRID.
    return aSight != null ? aSight.getMapCoord(iSRID, P) : P;
  }
  public Point2D getMapCoord(GeomPoint aGeom) {
    return getSight().getMapCoord(aGeom);
  }

  /**
   * Coordinate transformation as required
   * @param aP coordinate (x,y)
   * @param iFromProjection source projection
   * @param iToProjection target projection
   */
  public Point2D getCoord(Point2D aP, int iFromProjection, int iToProjection) {
    return getSight().getCoord(aP, iFromProjection, iToProjection);
  }

  /** Get coordinates in classical cartesian system with (0,0) to origin and axis X horizontal to right and Y vertical to up as integers
   * after coordinate transformation
   * @param dX point in cartesian system with (0,0) to origin
   * @param dY point in cartesian system with (0,0) to origin
   */
  public Point getCoord(double dX, double dY) {
    return getCoord(new Point2D.Double(dX, dY));
  }

  /** Get visible coordinates in classical cartesian system with (0,0) to origin and axis X horizontal to right and Y vertical to up as integers
   * after coordinate transformation
   * @param P points in cartesian system with (0,0) to origin
   */
  public Point[] getVisibleCoords(Point2D[] P) {
    boolean bVisible = false;
    if (P == null) {
      return null;
    }
    int n = P.length, i, j, e = 0;
    Point aP, aPE;
    Point[] DP = new Point[n];
    
    // Keeps the points inside the clip, plus the off-clip point just before each entry and the
    // first point after each exit, so drawn lines still reach the clip border. Consecutive points
    // that round to the same pixel are kept once.
    for (aPE = null, j = i = 0; i < n;) {
      aP = getCoord(P[i++]);
      if (isVisible(aP)) {
        if (!bVisible && aPE != null) {
          DP[j++] = aPE;
        }
        if (aPE == null || aPE.x != aP.x || aPE.y != aP.y) {
          DP[j++] = aP;
        }
        bVisible = true;
        e = j;
      }
      else {
        if (bVisible && (aPE.x != aP.x || aPE.y != aP.y)) {
          DP[j++] = aP;
        }
      }
      aPE = aP;
    }
    if (e == n) {
      return DP;
    }
    // The result ends at the last visible point. If no point is visible the array is empty, and
    // the full array is returned only when every point was kept.
    Point[] NewDP = new Point[e];
    for (j = e; --j >= 0;) {
      NewDP[j] = DP[j];
    }
    return NewDP;
  }

  /** Get coordinates in classical cartesian system with (0,0) to origin and axis X horizontal to right and Y vertical to up as integers
   * after coordinate transformation
   * @param P points in cartesian system with (0,0) to origin
   */
  public Point[] getCoords(Point2D[] P) {
    if (P == null) {
      return null;
    }
    int n = P.length;
    Point[] DP = new Point[n];
    for (int i = n; --i >= 0;) {
      DP[i] = getCoord(P[i]);
    }
    return DP;
  }

  /**
   * Get coordinates in classical cartesian system with (0,0) to origin and axis X horizontal to right and Y vertical to up as integers
   * after coordinate transformation
   * @param aPs points as Point2D coordinates in cartesian system with (0,0) to origin
   */
  public Point[] getCoords(ArrayList<Point2D> aPs) {
    if (aPs == null) {
      return null;
    }
    int n = aPs.size();
    Point[] DP = new Point[n];
    for (int i = n; --i >= 0;) {
      DP[i] = getCoord(aPs.get(i));
    }
    return DP;
  }

  /** Convert AffineTransform which comprises inverse transformation double -> int */
  public AffineTransform getAT() {
    // Maps map coordinates to screen as x' = dQx*x + dX0, y' = dQy*y + dY0, including the ClipRect
    // offset and print margin.
    return new AffineTransform(dQx, 0, 0, dQy, dX0, dY0);
  }

  
  /** Inverse coordinate transformation from screen coordinates to map coordinates
   * @param iX screen X coordinate
   * @param iY screen Y coordinate
   */
  public Point2D getCoord(int iX, int iY) {
    // Needs a sight; unlike getCoord(Point) there is no null fallback.
    return aSight.getCoord(iX, iY);
  }
  
  /** Inverse coordinate transformation. */
  public Point2D getCoord(Point aP) {
    return aSight != null ? aSight.getCoord(aP) : null;
  }

  /** Get cartesian coordinates length while drawing with screen coordinates
   * @param iX distance along axis X as drawn
   * @return cartesian length
   */
  public double getLength(int iX) {
    // Without a sight lengths pass through 1:1.
    return aSight != null ? aSight.getLength(iX) : iX;
  }
  /** Get screen coordinates length while drawing with cartesian coordinates
   * @param dX cartesian distance along axis X
   * @return length in screen coordinates
   */
  public int getLength(double dX) {
    return aSight != null ? aSight.getLength(dX) : (int)Math.round(dX*dQx);
  }

  /** Get height of current draw region Clip rectangle*/
  public int getClipH() {
    return ClipRect != null ? ClipRect.height : 0;
  }
  /** Get width of current draw region Clip rectangle*/
  public int getClipW() {
    return ClipRect != null ? ClipRect.width : 0;
  }
  /** Get Cartesian coordinates region being drawn */
  public Rectangle2D getDrawRect() {
    return DrawRect;
  }
  
  /** Get coordinate rectangle drawn on screen
   * @return Screen coordinate rectangle
   */
  public Rectangle getClipRect() {
    return ClipRect;
  }

  /** get list of map layers to process */
  public String getLayers() {
    return sLayers;
  }

  /** modify list of map layers
   * @param sLayers list of layers allowed to process
   */
  public void setLayers(String sLayers) {
    this.sLayers = sLayers;
  }

  /** Is layer ID in list of allowed ones
   * @return true if layer id is in list allowed layers
   */
  public boolean isLayer(String sLayer) {
    return GlobalFunc.isInString(sLayers, sLayer);
  }

  
  /** Get working mode
   */
  public boolean isCalc() {
    // Bit 2 of iState is calculation mode; it can be set together with the edit bit.
    if ((iState & 2) == 2) {
      return true;
    }
    return false;
  }
  /** Get working mode
   */
  public boolean isEdit() {
    if ((iState & 1) == 1) {
      return true;
    }
    return false;
  }

  /** Draw meters
   */
  public void drawMeter() {
    if (DrawRect == null || ClipRect == null || gr == null) {
      return;
    }
    int ix = 10, iy = ClipRect.height - 10, jx, jy;
    // lx is the bar length in pixels for 1000 map units. Under 50 px it tries 10000 and then
    // 100000; over 200 px it tries 100 and then 10. Example: dQx=0.02 gives 20 px for 1000, so
    // 10000 is used at 200 px.
    long lx = Math.round(1000 * dQx);
    if (lx < 50) {
      lx = (int)Math.round(10000 * dQx);
      if (lx < 50) {
        lx = (int)Math.round(100000 * dQx);
      }
    }
    else if (lx > 200) {
      lx = (int)Math.round(100 * dQx);
      if (lx > 200) {
        lx = (int)Math.round(10 * dQx);
      }
    }
    jx = ix + (int)lx;
    jy = iy;
    // Only two 10 px vertical ticks are drawn, at the bar ends, 10 px from the bottom left.
    gr.setColor(Color.black);
    gr.drawLine(ix, iy+5, ix, jy-5);
    gr.drawLine(jx, iy+5, jx, jy-5);
  }
  
  
  /** get DOM selection ID of working graph */
  public int getCurrent() {
    return iCurrent;
  }
  /** set DOM selection ID before drawing graph */
  public void setCurrent(int iCurrent) {
    this.iCurrent = iCurrent;
  }

  
  /** Is line enough visible on the screen to worth to process further
   * if at least one point of segment is in clip rectangle.
   * @param iX0 start point X coordinate
   * @param iY0 start point Y coordinate
   * @param iX1 end point X coordinate
   * @param iY1 end point Y coordinate
   * @return true if the line/edge is enough visible on the screen
   */
  public boolean isVisible(int iX0, int iY0, int iX1, int iY1) {
    // Without a clip rectangle every segment counts as visible.
    if (ClipRect == null) {
      return true;
    }
    // A segment is rejected only when both ends lie beyond the same side, so a segment crossing a
    // clip corner may pass with no point inside. Bounds run from 0 to width and height, not from
    // ClipRect.x/y.
    if (iX0 < 0 && iX1 < 0 || iY0 < 0 && iY1 < 0) {
      return false;
    }
    if ((iX0 > ClipRect.width) && (iX1 > ClipRect.width) || (iY0 > ClipRect.height) && (iY1 > ClipRect.height)) {
      return false;
    }
    // A segment that collapses to one pixel is not worth drawing.
    if (iX0 == iX1 && iY0 == iY1) {
      return false;
    }
    return true;
  }
  public boolean isVisible(Point P1, Point P2) {
    if (P1 != null && P2 != null && isVisible(P1.x, P1.y, P2.x, P2.y)) {
      return true;
    }
    return false;
  }
  public boolean isVisible(Point[] aPs) {
    Point aP0 = null;
    if (aPs != null) {
      // Pairs are checked from the end. The first pass has no previous point, so fewer than two
      // points never count as visible.
      for (int i = aPs.length; --i >= 0;) {
        Point aP1 = aPs[i];
        if (isVisible(aP0, aP1)) {
          return true;
        }
        aP0 = aP1;
      }
      return false;
    }
    return false;
  }
  public boolean isVisible(ArrayList<Point> aPs) {
    Point aP0 = null;
    if (aPs != null) {
      for (int i = aPs.size(); --i >= 0;) {
        Point aP1 = aPs.get(i);
        if (isVisible(aP0, aP1)) {
          return true;
        }
        aP0 = aP1;
      }
      return false;
    }
    return false;
  }
  /** is point in clipping rectangle */
  public boolean isVisible(Point P) {
    if (P == null) {
      return false;
    }
    return isVisible(P.x, P.y);
  }
  /** is point in clipping rectangle
   * @param iX node X coordinate
   * @param iY node Y coordinate
   * @return true if the node is visible on the screen
   */
  public boolean isVisible(int iX, int iY) {
    if (iX < 0 || iY < 0) {
      return false;
    }
    // ClipRect must be set, since there is no null check here unlike the four-argument form.
    // Points exactly at width or height count as inside.
    if (iX > ClipRect.width || iY > ClipRect.height) {
      return false;
    }
    return true;
  }

  /** does rectangle intersects draw? */
  public boolean isVisible(Rectangle2D BBox) {
    if (DrawRect == null || BBox == null) {
      return false;
    }
    return DrawRect.intersects(BBox);
  }
  
  /** map coordinate scaling */
  public double getQ() {
    return dQx;
  }


  /** Geometric projection to view with zoom limits
   * @param a0 (double) g1-iR1/dQx, initial part of division is drawing mapping error
   * @param iR0 (int) minimum drawn radius
   * @param iR1 (int) maximum drawn radius
   * @param dL (double) maximum value
   * @return drawn radius
   */
  public int getDiam(double a0, int iR0, int iR1, double dL) {
    // b0 makes both branches meet: when dQx*dL equals iR1, b0 - a0/dQx is also iR1. Below that
    // point the radius falls by a0/dQx and is clamped to iR0. At or above it the plain scaled size
    // is returned with no upper cap. Example: a0=1, iR1=20, dL=100 gives b0=25; dQx=0.2 returns
    // 20, dQx=0.1 returns 15, dQx=0.05 returns 5 (or iR0 if larger).
    double b0 = iR1 + a0*dL/iR1;
    int iR = (int)Math.round(dQx*dL);
    if (iR < iR1) {
      iR = (int)Math.round(b0 - a0/dQx);
      if (iR < iR0) {
        iR = iR0;
      }
    }
    return iR;
  }

  /** get user group ID, 0 - no permission control */
  public int getUserGroupID() {
    return iUserGroupID;
  }
  /** user group to check permissions via DB functions */
  public void setUserGroupID(int iUserGroupID) {
    this.iUserGroupID = iUserGroupID;
  }

  /** set HttpRequest which was creating this Map Engine */
  public void setRequest(HttpServletRequest Request) {
    this.Request = Request;
  }
  /** get HttpRequest which was creating certain Map Engine */
  public HttpServletRequest getRequest() {
    return Request;
  }

  private int iProjection = 0;
  /** coordinate system projection */
  public int getProjection() {
    return aSight != null ? aSight.getProjection() : iProjection;
  }
  /** Coordinate system projection ID <a target=top href=http://spatialreference.org/ref/epsg/3301/>esri</a>
   * @param iProjection projection type
   */
  public void setProjection(int iProjection) {
    this.iProjection = iProjection;
  }
  /** get error message if non zero returned */
  public String getError() {
    return sError;
  }
  /** set error message to return */
  public void setError(String sError) {
    this.sError = sError;
  }
  /** @return database access, opened on first call; null if it could not be opened */
  public DbAccess getDbAccess() {
    try {
      // Opened on first use from the sight's Db, so a sight must be set. A failed open is
      // swallowed and null is returned, and the next call tries again.
      if(DbA==null) {
        DbA = new DbAccess(aSight.Db);
      }
    }
    catch (MException e) {
    }
    return DbA;
  }

  
  public void setComment(String sComment) {
    if (aSight != null) {
      aSight.setComment(sComment);
    }
  }

  /** set color of next fill area or line
   * @param sColor color string rgb(dd,d,dd) or blue,white,green,black,red,gray,magenta,purple,cyan,brown,darkgreen,darkblue,lime,pink,violet
   */
  public void setColor(String sColor) {
    if (sColor == null) {
      return;
    }
    int i = sColor.indexOf("rgb");
    // The index skips "rgb" and one more character for the opening parenthesis. Each channel ends
    // at the next comma and the last at ")". If a separator is missing the color stays unchanged,
    // and java.awt.Color throws IllegalArgumentException for channels outside 0..255.
    if (i>=0) {
      i += 4;
      int n = sColor.indexOf(",", i);
      if (n > 0) {
        int iR = GlobalData.getInt(sColor.substring(i, n));
        n++;
        i=n;
        n = sColor.indexOf(",", i);
        if (n > 0) {
          int iG = GlobalData.getInt(sColor.substring(i, n));
          n++;
          i=n;
          n = sColor.indexOf(")", i);
          if (n > 0) {
            int iB = GlobalData.getInt(sColor.substring(i, n));
            gr.setColor(new Color(iR, iG, iB));
          }
        }
      }
    }
    else if (sColor.equalsIgnoreCase("blue"))
      gr.setColor(Color.BLUE);
    else if (sColor.equalsIgnoreCase("darkblue"))
      gr.setColor(new Color(0x00008b));
    else if (sColor.equalsIgnoreCase("white"))
      gr.setColor(Color.WHITE);
    else if (sColor.equalsIgnoreCase("green"))
      gr.setColor(Color.GREEN);
    else if (sColor.equalsIgnoreCase("black"))
      gr.setColor(Color.BLACK);
    else if (sColor.equalsIgnoreCase("red"))
      gr.setColor(Color.RED);
    else if (sColor.equalsIgnoreCase("gray"))
      gr.setColor(Color.GRAY);
    else if (sColor.equalsIgnoreCase("magenta"))
      gr.setColor(Color.MAGENTA);
    else if (sColor.equalsIgnoreCase("purple"))
      gr.setColor(new Color(0x800080));
    else if (sColor.equalsIgnoreCase("cyan"))
      gr.setColor(Color.CYAN);
    else if (sColor.equalsIgnoreCase("brown"))
      gr.setColor(new Color(0xae, 0x53, 0x26)); // Old brick 174 83 38
    else if (sColor.equalsIgnoreCase("darkgreen"))
      gr.setColor(new Color(0x006400));
    else if (sColor.equalsIgnoreCase("lime"))
      gr.setColor(new Color(0x00ff00));
    else if (sColor.equalsIgnoreCase("pink"))
      gr.setColor(Color.pink);
    else if (sColor.equalsIgnoreCase("violet"))
      gr.setColor(new Color(0xee82ee));
  }

  public int getPrintMargin() {
    return aSight != null ? aSight.getPrintMargin() : 0;
  }
  
  /** log message */
  public void log(String sMsg) {
    if (aSight != null) {
      aSight.log(sMsg);
    }
    else {
      Log.info(sMsg);
    }
  }
  /** log debug */
  public void log(int iDebug, String sMsg) {
    if (aSight != null) {
      aSight.log(iDebug, sMsg);
    }
    else {
      Log.info(iDebug, sMsg);
    }
  }
  /** is debug on? */
  public boolean isDebug(int iDebug) {
    return aSight != null ? aSight.isDebug(iDebug) : false;
  }

  DOMDataKML aDocKML = null;
  /** DOMDataKML
   * @return KML document or null
   */
  public DOMDataKML getDocKML() {
    return aDocKML;
  }
  /** set KML document
   * @param docKML KML document, root node kml
   */
  public void setDocKML(DOMDataKML docKML) {
    aDocKML = docKML;
  }
  /** true if map engine graphic is connected to KML document */
  public boolean isKML() {
    if (aDocKML != null) {
      return true;
    }
    return false;
  }

  public boolean isProjectionLEst() {
    // Without a sight this reports true.
    return aSight != null ? aSight.isProjectionLEst() : true;
  }

  /** not already set drawing in Google meters? */
  public boolean isGoogle() {
    return aSight != null ? aSight.isGoogle() : true;
  }

  /** coords to Cartesian LEst91 from geo WGS84 or Google Mercator */
  public Point2D getCoordLEst(Point2D P) {
    return aSight != null ? aSight.getCoordLEst(P) : P;
  }

  public GISSight getSight() {
    return aSight;
  }
  public void setSight(GISSight aSight) {
    this.aSight = aSight;
  }

}
