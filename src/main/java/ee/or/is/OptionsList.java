package ee.or.is;

import java.util.Vector;

/**
 * A list of options (named, coded objects). insert keeps it in name order unless setOrder(false);
 * add always appends.
 */
public class OptionsList extends Vector<OptionElement> {

	private static final long serialVersionUID = 1L;

	private boolean bOrder = true;

	public OptionsList() {
		super();
	}

	public OptionsList(int iCapacity) {
		super(iCapacity);
	}

	public void setOrder(boolean bOrder) {
		this.bOrder = bOrder;
	}

	/**
	 * Adds the element after those whose name is not greater (case ignored), or at the end when
	 * unordered; false for null or an element already in the list.
	 */
	public synchronized boolean insert(OptionElement aElem) {
		if (aElem == null || contains(aElem)) return false;
		int i = size();
		if (bOrder) {
			String sName = aElem.getName() != null ? aElem.getName() : "";
			while (i > 0 && sName.compareToIgnoreCase(get(i - 1).getName() != null ? get(i - 1).getName() : "") < 0) i--;
		}
		insertElementAt(aElem, i);
		return true;
	}

	public OptionElement getObjectByValue(int iValue) {
		for (int i = 0; i < size(); i++)
			if (get(i).getIntValue() == iValue) return get(i);
		return null;
	}

	public String getNameByValue(int iValue) {
		OptionElement aElem = getObjectByValue(iValue);
		return aElem != null ? aElem.getName() : null;
	}

	public OptionElement getObjectByName(String sName) {
		for (int i = 0; i < size(); i++)
			if (sName != null && sName.equals(get(i).getName())) return get(i);
		return null;
	}

	/**
	 * The elements whose name contains sName (case ignored), in list order; null if none.
	 */
	public OptionsList getObjectsByName(String sName) {
		OptionsList aList = new OptionsList();
		for (int i = 0; sName != null && i < size(); i++)
			if (get(i).getName() != null && get(i).getName().toLowerCase().indexOf(sName.toLowerCase()) >= 0) aList.add(get(i));
		return aList.size() > 0 ? aList : null;
	}
}
