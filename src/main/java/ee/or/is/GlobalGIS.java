package ee.or.is;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Coordinate texts ("x y", "d:mm:ss.sss") and plane geometry helpers.
 */
public class GlobalGIS {

	/**
	 * "x y" (or "x,y") to a point; null for null or bad text.
	 */
	public static Point2D.Double getCoordFromXY(String sXY) {
		try {
			String[] aS = sXY.trim().split("[\\s,]+");
			return new Point2D.Double(Double.parseDouble(aS[0]), Double.parseDouble(aS[1]));
		} catch (Exception aE) {
			return null;
		}
	}

	public static Point2D.Double getCoordFromYX(String sYX) {
		Point2D.Double P = getCoordFromXY(sYX);
		return P != null ? new Point2D.Double(P.y, P.x) : null;
	}

	/**
	 * The getAsLL text back to a point; plain numbers are read as well.
	 */
	public static Point2D.Double getCoordFromLL(String sLL) {
		try {
			String[] aS = sLL.trim().split("\\s+");
			return new Point2D.Double(getFromLL(aS[0]), getFromLL(aS[1]));
		} catch (Exception aE) {
			return null;
		}
	}

	/**
	 * Pairs separated by commas, x and y by a space: "1 2,3 4"; null for null text.
	 */
	public static Point2D[] getCoordsFromXY(String sXYs) {
		if (sXYs == null) return null;
		String[] aS = sXYs.split(",");
		Point2D[] Ps = new Point2D[aS.length];
		for (int i = 0; i < aS.length; i++) Ps[i] = getCoordFromXY(aS[i]);
		return Ps;
	}

	/**
	 * "d:m:s" (or "d:m", or a plain number) to decimal degrees.
	 */
	public static double getFromLL(String sLL) {
		String[] aS = sLL.trim().split(":");
		double dValue = 0, dDiv = 1;
		for (int i = 0; i < aS.length; i++, dDiv *= 60) dValue += Math.abs(Double.parseDouble(aS[i])) / dDiv;
		return aS[0].startsWith("-") ? -dValue : dValue;
	}

	public static String getAsLL(double dDeg) {
		long lMs = Math.round(Math.abs(dDeg) * 3600000);
		return (dDeg < 0 ? "-" : "") + (lMs / 3600000) + ":" + (lMs / 60000 % 60 < 10 ? "0" : "") + (lMs / 60000 % 60)
			+ ":" + (lMs % 60000 < 10000 ? "0" : "") + GlobalData.DoubleToString((lMs % 60000) / 1000.0, 3);
	}

	public static String getAsLL(Point2D P) {
		return getAsLL(P.getX()) + " " + getAsLL(P.getY());
	}

	public static String getAsXY(Point2D P) {
		return P.getX() + " " + P.getY();
	}

	public static String getAsXY_2(Point2D P) {
		return GlobalData.DoubleToString(P.getX(), 2) + " " + GlobalData.DoubleToString(P.getY(), 2);
	}

	public static String toString(Point2D P) {
		return getAsXY(P);
	}

	/**
	 * iFormat 2 gives degrees as d:mm:ss.sss, any other "x y".
	 */
	public static String toString(Point2D P, int iFormat) {
		return iFormat == 2 ? getAsLL(P) : getAsXY(P);
	}

	public static void toString(StringBuffer aBuf, Point2D P, int iFormat) {
		aBuf.append(toString(P, iFormat));
	}

	public static double distance(Point2D P1, Point2D P2) {
		return P1.distance(P2);
	}

	/**
	 * Shortest distance from P to the polyline; a single point gives the distance to it.
	 */
	public static double dLengthToLine(Point2D P, Point2D[] Path) {
		if (Path.length == 1) return P.distance(Path[0]);
		double dMin = Double.MAX_VALUE;
		for (int i = 1; i < Path.length; i++)
			dMin = Math.min(dMin, Line2D.ptSegDist(Path[i - 1].getX(), Path[i - 1].getY(), Path[i].getX(), Path[i].getY(), P.getX(), P.getY()));
		return dMin;
	}

	public static double dLengthToLine(Point2D P, ArrayList<Point2D> Path) {
		return dLengthToLine(P, Path.toArray(new Point2D[Path.size()]));
	}

	public static double getLength(ArrayList<Point2D> Path) {
		double dLength = 0;
		for (int i = 1; i < Path.size(); i++) dLength += Path.get(i - 1).distance(Path.get(i));
		return dLength;
	}

	/**
	 * Polygon area (shoelace), always positive.
	 */
	public static double getArea(Point2D[] Ps) {
		double dArea = 0;
		for (int i = 0, j = Ps.length - 1; i < Ps.length; j = i++)
			dArea += Ps[j].getX() * Ps[i].getY() - Ps[i].getX() * Ps[j].getY();
		return Math.abs(dArea) / 2;
	}

	/**
	 * The first crossing of the two polylines, null if they do not cross.
	 */
	public static Point2D getCross(Point2D[] Ps1, Point2D[] Ps2) {
		for (int i = 1; i < Ps1.length; i++)
			for (int j = 1; j < Ps2.length; j++) {
				Point2D A = Ps1[i - 1], B = Ps1[i], C = Ps2[j - 1], D = Ps2[j];
				double dRX = B.getX() - A.getX(), dRY = B.getY() - A.getY();
				double dSX = D.getX() - C.getX(), dSY = D.getY() - C.getY();
				double dDen = dRX * dSY - dRY * dSX;
				if (dDen == 0) continue;
				double dT = ((C.getX() - A.getX()) * dSY - (C.getY() - A.getY()) * dSX) / dDen;
				double dU = ((C.getX() - A.getX()) * dRY - (C.getY() - A.getY()) * dRX) / dDen;
				if (dT >= 0 && dT <= 1 && dU >= 0 && dU <= 1)
					return new Point2D.Double(A.getX() + dT * dRX, A.getY() + dT * dRY);
			}
		return null;
	}

	/**
	 * The index of the vertex nearest to P, -1 for no points.
	 */
	public static int getNearestPoint(Point2D P, Point2D[] Ps) {
		int iNr = -1;
		double dMin = Double.MAX_VALUE;
		for (int i = 0; Ps != null && i < Ps.length; i++) {
			double d = P.distance(Ps[i]);
			if (d < dMin) {
				dMin = d;
				iNr = i;
			}
		}
		return iNr;
	}
}
