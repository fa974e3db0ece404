package ee.or.selnevio.gpx;

import ee.or.selnevio.MapGraphicSVG;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * GPX route.
 *
 */
public class Route {

	private String sName = null;
	public void setName(String name) {
		this.sName = name;
	}
	public String getName() {
		return sName;
	}

	private String sComment = null;
	/**
	 * comments to tag gpx &lt;rte&gt; &lt;cmt&gt;
	 */
	public String getComment() {
		return sComment;
	}
	void setComment(String sComment) {
		this.sComment = sComment;
	}

	private List<RoutePoint> mPoints = new ArrayList<RoutePoint>();
	/**
	 * Returns the live list, not a copy, so changes made through it change the route.
	 */
	public List<RoutePoint> getPoints() {
		return mPoints;
	}
	public void addPoint(RoutePoint routePoint) {
		mPoints.add(routePoint);
	}
	/**
	 * amount of points in route.
	 */
	public int getPointsCount() {
		return mPoints.size();
	}

	/**
	 * Return route coordinates as array of points.
	 */
	public Point2D[] getCoordArray() {
		// With no points this stays null rather than becoming an empty array.
		Point2D[] aPs = null;
		int n = mPoints.size();
		if (n > 0) {
			aPs = new Point2D[n];
			for (int i = 0; i < mPoints.size(); i++) {
				aPs[i] = mPoints.get(i).getCoord();
			}
		}
		return aPs;
	}

	/**
	 * Return time of the first point or -1 if no points.
	 */
	public long getFirstPointTime() {
		return (mPoints.size() > 0) ? mPoints.get(0).getTime() : -1;
	}

	/**
	 * Return time of the last point or -1 if no points.
	 */
	public long getLastPointTime() {
		return (mPoints.size() > 0) ? mPoints.get(mPoints.size() - 1).getTime() : -1;
	}

	// drawing
	public void draw(MapGraphicSVG aMapGr) {
		Element aElement = aMapGr.getElement("gpx_route_point");
		if (aElement != null) {
			// draw as multi-line (if we like to style each point separately).
			RoutePoint aLastPoint = null;
			// With a per-point style each consecutive pair is drawn as one line, so one point
			// draws nothing.
			if (mPoints != null) {
				for (int i = 0; i < mPoints.size(); i++) {
					RoutePoint aPoint = mPoints.get(i);
					if (aLastPoint != null) {
						aMapGr.drawLine(aElement, null, aLastPoint.getCoord(), aPoint.getCoord());
					}
					aLastPoint = aPoint;
				}
			}
		} else {
			// draw as polyline
			Point2D[] aPs = getCoordArray();
			aMapGr.drawPolyline("gpx_route", null, null, aMapGr.getCoords(aPs));
		}
	}

	/**
	 * Transforms route to other coordinate system. See
	 * Projection.CS_LL for lon/lat.
	 *
	 * @param iProjection target coordinate system.
	 */
	public void toProjection(int iProjection) {
		if (mPoints != null) {
			for (int i = 0; i < mPoints.size(); i++) {
				// Points are converted in place; no copy in the old system is kept.
				TrackPoint aPoint = mPoints.get(i);
				aPoint.toProjection(iProjection);
			}
		}
	}

}
