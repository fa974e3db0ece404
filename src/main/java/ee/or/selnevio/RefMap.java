/*
 * Keeps a reference map: a fixed image whose map-space bbox, pixel size, SRID and URL come from a
 * config element through load. getRefBox maps the sight's current draw rectangle to a pixel box on
 * that image, and the XML methods write these values into DOM documents. setRef does the reverse,
 * moving the view to a pixel box the user picked. Until load finds a bbox, the other methods fall
 * back to nulls, zeros or a default box.
 */
package ee.or.selnevio;

import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Leppekaart
 */
public class RefMap {
	private static int iRefMinSize = 10;		// Leppekaardi miinimum aken
	private String sRefURL = null;
	private Rectangle aRefBBox = null;
	private int iRefWidth = 0;					//  leppekaardi automaatse soonistamise (clip'iga) URL-s kliendi leppekaardi pildi eeldatav laius 
	private int iRefHeight = 0;					//  leppekaardi automaatse soonistamise (clip'iga) URL-s kliendi leppekaardi pildi eeldatav korgus
	private int iRefSRID = 0;

	public void load(GISSight aSight, Element aRF) {
		if ( aRF != null ) {
			// The other settings are read only when the bbox parses; otherwise they keep their
			// zero or null defaults.
			aRefBBox = WMSClient.getBBOX(aSight.getConfig().getValue(aRF, "bbox"));

			if (aRefBBox != null) {
				iRefWidth = aSight.getConfig().getIntValue(aRF, "width");
				iRefHeight = aSight.getConfig().getIntValue(aRF, "height");

				iRefSRID = aSight.getConfig().getIntValue(aRF,"srid");
				sRefURL = aSight.getConfig().getValue(aRF, "url");
			}
		}
	}
	
	public Rectangle getRefBox(GISSight aSight) {
		Rectangle2D DrawRect = aSight.getDrawRect();
		if ( DrawRect == null) return null;

		Point2D aCenter = new Point2D.Double(DrawRect.getCenterX(), DrawRect.getCenterY());
		// With an SRID set, the view center is converted from the map projection into the
		// reference map's coordinates before scaling.
		if ( iRefSRID > 0 ) aCenter = aSight.getCoord(aCenter, aSight.getProjection(), iRefSRID);

		if (DrawRect != null && aRefBBox != null) {
			// Pixels per map unit; the horizontal factor also scales heights. Example: a 200 px
			// image over a 1000-unit bbox gives 0.2, so a 100-unit wide view becomes a 20 px box,
			// and a center 500 units right of minX puts its left edge at 100 - 10 = 90, clamped
			// into the image.
			double dRefQ = iRefWidth/aRefBBox.getWidth();
			int iW = (int)Math.round(DrawRect.getWidth()*dRefQ);
			if(iW < iRefMinSize) iW = iRefMinSize;
			int iL = (int)Math.round((aCenter.getX() - aRefBBox.getMinX() )*dRefQ) - iW / 2;
			if(iL < 0) iL = 0;
			else if((iL + iW) > iRefWidth) iL = iRefWidth - iW;

			int iH = (int)Math.round(DrawRect.getHeight()*dRefQ);
			if(iH < iRefMinSize) iH = iRefMinSize;
			// Y is measured down from the bbox top, since image rows grow downward while map Y
			// grows upward.
			int iT = (int)Math.round((aRefBBox.getMaxY() - aCenter.getY())*dRefQ) - iH / 2;
			if(iT < 0) iT = 0;
			else if((iT + iH) > iRefHeight) iT = iRefHeight - iH;

			return new Rectangle(iL, iT, iW, iH);
		}
		return null;
	}
	
	/**
	 * Create Reference Map
	 * @param Request - HTTP request
	 * @throws ExceptionIS
	 */
	public DOMData getRefMapXML(GISSight aSight, HttpServletRequest Request) throws ExceptionIS {
		DOMData Doc = aSight.getTemplate();
		Node Root = Doc.getRootNode();
		Doc.addChildNode(Root, "width", iRefWidth);
		Doc.addChildNode(Root, "height", iRefHeight);
		Doc.addChildNode(Root, "url", sRefURL);
		Rectangle aRBox = getRefBox(aSight);
		if(aRBox != null) {
			Doc.addChildNode(Root, "box_l", (int)aRBox.getX());
			Doc.addChildNode(Root, "box_t", (int)aRBox.getY());
			Doc.addChildNode(Root, "box_w", (int)aRBox.getWidth());
			Doc.addChildNode(Root, "box_h", (int)aRBox.getHeight());
		}
		else {
			// Without a box the client still gets a 10 by 10 box at the top-left corner.
			Doc.addChildNode(Root, "box_l", 0);
			Doc.addChildNode(Root, "box_t", 0);
			Doc.addChildNode(Root, "box_w", 10);
			Doc.addChildNode(Root, "box_h", 10);
		}			
		return Doc;
	}
	
	/**
	 * Siirdutakse kaardiakna keskkoht ehk vaike (w/2, h/2)
	 * @param iX
	 * @param iY
	 * @param iW
	 * @param iH
	 * @return boolean - uue kaardiakna seadmise tulemus
	 */
	public boolean setRef(GISSight aSight, int iX, int iY, int iW, int iH) {
		if (aRefBBox != null) {
			double dW = aSight.DrawRect.getWidth();
			double dH = aSight.DrawRect.getHeight();		
			// Inverse of getRefBox: map units per reference pixel, used to turn the picked box
			// center into a map point.
			double dRefQ = aRefBBox.getWidth()/iRefWidth;
			// The new view keeps the current width and height and is centered on the center of the
			// picked pixel box.
			double dMinX = aRefBBox.getMinX() + (iX+0.5*iW)*dRefQ - dW*0.5;
			double dMinY = aRefBBox.getMaxY() - (iY+0.5*iH)*dRefQ - dH*0.5;
			Rectangle2D aNewDrawRect = new Rectangle2D.Double(dMinX, dMinY, dW, dH);
			if ( iRefSRID > 0 ) aNewDrawRect = aSight.getMapCoord(iRefSRID, aNewDrawRect);
			return aSight.setDrawRect(aNewDrawRect);
		}
		return false;
	}
	
	/**
	 * Lisatakse leppekaardiboksi parameetrid civmappersi skeemiga yhilduvale kaardile
	 * @param aDoc
	 */
	public void addRefBox(DOMData aDoc, GISSight aSight) {
		Rectangle aBBox = getRefBox(aSight);
		if(aBBox != null) {
			Node Root = aDoc.getRootNode();
			aDoc.addChildNode(Root, "RefBoxL", aBBox.x);
			aDoc.addChildNode(Root, "RefBoxT", aBBox.y);
			aDoc.addChildNode(Root, "RefBoxW", aBBox.width);
			aDoc.addChildNode(Root, "RefBoxH", aBBox.height);
		}
	}
	
	/**
	 * Lisatakse leppekaardi bboxi parameetrid civmappersi skeemiga yhilduvale kaardile
	 * @param aDoc
	 */
	public void addBBox(DOMData aDoc, GISSight aSight) {
		Node Root = aDoc.getRootNode();
		Node aRef = aDoc.addChildNode(Root,"RefBox");
		aDoc.addChildNode(aRef,"width",iRefWidth);
		aDoc.addChildNode(aRef,"height",iRefHeight);
	}
}
