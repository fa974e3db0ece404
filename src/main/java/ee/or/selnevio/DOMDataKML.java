/*
 * Builds a KML document on top of the DOM helper by appending Placemark and Style elements under
 * the Document element. Placemarks take points, paths, circles, ellipses and polygons as
 * comma-joined x,y coordinate text. Styles are created with an id, and placemarks refer to them
 * through a styleUrl of "#" plus that id, so a style should be added before the file is used.
 * Colours are written as opaque aabbggrr hex, from a colour name or a Color.
 */
package ee.or.selnevio;

import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalData;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMDataKML extends DOMData {

	public DOMDataKML()
	{
	}

	public DOMDataKML(String sFullName) throws ExceptionIS
	{
		super(sFullName);
	}

	/**
	 * The list and array overloads format coordinates differently: the list one gives
	 * space-separated x,y,0 triples, while the array one puts each x,y pair on its own line with
	 * no altitude.
	 */
	public void addPath(ArrayList<Point2D> Path, String sLineStyle, String sName)
	{
		addPath(getCoords(Path), sLineStyle, sName);
	}

	public void addPath(Point2D[] Path, String sLineStyle, String sName)
	{
		addPath(getCoords(Path), sLineStyle, sName);
	}

	/**
	 * Relies on getElement finding the Document element; each call appends a new Placemark, so
	 * repeated calls give separate lines, not one joined path.
	 */
	public void addPath(String sCoords, String sLineStyle, String sName)
	{
		Node aDoc = getElement("Document");
		Node aPlace = addChildNode(aDoc, "Placemark");
		if (sName != null) addChildNode(aPlace, "name", sName);
		if (sLineStyle != null)
			addChildNode(aPlace, "styleUrl", "#" + sLineStyle);

		Node aLS = addChildNode(aPlace, "LineString");
		addChildNode(aLS, "coordinates", sCoords);
	}

	/**
	 * Example: points (1,2) and (3,4) give "\n1.0,2.0 \n\n3.0,4.0 \n"; an empty array gives an
	 * empty string.
	 */
	public String getCoords(Point2D[] Path)
	{
		StringBuffer Coords = new StringBuffer();

		int n = Path.length;
		for (int i = 0; i < n; i++)
		{
			Coords.append("\n");

			Point2D P = Path[i];
			Coords.append(P.getX());
			Coords.append(',');
			Coords.append(P.getY());
			Coords.append(" \n");
		}

		return Coords.toString();
	}

	/**
	 * Example: points (1,2) and (3,4) give "1.0,2.0,0 3.0,4.0,0"; the space is only added between
	 * points, and an empty list gives an empty string.
	 */
	public String getCoords(ArrayList<Point2D> Path)
	{
		StringBuffer Coords = new StringBuffer();

		int n = Path.size();
		for (int i = 0; i < n; i++)
		{
			Point2D P = Path.get(i);
			if (i > 0 ) Coords.append(' ');
			Coords.append(P.getX());
			Coords.append(',');
			Coords.append(P.getY());
			Coords.append(",0");
		}

		return Coords.toString();
	}

	/**
	 * sColor goes through getColor, so a null colour throws NullPointerException while an unknown
	 * name draws black.
	 */
	public void addCircle(Point2D aP, int iRadius, String sName, String sColor)
	{
		Node aDoc = getElement("Document");
		Node aPlace = addChildNode(aDoc, "Placemark");
		if (sName != null) addChildNode(aPlace, "name", sName);
		// KML draws a point as an icon: in the colour given, scaled from its 32 pixels to 2*iRadius
		Node aIS = addChildNode(addChildNode(aPlace, "Style"), "IconStyle");
		addChildNode(aIS, "color", getColor(sColor));
		// For iRadius 8 the scale is 0.5, so the 32-pixel icon is drawn 16 pixels wide.
		addChildNode(aIS, "scale", String.valueOf(iRadius / 16.0));
		Node aPoint = addChildNode(aPlace, "Point");

		StringBuffer Coords = new StringBuffer();
		Coords.append(aP.getX());
		Coords.append(',');
		Coords.append(aP.getY());
		Coords.append(",0");
		addChildNode(aPoint, "coordinates", Coords.toString());
	}

	/**
	 * The id set here is the name placemarks use in styleUrl; calling it twice with one name adds
	 * two Style elements sharing that id.
	 */
	public void createLineStyle(String sName, String sColor, int iWidth)
	{
		Node aDoc = getElement("Document");

		Node aS = addChildNode(aDoc, "Style");
		setElemAttr((Element)aS, "id", sName);

		Node aLS = addChildNode(aS, "LineStyle");
		addChildNode(aLS, "color", getColor(sColor));
		addChildNode(aLS, "width", iWidth);
	}

	/**
	 * Returns the Style node so that addLabelStyle can add a label style to the same id; the alpha
	 * is fixed to ff, so aColor's own alpha is ignored.
	 */
	public Node createLineStyle(String sName, Color aColor, int iWidth)
	{
		Node aDoc = getElement("Document");

		Node aS = addChildNode(aDoc, "Style");
		setElemAttr((Element)aS, "id", sName);

		Node aLS = addChildNode(aS, "LineStyle");

		StringBuffer Col = new StringBuffer("ff");
		Col.append(GlobalData.ByteToHex(aColor.getBlue()));
		Col.append(GlobalData.ByteToHex(aColor.getGreen()));
		Col.append(GlobalData.ByteToHex(aColor.getRed()));

		addChildNode(aLS, "color", Col.toString());
		addChildNode(aLS, "width", iWidth);

		return aS;
	}

	/**
	 * aS is expected to be a Style node, such as the one returned by createLineStyle.
	 */
	public void addLabelStyle(Node aS, Color aColor, double dScale)
	{
		Node aLS = addChildNode(aS, "LabelStyle");

		StringBuffer Col = new StringBuffer("ff");
		Col.append(GlobalData.ByteToHex(aColor.getBlue()));
		Col.append(GlobalData.ByteToHex(aColor.getGreen()));
		Col.append(GlobalData.ByteToHex(aColor.getRed()));

		addChildNode(aLS, "color", Col.toString());
		addChildNode(aLS, "scale", dScale);
	}

	/**
	 * Names match case-insensitively and anything unmatched falls back to black; a null name
	 * throws NullPointerException.
	 */
	public String getColor(String sColor)
	{
		Color aColor = Color.BLACK;
		if (sColor.equalsIgnoreCase("blue")) aColor = Color.BLUE;
		else if (sColor.equalsIgnoreCase("white")) aColor = Color.WHITE;
		else if (sColor.equalsIgnoreCase("green")) aColor = Color.GREEN;
		else if (sColor.equalsIgnoreCase("black")) aColor = Color.BLACK;
		else if (sColor.equalsIgnoreCase("red")) aColor = Color.RED;
		else if (sColor.equalsIgnoreCase("gray")) aColor = Color.GRAY;
		else if (sColor.equalsIgnoreCase("magenta")) aColor = Color.MAGENTA;
		else if (sColor.equalsIgnoreCase("cyan")) aColor = Color.CYAN;
		else if (sColor.equalsIgnoreCase("brown")) aColor = new Color(174, 83, 38);
		else if (sColor.equalsIgnoreCase("darkgreen")) aColor = new Color(0x6400);
		else if (sColor.equalsIgnoreCase("lime")) aColor = new Color(0xff00);
		else if (sColor.equalsIgnoreCase("pink")) aColor = Color.pink;

		// KML colours are written as aabbggrr
		StringBuffer Col = new StringBuffer("ff");
		Col.append(GlobalData.ByteToHex(aColor.getBlue()));
		Col.append(GlobalData.ByteToHex(aColor.getGreen()));
		Col.append(GlobalData.ByteToHex(aColor.getRed()));

		return Col.toString();
	}

	/**
	 * Copies an SVG element's stroke and stroke-width into a line style with the same id. A
	 * missing attribute reads as an empty string under DOM rules, so it gives black and width 1; a
	 * width such as "1.5" also fails to parse and falls back to 1. The car icon style is added
	 * whether or not the element is found.
	 */
	public void addLineStyles(Document aDocSVG, String aStateName)
	{
		Element aE = aDocSVG.getElementById(aStateName);
		if (aE != null)
		{
			String sColor = aE.getAttributeNS(null, "stroke");
			String sW = aE.getAttributeNS(null, "stroke-width");
			int iW = 1;
			if (sW != null)
			{
				try
				{
					iW = Integer.parseInt(sW);
				}
				catch(NumberFormatException e)
				{
					iW = 1;
				}
			}
			createLineStyle(aStateName, sColor, iW);
		}
		addIconStyle("car", "http://localhost:8080/Sherlock/images/Car.gif");
	}

	/**
	 * A white opaque colour leaves the icon image untinted.
	 */
	public void addIconStyle(String sName, String sIconName)
	{
		Node aDoc = getElement("Document");

		Node aS = addChildNode(aDoc, "Style");
		setElemAttr((Element)aS, "id", sName);

		Node aIS = addChildNode(aS, "IconStyle");
		addChildNode(aIS, "color", "ffffffff");
		Node aI = addChildNode(aIS, "Icon");
		addChildNode(aI, "href", sIconName);
	}

	/**
	 * Fills a Style node the caller already owns; a null name leaves its id untouched and a null
	 * icon leaves an empty Icon element.
	 */
	public void addIconStyle(Node aS, String sName, String sIconName)
	{
		if (sName != null) setElemAttr((Element)aS, "id", sName);
		Node aIS = addChildNode(aS, "IconStyle");
		Node aI = addChildNode(aIS, "Icon");
		if (sIconName != null) addChildNode(aI, "href", sIconName);
	}

	/**
	 * Unlike addPath, the styleUrl is appended after the Point rather than before the geometry.
	 */
	public void addPoint(Point2D aP, String sStyle, String sName)
	{
		Node aDoc = getElement("Document");
		Node aPlace = addChildNode(aDoc, "Placemark");
		if (sName != null) addChildNode(aPlace, "name", sName);

		Node aPoint = addChildNode(aPlace, "Point");

		StringBuffer Coords = new StringBuffer();
		Coords.append(aP.getX());
		Coords.append(',');
		Coords.append(aP.getY());
		Coords.append(",0");
		addChildNode(aPoint, "coordinates", Coords.toString());

		if (sStyle != null)
			addChildNode(aPlace, "styleUrl", "#" + sStyle);
	}

	/**
	 * With n = 20 the step is 18 degrees. The first vertex is at angle 0, (x+dRx, y), then i runs
	 * from 19 down to 0, so 21 vertices are written, the ring is traced with falling angles and
	 * the last vertex repeats the first to close it. dRx and dRy are in the same units as the
	 * coordinates.
	 */
	public void addEllipse(Point2D aP, String sStyle, String sName, double dRx, double dRy)
	{
	    int n = 20;
	    double dA = 2 * Math.PI / n;

	    StringBuffer aCoords = new StringBuffer(String.valueOf(aP.getX() + dRx) + "," + aP.getY() + ",0.0\n");
	    for(int i = n; --i >= 0; )
	    	aCoords.append(String.valueOf(aP.getX() + dRx * Math.cos(i*dA)) + "," +
	    			(aP.getY() + dRy * Math.sin(i*dA)) + ",0.0\n");

		Node aDoc = getElement("Document");
		Node aPlace = addChildNode(aDoc, "Placemark");
		if (sName != null) addChildNode(aPlace, "name", sName);
		if (sStyle != null) addChildNode(aPlace, "styleUrl", "#" + sStyle);
		Node aPoly = addChildNode(aPlace, "Polygon");
		Node aOuter = addChildNode(aPoly, "outerBoundaryIs");
		Node aLS = addChildNode(aOuter, "LinearRing");
		addChildNode(aLS, "coordinates", aCoords.toString());
	}

	/**
	 * Vertices are written in reverse array order and no closing vertex is added, so the ring
	 * closes only if the caller's array repeats its first point.
	 */
	public void addPolygon(Point2D[] aP, String sStyle, String sName)
	{
		StringBuffer aCoords = new StringBuffer();
	    for(int i = aP.length; --i >= 0; )
	    	aCoords.append(String.valueOf(aP[i].getX()) + "," + aP[i].getY() + ",0.0\n");

		Node aDoc = getElement("Document");
		Node aPlace = addChildNode(aDoc, "Placemark");
		if (sName != null) addChildNode(aPlace, "name", sName);
		if (sStyle != null) addChildNode(aPlace, "styleUrl", "#" + sStyle);
		Node aPoly = addChildNode(aPlace, "Polygon");
		Node aOuter = addChildNode(aPoly, "outerBoundaryIs");
		Node aLS = addChildNode(aOuter, "LinearRing");
		addChildNode(aLS, "coordinates", aCoords.toString());
	}

}
