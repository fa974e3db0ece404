package ee.or.is;

/**
 * A person (table isik: id, name) that users and drivers refer to.
 */
public class Person extends DataObject {

	public Person() {
		super();
	}

	public String getTableName() {
		return "isik";
	}

	public DataObject createDataObject() {
		return new Person();
	}
}
