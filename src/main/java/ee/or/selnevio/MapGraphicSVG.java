/*
 * Draws map features by using elements of an SVG template document, found by id, as models for
 * style and shape. Each drawing method takes one of two routes, chosen by the inherited Image
 * field. When Image is non-null, the shape is painted straight onto the Graphics2D gr, using the
 * template's stroke, fill, width and dash attributes. Otherwise the template is deep-cloned, given
 * the computed coordinates and colours, and appended to the root of DrawDoc.Doc. Name-based
 * overloads resolve the id, Point2D overloads go through getCoord, and template coordinates mostly
 * act as offsets added to the caller's point, with group ("g") templates expanded child by child.
 */
package ee.or.selnevio;

import ee.or.is.DOMData;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.apache.batik.dom.AbstractDocument;
import org.apache.batik.dom.svg.SVGOMPathElement;
import org.apache.batik.dom.svg.SVGOMPolygonElement;
import org.apache.batik.dom.svg.SVGOMPolylineElement;
import org.apache.batik.dom.svg.SVGOMUseElement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGPathElement;
import org.w3c.dom.svg.SVGPathSeg;
import org.w3c.dom.svg.SVGPathSegArcAbs;
import org.w3c.dom.svg.SVGPathSegCurvetoCubicAbs;
import org.w3c.dom.svg.SVGPathSegLinetoAbs;
import org.w3c.dom.svg.SVGPathSegList;
import org.w3c.dom.svg.SVGPathSegMovetoAbs;
import org.w3c.dom.svg.SVGRectElement;

public class MapGraphicSVG extends MapGraphic
{
	public MapGraphicSVG(int iState)
	{
		super(iState);
	}

	public MapGraphicSVG(Graphics2D gr)
	{
		super(gr);
	}

	public MapGraphicSVG(Graphics2D gr,int iState)
	{
		super(gr,iState);
	}

	public void setDocument(WMSServerSVG aWMSServer)
	{
		// Wraps the server's SVG document in a DOMData before handing it to the inherited
		// setDocument.
		setDocument(new DOMData(aWMSServer.getDocSVG()));
	}

	public boolean isSVG()
	{
		return true;
	}

	private boolean bSvgOut = false;
	public void setSvgOut(boolean bSvgOut) { this.bSvgOut = bSvgOut; }
	public boolean isSvgOut() { return bSvgOut; }

	public void drawLine(String sName, String sColor,
											int iX0, int iY0, int iX1, int iY1)
	{
    // Name-based overloads do nothing until a document with its Doc has been set.
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		drawLine(DrawDoc.Doc.getElementById(sName),sColor,iX0,iY0,iX1,iY1);
	}

	public void drawLine(Element E, String sColor,
											int iX0, int iY0, int iX1, int iY1)
	{
		if(E != null)
		{
			// The template's x1, y1, x2 and y2 are offsets added to the caller's end points. A
			// template running from -5,0 to 5,0, drawn with both ends at (100,50), spans x 95 to
			// 105. Each attribute must be a plain integer, or Integer.parseInt throws.
			iX0 += Integer.parseInt(E.getAttribute("x1"));
			iY0 += Integer.parseInt(E.getAttribute("y1"));
			iX1 += Integer.parseInt(E.getAttribute("x2"));
			iY1 += Integer.parseInt(E.getAttribute("y2"));
			drawLineAbs(E,sColor,iX0,iY0,iX1,iY1);
		}
	}

	public void drawLine(String sName, String sColor,
												Point2D aP1, Point2D aP2)
	{
		// getCoord turns each map point into a drawing point, and the offset rules of the Point
		// overload then apply.
		drawLine(sName,sColor,getCoord(aP1),getCoord(aP2));
	}

	public void drawLine(Element aE, String sColor, Point2D aP1, Point2D aP2)
	{
		drawLine(aE,sColor,getCoord(aP1),getCoord(aP2));
	}

	public void drawLine(String sName, String sColor,
												Point P1, Point P2)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		drawLine(DrawDoc.Doc.getElementById(sName),sColor,P1.x,P1.y,P2.x,P2.y);
	}

	public void drawLine(Element E, String sColor, Point P1, Point P2)
	{
		drawLine(E,sColor,P1.x,P1.y,P2.x,P2.y);
	}

	public void drawLineY(String sName, String sColor,
											int iX0, int iY0, int iX1, int iY1)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		// Measures the template's y offsets up from the bottom: iH is the clip height, less the
		// print margin when printing. With iH 500, template y1 of 20 and iY0 of 0, the line starts
		// at y 480.
		int iH = getClipH();
		if(isPrint())
			iH -= getPrintMargin();
		Element E = DrawDoc.Doc.getElementById(sName);
		if(E != null)
		{
			iX0 += Integer.parseInt(E.getAttribute("x1"));
			iY0 += iH - Integer.parseInt(E.getAttribute("y1"));
			iX1 += Integer.parseInt(E.getAttribute("x2"));
			iY1 += iH - Integer.parseInt(E.getAttribute("y2"));
			// Goes back through the name, so the element is looked up once more before drawing.
			drawLineAbs(sName,sColor,iX0,iY0,iX1,iY1);
		}
	}

	public void drawLineAbs(String sName, String sColor,
									int iX0, int iY0, int iX1, int iY1)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		drawLineAbs(DrawDoc.Doc.getElementById(sName),sColor,iX0,iY0,iX1,iY1);
	}

	public void drawLineAbs(Element E,String sColor,Point P1, Point P2)
	{
		drawLineAbs(E,sColor,P1.x,P1.y,P2.x,P2.y);
	}

	public void drawLineAbs(String sName, String sColor,Point P1, Point P2)
	{
		drawLineAbs(DrawDoc.Doc.getElementById(sName),sColor,P1.x,P1.y,P2.x,P2.y);
	}

	public String getColor(Element E)
	{
		return E.getAttributeNS(null,"stroke");
	}

	public String getColor(String sName)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return null;
		return getColor(DrawDoc.Doc.getElementById(sName));
	}

	/**
	 * Common end point of the line methods: the coordinates here are final, and no template offset
	 * is added.
	 */
	public void drawLineAbs(Element E, String sColor,
											int iX0, int iY0, int iX1, int iY1)
	{
		if(E != null)
		{
			if(Image != null)
			{
				Stroke OldS = null;
				// A null colour falls back to the template's own stroke colour.
				if(sColor == null)
					sColor = E.getAttributeNS(null,"stroke");

				// A stroke-width that is not a plain integer, such as "1.5" or "2px", fails
				// parsing and falls back to 1.
				String sW = E.getAttributeNS(null,"stroke-width");
				int iW = 1;
				if(sW != null)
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

				// stroke-dasharray is read as one integer used for both dash and gap, so "4" gives
				// 4 on and 4 off. A list such as "4,2" fails parsing, and the line is then drawn
				// solid.
				String sD = E.getAttributeNS(null,"stroke-dasharray");
				int iD = 0;
				if(sD != null)
				{
					try
					{
						iD = Integer.parseInt(sD);
					}
					catch(NumberFormatException e)
					{
						iD = 0;
					}
				}
				// A dashed line always gets a new stroke, with its width raised to at least 1,
				// square caps and a miter limit of 10. The old stroke is kept for restoring.
				if(iD > 0)
				{
					if(iW <= 0)
						iW = 1;
					OldS = gr.getStroke();
					gr.setStroke(new BasicStroke(iW,BasicStroke.CAP_SQUARE,
																			BasicStroke.JOIN_MITER,
																			10.0f, new float[] {iD,iD}, 0.0f));
				}
				else
				{
					// Without dashes, widths of 0 or 1 keep whatever stroke gr already holds; only
					// wider lines swap the stroke.
					if(iW > 1)
					{
						OldS = gr.getStroke();
						gr.setStroke(new BasicStroke(iW));
					}
				}
				setColor(sColor);
				gr.drawLine(iX0,iY0,iX1,iY1);
				// Restoring the stroke keeps this template's width or dash out of later drawing;
				// the colour set above is not restored.
				if(OldS != null)
					gr.setStroke(OldS);
			}
			else
			{
				// Deep clone so the template keeps its own coordinates and can be reused. The
				// clone inherits all of the template's style, and only its end points and, when
				// given, its stroke change.
				Element c = (Element)E.cloneNode(true);
				c.setAttributeNS(null,"x1",Integer.toString(iX0));
				c.setAttributeNS(null,"y1",Integer.toString(iY0));
				c.setAttributeNS(null,"x2",Integer.toString(iX1));
				c.setAttributeNS(null,"y2",Integer.toString(iY1));
				if(sColor != null)
					c.setAttributeNS(null,"stroke",sColor);
				// Appended as the last child of the root, so it paints over everything added
				// earlier.
				DrawDoc.Doc.getDocumentElement().appendChild(c);
			}
		}
	}

	public void drawBoxAbs(Element E, String sColor,
										int iX0, int iY0, int iX1, int iY1)
	{
		// Four separate segments: top, right, bottom, left. Each takes the template's style, so a
		// dash pattern restarts at every corner.
		drawLineAbs(E,sColor,iX0,iY0,iX1,iY0);
		drawLineAbs(E,sColor,iX1,iY0,iX1,iY1);
		drawLineAbs(E,sColor,iX1,iY1,iX0,iY1);
		drawLineAbs(E,sColor,iX0,iY1,iX0,iY0);
	}

	/**
	 * Draws an arrowhead at the midpoint of P0-P1, pointing towards P1. Its two barbs reach 12
	 * units back along the line and 6 to each side.
	 */
	public void drawDir(Element E, String sColor,
										Point P0, Point P1)
	{
		double dx = P1.x - P0.x;
		double dy = P1.y - P0.y;
		// Segments whose x and y spans are both at most 25 get no arrow, for example P0=(0,0) with
		// P1=(20,20).
		if((Math.abs(dx) > 25) || (Math.abs(dy) > 25))
		{
			int cx = (P1.x + P0.x)/2;
			int cy = (P1.y + P0.y)/2;
			double dl;
			int iH = 12;
			// Axis-parallel segments take the unit direction directly; other segments are divided
			// by their length, so (30,40) becomes (0.6,0.8).
			if(Math.abs(dx) == 0)
			{
				dx = 0;
				dy = (dy > 0) ? 1 : -1;
			}
			else if(Math.abs(dy) == 0)
			{
				dx = (dx > 0) ? 1 : -1;
				dy = 0;
			}
			else
			{
				dl = Math.sqrt(dx*dx + dy*dy);
				dx = dx/dl;
				dy = dy/dl;
			}
			// nx and ny give the half-width of 6 across the line, and kx, ky the point 12 back
			// from the midpoint. For P0=(0,0) and P1=(100,0), the centre is (50,0), nx=0, ny=6 and
			// k=(38,0), so the barbs run from (50,0) to (38,-6) and to (38,6).
			int nx = (int)Math.round(dy * iH / 2);
			int ny = (int)Math.round(dx * iH / 2);
			int kx = cx - (int)Math.round(dx * iH);
			int ky = cy - (int)Math.round(dy * iH);
			drawLineAbs(E,sColor,cx,cy,kx + nx,ky - ny);
			drawLineAbs(E,sColor,cx,cy,kx - nx,ky + ny);
		}
	}

	public void drawLineDir(String sName, String sColor,
										int iXM, int iYM, double dDir)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		Element E = DrawDoc.Doc.getElementById(sName);
		drawLineDir(E,sColor,iXM,iYM,dDir);
	}

	/**
	 * Places each template end point at its template distance from (iXM, iYM), at an angle shifted
	 * by dDir radians.
	 */
	public void drawLineDir(Element E, String sColor,
										int iXM, int iYM, double dDir)
	{
		if(E == null)
			return;

		// The template's x1 and y1 must be plain integers for parsing to succeed.
		int iX1 = Integer.parseInt(E.getAttribute("x1"));
		int iY1 = Integer.parseInt(E.getAttribute("y1"));
		// An end point whose template x is 0 is only shifted by (iXM, iYM) and is not turned,
		// whatever dDir is.
		if(iX1 != 0)
		{
			// The angle from atan2 is applied with sin for x and minus cos for y. A template point
			// (10,0) with dDir 0 lands at (iXM, iYM-10), and with dDir π/2 at (iXM+10, iYM).
			double dDir1 = Math.atan2(iY1,iX1) + dDir;
			double dR = Math.sqrt(iX1 * iX1 + iY1 * iY1);
			iX1 = iXM + (int)Math.round(Math.sin(dDir1)*dR);
			iY1 = iYM - (int)Math.round(Math.cos(dDir1)*dR);
		}
		else
		{
			iX1 += iXM;
			iY1 += iYM;
		}
		int iX2 = Integer.parseInt(E.getAttribute("x2"));
		int iY2 = Integer.parseInt(E.getAttribute("y2"));
		if(iX2 != 0)
		{
			double dDir2 = Math.atan2(iY2,iX2) + dDir;
			double dR = Math.sqrt(iX2 * iX2 + iY2 * iY2);
			iX2 = iXM + (int)Math.round(Math.sin(dDir2)*dR);
			iY2 = iYM - (int)Math.round(Math.cos(dDir2)*dR);
		}
		else
		{
			iX2 += iXM;
			iY2 += iYM;
		}
		drawLineAbs(E,sColor,iX1,iY1,iX2,iY2);
	}

	public void drawRect(String sName, String sColor, Point P)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		drawRect(DrawDoc.Doc.getElementById(sName),sColor,P);
	}

	/**
	 * Draws a rect template at its own x and y plus P; the width and height come from the
	 * template.
	 */
	public void drawRect(Element E, String sColor, Point P)
	{
		if(E == null)
			return;
		int iX = P.x + Integer.parseInt(E.getAttribute("x"));
		int iY = P.y + Integer.parseInt(E.getAttribute("y"));
		if(Image != null)
		{
			// The raster route needs a real SVG rect element, and any other template fails this
			// cast.
			SVGRectElement ER = (SVGRectElement)E;
			Stroke OldS = null;
			if(sColor == null)
				sColor = E.getAttributeNS(null,"stroke");

			// Width and height are the template's base values rounded to whole pixels, so 10.5
			// becomes 11.
			int iW = Math.round(ER.getWidth().getBaseVal().getValue());
			int iH = Math.round(ER.getHeight().getBaseVal().getValue());
			String sF = E.getAttributeNS(null,"fill");
			// A fill that is present and not "none" is painted first, so the outline drawn after
			// it stays on top. The fill uses the template's colour, not sColor.
			if((sF != null) && !sF.equalsIgnoreCase("none"))
			{
				setColor(sF);
				gr.fillRect(iX,iY,iW,iH);
			}
			String sW = E.getAttributeNS(null,"stroke-width");
			if(sW != null)
			{
				try
				{
					int iWi = Integer.parseInt(sW);
					if(iWi > 1)
					{
						OldS = gr.getStroke();
						gr.setStroke(new BasicStroke(iWi));
					}
				}
				catch(NumberFormatException e)
				{
				}
			}
			// sColor, or the template's stroke when sColor is null, colours only the outline.
			setColor(sColor);
			gr.drawRect(iX,iY,iW,iH);
			if(OldS != null)
				gr.setStroke(OldS);
		}
		else
		{
			Element c = (Element)E.cloneNode(true);
			c.setAttributeNS(null,"x",Integer.toString(iX));
			c.setAttributeNS(null,"y",Integer.toString(iY));
			// In the document, the caller's colour goes to fill when the template's fill reads as
			// empty; otherwise it replaces the stroke.
			if(sColor != null)
			{
				String sF = E.getAttributeNS(null,"fill");
				if((sF != null) && (sF.length() == 0))
					c.setAttributeNS(null,"fill",sColor);
				else
					c.setAttributeNS(null,"stroke",sColor);
			}
			DrawDoc.Doc.getDocumentElement().appendChild(c);
		}
	}

	public void drawCircle(String sName, String sColor, Point P)
	{
		// A radius of 0 means the template's own r is kept.
		drawCircle(sName,sColor,P.x,P.y,0);
	}

	public void drawCircle(Element E, String sColor, Point P)
	{
		drawCircle(E,sColor,P.x,P.y,0);
	}

	public void drawCircle(Element E, String sColor, Point P, int iR)
	{
		drawCircle(E,sColor,P.x,P.y,iR);
	}

	public void drawCircle(String sName, String sColor, Point P, int iR)
	{
		drawCircle(sName,sColor,P.x,P.y,iR);
	}

	public void drawCircle(String sName, String sColor,
										int iX0, int iY0)
	{
		drawCircle(sName,sColor,iX0,iY0,0);
	}

	public void drawCircle(String sName, String sColor,
										int iX, int iY, int iR)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		Element aE = DrawDoc.Doc.getElementById(sName);
		if(aE == null)
			return;
		String sTag = aE.getTagName();
		Point aP = new Point(iX,iY);

		// In a group, circle children take the radius, and every other child goes through
		// drawPoint with no text. A text child therefore shows only its own template text, and a
		// child without text draws nothing.
		if(sTag.equalsIgnoreCase("g"))
		{
			NodeList Nodes = aE.getChildNodes();
			if(Nodes != null)
			{
				for(int i=0; i<Nodes.getLength(); i++)
				{
					Node aNode = Nodes.item(i);
					if(aNode instanceof Element)
					{
						sTag = ((Element)aNode).getTagName();
						if(sTag.equalsIgnoreCase("circle"))
							drawCircle((Element)aNode,sColor,aP,iR);
						else
							drawPoint((Element)aNode,sColor,aP,null);
					}
				}
			}
		}
		else
			drawCircle(aE,sColor,aP,iR);
	}

	/**
	 * Draws a circle template centred at its own cx and cy plus the given point.
	 */
	public void drawCircle(Element E, String sColor,
													int iX0, int iY0, int iR)
	{
		if(E != null)
		{
			iX0 += Integer.parseInt(E.getAttribute("cx"));
			iY0 += Integer.parseInt(E.getAttribute("cy"));
			if(Image != null)
			{
				// A radius of 0 or less falls back to the template's r, which must then be an
				// integer.
				if(iR <= 0)
					iR = Integer.parseInt(E.getAttribute("r"));
				Color OldColor = gr.getColor();
				Stroke OldS = null;
				String sF = E.getAttributeNS(null,"fill");
				// sColor overrides the fill colour and is then cleared, so the ring below keeps
				// the template's stroke. With fill red, stroke black and sColor blue, the result
				// is a blue disc with a black ring; with fill none, blue goes to the ring.
				if((sF != null) && !sF.equalsIgnoreCase("none"))
				{
					setColor((sColor == null) ? sF : sColor);
					gr.fillOval(iX0-iR, iY0-iR, iR*2, iR*2);
					sColor = null;
				}
				String sS = E.getAttributeNS(null,"stroke");
				if(sS != null)
				{
					String sW = E.getAttributeNS(null,"stroke-width");
					if(sW != null)
					{
						try
						{
							int iWi = Integer.parseInt(sW);
							if(iWi > 1)
							{
								OldS = gr.getStroke();
								gr.setStroke(new BasicStroke(iWi));
							}
						}
						catch(NumberFormatException e)
						{
						}
					}
					setColor(sColor != null ? sColor : sS);
					gr.drawOval(iX0-iR, iY0-iR, iR*2, iR*2);
				}
				if(OldS != null)
					gr.setStroke(OldS);

				// The previous colour is put back, which most other methods here do not do.
				if(OldColor != null)
					gr.setColor(OldColor);
			}
			else
			{
				Element c = (Element)E.cloneNode(true);
				c.setAttributeNS(null,"cx",Integer.toString(iX0));
				c.setAttributeNS(null,"cy",Integer.toString(iY0));
				// In the document, r changes only for a positive radius, and sColor always becomes
				// the fill.
				if(iR > 0)
					c.setAttributeNS(null,"r",Integer.toString(iR));
				if(sColor != null)
					c.setAttributeNS(null,"fill",sColor);
				DrawDoc.Doc.getDocumentElement().appendChild(c);
			}
		}
	}

	/**
	 * Reads an attribute as an int, giving 0 for anything Integer.parseInt rejects, such as "12px"
	 * or "1.5".
	 */
	public int getAttributeInt(Element E, String Const)
	{
		String s = E.getAttributeNS(null,Const);
		if(s != null)
		{
			try
			{
				return Integer.parseInt(s);
			}
			catch(NumberFormatException e)
			{
				return 0;
			}
		}
		return 0;
	}

	public void drawTextAbs(String sName, String sColor,
											int iX, int iY, String sText)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		drawTextAbs(DrawDoc.Doc.getElementById(sName),sColor,iX,iY,sText,0);
	}

	/**
	 * Draws text at an absolute position. Text already inside the template wins over sText. sText
	 * is used only when the template holds none, and nothing is drawn when both are missing.
	 */
	public void drawTextAbs(Element E, String sColor,
											int iX, int iY, String sText, int iSize)
	{
		if(E == null)
			return;
		// sT is what DrawDoc.getValue returns for the template, and bText is true when that is
		// null or empty.
		String sT = DrawDoc.getValue(E);
		boolean bText = ((sT == null) || (sT.length() == 0));
		if(bText && (sText == null))
			return;
		if(Image != null)
		{
			Stroke OldS = null;
			// When no colour is given, text is coloured by its fill, not its stroke.
			if(sColor == null)
				sColor = E.getAttributeNS(null,"fill");
			String sFont = E.getAttributeNS(null,"font-family");
			String sStyle = E.getAttributeNS(null,"font-weight");
			boolean bBold = (sStyle != null) && sStyle.equalsIgnoreCase("bold");
			String sAnchor = E.getAttributeNS(null,"text-anchor");
			boolean bCenter = (sAnchor != null) && sAnchor.equalsIgnoreCase("middle");
			// An iSize of 0 means the template's font-size, parsed as a plain integer, so a value
			// with units gives size 0.
			if(iSize == 0)
				iSize = getAttributeInt(E,"font-size");
			// The font stays set on gr after the call.
			gr.setFont(new Font(sFont,bBold ? Font.BOLD : Font.PLAIN,iSize));
			int iW = getAttributeInt(E,"stroke-width");
			if(iW > 1)
			{
				OldS = gr.getStroke();
				gr.setStroke(new BasicStroke(iW));
			}
			setColor(sColor);
			// Middle anchoring shifts x left by half the drawn width, so a string 40 pixels wide
			// at iX 100 starts at 80. Other anchors start at iX.
			if(bCenter)
			{
				FontMetrics M = gr.getFontMetrics();
				iX -= M.stringWidth((bText) ? sText : sT)/2;
			}
			gr.drawString((bText) ? sText : sT,iX,iY);
			if(OldS != null)
				gr.setStroke(OldS);
		}
		else
		{
			Element c = (Element)E.cloneNode(true);
			c.setAttributeNS(null,"x",Integer.toString(iX));
			c.setAttributeNS(null,"y",Integer.toString(iY));
			if(sColor != null)
				c.setAttributeNS(null,"fill",sColor);
			if(iSize > 0)
				c.setAttributeNS(null,"font-size",Integer.toString(iSize));
			// The template's own text is kept in the clone. sText is added only when the template
			// has none, and an iSize above 0 overrides its font-size.
			if(bText)
				c.appendChild(DrawDoc.Doc.createTextNode(sText));
			DrawDoc.Doc.getDocumentElement().appendChild(c);
		}
	}

	public void drawText(String sName, String sColor,
											int iX, int iY,
											String sText)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		drawText(DrawDoc.Doc.getElementById(sName),sColor,new Point(iX,iY),sText);
	}

	public void drawText(String sName, String sColor, Point P,
											String sText)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		drawText(DrawDoc.Doc.getElementById(sName),sColor,P,sText);
	}

	public void drawText(String sName, String sColor, Point P,
											String sText, int iSize)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		drawText(DrawDoc.Doc.getElementById(sName),sColor,P,sText,iSize);
	}

	/**
	 * Places text relative to P. A text element goes at its own x and y plus P, and so does each
	 * text child of a group. Children of other kinds, and other tags, draw nothing.
	 */
	public void drawText(Element E, String sColor,
											Point P,
											String sText, int iSize)
	{
		if(E != null)
		{
			String sTag = E.getTagName();
			if(sTag.equalsIgnoreCase("g"))
			{
				NodeList Nodes = E.getChildNodes();
				if(Nodes != null)
					for(int i=0; i<Nodes.getLength(); i++)
					{
						Node Node1 = Nodes.item(i);
						if(Node1 instanceof Element)
						{
							sTag = ((Element)Node1).getTagName();
							if(sTag.equalsIgnoreCase("text"))
							{
								// Each text child needs plain integer x and y attributes.
								int iX = P.x + Integer.parseInt(((Element)Node1).getAttribute("x"));
								int iY = P.y + Integer.parseInt(((Element)Node1).getAttribute("y"));
								drawTextAbs((Element)Node1,sColor,iX,iY,sText,iSize);
							}
						}
					}
			}
			else if(sTag.equalsIgnoreCase("text"))
			{
				int iX = P.x + Integer.parseInt(E.getAttribute("x"));
				int iY = P.y + Integer.parseInt(E.getAttribute("y"));
				drawTextAbs(E,sColor,iX,iY,sText,iSize);
			}
		}
	}

	public void drawText(Element E, String sColor,
											Point P,
											String sText)
	{
		drawText(E,sColor,P,sText,0);
	}

	public void drawTextY(String sName, String sColor,
												int iX, int iY,
												String sText)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		// Flips y against the clip height, so a template y of 20 with iH 500 and iY 0 gives 480.
		// Unlike drawLineY, no print margin is taken off.
		int iH = getClipH();
		Element E = DrawDoc.Doc.getElementById(sName);
		if(E != null)
		{
			iX += Integer.parseInt(E.getAttribute("x"));
			iY += iH - Integer.parseInt(E.getAttribute("y"));
			// Passes by name, so drawTextAbs looks the element up again and uses the template's
			// font-size.
			drawTextAbs(sName,sColor,iX,iY,sText);
		}
	}

	public void drawPoint(String sName, String sColor, Point2D aP, String sText)
	{
		drawPoint(sName,sColor,getCoord(aP),sText);
	}

	public void drawPoint(String sName, String sColor, Point P, String sText)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		drawPoint(DrawDoc.Doc.getElementById(sName),sColor,P,sText);
	}

	/**
	 * Draws a point feature by the template's tag, offset by P. Groups recurse, so nested groups
	 * work. A line gets P as both ends, so its x1 to y2 alone shape it around P. A path is shifted
	 * by P without rotation, and an image is cloned with its width, height, href and opacity left
	 * as in the template. Other tags draw nothing.
	 */
	public void drawPoint(Element E, String sColor,
													Point P,
													String sText)
	{
		if(E == null)
			return;
		String sTag = E.getTagName();
		if(sTag.equalsIgnoreCase("g"))
		{
			NodeList Nodes = E.getChildNodes();
			if(Nodes != null)
			{
				for(int i=0; i<Nodes.getLength(); i++)
				{
					Node Node1 = Nodes.item(i);
					if(Node1 instanceof Element)
						drawPoint((Element)Node1,sColor,P,sText);
				}
			}
		}
		else if(sTag.equalsIgnoreCase("rect"))
			drawRect(E,sColor,P);
		else if(sTag.equalsIgnoreCase("text"))
			drawText(E,sColor,P,sText);
		else if(sTag.equalsIgnoreCase("line"))
			drawLine(E,sColor,P,P);
		else if(sTag.equalsIgnoreCase("circle"))
			drawCircle(E,sColor,P);
		else if(sTag.equalsIgnoreCase("path"))
			drawPath(E, sColor, null, P, 0.0);
		else if(sTag.equalsIgnoreCase("image"))
			drawImage(E, P, 0, 0, null, -1);
		else
			sText = null;
	}

	public void drawPoint(String sName, String sColor, Point2D aP, String sText,
												double dRotate)
	{
		drawPoint(sName,sColor,getCoord(aP),sText,dRotate);
	}

	public void drawPoint(String sName, String sColor, Point P, String sText,
												double dRotate)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		drawPoint(DrawDoc.Doc.getElementById(sName),sColor,P,sText,dRotate);
	}

	/**
	 * Same dispatch with rotation: lines are turned through drawLineDir and paths carry a rotate
	 * transform. Rectangles, text and circles ignore dRotate, and images are not drawn here.
	 */
	public void drawPoint(Element E, String sColor,
													Point P,
													String sText, double dRotate)
	{
		if(E == null)
			return;
		String sTag = E.getTagName();
		if(sTag.equalsIgnoreCase("g"))
		{
			NodeList Nodes = E.getChildNodes();
			if(Nodes != null)
			{
				for(int i=0; i<Nodes.getLength(); i++)
				{
					Node Node1 = Nodes.item(i);
					// Each child is handled with the same P and dRotate, so rotating lines and
					// paths of a group turn about that one point.
					if(Node1 instanceof Element)
						drawPoint((Element)Node1,sColor,P,sText,dRotate);
				}
			}
		}
		else if(sTag.equalsIgnoreCase("rect"))
			drawRect(E,sColor,P);
		else if(sTag.equalsIgnoreCase("text"))
			drawText(E,sColor,P,sText);
		else if(sTag.equalsIgnoreCase("line"))
			drawLineDir(E,sColor,P.x,P.y,dRotate);
		else if(sTag.equalsIgnoreCase("circle"))
			drawCircle(E,sColor,P);
		else if(sTag.equalsIgnoreCase("path"))
			drawPath(E, sColor, null, P, dRotate);
		else
			sText = null;
	}

	/**
	 * Adds an image of size w by h showing sUrl. It is modelled on the named template or, when
	 * sName is null, on a new image element at 0,0. A name that is not found adds nothing.
	 */
	public void drawImage(String sName, int w, int h, String sUrl)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		if(sName != null)
		{
			// A clone is passed because the element given to drawImage is appended, and appending
			// the template itself would move it out of its place in the DOM.
			Element aE = DrawDoc.Doc.getElementById(sName);
			if(aE != null)
				drawImage((Element)aE.cloneNode(true),w,h,sUrl);
		}
		else
		{
			Element aE = DrawDoc.Doc.createElementNS("http://www.w3.org/2000/svg","image");
			aE.setAttributeNS(null,"x", "0");
			aE.setAttributeNS(null,"y", "0");
			drawImage(aE,w,h,sUrl);
		}
	}

	/**
	 * Adds the template's integer x and y to the offsets and writes them into aE itself, so
	 * callers hand in a clone.
	 */
	public void drawImage(Element aE,int iX,int iY,int w,int h,String sUrl)
	{
		iX += Integer.parseInt(aE.getAttribute("x"));
		iY += Integer.parseInt(aE.getAttribute("y"));
		aE.setAttributeNS(null,"x",Integer.toString(iX));
		aE.setAttributeNS(null,"y",Integer.toString(iY));
		drawImage(aE,w,h,sUrl);
	}

	public void drawImage(Element aE,int w,int h,String sUrl)
	{
		if(aE == null)
			return;
		// Width, height and href are always overwritten here.
		aE.setAttributeNS(null,"width", Integer.toString(w));
		aE.setAttributeNS(null,"height", Integer.toString(h));
		aE.setAttributeNS("http://www.w3.org/1999/xlink","xlink:href",sUrl);
		DrawDoc.Doc.getDocumentElement().appendChild(aE);
	}

	public void drawImage(String sName,int iX,int iY,int w,int h,String sUrl)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		if(sName != null)
		{
			Element aE = DrawDoc.Doc.getElementById(sName);
			if(aE != null)
				drawImage((Element)aE.cloneNode(true),iX,iY,w,h,sUrl);
		}
		else
		{
			Element aE = DrawDoc.Doc.createElementNS("http://www.w3.org/2000/svg","image");
			aE.setAttributeNS(null,"x", Integer.toString(iX));
			aE.setAttributeNS(null,"y", Integer.toString(iY));
			drawImage(aE,w,h,sUrl);
		}
	}

	public void drawImage(String sName, Point aP)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		if(sName != null)
		{
			drawImage(DrawDoc.Doc.getElementById(sName),aP,0,0,null,-1);
		}
	}

	public void drawImage(Element aE, Point aP, int w, int h, String sUrl, double dOpacity)
	{
		// A null point means no offset.
		if(aP != null)
			drawImage(aE,aP.x,aP.y,w,h,sUrl,dOpacity);
		else
			drawImage(aE,0,0,w,h,sUrl,dOpacity);
	}

	public void drawImage(Element aE,int iX,int iY,int w,int h,String sUrl, double dOpacity)
	{
		if(aE == null)
			return;
		// This overload clones on its own, so the template passed in by drawPoint stays in place.
		aE = (Element)aE.cloneNode(true);
		// A zero offset leaves the attribute untouched and skips parsing, so templates without
		// integer x or y still work when no shift is asked for.
		if(iX != 0)
		{
			iX += Integer.parseInt(aE.getAttribute("x"));
			aE.setAttributeNS(null,"x",Integer.toString(iX));
		}
		if(iY != 0)
		{
			iY += Integer.parseInt(aE.getAttribute("y"));
			aE.setAttributeNS(null,"y",Integer.toString(iY));
		}
		// A non-positive size, a null sUrl and a negative opacity each keep the template's value;
		// drawPoint passes 0, 0, null and -1 to keep them all.
		if(w > 0)
			aE.setAttributeNS(null,"width", Integer.toString(w));
		if(h > 0)
			aE.setAttributeNS(null,"height", Integer.toString(h));
		if(sUrl != null)
			aE.setAttributeNS("http://www.w3.org/1999/xlink","xlink:href",sUrl);

		// Opacity is written through Double.toString, so 0.5 becomes "0.5".
		if(dOpacity >= 0)
			aE.setAttributeNS(null,"opacity",Double.toString(dOpacity));

		DrawDoc.Doc.getDocumentElement().appendChild(aE);
	}

	public void setDrawAttr(String sName, String sColor)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;

		setDrawAttr(DrawDoc.Doc.getElementById(sName),sColor);
	}

	/**
	 * Applies a template's colour, width and dash to gr for later direct drawing and leaves them
	 * set. In document mode it does nothing.
	 */
	public void setDrawAttr(Element E, String sColor)
	{
		if((E == null) || (Image == null))
			return;

		if(sColor == null)
			sColor = E.getAttributeNS(null,"stroke");

		String sW = E.getAttributeNS(null,"stroke-width");
		int iW = 1;
		if(sW != null)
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

		String sD = E.getAttributeNS(null,"stroke-dasharray");
		int iD = 0;
		if(sD != null)
		{
			try
			{
				iD = Integer.parseInt(sD);
			}
			catch(NumberFormatException e)
			{
				iD = 0;
			}
		}

		// Same stroke rules as drawLineAbs, but nothing is saved. When the template has no dash
		// and a width of at most 1, whatever stroke gr held before stays in use.
		if(iD > 0)
		{
			if(iW <= 0)
				iW = 1;
			gr.setStroke(new BasicStroke(iW,BasicStroke.CAP_SQUARE,
																BasicStroke.JOIN_MITER,
																10.0f, new float[] {iD,iD}, 0.0f));
		}
		else
		{
			if(iW > 1)
				gr.setStroke(new BasicStroke(iW));
		}

		setColor(sColor);
	}

	/**
	 * Paints straight on gr with its current stroke and colour, for example as left by
	 * setDrawAttr, whether or not Image is set.
	 */
	public void drawLine(Point P1, Point P2)
	{
		gr.drawLine(P1.x,P1.y,P2.x,P2.y);
	}

	/**
	 * Draws the list only if at least one pair of neighbouring points passes isVisible; lists with
	 * fewer than two points draw nothing.
	 */
	public void drawPolyline(String sName,String sFillColor, String sStrokeColor, ArrayList<Point> aPs)
	{
		Point aP0 = null;
		if(aPs != null)
		{
			// Walks from the end, pairing each point with the one after it. The first visible pair
			// ends the search, and the whole list is drawn once.
			for(int i=aPs.size(); --i >= 0;)
			{
				Point aP1 = aPs.get(i);
				if(aP0 != null)
				{
					if(isVisible(aP0,aP1))
					{
						if((DrawDoc == null) || (DrawDoc.Doc == null))
							return;
						drawPolyline(DrawDoc.Doc.getElementById(sName),sFillColor,sStrokeColor,aPs);
						return;
					}
				}
				aP0 = aP1;
			}
		}
	}

	public void drawPolyline(String sName, String sFillColor, String sStrokeColor, Point[] aPs)
	{
		Point aP0 = null;
		if(aPs != null)
		{
			for(int i=aPs.length; --i >= 0;)
			{
				Point aP1 = aPs[i];
				if(aP0 != null)
				{
					if(isVisible(aP0,aP1))
					{
						if((DrawDoc == null) || (DrawDoc.Doc == null))
							return;
						drawPolyline(DrawDoc.Doc.getElementById(sName),sFillColor,sStrokeColor,aPs);
						return;
					}
				}
				aP0 = aP1;
			}
		}
	}

	public void drawPolyline(Element aE, String sFillColor, String sStrokeColor, ArrayList<Point> aPs)
	{
		// Copies the list into an array for the array overload, so an empty list draws nothing.
		int n = aPs.size();
		if(n > 0)
		{
			Point[] aDPs = new Point[n];
			for(int i=n; (--i >= 0);)
				aDPs[i] = aPs.get(i);
			drawPolyline(aE,sFillColor,sStrokeColor,aDPs);
		}
	}

	/**
	 * Draws an open line through the points, styled by the template.
	 */
	public void drawPolyline(Element aE, String sFillColor, String sStrokeColor, Point[] aPs)
	{
		if((aE != null) && (aPs != null) && (aPs.length > 0))
		{
			int n = aPs.length;
			if(Image != null)
			{
				int[] xPs = new int[n];
				int[] yPs = new int[n];
				for(int i=n; (--i >= 0);)
				{
					xPs[i] = aPs[i].x;
					yPs[i] = aPs[i].y;
				}
				// Only the stroke is restored; setStroke leaves the template's colour on gr.
				Stroke OldS = gr.getStroke();
				setStroke(aE,sStrokeColor);
				gr.drawPolyline(xPs,yPs,n);
				if(OldS != null)
					gr.setStroke(OldS);
			}
			else
			{
				// In document mode, the whole point set is tested with isVisible before anything
				// is added.
				if(!isVisible(aPs))
					return;

				StringBuffer aPS = new StringBuffer();
				int iX = 0;
				int iY = 0;
				Element aCE = null;
				// Builds the points attribute as "x,y" pairs separated by spaces, skipping any
				// point equal to the one before. For example, (1,2),(1,2),(3,4) gives "1,2 3,4".
				for(int i=0; i<n; i++)
				{
					if(i > 0)
					{
						if((iX != aPs[i].x) || (iY != aPs[i].y))
							aPS.append(" ");
						else
							continue;
					}
					iX = aPs[i].x;
					iY = aPs[i].y;
					aPS.append(iX);
					aPS.append(",");
					aPS.append(iY);
				}
				// Polyline and path templates are cloned with all their style. Any other template
				// becomes the model for a new polyline element.
				if((aE instanceof SVGOMPolylineElement)||(aE instanceof SVGOMPathElement))
				{
					aCE = (Element)aE.cloneNode(true);
					if(sStrokeColor != null)
						setStroke(aCE,sStrokeColor);
				}
				else
				{
					aCE = new SVGOMPolylineElement(null, (AbstractDocument)DrawDoc.Doc);
					String sTag = aE.getTagName();
					// For a group, a new polyline with a generated id is placed beside the
					// template, under its parent. A copy of the group is then appended to the
					// root, with every element child pointed at that polyline through xlink:href.
					if(sTag.equalsIgnoreCase("g"))
					{
						Node aPN = aE.getParentNode();
						aCE.setAttributeNS(null, "points", aPS.toString());

						// The href resolves by id, so this name has to be unique in the document.
						String sName = "path" + DrawDoc.getNodeID();
						aCE.setAttributeNS(null, "id", sName);
						aPN.appendChild(aCE);
						aCE = (Element)DrawDoc.Doc.importNode(aE,true);
						NodeList Nodes = aCE.getChildNodes();
						if(Nodes != null)
							for(int i=0; i<Nodes.getLength(); i++)
							{
								Node Node1 = Nodes.item(i);
								if(Node1 instanceof Element)
									((Element)Node1).setAttributeNS("http://www.w3.org/1999/xlink", "xlink:href", "#" + sName);
							}
						DrawDoc.Doc.getDocumentElement().appendChild(aCE);
						// The copy's id is dropped so the template's id is not duplicated. The
						// return skips the points code below, which the group copy does not take.
						aCE.removeAttribute("id");
						return;
					}
					else
					{
						// A non-group template lends its stroke width and stroke colour, and fill
						// is forced to none so the line is not filled.
						String sW = aE.getAttributeNS(null, "stroke-width");
						aCE.setAttributeNS(null, "stroke-width", sW);
						if(sStrokeColor == null)
							sStrokeColor = aE.getAttributeNS(null, "stroke");
						if(sStrokeColor != null)
							aCE.setAttributeNS(null, "stroke", sStrokeColor);
						aCE.setAttributeNS(null, "fill", "none");
					}
				}
				// A path template gets its d rewritten as an open M/L path; polylines and new
				// elements take the points string.
				if(aE instanceof SVGOMPathElement)
					_addPolygon((SVGPathElement)aCE,aPs,false);
				else
					aCE.setAttributeNS(null, "points", aPS.toString());
				DrawDoc.Doc.getDocumentElement().appendChild(aCE);
			}
		}
	}

	public void drawPolygon(String sName, String sFillColor, String sStrokeColor, ArrayList<Point> aPs)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;
		drawPolygon(DrawDoc.Doc.getElementById(sName),sFillColor,sStrokeColor,aPs);
	}

	public void drawPolygon(String sName, String sFillColor, String sStrokeColor, Point[] aPs)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return;
		drawPolygon(DrawDoc.Doc.getElementById(sName),sFillColor,sStrokeColor,aPs);
	}

	public void drawPolygon(Element aE, String sFillColor, String sStrokeColor, ArrayList<Point> aPs)
	{
		int n = aPs.size();
		if(n > 0)
		{
			Point[] aDPs = new Point[n];
			for(int i=n; (--i >= 0);)
				aDPs[i] = aPs.get(i);
			drawPolygon(aE,sFillColor,sStrokeColor,aDPs);
		}
	}

	/**
	 * Draws a closed, optionally filled shape through the points.
	 */
	public void drawPolygon(Element aE, String sFillColor, String sStrokeColor,
													Point[] aPs)
	{
		if((aE != null) && (aPs != null) && (aPs.length > 0))
		{
			int n = aPs.length;
			if(Image != null)
			{
				int[] xPs = new int[n];
				int[] yPs = new int[n];
				for(int i=n; (--i >= 0);)
				{
					xPs[i] = aPs[i].x;
					yPs[i] = aPs[i].y;
				}
				Stroke OldS = gr.getStroke();
				// The caller's fill wins over the template's, and "none" skips filling.
				String sF = (sFillColor != null) ? sFillColor : aE.getAttributeNS(null,"fill");
				if((sF != null) && !sF.equalsIgnoreCase("none"))
				{
					// The template's fill-opacity (e.g. "Area" 0.3) keeps the map visible under the fill.
					Composite OldC = gr.getComposite();
					String sO = aE.getAttributeNS(null,"fill-opacity");
					if((sO != null) && (sO.length() > 0))
					{
						// Float.parseFloat throws NumberFormatException, and AlphaComposite
						// rejects alpha outside 0 to 1; both are IllegalArgumentException. A bad
						// fill-opacity therefore just leaves the fill opaque.
						try
						{
							gr.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Float.parseFloat(sO)));
						}
						catch(IllegalArgumentException e)
						{
						}
					}
					setColor(sF);
					gr.fillPolygon(xPs,yPs,n);
					// The composite is restored before the outline, so the border is drawn fully
					// opaque.
					gr.setComposite(OldC);
				}
				// setStroke sets the template's width above 1 and the outline colour on gr.
				setStroke(aE,sStrokeColor);
				gr.drawPolygon(xPs,yPs,n);
				if(OldS != null)
					gr.setStroke(OldS);
			}
			else
			{
				// A path template takes the ring as a closed d, and its style stays as in the
				// template; the caller's colours are not applied.
				if(aE instanceof SVGPathElement)
				{
					Element aCE = (Element)aE.cloneNode(true);
					SVGPathElement aPath = (SVGPathElement)aCE;
					_addPolygon(aPath,aPs,true);
					DrawDoc.Doc.getDocumentElement().appendChild(aCE);
					return;
				}

				// Same duplicate-skipping points string as drawPolyline. The first point is not
				// repeated at the end, since an SVG polygon closes itself.
				StringBuffer aPS = new StringBuffer();
				int ix = 0;
				int iy = 0;
				for(int i=0; i<n; i++)
				{
					int jx = aPs[i].x;
					int jy = aPs[i].y;
					if(i > 0)
					{
						if((ix != jx) || (iy != jy))
							aPS.append(" ");
						else
							continue;
					}
					aPS.append(jx);
					aPS.append(",");
					aPS.append(jy);
					ix = jx;
					iy = jy;
				}
				Element aCE = null;
				if(aE instanceof SVGOMPolygonElement)
				{
					aCE = (Element)aE.cloneNode(true);
					setStroke(aCE,sStrokeColor);
					setFillColor(aCE,sFillColor);
				}
				else 
				{
					// Other templates lend stroke width, stroke colour and dash to a new polygon.
					// Its fill is the caller's colour or none, never the template's fill.
					aCE = new SVGOMPolygonElement(null,(AbstractDocument)DrawDoc.Doc);
					String sW = aE.getAttributeNS(null, "stroke-width");
					if(sW != null)
						aCE.setAttributeNS(null, "stroke-width", sW);

					if(sStrokeColor == null)
						sStrokeColor = aE.getAttributeNS(null, "stroke");
					if(sStrokeColor != null)
						aCE.setAttributeNS(null, "stroke", sStrokeColor);

					aCE.setAttributeNS(null, "fill", (sFillColor != null) ? sFillColor : "none");
					String sD = aE.getAttributeNS(null, "stroke-dasharray");
					if((sD != null) && (sD.length() > 0))
						aCE.setAttributeNS(null, "stroke-dasharray", sD);
				}
				aCE.setAttributeNS(null, "points", aPS.toString());
				DrawDoc.Doc.getDocumentElement().appendChild(aCE);
			}
		}
	}

	/**
	 * Draws a path template shifted by P, with optional rotation in document mode.
	 */
	public void drawPath(Element E, String sFillColor, String sStrokeColor, Point P, double dRotate)
	{
		if(E == null)
			return;
		if(Image != null)
		{
			Stroke OldS = null;
			// Builds a Java2D shape from the template's absolute move, line and cubic segments
			// plus close. Relative segments match no branch and are left out.
			GeneralPath aGP = new GeneralPath();
			SVGPathSegList aSegList = ((SVGPathElement)E).getPathSegList();
			if(aSegList != null)
			{
				// i counts the items left while j indexes them from 0, so each segment is read
				// once, in order.
				for(int i=aSegList.getNumberOfItems(),j=0;--i >= 0;j++)
				{
					SVGPathSeg aPathSeg = aSegList.getItem(j);
					if(aPathSeg.getPathSegType() == 2)
					{
						SVGPathSegMovetoAbs aMoveTo = (SVGPathSegMovetoAbs)aPathSeg;
						aGP.moveTo(aMoveTo.getX() + P.x, aMoveTo.getY() + P.y);
					}
					else if(aPathSeg.getPathSegType() == 4)
					{
						SVGPathSegLinetoAbs aLineTo = (SVGPathSegLinetoAbs)aPathSeg;
						aGP.lineTo(aLineTo.getX() + P.x, aLineTo.getY() + P.y);
					}
					else if(aPathSeg.getPathSegType() == 10)
					{
						// arcs are not drawn on the image
					}
					else if(aPathSeg.getPathSegType() == 6)	// SVGPathSeg.SVG_PATHSEG_CURVETO_CUBIC_ABS
					{
						SVGPathSegCurvetoCubicAbs aCubic = (SVGPathSegCurvetoCubicAbs)aPathSeg;
						float dX1 = aCubic.getX1() + P.x;
						float dY1 = aCubic.getY1() + P.y;
						float dX2 = aCubic.getX2() + P.x;
						float dY2 = aCubic.getY2() + P.y;
						float dX3 = aCubic.getX() + P.x;
						float dY3 = aCubic.getY() + P.y;
						aGP.curveTo(dX1, dY1, dX2, dY2, dX3, dY3);
					}
					else if(aPathSeg.getPathSegType() == 1) // SVGPathSeg.SVG_PATHSEG_CLOSEPATH
					{
						aGP.closePath();
					}
				}
			}
			// The fill is painted before the outline. sFillColor replaces the template's colour,
			// but a template fill of none still suppresses it.
			String sF = E.getAttributeNS(null,"fill");
			if(!sF.equalsIgnoreCase("none"))
			{
				setColor((sFillColor != null) ? sFillColor : sF);
				gr.fill(aGP);
			}
			String sW = E.getAttributeNS(null,"stroke-width");
			if(sW != null)
			{
				try
				{
					int iWi = Integer.parseInt(sW);
					if(iWi > 1)
					{
						OldS = gr.getStroke();
						gr.setStroke(new BasicStroke(iWi));
					}
				}
				catch(NumberFormatException e)
				{
				}
			}
			// A null stroke colour falls back to the template's.
			if(sStrokeColor == null)
				sStrokeColor = E.getAttributeNS(null,"stroke");
			setColor(sStrokeColor);
			gr.draw(aGP);
			if(OldS != null)
				gr.setStroke(OldS);
		}
		else
		{
			// The clone's segments are shifted in place, so the template keeps its own
			// coordinates. With P=(10,5), M 0 0 L 4 0 becomes M 10 5 L 14 5.
			Element aCE = (Element)E.cloneNode(true);
			SVGPathSegList aSegList = ((SVGPathElement)aCE).getPathSegList();
			if(aSegList != null)
			{
				for(int i=aSegList.getNumberOfItems(),j=0;--i >= 0;j++)
				{
					SVGPathSeg aPathSeg = aSegList.getItem(j);
					if(aPathSeg.getPathSegType() == 2)
					{
						SVGPathSegMovetoAbs aMoveTo = (SVGPathSegMovetoAbs)aPathSeg;
						aMoveTo.setX(aMoveTo.getX() + P.x);
						aMoveTo.setY(aMoveTo.getY() + P.y);
					}
					else if(aPathSeg.getPathSegType() == 4)
					{
						SVGPathSegLinetoAbs aLineTo = (SVGPathSegLinetoAbs)aPathSeg;
						aLineTo.setX(aLineTo.getX() + P.x);
						aLineTo.setY(aLineTo.getY() + P.y);
					}
					else if(aPathSeg.getPathSegType() == 10)	// SVGPathSeg.SVG_PATHSEG_ARC_ABS
					{
						// For an arc, only the end point moves; its radii and flags need no shift.
						SVGPathSegArcAbs aArcTo = (SVGPathSegArcAbs)aPathSeg;
						aArcTo.setX(aArcTo.getX() + P.x);
						aArcTo.setY(aArcTo.getY() + P.y);
					}
					else if(aPathSeg.getPathSegType() == 6)	// SVGPathSeg.SVG_PATHSEG_CURVETO_CUBIC_ABS
					{
						SVGPathSegCurvetoCubicAbs aCubic = (SVGPathSegCurvetoCubicAbs)aPathSeg;
						aCubic.setX1(aCubic.getX1() + P.x);
						aCubic.setY1(aCubic.getY1() + P.y);
						aCubic.setX2(aCubic.getX2() + P.x);
						aCubic.setY2(aCubic.getY2() + P.y);
						aCubic.setX(aCubic.getX() + P.x);
						aCubic.setY(aCubic.getY() + P.y);
					}
				}
			}
			// The rotation, in radians as for drawLineDir, is written as a rotate transform about P
			// on the clone; the image branch above does not use dRotate.
			if(dRotate != 0.0)
			{
				String sTr = aCE.getAttributeNS(null, "transform");
				// The rotate goes in front of any existing transform, so SVG applies the
				// template's own transform first and then turns the result about P. π/2 gives
				// "rotate(90.0 ...)".
				aCE.setAttributeNS(null, "transform", "rotate(" + Math.toDegrees(dRotate) + " " + P.x + " " + P.y + ") " + ((sTr != null) ? sTr : ""));
			}
			if(sStrokeColor != null)
				aCE.setAttributeNS(null, "stroke", sStrokeColor);
			if(sFillColor != null)
				aCE.setAttributeNS(null, "fill", sFillColor);
			DrawDoc.Doc.getDocumentElement().appendChild(aCE);
		}
	}

	public Element getElement(String sName)
	{
    if((DrawDoc == null) || (DrawDoc.Doc == null))
			return null;

		return DrawDoc.Doc.getElementById(sName);
	}

	/**
	 * Applies a template's stroke on gr, or a stroke colour on an element. Raster mode sets a
	 * width above 1 and the colour without saving anything, so callers keep the old stroke
	 * themselves. Document mode only writes a given colour onto aE.
	 */
	public void setStroke(Element aE, String sStrokeColor)
	{
		if(Image != null)
		{
			String sW = aE.getAttributeNS(null,"stroke-width");
			if(sW != null)
			{
				try
				{
					int iWi = Integer.parseInt(sW);
					if(iWi > 1)
						gr.setStroke(new BasicStroke(iWi));
				}
				catch(NumberFormatException e)
				{
				}
			}
			if(sStrokeColor == null)
				sStrokeColor = aE.getAttributeNS(null,"stroke");
			setColor(sStrokeColor);
		}
		else
		{
			if(sStrokeColor != null)
				aE.setAttributeNS(null, "stroke", sStrokeColor);
		}
	}

	/**
	 * Fill counterpart of setStroke. It sets gr's colour from the caller or the template's fill,
	 * or writes a given fill onto aE.
	 */
	public void setFillColor(Element aE, String sFillColor)
	{
		if(Image != null)
		{
			if(sFillColor == null)
				sFillColor = aE.getAttributeNS(null,"fill");
			setColor(sFillColor);
		}
		else
		{
			if(sFillColor != null)
				aE.setAttributeNS(null, "fill", sFillColor);
		}
	}

	public boolean isArea(Element aElem)
	{
		// Only a polygon element counts as an area.
		return aElem instanceof SVGOMPolygonElement;
	}

	public boolean isLine(Element aElem)
	{
		// Polylines and paths count as lines, so a path template is never an area here, even
		// though drawPolygon fills paths.
		if((aElem instanceof SVGOMPolylineElement) ||
			 (aElem instanceof SVGOMPathElement) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Fixed legend sizes, independent of content.
	 */
	public int getLegendWidth() { return 160; }
	public int getLegendHeight() { return 40; }

	public void drawSymbol(String sName, String sFillColor, String sStrokeColor,
							Point2D aP, double dRotate, double dScale)
	{
		drawSymbol(sName,sFillColor,sStrokeColor,
									getCoord(aP),dRotate,dScale);
	}

	/**
	 * Adds an SVG use element that references sName by id, placed through a transform. No template
	 * is looked up, and the element is added whether or not Image is set.
	 */
	public void drawSymbol(String sName, String sFillColor, String sStrokeColor,
							Point P, double dRotate, double dScale)
	{
		Element aSymbol =
			new SVGOMUseElement(null, (AbstractDocument)DrawDoc.Doc);
		aSymbol.setAttributeNS("http://www.w3.org/1999/xlink",
			"xlink:href", "#" + sName);
		// The transform is a translate, followed by rotate and scale only when they change
		// something. P=(10,20), dRotate 45 and dScale 2 give "translate(10, 20) rotate( 45.0)
		// scale( 2.0)".
		StringBuffer aTransform = new StringBuffer("translate(");
		aTransform.append(P.x);
		aTransform.append(", ");
		aTransform.append(P.y);
	// dRotate goes into SVG rotate, which reads degrees, unlike the radians of drawPath. Zero and
	// NaN are left out.
	if((dRotate != 0.0) && !java.lang.Double.isNaN(dRotate))
		{
			aTransform.append(") rotate( ");
			aTransform.append(Double.toString(dRotate));
		}
		// A scale of 1, zero or below is left out.
		if((dScale != 1.0) && (dScale > 0))
		{
			aTransform.append(") scale( ");
			aTransform.append(Double.toString(dScale));
		}
		aTransform.append(")");
		aSymbol.setAttributeNS(null,"transform",aTransform.toString());
		if(sStrokeColor != null)
			aSymbol.setAttributeNS(null,"stroke",sStrokeColor);
		if(sFillColor != null)
			aSymbol.setAttributeNS(null,"fill",sFillColor);
		DrawDoc.Doc.getDocumentElement().appendChild(aSymbol);
	}

	/**
	 * Builds one closed path holding the outer ring and each hole ring, from a path template only;
	 * other templates add nothing.
	 */
	public void drawPolygonHoles(Element aE, String sFillColor, String sStrokeColor,
			Point[] aPs, ArrayList<Point[]> aHoles)
	{
		if((aE != null) && (aPs != null) && (aPs.length > 0))
		{
			SVGPathElement aPath;
			Element aCE = (Element)aE.cloneNode(true);
			if(aCE instanceof SVGPathElement)
			{
				aPath = (SVGPathElement)aCE;
				_addPolygon(aPath,aPs,true);
				if(aHoles != null)
				{
					// Holes are added from last to first. Whether the inner rings show as holes
					// follows the template's fill-rule: under evenodd any ring cuts, while under
					// nonzero a hole must wind opposite to the outer ring.
					for(int i=aHoles.size(); --i >= 0;)
					{
						// _addPolygon overwrites d, so the d built so far is saved and the new
						// ring is appended after it. For example, "M 0 0 L 10 0 L 10 10 z" and a
						// hole give that string, a space, then "M 2 2 L 4 2 L 4 4 z".
						String sD = aPath.getAttributeNS(null, "d");
						_addPolygon(aPath,aHoles.get(i),true);
						aPath.setAttributeNS(null, "d", sD + " " + aPath.getAttributeNS(null, "d"));
					}
				}
				DrawDoc.Doc.getDocumentElement().appendChild(aCE);
			}
		}
	}

	/**
	 * Appends the ring to the path's existing segment list rather than replacing d as _addPolygon
	 * does. It needs at least one point.
	 */
	public void _addPolygonOld(SVGPathElement aPath, Point[] aPs, boolean bClose)
	{
		SVGPathSegList aSegList = aPath.getPathSegList();
		int iX,iY;

		int i = 0;
		iX = aPs[0].x;
		iY = aPs[0].y;
		SVGPathSegMovetoAbs aPathE =
			aPath.createSVGPathSegMovetoAbs(iX,iY);
		aSegList.appendItem(aPathE);

		while(++i < aPs.length)
		{
			int jX = aPs[i].x;
			int jY = aPs[i].y;
			if((iX == jX) && (iY == jY))
				continue;
			SVGPathSegLinetoAbs aPathL =
				aPath.createSVGPathSegLinetoAbs(jX,jY);
			aSegList.appendItem(aPathL);
			iX = jX;
			iY = jY;
		}
		if(bClose)
		{
			SVGPathSeg aPathZ = aPath.createSVGPathSegClosePath();
			aSegList.appendItem(aPathZ);
		}
	}

	private void _addPolygon(SVGPathElement aPath, Point[] aPs, boolean bClose)
	{
		// Writes the ring as a d string, replacing any d the path had. Consecutive duplicates are
		// skipped, so (0,0),(0,0),(5,0) closed gives "M 0 0 L 5 0 z". It needs at least one point.
		int i = 0;
		StringBuffer aPathD = new StringBuffer();
		int iX = aPs[i].x;
		int iY = aPs[i].y;
		aPathD.append("M " + iX + " " + iY);
		while(++i < aPs.length)
		{
			int jX = aPs[i].x;
			int jY = aPs[i].y;
			if((iX == jX) && (iY == jY))
				continue;
			aPathD.append(" L " + jX + " " + jY);
			iX = jX;
			iY = jY;
		}
		// bClose adds z; drawPolygon and drawPolygonHoles use it, and drawPolyline does not.
		if(bClose)
		{
			aPathD.append(" z");
		}
		aPath.setAttributeNS(null, "d", aPathD.toString());
	}

}
