/*
 * Wraps one WMSClient with per-view state: a visibility flag, a redraw flag, a queryable flag, a
 * current background layer index and an array of WMSSightLayer wrappers. The constructor builds
 * one wrapper per client layer, or loadLayers builds them from a DOM document. Request handling
 * goes through ctrlFormXML into saveForm or ctrlLayer, which change layer visibility, menu state,
 * order and styles from HTTP parameters and set bRedraw. The URL and XML builders then walk the
 * layers at scale 1/coordQ, collect comma lists of layer and style names and hand them to the
 * client. Many pass-through getters return null, 0 or false when the client is null, but several
 * call it directly.
 */
package ee.or.selnevio;

import ee.or.is.DOMData;
import ee.or.is.ISServlet;
import ee.or.is.MException;
import ee.or.is.Sight;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WMSClientSight
{	
	private boolean		bVisible = true;

	public boolean isVisible()	{ return bVisible; }
	public void setVisible(boolean bVisible)	{ this.bVisible = bVisible; }
	
	/**
	 * True only when a layer with this name is found in aLayers and is visible; an unknown name
	 * gives false.
	 */
	public boolean isVisible(String sName)
	{
		WMSSightLayer		L = getLayerByName(sName);
		if ((L != null) && L.isVisible())	return true;
		else return false;
	}
	
	public WMSSightLayer	getLayerByName(String sName)
	{
		return WMSSightLayer.getLayerByName(aLayers, sName);
	}
	
	/**
	 * Returns null for a negative or too-large index, or when there are no layers, instead of
	 * throwing.
	 */
	public WMSSightLayer	getLayer(int iLayer)
	{
		return ((aLayers != null) && (iLayer >= 0) && (iLayer < aLayers.length)) ? aLayers[iLayer] : null;
	}
	
	/**
	 * Starts true so the first draw happens; setLayersUnvisible and saveForm set it again.
	 */
	private boolean		bRedraw = true;

	public boolean isRedraw()	{ return bRedraw; }
	public void setRedraw(boolean bRedraw)	{ this.bRedraw = bRedraw; }
	
	private WMSClient		aWMSClient = null;
	
	public WMSClient getWMSClient()	{ return aWMSClient; }
	
	public boolean isInside(Point2D aP)
    {
        return aWMSClient.isInside(aP);
    }
	
	/**
	 * Entries are in client layer order, or in the order of "Layer" elements after loadLayers, and
	 * ctrlLayer swaps them in place. The array stays null when the client has no layers.
	 */
	private WMSSightLayer[]	aLayers = null;

	/**
	 * bVisible ends true if any layer's clear() returns true; with no layers it keeps its old
	 * value. bQueryable is always reset from the client, so aWMSClient must be non-null here.
	 */
	public void clear()
	{	
		if (aLayers != null)
		{
			bVisible = false;
			int		i = aLayers.length;
			
			while ( --i >= 0 )
			{
				if (aLayers[i].clear())	bVisible = true;
			}
		}
		bQueryable = aWMSClient.isQueryable();
	}

	private int		iCurrentBGLayer = 0;

	public int getCurrentBGLayer()	{ return iCurrentBGLayer; }
	public void setCurrentBGLayer(int iCurrentBGLayer)	{ this.iCurrentBGLayer = iCurrentBGLayer; }

	/**
	 * The client must not be null, because getLayers is called on it directly. For example, 3
	 * client layers produce wrappers built from getLayer(0), getLayer(1) and getLayer(2). The call
	 * to clear() then derives bVisible and bQueryable.
	 */
	public	WMSClientSight(WMSClient aWMSClient)
	{
		this.aWMSClient = aWMSClient;
				
		int		n = (aWMSClient.getLayers() != null) ? aWMSClient.getLayers().length : 0;
		if (n > 0)
		{
			aLayers = new WMSSightLayer[n];
			for (int i = 0; i < n; i++)	aLayers[i] = new WMSSightLayer(aWMSClient.getLayer(i));
		}
		clear();		
	}

	/**
	 * Both zoom bounds are inclusive: with a minimum of 0.5 and a maximum of 10, a dQ of 10 passes
	 * and 10.01 fails.
	 */
	public boolean isVisible(double dQ)
	{
		if (bVisible && (aWMSClient != null) && (dQ >= aWMSClient.getWMSZoomMin()) && (dQ <= aWMSClient.getWMSZoomMax())) return true;
		else return false;
	}

	public String getMimeType()	{ return (aWMSClient != null) ? aWMSClient.getMimeType() : null; }
	
	public String getSessionID(GISSight aSight)	{ return (aWMSClient != null) ? aWMSClient.getSessionID(aSight) : null; }
	
	public String getAddressURL()	{ return (aWMSClient != null) ? aWMSClient.getAddressURL() : null; }
	
	public int getProjection()	{ return (aWMSClient != null) ? aWMSClient.getProjection() : 0; }
	
	public double getWMSZoom()	{ return (aWMSClient != null) ? aWMSClient.getWMSZoom() : 0; }

	public double getWMSZoomMin()	{ return (aWMSClient != null) ? aWMSClient.getWMSZoomMin() : 0; }

	public double getWMSZoomMax()	{ return (aWMSClient != null) ? aWMSClient.getWMSZoomMax() : 0; }

	public Point2D	getWMSCenter()	{ return (aWMSClient != null) ? aWMSClient.getWMSCenter() : null; }
	
	public boolean isShowMeter()	{ return (aWMSClient != null) ? aWMSClient.isShowMeter() : false; }

	public String getName()	{ return (aWMSClient != null) ? aWMSClient.getName() : null; }
	
	public boolean isBG()	{ return (aWMSClient != null) ? aWMSClient.isBG() : false; }

	public boolean isOur()	{ return aWMSClient.isOur(); }
	
	/**
	 * The query is joined with "&" when the base has a "?" after position 0, otherwise with "?".
	 * For example, "base?x=1" plus "a=b" gives "base?x=1&a=b". A null query returns the base
	 * unchanged.
	 */
	public String getURL(String sQuery, boolean bInfo)
	{		
		String		sURL = aWMSClient.getURL(bInfo);
		if (sQuery == null)		return sURL;
		
		int			i = sURL.indexOf("?");
		return sURL + (((i > 0) ? "&" : "?" ) + sQuery);
	}
	
	private boolean		bQueryable = false;

	public boolean isQueryable()	{ return bQueryable; }
	public void setQueryable(boolean bQueryable)	{ this.bQueryable = bQueryable; }

	public boolean isFG()	{ return (aWMSClient != null) ? aWMSClient.isFG() : false; }

	public boolean isGoogleMap()	{return (aWMSClient != null) ? aWMSClient.isGoogleMap() : false; }

	public boolean isTiling(int iWidth, int iHeight)	{return (aWMSClient != null) ? aWMSClient.isTiling(iWidth, iHeight) : false; }

	public boolean isAuth()	{return (aWMSClient != null) ? aWMSClient.isAuth(): false; }
	
	/**
	 * Hides every layer and requests a redraw only when layers exist; bVisible is not touched.
	 */
	public void setLayersUnvisible()
	{
		if (aLayers != null)
		{
			int		i = aLayers.length;			
			while ( --i >= 0 )	aLayers[i].setVisibility(false);
			bRedraw = true;
		}
	}
	
	/**
	 * Recomputes bVisible as the OR of the layers' setVisibility() results; with a null or empty
	 * array, the previous bVisible is returned unchanged.
	 */
	public boolean setVisibility()
	{
		if ((aLayers != null) && (aLayers.length > 0))
		{
			bVisible = false;
			int			i = aLayers.length;
			
			while ( --i >= 0 )
			{
				if (aLayers[i].setVisibility())		bVisible = true;
			}
		}
		return bVisible;
	}
	
	public String getRefMapURL(GISSight aSight, String sAuthID)
	{
		return (aWMSClient != null) ? aWMSClient.getRefMapURL(aSight, sAuthID) : null;
	}
	
	public Rectangle	getBBox()
	{
		return (aWMSClient != null) ? aWMSClient.getWMSBBOX() : null;
	}

	public Rectangle	getRefBBox()
	{
		return (aWMSClient != null) ? aWMSClient.getRefBBox() : null;
	}
	
	public int getRefWidth()
	{
		return (aWMSClient != null) ? aWMSClient.getRefWidth() : 0;
	}
	
	/**
	 * Reads layer state only, without updating bVisible, and stops at the first visible layer.
	 */
	public boolean getVisibility()
	{
		if (aLayers != null)
		{
			int		i = aLayers.length;
			
			while ( --i >= 0 )
			{			
				if (aLayers[i].isVisible())	return true;
			}			
		}
		return false;
	}
	
	public String getVisibleLayers(GISSight aSight, boolean bQuery)
	{
		// The scale is the inverse of the sight's coordQ, so a coordQ of 0.25 gives dQ 4, which
		// each layer tests against its own range.
		double		dQ =  1. / aSight.getCoordQ();
		StringBuffer	Ls = (aWMSClient != null) && (aWMSClient.getDefaultLayers() != null) ? new StringBuffer(aWMSClient.getDefaultLayers()) : new StringBuffer();

		if (aLayers != null)
		{
			int			n = aLayers.length;
			for (int i=0; i<n; i++)
			{
				// The styles buffer is null, so layers append only names after the client's
				// default layers.
				aLayers[i].getVisibleLayers(Ls, null, dQ, bQuery);
			}
		}
		return Ls.toString();
	}
	
	public String getVisibleStylesXXX(GISSight aSight, boolean bQuery)
	{
		double		dQ =  1. / aSight.getCoordQ();
		StringBuffer	Ss =  (aWMSClient != null) && (aWMSClient.getDefaultStyles() != null) ? new StringBuffer(aWMSClient.getDefaultStyles()) : new StringBuffer();

		if (aLayers != null)
		{
			int			n = aLayers.length;			
			for (int i=0; i<n; i++)
			{
				// Layer names are skipped here; only style names are appended after the client's
				// default styles.
				aLayers[i].getVisibleLayers(null, Ss, dQ, bQuery);
			}
		}
		return Ss.toString();
	}

	/**
	 * Ls and Ss are caller-owned and only appended to, never reset. Default styles are added only
	 * when default layers exist. The result is true if defaults were added or any layer appended.
	 */
	public boolean getVisibleLayers(GISSight aSight, StringBuffer Ls, StringBuffer Ss, boolean bQuery)
	{		
		boolean		bVisible = false;
		double		dQ = 1. / aSight.getCoordQ();
		
		if ((aWMSClient != null) && (aWMSClient.getDefaultLayers() != null))
		{
			Ls.append(aWMSClient.getDefaultLayers());
			if (aWMSClient.getDefaultStyles() != null)	Ss.append(aWMSClient.getDefaultStyles());
			bVisible = true;
		}

		if (aLayers != null)
		{
			int		n = aLayers.length;
			for (int i=0; i<n; i++)
			{
				if (aLayers[i].getVisibleLayers(Ls, Ss, dQ, bQuery))	bVisible = true;
			}
			
			return bVisible;
		}
		return bVisible;
	}
	
	/**
	 * Does nothing unless both the client and the layers exist; each layer adds its own XML under
	 * aRoot for scale dQ.
	 */
	public void setVisibleLayersXML(GISSight aSight, DOMData aDoc, Node aRoot)
	{
		double		dQ = 1. / aSight.getCoordQ();

		if ((aWMSClient != null) && (aLayers != null))
		{
			int		n = aLayers.length;			
			for (int i=0; i<n; i++)
			{
				aLayers[i].setVisibleLayersXML(aDoc, aRoot, dQ);
			}	
		}
	}
	
	public String getMapURL(GISSight aSight, Rectangle2D aDrawRect, String sL, String sS, String sAuthID)
	{
		double		dQ = 1. / aSight.getCoordQ();
		
		// Clamps the scale into the sight's allowed range. If the scale changed, the draw
		// rectangle is rebuilt around the same center with user size times the new scale and
		// stored on the sight. For example, 800x600 at a clamped dQ of 2 gives a 1600x1200
		// rectangle.
		double	dQ2 = aSight.getMinQ(aSight.getMaxQ(dQ));

		if (dQ != dQ2)
		{
			dQ = dQ2;
			double dW = aSight.getUserWidth() * dQ;
			double dH = aSight.getUserHeight() * dQ;
			double dXmin = aDrawRect.getCenterX() - dW  * 0.5;
			double dYmin = aDrawRect.getCenterY() - dH  * 0.5;
			aDrawRect = new Rectangle2D.Double(dXmin, dYmin, dW, dH);
			aSight.setDrawRect(aDrawRect);
		}
	
		// Ls starts empty, unlike Ss and the other builders, so an empty Ls after the loop means
		// no layer chose to show at this scale.
		StringBuffer	Ls = new StringBuffer();
		StringBuffer	Ss = (aWMSClient != null) && (aWMSClient.getDefaultStyles() != null) ? new StringBuffer(aWMSClient.getDefaultStyles()) : new StringBuffer();
		
		if (aLayers != null)
		{
			int			n = aLayers.length;
			for (int i=0; i<n; i++)
			{
				aLayers[i].getVisibleLayers(Ls, Ss, dQ, false);
			}
		}
		
		// When no layer contributed, a service that is neither background nor "our" uses the
		// caller's sL and sS, or returns null without sL. Other services fall back to the default
		// layers, which may still leave the list empty.
		if (Ls.length() == 0) // no different layers
		{
			if (!isBG() && !isOur())
			{
				if (sL != null)		return aWMSClient.getMapURL(aSight, aDrawRect, sL, sS, sAuthID);
				else return null;
			}
			else
			{
				if (aWMSClient.getDefaultLayers() != null)	Ls.append(aWMSClient.getDefaultLayers());
			}
		}
		
		// A non-null sS from the caller overrides the collected styles.
		return aWMSClient.getMapURL(aSight, aDrawRect, Ls.toString(), (sS != null) ? sS : Ss.toString(), sAuthID);
	}
	
	public String getMapURL(Rectangle2D aDrawRect, int iW, int iH, String sLayers, String sStyles)
	{
		return aWMSClient.getMapURL(aDrawRect, iW, iH, sLayers, sStyles);
	}
	
	/**
	 * Only queryable layers contribute. Because Ls is seeded with the default layers, the fallback
	 * to sL happens only when there are no defaults and no queryable layer appended a name. The
	 * sight's current draw rectangle and user width are used unchanged.
	 */
	public String getInfoURL(GISSight aSight, String sL, String sS, String sAuthID, Point2D aP, int iCount)
	{
		double		dQ = 1. / aSight.getCoordQ();
		StringBuffer	Ls = (aWMSClient != null) && (aWMSClient.getDefaultLayers() != null) ? new StringBuffer(aWMSClient.getDefaultLayers()) : new StringBuffer();
		StringBuffer	Ss = (aWMSClient != null) && (aWMSClient.getDefaultStyles() != null) ? new StringBuffer(aWMSClient.getDefaultStyles()) : new StringBuffer();

		if (aLayers != null)
		{
			int		n = aLayers.length;			
			for (int i=0; i<n; i++)	
			{
				if (aLayers[i].isQueryable())	aLayers[i].getVisibleLayers(Ls, Ss, dQ, true);
			}	
		}
		
		Rectangle2D		DrawRect = aSight.getDrawRect();
		int				iWidth = aSight.getUserWidth();
		
		String		sLayers = null;
		String		sStyles = null;
		if (Ls.length() == 0)
		{
			if (sL == null)		return null;
			
			sLayers = sL;
			sStyles = sS;
		}
		else
		{
			sLayers = Ls.toString();
			sStyles = (sS != null) ? sS : Ss.toString();
		}

		return aWMSClient.getInfoURL(aSight, DrawRect, iWidth, sLayers, sStyles, sAuthID, aP, iCount);
	}

	/**
	 * With LAYER_ID, one layer is toggled: ID_RETURN 1 flips its menu flag, anything else flips
	 * its visibility and recomputes bVisible. An unknown ID returns false without marking a
	 * redraw. Otherwise the target list comes from the LAYERS comma list, the ID_SHOW values or an
	 * empty array.
	 */
	public boolean saveForm(GISSight MySight, HttpServletRequest Request, int iWMS)
	{	
		if (aLayers == null)	return false;
		
		if (ISServlet.hasParameter(Request, "LAYER_ID"))
		{
			String			sLayerID = Request.getParameter("LAYER_ID");			
			WMSSightLayer	aLayer = getLayerByName(sLayerID);
			if (aLayer == null)	return false;
			
			int		iRet = ISServlet.getParameterInt(Request, "ID_RETURN");
			if (iRet == 1)	aLayer.setInMenu(!aLayer.isInMenu());
			else
			{			
				aLayer.changeVisibility(null);	
				bVisible = getVisibility();
			}
			return true;
		}
		else
		{
			String[]		TO = null;
			
			if (ISServlet.hasParameter(Request, "LAYERS"))
			{
				String sTO = Request.getParameter("LAYERS");
				if (sTO != null)	TO = sTO.split(",");
			}
			else if (ISServlet.hasParameter(Request, "ID_SHOW"))	TO = Request.getParameterValues("ID_SHOW");
			else	TO = new String[0];
	
			if ((TO != null) && (TO.length > 0))
			{
				// When the first entry has "|" after position 0, entries are treated as a
				// one-digit service index, a separator and a name. Only entries for iWMS are kept,
				// with their prefix removed. For example, iWMS 1 and
				// {"1|roads","2|rivers","1|parcels"} give {"parcels","roads"}, in reverse order. A
				// non-digit first character makes Integer.parseInt throw.
				int		i = TO[0].indexOf('|');
				if (i > 0)
				{
					int n = 0;
					
					for (int j=TO.length; --j>=0; )
					{
						if (Integer.parseInt(TO[j].substring(0, 1)) == iWMS)	n++;
					}
					if (n > 0)
					{
						String[]	newTO = new String[n];
						int			jj = 0;
						
						for (int j = TO.length; --j >= 0; )
						{
							if (Integer.parseInt(TO[j].substring(0, 1)) == iWMS)	newTO[jj++] = TO[j].substring(2);
						}
						TO = newTO;
					}
					else
					{
						// No entry targets this service, so a visible service is cleared and the
						// visibility pass below is skipped.
						if (isVisible())		clear();		
						TO = null;
					}
				}

				// Every layer receives changeVisibility(TO). Once one layer's setVisibility()
				// returns true, setVisibility is no longer called for the remaining lower-index
				// layers.
				if (TO != null)
				{
					bVisible = false;
					
					i = aLayers.length;			
					while ( --i >= 0 )
					{				
						aLayers[i].changeVisibility(TO);
						if (!bVisible)		bVisible = aLayers[i].setVisibility();
					}
				}
			}
			else if (isFG() && isVisible())	// FG-layers
			{
				// An empty list for a visible foreground service hides everything.
				clear();		// remove all layers (clear)		
			}
			
			// Each non-empty ID_UPDATE value sends an UpdateMap message for that object and forces
			// a background redraw on the sight.
			String[] UP = Request.getParameterValues("ID_UPDATE");
			if (UP != null)
			{
				int		i = UP.length;			
				while ( --i >= 0 )
				{
					if (UP[i] != null && UP[i].length() > 0)
					{
						GISSight.sendMessage("REQUEST=UpdateMap&OBJECT=" + UP[i] + ":ALL");
						MySight.setBGRedraw();
					}
				}				
			}
			
			int		n = aLayers.length;
			String[]	STYLE = null;
			
			if (ISServlet.hasParameter(Request, "STYLES"))
			{
				String sSTYLE = Request.getParameter("STYLES");
				if (sSTYLE != null)	STYLE = sSTYLE.split(",");
			}
			else	STYLE = Request.getParameterValues("ID_STYLE");
	    		
     	// Styles are applied by index only when their count equals the layer count; any other
     	// count is ignored.
     	if ((STYLE != null) && (STYLE.length == n))
	   	{
			  for (int i=n; --i>=0; )		aLayers[i].setStyle(STYLE[i]);
	   	}					
		}
		// Redraw is requested on both paths; the result reports whether any layer is now visible.
		bRedraw = true;
		
    return hasVisibleLayers();
	}

	/**
	 * Runs the same visibility pass as saveForm without prefix filtering. A non-null TO requires
	 * aLayers to be non-null.
	 */
	public void setLayers(String[] TO)
	{
		if (TO != null)
		{
			bVisible = false;
			int			i = aLayers.length;
			
			while ( --i >= 0)
			{
				aLayers[i].changeVisibility(TO);
				if (!bVisible)	bVisible = aLayers[i].setVisibility();
			}
		}
	}

	/**
	 * iRow indexes a flattened menu: each top-level layer takes one row, followed by its sublayers
	 * when that layer is in the menu. iRet 3 moves the row up, 4 moves it down, and 5 toggles a
	 * top-level layer's menu flag, making the layer visible when it enters the menu. For example,
	 * A (in menu, 2 sublayers) then B gives rows 0=A, 1=A.sub0, 2=A.sub1, 3=B.
	 */
	public boolean ctrlLayer(GISSight Sight, int iRow, int iRet)
	{
		if (aLayers != null)
		{
			int iR = 0;
			for (int i=0, n = aLayers.length; i<n; i++)
			{
				WMSSightLayer L = aLayers[i];
				if (iR == iRow)
				{
					if (iRet == 3)	
					{
						if (i > 0)
						{
							aLayers[i] = aLayers[i-1];
							aLayers[i-1] = L;
						}
					}
					else if (iRet == 4)
					{
						if (i < n - 1)
						{
							aLayers[i] = aLayers[i+1];
							aLayers[i+1] = L;
						}
					}
					else if (iRet == 5)
					{
						L.setInMenu(!L.isInMenu());
						if (L.isInMenu())	L.setVisibility(true);
					}
						
					// Any matched row returns true, even when no swap was possible at the edge.
					return true;
				}
				
				iR++;				
				if (L.isInMenu())
				{
					int nn = L.getSublayersCount();
					if ((iRow >= iR) && (iRow < iR + nn))
					{
						// Row 2 in the example becomes sublayer index 1 of A.
						iRow -= iR;					
						WMSSightLayer[] Ls = L.getSublayers();
						WMSSightLayer Layer = Ls[iRow];
						if (iRet == 3)	
						{
							if (iRow > 0)
							{
								Ls[iRow] = Ls[iRow-1];
								Ls[iRow-1] = Layer;
							}
						}
						else if (iRet == 4)
						{
							if (iRow < nn - 1)
							{
								Ls[iRow] = Ls[iRow+1];
								Ls[iRow+1] = Layer;
							}
						}
						return true;
					}
					iR += nn;
				}
			}
			return false;
		}
		else return false;
	}
	
	/**
	 * Return codes 1 and 2 save the form. Other codes encode action*100 + row, so 305 means move
	 * row 5 up. The result is 1 on success and 0 otherwise, and a code of 0 returns 0.
	 */
	public int ctrlFormXML(GISSight MySight, HttpServletRequest Request, int iWMS)
	{
		int	iRet = Sight.getReturn(Request);
	
		if (iRet != 0)
		{
			if ((iRet == 1) || (iRet == 2))
			{
				iRet = saveForm(MySight, Request, iWMS) ? 1 : 0;
			}	
			else
			{
				int iRow = iRet % 100;
				iRet = iRet / 100;
				if (iRet > 0)	iRet = ctrlLayer(MySight, iRow, iRet) ? 1 : 0;
				else iRet = 0;
			}
		}
		return iRet;
	}
	
	public Node addFormXML(GISSight MySight, DOMData Doc, Node Root, HttpServletRequest Request)
	{
		return addFormXML(MySight, Doc, Root, true);
	}
		
	/**
	 * Adds a wms_server element with the client's data and one layer child per layer, in array
	 * order. bInMenu forces every layer into the menu first; the request overload always passes
	 * true.
	 */
	public Node	addFormXML(GISSight aSight, DOMData Doc, Node aRoot, boolean bInMenu)
	{
		Node	aSRoot = Doc.createChildNode(aRoot, "wms_server");

		aWMSClient.addFormXML(Doc, aSRoot);
			
		if (aLayers != null)
		{
			int		n = aLayers.length;		
			Node	aLs = Doc.createChildNode(aSRoot, "layers");

			for (int i=0; i<n; i++)
			{
				Node	aL = Doc.createChildNode(aLs, "layer");
				if (bInMenu)	aLayers[i].setInMenu(true);
				aLayers[i].addFormXML(aSight, Doc, aL);
			}				
			return aSRoot;
		}    
		else return	aSRoot;
	}
	
	/**
	 * Builds one sight per client at the same index; a null array gives null.
	 */
	public static WMSClientSight[] create(WMSClient[] aWMSClients)
	{
		WMSClientSight[]	aWMSClientSights = null;

		if (aWMSClients != null)
		{
			aWMSClientSights = new WMSClientSight[aWMSClients.length];

			for (int i = aWMSClients.length; --i >= 0; )
			{
				aWMSClientSights[i] = new WMSClientSight(aWMSClients[i]);
			}
			
			return aWMSClientSights;
		}
		else return aWMSClientSights;
	}
	
	/**
	 * True if any sight has a visible layer with this name; a null array or name gives false.
	 */
	public static boolean isLayerVisible(WMSClientSight[] aWMSClients, String sName)
	{
		if ((aWMSClients != null) && (sName != null))
		{
			int		i = aWMSClients.length;
			while ( --i >= 0 )	
			{
				if (aWMSClients[i].isVisible(sName))	return true;
			}
			return false;
		}
		return false;
	}
	
	public static void clear(WMSClientSight[] aWMSClientSights)
	{
		if (aWMSClientSights != null)
		{
			int		i = aWMSClientSights.length;
			
			while ( --i >= 0 )
			{
				aWMSClientSights[i].clear();
			}
		}
	}
	
	public boolean hasVisibleLayers()	{ return WMSSightLayer.hasVisibleLayers(aLayers); }
	
	/**
	 * Replaces aLayers with one wrapper per direct "Layer" child of the root, in document order,
	 * counting the children first to size the array. A null document or no Layer children leaves
	 * the existing array in place.
	 */
	public	void loadLayers(DOMData aDoc, String sURL) throws MException
	{ 
		if (aDoc != null)
		{
			Element	RRoot = (Element)aDoc.getRootNode();
			NodeList Nodes = RRoot.getChildNodes();
			int		n = 0;
			
			if (Nodes != null)
			{
				for (int i = Nodes.getLength(); --i >= 0; )
				{
					Node NodeC = Nodes.item(i);
					if (NodeC.getNodeName().equals("Layer"))		++n;
				}
			}
				
			if (n > 0)
			{
				aLayers = new WMSSightLayer[n];				
				int		i = 0;				
	
				for (int j = 0; j < Nodes.getLength(); j++)
				{
					Node NodeC = Nodes.item(j);
						
					if (NodeC.getNodeName().equals("Layer"))
					{
						aLayers[i] = new WMSSightLayer();
						aLayers[i].load(aDoc, (Element)NodeC, sURL);
						i++;
					}  	
				}
			}
		}
	}
	
	/**
	 * Only shows the named layers and hides none; unknown names are ignored. For a background
	 * service the result is whether any name matched; otherwise it is whether any layer is visible
	 * at all.
	 */
	public boolean setVisibleLayers(String sLayers)
	{
		bVisible = false;
		if (sLayers != null && sLayers.length() > 0)
		{
			String[] Ls = sLayers.split(",");
			if (Ls != null)
			{
				for (int i=0; i<Ls.length; i++)
				{
					WMSSightLayer	aLayer = getLayerByName(Ls[i]);
					if (aLayer != null)
					{
						aLayer.setVisibility(true);
						bVisible = true;
					}
				}
			}
		}
		return isBG() ? bVisible : hasVisibleLayers();
	}
	
	public int getLive()	{ return aWMSClient.getLive(); }
	
	public boolean isScaled()	{ return aWMSClient.isScaled(); }
	
	public double getScale(double dQ)	{ return aWMSClient.getScale(dQ); }
	
	public double getScale(int iScale)	{ return aWMSClient.getScale(iScale); }

	public int getScaleIndex(double dQ)	{ return aWMSClient.getScaleIndex(dQ); }
	
	public double getMinScale()	{ return aWMSClient.getMinScale(); }
	
	public double getMaxScale()	{ return aWMSClient.getMaxScale(); }
	
	public double getMaxHeight()	{ return aWMSClient.getMaxHeight(); }
	
	/**
	 * Passes the index of the first visible layer to the client; returns -1 when no layer is
	 * visible or there are no layers.
	 */
	public int getZoomWMS()
	{
		if (aLayers != null)
		{
			for (int i = 0; i < aLayers.length; i++)
			{
				if (aLayers[i].isVisible())	return aWMSClient.getZoomWMS(i);
			}
			return -1;
		}
		else return -1;
	}
	
	public void addBGSVG(MapGraphicSVG	aMapGr, String sBG_URL, Rectangle2D DrawRect, int iW, int iH)
	{
		if (aWMSClient != null)		aWMSClient.addBGSVG(aMapGr, sBG_URL, DrawRect, iW, iH);		
	}
	
	public DOMData getCapabilitiesNew(String sUrl)	{ return aWMSClient.getCapabilitiesNew(sUrl); }
	
	public String getCapabilitiesURL(String sLang) { return aWMSClient.getCapabilitiesURL(sLang); }
}
