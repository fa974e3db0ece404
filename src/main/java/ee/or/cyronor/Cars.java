/*
 * A collection of cars that adds only constructors to CarsStore.
 */
package ee.or.cyronor;

public class Cars extends CarsStore {

	private static final long serialVersionUID = 1L;

	public Cars() {
		super();
	}

	public Cars(CarsSight aSight) {
		super(aSight);
	}

}
