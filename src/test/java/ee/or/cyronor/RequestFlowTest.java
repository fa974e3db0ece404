package ee.or.cyronor;

import static org.junit.Assert.*;

import org.junit.Test;

import ee.or.AppServer;

/**
 * The request flow through CarsServlet as Tomcat deploys it: HTML through XSL, raw XML, the error
 * page, and the session's own sight.
 */
public class RequestFlowTest {

	@Test
	public void htmlThroughStylesheet() throws Exception {
		AppServer.Browser aBrowser = new AppServer.Browser();
		String sPage = aBrowser.get("/Cars?REQUEST=MenuFrame");
		assertEquals(200, aBrowser.iStatus);
		assertTrue(aBrowser.sContentType.startsWith("text/html"));
		assertTrue(sPage, sPage.contains("REQUEST=MainMap"));
	}

	@Test
	public void rawXml() throws Exception {
		AppServer.Browser aBrowser = new AppServer.Browser();
		String sXML = aBrowser.get("/Cars?REQUEST=MapInput");
		assertTrue(aBrowser.sContentType.startsWith("text/xml"));
		assertTrue(sXML, sXML.contains("<ShowMapRet>"));
		sXML = aBrowser.get("/Cars?REQUEST=MainMap&WIDTH=800&HEIGHT=600");
		assertEquals(200, aBrowser.iStatus);
		assertTrue(sXML, sXML.contains("REQUEST=GetMap"));
	}

	@Test
	public void unknownRequestGivesErrorPage() throws Exception {
		AppServer.Browser aBrowser = new AppServer.Browser();
		String sPage = aBrowser.get("/Cars?REQUEST=NoSuchForm");
		assertEquals(200, aBrowser.iStatus);
		assertTrue(sPage, sPage.contains("NoSuchForm") && sPage.contains("class=\"error\""));
	}

	/** A session keeps its map in its own sight; operation 100 closes that sight. */
	@Test
	public void sessionSightLife() throws Exception {
		String sBox = "BBOX=483333";
		AppServer.Browser aBrowser = new AppServer.Browser();
		assertTrue(aBrowser.get("/Cars?REQUEST=MainMap&WIDTH=800&HEIGHT=600&BBOX=500000,6500000,600000,6600000").contains(sBox));
		assertTrue(aBrowser.get("/Cars?REQUEST=MainMap&WIDTH=800&HEIGHT=600").contains(sBox));
		assertFalse(new AppServer.Browser().get("/Cars?REQUEST=MainMap&WIDTH=800&HEIGHT=600").contains(sBox));
		assertEquals("", aBrowser.get("/Cars?REQUEST=MapInput&ShowMapZoom=10000"));
		assertFalse(aBrowser.get("/Cars?REQUEST=MainMap&WIDTH=800&HEIGHT=600").contains(sBox));
	}
}
