/*
 * Geocodes addresses against an XLS-style geocoding service reached through the sight's address
 * URL, then moves the map view to the result. Forward lookup in getAddress builds a query from
 * street, house number and commune and loads the response into the inherited Doc. It then either
 * jumps to a single hit or flags a list, and getAddressesFormXML later jumps to the entry the user
 * picks. findCoordName does the reverse lookup, querying by coordinate with a growing search
 * radius. Every reader walks XLS/Response/GeocodeResponse/GeocodeResponseList/GeocodedAddress in
 * the currently loaded Doc, so each depends on a preceding lookup having replaced it. The found
 * name and coordinate live in the inherited find state.
 */
package ee.or.quavato;

import ee.or.sollavan.Geom;
import ee.or.sollavan.GeomPoint;
import ee.or.selnevio.GISSight;
import ee.or.selnevio.GISUserStat;
import ee.or.selnevio.WMSClientSight;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalGIS;
import ee.or.is.ISServlet;
import ee.or.is.Log;
import ee.or.is.MException;
import ee.or.is.MessageToServlet;
import ee.or.is.Sight;

import java.awt.geom.Point2D;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AddressGenimap extends Address {
/**
 * Projection assumed for service coordinates, and the fallback when a point's srsName does not
 * start with EPSG.
 */
public static int    iProjFI = 2393;

public AddressGenimap(Sight aSight) {
	super(aSight);
	setProjection(iProjFI);
	setFileXSL(aSight,"AddressesGenimapForm");
}

/**
 * Returns 0 without a loaded Doc, -1 when nothing was selected or navigation gave no positive
 * result, otherwise the result of gotoAddress.
 */
public int getAddressesFormXML(GISSight aSight,HttpServletRequest Request) {
int			iOutRet = 0;
Node		RRoot;
Element		aNC;
Element		aNCs;
Element		aNCL;
Element		aNGA;
int			iAXY[];
int			iRet;
int			iST;
int			iID;
int			iGA;
	if (Doc != null) {
		iOutRet = -1;
		RRoot = getRootNode();
		// A positive ID_RETURN means the user picked an entry from the list written earlier by
		// getAddress.
		iRet  = ISServlet.getParameterInt(Request,"ID_RETURN");
		iST   = ISServlet.getParameterInt(Request,"ID_SCROLL_TOP");
		if (iRet > 0) {
			iID = ISServlet.getParameterInt(Request,"ID_ADDRESS");
			if (RRoot != null && RRoot.getNodeName().equalsIgnoreCase("XLS")) {
				aNC = getElement((Element)RRoot,"Response");
				if (aNC != null) {
					aNCs = getElement(aNC,"GeocodeResponse");
					if (aNCs != null) {
						iGA = 0;
						aNCL = getElement(aNCs,"GeocodeResponseList");
						if (aNCL != null) {
							aNGA = getElement(aNCL,"GeocodedAddress");
							while (aNGA != null) {
								// Entries are counted from 1, so ID_ADDRESS 2 selects the second
								// GeocodedAddress.
								if (iID == ++iGA) {
									iOutRet = gotoAddress(aSight,this,aNGA);
									break;
								}
								aNGA = getNextElement(aNCL,"GeocodedAddress",iGA);
							}
						}
					}
				}
			}
			if (iOutRet > 0) {
				setChildNodeValue(RRoot,"return",iOutRet);
				// Bit 4 of the navigation result decides whether the two getMarkersDraw entries
				// are written out.
				if ((iOutRet & 4) == 4) {
					iAXY = aSight.getMarkersDraw();
					setChildNodeValue(RRoot,"iax",iAXY,0,true);
					setChildNodeValue(RRoot,"iay",iAXY,1,true);
				}
			}
		}
		setChildNodeValue(RRoot,"lang",aSight.getLang());
		setChildNodeValue(RRoot,"scroll_top",iST);
		// Switches the stylesheet for the next render, after the values it reads have been set.
		setFileXSL(aSight,"AddressesForm");
	}
	return(iOutRet);
}

/**
 * Example: "Street 5, Town" with no commune gives area=Town, street=Street and streetnumber=5.
 */
public String getAddressURL(GISSight Sight,String sCommune,String sName, boolean bNew) {
String		sNr=null;
StringBuffer FullURL;
int			i,j;
char		cSymb;
	// split "street, commune[, ...]" when no commune was given
	if (sCommune == null && sName != null) {
		i = sName.indexOf(",");
		if (i > 0) {
			j = sName.indexOf(",",++i);
			if (j > 0) sCommune = sName.substring(i,j).trim();
			else sCommune = sName.substring(i).trim();
			// i was already moved past the comma, so i-1 is the comma itself and the street part
			// excludes it.
			sName = sName.substring(0,i-1).trim();
		}
	}
	// The base URL comes from the first WMS entry, and parameters are joined with & if it already
	// holds a query.
	FullURL = new StringBuffer(Sight.WMS[0].getAddressURL());
	if (FullURL.indexOf("?") > 0) FullURL.append("&");
	else FullURL.append("?");
	FullURL.append("maxrecords=100");
	if (sCommune != null) {
		FullURL.append("&area=");
		try {
			FullURL.append(URLEncoder.encode(sCommune,"ISO-8859-1"));
		} catch (UnsupportedEncodingException E) {
			new MException(E);
		}
	}
	if (sName != null) {
		i = sName.lastIndexOf(" ");
		if (i > 0) {
			i++;
			if (i < sName.length()) {
				cSymb = sName.charAt(i);
				// Only a final word starting with a digit from 1 to 9 is split off as the house
				// number; otherwise the whole name goes in street.
				if (cSymb > '0' && cSymb <= '9') {
					sNr   = sName.substring(i);
					sName = sName.substring(0,i);
				}
			}
		}
		FullURL.append("&street=");
		try {
			FullURL.append(URLEncoder.encode(sName,"ISO-8859-1"));
		} catch (UnsupportedEncodingException E) {
			new MException(E);
		}
		if (sNr != null) {
			FullURL.append("&streetnumber=");
			try {
				FullURL.append(URLEncoder.encode(sNr,"ISO-8859-1"));
			} catch (UnsupportedEncodingException E) {
				new MException(E);
			}
		}
	}
	return(FullURL.toString());
}

/**
 * Returns aSight.gotoVisibleGeom's result; Doc may be null, in which case nothing is written to
 * it.
 */
public int gotoAddress(GISSight aSight,DOMData Doc,Element NS) {
Geom		aGeom;
	setFindName(getFullAddress(NS));
	setFindCoord(getPoint(NS));
	if (Doc != null) {
		Doc.setChildNodeValue(Doc.getRootNode(),"address",getFindName());
		// Written before the projection change below, so Doc receives the coordinate as the
		// service returned it.
		Doc.setChildNode(Doc.getRootNode(),"coord",getFindCoord());
	}
	// Uses this object's current projection, which findCoordName may have changed from iProjFI.
	aGeom = new GeomPoint(getProjection(),getFindCoord());
	setFindCoord(aGeom.getCoord(aSight.getProjection()));
	return(aSight.gotoVisibleGeom(aGeom,false));
}

public Element getOneAddress(boolean bOnly) {
Element		aNC;
Element		aNCs;
Element		aNCL;
Node		RRoot;

	if (Doc == null) return(null);
	RRoot = getRootNode();
	if (RRoot != null && RRoot.getNodeName().equalsIgnoreCase("XLS")) {
		aNC = getElement((Element)RRoot,"Response");
		if (aNC != null) {
			aNCs = getElement(aNC,"GeocodeResponse");
			if (aNCs != null) {
				aNCL = getElement(aNCs,"GeocodeResponseList");
				// With bOnly set, an element is returned only when the service reports exactly one
				// address; several hits give null.
				if (aNCL != null && (bOnly == false || getElemAttrInt(aNCL,"numberOfGeocodedAddresses") == 1)) return(getElement(aNCL,"GeocodedAddress"));
			}
		}
	}
	return(null);
}

public int getAddressesNr() {
Element		aNC;
Element		aNCs;
Element		aNCL;
Node		RRoot;
	if (Doc != null) {
		RRoot = getRootNode();
		if (RRoot != null && RRoot.getNodeName().equalsIgnoreCase("XLS")) {
			aNC = getElement((Element)RRoot,"Response");
			if (aNC != null) {
				aNCs = getElement(aNC,"GeocodeResponse");
				if (aNCs != null) {
					aNCL = getElement(aNCs,"GeocodeResponseList");
					// The count comes from the response attribute, not from counting elements; a
					// missing path gives 0.
					if (aNCL != null) return(getElemAttrInt(aNCL,"numberOfGeocodedAddresses"));
				}
			}
		}
	}
	return(0);
}

public Point2D.Double getPoint(Element aNGA) {
Element		aNP;
	if (Doc != null) {
		aNP = getElement(aNGA,"gml:Point");
		// The gml:pos text is parsed by GlobalGIS.getCoordFromYX; no gml:Point gives null.
		if (aNP != null) return(GlobalGIS.getCoordFromYX(getChildValue(aNP,"gml:pos")));
	}
	return(null);
}

public int getProjection(Element aNGA) {
Element		aNP;
String		sProjection;

	if (Doc != null) {
		aNP = getElement(aNGA,"gml:Point");
		if (aNP != null) {
			sProjection = getElemAttr(aNP,"srsName");
			// "EPSG3301" or "EPSG:3301" gives 3301; any other form falls back to iProjFI.
			if (sProjection != null && sProjection.substring(0,4).equalsIgnoreCase("EPSG")) {
				return(Integer.parseInt(sProjection.substring(4).replace(":","")));
			}
		}
	}
	return(iProjFI);
}

/**
 * Builds "Street Nr, Municipality, Subdivision", leaving out any part that is absent.
 */
public String getFullAddress(Element aNGA) {
Element		aNA;
Element		aNSA;
Element		aNP;
Element		aNB;
String		sType;
String		sNr;
String		sSub;
String		sMun;
StringBuffer FN;
int			iPlace;

	if (Doc != null) {
		aNA = getElement(aNGA,"Address");
		if (aNA != null) {
			sMun = sSub = null;
			FN = new StringBuffer();
			aNSA = getElement(aNA,"StreetAddress");
			if (aNSA != null) {
				FN.append(getChildValue(aNSA,"Street"));
				aNB = getElement(aNSA,"Building");
				if (aNB != null) {
					sNr = getElemAttr(aNB,"number");
					if (sNr != null) {
						FN.append(" ");
						FN.append(sNr);
					}
				}
			}
			iPlace = 0;
			aNP = getElement(aNA,"Place");
			while (aNP != null) {
				sType = getElemAttr(aNP,"type");
				if (sType != null) {
					if (sType.equalsIgnoreCase("CountrySubdivision")) {
						// If several Place elements share a type, the last one wins.
						sSub = getValue(aNP);
					} else if (sType.equalsIgnoreCase("Municipality")) {
						sMun = getValue(aNP);
					}
				}
				aNP = getNextElement(aNA,"Place",++iPlace);
			}
			if (sMun != null) {
				FN.append(", ");
				FN.append(sMun);
			}
			// A subdivision of one character or less is left out.
			if (sSub != null && sSub.length() > 1) {
				FN.append(", ");
				FN.append(sSub);
			}
			return(FN.toString());
		}
	}
	return(null);
}

public String getErrAddress() {
	return(getAddressesNr() == 0?("Aadressi ei leitud"):null);
}

public void setFindCoord(String sCoord) {
	setFindCoord(GlobalGIS.getCoordFromYX(sCoord));
}

/**
 * Returns 0 for a blank name or no query, -1 when several addresses were found, otherwise the
 * navigation result.
 */
public int getAddress(GISSight aSight,DOMData Doc,String sCommune,String sName,int iStartDatas) {
DOMData		RDoc;
String		sURL;
String		sErr;
Element		NA;
GISUserStat aUserStat;
int			iRet;
int			iAXY[];

	if (sName == null || sName.trim().length() == 0) return(0);
	iRet = 0;
	setFindName(null);
	setFindCoord((Point2D)null);
	aUserStat = (GISUserStat)aSight.getUserStat();
	// Only iStartDatas equal to 1 queries the service; any other value just records the typed
	// name.
	if (iStartDatas == 1) {
		if (aUserStat != null) aUserStat.incGetAddress(iStartDatas);
		sURL = getAddressURL(aSight,sCommune,sName,true);
		RDoc = new DOMData();
		try {
			RDoc.load(sURL);
		} catch (ExceptionIS aE) {
			if (Doc != null) {
				Doc.addChildNode(Doc.getRootNode(),"error","Kaardiserver ei vasta p\ufffdringule!");
				Doc.addChildNode(Doc.getRootNode(),"error_nr",7701);
			}
			aSight.log("Aadresserver ei vasta p\ufffdringule!?");
			aSight.log(sURL);
		} finally {
			// Runs after both a successful and a failed load, so the field Doc always takes
			// whatever RDoc holds; the parameter Doc is the caller's output document.
			this.Doc = RDoc.Doc;
			if (aSight.isDebug(98)) RDoc.writeFile(aSight.getLogFileName("addresses.xml"));
			// With an output document, a hit is auto-selected only if it is unique; without one,
			// the first hit is taken.
			NA = getOneAddress(Doc != null);
			if (NA != null) iRet = gotoAddress(aSight,Doc,NA);
			else {
				sErr = getErrAddress();
				if (sErr != null) {
					if (Doc != null) {
						Doc.addChildNode(Doc.getRootNode(),"error",sErr);
						Doc.addChildNode(Doc.getRootNode(),"error_nr",7702);
					}
				} else {
					if (Doc != null) Doc.addChildNode(Doc.getRootNode(),"addresses",true);
					// Several hits: the caller gets -1 and an addresses flag, and the choice is
					// resolved later by getAddressesFormXML.
					iRet = -1;
				}
			}
		}
	} else setFindName(sName);
	// Writes the service's full name if one was found, else the name as typed.
	if (Doc != null) {
	    Doc.setChildNodeValue(Doc.getRootNode(),"address",getFindName()!=null?(getFindName()):sName);
	    if (getFindCoord() != null && (iRet & 4) != 0) {
			iAXY = aSight.getMarkersDraw();
			Doc.addChildNode(Doc.getRootNode(),"iax",iAXY,0,true);
			Doc.addChildNode(Doc.getRootNode(),"iay",iAXY,1,true);
	    }
	}
	return(iRet);
}

public String getCoordName(GISSight aSight,Point2D P) {
	// Always returns null; the reverse lookup is done by findCoordName.
	return(null);
}

/**
 * Returns 1 on a hit, 0 for a null point, no client or no hit at any radius, and -1 when a request
 * throws.
 */
public int findCoordName(GISSight aSight,Point2D P) {
WMSClientSight Client;
int			iRet;
int			iFindRadius;
StringBuffer FullURL;
Element		aNC;
Element		aNCs;
Element		aNCL;
Element		aNGA;
DOMData		CDoc;
Node		RRoot;

	iRet = 0;
	if (P == null) return(0);
	setFindCoord((Point2D)null);
	setFindName(null);
	Client = aSight.getWMSClient(0);
	if (Client != null) {
		// Tries radii 50, 500 and 5000 in turn and stops at the first response that has a
		// GeocodedAddress.
		for (iFindRadius = 50; iFindRadius <= 5000; iFindRadius *= 10) {
			FullURL = new StringBuffer(Client.getAddressURL());
			if (FullURL.indexOf("?") > 0) FullURL.append("&");
			else FullURL.append("?");
			FullURL.append("area=reverse&searchtype=0");
			FullURL.append("&x_coordinate=");
			FullURL.append(P.getX());
			FullURL.append("&y_coordinate=");
			FullURL.append(P.getY());
			FullURL.append("&max_distance=");
			FullURL.append(iFindRadius);
			try {
				CDoc = MessageToServlet.getHttpRequestDOM(FullURL.toString(),null);
				if (CDoc != null) {
					// The field Doc is replaced on every attempt, so after a fruitless loop it
					// holds the last response.
					Doc = CDoc.Doc;
					if (aSight.isDebug(99)) CDoc.writeFile(aSight.getRealPath("work/get_point.xml"));
					RRoot = CDoc.getRootNode();
					if (RRoot != null && RRoot.getNodeName().equalsIgnoreCase("XLS")) {
						aNC = getElement((Element)RRoot,"Response");
						if (aNC != null) {
							aNCs = getElement(aNC,"GeocodeResponse");
							if (aNCs != null) {
								aNCL = getElement(aNCs,"GeocodeResponseList");
								aNGA = (aNCL != null)?getElement(aNCL,"GeocodedAddress"):null;
								if (aNGA != null) {
									setFindName(getFullAddress(aNGA));
									setFindCoord(getPoint(aNGA));
									// The projection change persists and is used by later
									// gotoAddress calls.
									setProjection(getProjection(aNGA));
									iRet = 1;
									break;
								}
							}
						}
					}
				}
			} catch (Exception aE) {
				// Any failure stops the radius loop at once instead of trying a wider radius.
				Log.error(aSight,aE,false);
				iRet = -1;
				break;
			}
		}
	}
	return(iRet);
}
}
