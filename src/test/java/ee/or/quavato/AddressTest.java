/*
 * Drives the address lookups of the running Cars application, both through its pages and by
 * calling the address classes directly. The class setup starts two Python helper services on ports
 * 8092 and 8090, but only where nothing already listens; the teardown stops only the processes it
 * started. Page tests go through AppServer.Browser, and each session opens with MenuFrame. sight()
 * gets a GISSight from the same running servlet, so the address classes work as they do for a real
 * request. answer() loads a fixed XML text into an Address, so the parsing rules are checked
 * without asking any service.
 */
package ee.or.quavato;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.Socket;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import ee.or.AppServer;
import ee.or.is.DOMData;
import ee.or.selnevio.GISServlet;
import ee.or.selnevio.GISSight;
import ee.or.sollavan.GeomPoint;

/** Address search through the mobile pages, against the address stand-in stubs/address on 127.0.0.1:8092. */
public class AddressTest {
	/**
	 * Each holds a process this class launched; it stays null when its port already answered, so
	 * stop() leaves a service found running untouched.
	 */
	static Process aStub = null, aGeoStub = null;

	/**
	 * Returns null when a TCP connection to the port succeeds; otherwise it runs the script with
	 * python3, passing the port as its one argument and sharing this JVM's stdout and stderr.
	 */
	static Process start(String sStub, int iPort) throws Exception {
		try { new Socket("127.0.0.1", iPort).close(); return null; }
		catch (Exception E) {	// not started by .ci/run: start it here
			Process aP = new ProcessBuilder("python3", sStub, "" + iPort).inheritIO().start();
			// A fixed one-second pause gives the script time to bind its port; nothing checks the
			// port again afterwards.
			Thread.sleep(1000);
			return aP;
		}
	}

	@BeforeClass
	public static void stub() throws Exception {
		aStub = start("stubs/address/address.py", 8092);
		aGeoStub = start("stubs/geonames/geonames.py", 8090);
	}

	@AfterClass
	public static void stop() {
		// destroy() is called only for processes launched here; a null means the service was
		// already up and must keep running for whoever started it.
		if (aStub != null) aStub.destroy();
		if (aGeoStub != null) aGeoStub.destroy();
	}

	/** One address moves the map, several give a list to choose from, an unknown one an error. */
	@Test
	public void mobileAddressSearch() throws Exception {
		// A new Browser per test gives it a session of its own, and every session in this file
		// starts with MenuFrame before any map or search request.
		AppServer.Browser aB = new AppServer.Browser();
		aB.get("/Cars?REQUEST=MenuFrame");
		// the redirects (to MainMobMap, to AddressesList) are followed
		String s = aB.get("/Cars?REQUEST=MainMob&WIDTH=400&HEIGHT=300&ADDRESS=P%C3%A4rnu+mnt+7");
		// A single match for the address ends on the map page.
		assertTrue(s, s.contains("MainMobMap"));
		s = aB.get("/Cars?REQUEST=MainMob&WIDTH=400&HEIGHT=300&ADDRESS=Narva+mnt+5");
		// Narva mnt 5 matches in two towns, so the answer is the list page, which names both of
		// them.
		assertTrue(s, s.contains("AddressesList") && s.contains("Tallinn") && s.contains("Tartu"));
		// Choosing list entry 201005 must show the Tartu address with the x coordinate 659535.4
		// that the service gave for it.
		s = aB.get("/Cars?REQUEST=AddressesList&ID_RETURN=1&ID_ADDRESS=201005");
		assertTrue(s, s.contains("Narva mnt 5, Tartu") && s.contains("659535.4"));
		s = aB.get("/Cars?REQUEST=MainMob&WIDTH=400&HEIGHT=300&ADDRESS=Olematu+1");
		// An unknown address still answers with status 200; the not-found text comes inside the
		// page, not as an HTTP error.
		assertEquals(200, aB.iStatus);
		assertTrue(s, s.contains("Aadressi ei leitud"));
	}

	/** On a Finnish background (EPSG:2393): AddressLogica POSTs LogicaGeocode.xml; a town comes as a POI. */
	@Test
	public void mobileLogicaSearch() throws Exception {
		AppServer.Browser aB = new AppServer.Browser();
		aB.get("/Cars?REQUEST=MenuFrame");
		// The background is switched in the session first, and the search below depends on that
		// choice staying in the session.
		aB.get("/Cars?REQUEST=MainMob&BG=2");
		String s = aB.get("/Cars?REQUEST=MainMob&WIDTH=400&HEIGHT=300&ADDRESS=Koulukatu+5");
		assertTrue(s, s.contains("Koulukatu 5, Helsinki") && s.contains("Koulukatu 5, Tampere"));
		s = aB.get("/Cars?REQUEST=AddressesList&ID_RETURN=1&ID_ADDRESS=2");
		// Tags and whitespace are stripped before matching, so only the order of the text is
		// checked: the address, then x and y, then the return value 99, however the page lays them
		// out.
		assertTrue(s, s.replaceAll("<[^>]*>|\\s", "").contains("addressKoulukatu5,Tamperecoordx:3327012.1y:6825548.5return99"));
		// A bare town name comes back as one POI, which sends the page straight to the map.
		assertTrue(aB.get("/Cars?REQUEST=MainMob&WIDTH=400&HEIGHT=300&ADDRESS=Tampere").contains("MainMobMap"));
	}

	/** A session sight of the running app, made as the servlet makes one, with a map of 400 x 300 px. */
	public static GISSight sight() throws Exception {
		// This request gives the servlet a session before its sight is fetched below.
		new AppServer.Browser().get("/Cars?REQUEST=MenuFrame");
		// aTomcat is a private static field of AppServer; it is read by reflection because the
		// test needs the servlet instance itself.
		Field aF = AppServer.class.getDeclaredField("aTomcat");
		aF.setAccessible(true);
		// The root context has the empty name, and its child wrapper named Cars holds the
		// GISServlet.
		Wrapper aW = (Wrapper) ((Tomcat) aF.get(null)).getHost().findChild("").findChild("Cars");
		// The dynamic proxy answers every HttpServletRequest call: getRequestURL gives a fixed
		// URL, methods returning int give 0, methods returning boolean give false, and all others
		// give null.
		HttpServletRequest aReq = (HttpServletRequest) Proxy.newProxyInstance(AddressTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			(aProxy, aMethod, aArgs) -> aMethod.getName().equals("getRequestURL") ? new StringBuffer("http://127.0.0.1/Cars")
				: aMethod.getReturnType() == int.class ? (Object) 0 : aMethod.getReturnType() == boolean.class ? (Object) false : null);
		GISSight aSight = ((GISServlet) aW.getServlet()).getSight().getMySight(aReq);
		aSight.setClipRect(new Rectangle(0, 0, 400, 300));
		return aSight;
	}

	/** The kinds that no page asks for: street, place, the reverse lookups of the three services, the Genimap search, place names. */
	@Test
	public void addressKinds() throws Exception {
		GISSight aSight = sight();
		DOMData aDoc = aSight.getTemplate();
		Address aA = new Address(aSight);
		// With kind 2, Riia gives exactly one hit, and its name runs down to the county.
		assertEquals(1, aA.getAddress(aSight, null, null, null, "Riia", 2));
		assertEquals("Riia, Tartu, Tartu maakond", aA.getFindName());
		assertTrue(aA.getAddress(aSight, null, null, null, "Kei", 3) > 0);
		assertEquals("Keila, Keila, Harju maakond", aA.getFindName());
		// A miss returns 0 and writes the error number into the root of the passed document.
		assertEquals(0, aA.getAddress(aSight, aDoc, null, null, "Olematu", 2));
		assertEquals("7702", aDoc.getChildValue(aDoc.getRootNode(), "error_nr"));
		// The reverse lookup finds one name for the point, and the radius it searched with is then
		// 500.
		assertEquals(1, aA.findCoordName(aSight, new Point2D.Double(542600, 6588800)));
		assertEquals("Tartu mnt 1, Tallinn", aA.getFindName());
		assertEquals(500, aA.getRadius());

		// A fresh sight is taken, so the background change below does not touch the sight used
		// above.
		aSight = sight();
		aSight.setCurrentWMS(2);	// the Finnish background (EPSG:2393), on which CarsSight makes an AddressLogica
		AddressLogica aL = new AddressLogica(aSight);
		assertEquals(1, aL.findCoordName(aSight, new Point2D.Double(3386010, 6674020)));
		assertEquals("Koulukatu 2, Helsinki", aL.getFindName());
		AddressGenimap aG = new AddressGenimap(aSight);
		assertTrue(aG.getAddress(aSight, aSight.getTemplate(), null, "Koulukatu 5, Tampere", 1) > 0);
		assertEquals("Koulukatu 5, Tampere, Pirkanmaa", aG.getFindName());
		assertEquals(1, aG.findCoordName(aSight, new Point2D.Double(3386010, 6674020)));
		assertEquals("Koulukatu 2, Helsinki, Uusimaa", aG.getFindName());
		assertEquals(3386012.0, aG.getFindCoord().getX(), 0);

		// GeoNames is built without a sight; the point carries its own SRID, 3301.
		GeoNames aN = new GeoNames();
		assertEquals(1, aN.findCoordName(aSight, new GeomPoint(3301, new Point2D.Double(542500, 6589000))));
		assertEquals("Tallinn Harjumaa", aN.getFullPlaceName());
		// A point 100 m east of the one looked up (542600 against 542500) still counts as the same
		// place.
		assertTrue(aN.isSame(new GeomPoint(3301, new Point2D.Double(542600, 6589000))));
	}

	/** With the address service not answering: an error, not a list of addresses to choose from. */
	@Test
	public void addressServiceDown() throws Exception {
		GISSight aSight = sight();
		DOMData aDoc = aSight.getTemplate();
		Address aA = new Address(aSight);
		// The URL points at a local port where the test expects nothing to answer, so the lookup
		// itself fails.
		aA.setURL("http://127.0.0.1:9/");
		assertEquals(0, aA.getAddress(aSight, aDoc, null, null, "Narva mnt 5", 1));
		assertEquals("7701", aDoc.getChildValue(aDoc.getRootNode(), "error_nr"));
		// No addresses element may be left in the document, since its presence would offer a list
		// to choose from.
		assertNull(aDoc.getChildValue(aDoc.getRootNode(), "addresses"));
	}

	static Address answer(String sXML) throws Exception {
		// Address(null) is built without a sight; the parse checks need only the Doc set next.
		return answer(new Address(null), sXML);
	}

	static Address answer(Address aA, String sXML) throws Exception {
		// Doc is replaced by the parsed UTF-8 text, so whatever the constructor put there is
		// discarded.
		aA.Doc = new DOMData(new ByteArrayInputStream(sXML.getBytes("UTF-8"))).Doc;
		return aA;
	}

	/** The rules of the answer: one address only when there is one at each level; the full name; the error text. */
	@Test
	public void answerParsing() throws Exception {
		String sOne = "<ADDRESS><CITY><NAME>Tartu</NAME><STREET><NAME>Riia</NAME><ADDRESS><ID>7</ID><NR>12</NR><COORD>658.5,6473.5</COORD></ADDRESS></STREET></CITY></ADDRESS>";
		Address aA = answer(sOne);
		Element NA = aA.getOneAddress(true);
		assertEquals("Riia 12, Tartu", aA.getFullAddress(NA));
		assertEquals(658.5, aA.getPoint(NA).getX(), 0);
		assertEquals(6473.5, aA.getPoint(NA).getY(), 0);
		assertNull(aA.getErrAddress());
		// A second CITY makes the city level ambiguous: the strict call gives null, while the
		// loose call still returns an element.
		aA = answer(sOne.replace("</CITY>", "</CITY><CITY><NAME>Elva</NAME></CITY>"));
		assertNull(aA.getOneAddress(true));
		assertNotNull(aA.getOneAddress(false));
		aA = answer("<ServiceExceptionReport><ServiceException>ei leitud</ServiceException></ServiceExceptionReport>");
		assertNull(aA.getOneAddress(true));
		// The text of ServiceException is returned as the error.
		assertEquals("ei leitud", aA.getErrAddress());
	}

	/** The Finnish answers: one only when the count says 1, a POI when no address; Genimap's y x order and its place parts. */
	@Test
	public void finnishAnswerParsing() throws Exception {
		String sL = "<navici_response><ajax_response_object><Response><LocationResponseList numberOfGeocodedAddresses=\"1\"><POI><Point><pos>3.5 6.5</pos></Point>"
			+ "<LocationName>Tampere</LocationName></POI></LocationResponseList></Response></ajax_response_object></navici_response>";
		Address aA = answer(new AddressLogica(null), sL);
		Element NA = aA.getOneAddress(true);
		assertEquals("Tampere", aA.getFullAddress(NA));
		assertEquals(3.5, aA.getPoint(NA).getX(), 0);
		assertNull(aA.getErrAddress());
		// With the count changed to 2, the strict call refuses even though only one POI is
		// present.
		aA = answer(new AddressLogica(null), sL.replace("\"1\"", "\"2\""));
		assertNull(aA.getOneAddress(true));
		assertNotNull(aA.getOneAddress(false));
		// A count of 0 gives the fixed not-found text instead of null.
		assertEquals("Aadressi ei leitud", answer(new AddressLogica(null), sL.replace("\"1\"", "\"0\"")).getErrAddress());
		AddressGenimap aG = new AddressGenimap(null);
		// pos holds y first, so 6.5 3.5 gives x 3.5, and srsName EPSG3301 gives the projection
		// 3301.
		answer(aG, "<XLS xmlns:gml=\"g\"><Response><GeocodeResponse><GeocodeResponseList numberOfGeocodedAddresses=\"1\"><GeocodedAddress>"
			+ "<gml:Point srsName=\"EPSG3301\"><gml:pos>6.5 3.5</gml:pos></gml:Point><Address><StreetAddress><Building number=\"5\"/><Street>Koulukatu</Street>"
			+ "</StreetAddress><Place type=\"CountrySubdivision\">X</Place><Place type=\"Municipality\">Tampere</Place></Address></GeocodedAddress>"
			+ "</GeocodeResponseList></GeocodeResponse></Response></XLS>");
		NA = aG.getOneAddress(true);
		// The name is the street and building number, followed by the Municipality place; the
		// CountrySubdivision place X is left out.
		assertEquals("Koulukatu 5, Tampere", aG.getFullAddress(NA));
		assertEquals(3.5, aG.getPoint(NA).getX(), 0);
		assertEquals(3301, aG.getProjection(NA));
	}
}
