/*
 * Holds a graph's edges in list order, together with the node set they refer to. It offers lookup,
 * editing, nearest-edge search, drawing and XML export over those edges. Deleting an edge writes
 * null into its slot instead of shrinking the list, so indices stay fixed and scans skip null
 * slots. insert puts a new edge into the list and into the edge lists of both end nodes, while
 * getEdgeIndex, remove and getEdge match edges by the IDs of their end nodes. getEdgeByID uses a
 * hash index only after reindex has built it, and scans the list before that.
 */
package ee.or.dorlaria;

import ee.or.db.Database;
import ee.or.selnevio.GISSight;
import ee.or.selnevio.MapGraphic;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.ISServlet;
import ee.or.is.Log;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;

//------------------------------------------------------------------------  GraphEdges

public class GraphEdges extends ArrayList<GraphEdge> {

/*
    Array edges of graph
 */
    private static final long serialVersionUID = 1L;

    /**
     * iSize only sets the starting capacity; the list itself starts empty and refers to the given
     * node set.
     */
    public GraphEdges(int iSize, GraphNodes Nodes) {
        super(iSize);
        this.Nodes = Nodes;
    }

    public GraphEdges(GraphNodes Nodes) {
        // Capacity is set to twice the node count, e.g. 50 nodes give room for 100 edges before
        // the list grows.
        super(Nodes.size()*2);
        this.Nodes = Nodes;
    }

    /**
     * The copy refers to the same node set as this one; only the edges are copied, through
     * setClone.
     */
    public Object clone() {

        GraphEdges NewEdges = new GraphEdges(Nodes);
        NewEdges.setClone(this);
        return NewEdges;
    }

    public void setClone(GraphEdges OldEdges) {

        // Null slots left by remove are skipped, so the copy is packed and an edge can land at a
        // smaller index than in the source, e.g. with slot 1 null the old edge 2 becomes index 1.
        int n = OldEdges.size();
        for (int iEdge = 0;  iEdge < n;  iEdge++) {
            GraphEdge Edge = OldEdges.get(iEdge);
            if (Edge != null) {
                GraphEdge NewEdge = (GraphEdge)Edge.clone();
                add(NewEdge);
            }
        }
    }

//-----------------------------------------------------------------  loadRestrictions()

    public int loadRestrictions(Database Db) {

        return 0;
    }

//-----------------------------------------------------------------  getAt()

    public GraphEdge getAt(int i) {

        // Any index outside 0..size()-1, including the -1 that getEdgeIndex and findNearestIndex
        // return for no match, yields null instead of an exception.
        try {
            return get(i);
        }
        catch (IndexOutOfBoundsException e) { }  // something wrong with i
        return null;
    }

//----------------------------------------------------------------  getNodeByID()

    public GraphNode getNodeByID(int iID) {
        return Nodes.getByID(iID);
    }

//-----------------------------------------------------------------  getEdge()

    public GraphEdge getEdge(GraphNode Source, GraphNode End) {
        return getEdge(Source.getID(),End.getID());
    }

    public GraphEdge getEdge(int iSourceID, int iEndID) {
        // Yields null when no edge joins these two IDs in this direction, since getEdgeIndex then
        // gives -1.
        return getAt(getEdgeIndex(iSourceID,iEndID));
    }

//-----------------------------------------------------------------  test()

    public boolean test(GraphEdge Edge) {
        return test(Edge.Source.getID(), Edge.End.getID());
    }

    public boolean test(GraphNode Source, GraphNode End) {

        if (Source == null || End == null)
            return false;

        return test(Source.getID(), End.getID());
    }

    public boolean test(int iSourceID, int iEndID) {

        // Only a loop, where both ends carry the same ID, is rejected; a duplicate of an existing
        // edge passes this test.
        boolean bRet = false;

        if (iSourceID == iEndID) {
            Log.info("Edge is loop ");
            return bRet;
        }
        bRet = true;
        return bRet;
    }

//-----------------------------------------------------------------  insert()

    public boolean insert(GraphEdge Edge) {

        boolean bRet = false;
        // Both ends must be set, because on success the edge is also registered in each end node's
        // own edge list.
        if (Edge.Source == null || Edge.End == null) {
            Log.info("One of edge ends is null ");
            return bRet;
        }
        bRet = add(Edge);
        if (bRet) {
            Edge.Source.insertEdge(Edge);
            Edge.End.insertEdge(Edge);
        }
        return bRet;
    }

//-----------------------------------------------------------------  reset()

    public boolean reset(GraphEdge Edge, GraphNode Source, GraphNode End) {

        // A null Source or End means that end is kept. An unchanged pair returns true without
        // touching the edge, and a change that would make a loop returns false with the edge left
        // as it was. For example, for an edge from 3 to 5, calling with Source null and an End of
        // ID 3 fails the loop test.
        int iOldSourceID = Edge.Source.getID();
        int iNewSourceID = iOldSourceID;
        int iOldEndID    = Edge.End.getID();
        int iNewEndID    = iOldEndID;

        if (Source == null) {
            if (End == null)
                return false;
            iNewEndID = End.getID();
            if (iNewEndID == iOldEndID)
                return true;
            if (!test(iNewSourceID, iNewEndID))
                return false;
            Edge.End = End;
        }
        else
            if (End == null) {
                iNewSourceID = Source.getID();
                if (iNewSourceID == iOldSourceID)
                    return true;
                if (!test(iNewSourceID, iNewEndID))
                    return false;
                Edge.Source = Source;
            }
            else {
                iNewSourceID = Source.getID();
                iNewEndID    = End.getID();
                if (iNewSourceID == iOldSourceID && iNewEndID == iOldEndID)
                    return true;
                if (!test(iNewSourceID, iNewEndID))
                    return false;
                Edge.Source = Source;
                Edge.End    = End;
            }
        return true;
    }

//-----------------------------------------------------------------  remove()

    public boolean remove(GraphEdge Edge) {

        // The edge is found by its end IDs, not by reference, so the last slot holding an edge
        // with the same source and end IDs is cleared. The slot becomes null, the list length is
        // unchanged, and the end nodes' edge lists are not touched here.
        int iE = getEdgeIndex(Edge.Source.getID(), Edge.End.getID());
        if (iE < 0)
            return false;
        set(iE, null);
        return true;
    }

//------------------------------------------------------------------  draw()

    public void draw(MapGraphic MapGr) {
        draw(MapGr, false, false);
    }

    public void draw(MapGraphic MapGr, boolean bDir, boolean bFull) {

        int iDraw = 0;
        // Only non-null edges that report themselves visible in the map's current sight are drawn;
        // the count is logged at debug level 98.
        for (int i = 0; i < size(); i++) {
            GraphEdge Edge = getAt(i);
            if (Edge != null)
                if (Edge.isVisible(MapGr.getSight())) {
                    Edge.draw(MapGr, bDir, bFull);
                    iDraw++;
                }
        }
        if (Log.isDebug(98))
            Log.info("Draw edges "+iDraw);
    }

//------------------------------------------------------------  drawRestrictions()

    public void drawRestrictions(MapGraphic MapGr) {

        // The map's drawing colour is switched to yellow for the restriction marks and put back
        // afterwards; the total adds up the counts each edge returns.
        Color OldColor = MapGr.gr.getColor();
        MapGr.gr.setColor (Color.yellow);

        int iDraw = 0;
        for (int i = 0; i < size(); i++) {
            GraphEdge Edge = getAt(i);
            if (Edge != null)
                if (Edge.isVisible(MapGr.getSight()))
                    iDraw += Edge.drawRestrictions(MapGr);
        }
        MapGr.gr.setColor (OldColor);
        if (Log.isDebug(98))
            Log.info("Draw Restrictions "+iDraw);
    }

//---------------------------------------------------------------  find()

    public double find(MapGraphic MapGr, double dX, double dY) {

        // -1 means no edge has given a usable distance yet; edges returning a negative distance
        // are ignored, and the smallest distance found is returned, or -1 if none.
        double dMLen = -1;
        int iE = size();
        while (--iE >= 0) {
            GraphEdge Edge = getAt(iE);
            if (Edge == null)
                continue;
            double dLen = Edge.distance(MapGr, new Point2D.Double(dX, dY));
            if (dLen >= 0.)  {
                if (dMLen < 0. || dLen < dMLen) {
                    // The chosen edge is stored as a negative index shifted by one, so edge 0 is
                    // stored as -1 and edge 4 as -5. Because the scan runs from the end and needs
                    // a strictly smaller distance, ties keep the edge with the higher index.
                    MapGr.setCurrent(-(iE+1));
                    dMLen = dLen;
                }
            }
        }
        return dMLen;
    }

//---------------------------------------------------------------  find()

    public GraphEdge find(GISSight Sight, Point2D.Double P, double dMLen) {

        // dMLen is the search radius. Only visible edges strictly closer than it qualify, and the
        // radius shrinks to each better distance, so the nearest such edge is returned, or null if
        // none qualifies.
        GraphEdge BestEdge = null;
        int iE = size();
        while (--iE >= 0) {
            GraphEdge Edge = getAt(iE);
            if (Edge == null)
                continue;
            if (!Edge.isVisible(Sight))
                continue;
            double dLen = Edge.distance(P);
            if (dLen >= 0.)
                if (dLen < dMLen) {
                    BestEdge = Edge;
                    dMLen = dLen;
                }
        }
        return BestEdge;
    }

//---------------------------------------------------------------  findEdges()

    public ArrayList<GraphEdge> findEdges(GISSight Sight, Point2D P, double dMLen) {

        // Unlike find, the radius stays fixed and every visible edge within it is collected, in
        // descending index order; when none qualifies the result is null, not an empty list.
        ArrayList<GraphEdge> BestEdges = null;
        int iE = size();
        while (--iE >= 0) {
            GraphEdge Edge = getAt(iE);
            if (Edge == null)
                continue;
            if (!Edge.isVisible(Sight))
                continue;
            double dLen = Edge.distance(P);
            if (dLen >= 0.)
                if (dLen < dMLen) {
                    if (BestEdges == null)
                        BestEdges = new ArrayList<GraphEdge>();
                    BestEdges.add(Edge);
                }
        }
        return BestEdges;
    }

//----------------------------------------------------------  getEdgeIndex()

    int getEdgeIndex(int iSourceID, int iEndID) {

        // Scans from the end, so among several matching edges the one at the highest index wins;
        // if the loop runs out, the counter ends at -1, which serves as the no-match value.
        int iEdge = size();
        while (--iEdge >= 0) {
            GraphEdge Edge = getAt(iEdge);
            if (Edge != null && Edge.Source.getID() == iSourceID && Edge.End.getID() == iEndID)
                break;
        }
        return iEdge;
    }

//------------------------------------------------------------------  isBound()

    public boolean isBound(GraphNode Node) {

        // True as soon as any non-null edge starts or ends at a node with the same ID as the given
        // one.
        int iNodeID = Node.getID();
        for (int i = 0; i < size(); i++) {
            GraphEdge Edge = getAt(i);
            if (Edge != null)
                if (Edge.Source.getID() == iNodeID || Edge.End.getID() == iNodeID)
                    return true;
        }
        return false;
    }

//------------------------------------------------------------------  FormXML()

    public DOMData FormXML() throws ExceptionIS {

        // The document is built from a template file under the web application's WEB-INF folder;
        // each non-null edge adds one edge element under a new data element.
        DOMData Doc = new DOMData(ISServlet.getRealPath("WEB-INF/xsl/Temp.xml"));

        Node Root = Doc.getRootNode();
        Node Data = Doc.createChildNode(Root, "data");
        int n = size();
        for (int i = 0; i < n; i++) {
            GraphEdge Edge = getAt(i);
            if (Edge != null) {
                Node Row  = Doc.createChildNode(Data, "edge");
                Edge.setXML(Doc, Row);
            }
        }
        return Doc;
    }

//-------------------------------------------------------------------------- insertNode()

    public int insertNode(int iNr, String sName, double fX, double fY) {
        return Nodes.insert(iNr, sName, fX, fY);
    }

    /**
     * The same node set is referenced by every copy made through clone(); insertNode and
     * getNodeByID delegate to it.
     */
    private GraphNodes Nodes = null;  // Array of nodes

    public GraphNodes getNodes() {
        return Nodes;
    }

    public void setNodes(GraphNodes nodes) {
        Nodes = nodes;
    }

/*
       Find nearest edge to point P
     */
    public GraphEdge findNearest(Point2D.Double P) {

        return getAt(findNearestIndex(P));
    }

    public int findNearestIndex(Point2D.Double P) {

        if (P == null)
            return -1;

        // iEdgeC stays -1 until the first non-null edge, which is taken whatever its distance;
        // after that only a strictly smaller distance replaces it. A distance of 0 or less ends
        // the scan at once. With no non-null edges -1 is returned, and findNearest turns that into
        // null.
        int    iEdgeC = -1;
        double dMLen  = 0;

        int iEdge = size();
        while (--iEdge >= 0) {
            GraphEdge EdgeP = getAt(iEdge);
            if (EdgeP == null)
                continue;
            double dLen = EdgeP.distance(P);
            if (iEdgeC < 0 || dLen < dMLen) {
                iEdgeC = iEdge;
                dMLen  = dLen;
                if (dMLen <= 0) {
                    dMLen = 0;
                    break;
                }
            }
        }
        return iEdgeC;
    }

/*
       Get edge by index
     */
    public GraphEdge getEdge(int i) {
        return get(i);
    }

    /**
     * Null slots are logged by index so that gaps left by remove stay visible.
     */
    public void log() {
        for (int i = 0; i < size(); i++) {
            GraphEdge Edge = getAt(i);
            if (Edge == null)
                Log.info(i+". null");
            else
                Edge.log();
        }
    }

//--------------------------------------------------------------  findNearest()
/*
       Find nearest edge to node aNode,
       skipping edges whose source or end is that node
 */
    public GraphEdge findNearest(GraphNode aNode) {

        // A node without coordinates gives null. Edges ending at this node are skipped by equals,
        // so an edge is never reported as nearest to one of its own ends.
        Point2D P = aNode.getCoord();
        if (P == null)
            return null;

        GraphEdge aEdgeC = null;
        double dMLen  = 0;

        int iEdge = size();
        while (--iEdge >= 0) {
            GraphEdge aEdge = getAt(iEdge);
            if (aEdge == null)
                continue;
            if (aEdge.getSource().equals(aNode) || aEdge.getEnd().equals(aNode))
                continue;
            double dLen = aEdge.distance(P);
            if (aEdgeC == null || dLen < dMLen) {
                aEdgeC = aEdge;
                dMLen  = dLen;
                if (dMLen <= 0) {
                    dMLen = 0;
                    break;
                }
            }
        }
        return aEdgeC;
    }

//---------------------------------------------------------------  setReduced()

    private boolean bReduced = false;

    public void setReduced(boolean bReduced) {
        this.bReduced = bReduced;
    }

    public boolean isReduced() {
        return bReduced;
    }

    //---------------------------------------------------------------  setResults()

    private boolean bResults = false;

    public void setResults(boolean bResults) {
        this.bResults = bResults;
    }

    public boolean isResults() {
        return bResults;
    }

    //--------------------------------------------------------------  clearColors()

    public void clearColors() {

        int i = size();
        while (--i >= 0) {
            GraphEdge aEdge = getAt(i);
            if (aEdge == null)
                continue;
            aEdge.setColor(null);
        }
    }


//-------------------------------------------------------------  getEdgeByID()

    private HashMap<Integer,GraphEdge> aEdgesInd = null;

    public void reindex() {

        // The map is rebuilt from scratch on each call. If two edges share an ID, the one at the
        // lower index wins, because the scan runs backwards and later puts overwrite earlier ones.
        if (aEdgesInd == null)
            aEdgesInd = new HashMap<Integer,GraphEdge>(size()*2);
        else
            aEdgesInd.clear();

        int i = size();
        while (--i >= 0) {
            GraphEdge aEdge = getAt(i);
            if (aEdge == null)
                continue;
            aEdgesInd.put(new Integer(aEdge.getID()), aEdge);
        }
    }

    public GraphEdge getEdgeByID(int iEdgeId) {
        // Once reindex has run, only the map is consulted, so edges added or removed afterwards
        // are not seen until reindex runs again; before that the list is scanned from the end.
        if (aEdgesInd != null)
            return aEdgesInd.get(new Integer(iEdgeId));


        int i = size();
        while (--i >= 0) {
            GraphEdge Edge = getAt(i);
            if (Edge == null)
                continue;
            if (Edge.getID() == iEdgeId)
                return Edge;
        }
        return null;
    }
}
