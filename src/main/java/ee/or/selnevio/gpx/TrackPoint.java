package ee.or.selnevio.gpx;

import ee.or.sollavan.GeomPoint;
import ee.or.selnevio.Projection;

import java.awt.geom.Point2D;

/**
 * Point of a route or track. GPX &lt;trkpt&gt; or &lt;rtept&gt;. Format: Longitude, Latitude, Altitude, time.
 */
public class TrackPoint extends GeomPoint {

	private double elevation;

	public double getElevation() {
		return elevation;
	}

	public void setElevation(double elevation) {
		this.elevation = elevation;
	}

	/**
	 * Stays 0 when never set; -1 comes only from the track and route helpers when they have no
	 * points.
	 */
	private long lTime;

	public long getTime() {
		return lTime;
	}

	public void setTime(long lTime) {
		this.lTime = lTime;
	}

	public TrackPoint() {
	}

	public TrackPoint(double dLong, double dLat) {
	    super(Projection.CS_LL, new Point2D.Double(dLong, dLat));
	}

	/**
	 * Sets coordinates in lon/lat.
	 */
	public void setCoord(double dLong, double dLat) {
		// The point is marked as lon/lat before the coordinate is stored.
		setSRID(Projection.CS_LL);
		setCoord(new Point2D.Double(dLong, dLat));
	}

	@Override
	public String toString() {
		// Prints longitude, latitude, elevation, then the raw time value.
		return String.format("(%10.6f°, %11.6f°, %10.4g m, %d)", getX(), getY(),
			elevation, lTime);
	}

}
