/*
 * Represents one graph node: an ID and name from the base data object, optional coordinates, and
 * the list of edges that meet at it. Edges are attached through insertEdge and looked up by index,
 * by reference or by the ID of the node at either end. With coordinates the node can be drawn as a
 * filled circle, measured against a point and marked on the map. FormXML applies an edit request
 * and builds the XML form describing the node.
 */
package ee.or.dorlaria;

import ee.or.db.DbAccess;
import ee.or.selnevio.GISSight;
import ee.or.selnevio.MapGraphic;
import ee.or.is.DOMData;
import ee.or.is.DataObject;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalGIS;
import ee.or.is.Log;
import ee.or.is.MException;
import ee.or.is.Sight;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

//-----------------------------------------------------------------  GraphNode

public class GraphNode extends DataObject {
/*
  Class for graph node
 */
    private Point2D P = null;   // Coordinates of the node
    
    /**
     * A node counts as visible exactly when it has coordinates.
     */
    public boolean isVisible() {
        if (P != null)
           return true;
        return false;
    }

    private ArrayList<GraphEdge> Edges = null;   // Array of edges
    
    public ArrayList<GraphEdge> getEdges() {
        return Edges;
    }
    
    private boolean bRestrictions = false;

    public GraphNode() {
        Edges = new ArrayList<GraphEdge>(10);
    }

    public GraphNode(int iID) {
        setID(iID);
        Edges = new ArrayList<GraphEdge>(10);
    }

    public Object clone() {

        GraphNode NewNode = new GraphNode();
        NewNode.setClone(this);
        return NewNode;
    }

    /**
     * The copy takes the ID, the name and the same coordinate object, but keeps its own empty edge
     * list, so its edges must be attached again.
     */
    public void setClone(GraphNode Node) {
        setID(Node.getID());
        setName(Node.getName());
        P = Node.P;
    }

/*
     Reduce array edges to actual length
 */
    public void trim() {

        if (Edges != null)
            Edges.trimToSize();
    }

    public String getFName() {
        return getName() != null && getName().length() > 0 ?
               getName() : "";
    }

    public String getShortName() {
        return getName() != null && getName().length() > 0 ?
                getName() : Integer.toString(getID());
    }


    /**
     * The rank is the number of edges attached to the node, or 0 when the list is null.
     */
    public int getRank() {
        return Edges != null ? Edges.size() : 0;
    }

/*
      Set coordinates of the node
      P - New node coordinates
 */
    public boolean setCoord(double dX, double dY) {
        P = new Point2D.Double(dX, dY);
        return true;
    }

    public boolean setCoord(Point2D P) {
        // The point is copied into a new object, so later changes to the caller's point do not
        // move the node.
        this.P = new Point2D.Double(P.getX(),P.getY());
        return true;
    }
/*
      Retrieve coordinates for the node
 */
    public Point2D getCoord() { return P; }
    public double getCoordX() { return P.getX(); }
    public double getCoordY() { return P.getY(); }

//-------------------------------------------------------  getDiam()

    public int getDiam(MapGraphic MapGr) { return 11; }

//-------------------------------------------------------  draw()

    public void draw(MapGraphic MapGr) {

        if (P == null)
            return;

        Point Ps = MapGr.getCoord(P);
        int iR = getDiam(MapGr);
        // The circle is centred on the screen point: with diameter 11 the box starts 5 pixels left
        // of and above it, since 11/2 is 5 in integer arithmetic.
        MapGr.gr.fillOval(Ps.x - iR/2, Ps.y - iR/2, iR, iR);
    }

    //--------------------------------------------------- distance()

    public double distance(Point2D Pr) {

        // -1 signals a node without coordinates; otherwise the distance comes from GlobalGIS.
        if (P == null)
            return -1;

        return GlobalGIS.distance(Pr,P);
    }

//---------------------------------------------------------------------saveAdd()

    public void saveAdd(Sight Sight, DbAccess DbIn,
                        HttpServletRequest Request) throws MException {}

//---------------------------------------------------------------------FormAdd()

    public String FormAdd(Sight Sight,
                          HttpServletRequest Request) { return ""; }

//---------------------------------------------------------------------FormAddXML()

    public void FormAddXML(DOMData   Doc,
                                Node  Data,
                                Sight Sight,
                                HttpServletRequest Request) {
        return;
    }

//--------------------------------------------------------save_update()

    public boolean save_update(GISSight Sight, HttpServletRequest Request) {

        return true;
    }

//-------------------------------------------------------------------- FormXML()

    public DOMData FormXML(GISSight Sight,
                           HttpServletRequest Request, boolean bEdit) throws ExceptionIS {

        Sight.setComment(null);

        String sRet  = Request.getParameter("ID_RETURN");
        String sName = Request.getParameter("ID_NAME");

        // ID_RETURN chooses the action. 9 ends with null. 1 renames and saves the node if the user
        // holds right 1 for nodes. Anything else, or a missing right, is reported back as 0. A
        // non-numeric value makes parseInt throw NumberFormatException.
        int iRet = 0;
        if (sRet != null) {
            iRet = Integer.parseInt(sRet);
            if (iRet == 9) {
                return null;
            }
            if (!Sight.hasUserRights(GraphNode.class, iRet))
                iRet = 0;
            else {
                if (iRet == 1) {
                    setName(sName);
                    save_update(Sight, Request);
                }
                else
                    iRet = 0;
            }
        }
        // Without an ID_NAME parameter the form shows the stored name.
        if (sName == null)
            sName = getName();

        DOMData Doc  = Sight.getTemplate();

        Node Root = Doc.getRootNode();

        Doc.addChildNode(Root,"edit",   bEdit);
        Doc.addChildNode(Root,"return", iRet);

        Node Head = Doc.createChildNode(Root, "head");
        Doc.addChildNode(Head,"id",getID());

        Node Data = Doc.createChildNode(Root, "data");
        Doc.addChildNode(Data,"name",    sName);
        // Coordinates are written rounded to whole units, so the node must have coordinates when
        // this runs.
        Doc.addChildNode(Data,"x", Math.round(P.getX()));
        Doc.addChildNode(Data,"y", Math.round(P.getY()));

        FormAddXML(Doc, Data, Sight, Request);

        Sight.addError(Doc);

        return Doc;
    }

//------------------------------------------------------- getMarkers()

    public int[] getMarkers(MapGraphic MapGr) {

        // Yields the node's screen position as {x, y}, or null when it has no coordinates.
        int[] iAXY = null;
        if (P != null) {

            iAXY = new int[2];
            Point Ps = MapGr.getCoord(P);
            iAXY[0] = Ps.x;
            iAXY[1] = Ps.y;
        }
        return iAXY;
    }

//-----------------------------------------------------------  insertEdge()

    public void insertEdge(GraphEdge Edge) {        

        Edges.add(Edge);
    }

    public void setEdge(int iEdge, GraphEdge Edge) {
        Edges.set(iEdge,Edge);
    }

    public int getEdgesSize() {
        return Edges.size();
    }

//-----------------------------------------------------------  getEdge()

    public GraphEdge getEdge(int i) {
        return Edges.get(i);
    }

//-----------------------------------------------------------  removeEdge()

    public boolean removeEdge(GraphEdge aEdge) {
        // Uses the list's equals-based removal and returns false when the edge is not attached.
        return Edges.remove(aEdge);
    }

    public int getEdgeIndex(GraphEdge aEdge) {

        return Edges.indexOf(aEdge);
    }

//-----------------------------------------------------------  getEdgeByID()

    public GraphEdge getEdge(GraphNode Node) {
        return getEdgeByID(Node.getID());
    }

    /**
     * Matches the given ID against both ends, so direction is ignored, and scans from the most
     * recently attached edge, so the last match wins.
     */
    public GraphEdge getEdgeByID(int iNodeID) {

        int i = Edges.size();
        while (--i >= 0) {
            GraphEdge Edge = Edges.get(i);
            if (Edge.getEndID() == iNodeID || Edge.getSourceID() == iNodeID)
                return Edge;
        }
        return null;
    }

//-----------------------------------------------------------------------------

    public String getFullName() {
           return getID() + " " + getFName();
    }

     public void log() {

        Log.info(getFullName());
    }

//-----------------------------------------------------------------  isVisible()

    public boolean isVisible(GISSight Sight) {

        return true;
    }

    public void setXML(DOMData Doc, Node Root) {

        Doc.addChildNode(Root, "id",   getID());
        Doc.addChildNode(Root, "name", getName());
        Doc.addChildNode(Root, "coord",P);
    }

    public boolean hasRestrictions() {
        return bRestrictions;
    }

    public void setRestrictions() {
        bRestrictions = true;
    }
}
