package ee.or.selnevio;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import ee.or.AppServer;
import ee.or.ixlevia.WMSServletTest;

/**
 * selnevio.ProxyServlet at /Proxy: REQUEST=GetMap&URL=host/path&rest is fetched from http://host/path?rest and copied back.
 */
public class ProxyServletTest {

	/** The map of the background WMS stand-in, byte for byte as the stand-in gives it. */
	@Test
	public void getMapCopied() throws Exception {
		WMSServletTest.startStub("stubs/wms/WmsStub.java", 8091);
		String sRest = "SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS=base&STYLES=&SRS=EPSG:3301"
				+ "&BBOX=500000,6500000,600000,6600000&WIDTH=120&HEIGHT=80&FORMAT=image/png";
		byte[] aProxied = new AppServer.Browser().getBytes("/Proxy?REQUEST=GetMap&URL=127.0.0.1:8091/wms&" + sRest, null);
		byte[] aDirect = new byte[0];
		try (java.io.InputStream aIn = new java.net.URL("http://127.0.0.1:8091/wms?" + sRest).openStream()) {
			for (int n; (n = aIn.read()) >= 0;)
				(aDirect = Arrays.copyOf(aDirect, aDirect.length + 1))[aDirect.length - 1] = (byte) n;
		}
		assertTrue(aDirect.length > 100);
		assertArrayEquals(aDirect, aProxied);
		// the proxy has a log of its own: the application's messages stay in Cars.txt
		String sMark = "after proxy " + System.nanoTime();
		ee.or.is.Log.info(sMark);
		String sDay = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
		assertTrue(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/webapp/logs", sDay, "Cars.txt")), "UTF-8").contains(sMark));
	}

	/** URL= as the last parameter: the address is fetched with an empty query and its answer copied back. */
	@Test
	public void urlAsLastParameter() throws Exception {
		WMSServletTest.startStub("stubs/wms/WmsStub.java", 8091);
		String s = new AppServer.Browser().get("/Proxy?REQUEST=GetMap&URL=127.0.0.1:8091/wms");
		assertTrue(s, s.contains("<ServiceExceptionReport"));
		assertEquals("", new AppServer.Browser().get("/Proxy?REQUEST=GetMap&URL=localhost:8091/wms"));	// a host not in config-proxy.xml's Hosts
	}
}
