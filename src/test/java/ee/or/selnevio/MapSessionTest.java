package ee.or.selnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ee.or.AppServer;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Map sessions of GISSight/GISServlet through CarsServlet (/Cars) and the own WMS; the background
 * WMS is the stand-in stubs/wms on 127.0.0.1:8091 (started by .ci/run).
 */
public class MapSessionTest {
	static final String U = "/Cars?REQUEST=";

	static AppServer.Browser session() throws Exception {
		AppServer.Browser aB = new AppServer.Browser();
		aB.get(U + "MenuFrame");
		aB.get(U + "MainMap&WIDTH=800&HEIGHT=600");
		return aB;
	}

	static String mapInput(AppServer.Browser aB, String sQuery) throws Exception {
		return aB.get(U + "MapInput&" + sQuery);
	}

	static BufferedImage image(AppServer.Browser aB, String sPath) throws Exception {
		byte[] a = aB.getBytes(sPath, null);
		return ImageIO.read(new ByteArrayInputStream(a));
	}

	@Test
	public void mainMapCentresLatLonAndGivesBackgroundAndOverlay() throws Exception {
		AppServer.Browser aB = new AppServer.Browser();
		aB.get(U + "MenuFrame");
		String s = aB.get(U + "MainMap&WIDTH=800&HEIGHT=600&LAT=59.437&LON=24.7536");
		// L-EST97 of 59.437N 24.7536E is 542763.37, 6589036.28 (PostGIS st_transform)
		assertTrue(s, s.contains("127.0.0.1:8091/wms?") && s.contains("BBOX=541163.37,6587836.28,544363.37,6590236.28"));
		assertTrue(s, s.contains("LAYERS=base,roads,poi")); // the <Layer>s of the first background
		assertTrue(s, s.contains("REQUEST=GetMap&amp;FORMAT=image/png&amp;TRANSPARENT=TRUE")); // our overlay
	}

	@Test
	public void mapInputOperations() throws Exception {
		AppServer.Browser aB = session();
		String s0 = mapInput(aB, "ShowMapZoom=0&ShowMapX=100&ShowMapY=100&ShowMapW=400&ShowMapH=300");
		assertTrue(s0, s0.contains("<ShowMapRet>1</ShowMapRet>") && s0.contains("<MapOper>0</MapOper>"));
		String s1 = mapInput(aB, "ShowMapZoom=0&ShowMapX=100&ShowMapY=100&ShowMapW=400&ShowMapH=300");
		String sBack = mapInput(aB, "ShowMapZoom=5");
		assertEquals(bbox(s0), bbox(sBack));
		assertEquals(bbox(s1), bbox(mapInput(aB, "ShowMapZoom=6")));
		assertTrue(mapInput(aB, "ShowMapZoom=100&ShowMapX=0&ShowMapY=0&ShowMapW=1000&ShowMapH=700").contains("WIDTH=1000&amp;HEIGHT=700"));
		assertTrue(mapInput(aB, "ShowMapZoom=400").contains("<MapQ>"));
		// slider move: top-left in hundredths of map units
		assertTrue(mapInput(aB, "ShowMapZoom=500&ShowMapX=54000000&ShowMapY=659000000&ShowMapW=0&ShowMapH=0").contains("<MapX>540000.0</MapX>"));
		assertTrue(mapInput(aB, "ShowMapZoom=1000&ShowMapX=400&ShowMapY=300&ShowMapW=800").contains("<ShowMapRet>10</ShowMapRet>"));
		assertTrue(mapInput(aB, "ShowMapZoom=1100").contains("<ShowMapRet>99</ShowMapRet>"));
		assertTrue(mapInput(aB, "ShowMapZoom=1200&ShowMapX=90&ShowMapY=60&ShowMapW=0&ShowMapH=0").contains("<ShowMapRet>1</ShowMapRet>"));
		for (String sOp : new String[] { "900&Comment=MForm", "1400", "4300&Comment=hi", "5000&ShowMapX=400&ShowMapY=300", "9800", "7700" })
			assertTrue(sOp, mapInput(aB, "ShowMapZoom=" + sOp).contains("<ShowMapRet>-1</ShowMapRet>"));
		assertTrue(mapInput(aB, "ShowMapZoom=abc").contains("<ShowMapRet>18</ShowMapRet>")); // error answer
		assertEquals("", mapInput(aB, "ShowMapZoom=9900")); // delayed logout
		assertTrue(mapInput(aB, "ShowMapZoom=0").contains("<MapOper>0</MapOper>")); // back in time: the session goes on
		assertEquals("", mapInput(aB, "ShowMapZoom=10000"));
		// the session is gone: a new sight has no window yet
		assertTrue(mapInput(aB, "ShowMapZoom=0&ShowMapX=0&ShowMapY=0").contains("<ShowMapRet>-1</ShowMapRet>"));
	}

	static String bbox(String s) {
		int i = s.indexOf("BBOX=");
		return s.substring(i, s.indexOf("&amp;", i));
	}

	@Test
	public void formsAndTiledBackground() throws Exception {
		AppServer.Browser aB = session();
		assertTrue(aB.get(U + "Setup&Comment=800;600").contains("<request>Setup</request>"));
		assertTrue(aB.get(U + "PrintMap&WIDTH=800&HEIGHT=600").contains("8091/wms?"));
		assertTrue(aB.get(U + "RefMap").contains("185"));
		assertTrue(aB.get(U + "MapButtonsForm").contains("800"));
		String s = aB.get(U + "OptionsForm");
		assertTrue(s, s.contains("Teed") && s.contains("Huvipunktid"));
		aB.get(U + "OptionsForm&ID_RETURN=2&ID_BG_MAP=1");
		s = aB.get(U + "MainMap&WIDTH=800&HEIGHT=600");
		// tiles of 256 px at 8 m/px, counted from the client BBOX corner 370000,6370000
		assertTrue(s, s.contains("BBOX=550224.00,6507216.00,552272.00,6509264.00&amp;WIDTH=256&amp;HEIGHT=256"));
		s = mapInput(aB, "ShowMapZoom=1&ShowMapX=400&ShowMapY=300&ShowMapW=0&ShowMapH=0"); // a zoom-in click: the next step, 4 m/px
		assertTrue(s, s.contains("BBOX=553296.00,6506192.00,554320.00,6507216.00&amp;WIDTH=256"));
		s = aB.get(U + "MForm&ID_RETURN=1&ID_IX=553000,556000,556000&ID_IY=6503500,6503500,6507500");
		assertTrue(s, s.contains("600.00 ha"));
		s = aB.get(U + "MapMeter&ID_RETURN=1&ID_IX=0,600,600&ID_IY=600,600,0");
		assertTrue(s, s.contains("2 400 m"));
		assertTrue(aB.get(U + "ErrorForm").contains("ErrorForm"));
	}

	/** On a background in SRID 42424 (Projection.CS_M) MapMeter measures in PostGIS: in area mode ll is the last segment
	 * (the planar branch gives the closing edge there); the bearing from st_azimuth. */
	@Test
	public void mapMeterInMercator() throws Exception {
		AppServer.Browser aB = session();
		aB.get(U + "OptionsForm&ID_RETURN=2&ID_BG_MAP=3");
		// layers read from the stub's capabilities at start-up
		assertTrue(aB.get(U + "MainMap&WIDTH=800&HEIGHT=600").contains("LAYERS=base,roads,poi&amp;STYLES=,,&amp;SRS=EPSG:42424"));
		String s = aB.get(U + "MapMeter&ID_RETURN=2&ID_IX=0,600,600&ID_IY=600,600,0");
		double dQ = (dd(s, "xmax") - dd(s, "xmin")) / 800;
		assertTrue(s, s.contains("<dd>" + String.format(java.util.Locale.US, "%,d", Math.round(600 * dQ)).replace(',', ' ') + " m</dd>"));
		s = aB.get(U + "MapMeter&ID_RETURN=1&ID_IX=0,600&ID_IY=600,0");
		assertTrue(s, s.contains("<dt>deg</dt>") && s.contains("<dd>45</dd>"));
	}

	static double dd(String s, String sName) {
		int i = s.indexOf("<dd>", s.indexOf("<dt>" + sName + "</dt>")) + 4;
		return Double.parseDouble(s.substring(i, s.indexOf("</dd>", i)));
	}

	@Test
	public void savedViews() throws Exception {
		long lStart = System.currentTimeMillis() - 2000;
		AppServer.Browser aB = session();
		aB.get(U + "WMSViewForm&ID_RETURN=1&ID_NAME=H7view");
		int iID;
		try (Connection aC = AppServer.connect();
				ResultSet aR = aC.createStatement().executeQuery("select id from map_view where name='H7view'")) {
			assertTrue(aR.next());
			iID = aR.getInt(1);
		}
		File aFile = new File("src/main/webapp/view/map" + iID + ".png");
		assertEquals(800, ImageIO.read(aFile).getWidth());
		// the image was asked with the session id that the client's Auth_URL gave (its answer kept in the log catalog)
		File[] aAuth = new File("src/main/webapp/logs").listFiles((d, n) -> new File(d, n + "/EOMAP.xml").lastModified() > lStart);
		assertTrue(aAuth.length > 0 && new String(java.nio.file.Files.readAllBytes(new File(aAuth[0], "EOMAP.xml").toPath())).contains("Session: "));
		aB.get(U + "WMSViewForm&ID_RETURN=-1&ID_CODE_CHOOSE=H7view");
		assertTrue(aB.get(U + "MainMap&WIDTH=800&HEIGHT=600").contains("/view/map" + iID + ".png"));
		aB.get(U + "WMSViewForm&ID_RETURN=3&ID_NAME=H7view");
		try (Connection aC = AppServer.connect();
				ResultSet aR = aC.createStatement().executeQuery("select id from map_view where name='H7view'")) {
			assertTrue(!aR.next());
		}
		aFile.delete();
	}

	@Test
	public void ownWMS() throws Exception {
		AppServer.Browser aB = session();
		String sBox = "GetMap&BBOX=540000,6587000,546000,6591500&WIDTH=400&HEIGHT=300&FORMAT=";
		for (String sF : new String[] { "image/png", "image/gif", "image/jpeg" }) {
			BufferedImage aI = image(aB, U + sBox + sF);
			assertEquals(sF, sF, aB.sContentType);
			assertEquals(400, aI.getWidth());
			assertEquals(300, aI.getHeight());
		}
		String s = aB.get(U + sBox + "image/svg");
		assertTrue(s, s.contains("<svg") && s.contains(" m</text></svg>")); // scale bar drawn from the template
		assertTrue(aB.get(U + "GetMap&FORMAT=kml").contains("<Document>"));
		DOMDataKML aKML = new DOMDataKML("src/main/webapp/WEB-INF/Temp.kml");	// a stop in kml: a Placemark with its coloured Point
		aKML.addCircle(new Point2D.Double(24.7, 59.4), 8, "Peatus", "red");
		assertEquals("24.7,59.4,0", aKML.getElement(aKML.getElement("Placemark"), "Point").getTextContent());
		assertEquals("ff0000FF", aKML.getElement("color").getTextContent());
		assertEquals(160, image(aB, U + "GetLegendGraphic&LAYER=cars&FORMAT=image/png").getWidth());
		s = aB.get(U + "GetCapabilities"); // our own document: our URL and layer
		assertTrue(s, s.contains("xlink:href=\"http://127.0.0.1:" + AppServer.iPort + "/Cars?\"") && s.contains("<Name>cars</Name>"));
		assertEquals("", aB.get(U + "GetFeatureInfo&BBOX=540000,6587000,546000,6591500&WIDTH=400&HEIGHT=300&X=1&Y=1"));
		assertEquals(200, aB.iStatus);
	}

	@Test
	public void projectionBothWays() {
		Point2D aP = Projection.getCoord(new Point2D.Double(24.7536, 59.437), Projection.CS_LL, Projection.CS_L_EST);
		assertEquals(542763.369, aP.getX(), 0.01);
		assertEquals(6589036.275, aP.getY(), 0.01);
		Point2D aLL = Projection.getCoord(aP, Projection.CS_L_EST, Projection.CS_LL);
		assertEquals(24.7536, aLL.getX(), 1e-7);
		assertEquals(59.437, aLL.getY(), 1e-7);
		Point2D aG = Projection.getCoord(new Point2D.Double(24.7536, 59.437), Projection.CS_LL, Projection.CS_GM);
		assertEquals(2755558.147, aG.getX(), 0.01);
		assertEquals(8275444.878, aG.getY(), 0.01);
		Point2D aE = Projection.getCoord(aG, Projection.CS_GM, Projection.CS_L_EST);
		assertEquals(542763.369, aE.getX(), 0.01);
		Point2D aM = Projection.getCoord(aP, Projection.CS_L_EST, Projection.CS_M); // 42424 as PostGIS has it
		assertEquals(2755558.147, aM.getX(), 0.01);
		assertEquals(8238618.158, aM.getY(), 0.01);
	}

	/** Lengths are rounded before the metres are padded to three digits. */
	@Test
	public void mapMeterLengthText() {
		MapMeter aM = new MapMeter();
		assertEquals("13 000 m", aM.getLengthString(12999.6));
		assertEquals("12 010 m", aM.getLengthString(12009.7));
		assertEquals("1 000 m", aM.getLengthString(999.6));
	}

	/** Between two projected systems a code the library lacks (3857) gives null points, not an exception. */
	@Test
	public void projectionUnknownCode() {
		Point2D aP = new Point2D.Double(542763.37, 6589036.28);
		assertEquals(null, Projection.getCoord(aP, 3857, Projection.CS_L_EST, null));
		assertEquals(null, Projection.getCoords(new Point2D[] { aP }, 3857, Projection.CS_L_EST, null)[0]);
	}

	/** BBOX from the request: corners in either order give origin and size; a short value gives null. */
	@Test
	public void bboxParameterRules() {
		assertEquals(new Rectangle2D.Double(540000, 6587000, 6000, 4500), GISServlet.getParameterRect(request("546000,6591500,540000,6587000"), "BBOX"));
		assertEquals(null, GISServlet.getParameterRect(request("540000,6587000,546000"), "BBOX"));
		assertEquals(null, GISServlet.getParameterRect(request("540000,6587000,540000,6591500"), "BBOX"));
	}

	static javax.servlet.http.HttpServletRequest request(String sBBox) {
		return (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(MapSessionTest.class.getClassLoader(),
				new Class<?>[] { javax.servlet.http.HttpServletRequest.class }, (o, m, a) -> m.getName().equals("getParameter") ? sBBox : null);
	}
}
