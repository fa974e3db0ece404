/*
 * One step of a GraphPath: a node plus the edge from it to the next part's node, with a pairing
 * mark iC and a time iTime that GraphPath reads and writes directly.
 */
package ee.or.dorlaria;

public class GraphPathPart
{	private CalcGraphNode Node = null;
	private CalcGraphEdge Edge = null;
	public int iC = 0;
	public int iTime = 0;
	
	public int getTime(){	return iTime;}
	/**
	 * Read 0 when the part has no edge, as on the last part of a route.
	 */
	public int getEdgeTime(){	return ( Edge != null ? Edge.iTime : 0);}
	public int getLength(){	return ( Edge != null ? Edge.iLength : 0);}
	
	public GraphPathPart(CalcGraphNode Node, CalcGraphEdge Edge)
	{	this.Node = Node;
		this.Edge = Edge;
	}
	public CalcGraphEdge getEdge()
	{	return Edge;
	}
	public void setEdge(CalcGraphEdge edge)
	{	Edge = edge;
	}
	public CalcGraphNode getNode()
	{	return Node;
	}
	public int getNodeID()
	{	return (Node != null ? Node.getID() : 0);
	}
	public int getSourceID()
	{	return (Edge != null ? Edge.getSourceID() : 0);
	}
	public int getEndID()
	{	return (Edge != null ? Edge.getEndID() : 0);
	}
	public void setNode(CalcGraphNode node)
	{	Node = node;
	}
	/**
	 * True when the node is the edge's end, so the edge is travelled end to source.
	 */
	public boolean isRotate()
	{	if(Edge != null && Node != null)
		{	return Edge.getEnd().equals(Node); 
		}else
		{	return false;
		}
	}
}
