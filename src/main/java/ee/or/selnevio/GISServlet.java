/*
 * Adds map handling to the base information-system servlet. On init it builds one shared GISSight,
 * reads an optional map servlet URL into a static field and marks the last configured WMS client
 * as its own. Each request goes first to the base doRequest; if that does not handle it, WMS calls
 * are sent to the first configured WMS server, with the session's sight, when there is one, gating
 * the call through isReady and released with endReady. The XML builders fill DOMData templates
 * from the sight for the main map frame (background tiles, foreground layers, reference map),
 * printing, the button form and the input frame. The input frame decodes an operation code,
 * dispatches it to the sight and turns the resulting return code into the response.
 */
package ee.or.selnevio;

import ee.or.db.Database;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalFunc;
import ee.or.is.ISServlet;
import ee.or.is.Logout;
import ee.or.is.MException;
import ee.or.is.QService;
import ee.or.is.Sight;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.tomcat.util.net.SSLSessionManager;
import org.w3c.dom.Node;

public class GISServlet extends ISServlet {

  private static final long serialVersionUID = 1L;
  /**
   * Created by initSight and used by createSight to find the sight of each request, so it must be
   * set before requests arrive; it is closed in destroy and can be replaced through setSightG.
   */
  public GISSight sightG = null;
  /**
   * Static, so one value is shared by every instance; it stays null until a configuration supplies
   * a non-empty MapServlet URL attribute.
   */
  private static String sMapURL = null;

  public static String getMapURL() {
    return sMapURL;
  }

  public void initSight() {
    sightG = new GISSight(null, this, getConfig());
  }

  @Override
  public void createConfig(ServletConfig servconf) throws ExceptionIS {
    // Makes the configuration a GISConfig, which the casts in doRequest, getWMSClient,
    // getWMSClientCount and getWMSServer depend on.
    appconfig = new GISConfig(this, servconf);
  }

  @Override
  public void init(ServletConfig servconf) throws ServletException {
    // The base init runs first; the steps below read appconfig and getConfig() and expect them to
    // be ready.
    super.init(servconf);
    log("************** GISServlet init start ************************");
    initSight();
    if (sightG != null)
      sightG.init();
    // map servlet
    String sNewMapURL = appconfig.getElemAttr("MapServlet", "URL");
    // A missing or empty attribute leaves the static URL unchanged.
    if (sNewMapURL != null && sNewMapURL.length() > 0) {
      sMapURL = sNewMapURL;
      log("MapURL = " + sMapURL);
    }

    // the last WMS client is our own
    int iWMS = getWMSClientCount() - 1;
    // With no WMS clients configured, iWMS is -1 and no client is marked.
    if (iWMS >= 0) {
      WMSClient aMyClient = getWMSClient(iWMS);
      aMyClient.setOur();
    }

    log("************** GISServlet init end ************************");
  }

  @Override
  public void destroy() {
    log("************** GISServlet destroy start ************************");
    if (sightG != null)
      sightG.close();
    log("************** GISServlet destroy end ************************");
    super.destroy();
  }

  public static double getParameterCoord(HttpServletRequest Request,
      String sName) {
    return Projection.getCoord(Request.getParameter(sName));
  }

  /**
   * Parses a "x1,y1,x2,y2" corner pair into origin and size, with the smaller corner as origin. It
   * returns null when the parameter is missing, when a comma is not found or the first value is
   * empty, or when the width or height comes out as zero. A malformed number throws
   * NumberFormatException.
   */
  public static Rectangle2D.Double getParameterRect(HttpServletRequest request,
      String sName) {
    double dXmin = 0;
    double dYmin = 0;
    double dX = 0;
    double dY = 0;
    String s = request.getParameter(sName);

    if (s != null) {
      int iComma = s.indexOf(',');
      int iFrom = 0;

      if (iComma <= 0) {
        return null;
      }
      // indexOf returns -1 when no further comma exists, so the later checks reject strings with
      // fewer than three commas.
      dXmin = Double.valueOf(s.substring(iFrom, iComma));

      iComma++;

      iFrom = iComma;
      iComma = s.indexOf(',', iFrom);
      if (iComma <= 0) {
        return null;
      }
      dYmin = Double.valueOf(s.substring(iFrom, iComma));

      iComma++;
      iFrom = iComma;
      iComma = s.indexOf(',', iFrom);
      if (iComma <= 0) {
        return null;
      }
      dX = Double.valueOf(s.substring(iFrom, iComma));
      iComma++;
      iFrom = iComma;
      // The fourth value takes the rest of the string, so a fifth comma-separated value makes this
      // parse throw.
      dY = Double.valueOf(s.substring(iFrom));

      // turn the corner pair into origin and size
      if (dX > dXmin)
        dX = dX - dXmin;
      else {
        // Reversed corners swap here: for "10,20,4,30", dX becomes 6 and dXmin becomes 4, while dY
        // becomes 10, giving the rectangle (4, 20, 6, 10).
        dX = dXmin - dX;
        dXmin = dXmin - dX;
      }
      if (dY > dYmin)
        dY = dY - dYmin;
      else {
        dY = dYmin - dY;
        dYmin = dYmin - dY;
      }
    }
    // Equal corners, or a missing parameter that leaves every value at 0, fall through to null.
    if (dX > 0.0 && dY > 0.0)
      return new Rectangle2D.Double(dXmin, dYmin, dX, dY);
    return null;
  }

  @Override
  public Sight createSight(HttpServletRequest aRequest) {
    Sight aSight = null;
    try {
      // An MException from the shared sight is logged and null is returned.
      aSight = sightG.getMySight(aRequest);
    } catch (MException aE) {
      log(aE);
    }
    return aSight;
  }

  /**
   * Builds the main map frame. The background comes either as Google Map centre and zoom, as tiled
   * or single WMS image entries, or as an image loaded into the sight. These are followed by one
   * fg node per foreground client, an optional reference map, and the slider and zoom values. A
   * WIDTH of 0 clears the sight's clip rectangle before anything else.
   */
  public DOMData SightMainFrameXML(GISSight Sight, HttpServletRequest Request)
      throws ExceptionIS {
    String sURL = Request.getRequestURI();
    int iW = getParameterInt(Request, "WIDTH");
    int iH = getParameterInt(Request, "HEIGHT");

    // Request Parameters
    if (iW == 0)
      Sight.ClipRect = null;

    if (Sight.isDebug(6))
      Sight.log("URL=" + sURL + " W=" + iW + " H=" + iH);
    WMSClientSight[] WMSClients = Sight.getWMSClients(Request);

    // Response Report
    DOMData Doc = Sight.getTemplate();
    Node Root = Doc.getRootNode();
    Doc.addChildNode(Root, "width", iW);
    Doc.addChildNode(Root, "height", iH);
    Doc.addChildNode(Root, "url", sURL);

    // Map sections are written only for a positive size; otherwise the document holds just width,
    // height and url.
    if (iW > 0 && iH > 0) {
      Sight.resizeWindow(0, 0, iW, iH);
      if (WMSClients != null) {
        // ======= now background ==========
        int iBG = Sight.getCurrentWMSIndex();
        WMSClientSight Map = Sight.getWMSClient(iBG);
        if (Map.isGoogleMap()) {
          Node BG = Doc.createChildNode(Root, "bg");
          Doc.addChildNode(BG, "google_map", true);
          // needs center and zoom
          Point2D aCenter = Sight.getGoogleCenter();
          Doc.addChildNode(BG, "center_x", aCenter.getX());
          Doc.addChildNode(BG, "center_y", aCenter.getY());
          Doc.addChildNode(BG, "zoom", Sight.getGoogleZoom());
        } else {
          GISUserStat aUserStat = (GISUserStat) Sight.getUserStat();
          if (aUserStat != null)
            aUserStat.incGetMapBG();
          String sBG_URL = Sight.getBG_URL(Request, iBG, iW, iH);
          if (Sight.isDebug(6))
            Sight.log("BG_URL=" + sBG_URL);
          // Images are described to the browser unless the session is both https and IE6, in which
          // case the else branch loads the image into the sight.
          if (!Sight.isHttps() || !Sight.isIE6())
            // IE6 over https gets the image loaded into the session rather than
            // direct to browser
            {
            WMSClient BGClient = WMSClients[iBG].getWMSClient();
            String sFormat = BGClient.getWMSFormat();
            // Only the short names gif and png are mapped to MIME types; any other format string
            // is passed on unchanged.
            if (sFormat.equalsIgnoreCase("gif"))
              sFormat = "image/gif";
            else if (sFormat.equalsIgnoreCase("png"))
              sFormat = "image/png";
            // Without tiling, the jump equals the window size, so both loops below run exactly
            // once.
            boolean bTiling = BGClient.isTiling(iW, iH);
            int iJumpW = bTiling ? BGClient.iMaxWidth : iW;
            int iJumpH = bTiling ? BGClient.iMaxHeight : iH;

            // dQ is map units per pixel. For a DrawRect 1000 units wide, iW 500 and a tile height
            // of 256, dQ is 2 and the first tile's lower edge is 512 units below the top of
            // DrawRect.
            double dQ = Sight.DrawRect.getWidth() / iW;
            double dX = Sight.DrawRect.getMinX();
            double dY = Sight.DrawRect.getMaxY() - dQ * iJumpH;

            // Tiles are emitted column by column; dY restarts at the top for each column and moves
            // down one tile per row. For iW 600 and a tile width of 256, columns start at 0, 256
            // and 512, so the last tile reaches past the window edge.
            for (int iLeft = 0; iLeft < iW; iLeft += iJumpW) {
              dY = Sight.DrawRect.getMaxY() - dQ * iJumpH;
              for (int iTop = 0; iTop < iH; iTop += iJumpH) {
                Node BG = Doc.createChildNode(Root, "bg");
                Doc.addChildNode(BG, "format", sFormat);
                if (bTiling) {
                  Rectangle2D.Double aDrawRect = new Rectangle2D.Double(dX, dY,
                      iJumpW * dQ, iJumpH * dQ);
                  Rectangle aClipRect = new Rectangle(0, 0, iJumpW, iJumpH);
                  // aClipRect is read again after this call, so testWMSBBox may adjust it. When it
                  // returns false, a blank placeholder of full tile size is written instead.
                  if (BGClient.testWMSBBox(aDrawRect, aClipRect)) {
                    Doc.addChildNode(BG, "left", iLeft + aClipRect.x);
                    Doc.addChildNode(BG, "top", iTop + aClipRect.y);
                    Doc.addChildNode(BG, "width", aClipRect.width);
                    Doc.addChildNode(BG, "height", aClipRect.height);

                    // Each tile copies the base URL, so the bbox added for one tile does not carry
                    // into the next.
                    StringBuffer aURL = new StringBuffer(sBG_URL);
                    BGClient.setWMSBBox(aURL, aDrawRect, aClipRect);
                    Doc.addChildNode(BG, "url", aURL.toString());
                  } else {
                    Doc.addChildNode(BG, "url", "blank.gif");
                    Doc.addChildNode(BG, "left", iLeft);
                    Doc.addChildNode(BG, "top", iTop);
                    Doc.addChildNode(BG, "width", iJumpW);
                    Doc.addChildNode(BG, "height", iJumpH);
                  }
                } else {
                  // For a single image, size and position come from the URL's own query
                  // attributes. Height, left and top are written only when width is present, and
                  // left and top default to "0".
                  String s = getURLAttr(sBG_URL, "width");
                  if (s != null) {
                    Doc.addChildNode(BG, "width", s);
                    s = getURLAttr(sBG_URL, "height");
                    if (s != null)
                      Doc.addChildNode(BG, "height", s);
                    s = getURLAttr(sBG_URL, "left");
                    Doc.addChildNode(BG, "left", s != null ? s : "0");
                    s = getURLAttr(sBG_URL, "top");
                    Doc.addChildNode(BG, "top", s != null ? s : "0");
                  }
                  Doc.addChildNode(BG, "url", sBG_URL);
                }
                dY -= iJumpH * dQ;
              }
              dX += iJumpW * dQ;
            }
          }
          // fetch it
          else
            Sight.loadImage(sBG_URL);
        }

        // ======= foreground layers ==========
        for (int iFG = 0; iFG < WMSClients.length; iFG++) {
          WMSClientSight aFG = WMSClients[iFG];

          if (aFG != null && aFG.isFG()) {
            Node FG = Doc.createChildNode(Root, "fg");
            String sFG_URL = null;

            if (aFG.isVisible()) {
              sFG_URL = Sight.getBG_URL(Request, iFG, iW, iH);
            } else
              sFG_URL = "images/blank.gif";

            Doc.addChildNode(FG, "url", sFG_URL);
            if (Sight.isDebug(95))
              Sight.log("FG_URL=" + sFG_URL);
            String sFormat = aFG.getMimeType();
            Doc.addChildNode(FG, "format", sFormat);
            if (Sight.isDebug(95))
              Sight.log("Request MainFrame " + " zoom=" + Sight.iZoomIn
                  + " w=" + iW + " h=" + iH);

            // The filter flag is true only for IE6 with a PNG layer.
            Doc
                .addChildNode(FG, "filter",
                    Sight.isIE6() && sFormat.equalsIgnoreCase("image/png"));
            Doc.addChildNode(FG, "width", iW);
            Doc.addChildNode(FG, "height", iH);
          }
        }
        // ======= finally ref map ==========
        if (Sight.isRefMap()) {
          Node RM = Doc.addChildNode(Root, "ref");
          setRefMapXML(Doc, RM, Sight, Request);
        }
        Doc.addChildNode(Root, "MapQ", Sight.getMapSliderQ());
        Doc.addChildNode(Root, "zoom", Sight.getZoom());
        // The redraw flag is cleared only after a full frame with WMS clients has been written.
        Sight.setRedraw(false);
      } else {
        // No WMS clients: the clip is dropped and the sight is cleared, with no map sections
        // written.
        Sight.ClipRect = null;
        Sight.clearAll();
      }
    }

    return Doc;
  }

  public static DOMData RefMapXML(GISSight Sight, HttpServletRequest Request)
      throws ExceptionIS {
    DOMData Doc = Sight.getTemplate();
    Node Root = Doc.getRootNode();
    setRefMapXML(Doc, Root, Sight, Request);
    return Doc;
  }

  /**
   * Expects the sight's WMS client array to hold a client at the current index. When the client
   * gives no reference box, a 10 by 10 box at the origin is written.
   */
  public static void setRefMapXML(DOMData Doc, Node RM, GISSight Sight,
      HttpServletRequest Request) {
    WMSClientSight[] WMSClients = Sight.getWMSClients(Request);
    int iBG = Sight.getCurrentWMSIndex();
    WMSClient BGClient = WMSClients[iBG].getWMSClient();

    Doc.addChildNode(RM, "width", BGClient.getRefWidth());
    Doc.addChildNode(RM, "height", BGClient.getRefHeight());
    Rectangle RBox = BGClient.getRefBox(Sight);

    if (RBox != null) {
      Doc.addChildNode(RM, "box_l", (int) RBox.getX());
      Doc.addChildNode(RM, "box_t", (int) RBox.getY());
      Doc.addChildNode(RM, "box_w", (int) RBox.getWidth());
      Doc.addChildNode(RM, "box_h", (int) RBox.getHeight());
    } else {
      Doc.addChildNode(RM, "box_l", 0);
      Doc.addChildNode(RM, "box_t", 0);
      Doc.addChildNode(RM, "box_w", 10);
      Doc.addChildNode(RM, "box_h", 10);
    }
  }

  /**
   * Writes one fg entry for printing, taken from the last WMS client only, with PRINT=1 appended
   * and the sight's URL as prefix. width and height go through setChildNodeValue rather than being
   * added.
   */
  public DOMData PrintMapXML(GISSight Sight, HttpServletRequest Request,
      Rectangle2D DrawRect, int iW, int iH) throws ExceptionIS {
    WMSClientSight[] WMSClients = Sight.getWMSClients(Request);

    DOMData Doc = Sight.getTemplate();
    Node Root = Doc.getRootNode();

    Doc.setChildNodeValue(Root, "width", iW);
    Doc.setChildNodeValue(Root, "height", iH);

    if (iW > 0 && iH > 0) {
      if (WMSClients != null) {
        Node FG = Doc.createChildNode(Root, "fg");
        int iFG = WMSClients.length - 1;
        String sFG_URL = Sight.getBG_URL(Request, iFG, iW, iH) + "&PRINT=1";
        Doc.addChildNode(FG, "url", Sight.getURL() + sFG_URL);
        Sight.log(95, "FG_URL=" + sFG_URL);
      }
    }
    return Doc;
  }

  public DOMData MapButtonsFormXML(GISSight Sight) throws ExceptionIS {

    // Request Parameters
    int iZoom = Sight.iZoomIn % 10;

    if (Sight.isDebug(95))
      Sight.log("Request ButtonForm " + " zoom=" + Sight.iZoomIn);

    DOMData Doc = Sight.getTemplate();
    Node Root = Doc.getRootNode();

    Doc.addChildNode(Root, "zoom", iZoom);
    Doc.addChildNode(Root, "width", Sight.getUserWidth());
    Doc.addChildNode(Root, "height", Sight.getUserHeight());
    return Doc;
  }

  /**
   * Handles one input request in three phases. First it decodes either a submitted form or the
   * ShowMapZoom operation with coordinates and size. Then it runs the operation on the sight,
   * which yields the return code iRet. Finally it maps iRet to a comment, markers and the map
   * sections of the response. Operations 99 and 100 return null instead of a document.
   */
  public DOMData MapInputFrameXML(GISSight Sight, HttpServletRequest Request)
      throws ExceptionIS {
    String sZoom = null;
    int iZoomIn = 0;
    int iRet = 0;
    int iOper = 0;
    int iX = 0;
    int iY = 0;
    int iZoom = 0;
    String sComment = null;

    // These defaults stand unless a non-form request with an operation other than 9 reads ShowMapW
    // and ShowMapH.
    int iW = Sight.getUserWidth();
    int iH = Sight.getUserHeight();
    GISUserStat aUserStat = (GISUserStat) Sight.getUserStat();
    if (aUserStat != null)
      aUserStat.incInputRequest();
    Point[] Ps = null;
    boolean bSetMarkers = false;

    // decoding request parameters
    try {
      String sForm = null;
      // For a form, ShowMapZoom is not read, so sZoom stays null and iOper stays 0. A QueryForm
      // puts its query result into iRet.
      if (hasParameter(Request, "Form")) {
        sForm = Request.getParameter("Form");
        if (Sight.isDebug(95))
          Sight.log("Request MapInput form=" + sForm + " ret="
              + getReturn(Request));

        if (sForm.equalsIgnoreCase("QueryForm")) {
          QService aQService = Sight.createQService();
          aQService.init(Request);
          iRet = aQService.doUserQuery(Request);
        }
      } else {
        sZoom = Request.getParameter("ShowMapZoom");
        sComment = Request.getParameter("Comment");
      }

      if (sZoom != null) {
        // An empty ShowMapZoom keeps iZoomIn at 0, meaning operation 0 with zoom mode 0.
        if (sZoom.length() == 0)
          sZoom = "0";
        else
          iZoomIn = Integer.valueOf(sZoom);
        // ShowMapZoom packs the operation (hundreds) and the zoom mode (units)
        iZoom = iZoomIn % 10;
        // For example, 1203 gives operation 12 with zoom mode 3.
        iOper = iZoomIn / 100;
        if (iOper != 50 && iOper != 9) // keep current while tooltip or comment
        {
          String sMarkers = Request.getParameter("Markers");
          bSetMarkers = Sight.setMarkers(sMarkers);
        }
        if (iOper != 9) // setState clears popups so don't call it on Comment
        {
          iRet = Sight.setState(iZoomIn);
          // Zoom mode 2 drops the units digit, so 1202 becomes 1200.
          if (iZoom == 2)
            iZoomIn = (iZoomIn / 10) * 10;
          String s;
          s = Request.getParameter("ShowMapX");
          // Coordinates are parsed as doubles and truncated. A missing value gives -1, which fails
          // the iX > 0 and iY > 0 test below.
          if (s != null && s.length() > 0)
            iX = Double.valueOf(s).intValue();
          else
            iX = -1;

          s = Request.getParameter("ShowMapY");
          if (s != null && s.length() > 0)
            iY = Double.valueOf(s).intValue();
          else
            iY = -1;

          iW = getParameterInt(Request, "ShowMapW");
          iH = getParameterInt(Request, "ShowMapH");
        }

        // This applies only when the whole value is 5 or 6, meaning operation 0; the sight's
        // current zoom value is used instead.
        if (iZoomIn == 5 || iZoomIn == 6)
          iZoomIn = Sight.iZoomIn;
      }

      if (sZoom != null && Sight.isDebug(95))
        Sight.log("Request MapInput " + "zoom=" + sZoom + "(" + Sight.iZoomIn
            + ")" + " op=" + iOper + " return=" + iRet + " x=" + iX + " y="
            + iY + " w=" + iW + " h=" + iH
            + ((sComment != null) ? (" Comment=" + sComment) : ""));
      // operation 43 only logs the client's comment
      if (iOper == 43)
        Sight.log(sComment);

      // processing

      if (iOper == 43)
        iRet = -1;
      // The comment is dropped once logged, so a comment sent by the client is not echoed back.
      sComment = null;
      // we need window for mouse clicking
      if (Sight.ClipRect == null || Sight.DrawRect == null) {
        if (iOper != 99)
          Sight.log("ClipRect is null " + (Sight.ClipRect == null)
              + " or DrawRect is null " + (Sight.DrawRect == null));
      }
      // we want from the last form return 1 go to next
      else if ((iRet == 1 || iRet == -1 || iRet == -2 || sForm != null))
        ;// nothing - we simulate repaint to go to next form
      else if (iOper == 1) {
        // just return XML for this form
        iRet = iW > 0 && iH > 0 ? Sight.resizeWindow(iX, iY, iW, iH) : 1;
        if (iRet > 0)
          Sight.setRedraw(true);
      } else if (iOper == 2) {
        // A width of 99 acts as a flag, and the height is then passed as the argument.
        if (iW == 99)
          Sight.setDrawRect(iH);
        iRet = 1;
      } else if (iOper == 11) {
        Sight.bSVG = false;
        // Return 99 makes the response step add the popup height to iH.
        iRet = 99;
      } else if (iOper == 12) {
        // Without a reference map, iRet keeps the value from setState.
        if (Sight.isRefMap())
          iRet = Sight.getRefMap().setRef(Sight, iX, iY, iW, iH) ? 1 : -1;
      }
      else if (iOper == 14) {
        Sight.setAnchor(null);
        Sight.setMarkers((ArrayList) null);
        iRet = 0;
      }

      else if (iOper == 99
          || iOper == 100) {
        // logout
        iRet = -1;

        // Both logout operations return null, so no response document is built. Operation 100
        // closes the sight, removes the client certificate attribute, logs out through the
        // container and invalidates the SSL session. Operation 99 starts a Logout on the sight
        // only when it has none yet.
        HttpSession aSession = Request.getSession();
        if (Sight.isDebug(1))
          Sight.log("Servlet got logout " + aSession.getId());

        if (iOper == 100) {
          this.closeSight(aSession);
          Request.removeAttribute("javax.servlet.request.X509Certificate");
          Request.logout();

          // the SSL session is reached through an undocumented attribute
          // and invalidated to force the logout
          SSLSessionManager aSM = (SSLSessionManager) Request
              .getAttribute("javax.servlet.request.ssl_session_mgr");
          if (aSM != null)
            aSM.invalidateSession();
        } else if (Sight.Logout == null)
        {
          Sight.Logout = new Logout(this, aSession);
          Sight.Logout.start();
        }
        Sight.iZoomIn = 0;
        return null;
      } else if (iOper == 98) {
        Sight.setDataForm(false);
      }

      // we need coords
      else if (iX > 0 && iY > 0) {
        // Coordinate operations need both values positive, so 0 counts as missing just like -1.
        if (iOper == 50) {
          // tooltip
          sComment = Sight.getTooltip(iX, iY);
          if (sComment != null)
            iRet = 50;
          else
            iRet = -1;
        } else if (iOper == 10) {
          // context
          sComment = Sight.getContext(iW, iX, iY); // XML viewonly
          // The view-only context is tried first. When GlobalFunc.StringToInt gives a non-zero
          // number, that number becomes the return code and the text is dropped; otherwise a
          // non-null text returns 10 together with the comment.
          if (sComment == null)
            sComment = Sight.OnContext(iW, iX, iY);
          // comment may contain only Map_oper
          iRet = GlobalFunc.StringToInt(sComment);
          if (iRet == 0) {
            iRet = sComment == null ? -1 : 10;
          } else
            sComment = null; // not member context
        } else if (iOper == 0) {
          // A rectangle of at most 5 by 5 pixels counts as a click.
          if (iW <= 5 && iH <= 5)
            iRet = Sight.OnClick(iX, iY);
          else // rectangle
            iRet = Sight.setWindow(iX, iY, iW, iH);
        } else if (iOper == 4) {
          iRet = Sight.OnDragged(iW, iX, iY);
        } else if (iOper == 5) {
          // slider
          if (iH == 0 && iW == 0) { // move
            // Slider move in hundredths, so iX 150 moves by 1.5. A zero height with a width under
            // 10 in magnitude zooms by that width. A width or height above 10 in magnitude moves
            // by the rectangle. A width of exactly 10 with height 0 matches none of these and
            // keeps iRet.
            double dX = (iX * 0.01);
            double dY = (iY * 0.01);
            iRet = Sight.moveWindow(dX, dY);
          } else if (iH == 0 && Math.abs(iW) < 10)
            iRet = Sight.zoomWindow(iX, iY, iW);
          else if (Math.abs(iW) > 10 || Math.abs(iH) > 10) {
            iRet = Sight.moveWindow(iX, iY, iW, iH);
          }
        } else
          iRet = Sight.doInputRequest(iOper, Request);
      } else if (iOper == 4) {
        // Operation 4 without coordinates fits the window instead of dragging.
        iRet = Sight.fitWindow();
      } else if (iOper != 0)
        iRet = Sight.doInputRequest(iOper, Request);
      else
        iRet = Sight.hasMarkers() ? 4 : 0;
      if (iZoomIn < 0)
        iZoomIn = 0;
      sZoom = Integer.toString(iZoomIn % 100);
    } catch (Exception e) {
      log(Sight, e);
      // Any exception ends up as return 18 with the sight's error text, through the -2 case below.
      iRet = -2;
    }

    // return stuff
    if (iRet == 0) {
      // An empty result becomes 4 when markers exist, otherwise -1.
      if (Sight.Markers != null)
        iRet = 4;
      else
        iRet = -1;
      log(95, "empty ret=" + iRet);
    } else if (iRet == 2 || iRet == 3 || iRet == 6 || iRet == 8 || iRet == 9
        || iRet == 12 || iRet == 13 || iRet == 18 || iRet == 22 || iRet == 48
        || iRet == 52 || iRet == 98) {
      // These codes take the sight's pending comment and call setComment().
      sComment = Sight.getComment();
      Sight.setComment();
    } else if (iRet == 50) {
      if (sComment == null) {
        sComment = Sight.getComment();
        Sight.setComment();
      }
    } else if (iRet == -2) {
      sComment = Sight.getError();
      iRet = 18;
    }
    else if (iRet == 99) {
      // Grows the reported height by the popup height for return 99.
      iH += Sight.getPopup();
    }

    // markers
    if (bSetMarkers && iRet <= 0)
      iRet = 1;
    if (iRet == 1 && Sight.Markers != null)
      iRet = 5;

    // These codes carry marker pixel positions; a context result of 10 with markers becomes 14.
    if ((iRet >= 4 && iRet <= 6) || iRet == 10 || iRet == 12 || iRet == 13
        || iRet == 22 || iRet == 52) {
      Ps = Sight.getMarkersDrawP();
      if (Ps != null && iRet == 10)
        iRet = 14;
      if (Ps != null && Sight.isDebug(50))
        Sight.log("Markers = " + Ps.length);
    }

    // Any comment still pending on the sight is sent with this response.
    if (sComment == null && Sight.getComment() != null) {
      sComment = Sight.getComment();
      Sight.setComment();
    }

    if (Sight.isDebug(95))
      Sight.log("Response MapInput return=" + iRet
          + ((sComment != null && iOper != 50) ? (" Comment=" + sComment) : ""));

    // Response Report
    DOMData Doc = Sight.getTemplate();
    Node Root = Doc.getRootNode();

    // actual maps
    if (iRet < 200 && Sight.ClipRect != null && Sight.DrawRect != null) {
      if (Sight.isBGRedraw()) {
        // A background redraw forces a negative code to 1 before the frame is written, and
        // afterwards turns -1 or 11 into 1.
        if (iRet < 0)
          iRet = 1;
        if (aUserStat != null)
          aUserStat.incGetMapBG();
        Sight.addMapFrameXML(Doc, Root, Request, iRet);
        if (Sight.getAnchor() != null)
          Sight.getAnchor().setXML(Doc, Root, Sight);
        if (iRet < 0 || iRet == 11)
          iRet = 1;
      } else if (iOper == 5 && iRet == 1) {
        // A slider result of 1 without a background redraw sends only coordinates, the anchor and
        // the reference box.
        Sight.addLLXML(Doc);
        if (Sight.getAnchor() != null)
          Sight.getAnchor().setXML(Doc, Root, Sight);
        if (Sight.isRefMap())
          Sight.getRefMap().addRefBox(Doc, Sight);
      } else if (iOper == 0 && iX == 0 && iY == 0 && iZoom == 0) {
        // A bare operation 0 with zero coordinates and zoom writes the frame with code -1.
        Sight.addMapFrameXML(Doc, Root, Request, -1);
      }
      if (Sight.isFGRedraw()) {
        Sight.setMapFG(Doc, Root, Request, iW, iH);
        if (iRet < 0)
          iRet = 1;
      }

      // With code 1 and a current view, the view's image rectangle is echoed. Otherwise the
      // request position is echoed with the request size, the user size, or the form size for
      // codes 2, 6 and 192.
      if (iRet == 1 && Sight.CurrentView != null) {
        Doc.addChildNode(Root, "ShowMapX", Sight.CurrentView
            .getImageLeft(Sight));
        Doc.addChildNode(Root, "ShowMapY", Sight.CurrentView.getImageTop(Sight));
        Doc.addChildNode(Root, "ShowMapW", Sight.CurrentView
            .getImageWidth(Sight));
        Doc.addChildNode(Root, "ShowMapH", Sight.CurrentView
            .getImageHeight(Sight));
      } else {
        Doc.addChildNode(Root, "ShowMapX", iX);
        Doc.addChildNode(Root, "ShowMapY", iY);
        if (iW > 0 && iH > 0) {
          Doc.addChildNode(Root, "ShowMapW", iW);
          Doc.addChildNode(Root, "ShowMapH", iH);
        } else if (iRet != 2 && iRet != 6 && iRet != 192) {
          if (Sight.ClipRect != null) {
            Doc.addChildNode(Root, "ShowMapW", Sight.getUserWidth());
            Doc.addChildNode(Root, "ShowMapH", Sight.getUserHeight());
          }
        } else // form size
        {
          Doc.addChildNode(Root, "ShowMapW", Sight.iFormW);
          Doc.addChildNode(Root, "ShowMapH", Sight.iFormH);
        }
      }

      // Markers and map XML are left out for tooltip (50) and comment (9) operations.
      if (iOper != 50 && iOper != 9) {
        if (Ps != null)
          Doc.addChildNode(Root, "ShowMarkers", Ps, Sight.getMarkersTooltips());
        Sight.addMapXML(Doc);
      }
      Sight.setRedraw(false);
    }
    else {
      if (iRet > 100)
        Sight.addMapXML(Doc);
    }

    // other info
    if (sComment != null)
      Doc.addChildNode(Root, "Comment", sComment);
    Doc.addChildNode(Root, "ShowMapRet", iRet);
    Doc.addChildNode(Root, "MapOper", iOper);

    Sight.addInputXML(Doc, iOper, iRet);

    return Doc;
  }

  public static Point getCoord(HttpServletRequest Request) {
    int iX = getParameterInt(Request, "ShowMapX");
    int iY = getParameterInt(Request, "ShowMapY");
    return new Point(iX, iY);
  }

  public static Point getCoord(HttpServletRequest Request, String sX, String sY) {
    int iX = getParameterInt(Request, sX);
    int iY = getParameterInt(Request, sY);
    return new Point(iX, iY);
  }

  // ---------------
  // --- Service ---
  // ---------------

  @Override
  public boolean doRequest(HttpServletRequest Request,
      HttpServletResponse Response) throws ExceptionIS {
    // The base class gets the first chance; true means the request is already answered.
    if (super.doRequest(Request, Response))
      return true;

    String sReq = getRequest(Request);

    int iOper;
    // A non-negative result is the WMS operation index used by the switch below.
    if (sReq != null && (iOper = WMSServer.isWMSCall(sReq)) >= 0) {
      GISUserStat aUserStat = null;
      GISSight aSight = null;
      // No session is created here; without a sight the WMS call is still served, just without
      // gating or statistics.
      HttpSession aSession = Request.getSession(false);
      aSight = (GISSight) getSight(aSession);
      if (aSight != null) {
        // A call the sight is not ready for is reported as handled and gets no response body.
        if (!aSight.isReady(iOper)) {
          if (aSight.isDebug(10))
            aSight.log("Request: " + sReq + " ignored");
          return true;
        }
        if (aSight.isDebug(10))
          aSight.log("Request: " + sReq);
        aUserStat = (GISUserStat) aSight.getUserStat();
      }

      GISConfig Conf = (GISConfig) getConfig();
      WMSServer WMSServer1 = Conf.getWMSServer(0); // main
      if (WMSServer1 != null) {
        // the first WMS call gives our own URL: the servers' capabilities are built once from it
        synchronized (Conf) {
          // aSight may be null at this point when the first WMS call arrives without a session.
          if (WMSServer1.getWMSClient() == null)
            Conf.setWMSServerObjects(aSight, Request.getRequestURL().toString());
        }
        try {
          switch (iOper) {
          case 0: // GetCapabilities
            WMSServer1.GetCapabilities(Request, Response);
            break;
          case 1: // GetMap
            WMSServer1.GetMap(Request, Response);
            break;
          case 2: // GetFeatureInfo
            int iW = getParameterInt(Request, "WIDTH");
            int iH = getParameterInt(Request, "HEIGHT");
            int iX = getParameterInt(Request, "X");
            int iY = getParameterInt(Request, "Y");
            String sLayers = Request.getParameter("LAYERS");
            // BBOX may be null when it is missing or malformed; it is passed on as is.
            Rectangle2D.Double DrawRect = getParameterRect(Request, "BBOX");
            WMSServer1
                .GetFeatureInfo(iW, iH, DrawRect, iX, iY, sLayers, Response);
            break;
          case 3: // GetLegendGraphic
            WMSServer1.GetLegendGraphic(Request, Response);
            break;
          default:
            break;
          }
          // endReady runs on both the success path and the error path, releasing what isReady
          // gated.
          if (aSight != null)
            aSight.endReady();
          return true;
        } catch (Throwable aE) {
          if (aSight != null)
            aSight.endReady();
          if (aUserStat != null)
            aUserStat.incErrors();
          if (aSight != null)
            aSight.log(aE);
          final_log("User " + (aSight != null ? aSight.getUserName() : null)
              + " got error!");
          final_log(aE);
          throw new ExceptionIS(aE, "GISServlet Throwable");
        }
      }
    }

    // False lets the caller handle requests that are not WMS calls, or that arrive when no main
    // WMS server is configured.
    return false;
  }

  public GISSight getSight() {
    return sightG;
  }

  public Database getDb() {
    // Requires sightG to be set by initSight first.
    return sightG.getDatabase();
  }

  public void setSightG(GISSight sightG) {
    this.sightG = sightG;
  }

  /**
   * Finds the request's sight and falls back to the user's size when WIDTH or HEIGHT is missing or
   * not positive. When getMap reports a start, the clip rectangle is set to that size. Exceptions
   * are logged and give null.
   */
  public GISSight getMapSight(HttpServletRequest aRequest) throws Throwable {
    GISSight aSight = (GISSight) super.getSight(aRequest);
    if (aSight != null) {
      try {
        boolean bStart = false;
        int iW = getParameterInt(aRequest, "WIDTH");
        int iH = getParameterInt(aRequest, "HEIGHT");
        if (iW <= 0 || iH <= 0) {
          iW = aSight.getUserWidth();
          iH = aSight.getUserHeight();
        }

        bStart = aSight.getMap(aRequest);
        if (bStart) {
          aSight.setClipRect(new Rectangle(0, 0, iW, iH));
        } else if (!hasParameter(aRequest, "BBOX")
            && !hasParameter(aRequest, "PRINT")) {
        }
        return aSight;
      } catch (Exception e) {
        log(e);
        return null;
      }
    }
    return null;
  }

  public GISSight getMapSightOld(HttpServletRequest Request) throws Throwable {
    // Looks up the sight without creating a session; null when there is none.
    HttpSession aSession = Request.getSession(false);
    return (GISSight) getSight(aSession);
  }

  public WMSClient getWMSClient(int i) {
    GISConfig Conf = (GISConfig) getConfig();
    return Conf.getWMSClient(i);
  }

  public int getWMSClientCount() {
    GISConfig Conf = (GISConfig) getConfig();
    // Returns 0 when the configuration holds no client array.
    return Conf.getWMSClients() != null ? Conf.getWMSClients().length : 0;
  }

  @Override
  public void createLogCatalog() {
    super.createLogCatalog();
    // The shared sight's log task is closed after the base class creates the log catalog.
    if (sightG != null && sightG.getLogTask() != null)
      sightG.getLogTask().close();
  }

  public WMSServer getWMSServer(int i) {
    GISConfig Conf = (GISConfig) getConfig();
    return Conf.getWMSServer(i);
  }
}
