/*
 * Holds several alternative chains side by side, one CalcBest per slot, with the count from the
 * graph's getVariants. getOpt extends every slot across an edge into a new object, setOpt merges
 * it slotwise with an older one, and getOpt() and getOptBest reduce the slots to one number. Slots
 * are paired by index, with the other side cast to this class.
 */
package ee.or.dorlaria;

public class CalcBestVariants
     extends CalcBest {
	/**
		Vahepealse optimumi, kus lõpplahenduseks on mitu alternatiivset/optimumi
	*/
	private CalcBest[]	aVariants	= null;
	public CalcBest getVariant(int i)	{ return (i>=0 && i<aVariants.length) ? aVariants[i] : null; }
	public void setVariant(int i, CalcBest aVariant)	{ aVariants[i] = aVariant; }

	public CalcBestVariants(int iOpt, CalcGraph aGraph) {
		super(iOpt);
		// The slot array exists only for a positive count; the methods that loop over it need it.
		int nVariants	= aGraph.getVariants();
		if (nVariants > 0)
			aVariants	= new CalcBest[nVariants];
	}

	/**
	 * True as soon as any slot improves: the new slot is strictly better, or the old one is empty
	 * while the new one is filled.
	 */
	public boolean isBetter(CalcBest aNewBest, CalcGraph aGraph) {
		if (aNewBest == null)
			return false;
		for(int i=aVariants.length; --i >= 0; ) {
			CalcBest aLast		= aVariants[i];
			CalcBest aNewLast	= ((CalcBestVariants)aNewBest).getVariant(i);
			if (aLast != null) {
				if (aLast.isBetter(aNewLast, aGraph) )
					return true;
			}
			else {
				if (aNewLast != null)
					return true;
			}
		}
		return false;
	}

	/** liikudes edasi leida uus tipp*/
	public CalcBest getOpt(CalcGraphEdge aEdge, CalcGraph aGraph, boolean bEdge) {
		// Each slot is extended on its own; one that cannot be extended stays empty in the result
		// and, when bEdge is set, is cleared here too. Null means no slot was extended.
		CalcBestVariants aNewOpt = new CalcBestVariants(0, aGraph);
		CalcBest aNewVariant;
		boolean	bEmpty = true;
		// iga variandi edasiarendamine
		for (int i=0; i < this.aVariants.length; i++) {
			CalcBest aVariant = this.aVariants[i];
			if (aVariant != null && (aNewVariant = aVariant.getOpt(aEdge, aGraph, bEdge)) != null) {
				aNewOpt.setVariant(i, aNewVariant);
				bEmpty				= false;
			}
			else {
				if (bEdge)
					// mitte variant vigane
					setVariant(i, null);
			}
		}
		if (bEmpty)
			aNewOpt = null;
		return aNewOpt;
	}
	/** liikudes edasi leida uus tipp*/
	public CalcBest getOpt(CalcGraphEdge aEdge, CalcGraph aGraph, boolean bEdge, boolean bSource) {
		// Like the three-argument getOpt, but an extended slot is dropped, and cleared here, when
		// the best stored on the edge (getCalcBestE when bSource, else getCalcBestS) has the same
		// optimum; it still counts as extended, so the result may be non-null yet empty.
		CalcBestVariants aNewOpt = new CalcBestVariants(0, aGraph);
		CalcBest aNewVariant;
		boolean	bEmpty = true;
		// iga variandi edasiarendamine
		for (int i=0; i < this.aVariants.length; i++) {
			CalcBest aVariant = this.aVariants[i];
			if (aVariant != null && (aNewVariant = aVariant.getOpt(aEdge, aGraph, bEdge)) != null) {
				CalcBest aOldVariant;
				if (bSource)
					aOldVariant	= aEdge.getCalcBestE();
				else
					aOldVariant	= aEdge.getCalcBestS();
				if (aOldVariant==null || aOldVariant.getOpt() != aNewVariant.getOpt())
					// ei kõndi taha ja uuesti sisse variandiga aNewVariant
					aNewOpt.setVariant(i, aNewVariant);
				else
					setVariant(i, null);
				bEmpty 	= false;
			}
			else {
				if (bEdge)
					// mitte variant vigane
					setVariant(i, null);
			}
		}
		if (bEmpty)
			aNewOpt = null;
		return aNewOpt;
	}
	
	/** liikudes edasi leida uus tipp*/
	public CalcBest getOptOld(CalcGraphEdge aEdge, CalcGraph aGraph, boolean bEdge) {
		// Same steps as the three-argument getOpt.
		CalcBestVariants aNewOpt = new CalcBestVariants(0, aGraph);
		CalcBest aNewVariant;
		boolean	bEmpty = true;
		// iga variandi edasiarendamine
		for (int i=0; i < this.aVariants.length; i++) {
			CalcBest aVariant = this.aVariants[i];
			if (aVariant != null && (aNewVariant = aVariant.getOpt(aEdge, aGraph, bEdge)) != null) {
				aNewOpt.setVariant(i, aNewVariant);
				bEmpty				= false;
			}
			else {
				if (bEdge)
					// mitte variant vigane
					setVariant(i, null);
			}
		}
		if (bEmpty)
			aNewOpt = null;
		return aNewOpt;
	}

	/**
		Võrdleb variante aOldOpt variantidega; kus vana on parem, võetakse vana
	*/
	public boolean setOpt(CalcBest aOldOpt, CalcGraph aGraph) {
		// Keeps the better link slot by slot and reports whether any new slot won. Minimizing, old
		// 5,empty against new 3,4 keeps 3,4 and returns true; new 6,empty copies 5 back and
		// returns false.
		boolean bRet = false;
		if (aOldOpt != null) {
			// Uute optimumite kant variantide võrdlus
			for (int iV = this.aVariants.length; --iV>=0;) {
				CalcBest aNewOpt = getVariant(iV);
				CalcBest aOpt	 = ((CalcBestVariants)aOldOpt).getVariant(iV);
				if (aOpt != null) {
					if (aOpt.isBetter(aNewOpt, aGraph)) {
						// korrektne optimum
						bRet = true;
					}
					else {
						setVariant(iV, aOpt);
					}
				}
				else {
					bRet = (aNewOpt != null) ? true : bRet;
				}
			}
		} // hasOpt
		else
			bRet = true;
		return bRet;
	}

	/**
	 * Opposite direction: slots of aNewOpt that beat this object's slots are copied in.
	 */
	public boolean setOptXX(CalcBest aNewOpt, CalcGraph aGraph) {
		if (aNewOpt == null)
			return false;
		boolean bRet = false;
		// Uute optimumite kant variantide võrdlus
		for (int iV = this.aVariants.length; --iV>=0;) {
			CalcBest aOpt = getVariant(iV);
			CalcBest aNew = ((CalcBestVariants)aNewOpt).getVariant(iV);
			if (aOpt==null && aNew != null || aOpt != null && aOpt.isBetter(aNew, aGraph)) {
				// korrektne optimum
				setVariant(iV, aNew);
				bRet = true;
			}
		}
		return bRet;
	}
	/**
	 * Also writes this object's slot back into aNewOpt when it wins; an empty slot here always
	 * takes the other and counts as improved.
	 */
	public boolean setOptXXX(CalcBest aNewOpt, CalcGraph aGraph) {
		if (aNewOpt == null)
			return false;
		boolean bRet = false;
		// Uute optimumite kant variantide võrdlus
		for (int iV = 0; iV < this.aVariants.length; iV++) {
			CalcBest aOpt = getVariant(iV);
			CalcBest aOpt2 = ((CalcBestVariants)aNewOpt).getVariant(iV);
			if (aOpt == null || aOpt.isBetter(aOpt2, aGraph)) {
				// korrektne optimum
				setVariant(iV, aOpt2);
				bRet = true;
			}
			else if (aOpt != null && (aOpt2==null || aOpt2.isBetter(aOpt, aGraph))){
				((CalcBestVariants)aNewOpt).setVariant(iV, aOpt);
			}
		}
		return bRet;
	}
	public void setOpt(int iOpt, int iVariant) {
		// A start link: no edge and no previous link.
		aVariants[iVariant] = new CalcBest(iOpt);
	}

	public int getOpt() {
		// The first filled slot sets the result whatever its value; later only smaller positive
		// values replace it. Slots 7, 3 and empty give 3.
		int iMinOpt = 0;
		for (int i=0; i<aVariants.length; i++) {
			CalcBest aVariant = aVariants[i];
			if (aVariant != null) {
				int iOpt = aVariant.getOpt();
				if (iMinOpt == 0 || (iOpt > 0 && iOpt < iMinOpt))
					iMinOpt = iOpt;
			}
		}
		return iMinOpt;
	}

	/**
		@return vähim variandi optimum, mis on suurem kui iMaxOpt, või 0
	*/
	public int getOptBest(int iMaxOpt) {
		// Slots 4, 9 and 12 with iMaxOpt 5 give 9; none above it gives 0.
		int iMinOpt = 0;
		for (int i=0; i<aVariants.length; i++) {
			CalcBest aVariant = aVariants[i];
			if (aVariant != null) {
				int iOpt = aVariant.getOpt();
				// korrektne optimum
				if (iOpt > iMaxOpt && (iMinOpt == 0 || iOpt < iMinOpt))
					iMinOpt = iOpt;
			}
		}
		return iMinOpt;
	}

	public String toString() {
		// Empty slots print as a dash, filled ones as their optimum.
		StringBuffer aBuf = new StringBuffer();
		for (int i=0; i < aVariants.length; i++) {
			CalcBest aVariant = aVariants[i];
			if (aVariant == null)
				aBuf.append("  -  ");
			else {
				aBuf.append(" ");
				aBuf.append(aVariant.getOpt());
			}
		}
		return aBuf.toString();
	}

	public boolean isStart() {
		// True when any filled slot is a start link.
		for (int i=0; i < aVariants.length; i++) {
			CalcBest aVariant = aVariants[i];
			if (aVariant != null) {
				if ( aVariant.isStart())
					return true;
			}
		}
		return false;
	}
}
