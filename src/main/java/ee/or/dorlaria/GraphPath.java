/*
 * Holds a route through a CalcGraph as an ordered list of parts, each pairing a node with the edge
 * that leads on to the next part's node; as createPath builds it, the last part carries no edge.
 * createPath rebuilds a route backwards from an end node by following that node's CalcBest chain,
 * and setPath chains legs between chosen nodes through Graph.addPath. setEdges and setPath then
 * stamp cumulative times on the parts and set bPath on the nodes and edges used. The iC mark on
 * parts pairs an earlier visit of a node (-1) with a later visit of the same node (1); doublePath,
 * deletePath, controlPath and shiftPath read and write it. Finished routes are written as XML,
 * drawn as SVG or logged as a chain of node IDs.
 */
package ee.or.dorlaria;

import ee.or.selnevio.MapGraphic;
import ee.or.selnevio.MapGraphicSVG;
import ee.or.is.DOMData;
import ee.or.is.GlobalDate;
import ee.or.is.GlobalFunc;
import ee.or.is.GlobalGIS;
import ee.or.is.Log;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
* This is a representation of a graph path
*/
public class GraphPath extends ArrayList<GraphPathPart>
{	private static final long serialVersionUID = 1L;
	/**
	 * Totals filled by createPath from the edges it walks, or by the setters; getLength instead
	 * recomputes length from the current parts.
	 */
	private int iSumLength = 0;
	private int iSumTime = 0;
	
	public int getSumLength()
	{	return iSumLength;
	}
	public int getSumTime()
	{	return iSumTime;
	}
	public void setSumLength(int iSumLength)
	{	this.iSumLength = iSumLength;
	}
	public void setSumTime(int iSumTime)
	{	this.iSumTime = iSumTime;
	}
	
	/**
	 * doublePath, setEdges and setPath call this without a null check, so the no-argument
	 * constructor needs a later setGraph.
	 */
	CalcGraph Graph = null;
	public CalcGraph getGraph()
	{	return Graph;
	}
	public void setGraph(CalcGraph aGraph)
	{	Graph = aGraph;
	}
	public GraphPath()
	{
	}
	public GraphPath(CalcGraph Graph)
	{	this.Graph = Graph;
	}
	public void add(CalcGraphNode Node, CalcGraphEdge Edge)
	{	super.add(new GraphPathPart(Node, Edge));
	}
	public void add(int iPos, CalcGraphNode Node, CalcGraphEdge Edge)
	{	super.add(iPos, new GraphPathPart(Node, Edge));
	}
	public GraphPathPart getPart(int i)
    {   return get(i);
    }
	public CalcGraphEdge getEdge(int i)
    {   return get(i).getEdge();
    }
	public CalcGraphNode getNode(int i)
    {	return get(i).getNode();
    }
	/**
	 * controlPath sets -1 on the earlier part and 1 on the later part of a same-node pair; 0 means
	 * unpaired.
	 */
	public int getState(int i)
    {   return get(i).iC;
    }
	/**
	 * Skips edgeless parts, so a trailing part adds nothing; unlike getSumLength, it reflects
	 * edits made after createPath.
	 */
	public int getLength()
    {	int iLength = 0;
    	for(int i = 0; i < size(); i++)
    	{   CalcGraphEdge Edge = getEdge(i);
    		if(Edge != null)
    		{	iLength += Edge.getLength();
    		}
    	}
    	return iLength;
    }
	/**
	 * With iResS < iResE, inserts copies of the nodes from iResE-1 back down to iResS right after
	 * iResE, marking each original -1 and each copy 1, and returns how many parts were inserted.
	 * Example: nodes A B C D with iResS=0 and iResE=2 become A B C B A D. The iResS > iResE branch
	 * inserts parts at and before iResE instead.
	 */
	public int doublePath(int iResS, int iResE)
	{	int i;
		int iNewRes = 0;
		GraphPathPart NewRes = null;
		CalcGraphEdge Edge = null;
		int iAdd = 0;
		int iSourceID = 0; 
		int iEndID = 0; 
		
		if(iResS < iResE)
		{	iNewRes = iResE;
			// i equals iNewRes only on the first pass, at iResE itself, because iNewRes only moves
			// upward.
			for(i = iResE; i >= iResS ; i--)
			{	GraphPathPart Res = getPart(i); 
				if(i != iNewRes)
				{	if(Res.iC > 0)
					{	Res = new GraphPathPart(Res.getNode(), null);
						add(i + 1, Res);
						iAdd++;
						iNewRes++;
					}
					Res.iC = -1;
					NewRes = new GraphPathPart(Res.getNode(), Edge);
					NewRes.iC = 1;
					iNewRes++;
					add(iNewRes, NewRes); 
					iAdd++;
				}
				// Carried down to the next lower pass, where it becomes the edge of the copy made
				// there.
				Edge = Res.getEdge();
			}
			iNewRes++;
		}else if(iResS > iResE)
		{	iNewRes = iResE;
				// Each pass reads two parts, because i is also bumped inside the body; iResS grows
				// by one because every pass inserts a part in front of it.
				for(i = iResE; i < iResS ; i++, iResS++)
				{	NewRes = getPart(iNewRes);
					i++;
					GraphPathPart Res = getPart(i);
					NewRes.setEdge(Res.getEdge());
					// A part already marked -1 hands its edge to a new part for the same node,
					// inserted at i; the new part takes the 1 mark.
					if(Res.iC < 0)
					{	Edge = Res.getEdge();
						Res.setEdge(null);
						Res = new GraphPathPart(Res.getNode(), Edge);
						add(i, Res);
						iAdd++;
					}
					Res.iC = 1;
					NewRes = new GraphPathPart(Res.getNode(), null);
					NewRes.iC = -1;
					add(iNewRes, NewRes);
					iAdd++;
				}
		}
		// The part just after the inserted run gets the graph edge looked up from the last
		// inserted node's ID to its own node's ID.
		if(iAdd > 0 )
		{	iSourceID = NewRes.getNodeID();
			NewRes = getPart(iNewRes);
			iEndID = NewRes.getNodeID();
			NewRes.setEdge(Graph.getEdge(iSourceID, iEndID));
		}
		return iAdd;
	}
	/**
	 * Grows the route forward from iOptRes along the CalcBest chain of that node. It inserts each
	 * reached node after the previous one, together with the edge used to reach it. A step is
	 * taken only if isOK(2) holds when the current node is the edge's source, or isOK(1) holds
	 * when it is the edge's end. The walk stops at the first step that fails this test or at the
	 * end of the chain.
	 */
	public int addPathP(int iOptRes)
	{	int iAdd = 0;
		int iNewRes = iOptRes;
		CalcGraphNode NodeE = getNode(iNewRes);
		CalcBest aOpt = (NodeE != null ? NodeE.getOpt() : null);
		while (aOpt != null)
		{	CalcGraphNode NodeS = null;
			CalcGraphEdge Edge = aOpt.getEdge();
			if (Edge.getSource().equals(NodeE) && Edge.isOK(2))
			{	NodeS = Edge.getEnd();
			} else if (Edge.getEnd().equals(NodeE) && Edge.isOK(1))
			{	NodeS = Edge.getSource();
			}
			if (NodeS == null)
			{	break;
			}
			iNewRes++;
			add(iNewRes, new GraphPathPart(NodeS, Edge));
			iAdd++;
			NodeE = NodeS;
			NodeE.bPath = true;
			aOpt = aOpt.getPrevBest();
		}
		return iAdd;
	}
	/**
	 * Same walk as addPathP, but grows backwards: each new node is inserted at iOptRes, pushing
	 * the previous one along, and that previous part receives the edge, so edges still point to
	 * the following part.
	 */
	public int addPathM(int iOptRes)
	{	int iAdd = 0;
		int iNewRes = iOptRes;
		GraphPathPart Res = getPart(iNewRes);
		CalcGraphNode NodeE = getNode(iNewRes);
		CalcBest aOpt = (NodeE != null ? NodeE.getOpt() : null);
		while (aOpt != null)
		{	CalcGraphNode NodeS = null;
			CalcGraphEdge Edge = aOpt.getEdge();
			if (Edge.getSource().equals(NodeE) && Edge.isOK(2))
			{	NodeS = Edge.getEnd();
			} else if (Edge.getEnd().equals(NodeE) && Edge.isOK(1))
			{	NodeS = Edge.getSource();
			}
			if (NodeS == null)
			{	break;
			}
			Res.setEdge(Edge);
			Res = new GraphPathPart(NodeS, null);
			add(iNewRes, Res);
			iAdd++;
			NodeE = NodeS;
			NodeE.bPath = true;
			aOpt = aOpt.getPrevBest();
		}
		return iAdd;
	}
	/**
	 * Removes the parts strictly between iResS and iResE and returns the total removed. A removed
	 * paired part has its partner found by node identity, searching backwards for a 1 and forwards
	 * for a -1. If the partner has a neighbour with the same node, the partner is removed too;
	 * otherwise its mark is reset to 0.
	 */
	public int deletePath(int iResS, int iResE)
	{	int iDel = 0;
		int i = iResS + 1;
		// i is not advanced, because later parts shift down into it; iResE is lowered to match.
		while(i < iResE) 
		{	GraphPathPart Res = getPart(i);
			if(Res.iC > 0)
			{	CalcGraphNode Node = Res.getNode();
				int j = i;
				GraphPathPart ResE;
				do
				{	j--;
					ResE = getPart(j);
				}while(ResE.getNode() != Node);
				GraphPathPart ResEE = (j - 1 >= 0 ? getPart(j - 1) : null);
				if(ResEE != null && ResEE.getNode() == Node)
				{	remove(j);
					i--;
					iResE--;
					iDel++;
				}else
				{	ResE.iC = 0;
				}
			}else if(Res.iC < 0)
			{	CalcGraphNode Node = Res.getNode();
				int j = i;
				GraphPathPart ResP;
				do
				{	j++;
					ResP = getPart(j);
				}while(ResP.getNode() != Node);
				GraphPathPart ResPP = (j + 1 < size() ? getPart(j + 1) : null);
				if(ResPP != null && ResPP.getNode() == Node)
				{	remove(j);
					iDel++;
				}else
				{	ResP.iC = 0;
				}
			}
			remove(i);
			iDel++;
			iResE--;
		}
		return iDel;
	}
	/**
	 * Widens outward from iRes while the parts at equal distance on each side hold the same node,
	 * marking the earlier -1 and the later 1. Returns one more than the number of pairs marked:
	 * for nodes A B C B A with iRes=2, it marks B/B and A/A and returns 3.
	 */
	int controlPath(int iRes)
	{	int iControl = 0;
		while(true)
		{	iControl++;
			GraphPathPart ResE = (iRes - iControl >= 0 ? getPart(iRes - iControl) : null);
			GraphPathPart ResP = (iRes + iControl < size() ? getPart(iRes + iControl) : null);
			if(ResE != null && ResP != null && ResE.getNode() == ResP.getNode())
			{	ResE.iC = -1;
				ResP.iC = 1;
			}else
			{	break;
			}
		}
		return iControl;
	}
	/**
	 * Moves the run of parts between iResS and iResE across a matching occurrence of its first
	 * node and returns how many parts were moved.
	 */
	int shiftPath(int iResS, int iResE)
	{	int iNewRes = 0;
		GraphPathPart NewRes = null;
		GraphPathPart Res = null;
		int iShift = 0;
		if(iResS < iResE)
		{	for(int i = iResS; i <= iResE; iShift++)
			{	NewRes = getPart(i);
				if(iShift == 0)							// first tochka
				{	iNewRes = iResS;
					// Scans back for the nearest earlier part with the same node marked -1; the
					// run is inserted at that index, ahead of it, and its edge moves to the first
					// moved part.
					while(--iNewRes >= 0) 
					{	Res = getPart(iNewRes);
						if(Res.getNode() == NewRes.getNode() && Res.iC < 0)
						{	break;
						}
					}
					NewRes.setEdge(Res.getEdge());
					Res.setEdge(null);
				}
				// Removing at i and inserting at the lower index iNewRes leaves the next run part
				// at i+1, hence i++.
				remove(i);
				add(iNewRes, NewRes);
				i++; 
				iNewRes++;
			}
			return iShift;
		}else if(iResS > iResE)
		{	for(int i = iResE; i <= iResS; i++, iNewRes++, iShift++)
			{	NewRes = getPart(i);
				if(iShift == 0)								// first tochka
				{	iNewRes = iResS;
					// Scans forward from iResS+1 for the first part of the same node marked 1; the
					// part right after iResS inherits the moved part's edge, which the moved part
					// then drops.
					while(true) 
					{	Res = getPart(++iNewRes);
						if(iNewRes == iResS + 1)
						{	Res.setEdge(NewRes.getEdge());
						}
						if(Res.getNode() == NewRes.getNode() && Res.iC > 0)
						{	break;
						}
					}
					NewRes.setEdge(null);
					iNewRes++;
				}
				add(iNewRes, NewRes);
				remove(i);
			}
			return iShift;
		}else
			return iShift;
	}
	public void logResult()
	{	StringBuffer aLog = new StringBuffer();
		for (int i = 0; i < size(); i++)
		{	if (i > 0)
			{	aLog.append(" - ");
			}
			GraphPathPart Res = getPart(i);
			aLog.append(Res.getNodeID());
		}
		Log.info(aLog.toString());
	}
	/**
	 * set part times in Path 
	 * set edges-, nodes- bPath in True
	 * @return time
	 */
	public int setEdges()
    {	int iTime = 0;
    	GraphPathPart Res = null;
		Graph.zeroPath();
    	for(int i = 0; i < size(); i++)
		{   Res = getPart(i);
			// Each part gets the sum of the edge times before it; edge times 5 and 7 give parts
			// the times 0, 5 and 12.
			Res.iTime = iTime;
			Res.getNode().bPath = true;
			if(Res.getEdge() != null)
			{	Res.getEdge().bPath = true;
				iTime += Res.getEdge().iTime;
			}
		}
    	// The last part is reassigned the full total, which changes its value only if it carries
    	// an edge.
    	if(Res != null)
    	{	Res.iTime = iTime;
    	}
    	return iTime;
    }
	/**
	 * Find Chooses of GraphPath
	 * @return ArrayList[0..n] of nodes
	 */
	public ArrayList<CalcGraphNode> getChooses()
	{	ArrayList<CalcGraphNode> Chooses = new ArrayList<CalcGraphNode>();
		for(int i = 0; i < size(); i++)
    	{	GraphPathPart Res = getPart(i);
    		if(Res.getNode().isChoose())
    		{	Chooses.add(Res.getNode());
    			Res.getNode().setEnd(0);
    		}
    	}
    	// With two or more choose nodes whose first and last differ, the first node is appended to
    	// close a round trip: A B C becomes A B C A, while A B A stays as is.
    	int n = Chooses.size() - 1;
    	if(n > 0 && Chooses.get(0) != Chooses.get(n))
    	{	Chooses.add(Chooses.get(0));
    	}
    	return Chooses;
	}
	/**
	 * Set Path by ArrayList
	 * calc Time for  Path 
	 * set edges-, nodes- bPath in True
	 * @return time
	 */
	public int setPath(ArrayList<CalcGraphNode> Chooses)
	{	int nEnd = 0;
    	Graph.zeroPath();
    	Graph.zeroChoose();
    	CalcGraphNode NodeS = null;
    	for(int i = 0; i < Chooses.size(); i++)
    	{	CalcGraphNode NodeE = Chooses.get(i);
    		// Choose nodes are numbered 1..n in list order while the legs are built, and each
    		// leg's start node is reset to 0 after its leg.
    		NodeE.setEnd(++nEnd);
    		if(NodeS == null)
    		{	add(NodeE, null);
    		}else
    		{	Graph.findTreeNew(NodeS, null, true);
    			// Each leg after the first is added by passing this path and the two node IDs to
    			// Graph.addPath.
    			Graph.addPath(this, NodeS.getID(), NodeE.getID(), true);
    			NodeS.setEnd(0);
    		}
			NodeS = NodeE;
    	}
    	
    	// Renumbered in reverse, so the last choose node gets 1 and the first gets n.
    	nEnd = 0;
    	for(int i = Chooses.size(); --i >= 0;)
    	{	CalcGraphNode Node = Chooses.get(i);
			Node.setEnd(++nEnd);
    	} 	
    	logResult();
    	
    	int iTime = 0;
    	GraphPathPart Res = null;
    	for(int i = 0; i < size(); i++)
		{   Res = getPart(i);
			Res.iTime = iTime;
			// Unlike setEdges, this also adds each node's getOptValue after stamping its part, so
			// a part's time excludes its own node value.
			iTime += Res.getNode().getOptValue();
			Res.getNode().bPath = true;
			if(Res.getEdge() != null)
			{	Res.getEdge().bPath = true;
				iTime += Res.getEdge().iTime;
			}
		}
    	if(Res != null)
    	{	Res.iTime = iTime;
    	}
    	return iTime;
	}
	/**
	 * Removes parts from the end; the sums and the graph reference are left unchanged.
	 */
	public void  removeAll()
	{	for(int i = size(); --i >= 0;)
		{	remove(i);
		}
	}
	/**
	 * Needs at least one part, since the first and last parts are read without a size check; start
	 * and end elements are written only when those parts hold a node.
	 */
	public void setXML(DOMData aDoc, Node aRoot)
	{	aDoc.addChildNode(aRoot, "sum_time", getSumTime());
		aDoc.addChildNode(aRoot, "sum_time_h", GlobalDate.getTimeHM(getSumTime()));
		aDoc.addChildNode(aRoot, "sum_length", getSumLength());
		aDoc.addChildNode(aRoot, "sum_length_km", GlobalFunc.getLengthKM(getSumLength()));
		
		GraphPathPart Res = getPart(0);
		CalcGraphNode aNode = Res.getNode();
		if(aNode != null)
		{	Node aStart = aDoc.createChildNode(aRoot, "start");
			aDoc.addChildNode(aStart, "coord", GlobalGIS.toString(aNode.getCoord()));
			aDoc.addChildNode(aStart, "name", aNode.getShortName());
		}
		Res = getPart(size() - 1);
		aNode = Res.getNode();
		if(aNode != null)
		{	Node aEnd = aDoc.createChildNode(aRoot, "end");
			aDoc.addChildNode(aEnd, "coord", GlobalGIS.toString(aNode.getCoord()));
			aDoc.addChildNode(aEnd, "name", aNode.getShortName());
		}
	}	
	/**
	 * Picks variant iVariant only when the end node's CalcBest is a CalcBestVariants; otherwise
	 * nothing is added.
	 */
	public void createPath(int iNodeS, CalcGraphNode NodeE, boolean bLast, int iVariant)
	{	CalcBest aOpt = (NodeE != null ? NodeE.getOpt() : null);
		if(aOpt != null && aOpt instanceof CalcBestVariants)
		{	aOpt = ((CalcBestVariants)aOpt).getVariant(iVariant);
			if(aOpt != null)
			{	createPath(iNodeS, NodeE, aOpt, bLast);
			}
		}
	}
	public void createPath(int iNodeS, CalcGraphNode NodeE, boolean bLast)
	{	CalcBest aOpt = (NodeE != null ? NodeE.getOpt() : null);
		if(aOpt != null)
		{	createPath(iNodeS, NodeE, aOpt, bLast);
		}
	}
	/**
	 * Walks the CalcBest chain back from NodeE, prepending the far endpoint of each edge, so the
	 * list runs from start to NodeE. It stops at a null edge, at the end of the chain, or after
	 * adding the node with ID iNodeS. Parts are added to what the list already holds, while the
	 * sums restart at 0.
	 */
	public void createPath(int iNodeS, CalcGraphNode NodeE, CalcBest aOpt, boolean bLast)
	{	iSumTime = 0;
		iSumLength = 0;
		CalcGraphEdge aEdge; 
		add(NodeE, null);
		while(aOpt != null)
		{	aEdge = aOpt.getEdge();
			if(aEdge == null)
			{	break;
			}
			aEdge.bPath = true;
			iSumLength +=  aEdge.iLength;
			iSumTime += aEdge.iTime;
			CalcGraphNode NodeS =  aEdge.getSource();
			// Takes the edge endpoint other than the current node: edge 3->7 reached at node 7
			// yields 3, and reached at node 3 yields 7.
			if(NodeS.equals(NodeE))
			{	NodeS = aEdge.getEnd();
			}else
			{	NodeS = aEdge.getSource();	
			}
			add(0, NodeS, aEdge);
			NodeS.bPath = true;
			if(Log.isDebug(99))
			{	Log.info("node " + NodeS.getID() + " " + iSumTime + " " + iSumLength + " " + aEdge.getSourceID() + "->" + aEdge.getEndID());
			}
			if(NodeS.getID() == iNodeS)
			{	aOpt = null;	
			}else
			{	aOpt = aOpt.getPrevBest();
			}
			NodeE = NodeS;
		}
		if (Log.isDebug(95))
		{	Log.info(" sum time=" + iSumTime + " length=" + iSumLength);
			if(Log.isDebug(99))
			{	logResult();
			}
		}
	}	
	/**
	 * MapGr must be a MapGraphicSVG. Every part with an edge is drawn as a polyline; part 0, if it
	 * has an edge, also gets a start marker turned along its first segment. The last part's node
	 * gets an end marker.
	 */
	public void draw(MapGraphic MapGr)
	{   MapGraphicSVG aMapGrSVG = (MapGraphicSVG)MapGr;
		for (int i = 0; i < size(); i++)
		{	GraphPathPart Res = getPart(i);
			CalcGraphEdge aEdge = Res.getEdge();
			if (aEdge != null)
			{	if (i == 0)
				{	CalcGraphNode aNode = Res.getNode();
					boolean bRotate = Res.isRotate();
					Point2D[] aPs = aEdge.getPath();
					Point2D aStartPoint = aPs[0];
					double dRotate;
					int n = aPs.length - 1;
					if(n > 0)
					{	if(bRotate)
						{	aStartPoint = aPs[n];
							// The y difference is taken start minus next. After adding PI/2, a
							// next point due east (dx > 0, dy = 0) gives PI/2, i.e. 90 degrees.
							dRotate = Math.atan2(aStartPoint.getY() - aPs[n - 1].getY(), aPs[n - 1].getX() - aStartPoint.getX());
						}else
						{	dRotate =  Math.atan2(aStartPoint.getY() - aPs[1].getY(), aPs[1].getX() - aStartPoint.getX());
						}
						dRotate += Math.PI / 2;
						aMapGrSVG.drawPoint("StartPoint", null, MapGr.getCoord(aStartPoint), aNode.getShortName(), dRotate);
						if(Log.isDebug(98))
						{	Log.info("Draw Rotate=" + (dRotate * 180 / Math.PI));
						}
					}else
					{	aMapGrSVG.drawPoint("StartPoint", null, MapGr.getCoord(aStartPoint), aNode.getShortName());
					}
				}
				aMapGrSVG.drawPolyline("Path", null, null, MapGr.getCoords(aEdge.getFullPath()));
			}
		}
		GraphPathPart Res = getPart(size() - 1);
		CalcGraphNode aNode = Res.getNode();
		if (aNode != null)
		{	aMapGrSVG.drawPoint("EndPoint", null, MapGr.getCoord(aNode.getCoord()), aNode.getShortName());
		}
	}
	/**
	 * Union of the draw rectangles of the edges that have one, or null when none does.
	 */
	public Rectangle2D getDrawRect()
    {	double dXmin = 0;
    	double dXmax = 0;
    	double dYmin = 0;
    	double dYmax = 0;
    	boolean bFound = false;
	    int i = size();
	    while(--i >= 0)
	    {   GraphPathPart Res = getPart(i);
	    	CalcGraphEdge aEdge = Res.getEdge();
	        if (aEdge != null)
            {	Rectangle2D aRect = aEdge.getDrawRect();
	        	if(aRect != null)
	        	{	if(bFound)
	        		{	if(aRect.getMinX() < dXmin)
		        		{	dXmin = aRect.getMinX();
		        		}
		        		if(aRect.getMaxX() > dXmax)
		        		{	dXmax = aRect.getMaxX();
		        		}
		        		if(aRect.getMinY() < dYmin)
		        		{	dYmin = aRect.getMinY();
		        		}
		        		if(aRect.getMaxY() > dYmax)
		        		{	dYmax = aRect.getMaxY();
		        		}
	        		}else
	        		{	bFound = true;
		        		dXmin = aRect.getMinX();
		        		dXmax = aRect.getMaxX();
		        		dYmin = aRect.getMinY();
		        		dYmax = aRect.getMaxY();
	        		}
	        	}
            }
	    }
    	return (bFound ? new Rectangle2D.Double(dXmin, dYmin, dXmax - dXmin, dYmax - dYmin) : null);
    }	
	/**
	 * Reverses the route in place, swapping nodes pairwise from both ends and shifting edges so
	 * each still links a part to the next. Example: A(AB) B(BC) C(-) becomes C(BC) B(AB) A(-); the
	 * middle part of an odd-length list swaps with itself.
	 */
	public void swapPath()
	{	GraphPathPart aResS = null;
		CalcGraphEdge aEdgeS = null;
		int iE = size();
		int nE = iE / 2;
		for(int iS = 0; --iE >= nE;)
		{	GraphPathPart aResE = getPart(iE);
			if(aResS != null)
			{	aResS.setEdge(aResE.getEdge());
			}
			aResE.setEdge(aEdgeS);
			CalcGraphNode aNodeE = aResE.getNode();  
			aResS = getPart(iS++);
			aEdgeS = aResS.getEdge();  
			aResE.setNode(aResS.getNode());
			aResS.setNode(aNodeE);  
		}
		if(Log.isDebug(96))
		{	logResult();
		}	
	}
}
