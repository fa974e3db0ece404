package ee.or.is;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Elements kept in order of their keys (case ignored); a key occurs once unless bDuplicates.
 */
public class OrderedVector extends Vector<OrderedVectorElement> {

	private static final long serialVersionUID = 1L;

	protected boolean bDuplicates = false;

	public OrderedVector(int iCapacity) {
		super(iCapacity);
	}

	private static String getKeyString(OrderedVectorElement aElem) {
		return aElem.getKey() != null ? aElem.getKey().toString() : "";
	}

	/**
	 * false when the key is already there and duplicates are not allowed.
	 */
	public synchronized boolean insert(OrderedVectorElement aElem) {
		String sKey = getKeyString(aElem);
		if (!bDuplicates && getByKey(sKey) != null) return false;
		int i = size();
		while (i > 0 && sKey.compareToIgnoreCase(getKeyString(get(i - 1))) < 0) i--;
		insertElementAt(aElem, i);
		return true;
	}

	public OrderedVectorElement getByKey(String sKey) {
		for (int i = 0; i < size(); i++)
			if (getKeyString(get(i)).equals(sKey)) return get(i);
		return null;
	}

	public OrderedVectorElement getByCode(String sCode) {
		for (int i = 0; i < size(); i++)
			if (sCode != null && sCode.equals(get(i).getCode())) return get(i);
		return null;
	}

	public OrderedVectorElement getObject(int i) {
		return get(i);
	}

	public int getSize() {
		return size();
	}

	public ArrayList<Object> getKeys() {
		ArrayList<Object> aKeys = new ArrayList<Object>(size());
		for (int i = 0; i < size(); i++) aKeys.add(get(i).getKey());
		return aKeys;
	}

	/**
	 * Replaces the element stored under sOldKey by aElem, placed by aElem's (new) key; aElem may
	 * be the stored element itself, already renamed.
	 */
	public synchronized void setObject(String sOldKey, OrderedVectorElement aElem) {
		OrderedVectorElement aOld = getByKey(sOldKey);
		OrderedVectorElement aSame = getByKey(getKeyString(aElem));
		if (!bDuplicates && aSame != null && aSame != aOld && aSame != aElem) return;
		if (aOld != null) remove(aOld);
		remove(aElem);
		insert(aElem);
	}

	/**
	 * aFirst (a placeholder, may be null) followed by all elements, which must be OptionElements.
	 */
	public OptionsList getOptionsList(OptionElement aFirst) {
		OptionsList aOpts = new OptionsList(size() + 1);
		if (aFirst != null) aOpts.add(aFirst);
		for (int i = 0; i < size(); i++) aOpts.add((OptionElement) get(i));
		return aOpts;
	}
}
