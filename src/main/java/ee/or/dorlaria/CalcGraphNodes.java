package ee.or.dorlaria;

import ee.or.selnevio.GISSight;
import ee.or.selnevio.MapGraphic;
import ee.or.is.Log;
import ee.or.is.OptionsList;

import java.awt.geom.Point2D;
import java.util.ArrayList;

public class CalcGraphNodes extends ArrayList<CalcGraphNode>
	{
	private static final long serialVersionUID = 1L;
	private GraphNodes Nodes=null;	
	public CalcGraphNodes(GraphNodes Nodes)
		{
		super(Nodes.size()+2);
		this.Nodes=Nodes;
		}
	public CalcGraphNodes(GraphNodes Nodes,int nNodes)
		{
		super(nNodes);		
		this.Nodes=Nodes;
		}	
	public CalcGraphNodes(CalcGraph Gr,GraphNodes Nodes)
		{
		super(Nodes.size()+2);
		this.Nodes=Nodes;
		// Positions follow GraphNodes indices. A missing graph node, or one the graph does not
		// wrap, leaves a null entry so later indices stay aligned for getAt(GraphNode).
		for(int i=0;i<Nodes.size();i++)
			{
			GraphNode aNode=Nodes.getAt(i);
			if(aNode!=null)
				{
				CalcGraphNode aCNode=Gr.createNode(aNode);				
				if(aCNode!=null)
					{
					add(i,aCNode);	
					}
				else
					{
					add(i,null);
					}
				}
			else
				{
				add(i,null);
				}
			}
		}
	/** Liigsete ɵrude eemaldamine
	*/	
	public void reduce()
		{
		// Walks backwards so each removal does not shift indices still to be visited. After
		// removals, positions no longer follow GraphNodes indices.
		int iNode=size();
		while(--iNode>=0)
			{
			CalcGraphNode aNode=getAt(iNode);
			if(aNode==null || aNode.getEdgesSize()==0)
				{
				remove(iNode);
				}
			}		
		trimToSize();
		}
	public CalcGraphNode getByID(int iID)
		{
		int i=size();
		while(--i>=0)
			{
			CalcGraphNode CNode=getAt(i);
			if(CNode!=null && CNode.getID()==iID)
				{
				return CNode;
				}
			}
		return null;			
		}
	public CalcGraphNode getAt(int i)
		{
		// Out-of-range indices, including -1 from a failed lookup, give null instead of throwing.
		try
			{
			return get(i);
			}
		catch(IndexOutOfBoundsException e)
			{		
			return null;
			}
		}	
	/**
	 * Relies on this list keeping the GraphNodes index order.
	 */
	public CalcGraphNode getAt(GraphNode Node)
		{
		int iNode=Nodes.find(Node.getID());
		return getAt(iNode);
		}
	public int getMaxID()
		{
		return Nodes.getMaxID();
		}
	public int insert(CalcGraphNode CNode)
		{
		return -1;
		}	
	public boolean removeByID(int iID)
		{
		return true;
		}
	public void draw(MapGraphic MapGr)
		{
		for(int iNode=0;iNode<size();iNode++)
			{
			CalcGraphNode Node=getAt(iNode);
			if(Node!=null)
				{
				Node.draw(MapGr);
				}
			}
		}	
	public double find(MapGraphic MapGr,double dX,double dY)
		{
		return Nodes.find(MapGr,dX,dY);
		}
	public CalcGraphNode findNearest(CalcGraphNode CNode)
		{
		return findNearest(CNode.getCoord(),CNode.getID());
		}	
	public CalcGraphNode findNearest(Point2D P)
		{
		return findNearest(P,0);
		}
	/**
	 * Skips the node whose ID equals iID (0 for a plain point lookup) and returns at once on an
	 * exact hit.
	 */
	public CalcGraphNode findNearest(Point2D P,int iID)
		{
		CalcGraphNode aNodeC=null;
		double dMLen=0D;
		if(P!=null)
			{
			int iNode=size();
			while(--iNode>=0)
				{
				CalcGraphNode aNode=getAt(iNode);
				if(aNode!=null && aNode.getID()!=iID)
					{
					double dLen=P.distance(aNode.getCoord());
					if(dLen>=0D && (aNodeC==null || dLen<dMLen))
						{
						aNodeC=aNode;
						dMLen=dLen;
						if(dLen<=0D)
							{
							return aNodeC;
							}
						}
					}
				}
			}
		return aNodeC;
		}
	/** Otsitakse lähim kaare sõlm hulgast
	* 
	* @param aEdge kaar
	* @param dMinLen kaare minimaalne pikkus
	* @return lähim sõlm või <code>null</code> korral ei leitud (ka siis, kui kaar on lühem kui dMinLen)
	*/
	public CalcGraphNode findNearest(CalcGraphEdge aEdge,double dMinLen)
		{
		if(aEdge==null)
			{
			return null;
			}
		CalcGraphNode aNodeC=null;
		double dEdgeLen=aEdge.getLength();
		if(dEdgeLen<dMinLen)
			{
			return aNodeC;
			}
		Point2D P=aEdge.getSource().getCoord();
		double dMLen=-1;		
		int iNode=size();
		while(--iNode>=0)
			{
			CalcGraphNode aNode=getAt(iNode);
			if(aNode!=null && 
				!aNode.equals(aEdge.getSource()) && !aNode.equals(aEdge.getEnd()))
				{
				// Nodes farther from the source than the edge is long are skipped before the
				// costlier distance to the edge is computed. The edge's own ends are excluded.
				double dLen=P.distance(aNode.getCoord());
				if(dLen<dEdgeLen)
					{
					dLen=aEdge.distance(aNode.getCoord());
					if(aNodeC==null || dLen<dMLen)
						{
						aNodeC=aNode;
						dMLen=dLen;
						// A node lying on the edge ends the search.
						if(dMLen<=0D)
							{
							dMLen=0D;
							break;
							}
						}
					}
				}
			}
		return aNodeC;
		}

	/** trükitakse
	*/
	public void log()
		{
		for(int i=0;i<size();i++)
			{			
			CalcGraphNode Node=getAt(i);
			if(Node==null)
				{
				Log.info(i+". "+"null");
				}
			else
				{
				Node.log();
				}
			}
		}
		
	/** Higruks hulgast lähima sõlme indeksi otsimine
	* 
	* @param Sight protsess, mille seisukohast tehakse otsing
	* @param P otsitav punkt - koordinaadid võivad võrreldava tasemega 
	*  
	* @return Higruks hulgast lähima sõlme indeks, -1 korral ei leitud
	*/	
	public int findIndex(GISSight Sight,Point2D.Double P)
		{
		// A node without a graph node reports a distance of -1 and is skipped. The result is -1
		// when no visible node qualifies.
		int iNodeC=-1;
		double dMLen=-1;
		int i=size();
		while(--i>=0)
			{
			CalcGraphNode Node=getAt(i);
			if(Node!=null && Node.isVisible(Sight))
				{
				double dLen=Node.distance(P);
				if(dLen>=0D && (iNodeC<0 || dLen<dMLen))
					{
					iNodeC=i;
					dMLen=dLen;
					}
				}
			}
		return iNodeC;
		}		
		
	/** Otsitakse Higruks hulgast sõlm, mis on valitud punktile lähim
	* 
	* @param Sight protsess, mille seisukohast tehakse otsing
	* @param P otsitav punkt - koordinaadid võivad võrreldava tasemega 
	*  
	* @return Higruks hulgast lähim sõlm, <code>null</code> korral ei leitud
	*/	
	public CalcGraphNode find(GISSight Sight,Point2D P)
		{
		CalcGraphNode NodeC=null;
		double dMLen=-1;
		int i=size();
		while(--i>=0)
			{
			CalcGraphNode Node=getAt(i);
			if(Node!=null && Node.isVisible(Sight))
				{
				double dLen=Node.distance(P);
				if(dLen>=0D && (NodeC==null || dLen<dMLen))
					{
					NodeC=Node;
					dMLen=dLen;
					}
				}
			}
		return NodeC;
		}
		
	/** Otsitakse Higruks hulgast sõlmed, mis on valitud punktile lähemal kui dCLen.
	* 
	* @param Sight kontekst, mille seisukohast tehakse otsing
	* @param P otsitav punkt - koordinaadid võivad võrreldava tasemega 
	*  
	* @return Higruks hulgast lähemad sõlmed kuni dCLen, tühi hulk, kui ei leitud
	*/	
	public OptionsList findNodes(GISSight Sight,Point2D P,double dCLen)
		{
		OptionsList Os=new OptionsList();
		for(int i=0;i<size();i++)
			{
			CalcGraphNode Node=getAt(i);
			if(Node!=null && Node.isVisible(Sight))
				{
				double dLen=Node.distance(P);
				// The bound is strict, so a node at exactly dCLen is left out.
				if(dLen>=0D && dLen<dCLen)
					{
					Os.insert(Node);
					}
				}
			}
		return Os;
		}	
	public OptionsList findAllNodes(Point2D P,double dCLen)
		{
		OptionsList Os=new OptionsList();
		for(int i=0;i<size();i++)
			{
			CalcGraphNode Node=getAt(i);
			if(Node!=null)
				{
				double dLen=Node.distance(P);
				if(dLen>=0D && dLen<dCLen)
					{
					Os.insert(Node);
					}
				}
			}
		return Os;
		}			
	public OptionsList getCalcNodes(OptionsList aNodes)
		{
		if(aNodes==null)
			{
			return null;
			}
		OptionsList aCNodes=new OptionsList();
		for(int i=0;i<aNodes.size();i++)
			{
			// A graph node that is not found maps to null, and that null is passed to insert.
			CalcGraphNode aCNode=getAt((GraphNode)aNodes.get(i));
			aCNodes.insert(aCNode);
			} 	
		return aCNodes;
		}
	public int getNodeIndex(CalcGraphNode aNode)
		{
		int iNode=size();
		while(--iNode>=0)
			{
			if(getAt(iNode)!=null && getAt(iNode).equals(aNode))
				{
				return iNode;
				}
			}
		return -1;
		}		
		
	} // end of class CalcGraphNodes
