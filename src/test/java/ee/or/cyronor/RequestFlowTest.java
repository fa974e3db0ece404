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
		// a mistake the code throws for, and an error set by its number alone
		sPage = aBrowser.get("/Cars?REQUEST=MainMap&WIDTH=800&HEIGHT=600&BG=99");
		assertTrue(sPage, aBrowser.iStatus == 200 && sPage.contains("class=\"error\"") && sPage.contains("Got unknown bg=99"));
		assertTrue(aBrowser.get("/Cars?REQUEST=MainMob&CAR=NOCAR").contains("Viga 1002"));
	}

	/** An ended session closes its sight's database connection. */
	@Test
	public void endedSessionClosesConnection() throws Exception {
		String sCount = "select count(*) from pg_stat_activity where datname = current_database()";
		for (int i = 0; i < 5; i++)
			new AppServer.Browser().get("/Cars?REQUEST=MenuFrame");
		int n = Integer.parseInt(TrackerTest.once(sCount));
		AppServer.expireSessions();
		for (int i = 0; i < 20 && Integer.parseInt(TrackerTest.once(sCount)) > n - 5; i++)
			Thread.sleep(100);
		assertTrue(Integer.parseInt(TrackerTest.once(sCount)) <= n - 5);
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
