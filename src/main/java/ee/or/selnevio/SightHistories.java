package ee.or.selnevio;

import java.util.ArrayList;

/**
 * Bounded back/forward history of map views, at most n entries: iHistory is one past the current
 * entry and nHistory marks the end of entries reachable by going forward.
 */
public class SightHistories extends ArrayList<SightHistory> {
	private static final long serialVersionUID = 1L;

	int iHistory = 0;
	int nHistory = 0;
	static int n=10;
	
	public SightHistories() {
        super(n);
    }
	
	public void insert(GISSight Sight) {
		SightHistory SH = new SightHistory(Sight);
		if( iHistory >= n) {
			// history is full: drop the oldest entry
			for (int i=0; ++i < n;) {
				set(i-1,get(i));
			}
			iHistory = n-1;
		}
		if( iHistory < size()) set(iHistory,SH);
		else add(SH);
		// A new insert becomes the last reachable entry, so any forward entries are dropped.
		nHistory = ++iHistory;
	}

	public boolean gotoBack(GISSight Sight) {
		if (iHistory <= 1) return false;
		iHistory--;
		SightHistory SH = get(iHistory-1);
		if (SH==null) return false;
		SH.gotoHistory(Sight);
		return true;
	}

	public boolean gotoFor(GISSight Sight) {
		if (iHistory >= nHistory) return false;
		SightHistory SH = get(iHistory++);
		if (SH==null) return false;
		SH.gotoHistory(Sight);
		return true;
	}
}
