/*
 * Computes least-time or least-length paths over a Graph by wrapping its nodes and edges in
 * CalcGraphNode and CalcGraphEdge collections built by create(). Callers place start and end
 * points, which setStartEnd snaps to the nearest node, to a node inserted into the nearest edge,
 * or to a new node joined by a straight edge; starts get an opt value, ends get a positive end
 * number. A search (findTreeNew, FindSubtree or calcDijkstra) then spreads opt values across nodes
 * and edges, bounded through maxTimes and maxTime. The results are traced back into GraphPath or
 * GraphTrack lists, node-ID lists, drawings and XML. The counters nStart, nEnd and nVariants, the
 * direction flag bStartEnd and the criterion iCrit are shared by all these steps, and zero()
 * clears a run and removes the nodes and edges added for its points.
 */
package ee.or.dorlaria;

import ee.or.selnevio.GISSight;
import ee.or.selnevio.MapGraphic;
import ee.or.selnevio.MapGraphicSVG;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalDate;
import ee.or.is.GlobalFunc;
import ee.or.is.GlobalGIS;
import ee.or.is.ISServlet;
import ee.or.is.Log;
import ee.or.is.OptionsList;
import ee.or.is.Sight;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

public class CalcGraph {

	/**
	 * Source of IDs for nodes added by setStartEnd and createNodeToEdge. It is pre-decremented, so
	 * those nodes get -1, -2 and so on; zero() uses a negative ID to remove them and resets the
	 * counter to 0.
	 */
	private int iNewNodeID=0;

	/**
	 * Number of start variants carried per node. At 0, createOpt gives a plain CalcBest; any
	 * positive count gives a CalcBestVariants. zeroCalc sets it to nStart when there is more than
	 * one start, so three starts give three variants and one start gives none.
	 */
	private int nVariants=0;
	
	public int getVariants() {
		return nVariants;
	}

	public void setVariants(int nVariants) {
		this.nVariants=nVariants;
	}

	public void incVariants() {
		// Rebuilds the opt of every start node with createOpt, keeping its current value, so the
		// opt type follows the new count; going from 0 to 1 switches start nodes from CalcBest to
		// CalcBestVariants.
		this.nVariants++;
		for (int i=Nodes.size();--i>=0;) {
			CalcGraphNode aNode= Nodes.getAt(i);
			if (aNode!=null && aNode.getOpt()!=null) {
				if (aNode.getOpt().isStart())
					aNode.setOpt(createOpt(aNode.getOptValue()));
			}
		}
	}

	/**
	 * Best value reached per end, or per start-end pair when findTreeNew or calcDijkstra allocates
	 * nStart*nEnd slots. The bound maxTime or iMaxMax is taken from it only once no slot is unset.
	 * It is null when a single pair needs no table.
	 */
	private int []maxTimes=null;
	/**
	 * Count of end nodes. Ends are numbered 1..nEnd through setEnd, and that number selects the
	 * end's slots in maxTimes.
	 */
	private int nEnd=0;

	public int getEndNum(){
		return nEnd;
	}

	public void calcEnds(){
		// Recounts from the node marks, for example after ends were set or cleared directly on
		// nodes.
		this.nEnd=0;
		for (int i=Nodes.size();--i>=0;) {
			CalcGraphNode Node= Nodes.getAt(i);
			if (Node!=null && Node.isChoose()) this.nEnd++;
		}
	}

	public boolean setEnd(Point2D aP) {
		// setStartEnd may insert a node. An end that is already marked is not renumbered, so the
		// same point given twice counts once and false is returned.
		CalcGraphNode aNode=setStartEnd(aP);
		if (!aNode.isChoose()) {
			aNode.setEnd(++this.nEnd);
			return true;
		}
		return false;
  }

  private int nStart=0;

	public int getStartNum(){
		return nStart;
	}

	public void calcStarts(){
		// Counts every node that carries an opt, which after a search can include nodes that are
		// not starts.
		this.nStart=0;
		for (int i=Nodes.size();--i>=0;) {
			CalcGraphNode Node= Nodes.getAt(i);
			if (Node!=null && Node.getOpt()!=null) this.nStart++;
		}
	}
	
  public CalcGraphNode setStart(Point2D aP, int iOpt) {
		// The point is snapped the same way as an end point. A node that already has an opt keeps
		// it, but nStart still rises, so each call takes the next variant index.
		CalcGraphNode aNode=setStartEnd(aP);
		if (aNode.getOpt()==null) aNode.setOpt(iOpt, this);
		// With variants, the start is recorded under index nStart inside its CalcBestVariants and
		// pushed onto the node's edges. The cast requires the node's opt to be a CalcBestVariants
		// whenever nVariants is positive.
		if (this.nVariants>0) {
			((CalcBestVariants) aNode.getOpt()).setOpt(iOpt, this.nStart);
			aNode.setOptToEdge();
			Log.info(aNode.getID() + " start opt =" + aNode.getOpt().toString());
		}
		this.nStart++;
		return aNode;
  }

  /**
   * Totals of the edges walked by the last signPathNew or getPath trace; each trace resets them to
   * 0 first.
   */
  public int iSumLength=0;
  public int iSumTime=0;

  public int getSumLength() {
		return this.iSumLength;
  }

  public int getSumTime() {
		return this.iSumTime;
  }

	/**
	 * Optimisation criterion: 0 uses edge time, and any other value uses edge length (see both
	 * getOpt overloads).
	 */
	private int iCrit=0;

	public int getCrit() {
		return this.iCrit;
	}

	public void setCrit(int crit) {
		this.iCrit = crit;
  }

	private boolean bStartEnd=true;		// true = from start to end; false - from end to start

	public boolean isStartEnd() {
		return this.bStartEnd;
	}

	public void setStartEnd(boolean bStartEnd){
		this.bStartEnd=bStartEnd;
	}

	public void swapStartEnd(){
		// Start nodes become ends numbered 1, 2 and so on in descending index order, and lose
		// their opt. Former ends get a fresh start opt of 0 via createOpt and have their end mark
		// cleared; any other opt is dropped. Example: start A and ends B and C give end A=1 and
		// starts B and C, with nStart 2. Stored points and names stay as they are.
		this.bStartEnd=!this.bStartEnd;
		this.nEnd=0;
		this.nStart=0;
  	CalcGraphNode aNode;
		CalcGraphNodes Nodes0=this.Nodes;
  	int i=Nodes0.size();
  	while (--i >=0) {
  		aNode=Nodes0.getAt(i);
  		if (aNode!=null){
				if (aNode.getOpt()!=null && aNode.getOpt().isStart()) {
					this.nEnd++;
					aNode.setEnd(this.nEnd);
					aNode.setOpt(null);
				}
				else if (aNode.isChoose()) {
					aNode.setEnd(0);
					aNode.setOpt(createOpt(0));
					this.nStart++;
				}
				else aNode.setOpt(null);
			}
  	}
	}

	public void setEndStart() {
		// Converts nodes exactly as swapStartEnd does, but leaves bStartEnd unchanged and also
		// exchanges the stored start and end points and their names.
		this.nEnd=0;
		this.nStart=0;
  	CalcGraphNode aNode;
		CalcGraphNodes Nodes0=this.Nodes;
  	int i=Nodes0.size();
  	while (--i >=0) {
  		aNode=Nodes0.getAt(i);
  		if (aNode!=null){
				if (aNode.getOpt()!=null && aNode.getOpt().isStart()) {
					this.nEnd++;
					aNode.setEnd(this.nEnd);
					aNode.setOpt(null);
				}
				else if (aNode.isChoose()) {
					aNode.setEnd(0);
					aNode.setOpt(createOpt(0));
					this.nStart++;
				}
				else aNode.setOpt(null);
			}
		}
		Point2D [] aPoints = this.aStartPoints;
		this.aStartPoints=this.aEndPoints;
		this.aEndPoints=aPoints;
		String sName = this.sStartName;
		this.sStartName=this.sEndName;
		this.sEndName=sName;
	}

	public int getOpt(int iTime, int iLength) {
		return (this.iCrit == 0)? iTime : iLength;
	}

  public CalcBest getOpt(CalcGraphNode aNode, CalcGraphEdge aEdge) {
  	return aNode.getOpt(aEdge, this, false);
  }

//	get Edge Opt with Begin Opt
  public int getOpt(int iOpt, CalcGraphEdge Edge) {
		// Adds the edge cost for the current criterion. A zero or negative cost counts as 1, so
		// each edge raises the value by at least one; for example, value 40 over an edge with
		// iTime 0 gives 41.
		int iAddOpt= (this.iCrit == 0)? Edge.iTime : Edge.iLength;
		return iOpt+ ((iAddOpt > 0) ? iAddOpt : 1);
	}

	public boolean isMinimize() {
		return true;
	}

  private Graph Gr=null;

  public Graph getGraph() {
		return this.Gr;
  }

  private CalcGraphNodes Nodes=null;

  public CalcGraphNodes getNodes() {
  	return this.Nodes;
  }

  public int getNodesSize() {
  	return this.Nodes.size();
  }

	public CalcGraphNode getNodeAt(int i) {
		return this.Nodes.getAt(i);
	}

  public CalcGraphNode getNodeByID(int iID) {
  	return this.Nodes.getByID(iID);
  }

  private CalcGraphEdges Edges=null;

  public CalcGraphEdges getEdges() {
  	return this.Edges;
  }

  public int getEdgesSize() {
  	return this.Edges.size();
  }

	public CalcGraphEdge getEdgeAt(int i) {
		return this.Edges.getAt(i);
	}

  public CalcGraphEdge getEdge(int iSourceID, int iEndID){
    return this.Edges.getEdge(iSourceID, iEndID);
  }

  public CalcGraphEdge getEdge(CalcGraphNode Source, CalcGraphNode End){
    return this.Edges.getEdge(Source.getID(), End.getID());
  }

  private Point2D [] aStartPoints=null;

  public Point2D [] getStartPoints() {
		return this.aStartPoints;
  }

	public void setStartPoint(Point2D aStartPoint) {
		// The array is created lazily with 10 slots. The point goes into the first free slot and
		// is snapped as a start of value 0; once all 10 slots are used, further points are
		// ignored.
		if (this.aStartPoints==null) this.aStartPoints = new Point2D[10];
		for (int i = 0; i < this.aStartPoints.length; i++) {
			if (this.aStartPoints[i]==null){
				this.aStartPoints[i]=aStartPoint;
   			setStart(aStartPoint, 0);
				break;
			}
		}
	}

  public boolean setStartPoints(ArrayList<Point2D> aPoints) {
		// Null input returns false before anything changes.
		if (aPoints==null) return false;
		// nVariants must be set before setStart, because createOpt reads it when the first opt of
		// each start node is created.
		this.nVariants=aPoints.size();
		if (this.nVariants==1) this.nVariants=0;	// a single start needs no variants
		this.aStartPoints = new Point2D[aPoints.size()];
		// Starting from 0 lets setStart give the points variant indexes 0, 1 and so on, in list
		// order.
		this.nStart=0;
		for (int i = 0; i < aPoints.size(); i++) {
			this.aStartPoints[i]=aPoints.get(i);
			CalcGraphNode aNode=setStart(aPoints.get(i), 0);
			// Returning here leaves the later points unset, with nStart counting the points placed
			// so far, the failing one included.
			if (aNode.isChoose())	{		// start point lies on an end node
				return false;
			}
		}
		// An empty list leaves nStart at 0 and returns false.
		this.nStart=aPoints.size();
		return (this.nStart>0) ? true : false;
  }

  private Point2D [] aEndPoints=null;

  public Point2D [] getEndPoints() {
		return this.aEndPoints;
  }

	public void setEndPoint(Point2D aEndPoint) {
		// Same scheme as setStartPoint but with 100 slots. A point whose node is already an end is
		// stored but not counted again.
		if (this.aEndPoints==null) this.aEndPoints = new Point2D[100];
		for (int i = 0; i < this.aEndPoints.length; i++) {
			if (this.aEndPoints[i]==null){
				this.aEndPoints[i]=aEndPoint;
   			setEnd(aEndPoint);
				break;
			}
		}
	}

  public boolean setEndPoints(ArrayList<Point2D> aPoints) {
		// nEnd is cleared even when the list is null. Returns true when at least one distinct end
		// node was marked.
		this.nEnd=0;
		if (aPoints==null) return false;
		this.aEndPoints = new Point2D[aPoints.size()];
		for (int i = 0; i < aPoints.size(); i++) {
			this.aEndPoints[i]=aPoints.get(i);
  		setEnd(aPoints.get(i));
		}
		return (this.nEnd>0) ? true : false;
  }

  private String sStartName=null;

  private String sEndName=null;

  public String getStartName() {
  		return this.sStartName;
  }

 	public String getEndName() {
  		return this.sEndName;
  }

	public void setStartName(String sStartName) {
  	this.sStartName=sStartName;
  }

	public void setEndName(String sEndName) {
  	this.sEndName=sEndName;
  }

  /**
   * Paths built by createPaths: one per end, plus one per variant. It is null until then, and
   * again after clearPaths or zero.
   */
  private ArrayList<GraphPath> aPaths=null;

  public ArrayList<GraphPath> getPaths() {
  		return this.aPaths;
  }

	public void clearPaths() {
		this.aPaths=null;
  }

  public GraphPath getPath(CalcGraphNode aNodeS) {
		// Returns the path whose first node equals aNodeS, searching from the last path back.
		// Returns null when no paths exist or none matches.
		if (this.aPaths!=null) {
	  		for (int iPath=this.aPaths.size();--iPath>=0;) {
	  			GraphPath aPath=this.aPaths.get(iPath);
	  			CalcGraphNode aNode=aPath.getNode(0);
	  			if (aNode.equals(aNodeS)) return aPath;
	  		}
		}
		return null;
  }

	public GraphPath getPath(int iPath) {
		// Out-of-range indexes and a missing list give null rather than an exception.
		if (iPath>=0 && this.aPaths!=null && iPath<this.aPaths.size()) return this.aPaths.get(iPath);
		return null;
  }

  public GraphPath getPath(){
  	return getPath(0);
	}

	/**
	 * Largest rounded distance, in map units, at which setStartEnd uses the nearest node as it is;
	 * beyond it a node is inserted into an edge or added.
	 */
	private int iMinToNode=1;

	public int getMinToNode() {
		return this.iMinToNode;
	}

	public void setMinToNode(int iMinToNode) {
		this.iMinToNode = iMinToNode;
	}

  public CalcGraph(Graph Gr){
    this.Gr=Gr;
  }

  public void create(){
		// Edges are built after nodes, and reduceNodes runs last because it keeps only nodes whose
		// edge count is positive. Timings are logged cumulatively from the same start time.
		long lSTime = new java.util.Date().getTime();
    this.Nodes = new CalcGraphNodes(this, this.Gr.getNodes());
    if (Log.isDebug(5)){
	    long lETime = new java.util.Date().getTime() - lSTime;
	    Log.info("Nodes Time: " + lETime + "ms ");
	  }
    this.Edges = new CalcGraphEdges(this);
    if (Log.isDebug(5)){
	    long lETime = new java.util.Date().getTime() - lSTime;
	    Log.info("Egdes Time: " + lETime + "ms ");
	  }
	  reduceNodes();
		if (Log.isDebug(5)) {
			long lETime = new java.util.Date().getTime() - lSTime;
			Log.info("Node reduces Time: " + lETime + "ms ");
		}
  }

  public void reduceNodes() {
		// Counting first sizes the new collection exactly. The kept node objects are the same ones
		// the edges refer to.
		int nNodes=0;
		for (int iNode=this.Nodes.size();--iNode >= 0;) {
			CalcGraphNode aNode = this.Nodes.getAt(iNode);
			if (aNode.getEdgesSize() > 0) nNodes++;
		}
		CalcGraphNodes aNewNodes=new CalcGraphNodes(this.Gr.getNodes(), nNodes);
		for (int iNewNode=this.Nodes.size();--iNewNode >= 0;) {
			CalcGraphNode aNode = this.Nodes.getAt(iNewNode);
			if (aNode.getEdgesSize() > 0) aNewNodes.add(aNode);
		}
		this.Nodes=aNewNodes;
  }

	public CalcGraphNode createNode(GraphNode Node){
  	return new CalcGraphNode(Node);
	}

	public CalcGraphEdge createEdge(GraphEdge Edge){
  	return new CalcGraphEdge(Edge);
	}
	
	public CalcBest createOpt(int iOpt) {
		// Gives a plain CalcBest for a single start, and a CalcBestVariants holding one value per
		// start otherwise.
		return (this.nVariants==0) ? new CalcBest(iOpt): new CalcBestVariants(iOpt, this);
	}

  public void draw(MapGraphic MapGr){
  	// The calc-results flag is set for the whole drawing and cleared at the end.
  	MapGr.setCalcResults(true);
    // With start or end points present, edges are drawn in blue on raster graphics, then either
    // the computed paths or the point markers. Without points, edges are drawn, and nodes too at
    // scales where getLength(2) is at most 50.
    if ((this.aStartPoints != null) || (this.aEndPoints!=null)) {
		  if (MapGr.gr!=null) {
				MapGr.gr.setStroke(new BasicStroke(1));
				MapGr.gr.setColor(Color.blue);
  			if (getEdges() != null) getEdges().draw(MapGr, false, false);
			}
			// This branch casts to MapGraphicSVG, so it requires an SVG graphic even when gr is
			// null.
			MapGraphicSVG aMapGrSVG= (MapGraphicSVG)MapGr;
			if (this.aPaths!=null) {
				for (int i = this.aPaths.size(); --i >= 0;) {
					GraphPath aPath = this.aPaths.get(i);
					aPath.draw(aMapGrSVG);
				}
			}
			else {
				if (this.aStartPoints != null) {
					for (int i = 0; i < this.aStartPoints.length; i++) {
						if (this.aStartPoints[i]!=null)	aMapGrSVG.drawPoint("StartPoint", null, MapGr.getCoord(this.aStartPoints[i]), this.sStartName);
					}
				}
				if (this.aEndPoints != null) {
					for (int i = 0; i < this.aEndPoints.length; i++) {
						if (this.aEndPoints[i]!=null) aMapGrSVG.drawPoint("EndPoint", null, MapGr.getCoord(this.aEndPoints[i]), this.sEndName);
					}
				}
			}
    }
    else {
		  if (MapGr.gr!=null) {
				MapGr.gr.setStroke(new BasicStroke(1));
  			if (getEdges() != null) getEdges().draw(MapGr, false, false);
  			if (getNodes() != null && MapGr.getLength(2) <= 50) getNodes().draw(MapGr);
			}
    }
  	MapGr.setCalcResults(false);
  }

	/**
	 * Maps a GraphEdge to its calc edge by source and end IDs.
	 */
	public CalcGraphEdge getEdge(GraphEdge Edge) {
  	return this.Edges.getEdge(Edge.getSourceID(), Edge.getEndID());
	}

  public String getNodeName(int iID) {
		CalcGraphNode aNode=getNodeByID(iID);
		// Null when no node has the ID.
		return (aNode!=null) ? aNode.getName() : null;
	}

  public void zeroCalc() {
			// Clears the search state on every node and edge before a new search.
			for (int i = this.Nodes.size(); --i >= 0;) {
				CalcGraphNode Node = this.Nodes.getAt(i);
				if (Node != null) Node.zeroCalc();
			}
			for (int iEdge = this.Edges.size(); --iEdge >= 0;) {
				CalcGraphEdge Edge = this.Edges.getAt(iEdge);
				if (Edge != null) Edge.zeroCalc();
			}
			// Only a single start with at least one end gets a per-end table here, with all zeros
			// meaning unset; findTreeNew and calcDijkstra may replace it.
			this.maxTimes=null;
			if (this.nStart==1 && this.nEnd>0) {
				this.maxTimes = new int[this.nEnd];
				for (int iTime = this.maxTimes.length; --iTime >= 0;) {
					this.maxTimes[iTime] = 0;
				}
			}
			this.maxTime=0;
			this.bAll=true;
			this.bFindMain=false;
			// Example: nStart 3 gives 3 variants, and nStart 1 gives 0.
			this.nVariants=(this.nStart > 1) ? this.nStart : 0; 
	}

	public void zeroPath() {
		// Clears only the path marks and keeps the computed values.
		for (int i = this.Nodes.size(); --i >= 0;) {
			CalcGraphNode Node = this.Nodes.getAt(i);
			if (Node != null) Node.bPath=false;
		}
		for (int iEdge = this.Edges.size(); --iEdge >= 0;) {
			CalcGraphEdge Edge = this.Edges.getAt(iEdge);
			if (Edge != null) Edge.bPath=false;
		}
	}

  public void zero() {
		// The loops run from the end, so removing an entry by index never shifts one not yet
		// visited.
		this.clearPaths();
		this.aStartPoints=null;
		this.aEndPoints=null;
		for (int i = this.Nodes.size(); --i >= 0;) {
			CalcGraphNode aNode = this.Nodes.getAt(i);
			if (aNode!=null) {
				// Negative IDs mark nodes added by setStartEnd or createNodeToEdge.
				if (aNode.getID()<0) removeNode(i);
				else aNode.zero();
			}
		}
		for (int iEdge = this.Edges.size(); --iEdge >= 0;) {
			CalcGraphEdge aEdge = this.Edges.getAt(iEdge);
			if (aEdge != null) {
					// Edges without an underlying GraphEdge, or touching an added node, were made
					// by setStartEnd and are removed as well.
					if (aEdge.getEdge()==null || aEdge.getSourceID()<0 || aEdge.getEndID()<0) removeEdge(iEdge);
					else aEdge.zero();
			}
 		}
		this.iNewNodeID=0;
		this.nStart=0;
		this.nEnd=0;
	}

  public void zeroChoose(){
		for (int i = this.Nodes.size(); --i >= 0;) {
			CalcGraphNode Node = this.Nodes.getAt(i);
			if (Node!=null) Node.setEnd(0);
		}
		this.nEnd=0;
  }

  public void setChoose(ArrayList<CalcGraphNode> Chooses){
		// Numbers the list from its end: for [A, B, C], C gets 1, B gets 2 and A gets 3.
		this.nEnd=0;
    if (Chooses!=null) for (int i = Chooses.size(); --i >= 0;) {
      CalcGraphNode Node = Chooses.get(i);
      Node.setEnd(++this.nEnd);
    }
  }

  public ArrayList<CalcGraphNode> getChoose(){
    // Nodes are collected in descending node index order.
    ArrayList<CalcGraphNode> Chooses = new ArrayList<CalcGraphNode>();
    for (int i = this.Nodes.size(); --i >= 0;) {
      CalcGraphNode Node = this.Nodes.getAt(i);
      if (Node!=null && Node.isChoose()) Chooses.add(Node);
    }
    return Chooses;
  }

	/**
	 * Current recursion depth of foundBranch and findTreeNewSub; iMaxRec keeps the deepest level
	 * of the current round for the progress log.
	 */
	private int iRec=0;
	private int iMaxRec=0;

	private void incRec(){
		iRec++;
		if (iRec>iMaxRec) iMaxRec=iRec;
	}

	private void decRec(){
		iRec--;
	}

	/**
	 * Offers aNewOpt to Node. When setOpt accepts it and it is below the bound, keeps the end
	 * tables current and, if bNext is set, recurses into neighbours. Returns the number of
	 * accepted values in this branch; FindSubtree repeats rounds while it is positive.
	 */
	public int foundBranch(CalcGraphNode Node, CalcBest aNewOpt, CalcGraphEdge Edge,
		boolean bNext, boolean bStart) {
		// Past depth 10 the edge is released and 1 is returned, so the caller counts a change and
		// FindSubtree runs another round that resumes from here.
		if (iRec>10) {
			Edge.iTree=0;
			return 1;
		}
	
		incRec();
		int iS = 0;
		// The old value is needed to find which maxTimes slot held this end before.
		int iOldOpt=Node.getOptValue();
		boolean bOpt=Node.setOpt(aNewOpt, this);
		if (bOpt) {		// better Opt
			int iNewOpt=aNewOpt.getOpt();
			// A maxTime of 0 or below means no bound yet; otherwise values at or above it are not
			// spread.
			if (this.maxTime<=0 || iNewOpt<this.maxTime) {
				if (Node.isChoose()) {
					if (iOldOpt<0) iOldOpt=0;
					if (Log.isDebug(95)) {
						Log.info("new opt=" +iNewOpt +" old opt=" + iOldOpt + " ID=" + Node.getID());
					}
					// The slot holding the old value takes the new one, then maxTime is rebuilt as
					// the maximum, scanning from the last slot. A zero slot stops the scan and
					// leaves maxTime at 0. Example: slots [12, 35, 20] give 35, while [0, 35, 20]
					// give 0 because one end is still unreached.
					if (this.maxTimes!=null) {
						for (int i=this.maxTimes.length;--i>=0;) {
							if (this.maxTimes[i] == iOldOpt) {
								this.maxTimes[i] = iNewOpt;
								this.maxTime=0;
								for (i=this.maxTimes.length;--i>=0 && this.maxTimes[i]!=0;){
									if (this.maxTimes[i]>this.maxTime) this.maxTime=this.maxTimes[i];
								}
								if (i>=0) this.maxTime=0;
								break;
							}
						}
					}
				}
      	if (Log.isDebug(99)) {
      		Log.info("    val=" + iNewOpt + " ID=" + Node.getID());
				}
				iS++;
				// Neighbours are expanded only when bNext is set and either bStart is set or the
				// node is not on an already marked path.
				if (bNext && (bStart || !Node.bPath)) {
					// iTree 0 marks the incoming edge as in use while its branch expands.
					// Neighbours are taken only over edges with iTree above 0, which keeps the
					// recursion off edges already on its stack; the mark is set back to 1 on
					// return.
					Edge.iTree=0;
					CalcGraphEdge NextEdge;
					int n = Node.getEdgesSize();
					for (int i = 0; i < n; i++) {
						NextEdge = Node.getEdge(i);
						if (NextEdge!=null && NextEdge.iTree>0 && !Edge.hasRestriction(NextEdge, null, this)){
							CalcGraphNode NextNode=null;
							// Leaving through the edge's source side needs direction 1 in forward
							// mode and 2 in reverse mode; leaving through its end side needs the
							// opposite.
							if (NextEdge.getSource().equals(Node)) {
								if (NextEdge.isOK((this.bStartEnd) ? 1 : 2)) NextNode=NextEdge.getEnd();
							}
							else if (NextEdge.isOK((this.bStartEnd) ? 2 : 1)) NextNode=NextEdge.getSource();
							if (NextNode!=null) {
								CalcBest aNextOpt=getOpt(Node, NextEdge);
								// A neighbour that already has a value is re-entered with
								// expansion only if the new value is better. One with no value
								// just takes it without expansion, and a later round spreads from
								// it through edges with one valued endpoint.
								if (NextNode.hasOpt()) {
									if (NextNode.isBetter(aNextOpt, this)) {
										iS+=foundBranch(NextNode, aNextOpt, NextEdge, true, bStart);
									}
								} else
										iS += foundBranch(NextNode, aNextOpt, NextEdge, false, bStart);
							}
						}
					}
				}
			}
		}
		Edge.iTree=1;
		decRec();
		return iS;
	}
	
	/**
	 * Relaxes all edges in rounds until a round changes nothing, using foundBranch for each
	 * change. The loop has no round limit, and the method returns true. The NodeS and NodeE
	 * parameters only seed the start value and the end mark before being reused as loop variables.
	 */
	public boolean FindSubtree(CalcGraphNode NodeS, CalcGraphNode NodeE, boolean bStart){
		long lSTime = new java.util.Date().getTime();
		zeroCalc();

		CalcGraphEdge Edge;

		if (NodeS!=null) NodeS.setOpt(0, this);
		if (NodeE!=null) NodeE.setEnd(1);

		int iStepsSE=0;
		int iStepsES=0;
		int iStepsS=0;
		int iStepsE=0;
		int iStepsG=0;
		int iSteps=0;
		int iS;
		do {
			iSteps++;
			iS=0;
			this.iMaxRec=0;
			this.iRec=0;

			for(int i=0;i<this.Edges.size();i++){
				Edge=this.Edges.getAt(i);
				// Only edges that are not held by a running branch (iTree at most 0) and are
				// usable at all get relaxed.
				if (Edge!=null && Edge.iTree<=0 && Edge.isOK()) {
					NodeS=Edge.getSource();
					NodeE=Edge.getEnd();
					// With both endpoints valued, the edge is tried forward first, and backward
					// only if forward changed nothing.
					if (NodeS.hasOpt() && NodeE.hasOpt()) {
						iStepsSE++;
						int iS1=0;
						if (Edge.isOK((this.bStartEnd) ? 1 : 2) && (bStart || !NodeS.bPath)) {
  						CalcBest aNewOptE=getOpt(NodeS, Edge);
							iS+=(iS1=foundBranch(NodeE, aNewOptE, Edge, true, bStart));
						}
						if (iS1==0) {
							iStepsES++;
							if (Edge.isOK((this.bStartEnd) ? 2 : 1) && (bStart || !NodeE.bPath)) {
  							CalcBest aNewOptS=getOpt(NodeE, Edge);
								iS+=foundBranch(NodeS, aNewOptS, Edge, true, bStart);
							}
						}
					}
					else if (NodeS.hasOpt()) {
						iStepsS++;
						if (Edge.isOK((this.bStartEnd) ? 1 : 2) && (bStart || !NodeS.bPath)) {
  						CalcBest aNewOptE=getOpt(NodeS, Edge);
  						iS+=foundBranch(NodeE, aNewOptE, Edge, false, bStart);
						}
					}
					else if (NodeE.hasOpt()) {
						iStepsE++;
						if (Edge.isOK((this.bStartEnd) ? 2 : 1) && (bStart || !NodeE.bPath)){
							CalcBest aNewOptS=getOpt(NodeE, Edge);
  						iS+=foundBranch(NodeS, aNewOptS, Edge,  false, bStart);
						}
					}
				}
			}

			if (Log.isDebug(98)) {
				StringBuffer aMsg = new StringBuffer("calc move ");
				aMsg.append(iS);
				if (this.maxTimes!=null){
					aMsg.append(" found ");
					for (int i=this.maxTimes.length;--i>=0;) {
						aMsg.append(this.maxTimes[i]);
						if (i>0) aMsg.append(" ");
					}
				}
				aMsg.append(" max ");
				aMsg.append(this.maxTime);
				aMsg.append(" rec ");
				aMsg.append(iMaxRec);
				Log.info(aMsg.toString());
			}
			iStepsG+=iS;
		} while (iS > 0);

		if (Log.isDebug(5)){
	    Log.info("Calc Time: " + GlobalFunc.getPeriod(lSTime) + " "
	      + iSteps + " " + iStepsSE + " " + iStepsES + " " + iStepsS + " " + iStepsE + " " + iStepsG);
		}
		return true;
	}

	// search over directed edges, bounded by the best solution found so far
	private int maxTime=0; // 0 = no bound yet
	/**
	 * Carries the stored best of one edge side across the edge: way 1 goes from source to end
	 * using CalcBestS, and way 2 goes from end to source using CalcBestE. The side is marked
	 * calculated first, so recursion does not re-enter it. If the far node improves, neighbour
	 * edges whose stored best improves are queued by distance to the first end point. They are
	 * recursed into while the depth budget iNext lasts; beyond it they are only counted, with
	 * their calc mark cleared so findTreeNew picks them up. Returns the number of changes.
	 */
	public int findTreeNewSub(CalcGraphEdge Edge, int iWay, int iNext, boolean bContinue) {
		if (iWay==1) Edge.setCalcS(true);
		else Edge.setCalcE(true);
		// 3-iWay maps 1 to 2 and back, so in reverse mode the edge is checked against the opposite
		// direction.
		if (!Edge.isOK((this.bStartEnd) ? iWay : 3-iWay)) return 0;
		incRec();
		CalcBest aNewOpt=null;
		CalcBest aBest=null;
		CalcGraphNode NodeS;
		CalcGraphNode NodeE;
		if (iWay==1) {
			aBest=Edge.getCalcBestS();
			NodeS=Edge.getSource();
			NodeE=Edge.getEnd();
		}
		else {
			aBest=Edge.getCalcBestE();
			NodeS=Edge.getEnd();
			NodeE=Edge.getSource();
		}
		if (NodeS.isStart()) Log.info(""+iWay);
		aNewOpt=aBest.getOpt(Edge, this, false);
		int iS=0;
		boolean bOpt=false;
		CalcBest aOldOpt=NodeE.getOpt();
  	if (aNewOpt!=null) {
			bOpt=NodeE.setOpt(aNewOpt, this);		// better Opt
      		if (Log.isDebug(99)) {
						String sOldOpt=(aOldOpt!=null) ? aOldOpt.toString() : "  -  ";
						Log.info(iRec+" "+iWay+" "+bOpt+" "+iWay + " edge "+ Edge.getSourceID() +"->"+Edge.getEndID()
							+ " opt="+ aNewOpt.toString()
							+ " old opt="+sOldOpt);

					}
		}
		if (aNewOpt==null) {
			decRec();
			return 0;
		}
		int iNewOpt=aNewOpt.getOpt();
		// Bound check: with maxTime 120, a value of 130 is dropped, while a maxTime of 0 never
		// drops anything.
		if(this.maxTime>0 && iNewOpt>=this.maxTime){
			decRec();
			return 0;
		}
		if (bOpt) {		// better opt
			iS++;
			if (NodeE.isChoose()) {
				if (Log.isDebug(95)) {
					String sOldOpt=(NodeE.getOpt()!=null) ? NodeE.getOpt().toString() : "  -  ";
					String sNewOpt=aNewOpt.toString();
					Log.info("new opt=" +sNewOpt+" old opt=" + sOldOpt + " ID=" + NodeE.getID());
				}
				if (this.maxTimes!=null) {
					// End number e owns slots (e-1)*nStart to e*nStart-1, and variant i fills slot
					// (e-1)*nStart+i. Example: nStart 2 and end 3 fill slots 5 and 4. A missing
					// variant writes 0, which keeps the bound unset.
					int iE=NodeE.getEnd()*this.nStart-1;
					for (int i=this.nStart;--i>=0;) {
						this.maxTimes[iE] =
							(this.nVariants>0) ?
							((((CalcBestVariants) aNewOpt).getVariant(i)!=null) ?
								((CalcBestVariants) aNewOpt).getVariant(i).getOpt() : 0)
						: aNewOpt.getOpt();
						iE--;
					}
					// The bound becomes the largest slot, but only when no slot is 0 and the new
					// value lowers any existing bound; for example, slots [40, 55, 30] give 55.
					int iMax=0;
					int i=this.maxTimes.length;
					while (--i>=0) {
						if (this.maxTimes[i] == 0) break;
						if (this.maxTimes[i]>iMax) iMax=this.maxTimes[i];
					}
					if (i<0) {
						if (this.maxTime==0 || this.maxTime>iMax)
							this.maxTime=iMax;
					}
				}
				else {
					// With a single start-end pair, the first improved end value becomes the
					// bound.
					this.maxTime=iNewOpt;
				}
				if (!bContinue) {
					// Setting iNext to 0 makes the decrement below leave it negative, unless the
					// end is also a start. The neighbours are then only counted and not recursed
					// into.
					iNext=0;		// stop after the first solution
					iS=0;
				}
			}
			ArrayList<NextCalc> aCalcs = new ArrayList<NextCalc>(10);
			// Reaching a start node restores a budget of 10; any other node spends one.
			if (NodeE.isStart()) iNext=10;
			else iNext--;
			for (int iE=NodeE.getEdgesSize();--iE>=0;) {
				CalcGraphEdge NextEdge = NodeE.getEdge(iE);
				if (NodeE.getID()==48982) Log.info("    val=" + iNewOpt + " ID=" + NodeE.getID()
					+ " Edge " + Edge + " NextEdge " + NextEdge + " "
					+ ((NextEdge.getSource().equals(NodeE)) ? 1 : 2));

				// Each neighbour edge is entered through the side touching NodeE. Its stored best
				// there is replaced when none is stored or when aOpt.isBetter(aNewOpt, this)
				// holds.
				if (NextEdge.getSource().equals(NodeE)) {
					CalcBest aOpt=NextEdge.getCalcBestS();
					if (aOpt==null || aOpt.isBetter(aNewOpt, this)) {
						NextEdge.setCalcBestS(aNewOpt, this);
						NextEdge.setCalcS(false);
						if (iNext>0){
							// The cost is the distance from the next edge to the first end point,
							// or 100 without end points, so queued edges closer to that point are
							// tried first.
							double dCost=(this.aEndPoints!=null)?NextEdge.distanceEnd(this.aEndPoints[0]):100;
							insertOrder(aCalcs, new NextCalc(NextEdge, 1, dCost));
						}
						else iS++;
					}
				}
				else {
					CalcBest aOpt=NextEdge.getCalcBestE();
					if (aOpt==null || aOpt.isBetter(aNewOpt, this)) {
						NextEdge.setCalcBestE(aNewOpt, this);
						NextEdge.setCalcE(false);
						if (iNext>0){
							double dCost=(this.aEndPoints!=null)?NextEdge.distanceSource(this.aEndPoints[0]):100;
							insertOrder(aCalcs, new NextCalc(NextEdge, 2, dCost));
						}
						else iS++;
					}
				}
			}
			// The queue is in descending cost order, so iterating from the end takes the cheapest
			// first; a side marked calculated in the meantime is skipped. While the depth is below
			// 30, an isGood edge gets one extra budget step.
			aCalcs.trimToSize();
			for (int i=aCalcs.size();--i>=0;){
				NextCalc aNextCalc=aCalcs.get(i);
				CalcGraphEdge NextEdge=aNextCalc.getEdge();
				int iNextWay=aNextCalc.getWay();
				if (iNextWay==1) {
					if (!NextEdge.isCalcS())
						iS+=findTreeNewSub(NextEdge, iNextWay, (iRec<30 && NextEdge.isGood()) ? iNext+1 : iNext, bContinue);
				}
				else {
					if (!NextEdge.isCalcE())
						iS+=findTreeNewSub(NextEdge, iNextWay, (iRec<30 && NextEdge.isGood()) ? iNext+1 : iNext, bContinue);
				}
			}
			// Latches true once an improving step has crossed an edge that is both real and main.
			if (!this.bFindMain) {
				this.bFindMain=Edge.isReal() && Edge.isMain();
			}
		}
		else {
			// Without an improvement, nothing is recursed into. Neighbour edges that already hold
			// a stored best are still updated and unmarked when aOpt.isBetter(aNewOpt, this)
			// holds, ready for the next round of findTreeNew.
			for (int iE=NodeE.getEdgesSize();--iE>=0;) {
				CalcGraphEdge NextEdge = NodeE.getEdge(iE);
				if (NextEdge.getSource().equals(NodeE)) {
					CalcBest aOpt=NextEdge.getCalcBestS();
					if (aOpt!=null && aOpt.isBetter(aNewOpt, this)) {
						NextEdge.setCalcBestS(aNewOpt, this);
						NextEdge.setCalcS(false);
						iS++;
	      		if (Log.isDebug(99)) {
							String sOldOpt=(aOldOpt!=null) ? aOpt.toString() : "  -  ";
							Log.info("set edge S false " + NextEdge.getSourceID() +"->"+NextEdge.getEndID()
								+ " opt="+ aNewOpt.toString()
								+ " old opt="+sOldOpt);
						}
					}
				}
				else {
					CalcBest aOpt=NextEdge.getCalcBestE();
					if (aOpt!=null && aOpt.isBetter(aNewOpt, this)) {
						NextEdge.setCalcBestE(aNewOpt, this);
						NextEdge.setCalcE(false);
						iS++;
	      		if (Log.isDebug(99)) {
							String sOldOpt=(aOldOpt!=null) ? aOpt.toString() : "  -  ";
							Log.info("set edge E false " + NextEdge.getSourceID() +"->"+NextEdge.getEndID()
								+ " opt="+ aNewOpt.toString()
								+ " old opt="+sOldOpt);
						}
					}
				}
			}
		}
		decRec();
		return iS;
	}

	/**
	 * Spreads from aNode, or from every node whose opt is a start, over each incident edge in the
	 * direction leaving that node, and always continues past the first end reached.
	 */
	public void startTreeNew(CalcGraphNode aNode, int iNext) {
		int iWay;
		if (aNode!=null) {
			for (int iE=aNode.getEdgesSize();--iE>=0;) {
				CalcGraphEdge aEdge = aNode.getEdge(iE);
				iWay=(aEdge.getSource().equals(aNode)) ? 1 : 2;
				findTreeNewSub(aEdge, iWay, iNext, true);
			}
		}
		else {
			for (int i=this.Nodes.size();--i>=0;) {
				aNode = this.Nodes.getAt(i);
				if (aNode!=null && aNode.hasOpt() && aNode.getOpt().isStart()) {
					for (int iE=aNode.getEdgesSize();--iE>=0;) {
						CalcGraphEdge aEdge = aNode.getEdge(iE);
						iWay=(aEdge.getSource().equals(aNode)) ? 1 : 2;
						findTreeNewSub(aEdge, iWay, iNext, true);
					}
				}
			}
		}
	}

	/**
	 * When true, findTreeNew and calcDijkstra clear all search state before seeding an explicit
	 * start; zeroCalc sets it back to true.
	 */
	private boolean bAll=true;

	private boolean bFindMain=false;

  /**
   * Runs rounds over all edges, expanding every edge side that holds a stored best and is not
   * marked calculated, until a round changes nothing or the round cap is hit. With NodeE given,
   * the path to it is traced and that result is returned; without one the method returns true. Any
   * Throwable is logged, and the result stays false.
   */
  public boolean findTreeNew(CalcGraphNode NodeS, CalcGraphNode NodeE, boolean bContinue) {
		boolean bRet = false;
		long lSTime = new java.util.Date().getTime();
		int iStepsSE=0;
		int iStepsES=0;
		int iStepsS=0;
		int iStepsE=0;
		int iStepsG=0;
		int iSteps=0;
		try {
	  	if (NodeS!=null) {
	  		if (this.bAll) zeroCalc();
	  		// Seeding NodeS with 0 happens after zeroCalc, so the clearing does not wipe it.
	  		NodeS.setOpt(0, this);
	  	}
			if (NodeE!=null) NodeE.setEnd(1);
			// Several pairs need one slot each; for example, 2 starts and 3 ends give 6 slots. A
			// single pair keeps whatever zeroCalc set up.
			if (this.nStart*this.nEnd>1) {
				this.maxTimes = new int[this.nStart*this.nEnd];
				for (int i=this.maxTimes.length;--i>=0;) {
					this.maxTimes[i]=0;
				}
			}
			this.maxTime=0;
	
	  	CalcGraphEdge aEdge;
			boolean bOptS,bOptE;

			int iS=0;
			// The decrement happens before the test, so at most 999 rounds run.
			int nStep=1000;
			do {
	  		iS=0;
	  		this.iMaxRec=0;
				this.iRec=0;
				
				ArrayList<NextCalc> aCalcs = new ArrayList<NextCalc>(10);
				for (int i=0;i<this.Edges.size();) {
					aEdge=this.Edges.getAt(i++);
					if (aEdge!=null && aEdge.isOK()) {
						bOptS=!aEdge.isCalcS() && aEdge.getCalcBestS()!=null;
						bOptE=!aEdge.isCalcE() && aEdge.getCalcBestE()!=null;
						if (bOptS) {
							iStepsS++;
							// Good edges start with a depth budget of 10, and others with 1.
							iS+=findTreeNewSub(aEdge, 1, (aEdge.isGood()) ? 10 : 1, bContinue);
						}
						if (bOptE) {
							iStepsE++;
							iS+=findTreeNewSub(aEdge, 2, (aEdge.isGood()) ? 10 : 1, bContinue);
						}
					}
				}
				//try to continue other road
				aCalcs.trimToSize();
				for (int i=aCalcs.size();--i>=0;){
					iS++;
					NextCalc aNextCalc=aCalcs.get(i);
					CalcGraphEdge NextEdge=aNextCalc.getEdge();
					int iNextWay=aNextCalc.getWay();
					if (iNextWay==1) {
						if (!NextEdge.isCalcS()) iS+=findTreeNewSub(NextEdge, iNextWay, 3, bContinue);
					}
					else {
						if (!NextEdge.isCalcE()) iS+=findTreeNewSub(NextEdge, iNextWay, 3, bContinue);
					}
				}
				if (Log.isDebug(98)) {
					StringBuffer aMsg = new StringBuffer("calc move ");
					aMsg.append(iS);
					if (this.maxTimes!=null){
						aMsg.append(" found ");
						for (int i=this.maxTimes.length;--i>=0;) {
							aMsg.append(this.maxTimes[i]);
							if (i>0) aMsg.append(" ");
						}
					}
					aMsg.append(" max ");
					aMsg.append(this.maxTime);
					aMsg.append(" rec ");
					aMsg.append(iMaxRec);
					Log.info(aMsg.toString());
				}

				iStepsG+=iS;

			} while (((--nStep)>0) && iS > 0);

			if (NodeE!=null) {
  			// The end mark is cleared before tracing.
  			NodeE.setEnd(0);
  			if (NodeE.hasOpt()) {
					bRet = signPathNew(NodeE, null);
				}
			} else bRet=true;
		}
		catch(Throwable aE) {
			Log.info(aE);
		}

		if (Log.isDebug(5)){
	    long lETime = new java.util.Date().getTime() - lSTime;
	    Log.info("Calc Time: " + lETime + "ms " + bRet + " "
	     + iSteps + " " + iStepsSE + " " + iStepsES + " " + iStepsS + " " + iStepsE + " " + iStepsG);
		}
		return bRet;
  }

	/**
	 * Walks back from NodeE along each opt's edge and previous best, marking edges and nodes as
	 * path and summing time and length. The predecessor is whichever endpoint of the edge is not
	 * the current node. Returns true on reaching an opt without an edge, which is the start, and
	 * false when NodeE has no opt.
	 */
	public boolean signPathNew(CalcGraphNode NodeE, ArrayList<Integer> Ns) {
		int iNs=(Ns!=null) ? Ns.size() : 0;
		CalcGraphEdge aPathEdge;
		CalcGraphNode NodeS;
		CalcBest aOpt;
		boolean bRet=false;
		this.iSumTime=0;
		this.iSumLength=0;

		if (Log.isDebug(98)) Log.info("node " + NodeE.getID());
		aOpt=NodeE.getOpt();
		while (aOpt!=null) {
			aPathEdge=null;
			NodeS=null;
			if(aOpt != null) aPathEdge=aOpt.getEdge();
			if (aPathEdge!=null) {
				aPathEdge.bPath=true;
				this.iSumLength+=aPathEdge.iLength;
				this.iSumTime+=aPathEdge.iTime;
				NodeS=aPathEdge.getSource();
				if (NodeS.equals(NodeE)) NodeS=aPathEdge.getEnd();
				NodeS.bPath=true;
				if (Log.isDebug(98))
					Log.info("node " + NodeS.getID() + " " + this.iSumTime + " " + this.iSumLength + " "
						+ aPathEdge.getSourceID() + "->" + aPathEdge.getEndID());
				// IDs are inserted at the list's original size, so the walked nodes follow any
				// existing entries in start-to-end order; NodeE itself is not added. Example: Ns
				// [7] and path S-A-E give [7, A] and then [7, S, A].
				if (Ns != null) Ns.add(iNs, new Integer(NodeS.getID()));
				NodeE=NodeS;
				aOpt=aOpt.getPrevBest();
			}
			else {
				if (Log.isDebug(95))
					Log.info(" sum time=" + this.iSumTime + " length=" + this.iSumLength);
				NodeE.bPath=true;
				bRet=true;
				break;
			}
		}
		return bRet;
	}
	
	public ArrayList<Integer> getPath(int iNodeS, int iNodeE, boolean bLast) {
		return getPath(iNodeS, this.Nodes.getByID(iNodeE), bLast);
	}

	/**
	 * Collects node IDs from NodeE back to iNodeS, inserting each at the front so the list reads
	 * start to end; the node iNodeS itself is added only when bLast is set. Example: chain 5-8-9
	 * traced from 9 with iNodeS 5 gives [8, 9], or [5, 8, 9] with bLast.
	 */
	public ArrayList<Integer> getPath(int iNodeS, CalcGraphNode NodeE, boolean bLast) {
  	CalcGraphEdge aEdge;
		CalcGraphNode NodeS;
		CalcBest aOpt;
  	ArrayList<Integer> Ns=new ArrayList<Integer>();

		this.iSumTime=0;
		this.iSumLength=0;
		aOpt=(NodeE!=null) ? NodeE.getOpt(): null;

		while (aOpt!=null) {
			Ns.add(0, new Integer(NodeE.getID()));
			aEdge=aOpt.getEdge();
			if(aEdge==null) break;
			aEdge.bPath=true;
			this.iSumLength+=aEdge.iLength;
			this.iSumTime+=aEdge.iTime;
			NodeS=aEdge.getSource();
			if (NodeS.equals(NodeE)) NodeS=aEdge.getEnd();
			else {
				NodeS=aEdge.getSource();
			}
			NodeS.bPath=true;
			if (Log.isDebug(99))
				Log.info("node " + NodeS.getID() + " " + this.iSumTime + " " + this.iSumLength
					+ " " + aEdge.getSourceID() + "->" + aEdge.getEndID());
			// Reaching iNodeS stops the walk even if its opt has a further edge.
			if (NodeS.getID()==iNodeS) aOpt=null;
			else aOpt=aOpt.getPrevBest();
			NodeE=NodeS;
		}
		// With a non-positive iNodeS, bLast adds the node where the walk ended instead.
		if (bLast)
			Ns.add(0, new Integer((iNodeS>0) ? iNodeS : NodeE.getID()));
		if (Log.isDebug(95)) Log.info("getPath sum time=" + this.iSumTime + " length=" + this.iSumLength);
		return Ns;
	}

	/**
	 * Builds one path per end node from its computed value, reversed when the search ran from end
	 * to start. With variants, it then adds one more path per variant index, stopping at the first
	 * empty one. Ends whose main path is empty contribute nothing.
	 */
	public void createPaths() {
		long lSTime = new java.util.Date().getTime();
		CalcGraphNode Node;
		this.aPaths=new ArrayList<GraphPath>();
		for (int i = this.Nodes.size(); --i >= 0;) {
			Node = this.Nodes.getAt(i);
			if (Node != null && Node.isChoose()) {
				GraphPath aPath=new GraphPath(this);
				aPath.createPath(0, Node, true);
				if (aPath.size()>0) {
          if (!isStartEnd()) aPath.swapPath();
					this.aPaths.add(aPath);
					if (this.nVariants>0) {
						for (int iVariant=0;iVariant<this.nVariants;iVariant++) {
							aPath=new GraphPath(this);
							aPath.createPath(0, Node, true, iVariant);
							if (aPath.size()>0) this.aPaths.add(aPath);
							else break;
						}
					}
				}
			}
		}
		if (Log.isDebug(5)) Log.info("createPaths Time: " + GlobalFunc.getPeriod(lSTime));
	}

	public DOMData getPathsXML(GISSight aSight) throws ExceptionIS {
		// One "path" element is appended under the template root for each stored path, in list
		// order.
		DOMData aDoc=aSight.getTemplate();
		if (this.aPaths!=null) {
			for (int i=0;i<this.aPaths.size();i++){
				GraphPath aPath=this.aPaths.get(i);
				aPath.setXML(aDoc, aDoc.createChildNode(aDoc.getRootNode(), "path"));
			}
		}
		return aDoc;
	}

	/**
	 * Seeds aNodeS, or the node at index 0, with 0 and spreads values from it with calcDijkstra.
	 * Every edge gets iTree 1 when both its endpoints received a value and -1 otherwise; returns
	 * true only when no edge got -1.
	 */
	public boolean testConnectivity(CalcGraphNode aNodeS) {
		CalcGraphEdge aEdge;
		int iNoCon=0;
		if (aNodeS==null) aNodeS=getNodeAt(0);
		aNodeS.setOpt(0, this);
		calcDijkstra(null, null, true);
		for (int i=this.Edges.size();--i>=0;) {
			aEdge=this.Edges.getAt(i);
			if(aEdge!=null) {
				aEdge.iTree=(aEdge.getSource().hasOpt() && aEdge.getEnd().hasOpt()) ? 1 : -1;
				if (aEdge.iTree<0) iNoCon++;
			}
		}
		Log.info(" "+iNoCon + " edge has no connection");
		return (iNoCon==0) ? true: false;
	}

	/**
	 * Recounts ends, then traces the path from every end other than Node0 into the path marks and
	 * aNs. The sums left behind are those of the last end traced.
	 */
	public void signPath(CalcGraphNode Node0, ArrayList<Integer> aNs) {
		CalcGraphNode NodeE;
		this.iSumTime=0;
		this.iSumLength=0;
		this.nEnd=0;
		for (int i = this.Nodes.size(); --i >= 0;) {
			CalcGraphNode Node = this.Nodes.getAt(i);
			if (Node!=null && Node.isChoose()) this.nEnd++;
		}
		for (int iN=this.Nodes.size();--iN>=0;){
			NodeE= this.Nodes.getAt(iN);
			if (NodeE!=null && !NodeE.equals(Node0) && NodeE.isChoose()) {
				this.iSumTime=NodeE.getOptValue();
				signPathNew(NodeE, aNs);
			}
		}
		Node0.bPath=true;
	}

	/**
	 * Walks the ID list from its end, marking each found node and the edge from the previously
	 * found node to it. IDs without a node are skipped, so the chain joins the nodes on either
	 * side of them; a null entry stops the walk.
	 */
	public void setPath(ArrayList<Integer> Ns) {
		Integer I;
		CalcGraphEdge Edge;
		CalcGraphNode NodeS=null;
		if (Ns==null) return;
		for (int i=Ns.size();--i>=0;) {
			I=Ns.get(i);
			if(I==null) return;
			CalcGraphNode NodeE= this.Nodes.getByID(I);
			if (NodeE!=null) {
				NodeE.bPath=true;
				if (NodeS!=null) {
					Edge=this.Edges.getEdge(NodeS.getID(), NodeE.getID());
					if (Edge!=null) Edge.bPath=true;
				}
				NodeS=NodeE;
			}
		}
	}

	public void setPath(ArrayList<Integer> Ns, Color DrawColor) {
		Integer I;
		CalcGraphNode NodeS=null;
		if (Ns==null) return;
		for (int i=Ns.size();--i>=0;) {
			I=Ns.get(i);
			if(I==null) return;
			CalcGraphNode NodeE= this.Nodes.getByID(I);
			if (NodeE!=null) {
				NodeS=NodeE;
			}
		}
	}

	/**
	 * Sums the lengths between consecutive found nodes: the stored iLength when positive, else the
	 * edge's computed length, else the straight-line distance when no edge joins them. The total
	 * is rounded; for example, an edge of 120 and an unjoined gap of 30.4 give 150. Found nodes
	 * are also marked as path.
	 */
	public int getPathLength(List<Integer> Ns) {
		Integer I;
		CalcGraphEdge Edge;
		CalcGraphNode NodeS=null;
		double dLength=0;
		if (Ns==null) return 0;
		for (int i=Ns.size();--i>=0;) {
			I=Ns.get(i);
			if(I==null) break;
			CalcGraphNode NodeE= this.Nodes.getByID(I);
			if (NodeE!=null) {
				NodeE.bPath=true;
				if (NodeS!=null) {
					Edge=this.Edges.getEdge(NodeS.getID(), NodeE.getID());
					if (Edge!=null) {
						if (Edge.iLength>0) dLength+=Edge.iLength;
						else dLength+=Edge.getCalcLength();
					}
					else dLength+=GlobalFunc.dLineLength(NodeS.getCoord(), NodeE.getCoord());
				}
				NodeS=NodeE;
			}
		}
		return (int) Math.round(dLength);
	}

	/**
	 * Keeps only the union of shortest paths between end nodes. Each end seeds a full search, and
	 * its paths to every other end are marked; unmarked nodes and edges are removed and marked
	 * ones zeroed. Rank reductions follow, then rank-0 nodes and null edge slots are dropped and
	 * the collections trimmed.
	 */
	public void reduceGraph() {
		CalcGraphNode Node;
		CalcGraphEdge Edge;
		for (int iNode=this.Nodes.size();--iNode>=0;) {
			Node=this.Nodes.getAt(iNode);
			if (Node!=null && Node.isChoose()) {
				// Without an explicit end, findTreeNew returns after spreading, and signPath then
				// marks the path from every other end back to this one.
				findTreeNew(Node, null, true);
				signPath(Node, null);
			}
		}
		for (int i = this.Nodes.size(); --i >= 0;) {
			Node = this.Nodes.getAt(i);
			if (Node != null && Node.bPath) {
				Node.zero();
			}
			else this.Nodes.remove(i);
		}
		for (int iEdge = this.Edges.size(); --iEdge >= 0;) {
			Edge = this.Edges.getAt(iEdge);
			if (Edge != null && Edge.bPath) {
				Edge.zero();
			}
			else this.Edges.remove(iEdge);
		}
		reduceRankOne(true);
		reduceRankTwo();
		for (int iN = this.Nodes.size(); --iN >= 0;) {
			Node = this.Nodes.getAt(iN);
			if (Node == null || Node.getRank() == 0) {
				this.Nodes.remove(iN);
			}
		}
		this.Nodes.trimToSize();
		for (int iE = this.Edges.size(); --iE >= 0;) {
			Edge = this.Edges.getAt(iE);
			if (Edge == null) this.Edges.remove(iE);
		}
		this.Edges.trimToSize();
		Log.info("Reduced " + this.Nodes.size() + "/" + this.Edges.size());
	}

	/**
	 * For each rank-1 node (except ends when bChoose is set), copies its end number onto the
	 * neighbour at the other side of its first edge, unless that neighbour is an end. It repeats
	 * from the neighbour while that node also has rank 1, and the walk stops when no edge touches
	 * the node.
	 */
	void reduceRankOne(boolean bChoose) {
		CalcGraphNode Node;
		int iN = this.Nodes.size();
		while (--iN >= 0) {
			Node = this.Nodes.getAt(iN);
			while (Node != null && Node.getRank() == 1 && !(bChoose && Node.isChoose())) {
				CalcGraphNode NodeS=null;
				for (int iE = this.Edges.size(); --iE >= 0;) {
					CalcGraphEdge Edge = this.Edges.getAt(iE);
					if (Edge == null) continue;
					if (Edge.getSource().equals(Node))
						NodeS = Edge.getEnd();
					else if (Edge.getEnd().equals(Node))
						NodeS = Edge.getSource();
					else continue;
					if (!NodeS.isChoose())
						NodeS.setEnd(Node.getEnd());
					break;
				}
				Node = NodeS;
			}
		}
	}

	/**
	 * For each rank-2 node that is not an end, adds the time and length of its second edge onto
	 * its first. Edges are found by scanning from the last one, so the "first" edge is the one
	 * with the higher index.
	 */
	void reduceRankTwo() {
		CalcGraphNode Node;
		int iN = this.Nodes.size();
		while (--iN >= 0) {
			Node = this.Nodes.getAt(iN);
			if (Node != null && Node.getRank() == 2 && !Node.isChoose()) {
				CalcGraphEdge Edge2 = null;
				for (int iE = this.Edges.size(); --iE >= 0;) {
					CalcGraphEdge Edge = this.Edges.getAt(iE);
					if (Edge == null) continue;
					if (Edge.getSource().equals(Node)) {
						if (Edge2 == null) {
							Edge2 = Edge;
							continue;
						}
					}
					else if (Edge.getEnd().equals(Node)) {
						if (Edge2 == null) {
							Edge2 = Edge;
							continue;
						}
					}
					else continue;
					Edge2.iTime += Edge.iTime;
					Edge2.iLength += Edge.iLength;
					break;
				}
			}
		}
	}

	/**
	 * Walks back from node iNodeE and inserts each node, with the edge that reached it, at the
	 * path's original size, so the added section reads start to end after the existing entries. A
	 * step is taken only if the edge may be travelled toward the current node. The walk stops at a
	 * step that is not allowed or on reaching iNodeS, which is not added.
	 */
	public void addPath(GraphPath Path, int iNodeS, int iNodeE, boolean bLast) {
		CalcGraphEdge Edge;
		CalcGraphNode NodeS, NodeE;
		CalcBest aOpt;

		NodeE=this.Nodes.getByID(iNodeE);
		int iRes=Path.size();
		aOpt=(NodeE!=null) ? NodeE.getOpt(): null;

		while (aOpt!=null) {
			NodeS=null;
			Edge=aOpt.getEdge();
			if (Edge.getSource().equals(NodeE) && Edge.isOK(2))
				NodeS=Edge.getEnd();
			else if (Edge.getEnd().equals(NodeE) && Edge.isOK(1))
				NodeS=Edge.getSource();
			if (NodeS==null) break;

			NodeE.bPath=true;
			Edge.bPath=true;
			Path.add(iRes, NodeE, Edge);

			if (NodeS.getID()==iNodeS) break;
			aOpt=aOpt.getPrevBest();
			NodeE=NodeS;
		}
	}

	/**
	 * Makes iNodeE the only end, spreads from iNodeS, stops after the first solution, and returns
	 * the value reached at iNodeE. Both IDs must exist, and every other end mark is cleared as a
	 * side effect.
	 */
	public int getPathLength(int iNodeS, int iNodeE) {
		CalcGraphNode NodeS=this.Nodes.getByID(iNodeS);
		CalcGraphNode NodeE=this.Nodes.getByID(iNodeE);
		zeroChoose();
		NodeE.setEnd(1);
		findTreeNew(NodeS, null, false);
		NodeE.setEnd(0);
		return NodeE.getOptValue();
	}

// walk from the node with the largest X, always taking the sharpest turn
	public int findStartPath(GraphPath Path) {
		// Starting at the node with the largest X, takes at each node the unused edge with the
		// smallest turn angle dAD and marks it used. It continues until it is back at the start or
		// no unused edge is left. Returns the sum of every node's value plus the times of the
		// edges taken.
		CalcGraphNode Node;
		CalcGraphNode NodeS=null;
		CalcGraphNode NodeS0=null;
		CalcGraphEdge Edge;
		CalcGraphNode NodeE;
		double dXmax=0;
		double dX;
		double dY,dA0,dA0R,dA,dAR,dAD;
		int iNode,iRight,iID;
		int iPathTime=0;
		for (iNode = 0 ; iNode < this.Nodes.size(); iNode++) {
			Node = this.Nodes.getAt(iNode);
			iPathTime+=Node.getOptValue();
			dX = Node.getCoord().getX();
			if (NodeS0 == null || dX > dXmax) {
				dXmax = dX;
				NodeS0 = NodeS = Node;
			}
		}
		// dA0 holds the direction of the last move. Starting with pi makes the first choice the
		// smallest angle counterclockwise from the positive X axis.
		dA0=Math.PI;
		iID=-1;
		Path.add(NodeS, null);
		if (NodeS==null) return iPathTime;
		do {
			NodeS.bPath = true;
			iRight = -1;
			dAR = 0;
			dA0R = 0;
			NodeE=null;
			for (int iE = this.Edges.size(); --iE >= 0;) {
				Node = null;
				Edge = this.Edges.getAt(iE);
				if (Edge == null || Edge.bPath) continue;
				if (Edge.getSource().equals(NodeS))
					Node = Edge.getEnd();
				else if (Edge.getEnd().equals(NodeS))
					Node = Edge.getSource();
				else continue;
				// iID is the current node's own ID, so edges looping back onto it are skipped;
				// edges already taken are skipped through bPath.
				if (Node.getID()==iID) continue;
				dX = Node.getCoord().getX() - NodeS.getCoord().getX();
				dY = Node.getCoord().getY() - NodeS.getCoord().getY();
				dA=Math.atan2(dY,dX);
				// dAD is the turn measured from the reversed incoming direction, brought into the
				// range 0..2pi. Example: arriving eastward (dA0 0), going south gives pi/2,
				// straight on gives pi and north gives 3pi/2, so the southward edge wins.
				dAD=Math.PI + dA - dA0;
				if (dA0>=0) {
					if (dAD< 0) dAD += 2*Math.PI;
				}
				else if (dAD> 2*Math.PI) dAD -=  2*Math.PI;
				if (iRight < 0 || dAD < dAR){
					dA0R=dA;
					dAR=dAD;
					iRight = iE;
					NodeE = Node;
				}
			}
			if (iRight < 0) break;
			Edge=this.Edges.getAt(iRight);
			Edge.bPath=true;
			iPathTime+=Edge.iTime;
			NodeS = NodeE;
			dA0=dA0R;
			iID=NodeS.getID();
			Path.add(NodeS, Edge);
		}
		while (NodeS!=NodeS0);
		return iPathTime;
	}

// find the best place in Path to insert a detour to the remaining choose nodes
	public int findOptPath(GraphPath Path) {
		// First runs findTreeNew from every end node not yet on the path and records the smallest
		// positive value any path node gets. Then it scores detours between path positions iRes1
		// and iRes2 and splices the cheapest one into Path. Returns 0 when no path node is reached
		// or a path edge is missing, and 1 otherwise.
		int iState,iAddTime;
		int iOpt=0;
		int iOptRes1=-1;
		int iOptRes2=-1;
		int iOptRes30=0;
		int iOptRes31=0;
		int iOptRes32=0;
		int iOptRes33=0;
		for(int iNode=0;iNode<this.Nodes.size();iNode++){
			CalcGraphNode NodeS=this.Nodes.getAt(iNode);
			if (NodeS.isChoose() && !NodeS.bPath) {
				// The second phase reads node values as this loop leaves them.
				findTreeNew(NodeS, null, false);
				for(int iN=0;iN<Path.size();iN++){
					CalcGraphNode Node = Path.getNode(iN);
					if (Node.getOptValue() > 0) {
						if (iOptRes1<0 || Node.getOptValue() < iOpt) {
							iOpt = Node.getOptValue();
							iOptRes1=iN;
						}
					}
				}
			}
		}
		if (iOptRes1<0) return 0;
		// Doubling sets the acceptance limit: with a nearest value of 40, detours costing up to 80
		// are considered.
		iOpt*=2;
		int iRes1,iRes2,iRes30J,iRes31J,iRes32J,iRes3J;
		for(iRes1=0;iRes1<Path.size();iRes1++){
			CalcGraphNode Node1 = Path.getNode(iRes1);
			if (Node1.getOptValue() > 0) {
				int iK1= Node1.getOptValue();
				iState = Path.getState(iRes1);
				int iSumS,iSumM,iSumJ,iSumK;
				boolean bChoose,bEnd,bStartP,bEndP;
				iRes30J=iRes3J=iRes1;
				iRes31J=iRes32J=0;
				iSumS=iSumM=iSumJ=iSumK=0;
				bChoose=bEnd=bStartP=bEndP=false;
				// Walks forward from iRes1 along the path, summing edge times: iSumS over the
				// whole stretch, iSumJ since the last cut point, and iSumM as the largest such
				// piece. The path states from getState decide where pieces start and end.
				for (iRes2=iRes1;(iRes2)<Path.size();) {
					iRes2++;
					if (iRes2>=Path.size()) break;
					CalcGraphNode Node2 = Path.getNode(iRes2);
					if (Node1 == Node2) break;
					CalcGraphEdge Edge = Path.getEdge(iRes2);
					if (Edge == null) {
						return 0;
					}
					int iTime = Edge.iTime;
					iSumS+=iTime;
					iSumJ+=iTime;
					if (!bEnd || bEndP) iSumK+=iTime;
					if (iState == Path.getState(iRes2)) {
						if (Node2.isChoose() && iState==0) {
							if(iSumM<iSumJ) {
								iSumM=iSumJ;
								iRes31J=iRes3J;
								iRes32J=iRes2;
							}
							iSumJ = 0;
							iRes3J=iRes2;
							bChoose=true;
						}
					}
					else if (iState == 0 && Path.getState(iRes2) < 0) {
						bEnd=true;
						if (bChoose) {
							if(iSumM<iSumJ) {
								iSumM=iSumJ;
								iRes31J=iRes3J;
								iRes32J=iRes2;
							}
						}
						iSumJ = 0;
						iRes3J=iRes2;
					}
					else if (iState < 0 && Path.getState(iRes2) == 0) {
						if (bChoose) {
							break;
						}
						else {
							bEndP=true;
							iSumJ = iTime;
							iRes3J = iRes2-1;
						}
					}
					else if (iState == 0 && Path.getState(iRes2) > 0) {
						if (bChoose && bEnd) break;
						if (bChoose) {
							bStartP=true;
							if(iSumM<iSumJ) {
								iSumM=iSumJ;
								iRes31J=iRes3J;
								iRes32J=iRes2;
							}
						}
						iSumJ = 0;
						iRes3J=iRes2;
					}
					else if (iState > 0 && Path.getState(iRes2) == 0) {
						iSumJ = iTime;
						iSumK = iTime;
						iRes30J=iRes3J=iRes2-1;
						if (Node2.isChoose()) {
							if(iSumM<iSumJ) {
								iSumM=iSumJ;
								iRes31J=iRes3J;
								iRes32J=iRes2;
							}
							iSumJ = 0;
							iRes3J=iRes2;
							bChoose=true;
						}
						iState=0;
					}
					else if (iState > 0 && Path.getState(iRes2) < 0) {
						bEnd=true;
						iSumJ = 0;
					}
					if (Node2.getOptValue() > 0 && iState <= 0) {
						// Detour cost is both node values minus the path time between them, plus,
						// when end nodes were passed, twice the part of iSumK not covered by the
						// longest piece. Example: values 30 and 25 with 20 between give 35; with
						// iSumK 50 and iSumM 20 it becomes 95.
						iAddTime = iK1 + Node2.getOptValue();
						iAddTime-=iSumS;
						if (bChoose) iAddTime+=(iSumK-iSumM)*2;
						if (iAddTime <= iOpt) {
							iOpt = iAddTime;
							iOptRes1 = iRes1;
							iOptRes2 = iRes2;
							iOptRes30=iRes30J;
							// Records the indexes of the best detour: iOptRes31..iOptRes32 is
							// later removed with deletePath, and iOptRes30 and iOptRes33 bound the
							// parts passed to doublePath.
							iOptRes33 = (bEnd)? iRes3J : iRes2;
							if (bChoose) {
								iOptRes31=iRes31J;
								iOptRes32=iRes32J;
							}
							else {
								iOptRes31=iOptRes30;
								iOptRes32=iOptRes33;
							}
						}
					}
					iState = Path.getState(iRes2);
					if (bEnd && iState>0) break;
					if (bStartP || bEndP) {
						bEndP=bStartP=false;
						break;
					}
				}
			}
		}	//iRes1 loop
		// Each splice changes positions, so every later index is shifted by the count that
		// deletePath, doublePath or shiftPath returns.
		if (iOptRes2>=0) {
			if (iOptRes1<iOptRes30 && iOptRes30==iOptRes31) {
				iOptRes30=iOptRes31=iOptRes1;
			}
			if (iOptRes2>iOptRes33 && iOptRes32==iOptRes33) {
				iOptRes33=iOptRes32=iOptRes2;
			}
			int iDel=Path.deletePath(iOptRes31,iOptRes32);
			iOptRes32-=iDel;
			iOptRes33-=iDel;
			iOptRes2-=iDel;
			if (iOptRes30<iOptRes31) {
				int iAdd=Path.doublePath(iOptRes30,iOptRes31);
				iOptRes32+=iAdd;
				iOptRes33+=iAdd;
				iOptRes2+=iAdd;
				iOptRes31+=iAdd;
				if (iOptRes1<iOptRes30) {
					iOptRes30++;
					iOptRes1+=Path.shiftPath(iOptRes30,iOptRes31);
					iDel=Path.deletePath(iOptRes1,iOptRes32);
					iOptRes32-=iDel;
					iOptRes33-=iDel;
					iOptRes2-=iDel;
					if (iOptRes1==iOptRes32) iOptRes1--;
				}
				else iOptRes1=iOptRes31;
			}
			if (iOptRes32<iOptRes33) {
				int iAdd=Path.doublePath(iOptRes33,iOptRes32);
				iOptRes33+=iAdd;
				iOptRes2+=iAdd;
				if (iOptRes2>iOptRes33) {
					iOptRes33--;
					iOptRes2-=Path.shiftPath(iOptRes33,iOptRes32);
					iDel=Path.deletePath(iOptRes1,iOptRes2);
					iOptRes2-=iDel;
					if (iOptRes1==iOptRes2) iOptRes1--;
				}
				else iOptRes2=iOptRes32;
			}
  		Path.logResult();
			int iAdd=Path.addPathP(iOptRes1);
			iOptRes1+=iAdd;
			iOptRes2+=iAdd;
			Path.logResult();
			iAdd=Path.addPathM(iOptRes2);
			Path.controlPath(iOptRes1);
    	Path.logResult();
		}
		else {
			// Without a second node, only addPathP runs at iOptRes1, and the added range is passed
			// to doublePath.
			Path.logResult();
			int iAdd=Path.addPathP(iOptRes1);
			Path.logResult();
			Path.doublePath(iOptRes1, iOptRes1+iAdd);
		}
		return 1;
	}
	
  /**
   * Nearest lookups return null until create() has built the collections.
   */
  public CalcGraphNode findNearestNode(CalcGraphNode Node) {
  	return(this.Nodes!=null) ? this.Nodes.findNearest(Node) : null;
  }

  public CalcGraphNode findNearestNode(Point2D P) {
  	return(this.Nodes!=null) ? this.Nodes.findNearest(P) : null;
  }

  public CalcGraphEdge findNearestEdge(Point2D P) {
  	return(this.Edges!=null) ? this.Edges.findNearest(P) : null;
  }

  public CalcGraphEdge findNearestEdge(CalcGraphNode aNode) {
  	return(this.Edges!=null) ? this.Edges.findNearest(aNode) : null;
  }

  public CalcGraphNode findNearestNode(CalcGraphEdge aEdge, double dMinLength) {
  	return(this.Nodes!=null) ? this.Nodes.findNearest(aEdge, dMinLength) : null;
  }

	/**
	 * Bounding box of the path-marked nodes, widened around its centre to at least 1000 units per
	 * side; for example, nodes spanning 200 by 3000 give a 1000 by 3000 box. Null when no node is
	 * marked.
	 */
	public Rectangle2D.Double getPathRect(){
  	CalcGraphNode Node;
  	double dXmin=0,dXmax=0,dYmin=0,dYmax=0;
  	boolean bFound = false;
  	for (int iNode=this.Nodes.size();--iNode>=0;) {
  		Node=this.Nodes.getAt(iNode);
  		if (Node!=null && Node.getCoord()!=null && Node.bPath){
  			if (bFound) {
						if (Node.getCoord().getX()<dXmin) dXmin=Node.getCoord().getX();
						else if (Node.getCoord().getX()>dXmax) dXmax=Node.getCoord().getX();
						if (Node.getCoord().getY()<dYmin) dYmin=Node.getCoord().getY();
		      	else if (Node.getCoord().getY()>dYmax) dYmax=Node.getCoord().getY();
					}
				else {
					bFound=true;
					dXmax=dXmin=Node.getCoord().getX();
        	dYmax=dYmin=Node.getCoord().getY();
				}
      }
    }
    if(!bFound) {
			return null;
    }
    double dW=dXmax-dXmin;
    if(dW<1000.) dW=1000.;
    double dH=dYmax-dYmin;
    if(dH<1000.) dH=1000.;
    double dX0=(dXmin+dXmax)/2.;
    double dY0=(dYmin+dYmax)/2.;
    return (bFound) ? new Rectangle2D.Double(dX0-dW/2., dY0-dH/2., dW, dH) : null;
  }

  /**
   * Union of the draw rectangles of all paths, padded the same way. The corner is the centre minus
   * half the size; for example, X from 0 to 400 gives X from -300 to 700.
   */
  public Rectangle2D.Double getPathsRect() {
		if (this.aPaths!=null) {
    	double dXmin=0,dXmax=0,dYmin=0,dYmax=0;
	  	boolean bFound = false;
			for (int i=this.aPaths.size();--i>=0;) {
				GraphPath aPath=this.aPaths.get(i);
				Rectangle2D aRect=aPath.getDrawRect();
				if (aRect!=null) {
					if (bFound) {
						if (aRect.getMinX()<dXmin) dXmin=aRect.getMinX();
						if (aRect.getMaxX()>dXmax) dXmax=aRect.getMaxX();
						if (aRect.getMinY()<dYmin) dYmin=aRect.getMinY();
		      	if (aRect.getMaxY()>dYmax) dYmax=aRect.getMaxY();
					}
					else {
						bFound=true;
						dXmin=aRect.getMinX();
						dXmax=aRect.getMaxX();
						dYmin=aRect.getMinY();
						dYmax=aRect.getMaxY();
					}
				}
			}
 	   	if(!bFound) return null;
 	   	double dW=dXmax-dXmin;
 	   	if(dW<1000.) dW=1000.;
 	   	double dH=dYmax-dYmin;
 	   	if(dH<1000.) dH=1000.;
 	   	double dX0=(dXmin+dXmax-dW)/2.;
 	   	double dY0=(dYmin+dYmax-dH)/2.;
 	   	return new Rectangle2D.Double(dX0, dY0, dW, dH);
		}
    return null;
  }

  /**
   * True when every path-marked node lies in DrawRect, and also when none is marked.
   */
  public boolean isPathInRect(Rectangle2D.Double DrawRect){
  	CalcGraphNode Node;
  	for (int iNode=this.Nodes.size();--iNode>=0;) {
  		Node=this.Nodes.getAt(iNode);
  		if (Node!=null && Node.getCoord()!=null && Node.bPath){
  			if (!DrawRect.contains(Node.getCoord())) return false;
      }
    }
    return true;
  }

  public boolean find(MapGraphic MapGr, int iX, int iY) {
  	return find(MapGr, iX, iY, true);
  }

  /**
   * Hit test at pixel iX, iY. A node at distance 0 wins outright; otherwise an edge wins if it is
   * within 5 pixels, or within 10 when no node was found or the node is farther away. Failing
   * that, a node within 10 pixels wins. Example: an edge at 7 pixels and a node at 3 pixels choose
   * the node.
   */
  public boolean find(MapGraphic MapGr, int iX, int iY, boolean bNode) {
  	if(MapGr==null) return false;
  	boolean bFound=false;
		Point2D P=MapGr.getCoord(iX, iY);
 		double dX=P.getX();
		double dY=P.getY();
		MapGr.setCurrent(0);
		int iCurr;
		double dLen=(bNode) ? this.Nodes.find(MapGr, dX, dY) : 100;
		MapGr.log(99,"CalcGraph found node dLen = " + dLen);
		if (dLen==0) bFound=true;
		else {
			// The node selection is saved because the edge search may replace it; it is restored
			// when the node wins.
			iCurr=MapGr.getCurrent();
  		double dLen2=this.Edges.find(MapGr, dX, dY);
			MapGr.log(99,"CalcGraph found edge dLen = " + dLen2);
			if (dLen2>=0) {
				int iLen = MapGr.getLength(dLen2);
				if (iLen <= 5) bFound = true;
				else if (iLen <= 10) bFound=(dLen<0 || dLen>dLen2);
			}
			if (!bFound) {
  			if (dLen > 0) {
					int iLen= MapGr.getLength(dLen);
					if (iLen <= 10) {
						MapGr.setCurrent(iCurr);
  					bFound=true;
					}
				}
				if (!bFound) MapGr.setCurrent(0);
			}
		}			
  	return bFound;
  }

  public CalcGraphNode findNode(GISSight Sight, int iX, int iY) {
  	return this.Nodes.find(Sight, Sight.getCoord(iX, iY));
  }

  public CalcGraphNode findNode(GISSight Sight, Point2D.Double Pr) {
  	return this.Nodes.find(Sight, Pr);
  }

  public OptionsList findNodes(GISSight Sight, Point2D Pr, double dMLen){
    return this.Nodes.findNodes(Sight, Pr, dMLen);
  }

  public OptionsList findAllNodes(GISSight Sight, Point2D Pr, double dMLen){
    return(this.Nodes!=null) ? this.Nodes.findAllNodes(Pr, dMLen): null;
  }

  public boolean insertNode(CalcGraphNode Node) {
    return this.Nodes.add(Node);
  }

  public CalcGraphNode insertNode(GraphNode Node) {
    CalcGraphNode CNode=new CalcGraphNode(Node);
    this.Nodes.add(CNode);
    return CNode;        
  }

  public CalcGraphNode removeNode(int iNode) {
    return this.Nodes.remove(iNode);
  }

  public CalcGraphEdge removeEdge(int iEdge) {
    return this.Edges.remove(iEdge);
  }

  public boolean insertEdge(CalcGraphEdge Edge) {
  	// Registers the edge with both endpoint nodes before adding it to the collection, so the node
  	// edge lists and the collection stay in step.
  	Edge.getSource().insertEdge(Edge);
  	Edge.getEnd().insertEdge(Edge);
    return this.Edges.add(Edge);
  }

  public void insertEdge(CalcGraphEdge Edge, int iIndex) {
  	Edge.getSource().insertEdge(Edge);
  	Edge.getEnd().insertEdge(Edge);
    this.Edges.add(iIndex, Edge);
  }

  public OptionsList getCalcNodes(OptionsList aNodes) {
  	return this.Nodes.getCalcNodes(aNodes);
  }

  public DOMData EdgesFormXML(Sight aSight) throws ExceptionIS {
  	return this.Edges.FormXML(aSight);
  }

  /**
   * Falls back to the sight template when there is no graph or the graph gives no form, and always
   * adds a calc element.
   */
  public DOMData getFormXML(GISSight Sight, HttpServletRequest Request, boolean bEdit) throws ExceptionIS {
	  ISServlet.getParameterInt(Request,"ID_RETURN");
    DOMData aDoc=null;
    if (this.Gr!=null) aDoc=this.Gr.getFormXML(Sight, Request, bEdit);
    if (aDoc==null) aDoc=Sight.getTemplate();
    aDoc.addChildNode(aDoc.getRootNode(), "calc", true);
    return aDoc;
  }

  /**
   * Returns the node a point should use. That is the nearest node when within iMinToNode; else a
   * node split into the nearest edge when that edge is closer than the node; else a new node at
   * the point, joined to the nearest node by a straight two-point edge of the rounded distance.
   * Null only when there is no node at all. Example with iMinToNode 1: a node at 25 and an edge at
   * 8 split the edge; a node at 25 and an edge at 30 add a spur of length 25.
   */
  public CalcGraphNode setStartEnd(Point2D SE) {
		CalcGraphNode aNodeC=findNearestNode(SE);
		if (aNodeC!=null) {
			int iDN=(int)Math.round(aNodeC.distance(SE));
			if (Log.isDebug(98)) Log.info("Length to node "+iDN+" > "+this.iMinToNode+" id="+aNodeC.getID());
			CalcGraphEdge aEdgeC=null;
			if (iDN>this.iMinToNode) {
				aEdgeC=findNearestEdge(SE);
				if (aEdgeC!=null && iDN>aEdgeC.distance(SE)) {
					CalcGraphNode aNewNodeC=createNodeToEdge(aEdgeC, SE);
					if (aNewNodeC!=null) aNodeC=aNewNodeC;
				}
				else {									//create and insert a new node and edge
					if (Log.isDebug(98)) Log.info("Length to node "+iDN+" id="+aNodeC.getID());
					GraphNode aNode=this.Gr.createNode();
					aNode.setCoord(SE);
					aNode.setID(--this.iNewNodeID);
					CalcGraphNode aNodeS=createNode(aNode);
					insertNode(aNodeS);
					
					aEdgeC=createEdge(null);
					aEdgeC.setSource(aNodeS);
					aEdgeC.setEnd(aNodeC);
					aEdgeC.iLength=iDN;
					java.awt.geom.Point2D [] aPath=new Point2D.Double[2];
					aPath[0]=SE;
					aPath[1]=aNodeC.getCoord();
					aEdgeC.setPath(aPath);
					aEdgeC.calc();
					insertEdge(aEdgeC);
					aNodeC=aNodeS;
				}
			}
		}
		return aNodeC;
  }



// split the edge with a new node at point P
	public CalcGraphNode createNodeToEdge(CalcGraphEdge Edge, Point2D P) {
		
		// Splits Edge at P with a new node: E1 runs from the edge source to the new node and E2
		// from it to the edge end, both keeping the original GraphEdge. E1 takes the share dE1 of
		// length and time, which is the straight distance from the source divided by the edge
		// length, and E2 takes the remainder. Example: length 200, time 60 and a point 50 from the
		// source give E1 50 and 15, and E2 150 and 45.
		java.awt.geom.Point2D Pr=new Point2D.Double(P.getX(), P.getY());
		int iNr=Edge.getNearestPoint(Pr);
		if (Log.isDebug(98))
			Log.info("E Nr="+iNr + " n=" + Edge.getFullPath().length);
		double dE1=Pr.distance(Edge.getSource().getCoord())/Edge.iLength;
		if (Log.isDebug(98)) Log.info("E L="+Edge.iLength+" T="+Edge.iTime+" "
			+Edge.getSourceID()+" -> "+Edge.getEndID());

		GraphNode aNode=this.Gr.createNode();
		aNode.setID(--iNewNodeID);
		aNode.setCoord(P);
		CalcGraphNode aNodeC=createNode(aNode);
		insertNode(aNodeC);
		
		CalcGraphEdge E1=createEdge(Edge.getEdge());      //direction to new Node
		E1.setSource(Edge.getSource());
		E1.setEnd(aNodeC);
		E1.iLength=(int)Math.round(dE1*Edge.iLength);
		E1.iTime=(int)Math.round(dE1*Edge.iTime);
		
		Point2D [] aPath=Edge.getFullPath();
		// E1 is skipped when -iNr equals the path length. For iNr of 0 or more, its geometry is
		// the first iNr+1 points, then Pr and P; otherwise it is the first -iNr points and P. For
		// example, iNr 2 gives 5 points and iNr -3 gives 4.
		if (-iNr!=aPath.length) {
			int n= (iNr>=0) ? iNr+3 : -iNr + 1;
			if (Log.isDebug(98)) Log.info("E1 New n="+n);
			int i=n;
			Point2D [] aPath1 = new Point2D.Double[n];
			aPath1[--i]=P;
			if (iNr>=0) aPath1[--i]=Pr;
			while (--i>=0) {
				aPath1[i]=aPath[i];			//source
			}
			E1.setPath(aPath1);
			E1.calc();
			insertEdge(E1);
			if (Log.isDebug(98)) Log.info("E1 L="+E1.iLength+" T="+E1.iTime);
		}

		// E2 is skipped when iNr is -1. For iNr of 0 or more, its geometry is P, Pr and the last
		// length-iNr-1 points; otherwise it is P and the last length+iNr+1 points. For example,
		// with 6 points, iNr 2 gives P, Pr and points 3 to 5.
		if (iNr!=-1) {											//from new Node
			CalcGraphEdge E2=createEdge(Edge.getEdge());
			E2.setSource(aNodeC);
			E2.setEnd(Edge.getEnd());
			E2.iLength=Edge.iLength-E1.iLength;
			E2.iTime=Edge.iTime-E1.iTime;
			int n= (iNr>=0) ? aPath.length-iNr+1 : aPath.length + iNr + 2;
			if (Log.isDebug(98)) Log.info("E2 New n="+n);
			int i=-1;
			Point2D [] aPath2 = new Point2D.Double[n];
			aPath2[++i]=P;
			if (iNr>=0) aPath2[++i]=Pr;
			int ii=aPath.length;
			while (--n>i) {
				aPath2[n]=aPath[--ii];
			}
			E2.setPath(aPath2);
			E2.calc();
			insertEdge(E2);
			if (Log.isDebug(98)) Log.info("E2 L="+E2.iLength+" T="+E2.iTime);
			return aNodeC;
		}
		return aNodeC;
	}

	/**
	 * Needs at least one start and one end. Many starts with one end are swapped so the search
	 * runs from the single end; findTreeNew then spreads values and createPaths builds the result,
	 * and a reversed direction is swapped back afterwards.
	 */
	public boolean calcPath() {
		if (this.nStart > 0 && this.nEnd > 0) {
			if (this.nStart > 1 && this.nEnd == 1) swapStartEnd();

			boolean bRet=findTreeNew(null, null, false);

			if (bRet) {
	  		createPaths();
        if (!this.isStartEnd()) swapStartEnd();
			}
			return bRet;
		}
		return false;
	}

	/**
	 * Spreads values with calcDijkstra and builds one GraphTrack per end, or one per end and
	 * variant, reversing the tracks when the search ran from end to start. Returns null without
	 * starts and ends, or when the search fails. Unlike calcPath, no swap is done before the
	 * search.
	 */
	public ArrayList<GraphTrack> calcTracks() {
		if (this.nStart > 0 && this.nEnd > 0) {
			boolean bRet=calcDijkstra(null, null, false);
			if (bRet) {
				ArrayList<GraphTrack> aTracks = new ArrayList<GraphTrack>();
				CalcGraphNode Node;
				for (int i = this.Nodes.size(); --i >= 0;) {
					Node = this.Nodes.getAt(i);
					if (Node != null && Node.isChoose()) {
						if (this.nVariants > 0) {
							for (int iVariant = 0; iVariant < this.nVariants; iVariant++) {
								GraphTrack aPath = new GraphTrack();
								aPath.create(0, Node, iVariant);
								if (aPath.size() > 0) {
									if (!isStartEnd()) aPath.swap();
									aTracks.add(aPath);
								}
							}
						}
						else {
							GraphTrack aPath = new GraphTrack();
							aPath.create(0, Node);
							if (aPath.size() > 0) {
								if (!isStartEnd()) aPath.swap();
								aTracks.add(aPath);
							}
						}
					}
				}
				if (!isStartEnd()) swapStartEnd();
				return aTracks;
			}
		}
		return null;
	}

  /**
   * Returns 2 after a successful search, having zoomed the sight to the paths. Returns 1 when
   * points are missing or the search fails, clearing the paths, and 0 only if a Throwable occurs
   * before a result is set. The sight is marked for redraw in the first two cases.
   */
  public int calcPath(GISSight aSight){
  	int iRet=0;
  	try {
    	if (aStartPoints!=null && aEndPoints!=null) {
    		boolean bRet = calcPath();
    		if (bRet) {
    			aSight.gotoDrawRect(getPathsRect());
  		    aSight.setComment("PathsTestForm");
          iRet=2;
    		}
  			else {
					this.aPaths=null;
          iRet=1;
    		}
    	}
    	else iRet=1;
      aSight.setFGRedraw();
   	}
  	catch(Throwable aE) {
    	aSight.log(aE);
    }
    return iRet;
  }

	public boolean calcPathOld() {
		if (this.nStart > 0 && this.nEnd > 0) {
			if (this.nStart > 1 && this.nEnd == 1) swapStartEnd();

			// Same flow as calcPath, but values are spread with the round-based FindSubtree, which
			// always reports success.
			boolean bRet=FindSubtree(null, null, true);

			if (bRet) {
	  		createPaths();
        if (!this.isStartEnd()) swapStartEnd();
			}
			return bRet;
		}
		return false;
	}

  /**
   * Same result codes as calcPath(GISSight), but using calcPathOld.
   */
  public int calcPathOld(GISSight aSight){
  	int iRet=0;
  	try {
    	if (aStartPoints!=null && aEndPoints!=null) {
    		boolean bRet = calcPathOld();
    		if (bRet) {
    			aSight.gotoDrawRect(getPathsRect());
  		    aSight.setComment("PathsTestForm");
          iRet=2;
    		}
  			else {
					this.aPaths=null;
          iRet=1;
    		}
    	}
    	else iRet=1;
      aSight.setFGRedraw();
   	}
  	catch(Throwable aE) {
    	aSight.log(aE);
    }
    return iRet;
  }

  public void set(GISSight aSight, HttpServletRequest aRequest) throws ExceptionIS {
		String sCoords;
		int i;
  	// Text up to the second space is read as the coordinate pair and the rest as a name: "100 200
  	// Home" gives coordinates "100 200" and name Home, while "100 200" is used whole with no name.
  	// Each request adds points rather than replacing them, and the path is then recalculated.
  	if (ISServlet.hasParameter(aRequest,"START")) {
			sCoords=ISServlet.getParameterString(aRequest,"START");
			i=sCoords.indexOf(' ');
			i=sCoords.indexOf(' ',i+1);
			if (i>0) {
				setStartPoint(GlobalGIS.getCoordFromXY(sCoords.substring(0, i)));
				this.sStartName=sCoords.substring(i+1);
			}
			else {
				setStartPoint(GlobalGIS.getCoordFromXY(sCoords));
				this.sStartName=null;
			}
    }
  	if (ISServlet.hasParameter(aRequest,"END")) {
			sCoords=ISServlet.getParameterString(aRequest,"END");
			i=sCoords.indexOf(' ');
			i=sCoords.indexOf(' ',i+1);
			if (i>0) {
				setEndPoint(GlobalGIS.getCoordFromXY(sCoords.substring(0, i)));
				this.sEndName=sCoords.substring(i+1);
			}
			else {
				setEndPoint(GlobalGIS.getCoordFromXY(sCoords));
				this.sEndName=null;
			}
		}
		calcPath(aSight);
	}

	public DOMData PlanTestFormXML(GISSight aSight, HttpServletRequest Request, boolean bEdit) throws ExceptionIS {
		// ID_RETURN 9 returns null; 1 takes the start and end names from the request and marks a
		// redraw; any other number gives 0. A non-numeric value makes parseInt throw.
		String sRet=Request.getParameter("ID_RETURN");
		int iRet=0;
		if(sRet!=null) {
			iRet=Integer.parseInt(sRet);
			if (iRet==9) return null;
			else if (iRet==1) {
				this.sStartName=Request.getParameter("ID_START_NAME");
				this.sEndName=Request.getParameter("ID_END_NAME");
				aSight.setFGRedraw();
				iRet=1;
			}
			else iRet=0;
		}
		DOMData Doc=aSight.getTemplate();
		Node aRoot=Doc.getRootNode();
		// Every stored point is listed with the shared start or end name, followed by the sums of
		// the last trace.
		if (this.aStartPoints!=null) {
			for (int i = 0; i < this.aStartPoints.length; i++) {
				if (this.aStartPoints[i]!=null) {
					Node aStart=Doc.createChildNode(aRoot, "start");
					Doc.addChildNode(aStart, "coord", GlobalGIS.toString(this.aStartPoints[i]));
					Doc.addChildNode(aStart, "name", this.sStartName);
				}
			}
		}
		if (this.aEndPoints!=null) {
			for (int i = 0; i < this.aEndPoints.length; i++) {
				if (this.aEndPoints[i]!=null) {
					Node aEnd=Doc.createChildNode(aRoot, "end");
					Doc.addChildNode(aEnd, "coord", GlobalGIS.toString(this.aEndPoints[i]));
					Doc.addChildNode(aEnd, "name", this.sEndName);
				}
			}
		}
		Doc.addChildNode(aRoot, "sum_time", this.getSumTime());
		Doc.addChildNode(aRoot, "sum_time_h", GlobalDate.getTimeHM(this.getSumTime()));
		Doc.addChildNode(aRoot, "sum_length", this.getSumLength());
		Doc.addChildNode(aRoot, "sum_length_km", GlobalFunc.getLengthKM(this.getSumLength()));
		Doc.addChildNode(aRoot, "return", iRet);
		return Doc;
	}

	/**
	 * Collects the end nodes that have an opt, ordered by CalcGraphNode.isBetter. Each new node is
	 * placed after the last existing entry, scanning from the end, for which isBetter returns
	 * false, or at the front when it returns true for all of them.
	 */
	public ArrayList<CalcGraphNode> getBestNodes() {
		long lSTime = new java.util.Date().getTime();
		ArrayList<CalcGraphNode> aBestNodes = new ArrayList<CalcGraphNode>();
		for (int i = this.Nodes.size(); --i >= 0;) {
			CalcGraphNode aNode = this.Nodes.getAt(i);
			if (aNode != null && aNode.isChoose()) {
				CalcBest aBest = aNode.getOpt();
				if (aBest != null) {
					if (Log.isDebug(98))
						Log.info(" best node: " + aNode.getID() + " " + aBest.getOpt());
					int j;
					CalcGraphNode aOldBestNode;
					for (j = aBestNodes.size(); --j >= 0;) {
						aOldBestNode = aBestNodes.get(j);
						if (aOldBestNode.isBetter(aBest, this))
							continue;
						aBestNodes.add(j + 1, aNode);
						if (Log.isDebug(98))
      	    			Log.info(" best node: " + aNode.getID() + " " + aBest.getOpt() + " put " + (j + 1));
						break;
					}
					if (j < 0) {
						aBestNodes.add(0, aNode);
						if (Log.isDebug(98))
							Log.info(" best node: " + aNode.getID() + " " + aBest.getOpt() + " put 0");
					}
				}
				else if (Log.isDebug(98))
					Log.info(" best node: " + aNode.getID() + " best is null");
			}
		}
		if (Log.isDebug(5))
			Log.info("createPaths Time: " + GlobalFunc.getPeriod(lSTime));
		return aBestNodes;
	}

	/**
	 * Queue entry of findTreeNewSub: the edge, the way to cross it (1 from the source, 2 from the
	 * end) and the distance cost used for ordering.
	 */
	private class NextCalc{
		private CalcGraphEdge aEdge;

		public CalcGraphEdge getEdge(){
			return this.aEdge;
		}

		private int iWay;

		public int getWay(){
			return this.iWay;
		}

		private double dCost;
		
		public NextCalc(CalcGraphEdge aEdge, int iWay, double dCost) {
			this.aEdge=aEdge;
			this.iWay=iWay;
			this.dCost=dCost;
		}
	}

	// keeps at most 10 entries, ordered by descending cost
	public static void insertOrder(ArrayList<NextCalc> aCalcs, NextCalc aNewCalc){
		// When 10 entries are held, the largest-cost entry at index 0 is dropped to make room, or
		// the new one is discarded if nothing costs more. Example: costs [50, 30, 10] and a new 20
		// give [50, 30, 20, 10].
		int n=aCalcs.size();
		int i=n;
		while (--i>=0) {
			NextCalc aCalc=aCalcs.get(i);
			if (aCalc.dCost>aNewCalc.dCost) {
				if (n>=10) {
					aCalcs.remove(0);
				}
				else {
					i++;
				}
				aCalcs.add(i, aNewCalc);
				break;
			}
		}
		if (i<0 && n<10) {
			aCalcs.add(0, aNewCalc);
		}
	}

	// Dijkstra algorithm
	public boolean calcDijkstra(CalcGraphNode NodeS, CalcGraphNode NodeE, boolean bContinue) {
		// Seeds a queue with every edge side that holds a stored best and is not marked
		// calculated. It then repeatedly takes the lowest-cost entry, sets the value of the far
		// node and queues the neighbour edges whose stored best improves. It stops when the queue
		// empties, when an end improves with only a single pair, or when the lowest waiting cost
		// reaches the largest best over all start-end slots.
		boolean bRet = false;
		long lSTime = new java.util.Date().getTime();
		int iStepsS = 0;
		int iStepsE = 0;
		int iS = 0;
		try {
			if (NodeS != null) {
				if (this.bAll)
					zeroCalc();
				NodeS.setOpt(0, this);
			}
			if (NodeE != null)
				NodeE.setEnd(1);
			// Here -1 marks an unset slot, unlike the 0 used by findTreeNew.
			if (this.nStart * this.nEnd > 1) {
				this.maxTimes = new int[this.nStart * this.nEnd];
				for (int i = this.maxTimes.length; --i >= 0;) {
					this.maxTimes[i] = -1;
				}
			}
			CalcGraphEdge aEdge;
			boolean bOptS, bOptE;
			int iMaxOpt = 0;
			int iMaxMax = -1;
			ArrayList<NextCalcInt> aCalcs = new ArrayList<NextCalcInt>(1000);
			for (int i = 0; i < this.Edges.size();) {
				aEdge = this.Edges.getAt(i++);
				if (aEdge != null && aEdge.isOK()) {
					CalcBest aNewOpt;
					bOptS = aEdge.isOK(1) && !aEdge.isCalcS() && aEdge.getCalcBestS() != null;
					bOptE = aEdge.isOK(2) && !aEdge.isCalcE() && aEdge.getCalcBestE() != null;
					if (bOptS) {
						aNewOpt = aEdge.getCalcBestS().getOpt(aEdge, this, false, true);
						if (aNewOpt != null) {
							iStepsS++;
							aEdge.setCalcS(false);
							// The queue key comes from getOptBest, given the current lowest
							// waiting cost.
							int iOpt = aNewOpt.getOptBest(iMaxOpt);
							insertOrder(aCalcs, new NextCalcInt(aEdge, 1, iOpt));
						}
					}
					if (bOptE) {
						aNewOpt = aEdge.getCalcBestE().getOpt(aEdge, this, false, false);
						if (aNewOpt != null) {
							iStepsE++;
							aEdge.setCalcE(false);
							int iOpt = aNewOpt.getOptBest(iMaxOpt);
							insertOrder(aCalcs, new NextCalcInt(aEdge, 2, iOpt));
						}
					}
				}
			}
			int iUnset;
			CalcGraphEdge aNextEdge;
			CalcGraphNode aNextNode;
			do {
				iS++;
				// The queue is kept in descending cost order, so the last entry is the cheapest.
				// An empty queue at this point makes remove throw, which the catch logs, leaving
				// the result false.
				NextCalcInt aNextCalc = aCalcs.remove(aCalcs.size() - 1);
				iMaxOpt = aNextCalc.iCost;	//lowest cost still waiting, continue expand
				if (iMaxMax >= 0 && iMaxOpt >= iMaxMax)
					break;
				aEdge = aNextCalc.aEdge;
				int iWay = aNextCalc.iWay;
				CalcBest aNewOpt = null;
				CalcBest aBest = null;
				CalcGraphNode aNodeS;
				CalcGraphNode aNodeE;
				if (iWay == 1) {
					// Entries whose side was marked calculated since queuing are skipped.
					if (aEdge.isCalcS())
						continue;
					aBest = aEdge.getCalcBestS();
					aNodeS = aEdge.getSource();
					aNodeE = aEdge.getEnd();
				}
				else {
					if (aEdge.isCalcE())
						continue;
					aBest = aEdge.getCalcBestE();
					aNodeS = aEdge.getEnd();
					aNodeE = aEdge.getSource();
				}
				aNewOpt = aBest.getOpt(aEdge, this, false);
				boolean bOpt = false;

				CalcBest aOldOpt = aNodeE.getOpt();
				String sOldOpt = "";

				if (Log.isDebug(99))
					sOldOpt = (aOldOpt != null) ? aOldOpt.toString() : "  -  ";

				if (aNewOpt != null) {
					bOpt = aNodeE.setOpt(aNewOpt, this);
					if (Log.isDebug(99))
						Log.info(iRec+" "+iWay+" "+bOpt+" "+ " edge "+ aNodeS.getID() +"->"+aNodeE.getID()
							+ " opt="+ aNewOpt.toString()
							+ " old opt="+sOldOpt);

					if (bOpt && aNodeE.isChoose()) {
						if (Log.isDebug(95)) {
							sOldOpt = (aNodeE.getOpt() != null) ? aNodeE.getOpt().toString() : "  -  ";
							String sNewOpt = aNewOpt.toString();
							Log.info("new opt=" + sNewOpt + " old opt=" + sOldOpt + " ID=" + aNodeE.getID());
						}
						// Fills this end's slots as in findTreeNewSub, with a missing variant
						// writing -1, then takes the maximum over all slots. One unset slot means
						// no bound; otherwise the search stops once the current cost reaches the
						// bound. Example: nStart 2 and one end reached with 40 and 55 give bound
						// 55, and popping a cost of 55 or more ends the loop.
						if (this.maxTimes != null) {
							iMaxMax = -1;
							int iE = aNodeE.getEnd() * this.nStart - 1;
							for (int i = this.nStart; --i >= 0;) {
								this.maxTimes[iE] = (this.nVariants > 0) ?
									((((CalcBestVariants) aNewOpt).getVariant(i)!=null) ?
										((CalcBestVariants) aNewOpt).getVariant(i).getOpt() : -1)
									: aNewOpt.getOpt();
								if (this.maxTimes[iE] > iMaxMax)
									iMaxMax = this.maxTimes[iE];
								iE--;
							}
							iUnset = this.maxTimes.length;
							while (--iUnset >= 0) {
								if (this.maxTimes[iUnset] < 0)
									break;	//set iMaxMax = -1
								if (this.maxTimes[iUnset] > iMaxMax)
									iMaxMax = this.maxTimes[iUnset];	// the largest over every end
							}
							if (iUnset >= 0)
								iMaxMax = -1;
							else if (iMaxOpt >= iMaxMax)
								break;
						}
						else
							break;
					}
					// Each incident edge is offered the new value on the side where it leaves
					// aNodeE. The stored best is set tentatively and restored when the edge's
					// onward value is null or not an improvement; otherwise the edge is queued
					// with its side unmarked.
					for (int iE = aNodeE.getEdgesSize(); --iE >= 0;) {
						aNewOpt = aBest.getOpt(aEdge, this, false);
						aNextEdge = aNodeE.getEdge(iE);
						if (aNextEdge.getSource().equals(aNodeE)) {
							aNextNode = aNextEdge.getEnd();
							if (Log.isDebug(99)) {
								CalcBest aOldNextOpt = aNextEdge.getCalcBestS();
								Log.info(" next 1 "+aNextEdge.toString()+" opt=" + aNewOpt+" "+aOldNextOpt);
							}
							if (aNextEdge.isOK(1)) {
								aOldOpt = aNextEdge.getCalcBestS();
								if (aNextEdge.setCalcBestS(aNewOpt, this)) {
									CalcBest aNextOpt = aNextEdge.getCalcBestS().getOpt(aNextEdge, this, true);
									if (aNextOpt != null && (aOldOpt == null || aOldOpt.isBetter(aNewOpt, this))) {
										iStepsS++;
										aNextEdge.setCalcS(false);
										int iOpt = aNextOpt.getOptBest(iMaxOpt);
										insertOrder(aCalcs, new NextCalcInt(aNextEdge, 1, iOpt));
										if (Log.isDebug(99)) {
											CalcBest aOldNextOpt = aNextNode.getOpt();
											Log.info(" edge "+aNextEdge.toString()+" 1 opt="+aNextOpt+" "+aOldNextOpt);
										}
										continue;
									}
									else
										aNextEdge.setCalcBestS(aOldOpt);
								}
							}
						}
						else {
							if (Log.isDebug(99)) {
								CalcBest aOldNextOpt = aNextEdge.getCalcBestE();
								Log.info(" next 2 "+aNextEdge.toString()+" opt=" + aNewOpt + " " + aOldNextOpt);
							}
							aNextNode = aNextEdge.getSource();
							if (aNextEdge.isOK(2)) {
								aOldOpt = aNextEdge.getCalcBestE();
								if (aNextEdge.setCalcBestE(aNewOpt, this)) {
									CalcBest aNextOpt = aNextEdge.getCalcBestE().getOpt(aNextEdge, this, true, false);
									if (aNextOpt != null && (aOldOpt == null || aOldOpt.isBetter(aNewOpt, this))) {
										iStepsE++;
										aNextEdge.setCalcE(false);
										int iOpt = aNextOpt.getOptBest(iMaxOpt);
										insertOrder(aCalcs, new NextCalcInt(aNextEdge, 2, iOpt));
										if (Log.isDebug(99)) {
											CalcBest aOldNextOpt = aNextNode.getOpt();
											Log.info(" edge "+aNextEdge.toString()+" 2 opt="+aNextOpt+" "+aOldNextOpt);
										}
										continue;
									}
									else
										aNextEdge.setCalcBestE(aOldOpt);
								}
							}
						}
					}
					// Progress is logged every 1000 steps at debug level 98.
					if ((iS % 1000) == 0 && Log.isDebug(98)) {
						StringBuffer aMsg = new StringBuffer("calc move ");
						aMsg.append(iMaxOpt);
						aMsg.append(" ");
						aMsg.append(aCalcs.size());
						aMsg.append(" iS ");
						aMsg.append(iS);
						aMsg.append(" iSS ");
						aMsg.append(iStepsS);
						aMsg.append(" iSE ");
						aMsg.append(iStepsE);
						Log.info(aMsg.toString());
					}
				}
			} while (aCalcs.size() > 0);
			// With an explicit end, its mark is cleared and the path traced; without one, a
			// completed spread counts as success.
			if (NodeE != null) {
				NodeE.setEnd(0);
				if (NodeE.hasOpt()) {
					bRet = signPathNew(NodeE, null);
				}
			}
			else
				bRet = true;
		}
		catch (Throwable aE) {
			Log.info(aE);
		}
		if (Log.isDebug(5)) {
			long lETime = new java.util.Date().getTime() - lSTime;
			Log.info("Calc Time: " + lETime + "ms " + bRet + " " + iS + " " + iStepsS + " " + iStepsE);
		}
		return bRet;
	}

	/**
	 * Queue entry of calcDijkstra: the edge, the way and an integer cost.
	 */
	private class NextCalcInt {
		private CalcGraphEdge aEdge;
		private int iWay;
		private int iCost;

		public NextCalcInt(CalcGraphEdge aEdge, int iWay, int iCost) {
			this.aEdge = aEdge;
			this.iWay = iWay;
			this.iCost = iCost;
		}
	}

	public static void insertOrder(ArrayList<NextCalcInt> aCalcs, NextCalcInt aNewCalc) {
		// Unlike the capped version, this keeps every entry. A new entry goes after every larger
		// cost and before equal ones, so among equal costs the older entries are taken first.
		// Example: [9, 5, 5, 2] and a new 5 give [9, 5new, 5, 5, 2].
		int n = aCalcs.size();
		int i = n;
		while (--i >= 0) {
			NextCalcInt aCalc = aCalcs.get(i);
			if (aCalc.iCost > aNewCalc.iCost) {
				aCalcs.add(i + 1, aNewCalc);
				break;
			}
		}
		if (i < 0)
			aCalcs.add(0, aNewCalc);
	}

	public boolean isRestrictions() {
		return true;
	}

	public boolean isUTurnAllowed() {
		return true;
	}
}
