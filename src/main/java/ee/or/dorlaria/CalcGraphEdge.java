/*
 * Wraps a GraphEdge, or just a pair of nodes with no edge, with the state a route calculation
 * needs on it: integer length and time costs, a closed flag, tree and path markers, and the best
 * results reached from the source side and the end side. calc fills in missing costs from the
 * wrapped edge or its geometry, zeroCalc clears the markers before a new run, and isOK decides
 * which edges a search may use. Geometry for drawing, distances and bounding boxes comes from a
 * path set with setPath, or else from the wrapped edge. FormXML and setXML write time and length
 * into XML rows, and FormXML can first overwrite both from request parameters.
 */
package ee.or.dorlaria;

import ee.or.selnevio.GISSight;
import ee.or.selnevio.MapGraphic;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalFunc;
import ee.or.is.GlobalGIS;
import ee.or.is.ISServlet;
import ee.or.is.Log;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

public class CalcGraphEdge
{
  /**
   * Length cost; FormXML stores the ID_LENGTH request value times 1000 here, and calc never leaves
   * it at zero or below.
   */
  public int       iLength;
  /**
   * Time cost in seconds; calc derives it from iLength when it is not positive.
   */
  public int       iTime;
  /**
   * Tree marker, reset to 0 by zeroCalc; draw paints the edge red when it is negative and blue
   * otherwise.
   */
  public int       iTree = 0;
  /**
   * A closed edge fails isOK, so searches skip it; swap toggles this flag.
   */
  public boolean   bClosed = false;
  public boolean   bPath = false;
  private GraphEdge Edge = null;
  private CalcGraphNode Source = null;
  private CalcGraphNode End = null;
  private CalcGraphEdge PathEdge = null;
  public CalcGraphEdge getPathEdge()
  {
    return PathEdge;
  }
  public void setPathEdge(CalcGraphEdge pathEdge)
  {
    PathEdge = pathEdge;
  }
  /**
   * Best results reached at the source side and the end side; the two-argument setters keep only
   * improvements.
   */
  private CalcBest aCalcBestS = null;
  private CalcBest aCalcBestE = null;
  public CalcBest getCalcBestS()
  {
    return aCalcBestS;
  }
  public CalcBest getCalcBestE()
  {
    return aCalcBestE;
  }
  public void setCalcBestS(CalcBest aCalcBestS)
  {
    this.aCalcBestS = aCalcBestS;
  }
  public void setCalcBestE(CalcBest aCalcBestE)
  {
    this.aCalcBestE = aCalcBestE;
  }
  /**
   * Returns whether the stored result changed. With nothing stored yet, the candidate is taken as
   * is, and true is returned only if it is non-null. Otherwise the candidate's setOpt compares it
   * against the current result and it replaces that result only when setOpt returns true. A null
   * candidate never replaces an existing result.
   */
  public boolean setCalcBestS(CalcBest aNewCalcBest, CalcGraph aCG)
  {
    boolean bRet = false;
    if (aCalcBestS == null)
    {
      aCalcBestS = aNewCalcBest;
      bRet = aNewCalcBest != null;
    }
    else if (aNewCalcBest != null)
    {
      bRet = aNewCalcBest.setOpt(aCalcBestS, aCG);
      if (bRet)
        aCalcBestS = aNewCalcBest;
    }
    return bRet;
  }
  /**
   * Same rule as setCalcBestS, applied to the end-side result.
   */
  public boolean setCalcBestE(CalcBest aNewCalcBest, CalcGraph aCG)
  {
    boolean bRet = false;
    if (aCalcBestE == null)
    {
      aCalcBestE = aNewCalcBest;
      bRet = aNewCalcBest != null;
    }
    else if (aNewCalcBest != null)
    {
      bRet = aNewCalcBest.setOpt(aCalcBestE, aCG);
      if (bRet)
      aCalcBestE = aNewCalcBest;
    }
    return bRet;
  }
  /**
   * Per-run flags for each side, cleared by zeroCalc.
   */
  private boolean bCalcS = false;
  private boolean bCalcE = false;
  public boolean isCalcS()
  {
    return bCalcS;
  }
  public void setCalcS(boolean bCalcS)
  {
    this.bCalcS = bCalcS;
  }
  public boolean isCalcE()
  {
    return bCalcE;
  }
  public void setCalcE(boolean bCalcE)
  {
    this.bCalcE = bCalcE;
  }
  /**
   * When set, this path replaces the wrapped edge's geometry in getPath, getFullPath and draw.
   */
  private Point2D[] NewPath = null;
	public Point2D[] getNewPath()
  {
    return NewPath;
  }
  public CalcGraphEdge()
  {
  }
  /**
   * Copies length and time from the edge, then lets calc fill whatever is still zero or negative;
   * Source and End stay null here.
   */
  public CalcGraphEdge(GraphEdge aEdge)
  {
    Edge = aEdge;
    if (aEdge != null)
    {
      setLength(aEdge.getLength());
      setTime(aEdge.getTime());
      calc();
    }
  }
  /**
   * Needs a non-null Edge. calc is not run, so both costs stay 0 and isOK is false until they are
   * set.
   */
  public CalcGraphEdge(GraphEdge Edge, CalcGraphNodes Nodes)
  {
    this.Edge = Edge;
    this.Source = Nodes.getAt(Edge.getSource());
    this.End = Nodes.getAt(Edge.getEnd());
  }
  /**
   * With no wrapped edge, getID returns 0, isReal is false, and isOK(int) accepts every direction.
   */
  public CalcGraphEdge(CalcGraphNode Source, CalcGraphNode End)
  {
    this.Source = Source;
    this.End = End;
  }
  public Object clone()
  {
    CalcGraphEdge NewEdge = new CalcGraphEdge();
    NewEdge.setClone(this);
    return NewEdge;
  }
  public void setClone(CalcGraphEdge Edge)
  {
  }
  /**
   * Calling it twice restores the original closed state.
   */
  public void swap()
  {
    bClosed = !bClosed;
  }
  public void zero()
  {
    zeroCalc();
  }
  public void zeroCalc()
  {
    iTree = 0;
    bPath = false;
    bCalcE = false;
    bCalcS = false;
  }
  public void calc()
  {
    calc(70.0);
  }
  /**
   * Positive costs are kept. A missing length falls back in turn to the edge's length, then its
   * rounded geometric length, then 1. A missing time is length times 3.6 divided by dSpeed,
   * rounded, with 1 as the minimum.
   */
  public void calc(double dSpeed)
  {
    zero();
      // Without a wrapped edge, getCalcLength returns -1, so the length ends up as 1.
      if (iLength <= 0)
      {
        if (Edge != null)
          iLength = Edge.getLength();
        if (iLength <= 0)
        {
          iLength = (int)Math.round(getCalcLength());
          if (iLength <= 0)
            iLength = 1;
        }
      }
      if (iTime <= 0)
        if (iLength > 0)
        {
          // Example: 1000 at 70 gives 1000*3.6/70 = 51.43, which rounds to 51 seconds.
          iTime = (int)Math.round(iLength * 3.6 / dSpeed);
          if (iTime <= 0)
            iTime = 1;
        }
        else
          iTime = 1;
  }
  /**
   * The edge's one-way value is used as a bit mask against iWay, so any shared bit passes.
   */
  public boolean isOK(int iWay)
  {
    if (isOK() && 
        (Edge == null || (Edge.getOneWay() & iWay) != 0))
      return true;
    else
      return false;
  }
  public boolean isOK()
  {
    // All three must hold: positive length, positive time and not closed.
    if (iLength > 0 && !bClosed && iTime > 0)
        return true;
    return false;
  }
  public boolean isClosed()
  {
    return bClosed;
  }
  public CalcGraphNode getSource()
  {
    return Source;
  }
  /**
   * Requires Source to be set; getEndID likewise requires End.
   */
  public int getSourceID()
  {
    return Source.getID();
  }
  public CalcGraphNode getEnd()
  {
    return End;
  }
  public int getEndID()
  {
    return End.getID();
  }
  
  public int getID()
  {
    return Edge != null ? Edge.getID() : 0;
  }

	public void drawLine(MapGraphic MapGr, int iX1, int iY1, int iX2, int iY2, boolean bDir)
	{
    if (Edge != null)
    	Edge.drawLine(MapGr, iX1, iY1, iX2, iY2, bDir);
  }
	public void draw(MapGraphic MapGr)
	{
    draw(MapGr, false, false);
  }
	/**
	 * The previous colour is saved and restored around the drawing. With neither a wrapped edge
	 * nor a path set, only the colour changes.
	 */
	public void draw(MapGraphic MapGr, boolean bDir, boolean bFull)
	{
    Color aOldColor = null;
    if (iTree < 0)
    {
      aOldColor = MapGr.gr.getColor();
      MapGr.gr.setColor(Color.red);
    }
    else
    {
      aOldColor = MapGr.gr.getColor();
      MapGr.gr.setColor(Color.blue);
    }
    if (Edge != null)
    	Edge.draw(MapGr, bDir, bFull);
    else if (NewPath != null)
  	{
    	// A temporary GraphEdge carries NewPath so that the edge's own drawing routine can be
    	// reused.
    	GraphEdge aE = new GraphEdge();
    	aE.setPath(NewPath);
    	aE.draw(MapGr, bDir, bFull);
  	}
    if (aOldColor != null)
      MapGr.gr.setColor(aOldColor);
  }

  public boolean save_update(GISSight Sight, HttpServletRequest Request)
  {
    return true;
  }
  public DOMData FormXML(GISSight Sight, HttpServletRequest Request, boolean bEdit) throws ExceptionIS
  {
    // Edits are applied only when ID_RETURN is 1 and the user has rights; any other value just
    // builds the document.
    int iRet = ISServlet.getParameterInt(Request, "ID_RETURN");
    if (iRet > 0 && Sight.hasUserRights(CalcGraphEdge.class, iRet))
    {
      if (iRet == 1)
      {
        double dLength = ISServlet.getParameterDouble(Request, "ID_LENGTH");
        // Example: 2.5 becomes 2500.
        iLength = (int)Math.round(dLength * 1000);
        // ID_TIME is given as hours with the minutes in the decimals (h.mm), stored in seconds
        double dTime = ISServlet.getParameterDouble(Request, "ID_TIME");
        // Example: 1.30 gives 1 hour and 0.30, which becomes 30 minutes, so (60+30)*60 = 5400
        // seconds.
        iTime = (int)dTime;
        dTime -= iTime;
        iTime *= 60;
        iTime += Math.round(dTime*100.0);
        iTime *= 60;
        save_update(Sight, Request);
      }
    }
    // Starts from the wrapped edge's document, or the sight template without one, then overwrites
    // time and length with this object's values.
    DOMData Doc = Edge != null ? Edge.FormXML(Sight, Request, bEdit) : Sight.getTemplate();
    Node Root = Doc.getRootNode();
    Doc.setChildNodeValue(Root, "time_h", GlobalFunc.getTimeHM2(iTime));
    Doc.setChildNodeValue(Root, "time", iTime);
    Doc.setChildNodeValue(Root, "length_km", GlobalFunc.getLengthKM2(iLength));
    Doc.setChildNodeValue(Root, "length", iLength);
    return Doc;
  }
  public void setXML(DOMData Doc, Node Row)
  {
    // Written after the edge's own fields, so this object's time and length are the values that
    // stay in the row.
    if (Edge != null)
    	Edge.setXML(Doc, Row);
    Doc.setChildNodeValue(Row, "time", iTime);
    Doc.setChildNodeValue(Row, "time_h", GlobalFunc.getTimeHM2(iTime));
    Doc.setChildNodeValue(Row, "length_km", GlobalFunc.getLengthKM(iLength));
    Doc.setChildNodeValue(Row, "length", iLength);
  }
  public int getLength()
  {
    return iLength;
  }
  /**
   * -1 signals that there is no edge; calc treats this as no length.
   */
  public double getCalcLength()
  {
    return Edge != null ? Edge.getCalcLength() : -1.0;
  }
  public void setLength(int length)
  {
    iLength = length;
  }
  public void log()
  {
    Log.info((Source != null ? Integer.toString(Source.getID()) : "null")
    		+ " -> " + (End != null ? Integer.toString(End.getID()) : "null")
    		+ " " + iTime + " " + iLength + " " 
        + (Edge != null ? String.valueOf(Edge.getOneWay()) : "null") + " " + bClosed + " " + bPath);
  }
  public int getTime()
  {
    return iTime;
  }
  public void setTime(int time)
  {
    iTime = time;
  }
  public GraphEdge getEdge()
  {
    return Edge;
  }
  public void setEnd(CalcGraphNode end)
  {
    End = end;
  }
  public void setSource(CalcGraphNode source)
  {
    Source = source;
  }
  /**
   * The node coordinates are passed as the line's end points along with the path. Source and End
   * must be non-null.
   */
  public double distance(Point2D P)
  {
    return GlobalFunc.dLengthToLine(P, getPath(), Source.getCoord(), End.getCoord());
  }
  public double distanceIn(Point2D P)
  {
    // Measures against the path alone, without the node coordinates.
    return GlobalFunc.dLengthToLine(P, getPath());
  }
  public double distance(MapGraphic MapGr, Point2D P)
  {
  	// MapGr is not used; the result matches distance(P).
  	return GlobalFunc.dLengthToLine(P, getPath(), Source.getCoord(), End.getCoord());
  }
  public int getNearestPoint(Point2D aPr)
  {
		return GlobalGIS.getNearestPoint(aPr, getFullPath());
  }
	/**
	 * Needs restrictions enabled in aCG. Then a turn back onto this same object is refused when
	 * U-turns are not allowed, or the wrapped edge's own restriction check decides. ToEdge must be
	 * non-null when an edge is wrapped.
	 */
	public boolean hasRestriction(CalcGraphEdge ToEdge, CalcGraphEdge FromEdge, CalcGraph aCG)
	{
    if (aCG.isRestrictions() &&
        (equals(ToEdge) && !aCG.isUTurnAllowed() || 
            (Edge != null && Edge.hasRestriction(ToEdge.getEdge(), FromEdge != null ? FromEdge.getEdge() : null))))
			return true;
		else
			return false;
	}
	public boolean isConnected(CalcGraphEdge aEdge)
	{
	  // Any shared node ID counts, whatever the direction of either edge.
	  if (aEdge.getSourceID() == getSourceID() ||
	      aEdge.getSourceID() == getEndID() ||
	      aEdge.getEndID() == getSourceID() ||
	      aEdge.getEndID() == getEndID())
	    return true;
	  else
	    return false;
	}
	public Point2D[] getPath()
	{
    return NewPath != null ? NewPath : (Edge != null ? Edge.getPath() : null);
	}
  public Point2D[] getFullPath()
  {
    return NewPath != null ? NewPath : (Edge != null ? Edge.getFullPath() : null);
  }
  public void setPath(Point2D[] newPath)
  {
    NewPath = newPath;
  }
	/**
	 * Appends both node names in bold HTML and always returns 1.
	 */
	public int addTooltip(GISSight aSight, StringBuffer Tooltip)
	{
    Tooltip.append("<b>");
    Tooltip.append(Source.getFullName());
    Tooltip.append("</b>");
    Tooltip.append(" - ");
    Tooltip.append("<b>");
    Tooltip.append(End.getFullName());
    Tooltip.append("</b>");
    return 1;
	}
  /**
   * Null points are skipped. The result is null when no point is found, and has zero width and
   * height for a single point.
   */
  public Rectangle2D getDrawRect()
  {
    double dXmin = 0.0;
    double dXmax = 0.0;
    double dYmin = 0.0;
    double dYmax = 0.0;
    boolean bFound = false;
    Point2D[] aCoords = getFullPath();
    if (aCoords != null)
    {
      for (int i = aCoords.length; --i >= 0;)
      {
        Point2D aP = aCoords[i];
        if (aP != null)
        {
          double dX = aP.getX();
          double dY = aP.getY();
          if (!bFound)
          {
            bFound = true;
            dXmin = dX;
            dXmax = dX;
            dYmin = dY;
            dYmax = dY;
          }
          else
          {
            if (dX < dXmin)
              dXmin = dX;
            else if (dX > dXmax)
              dXmax = dX;
            if (dY < dYmin)
              dYmin = dY;
            else if (dY > dYmax)
              dYmax = dY;
          }
        }
      }
    }
    return bFound ? new Rectangle2D.Double(dXmin, dYmin, dXmax - dXmin, dYmax - dYmin) : null;
  }

  public boolean isMain()
  {
    // Edges with no wrapped edge count as main.
    return Edge != null ? Edge.isMain() : true;
  }
  public boolean isReal()
  {
    if (Edge != null)
      return true;
    else
      return false;
  }
  public boolean isGood()
  {
    return false;
  }
  public String toString()
  {
    // Needs both nodes set.
    return new StringBuilder().append(Source.getID()).append(" -> ").append(End.getID()).toString();
  }
  /**
   * Straight-line distance to the node coordinate, ignoring the path.
   */
  public double distanceSource(Point2D aPoint)
  {
    return aPoint.distance(Source.getCoord());
  }
  public double distanceEnd(Point2D aPoint)
  {
    return aPoint.distance(End.getCoord());
  }
  
}
