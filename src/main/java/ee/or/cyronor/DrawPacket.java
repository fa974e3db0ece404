package ee.or.cyronor;

import ee.or.sollavan.GeomPoint;
import ee.or.selnevio.Projection;

import java.awt.geom.Point2D;

/**
 * 
 * Draw Packet for HTML drawing. This Class safely transfers values to the paint
 * method for drawing to network buffer thread. We get the packet values from
 * the Packet thread and easily use them from paint method. The packets are
 * collected to the vector array for drawing for multi thread protection. The
 * position is stored in the LayerMapProjection.
 * 
 */
public class DrawPacket {
	/**
	 * Packet time in milliseconds since the epoch.
	 */
	private long lTime = 0;

	/**
	 * Packet coordinate in double values used for drawing.
	 */
	private Point2D aPXY = null;

	/**
	 * Packet coordinates in lat and lon
	 */
	private Point2D aPLL = null;

	/** GUI car state for colorcoding and blinker function */
	private int iCarState = 0;

	public DrawPacket() {
	}

	/**
	 * Allocate the current packet values in according to Layer projection.
	 */
	public DrawPacket(Packet aPacket) {
		lTime = aPacket.getTime();
		aPXY = aPacket.getCoord();
		aPLL = aPacket.getCoordLL();
	}

	/**
	 * get GUI car state
	 * 
	 */
	public int getCarState() {
		return iCarState;
	}

	/**
	 * set GUI car state for colorcoding and blinker function
	 * 
	 */
	public void setCarState(int carState) {
		iCarState = carState;
	}

	/**
	 * Return the packet time in milliseconds since the epoch.
	 * 
	 * @return the packet time.
	 */
	public long getTime() {
		return lTime;
	}

	/**
	 * Set the packet time in milliseconds since the epoch.
	 * 
	 * @param time
	 *            packet time in milliseconds since the epoch
	 */
	public void setTime(long time) {
		lTime = time;
	}

	/**
	 * Return the packet coordinate of the store projection in double format.
	 * 
	 * @return the packet coordinate.
	 */
	public Point2D getCoord() {
		return aPXY;
	}

	/**
	 * Return the packet coordinates in latitude and longitude geographical
	 * coordinates.
	 * 
	 * @return packet coordinates later on not converted yet
	 */
	public Point2D getCoordLL() {
		return aPLL;
	}

	/**
	 * 
	 * Get the Geometry object from the coordinate and current spatial reference
	 * projection.
	 * 
	 */
	public GeomPoint getGeom() {
		return new GeomPoint(CarsServlet.COORD_SRID, aPXY);
	}

	public Point2D getCoord(int iToProjection) {
		if (iToProjection == CarsServlet.COORD_SRID)
			return aPXY;
		return Projection.getCoord(aPLL, Projection.CS_LL, iToProjection);
	}

	/**
	 * Set the packet coordinate and also the geographical coordinate of the
	 * packet in double format.
	 * 
	 * @param aPXY
	 *            the packet coordinate in local projection.
	 */
	public void setCoord(Point2D aPXY) {
		this.aPXY = aPXY;
		aPLL = Projection.getCoord(aPXY, CarsServlet.COORD_SRID, Projection.CS_LL);
	}

	/**
	 * Set the packet coordinate and also the geographical coordinate of the
	 * packet in double format.
	 * 
	 * @param aPLL
	 *            the packet coordinate in geographical coordinate (later on not
	 *            converted).
	 */
	public void setCoordLL(Point2D aPLL) {
		aPXY = Projection.getCoord(aPLL, Projection.CS_LL, CarsServlet.COORD_SRID);
		this.aPLL = aPLL;
	}

	/**
	 * Set the packet geographical coordinate in double format.
	 * 
	 * @param aPLL
	 *            the packet coordinate in geographical coordinate.
	 */
	public void setCoordLLfin(Point2D aPLL) {
		this.aPLL = aPLL;
	}

	/**
	 * Set the packet coordinate and also the geographical coordinate of the
	 * packet in double format.
	 * 
	 * @param iProjection
	 *            the projection of the given coordinate.
	 * @param aPXY
	 *            the packet coordinate in the given projection.
	 */
	public void setCoord(int iProjection, Point2D aPXY) {
		if (iProjection == CarsServlet.COORD_SRID)
			setCoord(aPXY);
		else if (iProjection == Projection.CS_LL)
			setCoordLL(aPXY);
		else
			setCoordLL(Projection.getCoord(aPXY, iProjection, Projection.CS_LL));
	}
}
