/*
 * Wraps an optional GraphNode and holds the working state of one node during a graph calculation.
 * Identity, name, coordinates, drawing and XML are passed to the wrapped node, with fallbacks such
 * as 0, null or -1.0 when there is none. The per-run state is the current best CalcBest, the iEnd
 * selection mark and the bPath flag, next to the list of incident CalcGraphEdges. setOptToEdge
 * copies the stored best onto each incident edge. zero clears all of this state, while zeroCalc
 * keeps a best that is a start.
 */
package ee.or.dorlaria;

import ee.or.selnevio.GISSight;
import ee.or.selnevio.MapGraphic;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.Log;
import ee.or.is.OptionElement;
import ee.or.is.Sight;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Vrgu / sõlme optimaalsete parameetrite hoidja
*/

public class CalcGraphNode	implements OptionElement
	{
	private CalcBest aCalcBest=null;
	public CalcBest getOpt()
		{
		return aCalcBest;
		}		
	public boolean hasOpt()
		{
		if(aCalcBest!=null)
			{
			return true;
			}
		return false;
		}		
	public void setOpt(CalcBest aNewOpt)
		{
		aCalcBest=aNewOpt;
		}		
	/**
	 * When nothing is stored, the new value is taken and true is returned only if it is non-null.
	 * Otherwise a non-null new value replaces the stored one only when its setOpt against the
	 * stored value returns true. A null new value changes nothing and returns false.
	 */
	public boolean setOpt(CalcBest aNewOpt,CalcGraph aGraph)
		{
		boolean bRet=false;
		if(aCalcBest==null)
			{
			aCalcBest=aNewOpt;
			bRet=(aNewOpt!=null);
			}
		else if(aNewOpt!=null)
			{
			bRet=aNewOpt.setOpt(aCalcBest,aGraph);
			if(bRet)
				{
				aCalcBest=aNewOpt;
				}
			}
		return bRet;
		}		
	public void setOpt(int iOpt,CalcGraph aGraph)
		{
		// The best comes from the graph and is then pushed to the edges, so the node and its edges
		// share one object.
		aCalcBest=aGraph.createOpt(iOpt);
		setOptToEdge();
		}	
	public void setOptToEdge()
		{
		int i=getEdgesSize(); 
		while(--i>=0)
			{
			CalcGraphEdge Edge=Edges.get(i);
			if(Edge!=null)
				{
				// The node is compared with the edge's source by equals. If they match, the best
				// is set on the source side; any other edge gets it on the end side.
				if(Edge.getSource().equals(this))
					{
					Edge.setCalcBestS(aCalcBest);
					}
				else
					{
					Edge.setCalcBestE(aCalcBest);
					}
				}
			}
		}
	public boolean isBetter(CalcBest aNewOpt,CalcGraph aGraph)
		{
		// Replacement is allowed when nothing is stored, or when the stored best is not a start
		// and its isBetter against the new option is true. A stored start is never reported as
		// replaceable.
		if(aCalcBest==null || 
			!aCalcBest.isStart() && aCalcBest.isBetter(aNewOpt,aGraph)
			)
			{
			return true;
			}
		return false;
		}
	public void setCalcBest(CalcBest aCalcBest)	
		{
		this.aCalcBest=aCalcBest;
		}
	public int getOptValue()
		{
		return(aCalcBest!=null?aCalcBest.getOpt():-1);
		}
	public CalcBest getOpt(
		CalcGraphEdge aEdge,
		CalcGraph aGraph,
		boolean bEdge)
		{
		// This delegates only when the stored best has no edge attached; otherwise it returns
		// null.
		return(aCalcBest!=null && aCalcBest.getEdge()==null?
			aCalcBest.getOpt(aEdge,aGraph,bEdge):
			null
			);
		}		
	// otsitud
	private int iEnd=0;
	public int getEnd()
		{
		return iEnd;
		}
	public void setEnd(int iEnd)
		{
		this.iEnd=iEnd;
		}
	public boolean bPath=false;


	// Võrgu ɵre
	private GraphNode Node=null;
	// links to edges
	private ArrayList<CalcGraphEdge> Edges=null;

	public CalcGraphNode()
		{
		}
	public CalcGraphNode(GraphNode Node)
		{
		this.Node=Node;
		}
	public String getShortName()
		{
		return (Node!=null?Node.getShortName():Integer.toString(getID()));
		}
	public void zeroTimes()
		{
		setTimes(0);
		}	
	public void setTimes(int iTime)
		{
		}
	public void zero()
		{
		iEnd=0;
		aCalcBest=null;
		bPath=false;
		zeroTimes();
		}
	public void zeroCalc()
		{
		// A start best survives so the next run stays seeded from it.
		if(aCalcBest!=null && !aCalcBest.isStart())
			{
			aCalcBest=null;
			}
		bPath=false;
		}
	public void FormAddXML(DOMData Doc, Node Par, Sight Sight, HttpServletRequest req)
		{		
		}
	/** XML moodustamine
	*  
	* @param Request päringu objekt
	* @param Sight protsessi objekt
	* @param bEdit kas muutmine
	* @exception ExceptionIS vea korral
	*/
	public DOMData FormXML(GISSight Sight,
		javax.servlet.http.HttpServletRequest Request,
		boolean bEdit)
		throws ExceptionIS
		{
		// Tagasiide
		String sRet=Request.getParameter("ID_RETURN");
		int iRet=0;
		// ID_RETURN is used only in edit mode, and parseInt throws on non-numeric text. The value
		// is kept only if the user has rights for it and it equals 1; for example, "1" with rights
		// gives 1 and "2" gives 0.
		if(sRet!=null && bEdit)
			{
			iRet=Integer.parseInt(sRet);
			if(!Sight.hasUserRights(CalcGraphNode.class,iRet))
				{
				iRet=0;
				}
			else
				{
				if(iRet!=1)
					{
					iRet=0;
					}
				}
			}		
		DOMData Doc=null;
		if(Node!=null)
			{
			// Without a wrapped node the sight's template is used. Either way a "return" element
			// is added under its "data" element.
			Doc=Node.FormXML(Sight,Request,bEdit);
			}
		else
			{
			Doc=Sight.getTemplate();
			}		
		Node Root=Doc.getRootNode();
		Node Data=Doc.findElement((Element)Root,"data");
		Doc.addChildNode(Data,"return",iRet);
		return Doc;
		}
	/** korrektne nimi
	*/
	public String getFullName()
		{
		return (Node!=null?Node.getFullName():"");
		}

	/** Trükitakse välja
	*/
	public void log()
		{
		Log.info(getFullName()+" "+
			iEnd+" "+
			bPath);
		}
	public boolean isChoose()
		{
		if(iEnd>0)
			{
			return true;
			}
		return false;
		}
	public GraphNode getNode()
		{
		return(Node);
		}
	public void draw(MapGraphic MapGr)
		{
		if(Node!=null)
			{
			Node.draw(MapGr);
			}
		}
	public int getID()
		{
		return(Node!=null?Node.getID():0);
		}
	public Point2D getCoord()
		{
		return(Node!=null?Node.getCoord():null);
		}
	public String getName()
		{
		return(Node!=null?Node.getName():null);
		}
	public void insertEdge(CalcGraphEdge Edge)
		{
		if(Edges==null)
			{
			// The list is created on first insert and presized to the wrapped node's edge count
			// when that count is known.
			Edges=(Node!=null && Node.getEdgesSize()>0 ? 
				new ArrayList<CalcGraphEdge>(Node.getEdgesSize()) :
				new ArrayList<CalcGraphEdge>() );
			}
		Edges.add(Edge);
		}	
	public int getRank()
		{
		return getEdgesSize();
		}
	public int getEdgesSize()
		{
		return(Edges!=null?Edges.size():0);
		}
	public CalcGraphEdge getEdge(int i)
		{
		return(Edges!=null?Edges.get(i):null);
		}
	public CalcGraphEdge getEdge(CalcGraphNode Node)
		{
		if(Edges!=null && Node!=null)
			{
			int iE=getEdgesSize();
			while(--iE>=0)
				{
				CalcGraphEdge Edge=getEdge(iE);
				if(Edge!=null)
					{
					// An edge matches if the given node is either its source or its end.
					if(Node.equals(Edge.getSource()) ||
						Node.equals(Edge.getEnd()))
						{
						return Edge;
						}
					}
				}
			}
		if(Node==null)
			{
			Log.info("Ei leitud haru: "+getID()+" - null");
			}
		else
			{
			// When nothing matches, each incident edge's endpoint IDs are logged before returning
			// null.
			Log.info("Ei leitud haru: "+getID()+" - "+Node.getID());
			if(Edges!=null && Node!=null)
				{
				int iE=getEdgesSize();
				while(--iE>=0)
					{
					CalcGraphEdge Edge=getEdge(iE);
					Log.info("    haru: "+Edge.getSourceID()+" - "+Edge.getEndID());
					}
				}
			}					
		return null;
		}
	public double distance(Point2D P)
		{
		return(Node!=null?Node.distance(P):-1.0);
		}
	public String getValue()
		{
		return(Node!=null?Node.getValue():null);
		}
	public int getIntValue()
		{
		return(Node!=null?Node.getID():0);
		}
	public boolean isVisible(GISSight Sight)
		{
		return true;
		}
	public boolean hasRestrictions()
		{
		return(Node!=null?Node.hasRestrictions():false);
		}
	public String getUniqueName()
		{
		return getName();
		}
	public String getTooltip()
		{
		return "ID="+getID();
		}	
	public int iTree=0;
	public int iTime=0;
	public int iLength=0;	
	public boolean isStart()
		{
		if(aCalcBest!=null && aCalcBest.isStart())
			{
			return true;
			}
		return false;
		}
	}
