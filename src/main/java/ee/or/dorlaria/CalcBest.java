/*
 * Builds a back-linked chain of partial optima for a graph search: each link holds an integer
 * optimum, the edge that reached it and the link it grew from. getOpt extends a link across an
 * edge, isBetter and setOpt choose between links by the graph's minimize flag, and the sum methods
 * walk the chain back.
 */
package ee.or.dorlaria;

import ee.or.is.Log;

public class CalcBest {
	/**
		Vahepealse optimumi
	*/
	private int iOpt;
	public int getOpt()					{ return iOpt; }
	public void setOpt(int iOpt)		{ this.iOpt = iOpt; }
	public int getOptBest(int iMaxOpt)	{ return iOpt; }

	private CalcBest aPrevBest	= null;
	public CalcBest getPrevBest()	{ return aPrevBest; }
	public void setPrevBest(CalcBest aPrevBest)	{ this.aPrevBest = aPrevBest; }

	private CalcGraphEdge	aEdge = null;
	public CalcGraphEdge getEdge()	{ return aEdge; }
	public void setEdge(CalcGraphEdge aEdge) { this.aEdge = aEdge; }

	public CalcBest() {}
	/** algoptimiumi loomine*/
	public CalcBest(int iOpt) { this.iOpt = iOpt; }

	public void zero() {
		iOpt		= 0;
		aPrevBest	= null;
	}

	/**
	 * Strict comparison: with this at 10 and the new link at 7, iMin is -3, so true when
	 * minimizing and false when maximizing; equal values give false either way.
	 */
	public boolean isBetter(CalcBest aNewBest, CalcGraph aGraph) {
		if (aNewBest == null)
			return false;
		int iMin = aNewBest.getOpt() - getOpt();
		return (aGraph.isMinimize()) ? iMin < 0 : iMin > 0;
	}

	public CalcBest getOpt(CalcGraphEdge aEdge, CalcGraph aGraph, boolean bEdge) {
		int iNewOpt;
		CalcBest aNewOpt = null;
		// The edge that reached the previous link goes to the restriction check with this link's
		// edge and the candidate edge.
		CalcGraphEdge aFromEdge = (aPrevBest != null) ? aPrevBest.getEdge() : null;
		// Short-circuit order: the graph's value is computed only when this link has no edge or no
		// restriction applies, and a value of zero or less yields null, so the chain stops here.
		if ((this.aEdge == null || !this.aEdge.hasRestriction(aEdge, aFromEdge, aGraph)) &&
			(iNewOpt = aGraph.getOpt(this.iOpt, aEdge)) > 0) {
			aNewOpt = new CalcBest(iNewOpt);
			aNewOpt.aEdge		= aEdge;		// lingipoolne utility
			aNewOpt.aPrevBest	= this;
		}
		return aNewOpt;
	}
	public CalcBest getOpt(CalcGraphEdge aEdge, CalcGraph aGraph, boolean bEdge, boolean bSource) {
		return getOpt(aEdge, aGraph, bEdge);
	}

	/**
		Kas see optimum on parem kui aOldOpt (või aOldOpt puudub)
	*/
	public boolean setOpt(CalcBest aOldOpt, CalcGraph aGraph) {
		// True when there is no old link or this one is strictly better; a tie keeps the old one.
		boolean bRet = true;
		if (aOldOpt != null) {
			bRet = aOldOpt.isBetter(this, aGraph);
		}
		return bRet;
	}

	/**
		Kas selle optimumi tekitamine oli alguson
	*/
	public boolean isStart() {
		if (aPrevBest == null)
			return true;
		return false;
	}

	/**
		Läbib eelnevate optimumide ahela ja summeerib lingipikkused
	*/
	public int getSumLength(CalcGraphNode NodeE) {
		// The walk stops at the first link without an edge or at the chain's end; NodeE is the
		// node reached so far, so an edge whose source is that node is walked to its end, letting
		// edges run either way.
		int iSumLength = 0;
		CalcBest aOpt = this;
		while (true) {
			CalcGraphEdge aEdge = aOpt.getEdge();
			if (aEdge == null)
				break;
			iSumLength	+= aEdge.iLength;
			CalcGraphNode NodeS = aEdge.getSource();
			if (NodeS.equals(NodeE))
				NodeS = aEdge.getEnd();
			else
				NodeS = aEdge.getSource();
			if (Log.isDebug(99))
				Log.info("node " + NodeS.getID() + " " + iSumLength + " " + aEdge.getSourceID() + "->" + aEdge.getEndID());
			aOpt = aOpt.getPrevBest();
			NodeE = NodeS;
			if (aOpt == null)
				break;
		}
		if (Log.isDebug(95))
			Log.info(" sum length="+iSumLength);
		return iSumLength;
	}

	/**
		Läbib eelnevate optimumide ahela ja summeerib lingiajad
	*/
	public int getSumTime(CalcGraphNode NodeE) {
		// Same walk as getSumLength, adding edge times.
		int iSumTime = 0;
		CalcBest aOpt = this;
		while (true) {
			CalcGraphEdge aEdge = aOpt.getEdge();
			if (aEdge == null)
				break;
			iSumTime	+= aEdge.iTime;
			CalcGraphNode NodeS = aEdge.getSource();
			if (NodeS.equals(NodeE))
				NodeS = aEdge.getEnd();
			else
				NodeS = aEdge.getSource();
			if (Log.isDebug(99))
				Log.info("node " + NodeS.getID() + " " + iSumTime + " " + aEdge.getSourceID() + "->" + aEdge.getEndID());
			aOpt = aOpt.getPrevBest();
			NodeE = NodeS;
			if (aOpt == null)
				break;
		}
		if (Log.isDebug(95))
			Log.info(" sum length="+iSumTime);
		return iSumTime;
	}

	public String toString() {
		return Integer.toString(iOpt);
	}
}
