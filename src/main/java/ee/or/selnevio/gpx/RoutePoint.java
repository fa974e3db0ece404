/*
 * Marks a GPX route point; its coordinates, elevation and time all come from TrackPoint.
 */
package ee.or.selnevio.gpx;

/**
 * GPX route point.
 *
 */
public class RoutePoint extends TrackPoint {
	public RoutePoint() {
	}

	public RoutePoint(double dLong, double dLat) {
		super(dLong, dLat);
	}
}
