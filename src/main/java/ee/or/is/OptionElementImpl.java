/*
 * Holds a name and a string value; an int value is stored as its decimal text, and the unique name
 * is the plain name.
 */
package ee.or.is;

public class OptionElementImpl implements OptionElement {

	String sName;
	String sValue;
	
	public OptionElementImpl(String sName, String sValue) {
		this.sName = sName;
		this.sValue = sValue;
	}
	
	public OptionElementImpl(String sName, int iValue) {
		this.sName = sName;
		this.sValue = Integer.toString(iValue);
	}
	
	public String getValue() {
		return this.sValue;
	}

	public String getName() {
		return this.sName;
	}
	
	public String getUniqueName() {
		return this.sName;
	}
  
	public int getIntValue() {
		try {
		return Integer.parseInt(sValue);}
		catch (NumberFormatException aE) {
			return 0;
		}
	}
}
