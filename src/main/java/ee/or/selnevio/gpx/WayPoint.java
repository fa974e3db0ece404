/*
 * Adds a name and description to a track point and draws it on the SVG map as a point, keyed
 * "gpx_waypoint" and labelled with the name.
 */
package ee.or.selnevio.gpx;

import ee.or.selnevio.MapGraphicSVG;

/**
 * GPX waypoint.
 */
public class WayPoint extends TrackPoint {

	private String sName = null;

	public String getName() {
		return sName;
	}

	public void setName(String name) {
		// Null stays null; otherwise surrounding whitespace is trimmed, so " Hut " becomes "Hut".
		this.sName = (name != null) ? name.trim() : null;
	}

	private String sDescription = null;

	public String getDescription() {
		return sDescription;
	}

	public void setDescription(String sDescription) {
		this.sDescription = (sDescription != null) ? sDescription.trim() : null;
	}

	public WayPoint() {
	}

	public WayPoint(double dLong, double dLat) {
		super(dLong, dLat);
	}

	public void draw(MapGraphicSVG aMapGr) {
		aMapGr.drawPoint("gpx_waypoint", null, getCoord(), sName);
	}

}
