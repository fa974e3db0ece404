/*
 * Holds the calculation edges built from a CalcGraph's underlying graph. The constructor wraps
 * each GraphEdge through the graph's createEdge, attaches the source and end nodes and registers
 * the edge with both nodes. getAt turns an out-of-range index into null, and each loop here skips
 * null entries. Lookups by node IDs scan the list in order, while find and findNearest choose the
 * closest edge by distance. The reduced and results flags and the GraphEdges reference are only
 * stored for callers.
 */
package ee.or.dorlaria;

import ee.or.selnevio.MapGraphic;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.Log;
import ee.or.is.Sight;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.w3c.dom.Node;

public class CalcGraphEdges extends ArrayList<CalcGraphEdge>
{
  private static final long serialVersionUID = 1L;
  private GraphEdges Edges = null;
  private boolean bReduced = false;
	private boolean bResults = false;
  public CalcGraphEdges(CalcGraph Gr)
  {
    // Room for four more than the graph's edge count; trimToSize at the end gives back whatever is
    // not used.
    super(Gr.getGraph().getEdges().size() + 4);
    GraphEdges Edges = Gr.getGraph().getEdges();
    CalcGraphNodes Nodes = Gr.getNodes();
    for (int i = 0; i < Edges.size(); i++)
    {
      GraphEdge aEdge = Edges.getAt(i);
      if (aEdge != null)
      {
        // createEdge may return null, and such edges are dropped.
        CalcGraphEdge aCEdge = Gr.createEdge(aEdge);
        if (aCEdge != null)
        {
          // A failure on one edge is logged and the loop goes on. add comes after insertEdge, so
          // an edge whose node linking fails is not kept in the list.
          try
          {
            aCEdge.setSource(Nodes.getAt(aEdge.getSource()));
            aCEdge.setEnd(Nodes.getAt(aEdge.getEnd()));
            if (aCEdge.getSource() == null || aCEdge.getEnd() == null)
              throw new IllegalStateException("Edge node not found");
            aCEdge.getSource().insertEdge(aCEdge);
            aCEdge.getEnd().insertEdge(aCEdge);
            add(aCEdge);
          }
          catch (Exception aE)
          {
            Log.error(aE);
          }
        }
      }
    }
    trimToSize();
  }
  /**
   * Negative and too-large indexes both give null instead of an exception.
   */
  public CalcGraphEdge getAt(int i)
  {
    try
    {
      return get(i);
    }
    catch (IndexOutOfBoundsException aE)
    {
      return null;
    }
  }
  public CalcGraphEdge getEdge(GraphEdge aEdge)
  {
    return aEdge != null ? getEdge(aEdge.getSourceID(), aEdge.getEndID()) : null;
  }
  public CalcGraphEdge getEdge(CalcGraphNode Source, CalcGraphNode End)
  {
    return getEdge(Source.getID(), End.getID());
  }
  /**
   * Direction matters: an edge from 3 to 5 is not found by (5, 3). The first match in list order
   * is returned.
   */
  public CalcGraphEdge getEdge(int iSourceID, int iEndID)
  {
    for (int i = 0; i < this.size(); i++)
    {
      CalcGraphEdge aEdge = getAt(i);
      if (aEdge != null && aEdge.getSourceID() == iSourceID && aEdge.getEnd().getID() == iEndID)
        return aEdge;
    }
    return null;
  }
  public void draw(MapGraphic MapGr)
  {
    draw(MapGr, true, true);
  }
  public void draw(MapGraphic MapGr, boolean bDir, boolean bFull)
  {
    for (int i = 0; i < size(); i++)
    {
      CalcGraphEdge aEdge = getAt(i);
      if (aEdge != null)
        aEdge.draw(MapGr, bDir, bFull);
    }
  }
  /**
   * True if any edge has the node as its source or its end.
   */
  public boolean isBound(CalcGraphNode Node)
  {
    int iNodeID = Node.getID();
    for (int i = 0; i < size(); i++)
    {
       CalcGraphEdge Edge = getAt(i);
       if (Edge != null)
       {
         if (Edge.getSource().getID() == iNodeID || Edge.getEnd().getID() == iNodeID)
           return true;
       }
    }
    return false;
  }
  /**
   * Each edge becomes one "edge" row under a "data" node in the sight template.
   */
  public DOMData FormXML(Sight aSight) throws ExceptionIS
  {
    DOMData Doc = aSight.getTemplate();
    Node Root = Doc.getRootNode();
    Node Data = Doc.createChildNode(Root, "data");
    for (int i = 0, n = size(); i < n; i++)
    {
      CalcGraphEdge Edge = getAt(i);
      if (Edge != null)
      {
        Node Row = Doc.createChildNode(Data, "edge");
        Edge.setXML(Doc, Row);
      }
    }
		return Doc;
  }
  public void log()
  {
    for (int i = 0; i < size(); i++)
    {
      CalcGraphEdge Edge = getAt(i);
      if (Edge == null)
      	Log.info(new StringBuilder().append(i).append(". null").toString());
      else
        Edge.log();
    }
  }
  /**
   * Scans from the last index down and ignores negative distances. Each improvement is reported
   * through MapGr.setCurrent as -(index+1), so index 0 shows as -1. On equal distances the higher
   * index is kept. Returns -1 when nothing qualifies.
   */
  public double find(MapGraphic MapGr, double dX, double dY)
  {
    double dMLen = -1.0;
    for (int iE = size(); --iE >= 0;)
    {
    	CalcGraphEdge aEdge = getAt(iE);
      if (aEdge != null)
      {
      	double dLen = aEdge.distance(MapGr, new Point2D.Double(dX, dY));
        if (dLen >= 0 && (dMLen < 0 || dLen < dMLen))
        {
          MapGr.setCurrent(-(iE + 1));
          dMLen = dLen;
        }
      }
    }
    return dMLen;
  }
  /**
   * Only edges passing isOK are considered; a distance of zero ends the scan at once.
   */
  public CalcGraphEdge findNearest(Point2D aP)
  {
    if (aP == null)
      return null;
    CalcGraphEdge aBestEdge = null;
    double dMLen = 0.0;
    for (int iEdge = size(); --iEdge >= 0;)
    {
      CalcGraphEdge aEdge = getAt(iEdge);
      if (aEdge != null && aEdge.isOK())
      {
        double dLen = aEdge.distance(aP);
        if (dLen >= 0.0 && (aBestEdge == null || dLen < dMLen))
        {
          aBestEdge = aEdge;
          dMLen = dLen;
          if (dMLen <= 0.0)
          {
            dMLen = 0.0;
            break;
          }
        }
      }
    }
    return aBestEdge;
  }
  /**
   * Edges that touch the node itself are skipped, and closed edges are not filtered out here.
   */
  public CalcGraphEdge findNearest(CalcGraphNode aNode)
  {
    if (aNode == null)
      return null;
    Point2D aP = aNode.getCoord();
    if (aP == null)
      return null;
    CalcGraphEdge aBestEdge = null;
    double dMLen = 0.0;
    for (int iEdge = size(); --iEdge >= 0;)
    {
      CalcGraphEdge aEdge = getAt(iEdge);
      if (aEdge == null || aEdge.getSource().equals(aNode) || aEdge.getEnd().equals(aNode))
        continue;
      double dLen = aEdge.distance(aP);
      if (dLen >= 0.0 && (aBestEdge == null || dLen < dMLen))
      {
        aBestEdge = aEdge;
        dMLen = dLen;
        if (dMLen <= 0.0)
        {
          dMLen = 0.0;
          break;
        }
      }
    }
    return aBestEdge;
  }
  /**
   * Stored for callers; nothing in this class reads these flags.
   */
  public void setReduced(boolean bReduced)
  {
    this.bReduced = bReduced;
  }
	public boolean isReduced()
	{
		return bReduced;
	}
	public void setResults(boolean bResults)
  {
  	this.bResults = bResults;
  }
	public boolean isResults()
	{
		return bResults;
	}
	public void setEdges(GraphEdges edges)
	{
		Edges = edges;
	}
	public GraphEdges getEdges()
	{
		return Edges;
	}
}
