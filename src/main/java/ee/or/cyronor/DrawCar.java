package ee.or.cyronor;

import java.awt.Point;

/**
 * Car drawing object protects the car object for multithreads
 */

public class DrawCar {
	private Point PXY = null;

	public Point getCoord() {
		return PXY;
	}

	private Car aCar = null;

	public Car getCar() {
		return aCar;
	}

	public DrawCar(Car aCar, Point PXY) {
		this.aCar = aCar;
		this.PXY = PXY;
	}

	public int getLenth(int iX, int iY) {
		return aCar.getLength(this, iX, iY);
	}
}
