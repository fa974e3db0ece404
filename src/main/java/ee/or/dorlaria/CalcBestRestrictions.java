/*
 * Keeps one best link per edge of a node: slot i belongs to the node's edge i, and the constructor
 * fills only the slot of the given link's edge.
 */
package ee.or.dorlaria;

public class CalcBestRestrictions
	extends CalcBest {
	private CalcBest[]	aCalcBests	= null;
	private CalcGraphNode aNode		=null;

	public CalcBestRestrictions(CalcGraphNode aNode, CalcBest aCalcBest) {
		this.aNode		= aNode;
		int n = aNode.getEdgesSize();
		aCalcBests = new CalcBest[n];
		for(int i = n; --i>=0;) {
			CalcGraphEdge aEdge = aNode.getEdge(i);
			aCalcBests[i] = (aEdge.equals(aCalcBest.getEdge())) ? aCalcBest : null;
		}
	}
    
	/**
	 * True whenever the new link's edge belongs to the node, even if the stored link stays; it is
	 * replaced only when empty or beaten.
	 */
	public boolean setBetter(CalcBest aNewBest, CalcGraph aGraph) {
		if (aNewBest == null || aCalcBests == null)
			return false;
		int n = aCalcBests.length;
		for(int i = n; --i>=0;) {
			CalcGraphEdge aEdge = aNode.getEdge(i);
			if (!aEdge.equals(aNewBest.getEdge()))
				continue;
			if (aCalcBests[i] == null || aCalcBests[i].isBetter(aNewBest, aGraph))
				aCalcBests[i] = aNewBest;
			return true;
		}
		return false;
	}
}
