/*
 * Builds Web Map Service request URLs for one map source and holds the layer list behind them.
 * loadFromConfig must run first. It reads the element's attributes and an optional scale list. It
 * takes layers from inline Layer/BG_Layer children, from an external layer document, or from a
 * fetched capabilities document filtered by opacity according to the bg/fg class. The GetMap and
 * GetFeatureInfo builders start from the prefix made by _getWMSURL, and setWMSBBox then clips the
 * view to BBox and caps the pixel size. addBGXML and addBGSVG cut the view into tiles aligned to
 * BBox when scales and a small maximum width are configured. The older form handlers reorder and
 * toggle sight layers from request parameters.
 */
package ee.or.selnevio;

import ee.or.is.DOMData;
import ee.or.is.GlobalData;
import ee.or.is.GlobalFunc;
import ee.or.is.ISServlet;
import ee.or.is.Log;
import ee.or.is.MException;
import ee.or.is.MessageToServlet;
import ee.or.is.OptionElement;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * As an OptionElement, the option value is iValue and the unique name is the same string as the
 * display name.
 */
public class WMSClient implements OptionElement  {
	protected String 	sClass = null;
	protected String 	sName = null;
	protected String 	sServer = null;
	protected String 	sInfoURL = null;
	protected String 	sVersion = null;
    /**
     * Set to 13 only in loadFromConfig, when the configured Version starts with "1.3". _getWMSURL
     * uses it to choose between the CRS and SRS keys; setWMSVersion leaves it unchanged.
     */
    private int iVersion = 11;
	protected String 	sRequest = null;
	protected String	sLayers = null;
	protected String 	sStyles = null;
	protected String 	sSRS = null;
	protected String 	sFormat = "image/png";
	protected String 	sInfoFormat = "text/xml";
	/**
	 * Integer map-unit extent of the source's data. When null, isInside accepts every point,
	 * setWMSBBox sends the full view, and no LEFT/TOP offsets are added.
	 */
	protected Rectangle BBox = null;
	/**
	 * A null BBox counts every point as inside; otherwise Rectangle.contains decides, so points on
	 * the right or bottom edge are outside.
	 */
	public boolean isInside(Point2D aP) {
        return (BBox != null) ? BBox.contains(aP) : true;
    }
    protected double 	dZoom = 0;
	protected Point2D.Double Center = null;
	private boolean		bUp = true;
	public int 			iMaxHeight = 0;
	/**
	 * A negative value is a flag: its magnitude becomes the cap and bUp turns false, so tile rows
	 * are aligned down from the BBox top instead of up from its bottom. For example, "-256" gives
	 * iMaxHeight 256 and bUp false. Non-numeric text throws NumberFormatException.
	 */
	public void setMaxHeight(String sMaxHeight) {
	    iMaxHeight = Integer.parseInt(sMaxHeight);
	    if (iMaxHeight < 0) {
	        iMaxHeight = -iMaxHeight;
	        bUp = false;
	    }
	}
	protected int 		iMaxWidth = 0;
	protected String	sLive = null;
	private Image		image = null;
	private String		sAuthURL = null;
	protected String	sLayersURL = null;
	/**
	 * Main layer list, replaced as a whole by loadFromConfig, getLayers(DOMData, Element) and
	 * loadLayers.
	 */
	private WMSLayer[]	WMSLayers;
	/**
	 * When true, every parameter key is written in lower case, such as "&bbox=" instead of
	 * "&BBOX=".
	 */
	private boolean		bLower = false;
	/**
	 * True writes bbox values as x,y order; the presence of a BBOX_XY attribute clears it and the
	 * y,x order is used instead.
	 */
	private boolean		bXY = true;
    /**
     * Static counter shared by all instances; _getWMSURL increments it for each unscaled URL, so
     * consecutive URLs differ.
     */
    private static int  jama = 0;
    /**
     * Either configured through REF_BBOX or computed once in getRefMapURL; getRefBox returns null
     * until it exists.
     */
    private Rectangle   RefBBox = null;
    private int	  	    iRefHeight;
    private int		    iRefWidth;
    private WMSLayer[]	WMSBGLayers = null;
    /**
     * Out-of-range indexes and a missing background list both give null instead of throwing.
     */
    public WMSLayer getWMSBGLayer(int iCurrentLayer) {
        return ((WMSBGLayers != null) && (iCurrentLayer >= 0) && (iCurrentLayer < WMSBGLayers.length)) ? WMSBGLayers[iCurrentLayer] : null;
    }
    private boolean     bOur = false;
    public boolean isOur() {
        return bOur;
    }
    public void setOur() {
        bOur = true;
    }
    private int 		iValue = 0;
    private String 		sAddressURL = null;
    /**
     * Filled from Scale elements in document order. The index code treats index 0 as the largest
     * scale and the last as the smallest, so the values are expected in descending order. Null
     * means the source is unscaled.
     */
    private double[] 	dScales = null;
    public boolean isScaled() {
        return (dScales != null);
    }
    
    public double getScale(double dQ) {
        return dScales[getScaleIndex(dQ)];
    }
    
    /** Finds the scale index covering dQ; takes the next finer scale
     * when dQ lies within 5% of it.
     */
    public int getScaleIndex(double dQ) {
        int i = dScales.length;
        while (--i >= 0) {
            if (dQ <= dScales[i]) {
               int j = i+1;
               if (j < dScales.length && ((dQ-dScales[j])/(dScales[i]-dScales[j])) < 0.05) return j;
               return i;
            }
        }
        return 0;
    }
    
    public double getScale(int iScale) {
        // Out-of-range indexes are clamped softly: a positive index past the end gives half the
        // finest scale (250 → 125 for the list above), and a negative one gives the coarsest.
        return (iScale < dScales.length && iScale >= 0) ? dScales[iScale] : ((iScale >= 0) ? dScales[dScales.length-1]/2 : dScales[0]);
    }
        
    public double getMinScale() {
        return dScales[dScales.length-1];
    }
    
    public double getMaxScale() {
        return dScales[0];
    }
    
    /**
     * Defaults to true and changes only when the config carries an amp attribute.
     */
    private boolean bAmp = true;
    private boolean bShowMeter = false;
    public boolean isShowMeter()
    {
        return bShowMeter;
    }

    /**
     * Whether any of the WMS layers is queryable.
     */
    private boolean bQueryable = false;
    public boolean isQueryable()
    {
        return bQueryable;
    }

	public WMSClient(String sName, String sServer, String sVersion, String sRequest, 
			String sLayers, String sStyles, String sSRS) {
		this.sName = sName;
		this.sServer = sServer;
		this.sVersion = sVersion;
		this.sRequest = sRequest;
		this.sLayers = sLayers;
		this.sStyles = sStyles;
		this.sSRS = sSRS;
	}
public WMSClient() {}
	/**
	 * Reads attributes from the source element and then loads the layers by one of two routes. A
	 * Layers_URL containing "GetCapabilities" triggers a fetch and opacity filtering; otherwise
	 * inline children or a plain external document are used. isBG/isFG are called here, so the
	 * class attribute must be present.
	 */
	public void loadFromConfig(GISConfig conf, Element root, String filename) throws MException {
		sClass = conf.getElemAttr(root, "class");
		sName = conf.getElemAttr(root, "name");
		sServer = conf.getElemAttr(root, "URL");
		sAddressURL = conf.getElemAttr(root, "AddressURL");
		sVersion = conf.getElemAttr(root, "Version");
        // Only a "1.3" prefix switches to the 1.3 key naming; any other value keeps 11.
        if (sVersion != null && sVersion.indexOf("1.3") == 0) iVersion = 13;
		sRequest = conf.getElemAttr(root, "Request");
		sLayers = conf.getElemAttr(root, "Layers");
		sStyles = conf.getElemAttr(root, "Styles");
		sSRS = conf.getElemAttr(root, "SRS");
		// Without the attribute, the "image/png" default stays.
		if (root.hasAttribute("Format")) sFormat = conf.getElemAttr(root, "Format");
		if (root.hasAttribute("InfoFormat")) {
		    sInfoFormat = conf.getElemAttr(root, "InfoFormat");
		}

		// getBBOX returns null on malformed text, so a bad value behaves like no extent.
		String sBox = conf.getElemAttr(root, "BBOX");
		if (sBox != null) BBox = getBBOX(sBox);
		String sZoom = conf.getElemAttr(root, "ZOOM");
		if (sZoom != null) setWMSZoom(sZoom);
		String sCenter = conf.getElemAttr(root, "Center");
		if (sCenter != null) setWMSCenter(sCenter);
		// Only the presence of the attribute matters, not its value.
		if (conf.getElemAttr(root, "BBOX_XY") != null) {
		    bXY = false;
		}
		String sW = conf.getElemAttr(root, "WIDTH");
        if (sW != null) setMaxWidth(sW);
		String  sH = conf.getElemAttr(root, "HEIGHT");
		  if (sH != null) setMaxHeight(sH);
		sLive = conf.getElemAttr(root, "LIVE");
		sAuthURL = conf.getElemAttr(root, "Auth_URL");
		sInfoURL = conf.getElemAttr(root, "Info_URL");
		sLayersURL = conf.getElemAttr(root, "Layers_URL");
        // Presence alone turns on lower-case keys.
        bLower = (root.hasAttribute("Lower"));
		String sRefBox = conf.getElemAttr(root, "REF_BBOX");
		if (sRefBox != null) {
		    RefBBox = getBBOX(sRefBox);
		}
        sW = conf.getElemAttr(root, "REF_WIDTH");
        if (sW != null) iRefWidth = Integer.parseInt(sW);
		sH = conf.getElemAttr(root, "REF_HEIGHT");
		if (sH != null) iRefHeight = Integer.parseInt(sH);
		if (root.hasAttribute("amp")) {
		    bAmp = conf.getElemAttrBoolean(root, "amp"); 
		}
        // Presence alone turns the meter on; the attribute value is ignored.
        if (root.hasAttribute("meter")) {
            bShowMeter = true;
        }
        // Scales
        ArrayList<Element> aScales = conf.getElements(root, "Scale");
        // An empty or missing list leaves dScales null, so isScaled is false and tiling stays off.
        if ((aScales != null) && aScales.size() > 0) {
            dScales = new double[aScales.size()];
        	for (int i = 0; i < aScales.size(); i++) {
                dScales[i] = Double.parseDouble(conf.getValue(aScales.get(i)));
        	}
        }

        // Starts as the configuration document and is replaced by a fetched one in either branch
        // below.
        DOMData RDoc = conf;
		
        // indexOf must be greater than 0, so a URL that begins with "GetCapabilities" takes the
        // other branch.
        if (sLayersURL != null && sLayersURL.indexOf("GetCapabilities") > 0) {
        	NodeList Nodes = null;
        	RDoc = MessageToServlet.getHttpRequestDOM(sLayersURL, null);
        	// A failed fetch returns at once, leaving WMSLayers and bQueryable untouched and
        	// skipping the closing log line.
        	if (RDoc == null) return;    	
            try	{
                // Saves a copy of the capabilities under the servlet's log directory; a write
                // failure is only logged and loading continues.
                RDoc.writeFile(conf.getServlet().getLogCatName(), "GetCap" + getName() + ".xml");
        	}
        	catch (Throwable aE) {
        		conf.log(aE);
        	}
            Element RRoot = (Element) RDoc.getRootNode();
            // A configured Version takes priority; the document's version attribute fills it only
            // when it is missing.
            if (sVersion == null) sVersion = RDoc.getElemAttr(RRoot, "version");
            Element aCap = RDoc.getElement(RRoot, "Capability");
            Nodes = aCap.getChildNodes();
            if (Nodes == null) return;
            NodeList aCapNodes = Nodes;
            
            // Walks the Capability children from last to first. Each Layer child rebuilds
            // WMSLayers, so with several, the one first in document order is processed last and
            // its layers win.
            for (int iNode = aCapNodes.getLength(); --iNode >= 0; ) {
            	Node aNodeC = aCapNodes.item(iNode);
            	if (aNodeC.getNodeName().equals("Layer")) {
            	    // The document's SRS is used only when none was configured.
            	    if (sSRS == null && conf.isNode(aNodeC, "SRS")) sSRS = conf.getChildValue(aNodeC, "SRS");
            	    // For a bg source, the requested layer string comes from the top layer's Name
            	    // and replaces any configured Layers attribute.
            	    if (isBG()) sLayers = conf.getChildValue(aNodeC, "Name");
            	    if (sName == null) {
            	        sName = conf.getChildValue(aNodeC, "Title");
            	    }
            		// First pass counts the direct Layer children so the array can be sized before
            		// loading.
            		int n = 0;
            		ArrayList<WMSLayer> aLayers = null;
            		Nodes = aNodeC.getChildNodes();
            		if (Nodes != null) {
            			for (int i = Nodes.getLength(); --i >= 0; ) {
            	        	aNodeC = Nodes.item(i);
            	        	if (aNodeC.getNodeName().equals("Layer")) {
            	        		n++;
            	        	}
            			}
            			
            			if (n > 0) {
            				WMSLayers = new WMSLayer[n]; 
            				// Walks backwards but fills with --j from the end, so the array keeps
            				// document order.
            				for (int i = Nodes.getLength(), j = n; --i >= 0;) {
            		        	aNodeC = Nodes.item(i);
            		        	if (aNodeC.getNodeName().equals("Layer")) {
            		        		WMSLayers[--j] = new WMSLayer();
            		        		// A layer that fails to load, or that loads without sublayers,
            		        		// is left as null and removed by the filter below.
            		        		if (!WMSLayers[j].loadFromConfig(conf, (Element) aNodeC, filename, true)) {
            		        		    WMSLayers[j] = null;
            		        		} else {
            		        		    WMSLayer[] aLs = WMSLayers[j].getLayers();
            		        		    if (aLs == null) {
            		        		        WMSLayers[j] = null;
            		        		    } else {
            		        		        // For bg, every named sublayer is made visible and
            		        		        // gathered into aLayers; these are collected backwards
            		        		        // across all top layers.
            		        		        if (isBG()) {
            		        		            int nVisible = 0;
                		        		        for (int iLs = aLs.length; --iLs >= 0;) {
                		        		            WMSLayer aLayer = aLs[iLs];
                		        		            if (aLayer.getName() != null) {
                		        		                if (aLayers == null) aLayers = new ArrayList<>(300);
                		        		                aLayer.setVisible(true);
                		        		                aLayers.add(aLayer);
                		        		                nVisible++;
                		        		            }
                		        		        }
                		        		        conf.log("Set bg visibility to layers: " + nVisible + " / " + aLs.length);
            		        		        }
            		        		    }
            		        		}
            		        	}
            			    }
            				// bg keeps only opaque layers, fg only the non-opaque ones
                            int nLs = 0;
            				// Counts the surviving layers: non-null ones whose opacity matches the
            				// class. Null entries are never counted.
            				for (int iLs = WMSLayers.length; --iLs >= 0;) {
            				    if (WMSLayers[iLs] != null) {
            				        if (WMSLayers[iLs].getOpaque() > 0) {
            				            if (isBG()) nLs++;
            				        } else if (isFG()) {
            				            nLs++;
            				        }
            				    }
            				}
            				// The array is rebuilt only when something was dropped. If nLs equals
            				// the length, every entry was non-null and matched.
            				if (nLs < WMSLayers.length) {
                                WMSLayer[] aOldLayers = WMSLayers;
                				WMSLayers = new WMSLayer[nLs]; 
            				    for (int iLs = 0, jLs = 0; iLs < aOldLayers.length; iLs++) {
                                    if (aOldLayers[iLs] != null) {
                                        if (aOldLayers[iLs].getOpaque() > 0) {
                                            if (isBG()) WMSLayers[jLs++] = aOldLayers[iLs];
                                        } else if (isFG()) {
                                            WMSLayers[jLs++] = aOldLayers[iLs];
                                        }
         				            }
            				    }
            				}
            			}
            			// For bg with named sublayers, this list replaces the filtered one. It is
            			// read from the back, undoing the backward collection: collected [c, b, a]
            			// becomes [a, b, c].
            			if (aLayers != null) {
            			    int nLayers = aLayers.size();
            		        WMSLayers = new WMSLayer[nLayers]; 
            		        for (int i = nLayers, j = 0; --i >= 0;) {
            		            WMSLayers[j++] = aLayers.get(i);
            		        }
            		        conf.log("Final bg visibile count: " + nLayers);
            			}
            		}
            	}
            }
            // Points each fg layer's style images at the server URL with its query part removed.
            if (isFG()) redirStylesImageURL();
        } else {
        	NodeList Nodes = null;
        		
        	// With no Layers_URL, the Layer and BG_Layer elements are read directly from the
        	// configuration element.
        	if (sLayersURL == null) {
                Nodes = root.getChildNodes();
        	} else {
                try {
                RDoc = MessageToServlet.getHttpRequestDOM(sLayersURL, null);
                if (RDoc != null)
                {
                    Element RRoot = (Element) RDoc.getRootNode();
                    Nodes = RRoot.getChildNodes();
                    // The fetched document is written as capabilities.xml under the log directory.
                    // Any failure in fetching or writing is wrapped in MException and ends the
                    // load.
                    RDoc.writeFile(conf.getServlet().getLogCatName() + "/capabilities.xml");
                }
                } catch (Exception E)
                {
                    throw new MException(E);
                }
        	}
            // Layer
        	int n = 0;
        	if (Nodes != null)
        	{
                for (int iNode = Nodes.getLength(); --iNode >= 0; ) {
                	Node NodeC = Nodes.item(iNode);
                	if (NodeC.getNodeName().equals("Layer")) {
                		n++;
                	}
                }
        	}


            if (n > 0) {
        		WMSLayers = new WMSLayer[n]; 
	            // Filled in document order; a failed load is not checked, so entries are never
	            // null here.
	            for (int i = 0, iNode = 0; iNode < Nodes.getLength(); iNode++) {
	            	Node NodeC = Nodes.item(iNode);
	            	if (NodeC.getNodeName().equals("Layer")) {
	            		WMSLayers[i] = new WMSLayer();
	            		WMSLayers[i].loadFromConfig(conf, (Element) NodeC, filename, true);
	            		i++;
	            	}
	            }
            }

            n = 0;
            if (Nodes != null) {
            for (int iNode = Nodes.getLength(); --iNode >= 0; ) {
                Node NodeC = Nodes.item(iNode);
                if (NodeC.getNodeName().equals("BG_Layer")) {
                    n++;
                }
            }
            }
            // BG_Layer children go to the separate background list that getWMSBGLayer reads.
            if (n > 0) {
                WMSBGLayers = new WMSLayer[n]; 
                for (int i = 0, iNode = 0; iNode < Nodes.getLength(); iNode++) {
                    Node NodeC = Nodes.item(iNode);
                    if (NodeC.getNodeName().equals("BG_Layer")) {
                        WMSBGLayers[i] = new WMSLayer();
                        WMSBGLayers[i].loadFromConfig(conf, (Element) NodeC, filename, true);
                        i++;
                    }
                }
            }

        }
        // bQueryable becomes true as soon as one layer reports queryable; it is never reset to
        // false here.
        if (WMSLayers != null) {
            for (int i = WMSLayers.length; --i >= 0;) {
                if (WMSLayers[i].getQueryable()) {
                    bQueryable = true;
                    break;        
                }
            }
        }
        conf.log("config, layer='" + sLayers + "' server='" + sServer + "' SRS='" + sSRS + "' Styles='" + sStyles + "' version='" + sVersion + "'");
	}

/**
 * Rebuilds WMSLayers from the non-opaque layers (opaque="0") found under aRoot and reads SRS and
 * the rounded BoundingBox. Any exception is logged and swallowed, so a partial update can remain.
 */
public void getLayers(DOMData aDoc, Element aRoot) {
    try {
        ArrayList<Node> aLayers = new ArrayList<>();   
        getLayers(aDoc, aRoot, aLayers, false);
        int n = aLayers.size();
        if (n > 0) {
            WMSLayers = new WMSLayer[n]; 
            for (int i = 0; i < n; i++) {
            	Node aNode = aLayers.get(i);
            	WMSLayers[i] = new WMSLayer();
            	WMSLayers[i].loadFromConfig(aDoc, (Element) aNode, null, true);
            }
        }
        sSRS = aDoc.getValue(aRoot, "SRS");
        Element aBBOX = aDoc.getElement(aRoot, "BoundingBox");
        if (aBBOX != null) {
            // Each corner is rounded separately: minx 10.6 and maxx 20.2 give x 11 and width 9.
            int iXm = (int) Math.round(aDoc.getElemAttrDouble(aBBOX, "minx"));
            int iXx = (int) Math.round(aDoc.getElemAttrDouble(aBBOX, "maxx"));
            int iYm = (int) Math.round(aDoc.getElemAttrDouble(aBBOX, "miny"));
            int iYx = (int) Math.round(aDoc.getElemAttrDouble(aBBOX, "maxy"));
            BBox = new Rectangle(iXm, iYm, iXx - iXm, iYx - iYm);
        }
    }
    catch (Throwable aE) {
        Log.log(aE);
    }
}

/**
 * Recursion stops at the first element with an opaque attribute, so its children are never
 * examined. Children are visited last to first, so aLayers comes out in reverse document order.
 * bBG true keeps opaque="1", false keeps opaque="0"; any other value is skipped.
 */
public void getLayers(DOMData aDoc, Element aRoot, ArrayList<Node> aLayers, boolean bBG) {
	String sOpaque = aDoc.getElemAttr(aRoot, "opaque");
	if (sOpaque != null) {
	    if ((bBG && sOpaque.equals("1")) || (!bBG && sOpaque.equals("0"))) {
	        aLayers.add(aRoot);   
	    }
	} else {
		NodeList aNodes = aRoot.getChildNodes();
		if (aNodes != null) {
	        for (int iNode = aNodes.getLength(); --iNode >= 0; ) {
	            Node aNode = aNodes.item(iNode);
	            if (aNode.getNodeName().equals("Layer")) {
	                getLayers(aDoc, (Element) aNode, aLayers, bBG);
	            }
	        }
		}
	}
}

	public void setWMSName(String sName) {
		this.sName = sName;
	}

	public void setWMSServer(String sServer) {
		this.sServer = sServer;
	}

	public void setWMSVersion(String sVersion) {
		this.sVersion = sVersion;
	}

	public void setWMSRequest(String sRequest) {
		this.sRequest = sRequest;
	}

	public void setWMSLayers(String sLayers) {
		this.sLayers = sLayers;
	}

	public void setWMSStyles(String sStyles) {
		this.sStyles = sStyles;
	}

	public void setWMSSRS(String sSRS) {
		this.sSRS = sSRS;
	}

	public boolean isAmp() {
	    return bAmp;
	}
	/**
	 * Expects four comma-separated numbers and returns null when there are fewer than three
	 * commas. The corners are rounded and normalised, so order does not matter:
	 * "100.4,200.6,50,300" gives x 50, y 201, width 50, height 99.
	 */
	public static Rectangle getBBOX(String sBBox) {
	    int i0 = 0, i1;
	    i1 = sBBox.indexOf(',');
	    if (i1 < 0) return null;
	    int iXl = (int) Math.round(Double.parseDouble(sBBox.substring(i0, i1)));
	    i0 = ++i1;
	    i1 = sBBox.indexOf(',', i0);
	    if (i1 < 0) return null;
	    int iYt = (int) Math.round(Double.parseDouble(sBBox.substring(i0, i1)));
	    i0 = ++i1;
	    i1 = sBBox.indexOf(',', i0);
	    if (i1 < 0) return null;
	    int iXr = (int) Math.round(Double.parseDouble(sBBox.substring(i0, i1)));
	    i0 = ++i1;
	    int iYb = (int) Math.round(Double.parseDouble(sBBox.substring(i0)));
	    return new Rectangle(Math.min(iXl, iXr), Math.min(iYb,iYt), Math.abs(iXr-iXl), Math.abs(iYt-iYb));
	}
	
	public void setWMSCenter(String sCenter) {
	    // Expects "x,y"; text without a comma leaves Center unchanged.
	    int i0 = 0, i1 = sCenter.indexOf(',');
	    if (i1 < 0) return;
	    double dX = Double.parseDouble(sCenter.substring(i0, i1));
	    i0 = ++i1;
	    double dY = Double.parseDouble(sCenter.substring(i0));
	    Center = new Point2D.Double(dX, dY);
	}
	
	public void setWMSZoom(String sZoom) {
		dZoom = Double.parseDouble(sZoom);
	}
	
	public void setMaxWidth(String sMaxWidth) {
		iMaxWidth = Integer.parseInt(sMaxWidth);
	}
	
    public void setWMSFormat(String sFormat) {
        this.sFormat = sFormat;
    }
    public String getWMSFormat() {
        return sFormat;
    }
    
    public String getMimeType() 
    {
        // Maps the short names gif and png to MIME types and image/svg to image/svg+xml. Unlike
        // getFormat, jpg is passed through unchanged.
        if (sFormat.equalsIgnoreCase("gif"))
            return "image/gif";
        
        if (sFormat.equalsIgnoreCase("png"))
            return "image/png";
 
        if (sFormat.equals("image/svg"))
            return "image/svg+xml";
        
        return sFormat;
    }


	/**
	 * returns the format string for use in http request
	 * 
	 * @return format
	 */
	public String getFormat() {
		// png and gif match in any case, jpg only in lower case; anything else is returned as
		// configured.
		String sReturnFormat = "";
		if (sFormat.equalsIgnoreCase("png")) {
			sReturnFormat = "image/png";
		} else if (sFormat.equals("jpg")) {
			sReturnFormat = "image/jpeg";
		} else if (sFormat.equalsIgnoreCase("gif")) {
			sReturnFormat = "image/gif";
		} else {
		    sReturnFormat = sFormat;
		}
		return sReturnFormat;
	}

	public void setLive(String sLive) {
		this.sLive = sLive;
	}

	public int getLive() {
		// Unset gives 0; non-numeric text throws NumberFormatException.
		return (sLive != null) ? Integer.parseInt(sLive) : 0;
	}

    @Override
    public String     getName() {
		return sName;
	}
    
    public void setName(String sName) {
        this.sName = sName;
    }

	@Override
	public String	getUniqueName() {
		return sName;
	}
	
    public Rectangle getWMSBBOX() {
        return BBox;
    }
	
	public void loadLayers(DOMData aDoc, String sURL) throws MException {
	    // Loads only the direct Layer children of the document root, in document order, with the
	    // last load flag false. A null document or one without Layer children keeps the current
	    // WMSLayers.
	    if (aDoc == null) return;
        // Layer
	    Element RRoot = (Element) aDoc.getRootNode();
        NodeList Nodes = RRoot.getChildNodes();
    	int n = 0;
    	if (Nodes != null) {
            for (int iNode = Nodes.getLength(); --iNode >= 0; ) {
            	Node NodeC = Nodes.item(iNode);
            	if (NodeC.getNodeName().equals("Layer")) {
            		n++;
            	}
            }
    	}
	    
        if (n > 0) {
    		WMSLayers = new WMSLayer[n]; 
            for (int i = 0, iNode = 0; iNode < Nodes.getLength(); iNode++) {
            	Node NodeC = Nodes.item(iNode);
            	if (NodeC.getNodeName().equals("Layer")) {
            		WMSLayers[i] = new WMSLayer();
            		WMSLayers[i].loadFromConfig(aDoc, (Element) NodeC, sURL, false);
            		i++;
            	}
            }
        }
	}

    public Point2D.Double getWMSCenter() {
        // Prefers the configured centre, then the centre of BBox, and returns null when neither
        // exists.
        if (Center != null) return Center;
        if (BBox != null) return new Point2D.Double(BBox.getCenterX(), BBox.getCenterY());
        return null;
    }

    public double getWMSZoom() {
    	return dZoom;
    }

    /**
     * scala beginning is a zoom end
     */
    public double getWMSZoomMin() {
        // Reads the first layer only; 0 when there are no layers.
        if (WMSLayers != null && WMSLayers.length > 0) {
            return WMSLayers[0].getZoomEnd();
        }
    	return 0;
    }

    /**
     * scale end is a zoom start
     */
    public double getWMSZoomMax() {
        if (WMSLayers != null && WMSLayers.length > 0) {
            return WMSLayers[0].getZoomStart();
        }
    	return 0;
    }

    public int getMaxWidth() {
        return iMaxWidth;
    }

    public int getMaxHeight() {
        return iMaxHeight;
    }
    

    public Image getWMSImage() {
        return image;
    }

    public void setWMSImage(Image image) {
        this.image = image;
    }

    /**
     * Builds a GetMap URL: prefix and bbox, then the request and format only when a version is
     * set. SVG falls back to PNG for sights without SVG. fg adds transparency, and the sight's
     * projection fills CRS when no SRS is configured.
     */
    public String getMapURL(GISSight Sight, Rectangle2D DrawRect, String sL, String sS, String sSessionID) {
        int iWidth = Sight.getUserWidth();
        int iHeight = Sight.getUserHeight();
        // Map units per pixel across the view; the LEFT/TOP offsets below are divided by it.
        double dQ = DrawRect.getWidth()/iWidth;

        StringBuffer sURL = getWMSURL(DrawRect, iWidth, iHeight, sL, sS, sSessionID, false);
        if (sVersion != null) {
            sURL.append(bLower ?  "&request=" : "&REQUEST=");
            sURL.append(sRequest == null ? "GetMap" : sRequest);
            sURL.append(bLower ?  "&format=" : "&FORMAT=");
            sURL.append(sFormat.equals("image/svg") && !Sight.bSVG ? "image/png" : sFormat);

            if (isFG()) { // user parts only for original wms url
                String sAdd = Sight.addURLUserPart();
                if (sAdd != null) sURL.append(sAdd);
            }
        }
        if (isFG()) {
        	sURL.append("&TRANSPARENT=TRUE");
        }
        
        // default projection
        if (sSRS == null) {
            sURL.append("&CRS=EPSG:");
            sURL.append(Sight.getProjection());
        }
        // LEFT/TOP tell how many pixels the clipped image starts inside the view. Example: BBox.x
        // 1000, view minX 0 and dQ 2 give LEFT=500. They are skipped when tiling, without BBox, or
        // when the sight uses another projection code.
        if (!isTiling(iWidth, iHeight) && BBox != null && getProjection() == Sight.getProjection()) {
            int iX0 = (int) Math.round((BBox.x-DrawRect.getMinX())/dQ);
            if (iX0 > 0) {
                sURL.append(bLower ?  "&left=" : "&LEFT=");
                sURL.append(iX0);
            }
            // Measured from the top: the view's max Y minus the BBox top edge, in pixels. Only
            // positive offsets are written.
            int iY0 = (int) Math.round((DrawRect.getMaxY()-BBox.y-BBox.height)/dQ); 
            if (iY0 > 0) {
                sURL.append(bLower ?  "&top=" : "&TOP=");
                sURL.append(iY0);
            }
        }
        return sURL.toString();
    }

    // Kui Sight puudub...
    public String getMapURL(Rectangle2D aDrawRect, int iWidth, int iHeight, String sLayers, String sStyles) {

        // The variant without a sight always asks for PNG, and without an SRS it falls back to a
        // fixed EPSG code. No projection comparison gates the offsets.
        StringBuffer sURL = getWMSURL(aDrawRect, iWidth, iHeight, sLayers, sStyles, null, false);
        if (sVersion != null) {
            sURL.append(bLower ?  "&request=" : "&REQUEST=");
            sURL.append(sRequest == null ? "GetMap" : sRequest);
            sURL.append(bLower ?  "&format=image/png" : "&FORMAT=image/png");
        }
        if (isFG()) {
            sURL.append("&TRANSPARENT=TRUE");
        }
        
        if (sSRS == null) {
            sURL.append("&CRS=EPSG:3301");
        }
        if (!isTiling(iWidth, iHeight) && BBox != null) {
            double dQ = aDrawRect.getWidth()/iWidth;
            int iX0 = (int) Math.round((BBox.x-aDrawRect.getMinX())/dQ);
            if (iX0 > 0) {
                sURL.append(bLower ?  "&left=" : "&LEFT=");
                sURL.append(iX0);
            }
            int iY0 = (int) Math.round((aDrawRect.getMaxY()-BBox.y-BBox.height)/dQ); 
            if (iY0 > 0) {
                sURL.append(bLower ?  "&top=" : "&TOP=");
                sURL.append(iY0);
            }
        }
        return sURL.toString();
    }

    /**
     * Adds "&" when the server URL already has a query and "?" otherwise. The version is included
     * only when known, and lang is appended as given.
     */
    public String getCapabilitiesURL(String sLang) {
        StringBuffer aURL = new StringBuffer(sServer);
        int i = aURL.indexOf("?");
        if (i > 0) {
            aURL.append("&");
        } else {
            aURL.append("?");
        }
        if (sVersion != null) {
            aURL.append(bLower ? "version=" : "VERSION=");
            aURL.append(sVersion);
        }
        aURL.append(bLower ? "&request=GetCapabilities" : "&REQUEST=GetCapabilities");
        if (sLang != null) {
            aURL.append("&lang=");
            aURL.append(sLang);
        }
        return aURL.toString();
    }
    
    /**
     * Builds the overview-map URL from RefBBox and the reference image size; requires BBox when
     * RefBBox is missing.
     */
    public String getRefMapURL(GISSight Sight, String sSessionID) {
        int iWidth = getRefWidth();    		
        int iHeight = getRefHeight();    		
      
        if (RefBBox == null) {
        	double dX = BBox.getCenterX();
        	double dY = BBox.getCenterY();
        	// The extent is padded by 20% and fitted to the reference image aspect. BBox 1000×500
        	// with a 200×100 image gives 6 units per pixel both ways, so RefBBox is 1200×600
        	// around the BBox centre and is cached for later calls.
        	double dQ = 1.2*BBox.getWidth()/iWidth;
        	double dQH = 1.2*BBox.getHeight()/iHeight;
        	
        	if (dQH > dQ) dQ = dQH;
        	int iW = (int) Math.round(dQ*iWidth);
        	int iX = (int) Math.round(dX-iW/2);   
        	int iH = (int) Math.round(dQ*iHeight);
        	int iY = (int) Math.round(dY-iH/2);    		
	   	    RefBBox = new Rectangle(iX, iY, iW, iH); 
        }
        StringBuffer sURL = new StringBuffer(sServer); 
        sURL.append(sServer.indexOf('?') > 0 ? "&" : "?");
        sURL.append(bLower ? "&request=" : "REQUEST=");
        sURL.append(sRequest == null ? "GetMap" : sRequest);
        sURL.append(bLower ? "&bbox=" : "&BBOX=");
        sURL.append(Math.round(RefBBox.getMinX())); sURL.append(",");
        sURL.append(Math.round(RefBBox.getMinY())); sURL.append(",");
        sURL.append(Math.round(RefBBox.getMaxX())); sURL.append(",");
        sURL.append(Math.round(RefBBox.getMaxY()));   
        
        sURL.append("&WIDTH="); 
        sURL.append(iWidth);
        sURL.append("&HEIGHT="); 
        sURL.append(iHeight);
        sURL.append(bLower ? "&format=" : "&FORMAT=");
        sURL.append(sFormat.equals("image/svg") && !Sight.bSVG ? "image/png" : sFormat);
        sURL.append("&SCALEBAR=off");
        return sURL.toString();
    }
    static int iRefMinSize = 10;
    /**
     * Returns the current view as a pixel rectangle on the reference image, or null before a view
     * or RefBBox exists.
     */
    public Rectangle getRefBox(GISSight Sight) {
    	if ((Sight.DrawRect == null) || (RefBBox == null)) return null;
    
    	// Reference pixels per map unit: width 200 over RefBBox width 1200 is 1/6.
    	double dRefQ = ((double) getRefWidth())/RefBBox.getWidth();

    	int iL = (int) Math.round((Sight.DrawRect.getMinX()-RefBBox.getMinX())*dRefQ);
    	int iT = (int) Math.round((RefBBox.getMaxY()-Sight.DrawRect.getMaxY())*dRefQ);

        int iW = (int) Math.round(Sight.DrawRect.getWidth()*dRefQ);
        // Tiny boxes are widened around their centre: a 30-unit view at 1/6 is 5 px, so it grows
        // to 10 px and shifts left by 2.
        if (iW <= iRefMinSize) { // keep the box at least the minimum size
            iL -= (iRefMinSize-iW)/2;
            iW = iRefMinSize;
        }
        
    	int iH = (int) Math.round(Sight.DrawRect.getHeight()*dRefQ);
    	if (iH <= iRefMinSize) { 
            iT -= (iRefMinSize-iH)/2;
    	    iH = iRefMinSize;
    	}

    	return new Rectangle(iL, iT, iW, iH);
    }

    public String getInfoURL(GISSight Sight, Rectangle2D DrawRect, int iWidth, String sL, String sS, String sSessionID, Point2D aP, int iCount) {
        // A null click point gives a null URL; otherwise it is rounded to whole pixels.
        if (aP == null) return null;
        int iX = (int) Math.round(aP.getX());
        int iY = (int) Math.round(aP.getY());
        return getInfoURL(Sight, DrawRect, iWidth, sL, sS, sSessionID, iX, iY, iCount);
    }
    
    public String getInfoURL(GISSight Sight, Rectangle2D DrawRect, int iWidth, String sL, String sS, String sSessionID, int iX, int iY) {
        return getInfoURL(Sight, DrawRect, iWidth, sL, sS, sSessionID, iX, iY, 1);
    }

    public int getVersion(){
        // 0 when unset; otherwise the third character picks the version: "1.3.0" gives 13 and
        // "1.1.1" gives 11.
        return (sVersion == null) ? 0 : (sVersion.charAt(2) == '3' ? 13 : 11);
    }
    
    public String getInfoURL(GISSight Sight, Rectangle2D DrawRect, int iWidth, String sL, String sS, String sSessionID, int iX, int iY,
                             int iCount) {
        double dQ = DrawRect.getWidth() / iWidth;

        // Without a sight, the height is derived from the view's aspect at the same units per
        // pixel.
        int iHeight = (null != Sight) ? Sight.getUserHeight() : (int) Math.round(DrawRect.getHeight() / dQ);

        StringBuffer aURL = getInfoURL(DrawRect, iWidth, iHeight, sL, sS, sSessionID, iX, iY, iCount);

        if (sSRS == null){ 
        	aURL.append("&CRS=EPSG:");
        	aURL.append(Sight.getProjection());
        }
        // A URL without "http" is resolved against the sight's URL up to its last '/':
        // "base/app/page" plus "wms?x" gives "base/app/wms?x".
        if (aURL.indexOf("http") < 0) {
            // relative path
            String sApplURL = Sight.getURL();
            int    i = sApplURL.lastIndexOf('/');   
            return sApplURL.substring(0, ++i) + aURL.toString();
        }
	
        return aURL.toString();
    }

	/**
	 * Builds a GetFeatureInfo URL on the info base URL (bInfo true). Unlike GetMap, REQUEST is
	 * always written. The same layer string is both drawn and queried, and I/J carry the clicked
	 * pixel.
	 */
	public StringBuffer getInfoURL(Rectangle2D DrawRect, int iWidth, int iHeight, String sL, String sS, 
							String sSessionID, int iX, int iY, int iFC) { // iX, iY Clicked X, Y
		StringBuffer sURL = getWMSURL(DrawRect, iWidth, iHeight, sL, sS, sSessionID, true);
		sURL.append(bLower ? "&request=" : "&REQUEST=");
		sURL.append("GetFeatureInfo");

		sURL.append("&QUERY_LAYERS="); 
		sURL.append(sL);
		
		sURL.append("&I="); 
		sURL.append(iX);
		sURL.append("&J="); 
		sURL.append(iY);
		sURL.append("&FEATURE_COUNT=");
		sURL.append(iFC);
		sURL.append("&INFO_FORMAT="); 
		sURL.append((sInfoFormat != null) ? sInfoFormat : "application/vnd.ogc.gml");

		return sURL;
	}
	
public String getLayersOld(GISSight Sight) {

    // Returns the configured layer string, or an empty string when none is set.
    StringBuffer Ls = (sLayers != null) ? new StringBuffer(sLayers) : new StringBuffer();
    return Ls.toString();
}

public boolean isTiling(int iWidth, int iHeight) {
    // Tiling is on only when scales exist and the max width is positive and at most 256; the
    // arguments do not affect the result.
    return (isScaled() && (iMaxWidth > 0) && (iMaxWidth <= 256));
}

public StringBuffer getWMSURL(Rectangle2D aDrawRect, int iWidth, int iHeight, 
        String sL, String sS, String sSessionID, boolean bInfo) {
	// The prefix comes first; the bbox and size are appended only when not tiling, because tiles
	// get their own bbox later.
	double dQ = aDrawRect.getWidth() / iWidth;

	StringBuffer sURL = _getWMSURL(dQ, sL, sS, sSessionID, bInfo);

	if (!isTiling(iWidth, iHeight)) {
        setWMSBBox(sURL, aDrawRect, iWidth, iHeight);
	}
    return sURL;
}
/**
 * Appends the requested extent and pixel size. The view is clipped to BBox per axis, and the pixel
 * size is capped by iMaxWidth/iMaxHeight, shrinking the extent to match.
 */
public boolean setWMSBBox(StringBuffer sURL, Rectangle2D DrawRect, int iWidth, int iHeight) {
    double dQ = DrawRect.getWidth()/iWidth;
	double x0 = 0, y0 = 0, w = 0, h = 0; 
    
    if (BBox != null) {
        // Per axis: when the view starts inside BBox, keep its start and take what remains of
        // BBox. Otherwise start at the BBox edge. BBox 0..1000 and a view 500..1500 give x0 500
        // and w 500.
        if (DrawRect.getMinX() >= BBox.x) {
            x0 = DrawRect.getMinX();
            w = BBox.x+BBox.width-x0;
            if (w >= DrawRect.getWidth()) w = DrawRect.getWidth();
        } else {
            x0 = BBox.x;
            w = DrawRect.getMinX()+DrawRect.getWidth()-x0;
            if (w > BBox.width) w = BBox.width;
        }
        if (DrawRect.getMinY() >= BBox.y) {
            y0 = DrawRect.getMinY();
            h = BBox.y+BBox.height-y0;
            if (h >= DrawRect.getHeight()) h = DrawRect.getHeight();
        } else {    
            y0 = BBox.y;
            h = DrawRect.getMinY() + DrawRect.getHeight()-y0;
            if (h >= BBox.height) h = BBox.height;
        } 
    }
    
    // No BBox, or no overlap on either axis, sends the whole view instead.
    if (BBox == null || (w <= 0) || (h <= 0)) {
        x0 = DrawRect.getMinX();
        w = DrawRect.getWidth();
        y0 = DrawRect.getMinY();
        h = DrawRect.getHeight(); 
    } 
        
    // At dQ 2, w 500 is 250 px. With iMaxWidth 200 the width becomes 200 px and w becomes 400, so
    // the extent stays consistent with the pixels.
    int iW = (int) Math.round(w/dQ);
    if (iMaxWidth > 0 && iW > iMaxWidth) {
        iW = iMaxWidth;
        w = iW*dQ;
    }
    int iH = (int) Math.round(h/dQ);
    if (iMaxHeight > 0 && iH > iMaxHeight) {
        iH = iMaxHeight;
        h = iH*dQ;
    }

    if (sVersion != null) {
        sURL.append(bLower ?  "&bbox=" : "&BBOX=");
    } else {
        sURL.append("&rect=");
    }
    // geographic coordinates need more decimals
    int iComma = (getProjection() == Projection.CS_LL) ? 8 : 2;
    // bXY false writes y before x for every corner.
    if (bXY) {
        sURL.append(GlobalData.DoubleToString(x0, iComma));
        sURL.append(",");
        sURL.append(GlobalData.DoubleToString(y0, iComma));
        sURL.append(",");
        sURL.append(GlobalData.DoubleToString(x0+w, iComma));
        sURL.append(",");
        sURL.append(GlobalData.DoubleToString(y0+h, iComma));
    } else {
        sURL.append(GlobalData.DoubleToString(y0, iComma));
        sURL.append(",");
        sURL.append(GlobalData.DoubleToString(x0, iComma));
        sURL.append(",");
        sURL.append(GlobalData.DoubleToString(y0+h, iComma));
        sURL.append(",");
        sURL.append(GlobalData.DoubleToString(x0+w, iComma));
    }
    sURL.append(bLower ?  "&width=" : "&WIDTH=");
    sURL.append(iW); 
    
    sURL.append(bLower ?  "&height=" : "&HEIGHT=");
    sURL.append(iH);
    return true;
}
/**
 * Tile variant: writes the given extent unclipped, with two decimals, and takes the pixel size
 * straight from the clip rectangle.
 */
public boolean setWMSBBox(StringBuffer sURL, Rectangle2D aDrawRect, Rectangle aClipRect) {	
    if (sVersion != null) {
        sURL.append(bLower ?  "&bbox=" : "&BBOX=");
    } else {
        sURL.append("&rect=");
    }
    if (bXY) {
        sURL.append(GlobalFunc.DoubleToString(aDrawRect.getMinX(),2)); sURL.append(",");
        sURL.append(GlobalFunc.DoubleToString(aDrawRect.getMinY(),2)); sURL.append(",");
        sURL.append(GlobalFunc.DoubleToString(aDrawRect.getMaxX(),2)); sURL.append(",");
        sURL.append(GlobalFunc.DoubleToString(aDrawRect.getMaxY(),2));
    } else {
        sURL.append(GlobalFunc.DoubleToString(aDrawRect.getMinY(),2)); sURL.append(",");
        sURL.append(GlobalFunc.DoubleToString(aDrawRect.getMinX(),2)); sURL.append(",");
        sURL.append(GlobalFunc.DoubleToString(aDrawRect.getMaxY(),2)); sURL.append(",");
        sURL.append(GlobalFunc.DoubleToString(aDrawRect.getMaxX(),2));
    }
    sURL.append(bLower ?  "&width=" : "&WIDTH=");
    sURL.append(aClipRect.width); 
    
    sURL.append(bLower ?  "&height=" : "&HEIGHT=");
    sURL.append(aClipRect.height);
    return true;

}
private StringBuffer _getWMSURL(double dQ, String sL, String sS, String sSessionID, boolean bInfo) {
    // The layer name "aadress" selects the address URL. Info requests use sInfoURL when it is set,
    // and everything else uses sServer.
    StringBuffer sURL = new StringBuffer((sL != null && sL.equals("aadress")) ? getAddressURL() : ((bInfo && sInfoURL != null) ? sInfoURL : sServer));
    int i = sURL.indexOf("?");
    if (i > 0) {
    	sURL.append("&");
	} else {
		sURL.append("?");
	}
    if (sVersion != null) {
        sURL.append(bLower ?  "version=" : "VERSION=");
        sURL.append(sVersion);
    }
    // LAYERS and STYLES are added only when no custom request is configured.
    if (sRequest == null) {
        if (sL != null) {
            sURL.append(bLower ?  "&layers=" : "&LAYERS=");
            sURL.append(sL);
        }
        if (sS != null) {
            sURL.append(bLower ?  "&styles=" : "&STYLES=");
            sURL.append(sS);
        }
    }
    // 1.1.1 uses SRS, 1.3.0 uses CRS
    if (sSRS != null){
        // Lower-case mode always writes "srs"; otherwise version 13 writes CRS and all others SRS.
        sURL.append(bLower ?  "&srs=" : ((iVersion == 13) ? "&CRS=" : "&SRS="));
        sURL.append(sSRS);
    }
    // A session id is sent only when an Auth_URL is configured and an id was given.
    if (sAuthURL != null && sSessionID != null) {
            sURL.append("&SESSID=" + sSessionID);
    }
    // Unscaled sources get a new counter value on every call, so no two of their URLs are equal.
    if (!isScaled()) sURL.append("&id=" + (++jama));
    return sURL;
}
public static int getParameterInt(String sURL, String sName) {
    int iRet = 0;
    // Finds "name=" and reads up to the next "&". A match at index 0, or a value with no following
    // "&", gives 0: in "a?WIDTH=256&x" WIDTH gives 256. Non-numeric text throws.
    int iS = sURL.indexOf(sName + "=");
    if (iS > 0) {
        iS += (sName.length() + 1);
            int iE = sURL.indexOf("&", iS);
            if (iE > 0) {
                String s = sURL.substring(iS, iE);
                if (s != null) {
                    iRet = Integer.valueOf(s);
                }
            }
    }
    return iRet;
}
/**
 * Fetches the Auth_URL document and returns the ServiceException text after its last ": ", or null
 * when the fetch fails or the element is missing. A copy goes to the sight's temp path, and
 * failures to write it are ignored.
 */
public String getSessionID(GISSight Sight) {
    String sValue = null;
    DOMData Doc = MessageToServlet.getHttpRequestDOM(sAuthURL, null);
    if (Doc != null) {
        try {
        	String sTempPath = Sight.getTempPath();
        	if (sTempPath != null) Doc.writeFile(sTempPath, "EOMAP.xml");
        } catch (Throwable e) { }
        Node Root = Doc.getRootNode();
        sValue = Doc.getValue((Element) Root, "ServiceException");
        if (sValue != null) {
            int i = sValue.lastIndexOf(": ");
            if (i >= 0) sValue = sValue.substring(i+2);
        }
        Doc.close();
    }
    return sValue;
}
private int iProjection = 0;

/**
 * Parses the number after ":" in the SRS, such as "EPSG:3301" to 3301, and caches it. Once
 * non-zero it is never recomputed, so a later setWMSSRS has no effect on it. Without a colon it
 * stays 0.
 */
public int getProjection() {
    if (iProjection == 0 && sSRS != null) {
        int iS = sSRS.indexOf(":");
        if (iS > 0) iProjection = Integer.parseInt(sSRS.substring(++iS));
    }
    return iProjection;
}


public WMSLayer getLayerByName(String sName) {
    if (WMSLayers != null) 
    {
        // Searches from the end, so with duplicate names the last one in array order is returned.
        for (int i = WMSLayers.length; --i >= 0 ; ) {
            if (WMSLayers[i].getName().equals(sName)) {
                return WMSLayers[i];
            }
        }
    }
    return null;
}

public WMSLayer getLayer(int iLayer) {
    return (WMSLayers != null && iLayer >= 0 && iLayer < WMSLayers.length) ? WMSLayers[iLayer] : null;
}

/**
 * Applies a layer form: visibility from ID_SHOW, update messages for each non-empty ID_UPDATE, and
 * styles from ID_STYLE. getWMSLayersOld returns null as defined here, so this returns false at
 * once.
 */
public boolean saveFormOld(GISSight MySight, HttpServletRequest Request) {
	WMSSightLayer[] Layers = getWMSLayersOld(MySight);
	if (Layers == null) return false;
	String[] TO = Request.getParameterValues("ID_SHOW");
	for (int i = Layers.length; --i >= 0;) {
	    Layers[i].changeVisibility(TO);
	}
    MySight.setBGRedraw();
	// WMS
	String[] UP = Request.getParameterValues("ID_UPDATE");
	if (UP != null) {
		for (int i = UP.length; --i >= 0;) {
            if (UP[i] != null && UP[i].length() > 0) {
    		    // Each id becomes an UpdateMap message for all of that object, and each one marks
    		    // the background for redraw.
    		    GISSight.sendMessage("REQUEST=UpdateMap&OBJECT=" + UP[i] + ":ALL");
    		    MySight.setBGRedraw();
            }
		}
	}
	// Styles
	int n = Layers.length;
	String[] STYLE = Request.getParameterValues("ID_STYLE");
	// Styles are applied only when exactly one value per layer arrives; a mismatch skips them, but
	// true is still returned.
	if (STYLE != null && STYLE.length == n) {
		for (int i = n; --i >= 0;) {
			Layers[i].setStyle(STYLE[i]);
		}
		return true;
	}
	return true;
}

public WMSSightLayer[] getWMSLayersOld(GISSight MySight) {
	return null;
}
/**
 * Rows count each layer once, followed by its sublayers when it is in the menu. Action 3 moves the
 * row up, 4 moves it down, and 5 toggles menu membership for top layers only, making the layer
 * visible when opened. A matching row returns true even when no move is possible.
 */
public boolean ctrlLayerOld(GISSight Sight, int iRow, int iRet) {
	WMSSightLayer[] Layers = getWMSLayersOld(Sight);
	if (Layers != null) {
		int iR = 0;
		for (int i = 0, n = Layers.length; i < n; i++) {
            WMSSightLayer L = Layers[i];
			if (iR == iRow) {
				if (iRet == 3 && i > 0) {
					Layers[i] = Layers[i-1];
					Layers[i-1] = L;
				} else if (iRet == 4 && i < n-1) {
					Layers[i] = Layers[i+1];
					Layers[i+1] = L;
				} else if (iRet == 5) {
					L.setInMenu(!L.isInMenu());
					if (L.isInMenu()) L.setVisibility(true);
				}
				return true;
			}
			iR++;
			if (L.isInMenu()) {
				int nn = L.getSublayersCount();
				if (iRow >= iR && iRow < (iR + nn)) {
					iRow -= iR;
					WMSSightLayer[] Ls = L.getSublayers();
					WMSSightLayer Layer = Ls[iRow];
					if (iRet == 3 && iRow > 0) {
						Ls[iRow] = Ls[iRow-1];
						Ls[iRow-1] = Layer;
					} else if (iRet == 4 && iRow < nn-1) {
						Ls[iRow] = Ls[iRow+1];
						Ls[iRow+1] = Layer;
					}
					return true;
				}
				iR +=  nn;
			}
		}
	}
	return false;
}

public int ctrlFormXMLold(GISSight MySight, HttpServletRequest Request) {
	// ID_RETURN 1 saves the form. Other values pack action and row: 305 means row 5, action 3. A
	// value below 100 has no action and gives 0.
	String sRet = Request.getParameter("ID_RETURN");
	int iRet = 0;
	if (sRet != null) {
		iRet = Integer.parseInt(sRet);
		if (iRet == 1) {
			iRet = (saveFormOld(MySight, Request)) ? 1 : 0;
		} else {
			int iRow = iRet % 100;
			iRet /= 100;
			if (iRet > 0) {
				iRet = ctrlLayerOld(MySight, iRow, iRet) ? 1 : 0;
			} else iRet = 0;
		}
	}
	return iRet;
}

public WMSLayer[] getLayers() {
    return WMSLayers;
}

public boolean isAuth() {
	if (sAuthURL != null) return true;
	return false;
}

public boolean isLower() {
    return bLower;
}

public void setLower(boolean lower) {
    this.bLower = lower;
}

/**
 * Compares the class attribute case-insensitively; loadFromConfig must have set sClass.
 */
public boolean isBG() {
    return sClass.equalsIgnoreCase("bg");
}

public boolean isFG()
{
    return sClass.equalsIgnoreCase("fg");
}

public String getURL(boolean bInfo) {
    // Info requests prefer the separate info URL when one is configured.
    return ((bInfo && sInfoURL != null) ? sInfoURL : sServer); 
}

/** Returns sAddressURL, or if it's null, then sServer. */
public String getAddressURL() {
    return (sAddressURL != null) ? sAddressURL : sServer;
}

public Rectangle getRefBBox() {
    return RefBBox;
}

public int getRefHeight() {
    return iRefHeight;
}

public int getRefWidth() {
    return iRefWidth;
}

public String getLayersURL() {
    return sLayersURL;
}

public WMSLayer getWMSBGLayers(int iCurBGLayer) {
    // No bounds check: an out-of-range index or a missing list throws, unlike getWMSBGLayer.
    return WMSBGLayers[iCurBGLayer];
}

@Override
public String getValue() {
    return Integer.toString(iValue);
}

@Override
public int getIntValue() {
    return iValue;
}

public void setValue(int value) {
    this.iValue = value;
}

public boolean isGoogleMap() {
    return (sName != null && sName.indexOf("Google") >= 0);
}

/**
 * Clips a tile's extent and pixel rectangle to BBox in place. It returns false only when the
 * overlap is empty and true otherwise, including the fully contained case, which changes nothing.
 * dQ comes from the incoming rectangles, so it must be read before they are modified.
 */
public boolean testWMSBBox(Rectangle2D aDrawRect, Rectangle aClipRect) {
    boolean bContain = true;
    double dQ = aDrawRect.getWidth()/aClipRect.getWidth();
    double x0 = 0, y0 = 0, w = 0, h = 0;
    if (BBox != null) {
        if (aDrawRect.getMinX() >= BBox.x) {
            x0 = aDrawRect.getMinX();
            w = BBox.x+BBox.width-x0;
            if (w >= aDrawRect.getWidth()) {
                w = aDrawRect.getWidth();
            } else {
                bContain = false;
            }
        } else {
            x0 = BBox.x;
            w = aDrawRect.getMinX()+aDrawRect.getWidth()-x0;
            if (w > BBox.width) w = BBox.width;
            bContain = false;
        }
        if (aDrawRect.getMinY() >= BBox.y) {
            y0 = aDrawRect.getMinY();
            h = BBox.y+BBox.height-y0;
            if (h >= aDrawRect.getHeight()) {
                h = aDrawRect.getHeight();
            } else {
                bContain = false;
            }
        } else {    
            y0 = BBox.y;
            h = aDrawRect.getMinY() + aDrawRect.getHeight() - y0;
            if (h >= BBox.height) h = BBox.height;
            bContain = false;
        } 
        if (!bContain) {
            if (w <= 0 || h <= 0) return false;
            int iW = (int) Math.round(w/dQ);
            int iH = (int) Math.round(h/dQ);
            int iL = (int) Math.round((x0-aDrawRect.getMinX())/dQ);
            // Top offset in pixels from the tile's top edge down to the BBox top, clamped at 0.
            // The left offset is not clamped.
            int iT = (int) Math.round((aDrawRect.getMinY()+aDrawRect.getHeight()-BBox.y-BBox.height)/dQ); 
            if (iT < 0) iT = 0;
            aDrawRect.setRect(x0, y0, w, h);
            aClipRect.setRect(iL, iT, iW, iH);
        }
    }
    return true;
}
public String getDefaultLayers() {
    return sLayers;
}

public String getDefaultStyles() {
    return sStyles;
}

public void addFormXML(DOMData Doc, Node Root) {
    Doc.setChildNodeValue((Element) Root, "title", sName);
}
/**
 * Writes background image entries for the view into Root. When tiling, a TileMap element with the
 * grid parameters comes first, then one bg element per grid cell. Without tiling, entries carry
 * the whole URL or its own size parameters.
 */
public void addBGXML(DOMData Doc, Node Root, String sBG_URL, Rectangle2D DrawRect, int iW, int iH, int iNew) {
	boolean bTiling = isTiling(iW, iH);
    int iJumpW = bTiling ? iMaxWidth : iW;
    int iJumpH = bTiling ? iMaxHeight : iH;
    
    double dQ = DrawRect.getWidth()/iW;

    double dW = iJumpW*dQ;
    double dH = iJumpH*dQ;

    int     iLeft = 0; 
    int     iTop0 = 0;
    double  dX = DrawRect.getMinX(); 
    double  dY0 = DrawRect.getMaxY();
    
    // Tiles are snapped to a grid anchored at the BBox corner. With BBox minX 0, a tile width of
    // 512 units and a view minX of 1300, the column starts at 1024 and iLeft is -138 px at dQ 2.
    if (isScaled()) {
        double  dX0 = getWMSBBOX().getMinX(); 
        int     iX = (int) Math.floor((DrawRect.getMinX() - dX0)/dW);
        dX = dX0 + dW*iX;
        iLeft = -(int) Math.round((DrawRect.getMinX()-dX)/dQ);

        // With bUp the grid counts up from the BBox bottom and the next row line above the view
        // top is taken; otherwise rows count down from the BBox top.
        if (bUp) {
            double  dY00 = getWMSBBOX().getMinY();
            int     iY = (int) ((int) Math.floor(DrawRect.getMaxY() - dY00)/dH);
            iY++;
            dY0 = dY00 + dH*iY;
        } else {
            double  dY00 = getWMSBBOX().getMaxY();
            int     iY = (int) Math.floor((dY00 - DrawRect.getMaxY())/dH);
            dY0 = dY00 - dH*iY;
        }
        // Negative when the first row starts above the view. The origin then moves down one row
        // when it is at or above the view top.
        iTop0 = -(int) Math.round((dY0-DrawRect.getMaxY())/dQ);
        if (dY0 >= DrawRect.getMaxY()) dY0 -= dH;
    } else {
        dY0 -= dH;
    }
    // 1 means the URL already carries a size: the first entry gets the full URL and later entries
    // get blanks.
    int     iX = 0; // kas vahetame URLi

    if (bTiling) {
        // A width already in the background URL means the caller sized the request, so tiling is
        // turned off for this call.
        String s = ISServlet.getURLAttr(sBG_URL, "width");
        if (s != null) {
            Log.info(98, "no add TileMap " + s);
            bTiling = false; 
            iX = 1; 
        } else {
            Log.info(98, "add TileMap");
            Node aMap = Doc.createChildNode(Root, "TileMap");
            Doc.addChildNode(aMap, "x", dX);
            Doc.addChildNode(aMap, "y", dY0);
            Doc.addChildNode(aMap, "left", iLeft);
            Doc.addChildNode(aMap, "top", iTop0);
            Doc.addChildNode(aMap, "step_x", dW); 
            Doc.addChildNode(aMap, "step_y", dH);
            Doc.addChildNode(aMap, "jump_x", iJumpW);
            Doc.addChildNode(aMap, "jump_y", iJumpH);

            Doc.addChildNode(aMap, "url", sBG_URL);
            Doc.addChildNode(aMap, "format", sFormat);
            // tiili BBOX
            Doc.addChildNode(aMap, "x_min", BBox.getMinX());
            Doc.addChildNode(aMap, "x_max", BBox.getMaxX());
            Doc.addChildNode(aMap, "y_min", BBox.getMinY());
            Doc.addChildNode(aMap, "y_max", BBox.getMaxY());
            // A negative iNew stops after the TileMap element, leaving the tiles to be built from
            // it.
            if (iNew < 0) return;
        }
    }
    
    // iW/iMax + 2 columns cover the partial tiles that alignment creates at both edges. With 800
    // px and 256 px tiles that is 5 columns; without a maximum it is one.
    int nW = (iMaxWidth > 0) ? iW/iMaxWidth+2 : 1;
    int jW = nW;
    
    while (--jW >= 0) {
        double dY = dY0;
        int nH = (iMaxHeight > 0) ? iH/iMaxHeight+2 : 1;
        int iTop = iTop0;
        int jH = nH;
        while (--jH >= 0) {
            Node BG = Doc.createChildNode(Root, "bg");
            Doc.addChildNode(BG, "format", sFormat);
            if (bTiling) {
                Rectangle2D.Double aDrawRect = new Rectangle2D.Double(dX, dY, dW, dH);
                Rectangle	aClipRect = new Rectangle(0, 0, iJumpW, iJumpH);
                // Cells outside the view, or outside BBox, get a blank image. Others get the
                // clipped offset and size and a bbox URL for just that tile.
                if (iTop <= iH && iLeft <= iW && testWMSBBox(aDrawRect, aClipRect)) {
                    Doc.addChildNode(BG, "left", iLeft+aClipRect.x);
                    Doc.addChildNode(BG, "top", iTop+aClipRect.y);
                    Doc.addChildNode(BG, "width", aClipRect.width);
                    Doc.addChildNode(BG, "height", aClipRect.height);
                    StringBuffer aURL = new StringBuffer(sBG_URL);
                    setWMSBBox(aURL, aDrawRect, aClipRect);
                    Doc.addChildNode(BG, "url", aURL.toString());
                } else {
                    Doc.addChildNode(BG, "left", iLeft);
                    Doc.addChildNode(BG, "top", iTop);
                    Doc.addChildNode(BG, "width", iJumpW);
                    Doc.addChildNode(BG, "height", iJumpH);
                    Doc.addChildNode(BG, "url", "images/blank.gif");
                }
            } else {
            	if (iX > 0) { 
                    Doc.addChildNode(BG, "left", 0);
                    Doc.addChildNode(BG, "top", 0);
            		Doc.addChildNode(BG, "width", iW);
            		Doc.addChildNode(BG, "height", iH);
            		Doc.addChildNode(BG, "url", sBG_URL);
            		iX = -iX;
            	} else if (iX < 0) {
                	Doc.addChildNode(BG, "left", 0);
                	Doc.addChildNode(BG, "top", 0);
            		Doc.addChildNode(BG, "width", iJumpW);
            		Doc.addChildNode(BG, "height", iJumpH);
            		Doc.addChildNode(BG, "url", "images/blank.gif");
            	} else {
                    // Without tiling, size and offsets are copied from the URL's own parameters,
                    // with offsets defaulting to "0"; a URL without width gets only its url.
                    String s = ISServlet.getURLAttr(sBG_URL, "width");
                    if (s != null) {
                    	Doc.addChildNode(BG, "width", s);
                    	s = ISServlet.getURLAttr(sBG_URL, "height");
                    	if (s != null) Doc.addChildNode(BG, "height", s);
                    	s = GISServlet.getURLAttr(sBG_URL, "left");
                    	Doc.addChildNode(BG, "left", (s != null) ? s : "0");
                    	s = GISServlet.getURLAttr(sBG_URL, "top");
                    	Doc.addChildNode(BG, "top", (s != null) ? s : "0");
                    }
                    Doc.addChildNode(BG, "url", sBG_URL);
            	}
            }
            iTop += iJumpH;
            dY -= dH;
            
        }
        iLeft += iJumpW;
        dX += dW;
        
    }


}

public int getZoomWMS(int iLayer) {
    // -1 when there are no layers; the index is not bounds-checked.
    return (WMSLayers != null) ? WMSLayers[iLayer].getZoomWMS() : -1;  
}

/**
 * Draws background tiles straight into an SVG map, using the same grid alignment as addBGXML. Here
 * dQ is first snapped to a configured scale, and the loops run until the view width and height are
 * covered. iJumpH falls back to the view height when no max height is set.
 */
public void addBGSVG(MapGraphicSVG aMapGr, String sBG_URL, Rectangle2D DrawRect, int iW, int iH) {
    boolean bTiling = isTiling(iW, iH);

    int iJumpW = bTiling ? iMaxWidth : iW;
    int iJumpH = (bTiling && iMaxHeight > 0) ? iMaxHeight : iH;

    double dQ = DrawRect.getWidth()/iW;

    if (isScaled()) dQ = getScale(dQ);
    double dW = iJumpW*dQ;
    double dH = iJumpH*dQ;

    int     iLeft = 0; 
    int     iTop0 = 0;
    double  dX = DrawRect.getMinX(); 
    double  dY0 = DrawRect.getMaxY();
    
    if (isScaled()) {
        double  dX0 = getWMSBBOX().getMinX(); 
        int     iX = (int) Math.floor((DrawRect.getMinX() - dX0)/dW);
        dX = dX0 + dW*iX;
        iLeft = -(int) Math.round((DrawRect.getMinX()-dX)/dQ);

        if (bUp) {
            double  dY00 = getWMSBBOX().getMinY();
            int     iY = (int) ((int) Math.floor(DrawRect.getMaxY() - dY00)/dH);
            iY++;
            dY0 = dY00 + dH*iY;
        } else {
            double  dY00 = getWMSBBOX().getMaxY();
            int     iY = (int) Math.floor((dY00 - DrawRect.getMaxY())/dH);
            dY0 = dY00 - dH*iY;
        }
        iTop0 = -(int) Math.round((dY0-DrawRect.getMaxY())/dQ);
        if (dY0 >= DrawRect.getMaxY()) dY0 -= dH;
    } else {
        dY0 -= dH;
    }

    // One clip rectangle is shared by all tiles, so every tile requests the same pixel size.
    Rectangle	aClipRect = new Rectangle(0, 0, iJumpW, iJumpH);
    
    while (iLeft < iW) {
        double dY = dY0;
        int iTop = iTop0;
        while (iTop < iH) {
            Rectangle2D.Double aDrawRect = new Rectangle2D.Double(dX, dY, dW, dH);
            StringBuffer aURL = new StringBuffer(sBG_URL);
            setWMSBBox(aURL, aDrawRect, aClipRect);
            aMapGr.drawImage((String) null, iLeft, iTop, aClipRect.width, aClipRect.height, aURL.toString());
            aMapGr.log(aURL.toString());
            iTop += iJumpH;
            dY -= dH;
        }
        iLeft += iJumpW;
        dX += dW;
    }
}

public DOMData getCapabilitiesNew(String sUrl) {
    return MessageToServlet.getHttpRequestDOM(sUrl, null);
}

/** Points the layer style images to the server URL without its query part. */
public void redirStylesImageURL() {
    // The query part is removed, so style images point at the bare server address.
    int i = sServer.indexOf('?');
    String sURL = (i > 0) ? sServer.substring(0, i) : sServer;
    if (WMSLayers != null) {
        for (i = WMSLayers.length; --i >= 0; ) {
            if (WMSLayers[i] != null) WMSLayers[i].redirStyleImage(sURL);
        }
    }
}

 }
