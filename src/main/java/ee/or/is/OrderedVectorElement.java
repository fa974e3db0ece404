package ee.or.is;

/**
 * An element of an OrderedVector: kept in order of its key, found also by its code.
 */
public interface OrderedVectorElement {

	public Object getKey();

	public String getCode();

	public void setKey(Object Key);
}
