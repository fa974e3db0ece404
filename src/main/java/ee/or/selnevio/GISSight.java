package ee.or.selnevio;

import ee.or.db.Database;
import ee.or.db.DbAccess;
import ee.or.sollavan.Geom;
import ee.or.sollavan.GeomPoint;
import ee.or.sollavan.GeomPointLL;
import ee.or.sollavan.GeomRectangle;
import ee.or.is.Config;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalFunc;
import ee.or.is.ISServlet;
import ee.or.is.Log;
import ee.or.is.Logout;
import ee.or.is.MException;
import ee.or.is.MessageToServlet;
import ee.or.is.OptionsList;
import ee.or.is.Sight;
import ee.or.is.ThreadLogTask;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// controller GIS

public class GISSight extends Sight {

	private static final long serialVersionUID = 1L;

	/**
	 * Clients in configuration order; the last entry is treated as this sight's foreground layer
	 * (getWMSClientFG, getOurWMS, setOurRedraw), and getWMSNames, gotoWMS and the layer-list
	 * builders skip it. Set by init for the parent and by setMySight for each child; many methods
	 * index it without a null check.
	 */
	public WMSClientSight[] WMS = null;

	/**
	 * Index of the background client in WMS; getProjection, getBBox, getWMSClient() and the scale
	 * limits all read the client at this index, and it is changed through setCurrentWMS, gotoWMS
	 * or setGoogle.
	 */
	private int iCurrentWMS = 0;

	public int getCurrentWMSIndex() {
		return iCurrentWMS;
	}

	public WMSClientSight getCurrentWMS() {
		if (WMS != null && iCurrentWMS >= 0 && iCurrentWMS < WMS.length)
			return WMS[iCurrentWMS];
		return null;
	}

	/**
	 * Views is shared by reference between parent and children; CurrentView stays non-null while a
	 * saved view is active, and during that time getBG_URL serves the view's file instead of a map
	 * URL for every layer but the last.
	 */
	WMSViews Views = null;
	WMSView CurrentView = null;

	/**
	 * DrawRect's y grows upward: getCoord(Point) maps pixel row 0 to the window's maximum y.
	 */
	public Rectangle2D.Double DrawRect = null;// koordinaadid -
												// ei oml laius ega kuju sama
												// ruum kui ekraan ClipRect
	public Rectangle ClipRect = null;// ekraani suurus ja paigutus pikslites
	/**
	 * Two packed digits: the units digit picks the click tool (OnClick uses 1 zoom in, 4 zoom out,
	 * 2 fit, 5 back, 6 forward, and moveWindow treats 3 as a dragged box) and the tens digit the
	 * mode (1 edit, 2 area calculation). Example: 21 means calculation mode with the zoom-in tool.
	 */
	int iZoomIn = 0;
	/**
	 * Reset to 0 by every OnClick.
	 */
	public int iFormH = -1;
	public int iFormW = -1;
	private MapGraphic MapGr = null;
	public Sight ParentSight = null;

	public boolean bSVG = true;

	/**
	 * Image, iImageW and iImageH cache the last raster from getImage so a later request of the
	 * same size and type reuses it.
	 */
	BufferedImage Image = null;
	int iImageW;
	int iImageH;

	/**
	 * View history: setDrawRect(Rectangle2D) inserts every accepted window, and setState and
	 * OnClick step back and forward through it; created on first need if missing.
	 */
	SightHistories SH = null;

	/**
	 * Marker positions in map coordinates of the current projection; every setMarkers path stores
	 * copies, and the pixel forms are recomputed from DrawRect on each call to getMarkersDraw or
	 * getMarkersHTML.
	 */
	Point2D.Double[] Markers = null;

	private String[] MarkersTooltips = null;

	int iPopup = 0;

	private Anchor aAnchor = null;

	private DbAccess DbA = null;

	private boolean bDataForm = false;

	private String sGeoNamesURL = null;

	private MapMeter aMapMeter = null;

	/**
	 * iDeviceWidth and iDeviceHeight come from a Setup request whose Comment is "width;height";
	 * both stay 0 until such a request arrives.
	 */
	private int iDeviceWidth = 0;

	public int getDeviceWidth() {
		return iDeviceWidth;
	}

	private int iDeviceHeight = 0;

	public int getDeviceHeight() {
		return iDeviceHeight;
	}

	public boolean isTest() {
		return getServlet().isTest();
	}

	public GISSight() {
		super();
	}

	/**
	 * Counter of outstanding getMap calls: incGetMap adds one and decGetMap removes one and
	 * reports whether any remain. Example: two increments then two decrements return true, then
	 * false.
	 */
	private int nGetMap = 0;

	public void incGetMap() {
		nGetMap++;
	}

	public boolean decGetMap() {
		nGetMap--;
		if (nGetMap > 0)
			return true;
		return false;
	}

	public GISSight(HttpServletRequest Request, ISServlet Servlet, Config appconfig) {
		super(Request, Servlet, appconfig);
	}

	private RefMap aRefMap = null;

	public RefMap getRefMap() {
		return aRefMap;
	}

	public boolean isRefMap() {
		if (aRefMap != null)
			return true;
		return false;
	}

	/**
	 * Views is the (possibly empty) list of saved views. A
	 * reference map is created only when the config has a ref_map element.
	 */
	@Override
	public void init() {
		super.init();
		// The config must be a GISConfig; the array follows its client list, so the parent's WMS
		// order matches the config order that setWMSClient relies on.
		WMS = WMSClientSight.create(((GISConfig) getConfig()).getWMSClients());
		if (Db != null) {
			Views = new WMSViews(Db); // kept when empty: WMSViewForm saves the first view into it
		}
		// Children do not read this field themselves; getGeoNamesURL walks up to the parent.
		sGeoNamesURL = getConfig().getElemAttr("GeoNames", "URL");

		Element aRF = getConfig().getElement((Element) getConfig().getRootNode(), "ref_map");
		if (aRF != null) {
			aRefMap = new RefMap();
			aRefMap.load(this, aRF);
		}
	}

	@Override
	public String getLogFileName() {
		// Child sights write into the parent's log file.
		return ParentSight != null ? ParentSight.getLogFileName() : super.getLogFileName();
	}

	public synchronized void reload() {
	}

	/**
	 * Prepares a new per-session sight from this configured one. The child gets a freshly created
	 * client array, so visibility and redraw flags are per session, while Views and aRefMap are
	 * shared objects and the history starts empty.
	 */
	public void setMySight(GISSight MySight, HttpServletRequest request) throws MException {
		super.setMySight(MySight, request);
		MySight.WMS = WMSClientSight.create(((GISConfig) getConfig()).getWMSClients());
		if (WMS != null) {
			// MySight.setRedraw walks MySight.WMS, so it has to follow the assignment above.
			MySight.setRedraw(false);
			// FORMAT=png switches the child from SVG to raster output; any other value keeps SVG.
			String sFormat = request.getParameter("FORMAT");
			if (sFormat != null && sFormat.equals("png"))
				MySight.bSVG = false;
			// When the child reports isVisible, the last entry of this sight's own WMS array is
			// made visible if it is a foreground layer.
			if (MySight.isVisible()) {
				int n = WMS.length - 1;
				if (WMS[n].isFG())
					WMS[n].setVisible(true);
			}
		}
		MySight.Views = Views;
		MySight.ParentSight = this;
		MySight.setTitle(getTitle());
		MySight.aRefMap = aRefMap;
		MySight.SH = new SightHistories();
	}

	@Override
	public void close() {
		if (isDebug(98))
			log("close Sight");
		WMS = null;
		DrawRect = null;
		ClipRect = null;
		MapGr = null;
		if (DbA != null) {
			DbA.close();
			DbA = null;
		}

		super.close();
	}

	@Override
	public ThreadLogTask getLogTask() {
		// Child sights share the parent's log task; debug level 98 gives them their own from the
		// base class.
		if (ParentSight != null && !isDebug(98))
			return ParentSight.getLogTask();
		return super.getLogTask();
	}

	@Override
	public void setTask(HttpServletRequest Request) {
	}

	/**
	 * Scans from the last entry down, comparing names without case; unnamed entries are skipped,
	 * so with duplicate names the highest index wins. Null when WMS is unset or nothing matches.
	 */
	public WMSClientSight getWMSClientSight(String sName) {
		if (WMS != null) {
			int i = WMS.length;
			while (--i >= 0) {
				if (WMS[i].getName() != null)
					if (WMS[i].getName().equalsIgnoreCase(sName))
						return WMS[i];
			}
		}
		return null;
	}

	/**
	 * Matches sName as a substring of each client's URL from getURL(null, true), again from the
	 * last entry down, so a short fragment returns the highest-index client containing it.
	 */
	public WMSClientSight getWMSClientSightByURL(String sName) {
		if (WMS != null) {
			int i = WMS.length;
			String sURL;
			while (--i >= 0) {
				sURL = WMS[i].getURL(null, true);
				if (sURL != null)
					if (sURL.indexOf(sName) >= 0)
						return WMS[i];
			}
		}
		return null;
	}

	public WMSClient getWMSClient(String sName) {
		WMSClientSight aWS = getWMSClientSight(sName);
		return aWS != null ? aWS.getWMSClient() : null;
	}

	/**
	 * Replaces the client with the same name (case ignored) in the config array and at the same
	 * index in this sight's and the parent's WMS arrays, which assumes all three share config
	 * order. Needs ParentSight to be a GISSight; returns false when no name matches or aWMS is
	 * null.
	 */
	public boolean setWMSClient(WMSClient aWMS) {
		if (aWMS != null) {
			String sName = aWMS.getName();
			GISConfig aConf = (GISConfig) getConfig();
			WMSClient[] aWMSs = aConf.getWMSClients();
			if (aWMSs != null) {
				int i = aWMSs.length;
				while (--i >= 0) {
					if (aWMSs[i].getName() != null)
						if (aWMSs[i].getName().equalsIgnoreCase(sName)) {
							aWMSs[i] = aWMS;
							((GISSight) ParentSight).WMS[i] = WMS[i] = new WMSClientSight(aWMS);
							return true;
						}
				}
			}
		}
		return false;
	}

	/**
	 * Rebuilds a named client from its layers URL: the DOM fetched there is loaded into a new
	 * WMSClient with the same name, which then replaces the old one through setWMSClient. Nothing
	 * happens when the name is unknown or the old client has no layers URL; any failure while
	 * fetching or loading is rethrown as ExceptionIS.
	 */
	public void loadWMS(String sName) throws ExceptionIS {
		WMSClient aOldWMS = getWMSClient(sName);
		if (aOldWMS != null) {
			WMSClient aNewWMS = new WMSClient();
			aNewWMS.setName(sName);
			String sLayersURL = aOldWMS.getLayersURL();
			if (sLayersURL != null)
				try {
					DOMData LDoc = MessageToServlet.getHttpRequestDOM(sLayersURL, null);
					aNewWMS.loadLayers(LDoc, getURL());
					setWMSClient(aNewWMS);
				}
				catch (Throwable aE) {
					throw new ExceptionIS(aE, "layers load");
				}
		}

	}

	public WMSClientSight getWMSClient() {
		return getWMSClient(iCurrentWMS);
	}

	/**
	 * Returns the current client, or its zoom client when getWMSClientIndex finds dQ finer than
	 * the current client supports.
	 */
	public WMSClientSight getWMSClient(double dQ) {
		int iZoomWMS = getWMSClientIndex(dQ);
		if (iZoomWMS != iCurrentWMS)
			return getWMSClient(iZoomWMS);
		return getWMSClient(iCurrentWMS);
	}

	/**
	 * Switches to the client's zoom client (getZoomWMS, negative for none) only when dQ is more
	 * than 25% below the client's minimum scale. Example: minimum 2.0 and dQ 1.4 give (2.0 −
	 * 1.4)/2.0 = 0.3 and the zoom client; dQ 1.6 gives 0.2 and the current index.
	 */
	public int getWMSClientIndex(double dQ) {
		WMSClientSight aWMS = getWMSClient(iCurrentWMS);
		int iZoomWMS = aWMS.getZoomWMS();
		if (iZoomWMS >= 0) {
			double dQmin = aWMS.getMinScale();
			if (dQ < dQmin) {
				double d = (dQmin - dQ) / dQmin;
				if (d > 0.25)
					return iZoomWMS;
			}
		}
		return iCurrentWMS;
	}

	/**
	 * Null for an out-of-range index; WMS itself must be set.
	 */
	public WMSClientSight getWMSClient(int iWMS) {
		if (iWMS >= 0 && iWMS < WMS.length)
			return WMS[iWMS];
		return null;
	}

	public WMSClientSight getWMSClientFG() {
		// The last client is the foreground layer; WMS must be set and non-empty.
		return WMS[WMS.length - 1];
	}

	@Override
	public void call(HttpSession Session) {
	}

	@Override
	public boolean isValidStart(HttpServletRequest Request) {
		// Accepts every request the base class accepts, with or without a REQUEST parameter.
		if (super.isValidStart(Request)) {
			String sReq = Request.getParameter("REQUEST");
			if (sReq != null)
				return true;
			return true;
		}
		return false;
	}

	public GISSight getMySight(HttpServletRequest request) throws MException {
		// Creates the per-session copy; setMySight decides what is shared with this sight.
		GISSight MySight = new GISSight();
		setMySight(MySight, request);
		return MySight;
	}

	public WMSClientSight[] getWMSClients(HttpServletRequest Request) {
		return WMS;
	}

	public OptionsList getWMSClientsBG() {
		// Options list of every background client, in array order.
		OptionsList BGs = new OptionsList();
		for (int i = 0; i < WMS.length; i++) {
			WMSClientSight aBG = WMS[i];
			if (aBG.isBG())
				BGs.insert(aBG.getWMSClient());
		}

		return BGs;
	}

	public OptionsList getWMSClientsBG(boolean bGoogle) {
		OptionsList aBGs = new OptionsList();
		for (int i = 0; i < WMS.length; i++) {
			WMSClientSight aBG = WMS[i];
			// bGoogle false leaves out clients whose isGoogleMap holds.
			if (aBG.isBG() && (bGoogle || !aBG.isGoogleMap()))
				aBGs.insert(aBG.getWMSClient());
		}
		return aBGs;
	}

	public int getProjection() { // projektsioon
		// 0 when no clients are configured; otherwise the current background's projection code.
		return WMS != null ? WMS[iCurrentWMS].getProjection() : 0;
	}

	public int getBaseProjection() { // projektsioon
		// Projection of WMS[0]; gotoPoint takes its point in this projection rather than the
		// current one.
		return WMS != null ? WMS[0].getProjection() : 0;
	}

	public boolean isProjectionLEst() {
		int iProjection = getProjection();
		// Both the CS_L_EST constant and code 3300 count as this projection.
		if (iProjection == Projection.CS_L_EST || iProjection == 3300)
			return true;
		return false;
	}

	public int getUserWidth() {
		// The 1000 × 560 defaults apply only while ClipRect is null.
		return ClipRect == null ? 1000 : ClipRect.width;
	}

	public int getUserHeight() {
		return ClipRect == null ? 560 : ClipRect.height;
	}

	void setUserRect(Rectangle ClipRect) {
		this.ClipRect = ClipRect;
	}

	/**
	 * Builds the default window from the current client's centre and zoom, sized to ClipRect. With
	 * a zoom q > 0 the window is ClipRect × q, e.g. clip 1000 × 560 and zoom 2 give 2000 × 1120
	 * map units centred on the client centre; without one the width is 4000 units and the height
	 * follows the clip aspect (2240 for the same clip). Returns false when ClipRect is null.
	 */
	public boolean setDrawRect() {
		if (ClipRect == null)
			return false;
		double dZoom = 0;
		double dXmin = 559100.0;
		double dYmin = 6505000.0;
		double dX = 4000.0;
		double dY = 0;
		if (WMS != null) {
			Point2D C = WMS[iCurrentWMS].getWMSCenter();
			if (C != null) {
				dXmin = C.getX();
				dYmin = C.getY();
				// When isGoogle holds, the stored zoom becomes a tile level and fitGoogleZoom
				// sizes the window directly, so this path records no history entry.
				if (isGoogle()) {
					setGoogleZoom((int) Math.round(WMS[iCurrentWMS].getWMSZoom()));
					fitGoogleZoom(dXmin, dYmin);
					setRedraw(true);
					return true;
				}
			}
			// The zoom is read even when the client has no centre, so the fixed default centre is
			// combined with the client's zoom.
			dZoom = WMS[iCurrentWMS].getWMSZoom();
		}
		if (dZoom > 0) {// zoom
			double dQ = dZoom;
			dX = ClipRect.width * dQ;
			dY = ClipRect.height * dQ;
		}
		else {
			double dQ = dX / ClipRect.width;
			dY = ClipRect.height * dQ;
		}
		// The values above are a centre; half the size is subtracted to get the lower-left corner.
		dXmin = dXmin - dX * 0.5;
		dYmin = dYmin - dY * 0.5;
		return setDrawRect(new Rectangle2D.Double(dXmin, dYmin, dX, dY));
	}

	public Rectangle2D getDrawRect() {
		return DrawRect;
	}

	public void setDrawRect(String sBBox) {
		setDrawRect(WMSClient.getBBOX(sBBox).getBounds2D());
	}

	/**
	 * Keeps the centre and sets the scale to dZoom map units per pixel; ClipRect and DrawRect must
	 * both be set.
	 */
	public void setDrawRect(double dZoom) {
		double dX = DrawRect.getCenterX();
		double dY = DrawRect.getCenterY();
		setDrawRect(new Rectangle2D.Double(dX - ClipRect.width * dZoom * 0.5, dY - ClipRect.height * dZoom * 0.5, ClipRect.width * dZoom,
				ClipRect.height * dZoom));
	}

	/**
	 * Each step halves (positive) or doubles (negative) the current scale; e.g. scale 8 with iZoom
	 * 2 gives 2, iZoom −1 gives 16, and 0 leaves the window unchanged.
	 */
	public void setDrawRect(int iZoom) {
		if (iZoom > 0) {
			setDrawRect(getMapQ() / Math.pow(2.0, iZoom));
		}
		else if (iZoom < 0) {
			setDrawRect(getMapQ() * Math.pow(2.0, -iZoom));
		}
	}

	/**
	 * Central setter: fits the requested rectangle to ClipRect's aspect, clamps scale and bounds,
	 * snaps the tile level in tile mode, flags every client for redraw and pushes the result to
	 * the history; it returns true in every case.
	 */
	public boolean setDrawRect(Rectangle2D DrawRect) { // muudab vaatekoordinaate
																										// vastavalt
																										// aknale
		if (this.DrawRect != null)
			setRedraw(true);
		// BBox is the current client's extent; a client without an extent skips the bounds check.
		Rectangle BBox = getBBox();
		if (BBox != null && (!BBox.contains(DrawRect))) {
			// Partly outside: the scale is the larger axis ratio so the whole request fits,
			// clamped by getMinQ and getMaxQ, then the window is slid back inside the extent.
			// Example: extent x 0..10000 and a 2000-wide request centred at x 500 give dX = −500,
			// moved to 0. This branch reads ClipRect without a check.
			if (BBox.intersects(DrawRect)) {
				double dQ = DrawRect.getWidth() / ClipRect.width;
				double dQh = DrawRect.getHeight() / ClipRect.height;
				if (dQh > dQ)
					dQ = dQh;
				dQ = getMinQ(dQ);
				dQ = getMaxQ(dQ);
				double dW = ClipRect.width * dQ;
				double dH = ClipRect.height * dQ;
				double dX = DrawRect.getCenterX();
				double dY = DrawRect.getCenterY();
				// An extent narrower than the window cannot hold it, so the window is only
				// centred.
				if (BBox.getWidth() < dW) {
					dX = dX - dW / 2.0;
					dY = dY - dH / 2.0;
				}
				else {
					dX = dX - dW / 2.0;
					if (dX < BBox.getMinX())
						dX = BBox.getMinX();
					else if (dX + dW > BBox.getMaxX()) dX = BBox.getMaxX() - dW;
					dY = dY - dH / 2.0;
					if (dY < BBox.getMinY())
						dY = BBox.getMinY();
					else if (dY + dH > BBox.getMaxY()) dY = BBox.getMaxY() - dH;
				}
				this.DrawRect = new Rectangle2D.Double(dX, dY, dW, dH);
			}
			else {
				// A request wholly outside the extent falls back to the client's default centre
				// and zoom.
				setDrawRect();
			}
		}
		else {
			// tuleb vahet valida laiuse ja pikkuse suhe
			if (ClipRect != null) {
				// Inside the extent or without one: e.g. clip 1000 × 500 and request 2000 × 2000
				// give ratios 2 and 4, so q = 4 and a 4000 × 2000 window on the same centre,
				// before getMinQ and getMaxQ apply.
				double dQ = DrawRect.getWidth() / ClipRect.width;
				double dQh = DrawRect.getHeight() / ClipRect.height;
				if (dQh > dQ)
					dQ = dQh;
				dQ = getMinQ(dQ);
				dQ = getMaxQ(dQ);
				double dH = dQ * ClipRect.height;
				double dW = dQ * ClipRect.width;
				double dX = DrawRect.getCenterX() - dW * 0.5;
				double dY = DrawRect.getCenterY() - dH * 0.5;
				this.DrawRect = new Rectangle2D.Double(dX, dY, dW, dH);
			}
			else {
				// Without ClipRect there is no aspect to fit, so the rectangle is copied as given.
				if (this.DrawRect == null)
					this.DrawRect = new Rectangle2D.Double();
				this.DrawRect.setRect(DrawRect);
			}
		}
		// In tile mode fitGoogleZoom replaces DrawRect with the exact size of the chosen level, so
		// the window above can change again here.
		if (isGoogle()) {
			setGoogleZoom();
		}
		setRedraw(true);
		// save history
		if (SH == null)
			SH = new SightHistories();
		// The history receives the final window, after every adjustment.
		SH.insert(this);

		return true;
	}

	public void gotoDrawRect(String sBBox) {
		gotoDrawRect(WMSClient.getBBOX(sBBox).getBounds2D());
	}

	/**
	 * Goes through gotoGeom with a rectangle in the current projection; null yields false.
	 */
	public boolean gotoDrawRect2(Rectangle2D aBBox) {
		if (aBBox == null)
			return gotoGeom(null);
		return gotoGeom(new GeomRectangle(getProjection(), aBBox));
	}

	/**
	 * Centres on pixel (iX, iY) unless both are zero or below, in which case the current centre is
	 * kept, and sizes the window to dQ map units per pixel.
	 */
	public void gotoDrawRect(int iX, int iY, double dQ) {
		double dX = DrawRect.getCenterX();
		double dY = DrawRect.getCenterY();
		if (iX > 0 || iY > 0) {
			Point2D P = getCoord(iX, iY);
			dX = P.getX();
			dY = P.getY();
		}
		double dW = ClipRect.getWidth() * dQ;
		double dH = ClipRect.getHeight() * dQ;
		dX = dX - dW * 0.5;
		dY = dY - dH * 0.5;
		setDrawRect(new Rectangle2D.Double(dX, dY, dW, dH));
	}

	/**
	 * Lower limit of the scale dQ (map units per pixel) for the client that would serve it: a
	 * scaled client snaps dQ to its scale list, otherwise a positive minimum zoom applies. The
	 * fallback floor is 0.2, except in CS_LL where any value passes. dQ 0, as the slider methods
	 * pass, skips the client branch and yields 0.2 (0 in CS_LL).
	 */
	public double getMinQ(double dQ) {
		WMSClientSight aWMSClient = getWMSClient(dQ);
		if (aWMSClient != null && dQ > 0) {
			if (aWMSClient.isScaled())
				return aWMSClient.getScale(dQ);
			double dMinQ = aWMSClient.getWMSZoomMin();
			if (dMinQ > 0)
				return dQ > dMinQ ? dQ : dMinQ;
		}
		return dQ > 0.2 || getProjection() == Projection.CS_LL ? dQ : 0.2;
	}

	/**
	 * Upper limit from the current client: its maximum scale when scaled, else its maximum zoom,
	 * else the extent width over the clip width. Example: extent width 500000 and clip width 1000
	 * cap dQ at 500; without a positive limit dQ passes unchanged.
	 */
	public double getMaxQ(double dQ) {
		WMSClientSight aWMSClient = getWMSClient();
		if (aWMSClient != null) {
			double dMaxQ;
			if (aWMSClient.isScaled())
				dMaxQ = aWMSClient.getMaxScale();
			else {
				dMaxQ = aWMSClient.getWMSZoomMax();
				Rectangle aBBox = aWMSClient.getBBox();
				if (dMaxQ <= 0 && ClipRect != null && aBBox != null)
					dMaxQ = aBBox.getWidth() / ClipRect.getWidth();
			}
			if (dMaxQ > 0)
				if (dQ > dMaxQ)
					dQ = dMaxQ;
		}
		return dQ;
	}

	/**
	 * Maps a slider position 0..1 onto a logarithmic scale range: q = max / (max/min)^(1 − s).
	 * Example: min 0.2, max 500 and s 0.5 give 500 / √2500 = 10; s 0 gives min and s 1 gives max.
	 * Nothing is stored.
	 */
	public double setMapQxxx(double dSliderQ) {
		if (dSliderQ < 0.0)
			dSliderQ = 0.0;
		else if (dSliderQ > 1.0) dSliderQ = 1.0;
		double dMinQ = getMinQ(0);
		double dMaxQ = getMaxQ(1.0e10);
		return dMaxQ / Math.pow(dMaxQ / dMinQ, 1.0 - dSliderQ);
	}

	/**
	 * Inverse of the mapping above using the current map units per pixel. Example: min 0.2, max
	 * 500 and current 10 give 1 − log(50)/log(2500) = 0.5. Without rectangles getCoordQ is 0, the
	 * current scale becomes infinite and the result is 1.0.
	 */
	public double getMapSliderQ() {
		double dMapQ = 1.0 / getCoordQ();
		double dMinQ = getMinQ(0);
		if (dMinQ >= dMapQ)
			return 0.0;
		double dMaxQ = getMaxQ(1.0e10);
		if (dMaxQ <= dMapQ)
			return 1.0;
		return 1.0 - Math.log10(dMaxQ / dMapQ) / Math.log10(dMaxQ / dMinQ);
	}

	public void gotoDrawRect2(String sBBox) {
		gotoDrawRect2(WMSClient.getBBOX(sBBox).getBounds2D());
	}

	// VIEWS
	public String getView() {
		// CurrentView is only set by gotoView after checking Views, so Views is present here;
		// returns the resolved name of the active view's file, or null with no active view.
		if (getServlet() != null && CurrentView != null) {
			Views.findBetter(this);
			return WMSViews.getFullNameR(this, CurrentView.getFileName());
		}
		return null;
	}

	public String getBG_URL(HttpServletRequest Request, int iWMS) {
		return getBG_URL(Request, iWMS, 800, 600);
	}

	/**
	 * May create ClipRect at iW × iH (refitting an existing DrawRect to it) and build a default
	 * DrawRect when none exists, so calling it changes state. Returns "" with no clients.
	 */
	public String getBG_URL(HttpServletRequest Request, int iWMS, int iW, int iH) {
		if (WMS == null)
			return "";
		if (ClipRect == null) {
			ClipRect = new Rectangle(0, 0, iW, iH); // temporary
			if (DrawRect != null)
				setDrawRect(DrawRect);
		}
		if (DrawRect == null)
			setDrawRect();

		String sURL = null;
		// With a saved view active, every layer but the last is served from the view.
		if (CurrentView != null && iWMS != WMS.length - 1) { // view
			sURL = getView();
		}
		else {
			WMSClientSight aWMS = getWMSClientQ(iWMS);
			sURL = aWMS.getMapURL(this, getDrawRect(Request), null, null, null);
		}
		return sURL;
	}

	/**
	 * For the current index the scale decides between the client and its zoom client; other
	 * indexes are returned as they are.
	 */
	public WMSClientSight getWMSClientQ(int iWMS) {
		if (iWMS >= 0 && iWMS < WMS.length)
			return iWMS == iCurrentWMS ? getWMSClient(getMapQ()) : WMS[iWMS];
		return null;
	}

	public String getURLxxx(HttpServletRequest Request, int iWMS) {
		String sURL = null;
		if (iWMS >= 0 && iWMS < WMS.length) {
			WMSClientSight aWMS = iWMS == iCurrentWMS ? getWMSClient(getMapQ()) : WMS[iWMS];
			String sAuthID = null;
			// For authenticated clients the session ID is kept under AuthBG through
			// GISServlet.setAttr, so later calls reuse it instead of asking the client again.
			if (aWMS.isAuth()) {
				sAuthID = (String) GISServlet.getAttr(Request, "AuthBG");
				if (sAuthID == null) {
					sAuthID = aWMS.getSessionID(this);
					GISServlet.setAttr(Request, "AuthBG", sAuthID);
				}
			}
			sURL = aWMS.getMapURL(this, getDrawRect(Request), null, null, sAuthID);
		}
		return sURL;
	}

	public String getRefURL(HttpServletRequest Request, int iWMS) {
		WMSClientSight Client = WMS[iWMS];
		String sAuthID = null;
		if (Client.isAuth()) {
			sAuthID = (String) GISServlet.getAttr(Request, "AuthBG");
			if (sAuthID == null) {
				sAuthID = Client.getSessionID(this);
				GISServlet.setAttr(Request, "AuthBG", sAuthID);
			}
		}

		// Reference-map URL from the given client, with the same AuthBG session-ID reuse as
		// getURLxxx.
		String sURL = Client.getRefMapURL(this, sAuthID);
		if (isDebug(98))
			log("Ref URL=" + sURL);
		return sURL;
	}

	public Rectangle getBBox() {
		// Extent of the current background client; WMS must be set.
		return WMS[iCurrentWMS].getBBox();
	}

	/**
	 * Comma-separated minx, miny, maxx, maxy at one decimal; null without a window.
	 */
	public String getBBoxString() {
		if (DrawRect == null)
			return null;
		StringBuffer BBox = new StringBuffer();
		BBox.append(GlobalFunc.DoubleToString(DrawRect.getMinX(), 1));
		BBox.append(",");
		BBox.append(GlobalFunc.DoubleToString(DrawRect.getMinY(), 1));
		BBox.append(",");
		BBox.append(GlobalFunc.DoubleToString(DrawRect.getMaxX(), 1));
		BBox.append(",");
		BBox.append(GlobalFunc.DoubleToString(DrawRect.getMaxY(), 1));
		return BBox.toString();
	}

	/**
	 * A fresh MapGraphic carrying the current map-to-pixel transform; it is not stored in the
	 * MapGr field. Null unless both rectangles exist.
	 */
	public MapGraphic getMapGraphic() {
		if (DrawRect != null && ClipRect != null) {
			MapGraphic MapGr = new MapGraphic(null, 0);
			MapGr.setCoordTrans(DrawRect, ClipRect);
			MapGr.setSight(this);

			return MapGr;
		}
		return null;
	}

	public String addURLUserPart() {
		return null;
	}

	public int getWMSClientCount() {
		return WMS != null ? WMS.length : 0;
	}

	public boolean isShowMeter() {
		WMSClientSight aWMSClient = getWMSClient();
		return aWMSClient != null ? aWMSClient.isShowMeter() : false;
	}

	// DRAW
	public void draw(MapGraphic MapGr) {
		// Print graphics are not kept, so the MapGr field keeps pointing at the last screen
		// graphics.
		MapGr.setUserGroupID(getUserGroupID());
		if (!MapGr.isPrint())
			this.MapGr = MapGr;

		drawBG(MapGr);
	}

	public void drawBG(MapGraphic MapGr0) {
		// Scale bar. It picks the round length, from 1 m to 1000 km, whose pixel length lies
		// between iW/12 and iW. iW is half the width left after a 188 px reserve, or after the
		// print margin when printing. Example: a clip width of 1188 gives iW 500; if 1 km is 30 px
		// (below 41), 10 km at 300 px is used. MapGr must be a MapGraphicSVG while the meter is
		// shown (the plain java2d server's MapGraphic draws no scale bar).
		if (isShowMeter() && MapGr0 instanceof MapGraphicSVG) {
			MapGraphicSVG MapGr = (MapGraphicSVG) MapGr0;
			int iW = MapGr.getClipW();
			if (MapGr.isPrint()) {
				iW = iW - getPrintMargin();
				iW = iW / 2;
			}
			else {
				iW = iW - 188;
				iW = iW / 2;
			}
			String sText = null;
			// The Mercator factor dM is refreshed here because getLength(double) multiplies by it
			// for CS_M.
			if (getProjection() == Projection.CS_M)
				calcMercator(DrawRect.getMinX(), DrawRect.getMinY());
			int lx = getLength(1000.0);
			if (lx < iW / 12) {
				lx = getLength(10000.0);
				if (lx < iW / 12) {
					lx = getLength(100000.0);
					if (lx < iW / 12) {
						lx = getLength(1000000.0);
						sText = "1000 km";
					}
					else {
						sText = "100 km";
					}
				}
				else {
					sText = "10 km";
				}
			}
			else if (lx > iW) {
				// 100m; 10 m; 1 m
				lx = getLength(100.0);
				if (lx > iW) {
					lx = getLength(10.0);
					if (lx > iW) {
						lx = getLength(1.0);
						sText = "1 m";
					}
					else {
						sText = "10 m";
					}
				}
				else {
					sText = "100 m";
				}
			}
			else {
				sText = "1 km";
			}
			if (isDebug(99))
				log("Meter: " + sText + " " + lx);
			// When printing, the bar starts after the print margin.
			int iX0 = 0;
			int iX1 = lx;
			if (MapGr.isPrint()) {
				iX0 = iX0 + getPrintMargin();
				iX1 = iX1 + getPrintMargin();
			}
			String sColor = getMeterColor();
			// The bar is a line plus two zero-length lines named MeterS and MeterE at its ends,
			// with the label centred between them.
			MapGr.drawLineY("Meter", sColor, iX0, 0, iX1, 0);
			MapGr.drawLineY("MeterS", sColor, iX0, 0, iX0, 0);
			MapGr.drawLineY("MeterE", sColor, iX1, 0, iX1, 0);
			MapGr.drawTextY("MeterT", sColor, (iX0 + iX1) / 2, 0, sText);
		}
	}

	public String getMeterColor() {
		return null;
	}

	// CONTROL
	public int setState(int iZoomIn) {
		// Units digit 2 keeps only the mode digit and refits the default window; 5 and 6 step
		// through the history and return −2 with an error at either end. Any other value is stored
		// and the result is 1 when the mode digit changed: from 11 to 24 the modes are 1 and 2,
		// giving 1; from 11 to 14 it is 0. Without a history, 5 and 6 are stored like other tools.
		int iOldState = this.iZoomIn / 10 % 10;
		int iNewState = iZoomIn / 10 % 10;
		if (iZoomIn % 10 == 2) {// tagasi kogu ala:
			this.iZoomIn = iZoomIn / 10 * 10;
			return fitWindow();
		}
		else if (iZoomIn % 10 == 5 && SH != null) { // back
			if (SH.gotoBack(this))
				return 1;
			setError("Oleme vaadete ajaloo alguses!");
			setErrorNr(21);
			return -2;

		}
		else if (iZoomIn % 10 == 6 && SH != null) { // forward
			if (SH.gotoFor(this))
				return 1;
			setError("Oleme vaadete ajaloo l\ufffdpus!");
			setErrorNr(22);
			return -2;
		}
		this.iZoomIn = iZoomIn;
		return iOldState != iNewState ? 1 : 0;
	}

	public String showTooltip(int iX, int iY) {
		return "";
	}

	public String OnContext(int iNr, int iX, int iY) {
		// "MainContext" followed by the menu string from getMainContext.
		return "MainContext" + getMainContext();
	}

	public String getMainContext() {
		// Menu entries are ";label:action" pairs: one only for admins while views exist and none
		// is active, another with action 12 (handled in doInputRequest) while a view is active,
		// and the MForm measurement entry in every case.
		String sC = Views != null ? CurrentView == null
				? User != null && User.isAdmin() ? ";Vaate salvestamine:WMSViewForm" : ""
				: ";Vaate l\ufffdpetamine:12" : "";
		return sC + "; M\ufffd\ufffdtmine:MForm";
	}

	public double getZoom(double dQ, boolean bZoomIn) {
		// Halves the window to zoom in and doubles it to zoom out; dQ is ignored here.
		return bZoomIn ? 0.5 : 2.0;
	}

	// MOUSE
	public int OnClick(int iX, int iY) throws Exception {
		// Returns −1 when nothing changed and 1 after a move; both rectangles must exist or
		// nothing happens. The zoom tools centre the new window on the click: window (0, 0, 1000 ×
		// 500), clip 1000 × 500 and a zoom-in click at (200, 100) give (−50, 275, 500 × 250),
		// centred on map point (200, 400).
		iFormH = 0;
		iFormW = 0;
		int iRet = -1; // -1 - ei tee midagi, -2 viga, 1 joonis

		if (ClipRect != null && DrawRect != null) {
			int iZoom = iZoomIn % 10;
			if (iZoom == 1) {// ZoomIn
				double dQ = DrawRect.width / ClipRect.width;
				double dZoom = getZoom(dQ, true);
				setDrawRect(new Rectangle2D.Double(DrawRect.x + iX * dQ - DrawRect.width * dZoom * 0.5, DrawRect.y + DrawRect.height - iY * dQ
						- DrawRect.height * dZoom * 0.5, DrawRect.width * dZoom, DrawRect.height * dZoom));
				iRet = 1;
			}
			else if (iZoom == 4) {// ZoomOut
				double dQ = DrawRect.width / ClipRect.width;
				double dZoom = getZoom(dQ, false);
				setDrawRect(new Rectangle2D.Double(DrawRect.x + iX * dQ - DrawRect.width * dZoom * 0.5, DrawRect.y + DrawRect.height - iY * dQ
						- DrawRect.height * dZoom * 0.5, DrawRect.width * dZoom, DrawRect.height * dZoom));
				iRet = 1;
			}
			else if ((iRet = find(iX, iY)) <= 0) {
				// Other tools first let find handle the click; when it reports nothing, a click
				// within 20 pixels of an edge pans a tenth of the window toward that edge, screen
				// up being map +y.
				if (iX - ClipRect.x < 20) { // liikumine
					DrawRect.x = DrawRect.x - (DrawRect.width / 10.0);
					iRet = 1;
				}
				else if (iX > ClipRect.width - 20) {
					DrawRect.x = DrawRect.x + (DrawRect.width / 10.0);
					iRet = 1;
				}
				if (iY - ClipRect.y < 20) {
					DrawRect.y = DrawRect.y + (DrawRect.height / 10.0);
					iRet = 1;
				}
				else if (iY > ClipRect.height - 20) {
					DrawRect.y = DrawRect.y - (DrawRect.height / 10.0);
					iRet = 1;
				}
				// The panning above changes DrawRect in place; setDrawRect then refits, bounds and
				// records it.
				if (iRet > 0)
					setDrawRect(DrawRect);
				else if (iZoom != 0 && iZoom != 3) {
					// Tool 2 restores the default window and 5/6 move through the history; any
					// click that does not pan returns 1 here unless the tool is 0 or 3.
					if (iZoom == 2) {// tagasi kogu ala:
						setDrawRect();
					}
					else if (iZoom == 5 && SH != null) { // back
						SH.gotoBack(this);
					}
					else if (iZoom == 6 && SH != null) { // forward
						SH.gotoFor(this);
					}
					else if (iZoom == 1) { // OnZoom+
						double dQ = DrawRect.width / ClipRect.width;
						setDrawRect(new Rectangle2D.Double(DrawRect.x + iX * dQ - DrawRect.width / 4.0, DrawRect.y + DrawRect.height * 3.0 / 4.0
								- iY * dQ, DrawRect.width / 2.0, DrawRect.height / 2.0));
					}
					else if (iZoom == 4) { // OnZoom-
						setDrawRect(new Rectangle2D.Double(DrawRect.x + DrawRect.width * (iX * 1.0 / ClipRect.width - 1.0), DrawRect.y
								- DrawRect.height * (iY * 1.0 / ClipRect.height), DrawRect.width * 2.0, DrawRect.height * 2.0));
					}
					iRet = 1;
				}
			}
		}
		return iRet;
	}

	public int find(int iX, int iY) throws Exception {
		return -1;
	}

	/**
	 * Drags the window by a pixel offset: x moves against the drag and y with it, since screen y
	 * points down. Example: at 2 units per pixel a drag of (10, 5) moves the window by (−20, +10).
	 */
	public int moveWindow(int iX, int iY) { // OnNavigate
		double dQ = DrawRect.width / ClipRect.width;
		DrawRect.x = DrawRect.x - iX * dQ;
		DrawRect.y = DrawRect.y + iY * dQ;
		setDrawRect(DrawRect);
		return 1;
	}

	/**
	 * Places the window's top-left corner at (dX, dY) without refitting, bounds or history; only
	 * foreground layers are flagged for redraw.
	 */
	public int moveWindow(double dX, double dY) {
		double dW = DrawRect.getWidth();
		double dH = DrawRect.getHeight();
		dY = dY - dH;
		DrawRect = new Rectangle2D.Double(dX, dY, dW, dH);
		setFGRedraw();
		return 1;
	}

	/**
	 * Sizes of 5 pixels or less return −1, and an unchanged size with an existing window returns
	 * 0. Otherwise scale and top-left corner are kept while the window follows the new pixel size,
	 * and 99 asks for a full redraw; iX and iY are not used.
	 */
	public int resizeWindow(int iX, int iY, int iW, int iH) {
		if (iW > 5 && iH > 5) {
			if (ClipRect == null) {
				ClipRect = new Rectangle(0, 0, iW, iH);
				if (DrawRect != null)
					setDrawRect(DrawRect);
				else setDrawRect();
			}
			else {
				if (ClipRect.width == iW && ClipRect.height == iH) {
					if (DrawRect != null)
						return 0;
				}
				if (DrawRect == null) {
					ClipRect.width = iW;
					ClipRect.height = iH;
					setDrawRect();
				}
				else {
					double dQ = DrawRect.width / ClipRect.width;
					ClipRect.width = iW;
					ClipRect.height = iH;
					// Example: scale 2, window top at y 1000 and new height 400 pixels give a
					// window from y 200 up to 1000.
					setDrawRect(new Rectangle2D.Double(DrawRect.x, DrawRect.y + DrawRect.height - dQ * iH, dQ * iW, dQ * iH));
				}
			}
			return 99; // redraw
		}
		return -1;
	}

	/**
	 * Zooms to a dragged pixel box; needs both rectangles and a box wider and taller than 5
	 * pixels, else −1.
	 */
	public int setWindow(int iX, int iY, int iW, int iH) {
		if (iW > 5 && iH > 5 && ClipRect != null && DrawRect != null) {
			// In tile mode the box centre becomes the new centre, and setGoogleCenter uses only
			// the sign of the computed level to halve or double the window before snapping.
			if (isGoogle()) {
				iX = iX + iW / 2;
				iY = iY + iH / 2;
				double dW = (double) ClipRect.width / iW;
				double dH = (double) ClipRect.height / iH;
				if (dH > dW)
					dW = dH;
				// Example: clip 1000 × 500 and box 250 × 100 give ratios 4 and 5, so floor(log2 5)
				// = 2.
				int iZoom = (int) Math.floor(Math.log(dW) / Math.log(2));
				setGoogleCenter(getCoord(iX, iY), getGoogleZoom() + iZoom + 1);
			}
			else {
				iX = iX - ClipRect.x;
				iY = iY - ClipRect.y;
				double dQ = DrawRect.width / ClipRect.width;
				// The box's top edge lies iY pixels below the window top and its height is iH
				// pixels at the current scale.
				setDrawRect(new Rectangle2D.Double(DrawRect.x + iX * dQ, DrawRect.y + DrawRect.height - iY * dQ - dQ * iH, dQ * iW, dQ * iH));
			}
			return 1;
		}
		return -1;
	}

	double getPR() {
		// Three pixels expressed in map units.
		return DrawRect.width * 3.0 / ClipRect.width;
	}

	/**
	 * isEditMode tells whether the map is in edit mode
	 * @return true - the edit mode
	 */
	public boolean isEditMode() {
		if (iZoomIn / 10 % 10 == 1)
			return true;

		return false;
	}

	/**
	 * isCalcMode tells whether the map is in area calculation mode
	 * @return true - the area calculation mode
	 */
	public boolean isCalcMode() {
		if (iZoomIn / 10 % 10 == 2)
			return true;

		return false;
	}

	// INTERACTIVE FORMS
	public String ErrorForm(HttpServletRequest Request) {
		return null;
	}

	@Override
	public int doInputRequest(int iOper, HttpServletRequest aRequest) throws ExceptionIS {
		int iRet = 0;
		if (iOper == 12 && CurrentView != null) {
			CurrentView = null;
			setDrawRect();
			iRet = 1;
		}
		else if (iOper == 9) { // ESC on all forms
			// Comment names the form being closed: MapMeter drops the meter, MapClickForm drops
			// the selected object and flags the foreground, MForm drops the measured points.
			String sComment = aRequest.getParameter("Comment");
			if (sComment != null) {
				if (sComment.equals("MapMeter"))
					aMapMeter = null;
				else if (sComment.equals("MapClickForm")) {
					CurDataObject = null;
					setFGRedraw();
					iRet = 1;
				}
				else if (sComment.equals("MForm"))
					Points = null;
			}
			// Clearing markers returns 4, overriding the 1 set for MapClickForm.
			if (hasMarkers()) {
				clearMarkers();
				iRet = 4;
			}
			setComment();
		}
		else if (iOper == 4) {
			// ShowMapW carries the key code and ShowMapH a flag: with 1, arrows step a tenth of
			// the window, Page keys a full width sideways and Tab a quarter left; otherwise arrows
			// step a half, Page keys a full height up or down and Tab a quarter right.
			int iKeyCode = ISServlet.getParameterInt(aRequest, "ShowMapW");
			int iKeyPush = ISServlet.getParameterInt(aRequest, "ShowMapH");
			if (DrawRect != null) {
				if (iKeyCode == 39) {// Right
					if (iKeyPush == 1)
						DrawRect.x += (DrawRect.width / 10.0);
					else
						DrawRect.x += (DrawRect.width / 2.0);
					iRet = 1;
				}
				else if (iKeyCode == 37) {// Left
					if (iKeyPush == 1)
						DrawRect.x -= (DrawRect.width / 10.0);
					else
						DrawRect.x -= (DrawRect.width / 2.0);
					iRet = 1;
				}
				else if (iKeyCode == 38) {// Up
					if (iKeyPush == 1)
						DrawRect.y += (DrawRect.height / 10.0);
					else
						DrawRect.y += (DrawRect.height / 2.0);
					iRet = 1;
				}
				else if (iKeyCode == 40) {// Down
					if (iKeyPush == 1)
						DrawRect.y -= (DrawRect.height / 10.0);
					else
						DrawRect.y -= (DrawRect.height / 2.0);
					iRet = 1;
				}
				else if (iKeyCode == 33) { // Page Up
					if (iKeyPush == 1)
						DrawRect.x -= DrawRect.width;
					else
						DrawRect.y += (DrawRect.height);
					iRet = 1;
				}
				else if (iKeyCode == 34) { // Page Down
					if (iKeyPush == 1)
						DrawRect.x += DrawRect.width;
					else
						DrawRect.y -= DrawRect.height;
					iRet = 1;
				}
				else if (iKeyCode == 9) { // Tabulator
					if (iKeyPush == 1)
						DrawRect.x -= DrawRect.width / 4.0;
					else
						DrawRect.x += DrawRect.width / 4.0;
					iRet = 1;
				}
				else if (iKeyCode == 36) { // Home
					// Home restores the default window; the setDrawRect below then runs once more
					// on that result.
					iRet = fitWindow();
				}
				if (iRet > 0)
					setDrawRect(DrawRect);
			}
		}
		else if (iOper == 2 || iOper == 3)
			iRet = iOper;
		return iRet;
	}

	@Override
	public DOMData doRequest(HttpServletRequest Request, HttpServletResponse Response) throws ExceptionIS {
		DOMData Doc = null;
		// REQUEST must be present, since equalsIgnoreCase is called on it directly. MapInput and
		// Setup return at once with HTML output off; the other names fill Doc and fall through.
		String sReq = Request.getParameter("REQUEST");
		if (sReq.equalsIgnoreCase("MapInput")) {
			Doc = ((GISServlet) getServlet()).MapInputFrameXML(this, Request);
			if (Doc != null)
				Doc.setHTML(false);
			return Doc;
		}
		else if (sReq.equalsIgnoreCase("Setup")) {
			if (ISServlet.hasParameter(Request, "Comment")) {
				String sSetup = Request.getParameter("Comment");
				String sSetups[] = sSetup.split(";");
				if (sSetups.length > 1) {
					// Example: Comment "1280;800" stores 1280 × 800; a single value changes
					// nothing and a non-numeric part throws NumberFormatException.
					iDeviceWidth = Integer.parseInt(sSetups[0]);
					iDeviceHeight = Integer.parseInt(sSetups[1]);
				}
			}
			Doc = getTemplate();
			Doc.setHTML(false);
			return Doc;
		}
		else if (sReq.equalsIgnoreCase("MenuFrame")) {
			Doc = MainFormXML(Request, true);
		}
		else if (sReq.equalsIgnoreCase("MainMap")) {
			Doc = getMainMapXML(Request);
		}
		else if (sReq.equalsIgnoreCase("PrintMap")) {
			Doc = ((GISServlet) getServlet()).SightMainFrameXML(this, Request);
		}
		else if (sReq.equalsIgnoreCase("RefMap")) {
			if (aRefMap != null)
				Doc = aRefMap.getRefMapXML(this, Request);
		}
		else if (sReq.equalsIgnoreCase("MapButtonsForm")) {
			Doc = ((GISServlet) getServlet()).MapButtonsFormXML(this);
		}
		else if (sReq.compareToIgnoreCase("ErrorForm") == 0) {
			Doc = ErrorFormXML(Request);
		}
		else if (sReq.compareToIgnoreCase("MForm") == 0) {
			Doc = MFormXML(Request);
		}
		else if (sReq.compareToIgnoreCase("MapMeter") == 0) {
			if (aMapMeter == null)
				aMapMeter = new MapMeter();
			int iRet = aMapMeter.ctrlFormXML(this, Request);
			Doc = aMapMeter.getFormXML(this, iRet);
		}
		else if (sReq.compareToIgnoreCase("FindForm") == 0) {
			Doc = FindFormXML(Request);
		}
		else if (sReq.compareToIgnoreCase("OptionsForm") == 0) {
			Doc = OptionsFormXML(Request);
		}
		else if (sReq.compareToIgnoreCase("WMSViewForm") == 0) {
			Doc = WMSViewFormXML(Request);
		}
		// Unknown names or empty results go to the base class, and a pending error with still no
		// document yields the error form.
		if (Doc == null)
			Doc = super.doRequest(Request, Response);
		if (Doc == null && isError()) {
			Doc = ErrorFormXML(Request);
			Doc.setFileXSL(this, "ErrorForm");
		}
		return Doc;
	}

	public int getUserGroupID() {
		return User != null ? User.getUserGroupID() : 0;
	}

	public ArrayList<Object> getViewNames() {
		// Null without views.
		return Views != null ? Views.getKeys() : null;
	}

	public boolean gotoView(String sView) {
		// Applies a saved view at its saved scale: view width in map units over its saved pixel
		// width, applied to the current ClipRect. Example: 5000 units saved at 1000 pixels give 5
		// per pixel, so an 800 × 600 clip shows 4000 × 3000 around the view centre. Views saved
		// under 100 pixels return false with CurrentView already set; an unknown name returns true
		// with no view active.
		if (Views == null)
			return false;
		CurrentView = Views.getByName(sView);

		if (CurrentView != null) {
			Rectangle2D.Double BBox = CurrentView.getBBox();
			int iW = CurrentView.getWidth();
			int iH = CurrentView.getHeight();
			if (iW < 100 || iH < 100)
				return false;
			double dX = BBox.getCenterX();
			double dY = BBox.getCenterY();
			double dW = BBox.getWidth() / iW;// zoom
			double dH = dW * ClipRect.height;
			dW = dW * ClipRect.width;
			dX = dX - dW * 0.5;
			dY = dY - dH * 0.5;
			setDrawRect(new Rectangle2D.Double(dX, dY, dW, dH));
		}
		return true;
	}

	public ArrayList<String> getWMSNames() {
		// Names of every client except the last, skipping unnamed ones; null without clients.
		if (WMS == null)
			return null;
		ArrayList<String> Keys = new ArrayList<String>();
		for (int i = 0; i < WMS.length - 1; i++) {
			if (WMS[i].getName() != null)
				Keys.add(WMS[i].getName());
		}
		return Keys;
	}

	public boolean gotoWMS(String sName) {
		// Exact-case match over every client but the last; each match selects it, ends any view
		// and resets the window, so with duplicate names the highest index stays current.
		boolean bRet = false;
		if (WMS != null) {
			for (int i = 0; i < WMS.length - 1; i++) {
				if (WMS[i].getName() != null)
					if (WMS[i].getName().equals(sName)) {
						iCurrentWMS = i;
						CurrentView = null;
						setDrawRect();
						bRet = true;
					}
			}
		}
		return bRet;
	}

	/**
	 * Points of the measurement form in map coordinates as parsed by MFormXML; null while no
	 * measurement is open.
	 */
	public Point2D.Double[] Points = null;

	public void addCorner() {
		addCorner(Points);
	}

	/**
	 * Moves the last point into the polygon edge it lies closest to. With n+1 points the edges are
	 * P0–P1 … P(n−1)–P0, the last point belonging to none; only non-negative distances from
	 * dLengthToLine2 count, and nothing moves with fewer than four points.
	 */
	public void addCorner(Point2D[] Points) {
		int n = Points.length;
		if (n <= 0)
			return;
		--n;
		Point2D Ps = null;
		Point2D Pr = Points[n];
		int iMin = 0;
		double dMinL = 0;
		if (n >= 3) {
			for (int i = 0; i <= n; i++) {
				Point2D Pe = Points[i < n ? i : 0];
				if (Ps != null) {
					double dL = GlobalFunc.dLengthToLine2(Pr, Ps, Pe);
					if (dL >= 0) {
						if (iMin <= 0 || dL < dMinL) {
							iMin = i;
							dMinL = dL;
						}
					}
				}
				Ps = Pe;
			}
		}
		// iMin is the end index of the closest edge; the point is placed before it by shifting the
		// tail up one. Example: A, B, C, D, P with B–C closest gives iMin 2 and A, B, P, C, D;
		// when the closing edge back to P0 wins (iMin equals n) the order stays.
		if ((iMin > 0) && (iMin < n)) {
			for (int i = n; i > iMin; i--)
				Points[i] = Points[i - 1];
			Points[iMin] = Pr;
		}
	}

	/**
	 * Measurement form driven by the request's return code: 0 clears points and markers, 9 closes
	 * and returns null, 11 goes to callMForm, 12 closes the polygon and returns 3, other positive
	 * codes update the line and return 2, and negative codes clear the points.
	 */
	public DOMData MFormXML(HttpServletRequest Request) throws ExceptionIS {
		if (DrawRect == null || ClipRect == null)
			return null;
		int iRet = getReturn(Request);
		String sLength = "";
		String sDeg = "";
		String sPath = "";
		String sArea = "";
		double dMM = getMapMeter();
		int[] AXY = null;
		if (iRet != 0) {
			sLength = Request.getParameter("ID_LL");
			sPath = Request.getParameter("ID_PL");
			sDeg = Request.getParameter("ID_DEG");

			// For 11 only callMForm's result is used; no points are parsed.
			if (iRet == 11) {
				iRet = callMForm(Request);
			}
			else if (iRet == 9) {
				Points = null;
				if (isDebug(98))
					log("Close MForm");
				return null;
			}
			else if (iRet > 0) {
				// ID_IX and ID_IY hold comma-separated integer map coordinates, one pair per
				// point; getCoord turns each into pixels for AXY, stored as interleaved x, y. The
				// count is commas plus one, e.g. "10,20,30" is three points.
				String sX = Request.getParameter("ID_IX");
				String sY = Request.getParameter("ID_IY");
				int n = 0; // points count
				int i = 0;
				while ((i = sX.indexOf(",", i)) >= 0) {
					i++;
					n++;
				}
				n++;
				Points = new Point2D.Double[n];
				AXY = new int[n * 2];
				int k = 0;
				try {
					int iX = 0;
					int iY = 0;
					int a = 0;
					while (k < n) {
						int jX = sX.indexOf(",", iX);
						int X = jX >= 0 ? Integer.parseInt(sX.substring(iX, jX)) : Integer.parseInt(sX.substring(iX));
						int jY = sY.indexOf(",", iY);
						int Y = jY >= 0 ? Integer.parseInt(sY.substring(iY, jY)) : Integer.parseInt(sY.substring(iY));
						Points[k] = new Point2D.Double(X, Y);

						Point Ps = getCoord(Points[k++]);
						AXY[a++] = Ps.x;
						AXY[a++] = Ps.y;
						// The last value has no comma after it, which ends the loop.
						if (jX < 0)
							break;
						iX = jX;
						iY = jY;
						iX++;
						iY++;
					}
				}
				catch (NumberFormatException e) {
				}
				// A malformed number stops parsing, and the arrays are cut back to the k points
				// read.
				if (k < n) {
					Point2D.Double[] NewPoints = new Point2D.Double[k];
					int[] NewAXY = new int[k * 2];
					int i1 = k;
					int a = 0;
					while (--i1 >= 0) {
						NewPoints[i1] = Points[i1];
						NewAXY[a] = AXY[a];
						a++;
						NewAXY[a] = AXY[a];
						a++;
					}
					Points = NewPoints;
					AXY = NewAXY;
					n = k;
				}
				// addCorner may reorder the points, so their pixel pairs are recomputed in the new
				// order.
				if (iRet == 12) {
					addCorner();
					iRet = 3;// close

					int i1 = n;
					while (--i1 >= 0) {
						Point Ps = getCoord(Points[i1]);
						AXY[i1 * 2] = Ps.x;
						AXY[i1 * 2 + 1] = Ps.y;
					}
				}
				else iRet = 2;
				// Area in map units squared, scaled by the square of getMapMeter, which is 1.0
				// outside tile mode.
				sArea = GlobalFunc.getAreaString(GlobalFunc.getArea(Points) * dMM * dMM);
			}
			else if (iRet < 0) {
				iRet = 0;
				Points = null;
			}
		}
		else {
			Points = null;
			clearMarkers();
			iRet = 0;
		}
		DOMData Doc = getTemplate();
		Node Root = Doc.getRootNode();

		String sLoadText = getMFormLoadText();
		if (sLoadText != null)
			Doc.addChildNode(Root, "load", sLoadText);

		if (isError())
			Doc.addChildNode(Root, "error", getError());
		Doc.addChildNode(Root, "ll", sLength); // pikkus
		Doc.addChildNode(Root, "deg", sDeg); // kraad
		Doc.addChildNode(Root, "pl", sPath);

		Doc.addChildNode(Root, "s", sArea); // pindala

		Doc.addChildNode(Root, "return", iRet);
		Doc.addChildNode(Root, "xmin", DrawRect.getMinX());
		Doc.addChildNode(Root, "xmax", DrawRect.getMaxX());
		Doc.addChildNode(Root, "ymin", DrawRect.getMinY());
		Doc.addChildNode(Root, "ymax", DrawRect.getMaxY());
		Doc.addChildNode(Root, "w", ClipRect.width);
		Doc.addChildNode(Root, "h", ClipRect.height);
		Doc.addChildNode(Root, "mm", dMM);
		// AXY interleaves x and y, so offsets 0 and 1 select the x and y series.
		Doc.addChildNode(Root, "iax", AXY, 0, true);
		Doc.addChildNode(Root, "iay", AXY, 1, true);
		Doc.addChildNode(Root, "points", getCoordString(Points));
		return Doc;
	}

	public String getMFormLoadText() {
		return null;
	}

	public int addMForm(StringBuffer sForm, HttpServletRequest Request) {
		int iRet = 0;

		return iRet;
	}

	public int callMForm(HttpServletRequest Request) {
		return 1;
	}

	public Point2D.Double[] getMarkers() {
		return Markers;
	}

	/**
	 * Pixel pairs interleaved as x, y; both rectangles must exist because getMapGraphic returns
	 * null otherwise.
	 */
	public int[] getMarkersDraw() {
		if (Markers == null)
			return null;
		int[] AXY = new int[Markers.length * 2];
		MapGraphic MapGr = getMapGraphic();
		int j = 0;
		for (int i = 0; i < Markers.length; i++) {
			Point Ps = MapGr.getCoord(Markers[i]);
			AXY[j++] = Ps.x;
			AXY[j++] = Ps.y;
		}
		return AXY;
	}

	public Point[] getMarkersDrawP() {
		if (Markers == null)
			return null;
		Point[] Ps = new Point[Markers.length];
		for (int i = 0; i < Markers.length; i++) {
			Ps[i] = getCoord(Markers[i]);
		}
		return Ps;
	}

	public String getMarkersHTML() {
		StringBuffer M = new StringBuffer();
		if (Markers != null) {
			MapGraphic MapGr = getMapGraphic();
			for (int i = 0; i < Markers.length; i++) {
				Point Ps = MapGr.getCoord(Markers[i]);
				int iX = Ps.x;
				int iY = Ps.y;
				// One absolutely positioned DIV per marker, with id MarkerN, at its pixel
				// position.
				String s = "\n<DIV id=Marker" + i + " class=\"marker\" style=\"position:absolute; top:" + iY + "; left:" + iX + "; \" />";
				M.append(s);
			}
		}
		else M.append("");
		return M.toString();
	}

	/**
	 * Copies each point so later changes to the caller's array do not move the markers; null
	 * clears them.
	 */
	public void setMarkers(Point2D[] P) {
		if (P != null) {
			Markers = new Point2D.Double[P.length];
			int i = P.length;
			while (--i >= 0) {
				Markers[i] = new Point2D.Double(P[i].getX(), P[i].getY());
			}
			log(98, Markers);
		}
		else Markers = null;
	}

	public void setMarkers(Point2D.Double[] Markers) {
		setMarkers((Point2D[]) Markers);
	}

	public void setMarkers(Geom aGeom) {
		setMarkers(getMapCoord(aGeom));
	}

	public void setMarkers(Point2D P) {
		Point2D[] Markers = null;
		if (P != null) {
			Markers = new Point2D.Double[1];
			Markers[0] = new Point2D.Double(P.getX(), P.getY());
		}
		setMarkers(Markers);
	}

	public void setMarkers(ArrayList<Point2D> Ps) {
		Point2D[] Markers = null;
		if (Ps != null) {
			int n = Ps.size();
			if (n > 0) {
				Markers = new Point2D.Double[n];
				int i = n;
				while (--i >= 0) {
					// Every element must be a Point2D.Double; an empty list clears the markers.
					Markers[i] = (Point2D.Double) Ps.get(i);
				}
			}
		}
		setMarkers(Markers);
	}

	public void clearMarkers() {
		Markers = null;
		MarkersTooltips = null;
	}

	/**
	 * Resets per-session state: form flag, tool, markers and anchor, the window (only when
	 * ClipRect exists so it can be rebuilt), the clients through WMSClientSight.clear, background
	 * index 0 and DbA, around the base-class reset.
	 */
	@Override
	public void clearAll() {
		if (isDebug(98))
			log("clear All");
		bDataForm = false;
		iZoomIn = 0;
		Markers = null;
		MarkersTooltips = null;
		aAnchor = null;
		if (ClipRect != null)
			DrawRect = null;

		if (WMS == null) {
			WMS = WMSClientSight.create(((GISConfig) getConfig()).getWMSClients());
			log("WMS oli t\ufffdhi?!");
		}
		else WMSClientSight.clear(WMS);
		iCurrentWMS = 0;
		super.clearAll();
		// After the base reset, a visible sight shows its last client when that is a foreground
		// layer.
		if (isVisible()) {
			int n = WMS.length - 1;
			if (WMS[n].isFG())
				WMS[n].setVisible(true);
		}

		if (DbA != null) {
			DbA.close();
			DbA = null;
		}
		// With bMain false, getMainMapXML runs clearAll on each sized request until MainFormXML
		// sets it again.
		bMain = false;

	}

	public int OnDragged(int iNr, int iX, int iY) {
		return -1;
	}

	// OTHER FORMS
	public DOMData FindFormXML(HttpServletRequest Request) throws ExceptionIS {
		// Return 9 closes (null); 2 goes to the view named by ID_VIEW and gives 1 or −1; with
		// views any other code becomes 0, without views the code is echoed.
		String sView = null;
		int iRet = getReturn(Request);
		if (iRet == 9)
			return null; // close form
		if (Views != null) {
			if (iRet == 2) {// view
				sView = Request.getParameter("ID_VIEW");
				iRet = gotoView(sView) ? 1 : -1;
			}
			else iRet = 0;
		}

		DOMData Doc = getTemplate();
		Node Root = Doc.getRootNode();
		Doc.addChildNode(Root, "return", iRet);
		addError(Doc);
		return Doc;
	}

	public String WMSViewForm(HttpServletRequest Request) {
		return Views.Form(Request, this);
	}

	public DOMData WMSViewFormXML(HttpServletRequest Request) throws ExceptionIS {
		return Views.FormXML(Request, this);
	}

	@Override
	public boolean hasUserRights(Class C, int iRet) {
		return true;
	}

	/**
	 * Returns an iW × iH raster, RGB for JPG and ARGB otherwise, reusing the cached one when size
	 * and type match. A reused raster is cleared to transparent only when bTransparent is set and
	 * keeps its previous content otherwise; a loaded background image (loadMap) is painted over
	 * it.
	 */
	public BufferedImage getImage(int iW, int iH, boolean bJPG, boolean bTransparent) {
		Graphics2D Gr = null;
		if (Image != null && iW == iImageW && iH == iImageH && bJPG == (Image.getType() == BufferedImage.TYPE_INT_RGB)) {
			try {
				Gr = Image.createGraphics();
				if (bTransparent) {
					// Src replaces pixels, so alpha 0 clears them; the default composite would
					// blend and leave the old content.
					Gr.setComposite(AlphaComposite.Src);
					Gr.setPaint(new Color(255, 255, 255, 0));
					Gr.fillRect(0, 0, iW, iH);
					Gr.setPaintMode();
				}
			}
			catch (Exception E) {
				// A failure while reusing drops the cache so a new raster is made below.
				Log.info(E);
				Image = null;
			}
		}
		else Image = null;
		if (Image == null) {
			Image = new BufferedImage(iW, iH, (bJPG ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB));
			iImageW = iW;
			iImageH = iH;
		}
		if (loadMap != null) {
			if (Gr == null)
				Gr = (Graphics2D) Image.getGraphics();
			Gr.drawRenderedImage(loadMap, null);
		}

		return Image;
	}

	public BufferedImage getImage(boolean bJPG) {
		if (ClipRect == null)
			return null;
		return getImage(ClipRect.width, ClipRect.height, bJPG, true);
	}

	/**
	 * Falls back to a Database built from the parent's description; an MException there leaves Db
	 * null.
	 */
	@Override
	public Database getDatabase() {
		if (Db == null) {
			Db = super.getDatabase();
			try {
				if (Db == null && ParentSight != null)
					if (ParentSight.getDatabaseDesc() != null)
						Db = new Database(ParentSight.getDatabaseDesc(), this);
			}
			catch (MException e) {
			}
		}
		return Db;
	}

	public int getPopup() {
		return iPopup;
	}

	public void setPopup(int popup) {
		iPopup = popup;
	}

	/**
	 * Pixels per map unit, getMapQ being the inverse. Example: clip width 1000 and window width
	 * 4000 give 0.25 here and 4 from getMapQ; both give 0 without rectangles.
	 */
	public double getCoordQ() {
		if (DrawRect != null && ClipRect != null) {
			int iW = ClipRect.width;
			return iW / DrawRect.width;
		}
		return 0.0;
	}

	public double getMapQ() {
		return (DrawRect != null && ClipRect != null ? DrawRect.width / ClipRect.width : 0);
	}

	/**
	 * Map x to pixel column; values beyond int range come back as Integer.MIN_VALUE. Example:
	 * window x 1000 at 0.25 pixels per unit puts x 1400 at column 100.
	 */
	public int _getCoordX(double dX) {
		double dQ = getCoordQ();
		long iX = Math.round((dX - DrawRect.x) * dQ);
		return iX >= Integer.MIN_VALUE && iX <= Integer.MAX_VALUE ? (int) iX : Integer.MIN_VALUE;
	}

	/**
	 * Map y to pixel row counted down from the window top, so y equal to the top gives row 0.
	 */
	public int _getCoordY(double dY) {
		double dQ = getCoordQ();
		long iY = Math.round((DrawRect.y + DrawRect.height - dY) * dQ);
		return iY >= Integer.MIN_VALUE && iY <= Integer.MAX_VALUE ? (int) iY : Integer.MIN_VALUE;
	}

	public Point2D getCoord(Point2D aP0, int iFromProjection, int iToProjection) {
		return Projection.getCoord(aP0, iFromProjection, iToProjection, null);
	}

	public Point2D getCoord(Point2D aP0, int iToProjection) {
		return Projection.getCoord(aP0, getProjection(), iToProjection);
	}

	public Point2D getCoord(Point aP0, int iToProjection) {
		return Projection.getCoord(getCoord(aP0), getProjection(), iToProjection);
	}

	/**
	 * Created on first use from Db and kept until close or clearAll; null when Db is missing or
	 * creation fails.
	 */
	public DbAccess getDbAccess() {
		if (Db != null && DbA == null)
			try {
				DbA = new DbAccess(Db);
			}
			catch (MException E) {
				DbA = null;
			}
		return DbA;
	}

	public Point2D[] getCoord(Point2D[] aP0, int iFromProjection, int iToProjection) {
		return Projection.getCoords(aP0, iFromProjection, iToProjection);
	}

	public boolean hasMarkers() {
		return Markers != null ? true : false;
	}

	public int fitWindow() {
		setDrawRect();
		return 1;
	}

	public int getPrintMargin() {
		return 0;
	}

	/**
	 * True once the main form has been built; getMainMapXML resets the session with clearAll while
	 * it is false.
	 */
	private boolean bMain = false;

	public boolean hasMain() {
		return bMain;
	}

	public void setMain(boolean bMain) {
		this.bMain = bMain;
	}

	@Override
	public DOMData MainFormXML(HttpServletRequest Request, boolean bEdit) throws ExceptionIS {

		// First entry without a return code applies the map parameters, resets the tool and takes
		// an optional debug level and language. Return code 9 starts a logout thread and returns
		// null.
		if (!hasReturn(Request)) {
			setMap(Request);
			iZoomIn = 0;

			if (ISServlet.hasParameter(Request, "debug")) {
				setDebug(ISServlet.getParameterInt(Request, "debug"));
			}
			if (ISServlet.hasParameter(Request, "lang")) {
				setLang(ISServlet.getParameterString(Request, "lang"));
				if (isDebug(6))
					log("new lang=" + ISServlet.getParameterString(Request, "lang"));
			}
		}
		else {
			int iRet = getReturn(Request);
			if (iRet == 9) {
				if (isDebug(98))
					log("Close Main Form");
				Logout = new Logout(getServlet(), Request.getSession());
				Logout.start();
				return null;
			}
		}
		DOMData Doc = super.MainFormXML(Request, bEdit);
		Node Root = Doc.getRootNode();
		String sDataFrame = Request.getParameter("DataFrame");
		if (sDataFrame != null && sDataFrame.length() > 0) {
			Doc.addChildNode(Root, "data_frame", sDataFrame);
		}

		bMain = true;
		return Doc;
	}

	public DOMData MapCtrlXML(HttpServletRequest Request, boolean bEdit) throws ExceptionIS {
		DOMData Doc = getTemplate();
		Node Root = Doc.getRootNode();
		Doc.addChildNode(Root, "edit", bEdit);

		if (ClipRect != null) {
			Doc.addChildNode(Root, "width", ClipRect.getWidth());
			Doc.addChildNode(Root, "height", ClipRect.getHeight());
		}
		Doc.addChildNode(Root, "ie", isIE());
		return Doc;
	}

	/**
	 * Requests the servlet's map URL with sRequest appended after "&"; the response is only
	 * logged, and without a map URL an error is logged instead.
	 */
	public static void sendMessage(String sRequest) {
		if (GISServlet.getMapURL() != null) {
			if (Log.isDebug(98))
				Log.info("request servlet:" + GISServlet.getMapURL() + "&" + sRequest);
			String sResponse = MessageToServlet.getHttpRequest(GISServlet.getMapURL() + "&" + sRequest, null);
			if (Log.isDebug(99))
				Log.info("response servlet: " + sResponse);
		}
		else Log.error("Puudub MapURL ja p\ufffdringut: " + sRequest + " ei saa teha");
	}

	public final boolean isVisible(Point2D.Double P) {
		if (DrawRect != null && P != null) {
			if (DrawRect.contains(P))
				return true;
		}
		return false;
	}

	public final boolean isVisible(Point2D P) {
		if (DrawRect != null && P != null) {
			if (DrawRect.contains(P))
				return true;
		}
		return false;
	}

	public final boolean isVisible(Geom aGeom) {
		if (aGeom != null) {
			// Points are converted to the current projection first; other geometries are tested by
			// their draw rectangle as given.
			if (aGeom.isPoint())
				return isVisible(((GeomPoint) aGeom).getCoord(getProjection()));

			return isVisible(aGeom.getDrawRect());
		}
		return false;
	}

	public final boolean isVisible(Rectangle2D BBox) {
		// False in tile mode; otherwise the whole box must lie inside the window.
		if (!isGoogle()) {
			if (BBox != null && DrawRect != null) {
				if (DrawRect.contains(BBox))
					return true;

			}
		}
		return false;
	}

	public boolean isLayerVisible(String sName) {
		return WMSClientSight.isLayerVisible(WMS, sName);
	}

	/**
	 * Rounds to m² below 10000 m², to hectares below 100 ha, else to km². Example: 2 500 000 m²
	 * gives 250 ha, which is at least 100, so 2.5 rounds to 3 km².
	 */
	public String getAreaString(double dArea) {
		long lArea = Math.round(dArea);
		if (lArea >= 10000) {
			lArea = Math.round(dArea / 10000);
			if (lArea >= 100) {
				lArea = Math.round(dArea / 1000000);
				return "" + lArea + " km\u00b2";
			}
			return "" + lArea + " ha";
		}
		else {
			return "" + lArea + " m\u00b2";
		}
	}

	public String getCoordString(Point2D P) {
		// One decimal per axis, or "-" for null.
		return P != null ? GlobalFunc.DoubleToString(P.getX(), 1) + " " + GlobalFunc.DoubleToString(P.getY(), 1) : "-";
	}

	public String[] getCoordString(Point2D[] Ps) {
		String[] s = null;
		if (Ps != null) {
			int n = Ps.length;
			if (n > 0) {
				s = new String[n];
				int i = n;
				while (--i >= 0) {
					s[i] = getCoordString(Ps[i]);
				}
			}
		}
		return s;
	}

	public String[] getCoordString(ArrayList<Point2D> Ps) {
		String[] s = null;
		if (Ps != null) {
			int n = Ps.size();
			if (n > 0) {
				s = new String[n];
				int i = n;
				while (--i >= 0) {
					s[i] = getCoordString((Point2D.Double) Ps.get(i));
				}
			}
		}
		return s;
	}

	public int getZoom() {
		return iZoomIn % 10;
	}

	public int getZoomIn() {
		return iZoomIn;
	}

	public void setZoomIn(int zoomIn) {
		iZoomIn = zoomIn;
	}

	public void setBGRedraw() {
		// Only the current background client.
		WMS[iCurrentWMS].setRedraw(true);
	}

	public void setBGRedraw(boolean bRedraw) { // reset
		WMS[iCurrentWMS].setRedraw(bRedraw);
	}

	public boolean isBGRedraw() {
		if (WMS != null && WMS[iCurrentWMS].isRedraw())
			return true;
		return false;
	}

	public void setFGRedraw() {
		// Every foreground client.
		int i = WMS.length;
		while (--i >= 0)
			if (WMS[i].isFG())
				WMS[i].setRedraw(true);
	}

	public void setOurRedraw() {
		WMS[WMS.length - 1].setRedraw(true);
	}

	public WMSClientSight getOurWMS() {
		return WMS[WMS.length - 1];
	}

	public boolean isFGRedraw() {
		int i = WMS.length;
		while (--i >= 0)
			if (WMS[i].isFG() && WMS[i].isRedraw())
				return true;
		return false;
	}

	public void setRedraw(boolean bRedraw) {
		// All clients, background and foreground.
		int i = WMS.length;
		while (--i >= 0)
			WMS[i].setRedraw(bRedraw);
	}

	public Rectangle getClipRect() {
		return ClipRect;
	}

	// GIS
	public boolean setCurrentWMS(int iNewWMS) {
		// Switches background while keeping the viewed area; without a window only the index
		// changes, and an invalid index returns false.
		if (WMS != null && iNewWMS >= 0 && WMS.length > iNewWMS) {
			if (DrawRect == null) {
				iCurrentWMS = iNewWMS;
				return true;
			}
			Rectangle2D.Double OldDrawRect = DrawRect;
			WMSClientSight aOldMap = getWMSClient(iCurrentWMS);
			int iOldProjection = aOldMap.getProjection();

			WMSClientSight aNewMap = getWMSClient(iNewWMS);
			int iProjection = aNewMap.getProjection();
			// Across projections the lower-left corner and the corner one window size away are
			// converted; with ClipRect the size is the clip's pixel size measured by
			// getLength(int), else the old window size.
			if (iOldProjection != iProjection) {
				double dW, dH;
				if (ClipRect != null) {
					dW = getLength(ClipRect.width);
					dH = getLength(ClipRect.height);
				}
				else {
					dW = OldDrawRect.getWidth();
					dH = OldDrawRect.getHeight();
				}
				// transform the old view corners to the new projection
				Point2D aP0 = new Point2D.Double(OldDrawRect.getX(), OldDrawRect.getY());
				Point2D aP00 = getCoord(aP0, iOldProjection, iProjection);
				aP0 = new Point2D.Double(OldDrawRect.getX() + dW, OldDrawRect.getY() + dH);
				Point2D aP11 = getCoord(aP0, iOldProjection, iProjection);
				OldDrawRect = new Rectangle2D.Double(aP00.getX(), aP00.getY(), aP11.getX() - aP00.getX(), aP11.getY() - aP00.getY());
			}
			iCurrentWMS = iNewWMS;
			// With ClipRect the old window is dropped before setDrawRect refits the converted area
			// to the new client's scales and extent.
			if (ClipRect != null)
				DrawRect = null;
			setDrawRect(OldDrawRect);

			// Tile backgrounds snap the window to a tile level.
			if (aNewMap.isGoogleMap()) {
				setGoogleZoom();
			}

			return true;
		}
		return false;

	}

	public int moveWindow(int iX, int iY, int iW, int iH) {// mouse event
		// Tool 3 treats the values as a dragged box; otherwise iW and iH are the drag offset for
		// moveWindow(int, int).
		if (getZoom() == 3)
			return setWindow(iX, iY, iW, iH);
		else return moveWindow(iW, iH);
	}

	public Anchor getAnchor() {
		return aAnchor;
	}

	public void setAnchor(Anchor anchor) {
		aAnchor = anchor;
	}

	public boolean setMarkers(String sMarkers) {
		return false;
	}

	public DOMDataKML getTemplateKML() throws ExceptionIS {
		return new DOMDataKML(ISServlet.getRealPath("WEB-INF/Temp.kml"));
	}

	public DOMDataKML getKML(Document DocSVG) {
		return null;
	}

	public boolean isDataForm() {
		return bDataForm;
	}

	public void setDataForm(boolean dataForm) {
		bDataForm = dataForm;
	}

	@Override
	public void closeForm() {
		super.closeForm();
		clearMarkers();
		bDataForm = false;
	}

	public boolean gotoPoint2(Point2D aPoint) {
		// Keeps the current window size centred on the point and goes through gotoGeom; false
		// without a point or rectangles.
		boolean bRet = false;
		if (aPoint != null && ClipRect != null && DrawRect != null) {
			double dW = DrawRect.getWidth();
			double dH = DrawRect.getHeight();
			double dXmin = aPoint.getX() - dW * 0.5;
			double dYmin = aPoint.getY() - dH * 0.5;
			bRet = gotoDrawRect2(new Rectangle2D.Double(dXmin, dYmin, dW, dH));
		}
		return bRet;
	}

	/**
	 * Fewer than two points give null. An else-if suffices for the maximum because both bounds
	 * start at the first point, so a point below the minimum cannot also exceed the maximum.
	 */
	public Rectangle2D getBBox(Point2D[] Ps) { // bounding box of the points
		if (Ps == null)
			return null;
		int n = Ps.length;
		if (n <= 1)
			return null;
		double dXmin = 0;
		double dXmax = 0;
		double dYmin = 0;
		double dYmax = 0;
		for (int i = 0; i < n; i++) {
			if (i == 0) {
				dXmin = dXmax = Ps[i].getX();
				dYmin = dYmax = Ps[i].getY();
			}
			else {
				if (Ps[i].getX() < dXmin)
					dXmin = Ps[i].getX();
				else if (Ps[i].getX() > dXmax) dXmax = Ps[i].getX();
				if (Ps[i].getY() < dYmin)
					dYmin = Ps[i].getY();
				else if (Ps[i].getY() > dYmax) dYmax = Ps[i].getY();
			}
		}
		return new Rectangle2D.Double(dXmin, dYmin, dXmax - dXmin, dYmax - dYmin);
	}

	/**
	 * Same result as getBBox(Point2D[]) for a list whose elements must be Point2D.Double.
	 */
	public Rectangle2D.Double getBBoxXXX(ArrayList<Point2D> Ps) { // bounding box of the points
		if (Ps == null)
			return null;
		int n = Ps.size();
		if (n <= 1)
			return null;
		double dXmin = 0;
		double dXmax = 0;
		double dYmin = 0;
		double dYmax = 0;
		for (int i = 0; i < n; i++) {
			Point2D.Double P = (Point2D.Double) Ps.get(i);
			if (i == 0) {
				dXmin = dXmax = P.x;
				dYmin = dYmax = P.y;
			}
			else {
				if (P.x < dXmin)
					dXmin = ((Point2D.Double) Ps.get(i)).x;
				else if (P.x > dXmax) dXmax = P.x;
				if (P.y < dYmin)
					dYmin = P.y;
				else if (P.y > dYmax) dYmax = P.y;
			}
		}
		return new Rectangle2D.Double(dXmin, dYmin, dXmax - dXmin, dYmax - dYmin);
	}

	/**
	 * Elements may be Point2D or GeomPoint, anything else counting as (0, 0); unlike the array
	 * form, fewer than two elements give null even when aBBox is given.
	 */
	public Rectangle2D getBBox(Rectangle2D aBBox, ArrayList<?> aGs) { // bounding box of the points,
																		// extending aBBox if given
		if (aGs == null)
			return null;
		int n = aGs.size();
		if (n <= 1)
			return null;
		double dXmin = 0;
		double dXmax = 0;
		double dYmin = 0;
		double dYmax = 0;
		if (aBBox != null) {
			dXmin = aBBox.getMinX();
			dXmax = aBBox.getMaxX();
			dYmin = aBBox.getMinY();
			dYmax = aBBox.getMaxY();
		}

		for (int i = 0; i < n; i++) {
			Object aG = aGs.get(i);
			double dX = 0, dY = 0;
			if (aG instanceof Point2D) {
				dX = ((Point2D) aG).getX();
				dY = ((Point2D) aG).getY();
			}
			else if (aG instanceof GeomPoint) {
				dX = ((GeomPoint) aG).getX();
				dY = ((GeomPoint) aG).getY();
			}
			if (i == 0 && aBBox == null) {
				dXmin = dXmax = dX;
				dYmin = dYmax = dY;
			}
			else {
				if (dX < dXmin)
					dXmin = dX;
				else if (dX > dXmax) dXmax = dX;
				if (dY < dYmin)
					dYmin = dY;
				else if (dY > dYmax) dYmax = dY;
			}
		}
		return new Rectangle2D.Double(dXmin, dYmin, dXmax - dXmin, dYmax - dYmin);
	}

	public Rectangle2D getBBox(Rectangle2D aBBox, Point2D[] Ps) { // bounding box of the points,
																	// extending aBBox if given
		if (Ps == null)
			return aBBox;
		// A single point still extends a given aBBox; without a box two points are needed.
		int n = Ps.length;
		if (n < 2 && aBBox == null)
			return null;
		double dXmin = 0;
		double dXmax = 0;
		double dYmin = 0;
		double dYmax = 0;
		if (aBBox != null) {
			dXmin = aBBox.getMinX();
			dXmax = aBBox.getMaxX();
			dYmin = aBBox.getMinY();
			dYmax = aBBox.getMaxY();
		}
		for (int i = 0; i < n; i++) {
			if (i == 0 && aBBox == null) {
				dXmin = dXmax = Ps[i].getX();
				dYmin = dYmax = Ps[i].getY();
			}
			else {
				if (Ps[i].getX() < dXmin)
					dXmin = Ps[i].getX();
				else if (Ps[i].getX() > dXmax) dXmax = Ps[i].getX();
				if (Ps[i].getY() < dYmin)
					dYmin = Ps[i].getY();
				else if (Ps[i].getY() > dYmax) dYmax = Ps[i].getY();
			}
		}
		return new Rectangle2D.Double(dXmin, dYmin, dXmax - dXmin, dYmax - dYmin);
	}

	public boolean gotoPoints(Point2D[] Ps) {
		// A single point yields a null box, and gotoDrawRect(null) returns false.
		return gotoDrawRect(getBBox(Ps));
	}

	public boolean gotoPoints(ArrayList<Point2D> Ps) {
		return gotoDrawRect(getBBox(null, Ps));
	}

	public int moveBBox(Point2D Pmin, Point2D Pmax) {
		return moveBBox(new Rectangle2D.Double(Pmin.getX(), Pmin.getY(), Pmax.getX() - Pmin.getX(), Pmax.getY() - Pmin.getY()));
	}

	/**
	 * Zoomed to the look size or closer: a box inside the window only flags the last client (2), a
	 * smaller box is centred at the current size (1), a larger one goes through gotoBBox (1).
	 * Zoomed out further, gotoBBox rescales (1); null gives 0.
	 */
	public int moveBBox(Rectangle2D aBBox) {
		int iRet = 0;
		if (aBBox != null) {
			if (isVisibleLookSize()) {
				if (DrawRect.contains(aBBox)) {
					setOurRedraw();
					iRet = 2;
				}
				else if (aBBox.getWidth() < DrawRect.width && aBBox.getHeight() < DrawRect.height) {
					aBBox = new Rectangle2D.Double(aBBox.getCenterX() - DrawRect.width * 0.5, aBBox.getCenterY() - DrawRect.height * 0.5,
							DrawRect.width, DrawRect.height);
					setDrawRect(aBBox);
					iRet = 1;
				}
				else {
					gotoBBox(aBBox);
					iRet = 1;
				}
			}
			else {
				gotoBBox(aBBox);
				iRet = 1;
			}
		}
		return iRet;
	}

	public int movePoint(Point2D aPoint) {
		return movePoint(aPoint, 0);
	}

	/**
	 * Keeps the map still and flags the last client (2) when the point lies in the central half of
	 * the visible area, else recentres at the same size (1); zoomed out beyond the look size,
	 * gotoPoint rescales (1). iScrollTop hidden pixels shrink the visible height unless fewer than
	 * 100 would remain.
	 */
	public int movePoint(Point2D aPoint, int iScrollTop) {
		int iRet = 0;
		if (aPoint != null) {
			if (isVisibleLookSize()) {
				// a point in the central half of the view does not move the map
				double dX = DrawRect.getMinX();
				double dY = DrawRect.getMinY();
				double dH = ClipRect.height - iScrollTop < 100 ? DrawRect.height : DrawRect.height - iScrollTop * getMapQ();

				// Example: window 0..4000 × 0..2000 without scrolling has central half 1000..3000
				// × 500..1500, so (1500, 900) returns 2.
				Rectangle2D aBBox = new Rectangle2D.Double(dX + DrawRect.width * 0.25, dY + dH * 0.25, DrawRect.width * 0.5, dH * 0.5);
				if (aBBox.contains(aPoint)) {
					setOurRedraw();
					iRet = 2;
				}
				else {
					aBBox = new Rectangle2D.Double(aPoint.getX() - DrawRect.width * 0.5, aPoint.getY() - dH * 0.5, DrawRect.width, DrawRect.height);
					setDrawRect(aBBox);
					iRet = 1;
				}
			}
			else { // go to with zoom change
				gotoPoint(aPoint);
				iRet = 1;
			}
		}

		return iRet;
	}

	public boolean gotoBBox(Point2D Pmin, Point2D Pmax) {
		return gotoDrawRect2(new Rectangle2D.Double(Pmin.getX(), Pmin.getY(), Pmax.getX() - Pmin.getX(), Pmax.getY() - Pmin.getY()));
	}

	public boolean gotoBBox(double dXmin, double dYmin, double dXmax, double dYmax) {
		return gotoDrawRect2(new Rectangle2D.Double(dXmin, dYmin, dXmax - dXmin, dYmax - dYmin));
	}

	/**
	 * Four times the clip width, used as a width in map units; 4000 without ClipRect.
	 */
	public int getLookSize() {
		return ClipRect != null ? (int) ClipRect.getWidth() * 4 : 4000;
	}

	public double getLookSize(double dQ) {
		if (ClipRect != null) {
			// Raises dQ to the look-size scale; clip width 1000 gives 4000 / 1000, so anything
			// below 4 becomes 4.
			double dLookQ = getLookSize() / ClipRect.getWidth();
			if (dQ < dLookQ)
				dQ = dLookQ;
		}
		return dQ;
	}

	public boolean isLookSize() {
		if (DrawRect != null && isLookSize(DrawRect.width, DrawRect.height))
			return true;
		return false;
	}

	/**
	 * True for widths from d up to but not including 1.5 d; dH is not used.
	 */
	public boolean isLookSize(double dW, double dH) {
		double d = getLookSize();
		if (dW >= d && dW < d * 1.5)
			return true;
		return false;
	}

	/**
	 * True when zoomed to the look size or closer.
	 */
	public boolean isVisibleLookSize() {
		double d = getLookSize();
		if (DrawRect != null && DrawRect.width <= d) {
			return true;
		}
		return false;
	}

	@Override
	public void createUserStat(HttpServletRequest aRequest) {
		if (isUserStat())
			setUserStat(new GISUserStat(this, aRequest));
	}

	/**
	 * Offsets read by loadImage for the background image that getImage paints.
	 */
	int iLoadMapL = 0;
	int iLoadMapT = 0;
	BufferedImage loadMap = null;

	/**
	 * Offsets come from the URL's left and top attributes, 0 when absent; a non-numeric one throws
	 * before the image is read. Read failures are logged and leave loadMap null.
	 */
	public void loadImage(String sURL) {
		String s = GISServlet.getURLAttr(sURL, "left");
		iLoadMapL = s != null ? Integer.parseInt(s) : 0;
		s = GISServlet.getURLAttr(sURL, "top");
		iLoadMapT = s != null ? Integer.parseInt(s) : 0;
		try {
			loadMap = ImageIO.read(new URL(sURL));
		}
		catch (Exception E) {
			log(E.getMessage());
			loadMap = null;
			return;
		}
	}

	public String[] getMarkersTooltips() {
		return MarkersTooltips;
	}

	public String getMarkerTooltip(int iTooltip) {
		return MarkersTooltips != null && iTooltip >= 0 && iTooltip < MarkersTooltips.length ? MarkersTooltips[iTooltip] : null;
	}

	public void setMarkersTooltips(String[] markersTooltips) {
		MarkersTooltips = markersTooltips;
	}

	public boolean isGoogle() {
		// Tile mode follows the current background client.
		return getWMSClient().isGoogleMap();
	}

	public boolean setGoogle() {
		int iWMS = WMS.length;
		// Searches from the last client, so the highest-index tile client becomes current.
		while (--iWMS >= 0)
			if (WMS[iWMS].isGoogleMap()) {
				iCurrentWMS = iWMS;
				setBGRedraw();
				return true;
			}
		return false;
	}

	/**
	 * Map point to pixel; null for a null point.
	 */
	public Point getCoord(Point2D P) {
		Point aP = null;
		if (P != null) {
			long iX = _getCoordX(P.getX());
			long iY = _getCoordY(P.getY());
			if (iX >= Integer.MIN_VALUE && iX <= Integer.MAX_VALUE && iY >= Integer.MIN_VALUE && iY <= Integer.MAX_VALUE)
				aP = new Point((int) iX, (int) iY);
		}
		return aP;
	}

	public Point[] getCoords(Point2D[] aPs) {
		if (aPs == null || aPs.length == 0)
			return null;
		Point[] aSPs = new Point[aPs.length];
		int i = aPs.length;
		while (--i >= 0)
			aSPs[i] = getCoord(aPs[i]);
		return aSPs;
	}

	public GeomPoint getGeom(Point P) {
		return new GeomPoint(getProjection(), getCoord(P));
	}

	public GeomPoint getGeom(Point2D P) {
		return new GeomPoint(getProjection(), P);
	}

	/**
	 * Pixel to map point, the inverse of getCoord(Point2D). Example: window (1000, 2000, 4000 ×
	 * 2000) and clip 1000 × 500 turn pixel (250, 125) into (2000, 3500).
	 */
	public Point2D getCoord(Point P) {
		Point2D.Double aP = null;
		if (P != null) {
			double dX = DrawRect.x + DrawRect.width * P.x / ClipRect.width;
			double dY = DrawRect.y + DrawRect.height * (1.0 - P.y / (double) ClipRect.height);
			aP = new Point2D.Double(dX, dY);
		}
		return aP;
	}

	public Point2D getCoord(int iX, int iY) {
		return getCoord(new Point(iX, iY));
	}

	public int getGoogleLookSize() {
		return 14;
	}

	public int getGoogleLookSize(int iGoogleZoom) {
		// Clamps to 8..getGoogleLookSize().
		if (iGoogleZoom > getGoogleLookSize())
			iGoogleZoom = getGoogleLookSize();
		else if (iGoogleZoom < 8)
			iGoogleZoom = 8;
		return iGoogleZoom;
	}

	public boolean isLonLat(Point2D aCenter) {
		// A y below 90 marks the point as lon/lat.
		if (aCenter.getY() < 90)
			return true;
		return false;
	}

	public Point2D getCoordLEst(Point2D aPoint) {
		// Lon/lat points are converted to code 3300; others are returned unchanged.
		return isLonLat(aPoint) ? getCoord(aPoint, Projection.CS_LL, 3300) : aPoint;
	}

	public Point2D getCoordLEst(Point P) {
		return getCoordLEst(getCoord(P));
	}

	// OPTIONSFORM
	public DOMData OptionsFormXML(HttpServletRequest Request) throws ExceptionIS {
		// Return 1 applies the form to the current background with index 0 and to each foreground
		// client with its own index; 2 switches background from ID_BG_MAP; 3 clears every client
		// and the markers and returns 5; anything else returns 0.
		int iRet = getReturn(Request);
		int iMapBG = getCurrentWMSIndex();
		WMSClientSight Map = getWMSClient(iMapBG);
		if (iRet == 1) {
			Map.ctrlFormXML(this, Request, 0);
			for (int iWMS = 0; iWMS < WMS.length; iWMS++) {
				WMSClientSight aWMS = WMS[iWMS];
				if (aWMS != null && aWMS.isFG()) {
					aWMS.ctrlFormXML(this, Request, iWMS);
				}
			}
		}
		else if (iRet == 2) {
			WMSClientSight OldMap = Map;
			int iBG = ISServlet.getParameterInt(Request, "ID_BG_MAP");
			if (iBG != iMapBG) {
				setCurrentWMS(iBG);
				Map = getWMSClient(iBG);
				int iWidth = ClipRect.width;
				int iHeight = ClipRect.height;
				setBGRedraw();
				// 1 when neither old nor new background is a tile map or tiles at this size, else
				// 99 for a full reload; needs ClipRect.
				iRet = (!OldMap.isGoogleMap() && !Map.isGoogleMap() && !OldMap.isTiling(iWidth, iHeight) && !Map.isTiling(iWidth, iHeight)) ?
						1 : 99;
			}
		}
		else if (iRet == 3) {
			if (WMS != null) {
				for (int iWMS = 0; iWMS < WMS.length; iWMS++) {
					WMSClientSight aWMS = WMS[iWMS];
					if (aWMS != null) {
						aWMS.clear();
					}
				}
			}
			setRedraw(true);
			clearMarkers();
			iRet = 5;
		}
		else
			iRet = 0;
		DOMData Doc = getTemplate();
		Node Root = Doc.getRootNode();
		if (WMS != null) {
			// bg_map lists the background options with the current index selected, then the
			// current background's own form when it is a background client.
			Node aBG = Doc.createChildNode(Root, "bg_map");
			Doc.addChildNode(aBG, getWMSClientsBG(), Integer.toString(getCurrentWMSIndex()), false, false);
			WMSClientSight aWMS = getCurrentWMS();
			if (aWMS != null && aWMS.isBG()) {
				aWMS.addFormXML(this, Doc, aBG, Request);
			}
			// Foreground forms for every client but the last, each tagged with its index as nr.
			for (int iWMS = 0; iWMS < WMS.length - 1; iWMS++) {
				aWMS = WMS[iWMS];
				if (aWMS != null && aWMS.isFG()) {
					Node aFG = aWMS.addFormXML(this, Doc, Root, Request);
					Doc.addChildNode(aFG, "nr", iWMS);
				}
			}
		}
		Doc.addChildNode(Root, "live", getLive());
		Doc.addChildNode(Root, "return", iRet);
		addError(Doc);
		return Doc;
	}

	public int getLive() {
		WMSClientSight aFG = getCurrentWMS();
		if (aFG != null)
			return aFG.getLive();
		return 0;
	}

	/**
	 * Tile level, kept within 0..17 by setGoogleZoom(int); incGoogleZoom and decGoogleZoom change
	 * the field first and then clamp.
	 */
	private int iGoogleZoom = 0;

	public int getGoogleZoom() {
		return iGoogleZoom;
	}

	public void incGoogleZoom() {
		setGoogleZoom(++iGoogleZoom);
	}

	public void decGoogleZoom() {
		setGoogleZoom(--iGoogleZoom);
	}

	public boolean setGoogleZoom(int iGoogleZoom) {
		if (iGoogleZoom > 17)
			iGoogleZoom = 17;
		else if (iGoogleZoom < 0) iGoogleZoom = 0;
		this.iGoogleZoom = iGoogleZoom;
		return true;
	}

	public boolean setGoogleZoom() {
		// Derives the level from the current scale and refits the window to it around the same
		// centre.
		double dX = DrawRect.getCenterX();
		double dY = DrawRect.getCenterY();
		int iW = ClipRect.width;
		setGoogleZoom(DrawRect.getWidth(), iW);
		return fitGoogleZoom(dX, dY);
	}

	public boolean fitGoogleZoom(double dX, double dY) {
		// Window of exactly the current level's scale times the clip size, centred on (dX, dY).
		int iH = ClipRect.height;
		int iW = ClipRect.width;
		double dQ = getGoogleZoomQ();
		double dW = dQ * iW;
		double dH = dQ * iH;
		DrawRect = new Rectangle2D.Double(dX - dW / 2.0, dY - dH / 2.0, dW, dH);
		return true;
	}

	public boolean setGoogleZoom(double dW, int iW) {
		setGoogleZoom(dW / iW);
		return true;
	}

	public boolean setGoogleZoom(double dQ) {
		// The level is floor(log2(K / (256 q))), since round(x − 0.5) equals floor(x), with K the
		// constant getGoogleZoomQ also uses; the chosen level's scale is never finer than q, so
		// snapping does not shrink the window before the 0..17 clamp.
		double dZoom = 4.007501668557849E07 / (dQ * 256.0);
		return setGoogleZoom((int) Math.round(Math.log(dZoom) / Math.log(2.0) - 0.5));
	}

	public double getGoogleZoomQ() {
		// Map units per pixel at the current level; each level halves it.
		return 4.007501668557849E07 / (Math.pow(2.0, getGoogleZoom()) * 256.0);
	}

	public Point2D getGoogleCenter() {
		// Window centre converted from CS_GM to CS_LL.
		return Projection.getCoord(new Point2D.Double(DrawRect.getCenterX(), DrawRect.getCenterY()), Projection.CS_GM, Projection.CS_LL);
	}

	public boolean setGoogleCenter(Point2D aPC, int iZoom) {
		// Only the sign of iZoom matters: positive halves the window, negative doubles it, zero
		// keeps it; the result is snapped to a level and every client flagged for redraw.
		double dW = DrawRect.getWidth();
		double dH = DrawRect.getHeight();
		if (iZoom > 0) {
			dW = dW / 2.0;
			dH = dH / 2.0;
		}
		else if (iZoom < 0) {
			dW = dW * 2.0;
			dH = dH * 2.0;
		}

		DrawRect = new Rectangle2D.Double(aPC.getX() - dW / 2.0, aPC.getY() - dH / 2.0, dW, dH);
		setGoogleZoom();
		setRedraw(true);
		return true;
	}

	public boolean setGoogleCenterX(Rectangle2D aBBox) {
		return true;
	}

	public double getLength(int iL) {
		// Pixels to map length using the vertical scale, multiplied in tile mode by
		// getLengthGoogle at the window's centre y; returns iL unchanged without rectangles.
		if (DrawRect != null && ClipRect != null) {
			double dL = DrawRect.height * iL / ClipRect.height;
			if (isGoogle()) {
				dL = dL * Projection.getLengthGoogle(DrawRect.getCenterY(), 1.0);
			}
			return dL;
		}
		return iL;
	}

	/**
	 * Mercator length factor, 1.0 until calcMercator runs.
	 */
	private double dM = 1.0;

	public void calcMercator(double dX, double dY) {
		// Converts a 100-unit eastward step from CS_M to CS_L_EST through the database and keeps
		// the ratio, e.g. 62 converted units give 0.62; a null result leaves the old value.
		Point2D[] aP = new Point2D[2];
		aP[0] = new Point2D.Double(dX, dY);
		aP[1] = new Point2D.Double(dX + 100.0, dY);
		aP = getDatabase().callGeometry(aP, Projection.CS_M, Projection.CS_L_EST);
		if (aP != null) {
			dM = (aP[1].getX() - aP[0].getX()) / 100.0;
		}
	}

	public int getLength(double dL) {
		// Map length to pixels. Example: clip height 500 and window height 2000 turn 1000 units
		// into 250 pixels, before the tile or Mercator factor.
		if (DrawRect != null && ClipRect != null) {
			dL = dL * ClipRect.height / DrawRect.height;
			if (isGoogle()) {
				dL = dL / Projection.getLengthGoogle(DrawRect.getCenterY(), 1.0);
			}
			else if (getProjection() == Projection.CS_M) {
				dL = dL * dM;
			}
		}
		return (int) Math.round(dL);
	}

	public double getMapMeter() {
		// Length factor in tile mode, 1.0 otherwise; needs DrawRect.
		return isGoogle() ? Projection.getLengthGoogle(DrawRect.getCenterY(), 1.0) : 1.0;
	}

	public void addMapFrameXML(DOMData Doc, Node Root, HttpServletRequest Request, int iRet) {
		// Tile mode sends centre and level only for returns 1 and 5. Otherwise the background is
		// loaded on the server (https with IE6) or sent as tile data or a BG_URL, followed by the
		// lon/lat transform and the reference box.
		if (isGoogle()) {
			if (iRet == 1 || iRet == 5) {
				Point2D aCenter = getGoogleCenter();
				if (aCenter != null) {
					Doc.addChildNode(Root, "ShowMapCX", aCenter.getX());
					Doc.addChildNode(Root, "ShowMapCY", aCenter.getY());
				}
				Doc.addChildNode(Root, "ShowMapZoom", getGoogleZoom());
				log(50, "google zoom=" + getGoogleZoom() + (aCenter != null ? " CX=" + aCenter.getX() + " CY=" + aCenter.getY() : ""));
			}
		}
		else {
			int iWMS = iCurrentWMS;
			int iW = ClipRect.width;
			int iH = ClipRect.height;
			if (isHttps() && isIE6()) {
				String sBG_URL = getBG_URL(Request, iWMS, iW, iH);
				log(6, "BG_URL=" + sBG_URL);
				loadImage(sBG_URL);
			}
			else {
				WMSClientSight aWMS = getWMSClientQ(iWMS);
				String sBG_URL = aWMS.getMapURL(this, getDrawRect(Request), null, null, null);
				WMSClient BGClient = aWMS.getWMSClient();
				// Tiling clients add their own tile data; a plain URL is sent only for
				// non-negative returns.
				if (BGClient.isTiling(iW, iH)) {
					BGClient.addBGXML(Doc, Root, sBG_URL, DrawRect, iW, iH, iRet);
					if (iRet > 0)
						log(6, "BG_URL=" + sBG_URL);
				}
				else if (iRet >= 0) {
					log(6, "BG_URL=" + sBG_URL);
					Doc.addChildNode(Root, "BG_URL", sBG_URL);
				}
				addLLXML(Doc);
				if (aRefMap != null)
					aRefMap.addRefBox(Doc, this);

			}
		}
	}

	public void addLLXML(DOMData Doc) {
		// The LEst node gives scale and top-left corner (min x, max y). The LL node combines the
		// first four points from Projection.getMapCoord into half-sum and half-difference
		// coefficients and takes the fifth as origin; which corner each index holds is set by
		// getMapCoord.
		if (Doc != null) {
			Node Root = Doc.getRootNode();
			if ((getProjection() == Projection.CS_L_EST) && DrawRect != null) {
				Node aLEst = Doc.addChildNode(Root, "LEst");
				Doc.addChildNode(aLEst, "MapQ", getMapQ());
				Doc.addChildNode(aLEst, "MapX", DrawRect.getMinX());
				Doc.addChildNode(aLEst, "MapY", DrawRect.getMaxY());
			}
			Point2D[] Ps = Projection.getMapCoord(this, Projection.CS_L_EST, Projection.CS_LL);
			if (Ps != null) {
				double bx = (Ps[3].getX() + Ps[0].getX() - Ps[2].getX() - Ps[1].getX()) / 2.0;
				double ax = (Ps[3].getX() - Ps[0].getX() + Ps[2].getX() - Ps[1].getX()) / 2.0;
				double by = (Ps[0].getY() + Ps[1].getY() - Ps[3].getY() - Ps[2].getY()) / 2.0;
				double ay = (Ps[0].getY() - Ps[1].getY() + Ps[3].getY() - Ps[2].getY()) / 2.0;
				Node aLL = Doc.addChildNode(Root, "LL");
				Doc.addChildNode(aLL, "x0", Ps[4].getX());
				Doc.addChildNode(aLL, "y0", Ps[4].getY());
				Doc.addChildNode(aLL, "ax", ax);
				Doc.addChildNode(aLL, "bx", bx);
				Doc.addChildNode(aLL, "ay", ay);
				Doc.addChildNode(aLL, "by", by);
			}
		}
	}

	public void addMapXML(DOMData Doc) {
	}

	public boolean gotoPoint(Point2D aPoint) {
		if (aPoint == null)
			return false;
		// The point is taken in the base projection of WMS[0], not the current one.
		GeomPoint aGP = new GeomPoint(getBaseProjection(), aPoint);
		return gotoGeom(aGP);
	}

	public Rectangle2D getDrawRectL(Rectangle2D aBBox) {
		if (aBBox == null)
			return null;
		// Enlarges the box by 20% around its centre, e.g. 1000 × 500 becomes 1200 × 600.
		double dW = aBBox.getWidth() * 1.2;
		double dX = aBBox.getCenterX() - dW * 0.5;
		double dH = aBBox.getHeight() * 1.2;
		double dY = aBBox.getCenterY() - dH * 0.5;
		return new Rectangle2D.Double(dX, dY, dW, dH);
	}

	public Rectangle2D getDrawRect(Rectangle2D aDrawRect, int iW, int iH) {
		// Same fit and scale clamp as setDrawRect, for any pixel size and without storing
		// anything.
		if (aDrawRect == null)
			return null;
		double dQ = aDrawRect.getWidth() / iW;// map q
		double dQh = aDrawRect.getHeight() / iH;
		if (dQh > dQ)
			dQ = dQh;
		dQ = getMinQ(dQ);
		dQ = getMaxQ(dQ);
		double dW = iW * dQ;
		double dH = iH * dQ;
		double dX = aDrawRect.getCenterX() - dW / 2.0;
		double dY = aDrawRect.getCenterY() - dH / 2.0;
		return new Rectangle2D.Double(dX, dY, dW, dH);
	}

	public boolean gotoDrawRect(Rectangle2D aBBox) {
		if (aBBox == null)
			return gotoGeom(null);
		return gotoBBox(aBBox);
	}

	/**
	 * gotoVisible goes to the object-point. If needed, changes the scale, clears previous markers and sets new markers
	 * @param aGeom Geom
	 */
	public int gotoVisible(Geom aGeom) {
		// Markers are replaced even when the map stays. Returns 0 when the point is already
		// visible at the look size; otherwise recentres at the current size and returns 97 when
		// the background needs redrawing, 1 otherwise, and 0 on failure.
		clearMarkers();
		if (aGeom != null) {
			Point2D aPoint = getMapCoord(aGeom);
			setMarkers(aPoint);
			if (isVisible(aPoint) && isLookSize())
				return 0;
			double dW = DrawRect.getWidth();
			double dH = DrawRect.getHeight();
			double dXmin = aPoint.getX() - dW * 0.5;
			double dYmin = aPoint.getY() - dH * 0.5;
			return gotoGeom(new GeomRectangle(getProjection(), new Rectangle2D.Double(dXmin, dYmin, dW, dH))) ? isBGRedraw() ? 97 : 1 : 0;
		}
		return 0;
	}

	public int gotoVisible(Point2D aPoint) {
		return gotoVisible(new GeomPoint(getProjection(), aPoint));
	}

	public int gotoVisible(int iSRID, Point2D aPoint) {
		return gotoVisible(new GeomPoint(iSRID, aPoint));
	}

	public Point2D getMapCoord(Geom aGeom) {
		return aGeom != null ? getMapCoord(aGeom.getSRID(), aGeom.getCenter()) : null;
	}

	public Geom getMapGeom(Geom aGeom) {
		// Converts the argument with toProjection and returns the same object.
		if (aGeom != null)
			aGeom.toProjection(getProjection());
		return aGeom;
	}

	public Point2D getMapCoord(GeomPointLL aGeom) {
		if (aGeom == null)
			return null;
		int iMapProjection = getProjection();
		// Same projection returns the stored centre; otherwise its lon/lat form is converted.
		if (iMapProjection == aGeom.getSRID())
			return aGeom.getCenter();
		return Projection.getCoord(aGeom.getCoordLL(), Projection.CS_LL, iMapProjection);
	}

	public Point2D getMapCoord(int iSRID, Point2D aPoint) {
		if (aPoint != null) {
			// A non-positive SRID means the point is already in map coordinates.
			if (iSRID > 0) {
				int iMapProjection = getProjection();
				return iMapProjection != iSRID ? getCoord(aPoint, iSRID, iMapProjection) : aPoint;
			}
			else {
				return aPoint;
			}
		}
		return null;
	}

	public Point2D getMapCoord(Point2D aPoint) {
		return getMapCoord(getProjection(), aPoint);
	}

	public Rectangle2D getMapCoord(int iSRID, Rectangle2D aRect) {
		if (aRect != null) {
			// Only the min and max corners are converted, so the result is the box spanned by
			// those two points.
			Point2D aPm = getMapCoord(iSRID, new Point2D.Double(aRect.getMinX(), aRect.getMinY()));
			Point2D aPx = getMapCoord(iSRID, new Point2D.Double(aRect.getMaxX(), aRect.getMaxY()));
			return new Rectangle2D.Double(aPm.getX(), aPm.getY(), aPx.getX() - aPm.getX(), aPx.getY() - aPm.getY());
		}
		return null;
	}

	/**
	 * gotoVisibleGeom makes the object-point visible. If needed, changes the scale
	 * @param aGeom Geom
	 * @param bMarker whether to set a marker on the point
	 */
	public int gotoVisibleGeom(Geom aGeom, boolean bMarker) {
		// When already visible at the look size: 4 with a marker, 1 with a foreground redraw.
		// After a successful move: 99 when the background needs redrawing, else 5 with a marker or
		// 1 without; 0 otherwise.
		if (aGeom != null) {
			Point2D aPoint = getMapCoord(aGeom);
			if (isVisible(aPoint) && isLookSize()) {
				if (bMarker) {
					setMarkers(aPoint);
					return 4;
				}
				else {
					setFGRedraw();
					return 1;
				}
			}
			else if (gotoGeom(aGeom)) {
				if (bMarker) {
					aPoint = getMapCoord(aGeom);
					setMarkers(aPoint);
					return isBGRedraw() ? 99 : 5;
				}
				else {
					return isBGRedraw() ? 99 : 1;
				}
			}
		}
		return 0;
	}

	/**
	 * gotoGeom moves the view to the object, using its bounding box or the look size around its center
	 */
	public boolean gotoGeom(Geom aGeom) {
		// A geometry without a draw rectangle is framed around its centre: at the current width
		// when zoomed to the look size or closer (setDrawRect keeps that scale), else at the look
		// size through gotoBBox; the height follows the clip aspect.
		boolean bRet = false;
		if (aGeom != null) {
			Rectangle2D aBBox = aGeom.getDrawRect();
			if (aBBox == null) {
				Point2D aPoint = getMapCoord(aGeom);
				if (aPoint != null) {
					boolean bVisible = isVisibleLookSize();
					double dW = bVisible ? DrawRect.getWidth() : getLookSize();
					double dH = ClipRect != null ? dW / ClipRect.width * ClipRect.height : dW;
					aBBox = new Rectangle2D.Double(aPoint.getX() - dW * 0.5, aPoint.getY() - dH * 0.5, dW, dH);
					bRet = bVisible ? setDrawRect(aBBox) : gotoBBox(aBBox);
				}
			}
			else {
				// The box is converted from the geometry's SRID to the current projection first.
				bRet = gotoBBox(getMapCoord(aGeom.getSRID(), aBBox));
			}
		}
		return bRet;
	}

	/**
	 * gotoBBox moves the view to the bounding box, enlarged to at least the look size
	 * @param aBBox BBox
	 */
	public boolean gotoBBox(Rectangle2D aBBox) {
		// Boxes smaller than the look size in both directions are enlarged to it: clip 1000 × 500
		// gives 4000 × 2000, so a 100 × 100 box becomes 4000 × 2000 on the same centre, while 5000
		// × 100 is kept and left to setDrawRect.
		boolean bRet = false;
		if (aBBox != null) {
			// min bbox size
			double dW = aBBox.getWidth();
			double dH = aBBox.getHeight();
			double dLW = getLookSize();
			double dLH = ClipRect != null ? dLW / ClipRect.width * ClipRect.height : dLW;
			if (dW < dLW && dH < dLH) {
				dW = dLW;
				dH = dLH;
			}
			aBBox = new Rectangle2D.Double(aBBox.getCenterX() - dW * 0.5, aBBox.getCenterY() - dH * 0.5, dW, dH);
		}
		if (aBBox != null) {
			if (ClipRect != null)
				bRet = setDrawRect(aBBox);
			else {
				// Without ClipRect the box is stored as is and false returned; the box built above
				// is a Rectangle2D.Double, which the cast needs.
				DrawRect = (Rectangle2D.Double) aBBox;
			}
		}
		return bRet;
	}

	public String getGeoNamesURL() {
		return ParentSight != null ? ((GISSight) ParentSight).getGeoNamesURL() : sGeoNamesURL;
	}

	public MapGraphic getMapGr() {
		return MapGr;
	}

	public void setMapGr(MapGraphic mapGr) {
		MapGr = mapGr;
	}

	public void setClipRect(Rectangle clipRect) {
		ClipRect = clipRect;
	}

	public Point2D.Double getPoint(String sCoord) {
		// Accepts "x,y" or "x y"; no separator or one at position 0 gives null, and unparsable
		// numbers throw NumberFormatException.
		if (sCoord != null) {
			int j = sCoord.indexOf(',');
			if (j < 0)
				j = sCoord.indexOf(' ');
			if (j > 0) {
				double dX = Double.parseDouble(sCoord.substring(0, j));
				j++;
				double dY = Double.parseDouble(sCoord.substring(j));
				return new Point2D.Double(dX, dY);
			}
		}
		return null;

	}

	public String getContext(int iNr, int iX, int iY) {
		return null;
	}

	public boolean getMap(HttpServletRequest aRequest) {
		return false;
	}

	/**
	 * setMap sets the background map, the view and the visible layers from the request parameters.
	 * @param aRequest Request
	 * @throws ExceptionIS
	 */
	public void setMap(HttpServletRequest aRequest) throws ExceptionIS {
		// BG is handled first, then LAT/LON, else BBOX, else LAYERS; an unknown or non-background
		// BG throws ExceptionIS.
		if (ISServlet.hasParameter(aRequest, "BG")) {
			int iBG = ISServlet.getParameterInt(aRequest, "BG");
			WMSClientSight aBG = getWMSClient(iBG);
			if (aBG == null || !aBG.isBG())
				throw new ExceptionIS("Got unknown bg=" + iBG);
			setCurrentWMS(iBG);
			if (isDebug(95))
				log("Got new bg=" + iBG);
		}
		if (GISServlet.hasParameter(aRequest, "LAT")) {
			double dLon = GISServlet.getParameterDouble(aRequest, "LON");
			double dLat = GISServlet.getParameterDouble(aRequest, "LAT");
			GeomPointLL aP = new GeomPointLL(Projection.CS_LL, new Point2D.Double(dLon, dLat));
			// The point is converted to CS_L_EST and used only when its centre lies inside the
			// current background's area.
			aP.toProjection(Projection.CS_L_EST);
			if (getCurrentWMS().isInside(aP.getCenter()))
				gotoGeom(aP);
		}
		else if (ISServlet.hasParameter(aRequest, "BBOX")) {
			setDrawRect(ISServlet.getParameterString(aRequest, "BBOX"));
			// With BBOX, LAYERS makes each foreground client read its form values from the
			// request.
			if (ISServlet.hasParameter(aRequest, "LAYERS") && WMS != null) {
				for (int iWMS = 0; iWMS < WMS.length; iWMS++) {
					WMSClientSight aWMS = WMS[iWMS];
					if (aWMS != null && aWMS.isFG())
						aWMS.saveForm(this, aRequest, iWMS);
				}
				return;
			}

		}
		else if (ISServlet.hasParameter(aRequest, "LAYERS")) {
			String sServers = ISServlet.getParameterString(aRequest, "LAYERS");
			if (sServers != null) {
				int iA = 0;
				int iS = sServers.indexOf("|");
				String sServerName;
				String sLayers;
				WMSClientSight aWMS;
				// A value with "|" goes through the loop below, which cuts server and layer parts
				// at "|" marks and looks servers up by URL substring.
				if (iS >= 0) { // multi-server
					while (iS > 0) {
						sServerName = sServers.substring(iA, iS++);
						sLayers = null;
						int iE = sServers.indexOf("|", iS);
						if (iE > 0) {
							sLayers = sServers.substring(iS, iE);
							iA = sLayers.lastIndexOf(",");
							if (iA > iS)
								sLayers = sLayers.substring(iS, iA++);
						}
						else {
							sLayers = sServers.substring(iS);
							iS = 0;
						}
						aWMS = getWMSClientSightByURL(sServerName);
						if (aWMS != null)
							aWMS.setVisibleLayers(sLayers);
					}
					return;
				}
				else {
					// Without "|" the whole value is matched as a URL fragment and that client's
					// visible layers are set with null.
					aWMS = getWMSClientSightByURL(sServers);
					if (aWMS != null)
						aWMS.setVisibleLayers(null);
				}
				return;
			}
		}
	}

	public DOMData getMainMapXML(HttpServletRequest aRequest) throws ExceptionIS {
		String sURL = aRequest.getRequestURI();
		// ClipRect is rebuilt from WIDTH and HEIGHT on each call; without them it stays null and
		// the map parts below are skipped.
		ClipRect = null;
		int iW = 0;
		int iH = 0;
		if (ISServlet.hasParameter(aRequest, "WIDTH")) {
			// Outside the main form the session starts from a cleared state.
			if (!bMain)
				clearAll();

			iW = ISServlet.getParameterInt(aRequest, "WIDTH");
			iH = ISServlet.getParameterInt(aRequest, "HEIGHT");
			if (iW > 0 && iH > 0) {
				resizeWindow(0, 0, iW, iH);
			}
		}
		// Runs after resizeWindow so BG and BBOX are fitted to the new pixel size.
		setMap(aRequest);
		if (isDebug(95))
			log("URL=" + sURL + " W=" + iW + " H=" + iH);
		DOMData Doc = getTemplate();
		Node Root = Doc.getRootNode();
		Doc.setChildNodeValue(Root, "width", iW);
		Doc.setChildNodeValue(Root, "height", iH);
		Doc.addChildNode(Root, "url", sURL);
		Doc.addChildNode(Root, "vml", isIE() && getVersion() <= 8);
		Doc.addChildNode(Root, "wms", iCurrentWMS);
		// PRINT or missing sizes give only the header nodes.
		if (iW > 0 && iH > 0 && !GISServlet.hasParameter(aRequest, "PRINT")) {
			WMSClientSight[] WMSClients = getWMSClients(aRequest);
			if (WMSClients != null) {
				WMSClientSight Map = getWMSClient(iCurrentWMS);
				// Tile backgrounds get centre and level instead of a URL.
				if (Map.isGoogleMap()) {
					Node BG = Doc.createChildNode(Root, "bg");
					Doc.addChildNode(BG, "google_map", true);
					Point2D aCenter = getGoogleCenter();
					Doc.addChildNode(BG, "center_x", aCenter.getX());
					Doc.addChildNode(BG, "center_y", aCenter.getY());
					Doc.addChildNode(BG, "zoom", getGoogleZoom());
				}
				else {
					GISUserStat aUserStat = (GISUserStat) getUserStat();
					if (aUserStat != null)
						aUserStat.incGetMapBG();

					String sBG_URL = getBG_URL(aRequest, iCurrentWMS, iW, iH);
					if (isDebug(96))
						log("BG_URL=" + sBG_URL);
					// Same server-side load for https with IE6 as addMapFrameXML.
					if (isHttps() && isIE6()) {
						loadImage(sBG_URL);
					}
					else {
						WMSClient aBGClient = WMSClients[iCurrentWMS].getWMSClient();
						aBGClient.addBGXML(Doc, Root, sBG_URL, DrawRect, iW, iH, 1);
					}
				}

				if (WMS != null) {
					int jFG = 0;
					for (int iFG = 0; iFG < WMS.length; iFG++) {
						WMSClientSight aFG = WMS[iFG];
						if (aFG != null && aFG.isFG()) {
							// The last client is forced visible while the sight is visible.
							if (iFG + 1 == WMS.length && isVisible()) {
								aFG.setVisible(true);
							}
							String sFormat = aFG.getMimeType();
							Node FG = Doc.createChildNode(Root, "fg");
							// Invisible layers get a blank placeholder matching their format; jFG
							// counts foreground layers for the per-layer statistics.
							if (aFG.isVisible()) {

								String sFG_URL = getBG_URL(aRequest, iFG, iW, iH);
								if (sFG_URL != null) {
									Doc.addChildNode(FG, "url", sFG_URL);
									if (isDebug(95))
										log("FG_URL=" + sFG_URL);
									GISUserStat aUserStat = (GISUserStat) getUserStat();
									if (aUserStat != null)
										aUserStat.incGetMapFG(jFG);
								}
								else {
									Doc.addChildNode(FG, "url", "images/blank.gif");
								}

							}
							else if (sFormat.indexOf("svg") >= 0) {
								Doc.addChildNode(FG, "url", "images/blank.svg");
							}
							else {
								Doc.addChildNode(FG, "url", "images/blank.gif");
							}

							Doc.addChildNode(FG, "format", sFormat);
							if (isDebug(96))
								log(" FG visible=" + aFG.isVisible() + " w=" + iW + " h=" + iH);
							Doc.addChildNode(FG, "filter", isIE6() && sFormat.equalsIgnoreCase("image/png"));
							Doc.addChildNode(FG, "width", iW);
							Doc.addChildNode(FG, "height", iH);
							Doc.addChildNode(FG, "zindex", getZIndex(iFG));
							jFG++;
						}
					}
				}
			}
			if (isRefMap()) {
				aRefMap.addBBox(Doc, this);
				aRefMap.addRefBox(Doc, this);
			}
			// Every client is marked drawn once its URL has been emitted.
			setRedraw(false);
		}
		return Doc;
	}

	public int getZIndex(int iFG) {
		// Stacking order equals the client index.
		return iFG;
	}

	public void setFGVisibility(int iFG, boolean bVisible) {
		if (iFG >= 0 && iFG < WMS.length)
			WMS[iFG].setVisible(bVisible);
	}

	/**
	 * Emits one FG_URL per foreground client in order: a map URL when visible and flagged, a blank
	 * image when flagged but invisible, and an empty string when not flagged.
	 */
	public void setMapFG(DOMData Doc, Node Root, HttpServletRequest aRequest, int iW, int iH) {
		if (WMS != null) {
			int jFG = 0;
			for (int iFG = 0; iFG < WMS.length; iFG++) {
				WMSClientSight aFG = WMS[iFG];
				if (aFG.isFG()) {
					if (iFG + 1 == WMS.length && isVisible()) {
						aFG.setVisible(true);
					}
					if (aFG.isVisible() && aFG.isRedraw()) {
						String sFG_URL = getBG_URL(aRequest, iFG, iW, iH);
						if (sFG_URL != null) {
							Doc.addChildNode(Root, "FG_URL", sFG_URL);
							if (isDebug(95))
								log("FG_URL=" + sFG_URL);
							GISUserStat aUserStat = (GISUserStat) getUserStat();
							if (aUserStat != null)
								aUserStat.incGetMapFG(jFG);
						}
						else {
							Doc.addChildNode(Root, "FG_URL", "images/blank.gif");
						}
					}
					else if (aFG.isRedraw()) {
						Doc.addChildNode(Root, "FG_URL", "images/blank.gif");
						if (isDebug(95))
							log("FG_URL=images/blank.gif");
					}
					else {
						Doc.addChildNode(Root, "FG_URL", "");
						if (isDebug(95))
							log("FG_URL=");
					}
					jFG++;
				}
			}
		}
	}

	public boolean isVisible() {
		return false;
	}

	/**
	 * Link that restores this view: REQUEST=Main or MainMap, the BG index, BBOX at one decimal and
	 * the foreground layers; null without a window.
	 */
	public String getWMSURL(boolean bOnlyMap) {
		if (DrawRect == null)
			return null;
		StringBuffer aURL = new StringBuffer(getURL());
		aURL.append("?REQUEST=Main");
		if (bOnlyMap)
			aURL.append("Map");
		aURL.append("&BG=");
		aURL.append(getCurrentWMSIndex());
		aURL.append("&BBOX=");
		aURL.append(GlobalFunc.DoubleToString(DrawRect.getMinX(), 1));
		aURL.append(",");
		aURL.append(GlobalFunc.DoubleToString(DrawRect.getMinY(), 1));
		aURL.append(",");
		aURL.append(GlobalFunc.DoubleToString(DrawRect.getMaxX(), 1));
		aURL.append(",");
		aURL.append(GlobalFunc.DoubleToString(DrawRect.getMaxY(), 1));
		setVisibleLayers(aURL, true); // FG
		return aURL.toString();
	}

	/**
	 * Clients append names to aLs and styles to aSs; LAYERS and STYLES are added only when some
	 * name was gathered. The last client is excluded and addUserLayers may add more.
	 */
	public void setVisibleLayers(StringBuffer aURL, boolean bOnlyFG) {
		StringBuffer aLs = new StringBuffer();
		StringBuffer aSs = new StringBuffer();
		if (!bOnlyFG) {
			WMSClientSight aWMS = getWMSClient();
			if (aWMS != null && aWMS.isBG()) {
				aWMS.getVisibleLayers(this, aLs, aSs, false);
			}
		}
		for (int iWMS = 0; iWMS < WMS.length - 1; iWMS++) {
			WMSClientSight aWMS = WMS[iWMS];
			if (aWMS != null && aWMS.isFG())
				aWMS.getVisibleLayers(this, aLs, aSs, false);
		}
		addUserLayers(aLs, aSs);
		if (aLs.length() > 0) {
			aURL.append("&LAYERS=");
			aURL.append(aLs.toString());
			aURL.append("&STYLES=");
			aURL.append(aSs.toString());
		}
	}

	public String getVisibleLayers() {
		// Same gathering without styles, including the current background when it is a background
		// client.
		StringBuffer aLs = new StringBuffer();
		WMSClientSight aWMS = getWMSClient();
		if (aWMS != null && aWMS.isBG()) {
			aWMS.getVisibleLayers(this, aLs, null, false);
		}
		for (int iWMS = 0; iWMS < WMS.length - 1; iWMS++) {
			aWMS = WMS[iWMS];
			if (aWMS != null && aWMS.isFG())
				aWMS.getVisibleLayers(this, aLs, null, false);
		}
		return aLs.toString();
	}

	public void addUserLayers(StringBuffer aLs, StringBuffer aSs) {
	}

	public void setMap(HttpServletRequest aRequest, boolean bMain) {
	}

	public void drawLegend(MapGraphic MapGr, String sLegend) {
	}

	/**
	 * iW is a step count: scaled clients move iW places in their scale list, tile clients iW
	 * levels, others halve (positive) or double (negative) per step; the window is then centred on
	 * (iX, iY). Example: scale 8 with iW 2 gives 2, with iW −1 gives 16.
	 */
	public int zoomWindow(int iX, int iY, int iW) {
		double dQ = getMapQ();
		WMSClientSight aWMS = getWMSClient(iCurrentWMS);
		if (aWMS.isScaled()) {
			int iScale = aWMS.getScaleIndex(dQ);
			dQ = aWMS.getScale(iScale + iW);
		}
		else if (aWMS.isGoogleMap()) {
			setGoogleZoom(getGoogleZoom() + iW);
			dQ = getGoogleZoomQ();
		}
		else if (iW > 0) {
			dQ = dQ * Math.pow(0.5, iW);
		}
		else if (iW < 0) {
			dQ = dQ * Math.pow(2.0, -iW);
		}
		gotoDrawRect(iX, iY, dQ);
		return 1;
	}

	public WMSServer getWMSServer(int i) {
		return ((GISServlet) getServlet()).getWMSServer(i);
	}

	public Rectangle2D getDrawRect(HttpServletRequest aRequest) {
		return DrawRect;
	}

	/**
	 * Operation gate: iOldOper is the running operation (−1 none), iWaitOper and aWaitThread the
	 * waiting one, and bBreakWait tells a waiter that a newer one replaced it.
	 */
	private int iOldOper = -1;
	private int iWaitOper = -1;
	private boolean bBreakWait = false;
	private Thread aWaitThread = null;

	/**
	 * getReady answers 0 run now, 1 wait or −1 refuse. A waiter polls every 100 ms up to 100 times
	 * (about 10 s) and returns true once it takes the slot, false on timeout or when replaced. A
	 * caller that took the slot must call endReady, since no waiter can take it before.
	 */
	public boolean isReady(int iOper) {
		int iRet = getReady(iOper);
		if (iRet > 0) {
			int iWait = 100;
			do {
				try {
					// An interrupt from endReady or a newer waiter only ends the sleep early; the
					// loop then checks again.
					Thread.sleep(100);
				}
				catch (InterruptedException e) {
				}
				if (--iWait <= 0) {
					log("End to Wait map oper " + iWaitOper + " " + iOldOper + " " + iWait);
					endWaitReady();
					return false;
				}
				else if (testReady())
					return true;
				else if (bBreakWait) {
					log("Break Wait map oper " + iWaitOper + " " + iOldOper + " " + iWait);
					endWaitReady();
					return false;
				}
				else log("Wait map oper " + iWaitOper + " " + iOldOper + " " + iWait);
			} while (true);
		}
		else if (iRet == 0) return true;
		return false;
	}

	private synchronized boolean testReady() {
		// Moves the waiting operation into the running slot once nothing runs and this waiter has
		// not been replaced.
		if (iOldOper < 0 && !bBreakWait) {
			iOldOper = iWaitOper;
			iWaitOper = -1;
			aWaitThread = null;
			bBreakWait = false;
			return true;
		}
		return false;
	}

	private synchronized int getReady(int iOper) {
		// Nothing running: this operation starts and takes the slot.
		if (iOldOper < 0) {
			iOldOper = iOper;
			return 0;
		}
		// Operation 1 always waits and replaces any earlier waiter, which is interrupted and gives
		// up.
		if (iOper == 1) {// stop all
			Thread aOldWaitThread = aWaitThread;
			iWaitOper = iOper;
			aWaitThread = Thread.currentThread();
			if (aOldWaitThread != null) {
				bBreakWait = true;
				aOldWaitThread.interrupt();
			}
			return 1;

		}
		else if (iOper == 2) {
			// Operation 2 waits only behind another 2 with no other kind waiting; otherwise it
			// falls through to −1.
			if (iOldOper == 2 && (iWaitOper < 0 || iWaitOper == 2)) {
				Thread aOldWaitThread = aWaitThread;
				iWaitOper = iOper;
				aWaitThread = Thread.currentThread();
				if (aOldWaitThread != null) {
					bBreakWait = true;
					aOldWaitThread.interrupt();
				}
				return 1;
			}
		}
		else if (iOper == 3) {
			// Operation 3 runs at once without taking the slot; other codes do the same unless the
			// running operation is 0, which refuses them.
			return 0;
		}
		else if (iOldOper != 0)
			return 0;
		return -1;
	}

	private synchronized void endWaitReady() {
		// A replaced waiter only clears the flag, leaving the waiting slot to its successor; a
		// timed-out one frees the waiting slot.
		if (bBreakWait) { // let's wait new thread
			bBreakWait = false;
		}
		else {
			aWaitThread = null;
			iWaitOper = -1;
		}
	}

	public synchronized void endReady() {
		// Frees the running slot and interrupts the waiter so it checks at once instead of after
		// its sleep.
		iOldOper = -1;
		if (aWaitThread != null)
			aWaitThread.interrupt();
	}

	public void addInputXML(DOMData aDoc, int iOper, int iRet) {
	}

	public Rectangle2D getMagGlassDrawRect(HttpServletRequest aRequest,
			double dWidth, double dHeight) {
		return null;
	}

	public boolean isSvgToPng() {
		// True for IE at version 8 or lower.
		if (isIE() && getVersion() <= 8)
			return true;
		return false;
	}

	public String getTooltip(int iX, int iY) {
		return null;
	}
}
