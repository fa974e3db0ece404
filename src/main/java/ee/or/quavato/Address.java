/*
 * Resolves a typed address, street or place name, or a map point, to a display name and a
 * coordinate, and moves a GISSight to it. getAddress is the main path. It builds a request URL for
 * the address service and loads the reply into this.Doc. It then picks a single match, and
 * gotoAddress, gotoStreet or gotoPlace navigate the sight and write the results into the caller's
 * DOMData. When the reply has several candidates it returns -1, and the form methods later find
 * the user's choice by ID in that same document. The fields sFindName, Coord, DrawStreet and
 * iRadius are shared state, read afterwards by draw, isSame and isReady.
 */
package ee.or.quavato;

import ee.or.sollavan.Geom;
import ee.or.sollavan.GeomPoint;
import ee.or.sollavan.GeomRectangle;
import ee.or.selnevio.GISSight;
import ee.or.selnevio.GISUserStat;
import ee.or.selnevio.MapGraphic;
import ee.or.selnevio.MapGraphicSVG;
import ee.or.selnevio.Projection;
import ee.or.selnevio.WMSClientSight;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalGIS;
import ee.or.is.ISServlet;
import ee.or.is.Log;
import ee.or.is.MException;
import ee.or.is.MessageToServlet;
import ee.or.is.Sight;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Inherits the Doc field and the DOM helpers from DOMData. Doc always holds the most recent
 * service reply, so every lookup and form method works on whatever was loaded last.
 */
public class Address extends DOMData {

  //Coordinates of the place of interest
  private Point2D Coord = null;
  // Radius around coordinate
  private int iRadius = 0;

  //Address name from User Inpu
  private String sFindName = null;
  // Street from Address search
  private Element DrawStreet = null;

  // User Coordinate reference system Code
  private int iProjection = Projection.CS_L_EST;
  /**
   * Base URL of the address service. getAddressURL fills it from the first WMS entry on its first
   * use and reuses it after that, unless setURL replaced it.
   */
  private String sURL = null;

  /**
   * Konstructor
   */
  public Address(Sight aSight) {
  }

  public Point2D getFindCoord() { return Coord; }

  /**
   * Returns null unless both a coordinate and a positive projection code are set. The point is
   * tagged with iProjection, not with the fixed CS_L_EST used by the goto methods.
   */
  public GeomPoint getFindGeom() {
    return (Coord != null && iProjection > 0) ?
        new GeomPoint(iProjection, Coord):null;
  }
  public void setFindCoord(Point2D Coord) { this.Coord = Coord; }
  /**
   * The text is parsed by GlobalGIS.getCoordFromXY. Whatever that returns, null included, replaces
   * the current coordinate.
   */
  public void setFindCoord(String sCoord) {
    Coord = GlobalGIS.getCoordFromXY(sCoord);
  }

  public String getFindName() { return sFindName; }
  public void setFindName(String sFindName) { this.sFindName = sFindName; }

  public int getProjection() { return iProjection; }
  public void setProjection(int iProjection) {
    this.iProjection = iProjection;
  }
  public String getURL() { return sURL; }
  public void setURL(String sURL) { this.sURL = sURL; }
  public int getRadius() { return iRadius; }
  public void setRadius(int iRadius) {  this.iRadius = iRadius; }

  /**
   * Handles the address choice form. It returns 0 when nothing is loaded, -1 when a document
   * exists but no address was chosen or found, and otherwise the result of gotoAddress. It reads
   * ID_RETURN, ID_ADDRESS and ID_SCROLL_TOP from the request.
   */
  public int getAddressesFormXML(GISSight aSight,
                                        HttpServletRequest Request) {
    int iOutRet = 0;
    if(Doc != null) {
      iOutRet = -1;
      Node RRoot = getRootNode();
      int iRet = ISServlet.getParameterInt(Request, "ID_RETURN");
      int iST = ISServlet.getParameterInt(Request, "ID_SCROLL_TOP");
      // An ID_RETURN of zero or less means the form was not submitted with a choice. Only
      // scroll_top is then written.
      if(iRet > 0) {
        String sID = Request.getParameter("ID_ADDRESS");
        // Loop All Addresses
        if (RRoot.getNodeName().equalsIgnoreCase("ADDRESS")) {
          int iStreet, iCity = 0;
          Element NS, NA;
          //Loop All Cities
          for(Element NC = getElement((Element)RRoot,"CITY");
            NC != null;
            NC = getNextElement((Element)RRoot, "CITY", ++iCity)) {
            iStreet = 0;
            // Loop All Streets
            for(NS = getElement(NC,"STREET");
              NS != null;
              NS = getNextElement(NC, "STREET", iStreet)) {
              int iAddress = 0;
              // Loop All Address
              for(NA = getElement(NS,"ADDRESS");
                NA != null;
                NA = getNextElement(NS, "ADDRESS", iAddress)) {
                if(getChildValue(NA, "ID").equalsIgnoreCase(sID)) {
                  iOutRet = gotoAddress(aSight, this, null, NA);
                  // This break only leaves the address loop. The street loop carries on, and the
                  // city loop stops at the check below once iOutRet is positive.
                  break;
                }
                ++iAddress;
              }
              iStreet++;
            }
            if(iOutRet > 0) break;
          }
        }
        // The result is written as "return" only after a successful jump. The -1 "no choice" value
        // never reaches the document.
        if(iOutRet > 0 )  {
          setChildNodeValue(RRoot,"return",iOutRet);
          // When bit value 4 is set in the result, the sight's marker draw offsets are added as
          // iax and iay, from entries 0 and 1 of the returned array.
          if((iOutRet & 4) == 4) {
            int[] iAXY = aSight.getMarkersDraw();
            setChildNodeValue(RRoot,"iax",iAXY,0,true);
            setChildNodeValue(RRoot,"iay",iAXY,1, true);
          }
        }
      }
      // Passes this document to the sight through addTemplate. This happens whether or not a jump
      // was made, so the form can be shown again.
      aSight.addTemplate(this);
      setChildNodeValue(RRoot, "scroll_top", iST);
    }
    return iOutRet;
  }

  public DOMData getAddressXML(GISSight Sight, String sCommune,
      String sName, boolean bNew) {
    return null;
  }

  /**
   * Builds a GetAddress request URL. The NAME value is encoded as ISO-8859-1. sCommune and bNew do
   * not change the URL.
   */
  public String getAddressURL(GISSight Sight, String sCommune,
      String sName, boolean bNew) {
    if(sURL == null) {
      sURL = Sight.WMS[0].getAddressURL();
    }
    StringBuffer FullURL = new StringBuffer(sURL);
    if(FullURL.indexOf("?")>0) FullURL.append("&");
    else FullURL.append("?");
    FullURL.append("REQUEST=GetAddress");
    FullURL.append("&NAME=");
    try{
      FullURL.append(URLEncoder.encode(sName, "ISO-8859-1"));
    } catch (UnsupportedEncodingException E) {
      // The MException is built but not thrown. If the encoding is missing, the URL is returned
      // with an empty NAME.
      new MException(E);
    }
    return FullURL.toString();
  }

  /**
  * Goto Address
  */
  public int gotoAddress(GISSight aSight, DOMData aDoc, Node aRoot,
    Element NS)
  {
    // With a null element the current sFindName and Coord are used as they are, so a caller can
    // jump to a coordinate it already set.
    if(NS != null) {
      sFindName = getFullAddress(NS);
      Coord = getPoint(NS);
    }
    if(aDoc != null) {
      // A null aRoot defaults to the document root, so address and coord are written at the top
      // level of aDoc.
      if(aRoot == null)  aRoot = aDoc.getRootNode();
      aDoc.setChildNodeValue(aRoot, "address", sFindName);
      aDoc.setChildNode(aRoot, "coord", Coord);
    }
    // Navigation always uses the CS_L_EST projection, whatever iProjection holds. The result is 1
    // when gotoGeom reports success and 0 otherwise.
    Geom aGeom = new GeomPoint(Projection.CS_L_EST, Coord);
    return (aSight.gotoGeom(aGeom))?1:0;
  }

  /**
   * Walks the nesting ADDRESS root, then CITY, then STREET, then ADDRESS, taking the first element
   * at each level. With bOnly set, it returns null as soon as any level has a second element, so
   * only a reply with exactly one address yields a result.
   */
  public Element getOneAddress(boolean bOnly) {
    if(Doc == null) return null;
    Node RRoot = getRootNode();
    if(RRoot == null || !RRoot.getNodeName().equalsIgnoreCase("ADDRESS"))
      return null;
    Element NC = getElement((Element)RRoot,"CITY");
    if(NC == null) return null;
    if(bOnly) {
      if(getNextElement((Element)RRoot, "CITY", 1) != null) return null;
    }
    Element NS = getElement(NC,"STREET");
    if(NS == null) return null;
    if(bOnly) {
      if(getNextElement(NC, "STREET", 1) != null) return null;
    }
    Element NA = getElement(NS,"ADDRESS");
    if(NA == null) return null;
    if(bOnly) {
      if(getNextElement(NS, "ADDRESS", 1) != null) return null;
    }
    return NA;
  }

  /**
   * Builds "street number, city" from the ADDRESS element and its two parent levels, for example
   * "Main 5, Oldtown". The city part and its comma are left out when the city name is empty.
   */
  public String getFullAddress(Element NA) {
    if(Doc != null) {
      StringBuffer FN = new StringBuffer();
      Node NS = NA.getParentNode();
      if(NS != null) {
        FN.append(getChildValue(NS, "NAME"));
        FN.append(" ");
      }
      FN.append(getChildValue(NA, "NR"));
      Node NC = NS.getParentNode();
      if(NC != null) {
        String sCity = getChildValue(NC, "NAME");
        if(sCity != null && sCity.length()>0) {
          FN.append(", ");
          FN.append(sCity);
        }
      }
      return FN.toString();
    }
    return null;
  }

  /**
   * Joins the street NAME with its settlement, municipality and county, separated by ", ". The
   * municipality is skipped when it equals the settlement, ignoring case. For example, NAME=Pine,
   * SETTL_NAME=Lake, R_MUN_NAME=lake and COUNTY_NAME=North give "Pine, Lake, North".
   */
  public String getFullStreet(Element NS) {
    if(Doc != null) {
      StringBuffer FN = new StringBuffer();
      if(NS != null) FN.append(getChildValue(NS, "NAME"));
      String sCity = getChildValue(NS, "SETTL_NAME");
      String sCommune = getChildValue(NS, "R_MUN_NAME");
      if(sCity != null && sCity.length()>0) {
        FN.append(", ");
        FN.append(sCity);
      }
      if(sCommune != null && sCommune.length()>0) {
        if(sCity != null && sCity.equalsIgnoreCase(sCommune)) ;
        else {
          FN.append(", ");
          FN.append(sCommune);
        }
      }
      String sCounty = getChildValue(NS, "COUNTY_NAME");
      if(sCounty != null && sCounty.length()>0) {
        FN.append(", ");
        FN.append(sCounty);
      }
      return FN.toString();
    }
    return null;
  }

  public String getStreetName(Element NS) {
    if(Doc != null) {
      StringBuffer FN = new StringBuffer();
      if(NS != null) FN.append(getChildValue(NS, "NAME"));
      return FN.toString();
    }
    return null;
  }

  /**
   * Builds a GetStreets request. It always reads the base URL from the sight's first WMS entry and
   * ignores the cached sURL.
   */
  public String getStreetURL(GISSight Sight, String sCommune, String sName) {
    StringBuffer FullURL = new StringBuffer(Sight.WMS[0].getAddressURL());
    if(FullURL.indexOf("?")>0) FullURL.append("&");
    else FullURL.append("?");
    FullURL.append("REQUEST=GetStreets");
    FullURL.append("&NAME=");
    try{
      FullURL.append(URLEncoder.encode(sName, "ISO-8859-1"));
    } catch (UnsupportedEncodingException E) {
      new MException(E);
    }
    return FullURL.toString();
  }

  /**
   * Returns the STREET element only when the root is STREETS and it holds exactly one STREET. Any
   * other shape returns null, which getAddress treats as a list for the user to choose from.
   */
  public Element getIfOneStreet() {
    if(Doc == null) return null;
    Node RRoot = getRootNode();
    if(RRoot == null || !RRoot.getNodeName().equalsIgnoreCase("STREETS")) {
      return null;
    }
    Element NS = getElement((Element)RRoot,"STREET");
    if(NS == null) return null;
    if(getNextElement((Element)RRoot, "STREET", 1) != null) return null;
    return NS;
  }

  /**
  * Goto Street selected in the streets form
  */
  public boolean getStreetsFormXML(GISSight aSight, HttpServletRequest Request) {
    if(Doc != null) {
      Node RRoot = getRootNode();
      int iOutRet = 0;
      int iRet = ISServlet.getParameterInt(Request, "ID_RETURN");
      int iST = ISServlet.getParameterInt(Request, "ID_SCROLL_TOP");
      if(iRet > 0) {
        String sID = Request.getParameter("ID_STREET");
        if (RRoot.getNodeName().equalsIgnoreCase("STREETS")) {
          int iStreet = 0;
          // Loop All Streets
          for(Element NS = getElement((Element)RRoot,"STREET");
            NS != null;
            NS = getNextElement((Element)RRoot, "STREET", ++iStreet)) {
            if(getChildValue(NS, "ID").equalsIgnoreCase(sID)) {
              // The coordinate written as coord comes from the street's first COORD element.
              // gotoStreet sets the Coord field from the WKT geometry instead, so the two can
              // differ.
              Point2D Coord = getStreetCoord(NS);
              iOutRet = gotoStreet(aSight, this, NS);
              setChildNodeValue(RRoot, "name", sFindName);
              setChildNode(RRoot, "coord", Coord);
              break;
            }
          }
        }
      }
      aSight.addTemplate(this);
      setChildNodeValue(RRoot,"return",iOutRet);
      setChildNodeValue(RRoot, "scroll_top", iST);
      // Selects the StreetsForm stylesheet so that the same document is rendered again as the
      // street form.
      setFileXSL(aSight, "StreetsForm");
      return true;
    }
    return false;
  }

  /**
  * Goto Street
  */
  public int gotoStreet(GISSight aSight, DOMData Doc, Element NS)
  {
    Rectangle2D aBBox = getNewStreetBBox(aSight, NS);
    int iRet = 0;
    if(aBBox != null) {
      Geom aGeom = new GeomRectangle(Projection.CS_L_EST, aBBox);
      iRet = (aSight.gotoGeom(aGeom))?1:0;
    }
    sFindName = getFullStreet(NS);
    DrawStreet = NS;
    Coord = getNewStreetCoord(aSight, NS);
    if(Doc != null) {
      Doc.setChildNodeValue(Doc.getRootNode(),"address", sFindName);
      Doc.setChildNode(Doc.getRootNode(),"coord", Coord);
    }
    return iRet;
  }

  /**
   * Bounding box of the street's COORD points, used when the street has no WKT child.
   */
  public Rectangle2D getOldStreetBBox(GISSight aSight, Element NS) {
    return aSight.getBBox(getPoints(NS));
  }

  public Point2D getStreetCoord(Element NS) {
    Point2D[] Ps = getPoints(NS);
    return (Ps != null && Ps.length > 0) ? Ps[0]:null;
  }

  /**
   * Draws a street as connected line segments on an SVG map graphic. COORD children are used when
   * getElements returns a list. Otherwise a WKT child is parsed into groups, and each group is
   * drawn as its own polyline with no segment joining the groups.
   */
  public void drawStreet(MapGraphic aMapGr, Element Root) {
    MapGraphicSVG MapGr = (MapGraphicSVG)aMapGr;
    Element NC;
    String sCoord;
    ArrayList<?> PAs = getElements(Root, "COORD");
    if (PAs != null) {
      Point P0 = null;
      for (int i = 0; i < PAs.size(); i++) {
        NC = (Element) PAs.get(i);
        sCoord = getValue(NC);
        if (sCoord != null) {
          // Each COORD value is read as "x,y" split at the first comma. Values with no comma, or
          // starting with one, are skipped, and the next valid point joins the last drawn one.
          int j = sCoord.indexOf(',');
          if (j > 0) {
            double dX = Double.parseDouble(sCoord.substring(0, j));
            j++;
            double dY = Double.parseDouble(sCoord.substring(j));
            Point P1 = MapGr.getCoord(Projection.CS_L_EST, new Point2D.Double(dX, dY));
            if (P0 != null)
              MapGr.drawLine("Street", null, P0, P1);
            P0 = P1;
          }
        }
      }
    } else {
      sCoord = getChildValue(Root, "WKT");
      if (sCoord != null) {
        // The WKT parse expects a doubly nested text. For "MULTILINESTRING((1 2,3 4),(5 6,7 8))"
        // the first '(' is at 15, and two increments give 17, the start of "1 2". The text up to
        // the next ')' is one group. The search then goes on from the next '(' until none is left.
        int iStart = sCoord.indexOf('(');
        if (iStart <= 0)
          return;
        ++iStart;
        while (iStart > 0) {
          ++iStart;
          int iEnd = sCoord.indexOf(')', iStart);
          if (iEnd <= 0)
            return;
          Point2D[] Ps = GlobalGIS.getCoordsFromXY(sCoord.substring(iStart, iEnd));
          // P0 is reset for each group, so no line is drawn from the end of one group to the start
          // of the next.
          Point P0 = null;
          if (Ps != null) {
            for (int i = 0; i < Ps.length; i++) {
              Point P1 = MapGr.getCoord(Projection.CS_L_EST, Ps[i]);
              if (P0 != null)
                MapGr.drawLine("Street", null, P0, P1);
              P0 = P1;
            }
          }
          iStart = sCoord.indexOf('(', iEnd);
        }
      }
    }
  }

  /**
   * Grows one bounding box over every WKT group, using the same parse as drawStreet. It falls back
   * to the COORD points when there is no WKT child, and returns null on a malformed WKT.
   */
  public Rectangle2D getNewStreetBBox(GISSight aSight, Element Root) {
    Rectangle2D aBBox = null;
    String sCoord = getChildValue(Root, "WKT");
    if(sCoord != null) {
      int iStart = sCoord.indexOf('(');
      if(iStart <= 0) return aBBox;
      ++iStart;
      while(iStart > 0) {
        ++iStart;
        int iEnd = sCoord.indexOf(')',iStart);
        if(iEnd <= 0) return aBBox;
        Point2D[] Ps = GlobalGIS.getCoordsFromXY(sCoord.substring(iStart,iEnd));
        aBBox = aSight.getBBox(aBBox, Ps);
        iStart = sCoord.indexOf('(', iEnd);
      }
    } else aBBox = getOldStreetBBox(aSight, Root);
    return aBBox;
  }

  /**
   * Returns the first point of the first WKT group only, or null when there is no WKT or it is
   * malformed. A street with only COORD data therefore gets no Coord from here.
   */
  public Point2D getNewStreetCoord(GISSight aSight, Element Root) {
    String sCoord = getChildValue(Root, "WKT");
    if(sCoord != null) {
      int iStart = sCoord.indexOf('(');
      if(iStart <= 0) return null;
      // Two increments step past both opening parentheses, as in getNewStreetBBox. The second
      // happens inside the indexOf call.
      if(++iStart <= 0) return null;
      int iEnd = sCoord.indexOf(')',++iStart);
      if(iEnd <= 0) return null;
      Point2D[] Ps = GlobalGIS.getCoordsFromXY(sCoord.substring(iStart,iEnd));
      return (Ps != null && Ps.length > 0) ? Ps[0]:null;
    }
    return null;
  }

  /**
  * Draw Street
  */
  public void draw(MapGraphic MapGr) {
    Element Sub;
    if(DrawStreet != null) {
      drawStreet(MapGr, DrawStreet);
      Sub = getElement(DrawStreet, "SUBSTREET");
      int iSub = 0;
      while(Sub != null) {
        drawStreet(MapGr, Sub);
        Sub = getNextElement(DrawStreet, "SUBSTREET", ++iSub);
      }
      return;
    } else if(Coord != null){
      Point P0 = MapGr.getCoord(iProjection, Coord);
      if(P0 != null) ((MapGraphicSVG)MapGr).drawPoint("Address", null, P0, null);
    }
  }

  public Point2D[] getPoints(Element Root) {
    return getPoints(Root, "COORD");
  }

  /**
   * Returns one array slot per element in the list from getAllElements, or null when the list is
   * empty. Slots whose text is missing or has no comma stay null.
   */
  public Point2D.Double[] getPoints(Element Root, String sName) {
    Element NC;
    Point2D.Double[] Ps = null;
    String sCoord;
    NodeList PAs = getAllElements(Root, sName);
    int n = PAs.getLength();
    if(n > 0) {
      Ps = new Point2D.Double[n];
      for(int i = 0; i < n; ++i) {
        NC = (Element)PAs.item(i);
        sCoord = getValue(NC);
        if(sCoord != null) {
          int j = sCoord.indexOf(',');
            if(j > 0) {
              double dX = Double.parseDouble(sCoord.substring(0,j));
              j++;
              double dY = Double.parseDouble(sCoord.substring(j));
              Ps[i] = new Point2D.Double(dX, dY);
            }
          }
        }
      return Ps;
    }
    return Ps;
  }

  /**
   * Returns the first parsed COORD point, even if that first slot is null. Only when there are no
   * COORD elements at all does it fall back to a lowercase coord child with x and y values.
   */
  public Point2D getPoint(Element Root) {
    Point2D[] Ps = getPoints(Root);
    if(Ps != null && Ps.length > 0) return Ps[0];
    Node Coord = findChildNode(Root, "coord");
    if(Coord != null) {
      return new Point2D.Double(
        getDoubleValue(Coord, "x"),
        getDoubleValue(Coord, "y"));
    }
    return null;
  }

  public Point2D getPoint(Element Root, String sName) {
    Point2D[] Ps = getPoints(Root, sName);
    return (Ps != null && Ps.length > 0) ? Ps[0]:null;
  }

  /**
  * Find Address / Place from User Input
  * iStartDatas:
  * 1 -  AddressName  get Address from address service
  * 2 -  StreetName   get Street from address service
  * 3 -  PlaceName    get Place from address service
  * other - the name is used as given
  *
  * Result: sFindName - Full find Address String
  * Result: Coord  - point coordinate for find Address
  */
  public int getAddress(GISSight aSight, DOMData Doc, Node aRoot,
    String sCommune, String sName, int iStartDatas)
  {
    String sErr;
    int iRet = 0;
    // A blank name returns 0 at once and leaves the earlier result in place. Any other name clears
    // the previous name, coordinate and street first, so a failed lookup cannot leave a stale
    // result.
    if(sName == null || sName.trim().length() == 0) return iRet;
    sFindName = null;
    Coord = null;
    DrawStreet = null;

    GISUserStat aUserStat = (GISUserStat)aSight.getUserStat();
    if(aUserStat != null) aUserStat.incGetAddress(iStartDatas - 1);

    String sURL;
    DOMData RDoc;
    Element NA;
    // The Doc parameter shadows the inherited field, so this.Doc is the service reply and Doc is
    // the caller's output document. The lookups below read this.Doc.
    if(iStartDatas == 1) { // Addresses
      sURL = getAddressURL(aSight, sCommune, sName, true);
      RDoc = new DOMData();
      boolean bLoaded = false;
      try{
        RDoc.load(sURL, getAddressXML(aSight, sCommune, sName, true), null);
        bLoaded = true;
      } catch (ExceptionIS aE) {
        if(Doc != null) {
          Doc.addChildNode(Doc.getRootNode(),
                "error", "Kaardiserver ei vasta p\ufffdringule!");
          Doc.addChildNode(Doc.getRootNode(),
                "error_nr", 7701);
        }
        aSight.log("Aadresserver ei vasta p\ufffdringule!?");
        aSight.log(sURL);
      } finally {
        // This finally block runs after a failed load as well. Only a loaded response replaces
        // this.Doc, and only then do the lookups below decide the result.
        if(bLoaded) this.Doc =  RDoc.Doc;
        if(aSight.isDebug(99)) RDoc.writeFile(aSight.getLogFileName("addresses.xml"));
        // Uniqueness is required only when the caller gave an output document to list choices in.
        // Without one, the first city, street and address are taken.
        NA = bLoaded ? getOneAddress((Doc != null)) : null;
        if(aRoot == null && Doc != null) aRoot = Doc.getRootNode();
        if(NA != null) iRet = gotoAddress(aSight, Doc, aRoot, NA);
        else if(bLoaded) {
          sErr = getErrAddress();
          if(sErr != null) {
            if(Doc != null) Doc.addChildNode(Doc.getRootNode(),
              "error", sErr);
          } else {
            if(Doc != null) Doc.addChildNode(Doc.getRootNode(),
              "addresses", true);
            // -1 tells the caller that the reply holds several candidates. The "addresses" flag in
            // Doc is there so the choice form can be shown.
            iRet = -1;
          }
        }
      }
    } else if(iStartDatas == 2) { // AddressStreetes
      sURL = getStreetURL(aSight, sCommune, sName);
      RDoc = new DOMData();
      try{
        RDoc.load(sURL);
      } catch (ExceptionIS aE) {
        if(Doc != null) {
          Doc.addChildNode(Doc.getRootNode(),
            "error", "Kaardiserver ei vasta p\ufffdringule!");
          Doc.addChildNode(Doc.getRootNode(),
              "error_nr", 7701);
        }
        aSight.log("Aadresserver ei vasta p\ufffdringule!?");
        aSight.log(sURL);
      } finally {
        if(aSight.isDebug(99)) RDoc.writeFile(aSight.getLogFileName("streetes.xml"));
        // Unlike mode 1, the reply replaces this.Doc whenever it has a document.
        if(RDoc.Doc != null) this.Doc =  RDoc.Doc;
        NA = RDoc.Doc != null ? getIfOneStreet() : null;
        if(NA != null) iRet = gotoStreet(aSight, Doc, NA);
        else if(RDoc.Doc != null) {
          // The error and "streets" branches run only when the caller supplied an output document.
          // Without one, a street list that is not unique returns 0, not -1.
          if(Doc != null) {
            sErr = getErrAddress();
            if(sErr != null) {
              if(Doc != null) {
                Doc.addChildNode(Doc.getRootNode(),
                    "error", sErr);
                Doc.addChildNode(Doc.getRootNode(),
                    "error_nr", 7702);
              }
            } else {
              if(Doc != null) Doc.addChildNode(Doc.getRootNode(),
                  "streets", true);
              iRet = -1;
            }
          }
        }
      }
    } else if(iStartDatas ==3) { // Places
      sURL = getPlaceURL(aSight, sCommune, sName);
      RDoc = new DOMData();
      try{
        RDoc.load(sURL);
      } catch (ExceptionIS aE) {
        if(Doc != null) {
          Doc.addChildNode(Doc.getRootNode(),
            "error", "Kaardiserver ei vasta p\ufffdringule!");
          Doc.addChildNode(Doc.getRootNode(),
              "error_nr", 7701);
        }
        aSight.log("Aadresserver ei vasta p\ufffdringule!?");
        aSight.log(sURL);
      } finally {
        if(aSight.isDebug(99)) RDoc.writeFile(aSight.getLogFileName("cities.xml"));
        if(RDoc.Doc != null) this.Doc =  RDoc.Doc;
        NA = RDoc.Doc != null ? getIfOnePlace() : null;
        if(NA != null) iRet = gotoPlace(aSight, Doc, NA);
        else if(RDoc.Doc != null) {
          sErr = getErrAddress();
          if(sErr != null) {
            if(Doc != null) {
              Doc.addChildNode(Doc.getRootNode(), "error", sErr);
              Doc.addChildNode(Doc.getRootNode(), "error_nr", 7702);
            }
          } else {
            if(Doc != null) Doc.addChildNode(Doc.getRootNode(),
                "places", true);
            iRet = -1;
          }
        }
      }
    } else {
      // In any other mode the text is used only as a label. No coordinate is set, and the method
      // returns 0.
      sFindName = sName;
    }
    if(Doc != null) {
      // find_address holds the resolved full name when there is one, and otherwise the text the
      // user typed.
      Doc.setChildNodeValue(Doc.getRootNode(),
          "find_address", (sFindName != null)?sFindName:sName);
      // The marker offsets are only added when a coordinate was found and bit value 4 is set in
      // the result.
      if(Coord != null && (iRet & 4) != 0) {
        int[] iAXY = aSight.getMarkersDraw();
        Doc.addChildNode(Doc.getRootNode(), "iax", iAXY, 0, true);
        Doc.addChildNode(Doc.getRootNode(), "iay", iAXY, 1, true);
      }
    }
    return iRet;
  }//getAddress

  /**
  * Laod xml address
  */
  public boolean loadAddress(GISSight aSight, DOMData Doc, Node aRoot,
    String sCommune, String sName, int iStartDatas)
  {
    boolean bRet = false;
    String sURL = getAddressURL(aSight, sCommune, sName, true);
    DOMData RDoc = new DOMData();
    try{
      RDoc.load(sURL, getAddressXML(aSight, sCommune, sName, true), null);
      this.Doc =  RDoc.Doc;
      bRet = true;
      if(aSight != null && aSight.isDebug(99)) {
        RDoc.writeFile(aSight.getLogFileName("load_addresses.xml"));
      }
    } catch (ExceptionIS aE) {
      if(Doc != null) {
        Doc.addChildNode(Doc.getRootNode(),
                "error", "Kaardiserver ei vasta p\ufffdringule!");
        Doc.addChildNode(Doc.getRootNode(),
                "error_nr", 7701);
      }
      if(aSight != null) {
        aSight.log("Aadresserver ei vasta p\ufffdringule!?");
        aSight.log(sURL);
      } else {
        Log.log("Aadresserver ei vasta p\ufffdringule!?");
        Log.log(sURL);
      }
    }
    return bRet;
  }

  /**
  * Load xml address street
  */
  public boolean loadStreet(GISSight aSight, DOMData Doc, String sCommune,
    String sName)
  {
    boolean bRet = false;
    String sURL = getStreetURL(aSight, sCommune, sName);
    DOMData RDoc = new DOMData();
    try{
      RDoc.load(sURL, null, null);
      this.Doc =  RDoc.Doc;
      bRet = true;
      if(aSight != null && aSight.isDebug(99)) {
        RDoc.writeFile(aSight.getLogFileName("load_streets.xml"));
      }
    } catch (ExceptionIS aE) {
      if(Doc != null) {
        Doc.addChildNode(Doc.getRootNode(),
                "error", "Kaardiserver ei vasta p\ufffdringule!");
        Doc.addChildNode(Doc.getRootNode(),
                "error_nr", 7701);
      }
      if(aSight != null) {
        aSight.log("Aadresserver ei vasta p\ufffdringule!?");
        aSight.log(sURL);
      } else {
        Log.log("Aadresserver ei vasta p\ufffdringule!?");
        Log.log(sURL);
      }
    }
    return bRet;
  }

  /**
   * Reads the text of the ServiceException child when the loaded reply is a
   * ServiceExceptionReport, the OGC error format. Any other reply returns null.
   */
  public String getErrAddress() {
   if(Doc != null) {
      Node RRoot = getRootNode();
      if(RRoot != null && RRoot.getNodeName().equalsIgnoreCase("ServiceExceptionReport")) {
        return getChildValue(RRoot, "ServiceException");
      }
    }
    return null;
  }

  public String getErrAddress(DOMData RDoc) {
   if(RDoc != null) {
      Node RRoot = RDoc.getRootNode();
      if(RRoot != null && RRoot.getNodeName().equalsIgnoreCase("ServiceExceptionReport")) {
        return RDoc.getChildValue(RRoot, "ServiceException");
      }
    }
    return null;
  }

  /**
  * Get A URL
  */
  public String getPlaceURL(GISSight aSight, String sCommune, String sStart) {
    StringBuffer FullURL = new StringBuffer(aSight.WMS[0].getAddressURL());
    if(FullURL.indexOf("?")>0) FullURL.append("&");
    else FullURL.append("?");
    FullURL.append("REQUEST=GetCity");
    String sName = sStart.trim();
    if(sName.length() > 0) {
      FullURL.append("&NAME=");
      try{
        FullURL.append(URLEncoder.encode(sName, "ISO-8859-1"));
      } catch (UnsupportedEncodingException E) {
        new MException(E);
      }
    }
    return FullURL.toString();
  }

  /**
   * Returns the CITY only when the root is CITIES and it holds exactly one. Otherwise it returns
   * null, so getAddress reports a list.
   */
  public Element getIfOnePlace() {
    if(Doc == null) return null;
    Node RRoot = getRootNode();
    if(RRoot == null || !RRoot.getNodeName().equalsIgnoreCase("CITIES")) {
      return null;
    }
    Element NC = getElement((Element)RRoot,"CITY");
    if(NC == null) return null;
    if(getNextElement((Element)RRoot, "CITY", 1) != null) return null;
    return NC;
  }

  public Point2D getPlaceCoord(Element NS) {
    return getPoint(NS);
  }

  /**
  * Goto Place
  */
  public int gotoPlace(GISSight aSight, DOMData Doc, Element NS)
  {
    int iRet = 0;
    Point2D PMin = getPoint(NS, "MINXY");
    Point2D PMax = getPoint(NS, "MAXXY");
    Coord = getPoint(NS);
    Rectangle BBox = aSight.getBBox();
    if(PMin != null && PMax != null &&
      (BBox == null || (BBox.contains(PMin) && BBox.contains(PMax)))) {
      Geom aGeom = new GeomRectangle(Projection.CS_L_EST, PMin, PMax);
      iRet = (aSight.gotoGeom(aGeom))?1:0;
    } else if(Coord != null && (BBox == null || BBox.contains(Coord))) {
      Geom aGeom = new GeomPoint(Projection.CS_L_EST, Coord);
      iRet = (aSight.gotoGeom(aGeom))?1:0;
    }
    sFindName = getFullPlaceName(NS);
    if(Doc != null) {
      Doc.setChildNodeValue(Doc.getRootNode(), "address", sFindName);
      Doc.setChildNode(Doc.getRootNode(), "coord", Coord);
    }
    return iRet;
  }

  /**
  * Get Calidate FullName
  */
  public String getFullPlaceName(Element NS) {
    if(Doc != null) {
      StringBuffer FN = new StringBuffer();
      if(NS != null) FN.append(getChildValue(NS, "NAME"));
      String sCommune = getChildValue(NS, "R_MUN_NAME");
      if(sCommune != null && sCommune.length()>0) {
        FN.append(", ");
        FN.append(sCommune);
      }
      String sCounty = getChildValue(NS, "COUNTY_NAME");
      if(sCounty != null && sCounty.length()>0) {
        FN.append(", ");
        FN.append(sCounty);
      }
      return FN.toString();
    }
    return null;
  }

  /**
  * Goto Place
  */
  public boolean getPlacesFormXML(GISSight aSight, HttpServletRequest Request) {
    if(Doc != null) {
      Node RRoot = getRootNode();
      int iOutRet = 0;
      int iST = ISServlet.getParameterInt(Request, "ID_SCROLL_TOP");
      int iRet = ISServlet.getParameterInt(Request, "ID_RETURN");
      if(iRet > 0) {
        String sID = Request.getParameter("ID_ID");
        int iCity = 0;
        if(RRoot.getNodeName().equalsIgnoreCase("CITIES")) {
          // Loop All Cities
          for(Element NC = getElement((Element)RRoot,"CITY");
            NC != null;
            NC = getNextElement((Element)RRoot, "CITY", ++iCity)) {
            if(getChildValue(NC, "ID").equalsIgnoreCase(sID)) {
              if(iRet == 1) iOutRet = gotoPlace(aSight, this, NC);
              break;
            }
          }
        }
      }
      aSight.addTemplate(this);
      setChildNodeValue(RRoot,"return",iOutRet);
      setChildNodeValue(RRoot, "scroll_top", iST);
      setFileXSL(aSight, "PlacesForm");
      return true;
    }
    return false;
  }

  /**
  * Find Find Cadastre Point
  */
  public int findCoordName(GISSight aSight, Point P) {
    if(P == null) return 0;
    WMSClientSight Client = aSight.getWMSClient(0);
    if(Client != null) {
      String sAuthID = null;
      String sURL = Client.getWMSClient().getInfoURL(aSight, aSight.getDrawRect(),
        aSight.getUserWidth(), "aadress", null, sAuthID, P.x, P.y);
      DOMData CDoc = MessageToServlet.getHttpRequestDOM(sURL, null);
      // A null DOM from getHttpRequestDOM is treated as a failed request.
      if(CDoc == null) return -1;   // Exception
      else {
        if(aSight.isDebug(99)) {
          try{
            CDoc.writeFile(aSight.getRealPath("work/address.xml"));
          }catch(Exception e) {};
        }
        Node RRoot = CDoc.getRootNode();
        if(RRoot != null && RRoot.getNodeName().equalsIgnoreCase("ADDRESSES")) {
          Element NA = CDoc.getElement((Element)RRoot, "ADDRESS");
          if(NA != null) {
            sFindName = getChildValue(NA, "SETTL_NAME") + ", " +
                getChildValue(NA, "ST_NAME") + " " +
                getChildValue(NA, "NR");
            return 1;
          }
        }
      }
    } else return -1;
    return 0;
  }

  /**
  * Find Find Cadastre Point
  */
  public String getCoordName(GISSight aSight, Point2D P) {
    // Passing a Point2D selects the radius-search overload below, not the pixel overload above.
    return (findCoordName(aSight, P) > 0) ? getFindName() : null;
  }

  /**
  * Find Find Cadastre Point
  */
  public int findCoordName(GISSight aSight, Point2D P) {
    int iRet = 0;
    if(P == null) return iRet;
    Coord = null;
    sFindName = null;
    WMSClientSight Client = aSight.getWMSClient(0);
    if(Client != null) {
      int iFindRadius = 50;
      // Widen the search radius tenfold until an address is found
      while(iFindRadius <= 5000) {
        StringBuffer FullURL = new StringBuffer(Client.getAddressURL());
        if(FullURL.indexOf("?")>0) FullURL.append("&");
        else FullURL.append("?");
        FullURL.append("REQUEST=GetPoint");
        FullURL.append("&COORDX=");
        FullURL.append(P.getX());
        FullURL.append("&COORDY=");
        FullURL.append(P.getY());
        FullURL.append("&RADIUS=");
        FullURL.append(iFindRadius);
        try{
          DOMData CDoc = MessageToServlet.getHttpRequestDOM(FullURL.toString(), null);
          if(CDoc == null) {
            // A null reply stops the search at once with -1.
            iRet = -1;   // Exception
            break;
          } else {
            if(aSight.isDebug(99)) {
              CDoc.writeFile(aSight.getRealPath("work/get_point.xml"));
            }
            Node RRoot = CDoc.getRootNode();
            if(RRoot != null && RRoot.getNodeName().equalsIgnoreCase("ADDRESSES")) {
              Element NA = CDoc.getElement((Element)RRoot, "ADDRESS");
              if(NA != null) {
                Coord = new Point2D.Double(P.getX(), P.getY());
                sFindName = getChildValue(NA, "ST_NAME") + " " +
                    getChildValue(NA, "NR") + ", " + getChildValue(NA, "SETTL_NAME");
                iRadius = iFindRadius;
                iRet = 1;
                break;
              }
            }
          }
        } catch (Exception aE) {
          Log.info("Exception : " + aE.getMessage());
          // An exception does not stop the loop. The next, larger radius is still tried, and a
          // later hit replaces the -1 with 1.
          iRet = -1;
        }
        iFindRadius*=10;
      }
    }
    return iRet;
  }

  /**
   * Tells whether a point is within the radius of the last reverse lookup. For example, after a
   * hit at radius 500, a point 300 units from Coord counts as the same place. With a radius of 0,
   * only the exact point matches.
   */
  public boolean isSame(Point2D P) {
    return (Coord != null && P != null
      && Coord.distance(P) <= iRadius) ? true:false;
  }

  /**
  * Set FindName
  */
  public boolean setFindName(int iID) {
    String sID = Integer.toString(iID);
    Coord = null;
    sFindName = null;
    Node Root = getRootNode();
    if(Root.getNodeName().equalsIgnoreCase("ADDRESS")) {
      Element NC, NS, NA;
      int iStreet, iCity = 0;
      //Loop All Cities
      for(NC = getElement((Element)Root,"CITY");
        NC != null;
        NC = getNextElement((Element)Root, "CITY", ++iCity)) {
        iStreet = 0;
        // Loop All Streets
        for(NS = getElement(NC,"STREET");
          NS != null;
          NS = getNextElement(NC, "STREET", iStreet)) {
          int iAddress = 0;
          // Loop All Address
          for(NA = getElement(NS,"ADDRESS");
            NA != null;
            NA = getNextElement(NS, "ADDRESS", iAddress)) {
            if(getChildValue(NA, "ID").equalsIgnoreCase(sID)) {
              sFindName = getFullAddress(NA);
              Coord = getPoint(NA);
              return (Coord != null) ? true:false;
            }
            iAddress++;
          }
          iStreet++;
        }
      }
    }
    return false;
  }

  /**
  * get is addres ready
  */
  public boolean isReady() {
    return (sFindName != null && Coord != null);
  }

}
