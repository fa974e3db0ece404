/*
 * Holds a map anchor's name, title, position and blink time, and writes them as an anchor element
 * under a given root, with the position converted through the sight passed in.
 */
package ee.or.selnevio;

import ee.or.is.DOMData;

import java.awt.geom.Point2D;

import org.w3c.dom.Node;

public class Anchor {

	private String sName = null;
	public String getName() { return sName; }
	public void setName(String name) { sName = name; }
	private String sTitle = null;
	public String getTitle() { return sTitle; }
	public void setTitle(String title) { sTitle = title; }
	private Point2D Coord = null;
	public Point2D getCoord() { return Coord; }
	public void setCoord(Point2D coord) { Coord = coord; }
	private int iBlinkTime = 0;
	public int getBlinkTime() { return iBlinkTime; }
	public void setBlinkTime(int iBlinkTime) { this.iBlinkTime = iBlinkTime; }

	public Anchor(Point2D Coord)
	{
		this.Coord = Coord;
	}

	/**
	 * The sight converts Coord on every call, so the written coordinate depends on which sight is
	 * passed, not only on the anchor.
	 */
	public void setXML(DOMData Doc, Node Root, GISSight aSight)
	{
		Node A = Doc.addChildNode(Root, "anchor");

		Doc.addChildNode(A, "name", sName);
		Doc.addChildNode(A, "title", sTitle);
		Doc.addChildNode(A, "coord", aSight.getCoord(Coord));
		Doc.addChildNode(A, "blink_time", iBlinkTime);
	}

}
