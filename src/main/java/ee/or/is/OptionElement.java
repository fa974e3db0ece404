/*
 * Contract for a named option whose value can also be read as an int.
 */
package ee.or.is;

public interface OptionElement {
	
	public String getValue();

	public int getIntValue();
	
	public String getName();

	public String getUniqueName();
	

}
