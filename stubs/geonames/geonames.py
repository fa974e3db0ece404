#!/usr/bin/env python3
"""Stand-in for the GeoNames findNearbyPlaceName service that ee.or.quavato.GeoNames asks (config: <GeoNames URL="...?">).
Not the real service: a small list of its own places (WGS84); for ?lat=&lng=&radius=(km) it answers
<geonames><geoname>(name, countryCode, countryName, adminName1, lat, lng, distance in km)</geoname>...</geonames>
with the places within the radius, nearest first, at most 3; none: an empty <geonames/>.
usage: python3 stubs/geonames/geonames.py [port]   (default 8090, 127.0.0.1 only)"""
import math, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs
from xml.sax.saxutils import escape

PLACES = [("Tallinn", "Harjumaa", 59.437, 24.7536), ("Keila", "Harjumaa", 59.3036, 24.4131), ("Maardu", "Harjumaa", 59.4767, 25.025),
	("Tartu", "Tartumaa", 58.3806, 26.7251), ("Elva", "Tartumaa", 58.2225, 26.4211), ("Pärnu", "Pärnumaa", 58.3859, 24.4971),
	("Narva", "Ida-Virumaa", 59.3772, 28.1903), ("Helsinki", "Uusimaa", 60.1695, 24.9354)]

def km(dLat1, dLng1, dLat2, dLng2):
	p1, p2 = math.radians(dLat1), math.radians(dLat2)
	a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(dLng2 - dLng1) / 2) ** 2
	return 6371.0 * 2 * math.asin(math.sqrt(a))

class Handler(BaseHTTPRequestHandler):
	def do_GET(self):
		q = {k: v[0] for k, v in parse_qs(urlsplit(self.path).query).items()}
		try:
			dLat, dLng, dR = float(q["lat"]), float(q["lng"]), float(q.get("radius", "10"))
			aNear = sorted((km(dLat, dLng, la, ln), n, a, la, ln) for n, a, la, ln in PLACES)
			s = "".join("<geoname><name>%s</name><lat>%s</lat><lng>%s</lng><countryCode>%s</countryCode><countryName>%s</countryName>"
				"<adminName1>%s</adminName1><distance>%.4f</distance></geoname>" % (escape(n), la, ln, "FI" if n == "Helsinki" else "EE",
				"Finland" if n == "Helsinki" else "Estonia", escape(a), d) for d, n, a, la, ln in aNear if d <= dR)
			s = "<geonames>%s</geonames>" % s if s else "<geonames/>"
		except (KeyError, ValueError):
			s = '<geonames><status message="lat and lng are needed" value="14"/></geonames>'
		b = ('<?xml version="1.0" encoding="UTF-8"?>\n' + s).encode("utf-8")
		self.send_response(200)
		self.send_header("Content-Type", "text/xml; charset=UTF-8")
		self.send_header("Content-Length", str(len(b)))
		self.end_headers()
		self.wfile.write(b)

if __name__ == "__main__":
	ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8090), Handler).serve_forever()
