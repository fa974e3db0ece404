package ee.or.is;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Conversions for forms and reports: dates "dd.MM.yyyy HH:mm", times, lengths, numbers and
 * distances.
 */
public class GlobalFunc {

	public static String DateToString(Date aDate) {
		return GlobalDate.getDateTimeString(aDate);
	}

	public static String DateToString(int iDay, int iMonth, int iYear) {
		return (iDay < 10 ? "0" : "") + iDay + "." + (iMonth < 10 ? "0" : "") + iMonth + "." + iYear;
	}

	public static String DateToString00(Date aDate) {
		return GlobalDate.getDateString(aDate) + " 00:00";
	}

	public static String DateToString24(Date aDate) {
		return GlobalDate.DateToString24(aDate);
	}

	/**
	 * Reads "dd.MM.yyyy HH:mm" ("24:00" is the next day's 00:00) or "dd.MM.yyyy"; a date alone is
	 * the start of that day, or its end (the next day's 00:00) when bStart is false. null on bad
	 * text.
	 */
	public static java.sql.Date parseDate(String sDate, boolean bStart) {
		if (sDate == null) return null;
		sDate = sDate.trim();
		try {
			if (sDate.indexOf(' ') > 0) return new java.sql.Date(new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(sDate).getTime());
			Calendar aCal = Calendar.getInstance();
			aCal.setTime(new SimpleDateFormat("dd.MM.yyyy").parse(sDate));
			if (!bStart) aCal.add(Calendar.DATE, 1);
			return new java.sql.Date(aCal.getTimeInMillis());
		} catch (Exception aE) {
			return null;
		}
	}

	public static String DoubleToString(double dValue, int iDecimals) {
		return GlobalData.DoubleToString(dValue, iDecimals);
	}

	/**
	 * 0 for null or non-numeric text.
	 */
	public static int StringToInt(String sValue) {
		return GlobalData.getInt(sValue);
	}

	public static int getInt(String sValue) {
		return GlobalData.getInt(sValue);
	}

	public static String ByteToHexa(int iByte) {
		return GlobalData.ByteToHex(iByte);
	}

	/**
	 * Seconds as h:mm.
	 */
	public static String getTimeHM(long lSeconds) {
		return GlobalDate.getTimeHM(lSeconds);
	}

	/**
	 * Seconds as "h:mm h", or "m min" under an hour.
	 */
	public static String getTimeHM2(int iSeconds) {
		return iSeconds < 3600 ? ((iSeconds + 30) / 60) + " min" : getTimeHM(iSeconds) + " h";
	}

	/**
	 * Metres as km with one decimal.
	 */
	public static String getLengthKM(long lMetres) {
		return DoubleToString(lMetres / 1000.0, 1);
	}

	/**
	 * Metres as "x.x km", or "n m" under a kilometre.
	 */
	public static String getLengthKM2(int iMetres) {
		return iMetres < 1000 ? iMetres + " m" : getLengthKM(iMetres) + " km";
	}

	public static String getSpeedString(int iSpeed) {
		return iSpeed + " km/h";
	}

	/**
	 * Time since lStart (milliseconds) as "s.sss s".
	 */
	public static String getPeriod(long lStart) {
		return DoubleToString((System.currentTimeMillis() - lStart) / 1000.0, 3) + " s";
	}

	public static double getArea(Point2D[] Ps) {
		return GlobalGIS.getArea(Ps);
	}

	/**
	 * Square metres as "n m²", from a hectare up as "x.xx ha".
	 */
	public static String getAreaString(double dArea) {
		return dArea < 10000 ? DoubleToString(dArea, 0) + " m\u00b2" : DoubleToString(dArea / 10000, 2) + " ha";
	}

	public static double dLineLength(Point2D P1, Point2D P2) {
		return P1.distance(P2);
	}

	public static double dLineLength(Point2D[] Ps) {
		double dLength = 0;
		for (int i = 1; i < Ps.length; i++) dLength += Ps[i - 1].distance(Ps[i]);
		return dLength;
	}

	public static double dLineLength(double dX1, double dY1, double dX2, double dY2) {
		return Point2D.distance(dX1, dY1, dX2, dY2);
	}

	public static double dLengthToLine(Point2D P, Point2D[] Path) {
		return GlobalGIS.dLengthToLine(P, Path);
	}

	/**
	 * Distance from P to the line PS, Path..., PE (Path may be null).
	 */
	public static double dLengthToLine(Point2D P, Point2D[] Path, Point2D PS, Point2D PE) {
		int n = Path != null ? Path.length : 0;
		Point2D[] Ps = new Point2D[n + 2];
		Ps[0] = PS;
		for (int i = 0; i < n; i++) Ps[i + 1] = Path[i];
		Ps[n + 1] = PE;
		return GlobalGIS.dLengthToLine(P, Ps);
	}

	/**
	 * Distance from P to the segment PS-PE.
	 */
	public static double dLengthToLine2(Point2D P, Point2D PS, Point2D PE) {
		return Line2D.ptSegDist(PS.getX(), PS.getY(), PE.getX(), PE.getY(), P.getX(), P.getY());
	}

	/**
	 * The foot of the perpendicular from P on the segment PS-PE, null when it falls outside it.
	 */
	public static Point2D.Double getLineProjPoint(Point2D P, Point2D PS, Point2D PE) {
		double dX = PE.getX() - PS.getX(), dY = PE.getY() - PS.getY();
		double dLen2 = dX * dX + dY * dY;
		if (dLen2 == 0) return new Point2D.Double(PS.getX(), PS.getY());
		double dT = ((P.getX() - PS.getX()) * dX + (P.getY() - PS.getY()) * dY) / dLen2;
		if (dT < 0 || dT > 1) return null;
		return new Point2D.Double(PS.getX() + dT * dX, PS.getY() + dT * dY);
	}

	/**
	 * Whether sItem is one of the comma-separated names in sList.
	 */
	public static boolean isInString(String sList, String sItem) {
		return sList != null && sItem != null && ("," + sList + ",").indexOf("," + sItem.trim() + ",") >= 0;
	}
}
