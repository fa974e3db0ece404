package ee.or.ixlevia;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import ee.or.AppServer;

/**
 * ixlevia.WMSServlet at /WMS (config-wms.xml) and WMSProxyServlet at /Aluskaart (config-wmsproxy.xml), through Tomcat,
 * with the map server stand-in (stubs/mapserver, port 8018 of config-wms.xml) and the background WMS stand-in
 * (stubs/wms, 8091); each is started here when nothing listens on its port.
 */
public class WMSServletTest {
	static final String MAP = "/WMS?VERSION=1.3.0&CRS=EPSG:3301&BBOX=500000,6500000,600000,6600000&WIDTH=300&HEIGHT=200";

	@BeforeClass
	public static void stubs() throws Exception {
		startStub("stubs/mapserver/MapServer.java", 8018);
		startStub("stubs/wms/WmsStub.java", 8091);
	}

	/** Starts java sFile iPort unless the port answers; waits until it does. */
	public static void startStub(String sFile, int iPort) throws Exception {
		Process aP = null;
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", iPort)) {
				return;
			} catch (Exception aE) {
				if (aP == null) {
					aP = new ProcessBuilder("java", sFile, "" + iPort).redirectErrorStream(true)
							.redirectOutput(new File("target/" + new File(sFile).getName() + ".log")).start();
					final Process aStub = aP;
					Runtime.getRuntime().addShutdownHook(new Thread(() -> aStub.destroy()));
				}
				Thread.sleep(200);
			}
		}
		fail("no " + sFile + " on " + iPort);
	}

	static BufferedImage image(AppServer.Browser aB, String sPath, String sType) throws Exception {
		byte[] a = aB.getBytes(sPath, null);
		assertEquals(sType, aB.sContentType);
		return ImageIO.read(new ByteArrayInputStream(a));
	}

	/** GetMap of two layers with their default styles (STYLES=,): an image of the size and format asked. */
	@Test
	public void getMap() throws Exception {
		AppServer.Browser aB = new AppServer.Browser();
		BufferedImage aImg = image(aB, MAP + "&REQUEST=GetMap&LAYERS=base,cars&STYLES=,&FORMAT=image/png", "image/png");
		assertEquals(300, aImg.getWidth());
		assertEquals(200, aImg.getHeight());
		assertEquals(20, image(aB, MAP.replace("200", "20") + "&REQUEST=GetMap&LAYERS=base&STYLES=&FORMAT=image/jpeg", "image/jpeg").getHeight());
	}

	/** GetCapabilities, GetFeatureInfo, GetLegendGraphic, UpdateMap and DeleteMap: the map server's answer passed on. */
	@Test
	public void otherRequests() throws Exception {
		AppServer.Browser aB = new AppServer.Browser();
		assertTrue(aB.get("/WMS?REQUEST=GetCapabilities&VERSION=1.3.0").contains("<WMS_Capabilities version=\"1.3.0\">"));
		assertEquals("text/xml;charset=UTF-8", aB.sContentType);
		String s = aB.get(MAP + "&REQUEST=GetFeatureInfo&LAYERS=base,cars&STYLES=a,b&QUERY_LAYERS=cars&I=150&J=100&INFO_FORMAT=text/xml");
		assertTrue(s, s.contains("featurecount=\"1\"") && s.contains("<Layer name=\"cars\"><Feature x=\"550167\" y=\"6549750\"/>"));
		assertEquals(20, image(aB, "/WMS?REQUEST=GetLegendGraphic&SYMBOL=car", "image/png").getWidth());
		assertTrue(aB.get("/WMS?REQUEST=UpdateMap&OBJECT=car:5").contains("<UpdateMap object=\"car\" value=\"5\" client=\"127.0.0.1,127.0.0.1\""));
		assertTrue(aB.get("/WMS?REQUEST=DeleteMap&OBJECT=car").contains("<DeleteMap object=\"car\" value=\"ALL\""));
	}

	/** The command text: parameters in their order, OBJECT as collection, the client's address; a wrong request sends none. */
	@Test
	public void commandBuilding() throws Exception {
		AppServer.Browser aB = new AppServer.Browser();
		// the stand-in names the command it cannot draw (an unknown picformat)
		String s = aB.get("/WMS?REQUEST=GetMap&VERSION=1.3.0&LAYERS=a,b&STYLES=,s&CRS=EPSG:3301&BBOX=1,2,3,4&WIDTH=10&HEIGHT=20"
				+ "&FORMAT=image/tiff&OBJECT=car");
		assertTrue(s, s.contains("in: version 1.3.0 request map layers a,b styles ,s spatial EPSG:3301 bbox 1,2,3,4 picwidth 10 "
				+ "picheight 20 picformat image/tiff collection car client 127.0.0.1</ServiceException>"));
		// LAYERS and STYLES of different counts: nothing asked, nothing answered
		assertEquals("", aB.get(MAP + "&REQUEST=GetMap&LAYERS=a,b&STYLES=s&FORMAT=image/png"));
		assertEquals("", aB.get(MAP + "&REQUEST=GetFeatureInfo&LAYERS=a&STYLES=s,t&I=1&J=1"));
	}

	/** WMSProxyServlet: the request passed to the client's ProxyURL, GetMap with its content type and a day's caching. */
	@Test
	public void proxy() throws Exception {
		AppServer.start();
		HttpURLConnection aCon = (HttpURLConnection) new URL("http://127.0.0.1:" + AppServer.iPort + "/Aluskaart?SERVICE=WMS"
				+ "&REQUEST=GetMap&VERSION=1.1.1&LAYERS=base&STYLES=&SRS=EPSG:3301&BBOX=500000,6500000,600000,6600000&WIDTH=120"
				+ "&HEIGHT=80&FORMAT=image/png").openConnection();
		assertEquals("image/png", aCon.getContentType());
		assertEquals("max-age=86400", aCon.getHeaderField("Cache-Control"));
		assertTrue(aCon.getHeaderFieldDate("Expires", 0) - aCon.getHeaderFieldDate("Last-Modified", 0) >= 86399000L);
		assertEquals(120, ImageIO.read(aCon.getInputStream()).getWidth());
		assertTrue(new AppServer.Browser().get("/Aluskaart?SERVICE=WMS&REQUEST=GetCapabilities").contains("<Name>base</Name>"));
	}
}
