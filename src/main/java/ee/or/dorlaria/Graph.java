/*
 * Holds a graph as a node collection and an edge collection, built by overridable factory methods,
 * together with load-timing fields and XML summaries of its sizes. Edges refer to their Source and
 * End nodes, and nodes keep lists of their edges, so cloning looks up each edge's endpoints by ID
 * in the copied node collection. Map hit-testing asks the nodes and then the edges for a distance
 * to a point and picks one by length thresholds, recording the choice in the MapGraphic's current
 * index. The reduce methods simplify the graph by clearing rank-one nodes and merging the two
 * edges of rank-two nodes, then removing every edge left without a path.
 */
package ee.or.dorlaria;

import ee.or.selnevio.GISSight;
import ee.or.selnevio.MapGraphic;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.ISServlet;
import ee.or.is.Log;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.sql.Date;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

public class Graph
{
	public GraphNodes Nodes = null;
	public GraphEdges Edges = null;

	/**
	 * Cleared by exit and read through isRun; nothing in this class checks it.
	 */
	private boolean bRun = true;
	public boolean isRun() { return bRun; }
	public void exit() { bRun = false; }
	
	/**
	 * Must be set before setLoadTime(Date), which measures from it; setXML writes timing only when
	 * it is set.
	 */
	private Date aSTime = null;
	public Date getStartTime() { return aSTime; }
	public void setStartTime( Date aSTime ) {
		this.aSTime = aSTime; }

	private int iLTime = 0;
	public int getLoadTime() { return iLTime; }
	public void setLoadTime( int iLTime ) { 
		this.iLTime = iLTime; }
	/**
	 * Stores the whole seconds between the start time and aETime, raised to at least 1 so that
	 * isLoaded turns true even for a fast load: 400 ms gives 0, stored as 1, and 2500 ms gives 2.
	 */
	public void setLoadTime( java.sql.Date aETime )
	{
		iLTime = (int)((aETime.getTime() - aSTime.getTime())/1000);
		if (iLTime == 0) iLTime = 1;
	}
	public boolean isLoaded() {
		if (iLTime > 0) return true;
		else return false; }
	
	private String sError = null;
	public String getError() { return sError; }
	public void setError( String sError ) { 
		this.sError = sError; }

	public Graph()
	{
		Nodes = createNodes();
		Edges = createEdges( Nodes );
	}
	
	/**
	 * Reserves twice as many edge slots as node slots. A size of zero or less leaves both
	 * collections null, which the null-guarded getters tolerate but getEdgesSize, insertNode and
	 * similar methods do not.
	 */
	public Graph( int iSize )
	{
		if (iSize > 0) {
			Nodes = createNodes( iSize );
			Edges = createEdges( iSize*2, Nodes );
		}
	}

	public Graph( GraphNodes Nodes, GraphEdges Edges) {
		this.Nodes = Nodes;
		this.Edges = Edges; }

	public boolean load( ISServlet aServlet ) {
		return true; }

	/**
	 * The factory methods are public and non-final, so a subclass can supply its own collection,
	 * node and edge types.
	 */
	public GraphNodes createNodes() {
		return createNodes( 1000 ); }

	public GraphNodes createNodes( int iSize ) {
		return new GraphNodes( iSize ); }

	public GraphNode createNode() {
		return new GraphNode(); }

	public GraphEdges createEdges( GraphNodes aNodes ) {
		return createEdges( 1000, aNodes ); }

	public GraphEdges createEdges( int iSize, GraphNodes aNodes )
	{
		return new GraphEdges( iSize, aNodes );
	}

	public GraphEdge createEdge() {
		return new GraphEdge(); }

	/**
	 * Starts from a default graph whose collections setClone then replaces; with bPath false the
	 * copy drops every edge's point path.
	 */
	public Object clone( boolean bPath )
	{
		Graph NewGraph = new Graph();
		NewGraph.setClone( this, bPath );

		return NewGraph;
	}

	/**
	 * The cloned edges still point at nodes of OldGraph, so each edge's Source and End are looked
	 * up by ID in the new node collection, and the edge is registered with them. Every endpoint ID
	 * must exist in the cloned nodes, or insertEdge is called on null.
	 */
	public void setClone( Graph OldGraph, boolean bPath )
	{
		Nodes = (GraphNodes)OldGraph.Nodes.clone();
		Log.info( 98, "OldGraph Edges="+OldGraph.Edges.size() );

		Edges = (GraphEdges)OldGraph.Edges.clone();
		Log.info( 98, "Edges="+Edges.size() );

		Edges.setNodes( Nodes );

		int iNodeID;
		int iEdge = Edges.size();
		while (--iEdge>=0)
		{
			GraphEdge Edge = Edges.get(iEdge);
			if (Edge != null)
			{
				iNodeID = Edge.Source.getID();
				Edge.Source = Nodes.getByID( iNodeID );
				Edge.Source.insertEdge( Edge );

				iNodeID = Edge.End.getID();
				Edge.End = Nodes.getByID( iNodeID );
				Edge.End.insertEdge( Edge );

				if (!bPath)
					Edge.Path = null;
			}
		}
		Log.info( 98, "Edges="+Edges.size() );
	}

	public void close()
	{
		Nodes = null;
		Edges = null;
	}

	public int getEdgesSize() {
		return Edges.size(); }

	public int getNodesSize() {
		return Nodes.size(); }

	public GraphEdge getEdgeAt( int i ) {
		return Edges.getAt( i ); }

	public void setEdgeAt( int i, GraphEdge aEdge ) {
		Edges.set( i, aEdge ); }

	public GraphNode getNodeAt( int i ) {
		return Nodes.getAt( i ); }

	public void setNodeAt( int i, GraphNode aNode ) {
		Nodes.set( i, aNode ); }


	public void draw( MapGraphic MapGr )
	{
		if (Edges != null) Edges.draw( MapGr, true, true );
		if (Nodes != null) Nodes.draw( MapGr );
	}

	public void insertNode( GraphNode Node ) {
		Nodes.insert( Node ); }

	public boolean insertEdge( GraphEdge Edge ) {
		return Edges.insert( Edge ); }

	/**
	 * Refuses a node that still has edges and returns false, so no edge is left pointing at a
	 * removed node.
	 */
	public boolean remove( GraphNode Node )
	{
		if (Node.getEdgesSize() > 0) return false;
		return Nodes.removeByID( Node.getID() );
	}

	double getPR( MapGraphic MapGr ) {
		return MapGr.getLength( 3 ); }

	public boolean find( MapGraphic MapGr, int iX, int iY ) {
		return find( MapGr, iX, iY, true ); }

	/**
	 * Converts the screen point to map coordinates through MapGr.getCoord and getCoordLEst before
	 * searching.
	 */
	public boolean find( MapGraphic MapGr, int iX, int iY, boolean bNode ) {
		if (MapGr == null) return false;
		return find( MapGr, MapGr.getCoordLEst( MapGr.getCoord( iX, iY )), bNode );
	}

	/**
	 * Returns whether a node or an edge lies near P. The selection is left in MapGr's current
	 * index, and it is set to 0 when nothing is found.
	 */
	public boolean find( MapGraphic MapGr, Point2D P, boolean bNode)
	{
		if (MapGr == null) return false;
		boolean bFound = false;
		double dX = P.getX();
		double dY = P.getY();

		// Reset so that the index left behind reflects only this search.
		MapGr.setCurrent( 0 );

		double dNLen = -1.0;
		if (bNode) dNLen = Nodes.find( MapGr, dX, dY );

		// A distance of exactly 0 is a direct node hit and skips the edge search.
		if (dNLen==0.0) {
			bFound = true;
		}
		else
		{
			// Keeps the index the node search left, because the edge search may overwrite it.
			int iCurrent = MapGr.getCurrent();

			double dELen = Edges.find( MapGr, dX, dY );
			if (dELen >= 0)
			{
				// An edge at length 5 or less always wins. At lengths 6 to 10 it wins only if no
				// node was found or the node's raw distance is larger; for example an edge at 8
				// loses to a node at raw distance smaller than the edge's.
				int iLen = MapGr.getLength( dELen );
				if (iLen<=5) bFound = true;
				else if (iLen<=10) {
					// the edge wins only if no node was found closer
					bFound = dNLen < 0 || dNLen > dELen;
				}
			}

			if (!bFound)
			{
				// Falls back to the node when it is within length 10, restoring the node's index
				// over whatever the edge search set.
				if (dNLen > 0) {
					int iLen = MapGr.getLength( dNLen );
					if (iLen <= 10) {
						MapGr.setCurrent( iCurrent );
						bFound = true; }
				}
				if (!bFound) MapGr.setCurrent( 0 );
			}
		}
		return bFound;
	}

	public GraphNode getNode( int iNode ) {
		return (Nodes != null)?Nodes.getAt( iNode ):null; }	

	public GraphNode getNodeByID( int iNodeID ) {
		return (Nodes != null)?Nodes.getByID( iNodeID ):null; }	

	public GraphNode getNodeByName( String sName ) {
		return (Nodes != null)?Nodes.getByName( sName ):null; }

	public String getNodeName( int iNodeID ) {	
		GraphNode Node = getNodeByID( iNodeID );
		return (Node != null)?Node.getName():null;	}

	public GraphEdge getEdge( int iEdge ){
		return (Edges != null)?Edges.getAt( iEdge ):null; }

	public GraphEdge getEdgeById(int iEdgeId){
		return (Edges != null)?Edges.getEdgeByID(iEdgeId):null;}
	
	public GraphEdge getEdge( int iSourceID, int iEndID ) {
		return (Edges != null)?Edges.getEdge( iSourceID, iEndID ):null; }

	public GraphEdge getEdge( GraphNode Source, GraphNode End ) {
		return (Edges != null)?Edges.getEdge( Source.getID(), End.getID() ):null; }

	/**
	 * Sums restrictions over all edge slots, skipping the null slots that the reduce methods
	 * leave.
	 */
	public int getRestrictionsSize()
	{
		int iRSize = 0;
		int iEdge = Edges.size();
		while (--iEdge>=0)
		{
			GraphEdge aEdge = getEdge( iEdge );
			if (aEdge != null)
				iRSize += aEdge.getRestrictionsSize();
		}
		return iRSize;
	}
	
	/**
	 * Returns the bounding box of all node coordinates, skipping nulls, or null when no node has a
	 * coordinate. Nodes at (1,5) and (4,2) give x 1, y 2, width 3, height 3; a single node gives a
	 * zero-size rectangle.
	 */
	public Rectangle2D getDrawRect()
	{
		double dXmin = 0.0;
		double dXmax = 0.0;
		double dYmin = 0.0;
		double dYmax = 0.0;
		boolean bFound = false;
		int iNode = Nodes.size();
		while (--iNode >= 0)
		{
			GraphNode Node = Nodes.getAt( iNode );
			if ((Node==null) ||
				(Node.getCoord() == null)) continue;

			// The else-if is enough because the minimum never exceeds the maximum, so one value
			// cannot be below the one and above the other.
			if (bFound)
			{
				if (Node.getCoord().getX() < dXmin)
					dXmin = Node.getCoord().getX();
				else if (Node.getCoord().getX() > dXmax)
					dXmax = Node.getCoord().getX();

				if (Node.getCoord().getY() < dYmin)
					dYmin = Node.getCoord().getY();
				else if (Node.getCoord().getY() > dYmax)
					dYmax = Node.getCoord().getY();
			}
			else
			{
				dXmax = dXmin = Node.getCoord().getX();
				dYmax = dYmin = Node.getCoord().getY();
				bFound = true;
			}
		}
		return bFound?
			(new Rectangle2D.Double( dXmin, dYmin,
					dXmax-dXmin, dYmax-dYmin )):null;
	}
	
	public DOMData EdgesFormXML() throws ExceptionIS
	{
		return Edges.FormXML();
	}

	public GraphEdges getEdges() {
		return Edges; }

	public GraphNodes getNodes() {
		return Nodes; }

	//== ADD
	public void addNotLoaded( GraphEdge aEdge ) {}

	//== Log
	public void log() 
	{
		Edges.log();
		Nodes.log();
	}

	public void setXML( DOMData aDoc, Node aRoot )
	{
		if (aSTime != null)
		{
			aDoc.addChildNodeDateTime( aRoot, "start_time", aSTime );
			aDoc.addChildNodeTimeS( aRoot, "load_time", iLTime );
		}
		if (Edges != null) {
			aDoc.addChildNode( aRoot, "edges", Edges.size() );
			aDoc.addChildNode( aRoot, "restrictions", getRestrictionsSize() );
		}
		if (Nodes != null)
			aDoc.addChildNode( aRoot, "nodes", Nodes.size() ); 
	}
	
	/**
	 * Fills the sight's template with the edit flag, then adds the timing and size summary from
	 * setXML.
	 */
	public DOMData getFormXML( GISSight Sight, HttpServletRequest Request,
			boolean bEdit ) throws ExceptionIS
	{
		ISServlet.getParameterInt( Request, "ID_RETURN" );

		DOMData aDoc = Sight.getTemplate();
		Node aRoot = aDoc.getRootNode();
		
		aDoc.addChildNode( aRoot, "edit", bEdit );

		setXML( aDoc, aRoot );

		return aDoc;
	}
	
	/**
	 * Drops every node of rank one and its single edge. The edge is first unlinked from its other
	 * endpoint and its path cleared; the second pass then empties the slot of every edge whose
	 * path is null.
	 */
	public void reduceRankOne()
	{
		int iRN = 0;
		int iRE = 0;
		int iN = getNodesSize();
		while (--iN>=0)
		{
			GraphNode aNode = getNodeAt( iN );
			if ((aNode != null) && 
				(aNode.getRank()==1))
			{
				iRN++;
				
				GraphEdge aEdge = aNode.getEdge(0);
				if (aEdge != null)
				{
					aEdge.setPath( (Point2D[])null );					
					// Only the far endpoint needs unlinking, since the rank-one node's own slot is
					// set to null below.
					if (aEdge.getSource().equals( aNode ))
						aEdge.getEnd().removeEdge( aEdge );
					else
						aEdge.getSource().removeEdge( aEdge );
					
				}
				setNodeAt( iN, null );
			}
		}

		int iE = getEdgesSize();
		while (--iE>=0)
		{
			GraphEdge aEdge = getEdgeAt( iE );
			if ((aEdge != null) &&
				(aEdge.getPath() == null))
			{
				iRE++;
				setEdgeAt( iE, null );
			}
		}
		
		Log.info( 98, "Taandatud n="+iRN+" e="+iRE );
	}
	
	/**
	 * Merges the two edges through each rank-two node into the first edge via reduceEdge.
	 * reduceEdge clears the second edge's path, so the second pass removes it.
	 */
	public void reduceRankTwo()
	{
		int iRN = 0;
		int iRE = 0;
		int iN = getNodesSize();
		while (--iN>=0)
		{
			GraphNode aNode = getNodeAt( iN );
			if ((aNode != null) && 
				(aNode.getRank()==2))
			{
				iRN++;
				
				reduceEdge( aNode );
				setNodeAt( iN, null );
			}
		}

		int iE = getEdgesSize();
		while (--iE>=0)
		{
			GraphEdge aEdge = getEdgeAt( iE );
			if ((aEdge != null) &&
				(aEdge.getPath() == null))
			{
				iRE++;
				setEdgeAt( iE, null );
			}
		}
		
		Log.info( 98, "Taandatud n="+iRN+" e="+iRE );
	}
	
	/**
	 * Counts the nodes of the given rank and only logs the count.
	 */
	public void calcRank( int iRank )
	{
		int iRN = 0;
		int iN = getNodesSize();
		while (--iN>=0)
		{
			GraphNode aNode = getNodeAt( iN );
			if ((aNode != null) && 
				(aNode.getRank()==iRank))
			{
				iRN++;
			}
		}
		Log.info( 98, "Astakuga "+iRank+" s\ufffdlmede arv="+iRN );
	}

	// merges the two edges of a rank-two node into its first edge
	public void reduceEdge( GraphNode aNode )
	{
		// The node must hold two edges with non-null paths; otherwise these calls throw.
		GraphEdge aEdge = aNode.getEdge(0);
		GraphEdge aEdge2 = aNode.getEdge(1);
		
		aEdge.setLength( aEdge.getLength()+aEdge2.getLength() );
		aEdge.setTime( aEdge.getTime()+aEdge2.getTime() );

		Point2D aPs[] = aEdge.getPath();
		Point2D aP2s[] = aEdge2.getPath();
		
		// The shared point at aNode appears at the end of one path and the start of the other, and
		// both copies are kept: paths of 3 and 2 points give 5.
		int n = aPs.length + aP2s.length;
		
		Point2D aNewP[] = new Point2D[n];
		
		GraphNode aNewNode = null;
		// aEdge starts at aNode, so aEdge2's points are laid out to run from its far node to
		// aNode, followed by aEdge's points, and the far node becomes aEdge's new Source.
		if (aEdge.getSource().equals(aNode))
		{
			if (aEdge2.getSource().equals(aNode))
			{
				// aEdge2 also starts at aNode, so its points are copied reversed to make them end
				// at aNode.
				int i = aP2s.length, j = 0;
				while (--i >= 0)
					aNewP[j++] = aP2s[i];
				aNewNode = aEdge2.getEnd();
			}
			else
			{
				int i = aP2s.length;
				while (--i >= 0)
					aNewP[i] = aP2s[i];
				aNewNode = aEdge2.getSource();
			}
			// Fills the tail from the back, so aEdge's points keep their order after aEdge2's.
			int i = aPs.length, j = n;
			while (--i >= 0)
				aNewP[--j] = aPs[i];

			aEdge.Source = aNewNode;
		}
		else
		{
			// aEdge ends at aNode, so its points go first and aEdge2's follow, running away from
			// aNode, and the far node becomes aEdge's new End.
			int i = aPs.length;
			while (--i >= 0)
				aNewP[i] = aPs[i];
			if (aEdge2.getSource().equals(aNode))
			{
				int i2 = aP2s.length, j = n;
				while (--i2 >= 0)
					aNewP[--j] = aP2s[i2];
				aNewNode = aEdge2.getEnd();
			}
			else
			{
				int i2 = aP2s.length, j = aPs.length;
				while (--i2 >= 0)
					aNewP[j++] = aP2s[i2];
				aNewNode = aEdge2.getSource();
			}
			
			aEdge.End = aNewNode;
		}
		
		// Whichever slot of the new endpoint holds aEdge2 is given aEdge instead.
		int iSlot = aNewNode.getEdgesSize();
		while (--iSlot >= 0)
			if (aEdge2.equals( aNewNode.getEdge(iSlot) ))
				aNewNode.setEdge(iSlot, aEdge);

		// The null path on aEdge2 is what marks it for removal in reduceRankTwo.
		aEdge.setPath( aNewP );					
		aEdge2.setPath( (Point2D[])null );
	}
	
	public GraphNode findNode( Point2D aPoint )
	{
		return Nodes.findNearest( aPoint );
	}

	public void clearColors()
	{
		if (Edges != null)
			Edges.clearColors();
	}

	public boolean isRestrictions( int iFlag )
	{
		return true;
	}
}
