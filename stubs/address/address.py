#!/usr/bin/env python3
"""Stand-in for the address service that ee.or.quavato.Address asks (config: <WMSServer AddressURL=...>).
Not the real service: a small register of its own (settlements, streets as L-EST97 lines, house number n
at n*10 m along its street), answered in the service's XML:
  GET ?REQUEST=GetAddress&NAME=street [nr][, settlement]  -> ADDRESS/CITY/STREET/ADDRESS(ID,NR,COORD)
  GET ?REQUEST=GetStreets&NAME=street prefix               -> STREETS/STREET(ID,NAME,SETTL_NAME,R_MUN_NAME,COUNTY_NAME,WKT,COORD)
  GET ?REQUEST=GetCity[&NAME=prefix]                       -> CITIES/CITY(ID,NAME,R_MUN_NAME,COUNTY_NAME,MINXY,MAXXY,COORD)
  GET ?REQUEST=GetPoint&COORDX=&COORDY=&RADIUS=            -> ADDRESSES/ADDRESS(ST_NAME,NR,SETTL_NAME), nearest within RADIUS
  GET ?REQUEST=GetFeatureInfo&QUERY_LAYERS=aadress&BBOX=x0,y0,x1,y1&WIDTH=&HEIGHT=&I=&J=
                                                           -> the same for the map pixel (I, J), within 10 pixels
Nothing found: ServiceExceptionReport/ServiceException. Names are ISO-8859-1 URL-encoded, as the client sends them.
The Finnish clients (AddressLogica, AddressGenimap) ask the same URL about a second register of its own (FI_TOWNS,
EPSG:2393 metres, numbered the same way):
  POST <..><FreeFormLocationName>street [nr][, town] | town</..>  (LogicaGeocode.xml)     -> navici_response/
       ajax_response_object/Response/LocationResponseList[@numberOfGeocodedAddresses]/GeocodedAddress
       (Point/pos "x y", LocationName, Address/StreetAddress(Street, StreetLocation), Place), or POI for a town
  POST <..><Point radius="m"><pos>x y</pos></Point>..</..>     (LogicaRGeocode.xml)     -> the nearest house, same form
  GET ?maxrecords=&area=town&street=name&streetnumber=nr                              -> XLS/Response/GeocodeResponse/
       GeocodeResponseList[@numberOfGeocodedAddresses]/GeocodedAddress(gml:Point/gml:pos "y x", Address/
       StreetAddress(Building@number, Street), Place@type=Municipality|CountrySubdivision)
  GET ?area=reverse&x_coordinate=&y_coordinate=&max_distance=                         -> the nearest house, same form;
       none: XLS with an ErrorList only
usage: python3 stubs/address/address.py [port]   (default 8092, 127.0.0.1 only)"""
import math, sys
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs
from xml.sax.saxutils import escape

# settlement, commune, county, streets: name -> (x1, y1, x2, y2) in EPSG:3301, house numbers 1..N
TOWNS = [
	("Tallinn", "Tallinn", "Harju maakond", {"Narva mnt": (542500, 6589000, 543500, 6589400, 100),
		"Pärnu mnt": (542000, 6588500, 541500, 6587000, 150), "Tartu mnt": (542600, 6588700, 544000, 6588000, 140)}),
	("Tartu", "Tartu", "Tartu maakond", {"Narva mnt": (659500, 6474500, 660500, 6475500, 140),
		"Riia": (658500, 6473800, 657000, 6472800, 180)}),
	("Keila", "Keila", "Harju maakond", {"Pargi": (520000, 6575000, 520400, 6575000, 40)}),
]

FI_TOWNS = [
	("Helsinki", "Helsinki", "Uusimaa", {"Mannerheimintie": (3385600, 6672000, 3384700, 6675200, 200),
		"Aleksanterinkatu": (3385900, 6672700, 3386500, 6672800, 60), "Koulukatu": (3386000, 6674000, 3386300, 6674400, 50)}),
	("Tampere", "Tampere", "Pirkanmaa", {"H\u00e4meenkatu": (3327500, 6825000, 3328500, 6825100, 100),
		"Koulukatu": (3327000, 6825500, 3327100, 6825900, 40)}),
]

def streets(aTowns=TOWNS):
	for iT, (sTown, sMun, sCounty, aStreets) in enumerate(aTowns):
		for iS, (sName, aL) in enumerate(sorted(aStreets.items())):
			yield (iT + 1) * 100 + iS + 1, sName, sTown, sMun, sCounty, aL

def house(aL, iNr):
	x1, y1, x2, y2, n = aL
	d = math.hypot(x2 - x1, y2 - y1)
	f = min(iNr * 10.0, d) / d
	return round(x1 + (x2 - x1) * f, 1), round(y1 + (y2 - y1) * f, 1)

def el(sTag, sVal):
	return "<%s>%s</%s>" % (sTag, escape(str(sVal)), sTag)

def error(sMsg):
	return "<ServiceExceptionReport>" + el("ServiceException", sMsg) + "</ServiceExceptionReport>"

def find(sName, aTowns=TOWNS):
	"""[(town, [(id, street, line, numbers)])] for "street [nr][, town]"."""
	sName = sName.strip()
	sTown = None
	if "," in sName:
		sName, sTown = [s.strip() for s in sName.split(",", 1)]
	aW = sName.split()
	iNr = int(aW[-1]) if len(aW) > 1 and aW[-1].isdigit() else None
	sStreet = " ".join(aW[:-1] if iNr is not None else aW).lower()
	aCities = {}
	for iID, sSt, sT, sMun, sCounty, aL in streets(aTowns):
		if not sSt.lower().startswith(sStreet) or (sTown and not sT.lower().startswith(sTown.lower())):
			continue
		aNrs = [iNr] if iNr is not None else [1, 2, 3]
		aNrs = [n for n in aNrs if 0 < n <= aL[4]]
		if aNrs:
			aCities.setdefault(sT, []).append((iID, sSt, aL, aNrs))
	return aCities, sName, sTown

def get_address(sName):
	aCities, sName, sTown = find(sName)
	if not aCities:
		return error("Aadressi ei leitud: " + sName + (", " + sTown if sTown else ""))
	s = "<ADDRESS>"
	for sT, aSts in aCities.items():
		s += "<CITY>" + el("NAME", sT)
		for iID, sSt, aL, aNrs in aSts:
			s += "<STREET>" + el("NAME", sSt)
			for n in aNrs:
				s += "<ADDRESS>" + el("ID", iID * 1000 + n) + el("NR", n) + el("COORD", "%s,%s" % house(aL, n)) + "</ADDRESS>"
			s += "</STREET>"
		s += "</CITY>"
	return s + "</ADDRESS>"

def get_streets(sName):
	s = ""
	for iID, sSt, sT, sMun, sCounty, aL in streets():
		if sSt.lower().startswith(sName.strip().lower()):
			s += ("<STREET>" + el("ID", iID) + el("NAME", sSt) + el("SETTL_NAME", sT) + el("R_MUN_NAME", sMun)
				+ el("COUNTY_NAME", sCounty) + el("WKT", "MULTILINESTRING((%s %s,%s %s))" % aL[:4])
				+ el("COORD", "%s,%s" % aL[:2]) + el("COORD", "%s,%s" % aL[2:4]) + "</STREET>")
	return "<STREETS>" + s + "</STREETS>" if s else error("T\u00e4navat ei leitud: " + sName)

def get_city(sName):
	s = ""
	for iT, (sTown, sMun, sCounty, aStreets) in enumerate(TOWNS):
		if not sTown.lower().startswith(sName.strip().lower()):
			continue
		aX = [c for aL in aStreets.values() for c in (aL[0], aL[2])]
		aY = [c for aL in aStreets.values() for c in (aL[1], aL[3])]
		s += ("<CITY>" + el("ID", iT + 1) + el("NAME", sTown) + el("R_MUN_NAME", sMun) + el("COUNTY_NAME", sCounty)
			+ el("MINXY", "%s,%s" % (min(aX), min(aY))) + el("MAXXY", "%s,%s" % (max(aX), max(aY)))
			+ el("COORD", "%s,%s" % ((min(aX) + max(aX)) / 2, (min(aY) + max(aY)) / 2)) + "</CITY>")
	return "<CITIES>" + s + "</CITIES>" if s else error("Kohta ei leitud: " + sName)

def nearest(dX, dY, dR, aTowns=TOWNS):
	aBest = None
	for iID, sSt, sT, sMun, sCounty, aL in streets(aTowns):
		for n in range(1, aL[4] + 1):
			x, y = house(aL, n)
			d = math.hypot(x - dX, y - dY)
			if d <= dR and (aBest is None or d < aBest[0]):
				aBest = (d, sSt, n, sT, (x, y))
	return aBest

def get_point(dX, dY, dR):
	aBest = nearest(dX, dY, dR)
	if aBest is None:
		return "<ADDRESSES/>"
	return "<ADDRESSES><ADDRESS>" + el("ST_NAME", aBest[1]) + el("NR", aBest[2]) + el("SETTL_NAME", aBest[3]) + "</ADDRESS></ADDRESSES>"

def fi_houses(sName):
	"""The houses (street, nr, town, county, (x, y)) of a name, or the towns (town, county, centre) when none."""
	aCities, sName, sTown = find(sName, FI_TOWNS)
	aCounty = {t[0]: t[2] for t in FI_TOWNS}
	aH = [(sSt, n, sT, aCounty[sT], house(aL, n)) for sT, aSts in aCities.items() for iID, sSt, aL, aNrs in aSts for n in aNrs]
	if aH or sTown:
		return aH, []
	aT = []
	for sT, sM, sC, aS in FI_TOWNS:
		if sName.strip() and sT.lower().startswith(sName.strip().lower()):
			aX, aY = [c for l in aS.values() for c in l[0:4:2]], [c for l in aS.values() for c in l[1:4:2]]
			aT.append((sT, sC, ((min(aX) + max(aX)) / 2, (min(aY) + max(aY)) / 2)))
	return [], aT

def fi_nearest(dX, dY, dR):
	a = nearest(dX, dY, dR, FI_TOWNS)
	return [(a[1], a[2], a[3], {t[0]: t[2] for t in FI_TOWNS}[a[3]], a[4])] if a else []

def logica(sBody):
	"""navici_response for a LogicaGeocode.xml or LogicaRGeocode.xml request."""
	aDoc = ET.fromstring(sBody)
	aT = {e.tag.split("}")[-1]: e for e in aDoc.iter()}
	if "FreeFormLocationName" in aT:
		aH, aP = fi_houses(aT["FreeFormLocationName"].text or "")
	else:
		dX, dY = [float(v) for v in (aT["pos"].text or "0 0").replace(",", " ").split()]
		aH, aP = fi_nearest(dX, dY, float(aT["Point"].get("radius", "50"))), []
	s = ""
	for sSt, n, sT, sC, aXY in aH:
		s += ("<GeocodedAddress><Point><pos>%s %s</pos></Point>" % aXY + el("LocationName", "%s %s, %s" % (sSt, n, sT))
			+ "<Address><StreetAddress>" + el("StreetLocation", n) + el("Street", sSt) + "</StreetAddress>" + el("Place", sT) + "</Address></GeocodedAddress>")
	for sT, sC, aXY in aP:
		s += "<POI><Point><pos>%s %s</pos></Point>" % aXY + el("LocationName", sT + ", " + sC) + "</POI>"
	return ('<navici_response><ajax_response_object><Response><LocationResponseList numberOfGeocodedAddresses="%d">%s'
		'</LocationResponseList></Response></ajax_response_object></navici_response>' % (len(aH) + len(aP), s))

def genimap(q):
	"""XLS GeocodeResponse for ?maxrecords=&area=&street=&streetnumber= or ?area=reverse&x_coordinate=&y_coordinate=&max_distance=."""
	if q.get("AREA", "").lower() == "reverse":
		aH = fi_nearest(float(q.get("X_COORDINATE", 0)), float(q.get("Y_COORDINATE", 0)), float(q.get("MAX_DISTANCE", 0)))
		if not aH:
			return '<XLS><ResponseHeader><ErrorList><Error errorCode="NotFound" message="no address"/></ErrorList></ResponseHeader></XLS>'
	else:
		sName = (q.get("STREET", "") + " " + q.get("STREETNUMBER", "")).strip() + (", " + q["AREA"] if q.get("AREA") else "")
		aH = fi_houses(sName)[0][:int(q.get("MAXRECORDS", 100) or 100)]
	s = ""
	for sSt, n, sT, sC, aXY in aH:
		s += ('<GeocodedAddress><gml:Point srsName="EPSG2393"><gml:pos>%s %s</gml:pos></gml:Point><Address><StreetAddress>' % aXY[::-1]
			+ '<Building number="%s"/>' % n + el("Street", sSt) + '</StreetAddress><Place type="Municipality">%s</Place>'
			'<Place type="CountrySubdivision">%s</Place></Address></GeocodedAddress>' % (escape(sT), escape(sC)))
	return ('<XLS xmlns:gml="http://www.opengis.net/gml"><Response><GeocodeResponse><GeocodeResponseList numberOfGeocodedAddresses="%d">%s'
		'</GeocodeResponseList></GeocodeResponse></Response></XLS>' % (len(aH), s))

class Handler(BaseHTTPRequestHandler):
	def answer(self, s):
		b = ('<?xml version="1.0" encoding="UTF-8"?>\n' + s).encode("utf-8")
		self.send_response(200)
		self.send_header("Content-Type", "text/xml; charset=UTF-8")
		self.send_header("Content-Length", str(len(b)))
		self.end_headers()
		self.wfile.write(b)

	def do_POST(self):
		try:
			s = logica(self.rfile.read(int(self.headers.get("Content-Length", 0))))
		except (ET.ParseError, KeyError, ValueError) as e:
			s = error("Vigane p\u00e4ring: " + str(e))
		self.answer(s)

	def do_GET(self):
		q = {k.upper(): v[0] for k, v in parse_qs(urlsplit(self.path).query, encoding="latin-1").items()}
		sReq = q.get("REQUEST", "").lower()
		f = lambda k: float(q.get(k, "0") or 0)
		if "MAXRECORDS" in q or "AREA" in q:
			s = genimap(q)
		elif sReq == "getaddress":
			s = get_address(q.get("NAME", ""))
		elif sReq == "getstreets":
			s = get_streets(q.get("NAME", ""))
		elif sReq == "getcity":
			s = get_city(q.get("NAME", ""))
		elif sReq == "getpoint":
			s = get_point(f("COORDX"), f("COORDY"), f("RADIUS"))
		elif sReq == "getfeatureinfo" and q.get("QUERY_LAYERS") == "aadress":
			x0, y0, x1, y1 = [float(v) for v in q.get("BBOX", "0,0,0,0").split(",")]
			dQ = (x1 - x0) / f("WIDTH")
			s = get_point(x0 + f("I") * dQ, y1 - f("J") * (y1 - y0) / f("HEIGHT"), 10 * dQ)
		else:
			s = error("Tundmatu p\u00e4ring: " + sReq)
		self.answer(s)

if __name__ == "__main__":
	ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8092), Handler).serve_forever()
