/*
 * Geocodes free-text addresses and reverse-geocodes map points against an XML address service, and
 * moves a map view to a chosen result. Two request templates are loaded once in the constructor
 * and then reused and overwritten on every call: getAddressXML fills the forward template, and
 * findCoordName fills the reverse one and posts it once per search radius. Responses are read from
 * the inherited Doc along navici_response, ajax_response_object, Response and
 * LocationResponseList, whose GeocodedAddress or POI children feed gotoAddress. Service
 * coordinates are taken as CS_FIN and converted to the sight's projection before the map moves.
 */
package ee.or.quavato;

import ee.or.sollavan.Geom;
import ee.or.sollavan.GeomPoint;
import ee.or.selnevio.GISSight;
import ee.or.selnevio.Projection;
import ee.or.selnevio.WMSClientSight;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalGIS;
import ee.or.is.ISServlet;
import ee.or.is.Log;
import ee.or.is.Sight;

import java.awt.geom.Point2D;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AddressLogica extends Address
{
  /**
   * Request templates read from the web path; both are null when either file fails to load, and
   * then findCoordName and getAddressXML return without contacting the service.
   */
  DOMData aGeocode = null, aRGeocode = null;
  public AddressLogica(Sight aSight)
  {
    super(aSight);
    // gotoAddress builds its point in this projection before converting it to the sight's one.
    setProjection(Projection.CS_FIN);
    setFileXSL(aSight, "AddressesLogicaForm");
    try
    {
      aGeocode = new DOMData();
      aGeocode.loadFromFile(ISServlet.getWebPath("LogicaGeocode.xml"));
      aRGeocode = new DOMData();
      aRGeocode.loadFromFile(ISServlet.getWebPath("LogicaRGeocode.xml"));
    }
    catch (ExceptionIS aEx)
    {
      // Nulling both, even when the first file loaded, keeps the two templates all-or-nothing.
      aRGeocode = null;
      aGeocode = null;
    }
  }
  /**
   * Handles a pick from the address list form: returns 0 with no response document, -1 when no
   * matching entry is found, otherwise the result of gotoAddress, which is also written as
   * "return". The "lang" and "scroll_top" values are written whenever a response document exists,
   * so the form is redrawn at the same scroll position.
   */
  public int getAddressesFormXML(GISSight aSight, HttpServletRequest Request)
  {
    int iOutRet = 0;
    if (Doc != null)
    {
      iOutRet = -1;
      Node RRoot = getRootNode();
      int iRet = ISServlet.getParameterInt(Request, "ID_RETURN");
      int iST = ISServlet.getParameterInt(Request, "ID_SCROLL_TOP");
      // Only a positive ID_RETURN means an entry was picked; otherwise just the language and
      // scroll position are refreshed.
      if (iRet > 0)
      {
        int iID = ISServlet.getParameterInt(Request, "ID_ADDRESS");
        if (RRoot != null && RRoot.getNodeName().equalsIgnoreCase("navici_response"))
        {
          Element aNC = getElement(((Element) RRoot), "ajax_response_object");
          if (aNC != null)
          {
            Element aNCs = getElement(aNC, "Response");
            if (aNCs != null)
            {
              int iGA = 0;
              Element aNCL = getElement(aNCs, "LocationResponseList"), aNGA = null;
              if (aNCL != null)
              {
                aNGA = getElement(aNCL, "GeocodedAddress");
                if (aNGA != null)
                {
                  // ID_ADDRESS is 1-based: the counter is incremented before the compare, so
                  // ID_ADDRESS 1 matches the first GeocodedAddress and 2 the next one returned by
                  // getNextElement.
                  for (; aNGA != null; aNGA = getNextElement(aNCL, "GeocodedAddress", iGA))
                    if (iID == ++iGA)
                    {
                      // Passing this as the document writes the chosen address and coordinate into
                      // the response being shown.
                      iOutRet = gotoAddress(aSight, this, null, aNGA);
                      break;
                    }
                }
                else
                {
                  // When the list holds no GeocodedAddress, the same 1-based selection runs over
                  // the POI entries.
                  for (aNGA = getNextElement(aNCL, "POI", iGA); aNGA != null; aNGA = getNextElement(aNCL, "POI", iGA))
                    if (iID == ++iGA)
                    {
                      iOutRet = gotoAddress(aSight, this, null, aNGA);
                      break;
                    }
                }
              }
            }
          }
        }
        if (iOutRet > 0)
        {
          setChildNodeValue(RRoot, "return", iOutRet);
          // Bit 4 of the result makes the marker draw positions get written as iax and iay.
          if ((iOutRet & 4) == 4)
          {
            int[] iAXY = aSight.getMarkersDraw();
            setChildNodeValue(RRoot, "iax", iAXY, 0, true);
            setChildNodeValue(RRoot, "iay", iAXY, 1, true);
          }
        }
      }
      setChildNodeValue(RRoot, "lang", aSight.getLang());
      setChildNodeValue(RRoot, "scroll_top", iST);
    }
    return iOutRet;
  }
  public String getAddressURL(GISSight aSight, String sCommune, String sName, boolean bNew)
  {
    // The commune, name and flag are ignored; the URL comes from the sight's first WMS entry.
    return aSight.WMS[0].getAddressURL();
  }
  /**
   * When NS is given, its LocationName and Point become the find name and coordinate. The
   * document, if any, receives them before conversion, so its coord stays in the service
   * projection; the stored find coordinate is then replaced by the sight-projection value and the
   * map moves to the point.
   */
  public int gotoAddress(GISSight aSight, DOMData aDoc, Node aRoot, Element NS)
  {
    if (NS != null)
    {
      setFindName(getFullAddress(NS));
      setFindCoord(getPoint(NS));
    }
    if (aDoc != null)
    {
      if (aRoot == null)
        aRoot = aDoc.getRootNode();
      aDoc.setChildNodeValue(aRoot, "address", getFindName());
      aDoc.setChildNode(aRoot, "coord", getFindCoord());
    }
    Geom aGeom = new GeomPoint(getProjection(), getFindCoord());
    setFindCoord(aGeom.getCoord(aSight.getProjection()));
    return aSight.gotoVisibleGeom(aGeom, false);
  }
  /**
   * Returns the first GeocodedAddress, or the first POI when there is none. With bOnly set, a
   * numberOfGeocodedAddresses attribute other than 1 gives null.
   */
  public Element getOneAddress(boolean bOnly)
  {
    if (Doc == null)
      return null;
    Node RRoot = getRootNode();
    if (RRoot != null && RRoot.getNodeName().equalsIgnoreCase("navici_response"))
    {
      Element aNC = getElement(((Element) RRoot), "ajax_response_object");
      if (aNC != null)
      {
        Element aNCs = getElement(aNC, "Response");
        if (aNCs != null)
        {
          Element aNCL = getElement(aNCs, "LocationResponseList"), aNGA = null;
          if (aNCL != null)
          {
            if (bOnly && getElemAttrInt(aNCL, "numberOfGeocodedAddresses") != 1)
              return null;
            aNGA = getElement(aNCL, "GeocodedAddress");
            if (aNGA == null)
              aNGA = getElement(aNCL, "POI");
            return aNGA;
          }
        }
      }
    }
    return null;
  }
  /**
   * The count is the service's numberOfGeocodedAddresses attribute, not a count of child elements;
   * 0 when the path is missing.
   */
  public int getAddressesNr()
  {
    Node RRoot = getRootNode();
    if (RRoot != null && RRoot.getNodeName().equalsIgnoreCase("navici_response"))
    {
      Element aNC = getElement(((Element) RRoot), "ajax_response_object");
      if (aNC != null)
      {
        Element aNCs = getElement(aNC, "Response");
        if (aNCs != null)
        {
          Element aNCL = getElement(aNCs, "LocationResponseList");
          if (aNCL != null)
            return getElemAttrInt(aNCL, "numberOfGeocodedAddresses");
        }
      }
    }
    return 0;
  }
  /**
   * pos is parsed with getCoordFromXY, while setFindCoord(String) parses its text with
   * getCoordFromYX.
   */
  public Point2D getPoint(Element aNGA)
  {
    if (Doc != null)
    {
      Element aNP = getElement(aNGA, "Point");
      if (aNP != null)
        return GlobalGIS.getCoordFromXY(getChildValue(aNP, "pos"));
    }
    return null;
  }
  public int getProjection(Element aNGA)
  {
    // CS_FIN for every element.
    return Projection.CS_FIN;
  }
  public String getFullAddress(Element aNGA)
  {
    return getChildValue(aNGA, "LocationName");
  }
  public String getErrAddress()
  {
    // Non-null only when the response reports zero addresses.
    return (getAddressesNr() == 0) ? "Aadressi ei leitud" : null;
  }
  public void setFindCoord(String sCoord)
  {
    setFindCoord(GlobalGIS.getCoordFromYX(sCoord));
  }
  /**
   * Builds "Street StreetLocation, Place", each optional part preceded by its separator; Place is
   * read from Address, not StreetAddress. For example Street "Main", StreetLocation "5" and Place
   * "Town" give "Main 5, Town". Returns null when Address or StreetAddress is missing.
   */
  public String getFindFullAddress(Element aNGA)
  {
    Element aA = getElement(aNGA, "Address");
    if (aA != null)
    {
      Element aSA = getElement(aA, "StreetAddress");
      if (aSA != null)
      {
        StringBuffer aAddress = new StringBuffer();
        aAddress.append(getChildValue(aSA, "Street"));
        Element aSL = getElement(aSA, "StreetLocation");
        if (aSL != null)
        {
          aAddress.append(" ");
          aAddress.append(getValue(aSL));
        }
        Element aP = getElement(aA, "Place");
        if (aP != null)
        {
          aAddress.append(", ");
          aAddress.append(getValue(aP));
        }
        return aAddress.toString();
      }
    }
    return null;
  }
  /**
   * Reverse-geocodes aP: returns 0 for a null point or no hit, 1 with the find name and coordinate
   * set, and -1 when a request throws. The find name and coordinate are cleared first, so a miss
   * leaves both null.
   */
  public int findCoordName(GISSight aSight, Point2D aP)
  {
    Log.info(50, " find coord name " + aRGeocode);
    int iRet = 0;
    if (aP == null)
      return iRet;
    setFindCoord((Point2D) null);
    setFindName(null);
    if (aRGeocode != null && aRGeocode.Doc != null)
    {
      NodeList aPoints = aRGeocode.Doc.getElementsByTagName("Point");
      // Only the first Point in the template is updated, and its pos is overwritten on every call,
      // so the shared template keeps the last point asked for.
      Element aPoint = (Element) (aPoints != null ? aPoints.item(0) : null);
      if (aPoint != null)
      {
        aRGeocode.setChildNodeValue(aPoint, "pos", GlobalGIS.toString(aP));
        WMSClientSight aClient = aSight.getWMSClient(0);
        if (aClient != null)
        {
          String sURL = aClient.getAddressURL();
          // The radius widens only while no GeocodedAddress comes back; the first hit ends the
          // search.
          for (int iFindRadius = 50; iFindRadius <= 5000; iFindRadius *= 10) // 50, 500, 5000
          {
            aRGeocode.setElemAttr(aPoint, "radius", iFindRadius);
            try
            {
              // Debug level 98 dumps the outgoing request; a write failure is logged and the
              // lookup goes on.
              if (aSight.isDebug(98))
                aRGeocode.writeFile(aSight.getLogFileName("get_rgeocode.xml"));
            }
            catch (Exception aE)
            {
              Log.info("Exception : " + aE.getMessage());
            }
            DOMData aRDoc = new DOMData();
            try
            {
              aRDoc.load(sURL, aRGeocode, null);
              if (aRDoc.Doc != null)
              {
                try
                {
                  if (aSight.isDebug(98))
                    aRDoc.writeFile(aSight.getLogFileName("rgeocode.xml"));
                }
                catch (Exception aE)
                {
                  Log.info("Exception : " + aE.getMessage());
                }
                aPoints = aRDoc.Doc.getElementsByTagName("GeocodedAddress");
                Element aNGA = (Element) (aPoints != null ? aPoints.item(0) : null);
                if (aNGA != null)
                {
                  setFindName(getFindFullAddress(aNGA));
                  setFindCoord(getPoint(aNGA));
                  iRet = 1;
                  break;
                }
              }
            }
            catch (Exception aE)
            {
              Log.info("Exception : " + aE.getMessage());
              // Any exception stops the search at once instead of trying a wider radius.
              iRet = -1;
              break;
            }
          }
        }
      }
    }
    return iRet;
  }
  /**
   * Writes sName into FreeFormLocationName of the first LocationRequest and returns the shared
   * template itself, so the next call overwrites what an earlier caller received; sCommune and
   * bNew are not used. Null when the template did not load or has no LocationRequest.
   */
  public DOMData getAddressXML(GISSight aSight, String sCommune, String sName, boolean bNew)
  {
    if (aGeocode != null && aGeocode.Doc != null)
    {
      NodeList aRoots = aGeocode.Doc.getElementsByTagName("LocationRequest");
      Node aRoot = aRoots != null ? aRoots.item(0) : null;
      if (aRoot != null)
      {
        aGeocode.setChildNodeValue(aRoot, "FreeFormLocationName", sName);
        if (aSight.isDebug(98))
          aGeocode.writeFile(aSight.getLogFileName("request_address.xml"));
        return aGeocode;
      }
    }
    return null;
  }
}
