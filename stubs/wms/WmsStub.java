/*
 * Stand-in for the remote background WMS server (the <WMSServer class="bg"> entries of
 * WEB-INF/config.xml), which cannot be reached from here. A small working WMS 1.1.1 on 127.0.0.1:
 *   REQUEST=GetCapabilities  its layers (base, roads: opaque; poi: transparent) as XML
 *   REQUEST=GetMap           an image of WIDTH x HEIGHT in FORMAT (image/png, image/gif, image/jpeg)
 *                            drawn for BBOX (SRS EPSG:3301 metres): land colour per layer, a grid at
 *                            round map coordinates with their labels, and the box written in it
 *   REQUEST=GetFeatureInfo   the map point under I/J (or X/Y) as XML
 *   REQUEST=Auth             a ServiceException "Session: <id>" (the config's Auth_URL)
 * Anything else: a ServiceExceptionReport. No canned answers; everything comes from the request.
 * Run (JDK 11+):  java stubs/wms/WmsStub.java 8091     (port argument, default 8091)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class WmsStub {
	static final String BBOX = "370000,6370000,740000,6640000";

	public static void main(String[] args) throws Exception {
		int iPort = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		HttpServer aServer = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		aServer.createContext("/", WmsStub::answer);
		aServer.start();
		System.out.println("WMS stub on http://127.0.0.1:" + iPort + "/wms");
	}

	static void answer(HttpExchange aEx) {
		try {
			Map<String, String> aP = new HashMap<>();
			String sQuery = aEx.getRequestURI().getRawQuery();
			if (sQuery != null)
				for (String s : sQuery.split("&")) {
					int i = s.indexOf('=');
					if (i > 0)
						aP.put(s.substring(0, i).toUpperCase(), URLDecoder.decode(s.substring(i + 1), "UTF-8"));
				}
			String sReq = aP.getOrDefault("REQUEST", "");
			if (sReq.equalsIgnoreCase("GetCapabilities"))
				send(aEx, "application/vnd.ogc.wms_xml", capabilities(aEx).getBytes(StandardCharsets.UTF_8));
			else if (sReq.equalsIgnoreCase("GetMap"))
				getMap(aEx, aP);
			else if (sReq.equalsIgnoreCase("GetFeatureInfo"))
				featureInfo(aEx, aP);
			else if (sReq.equalsIgnoreCase("Auth"))
				error(aEx, "Session: " + UUID.randomUUID().toString().replace("-", ""));
			else
				error(aEx, "Unknown REQUEST: " + sReq);
		} catch (Exception aE) {
			try {
				error(aEx, aE.toString());
			} catch (Exception aE2) {
				aEx.close();
			}
		}
	}

	static String capabilities(HttpExchange aEx) {
		String sURL = "http://" + aEx.getRequestHeaders().getFirst("Host") + aEx.getRequestURI().getPath() + "?";
		String[] b = BBOX.split(",");
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WMT_MS_Capabilities version=\"1.1.1\">\n"
				+ "<Service><Name>OGC:WMS</Name><Title>WMS stub</Title><OnlineResource xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:href=\""
				+ sURL + "\"/></Service>\n<Capability>\n<Request><GetMap><Format>image/png</Format><Format>image/gif</Format>"
				+ "<Format>image/jpeg</Format></GetMap></Request>\n"
				+ "<Layer><Title>Stub</Title><SRS>EPSG:3301</SRS>"
				+ "<BoundingBox SRS=\"EPSG:3301\" minx=\"" + b[0] + "\" miny=\"" + b[1] + "\" maxx=\"" + b[2] + "\" maxy=\"" + b[3] + "\"/>\n"
				+ " <Layer><Title>Aluskaart</Title>\n"
				+ "  <Layer opaque=\"1\"><Name>base</Name><Title>Maa</Title><ScaleHint min=\"0\" max=\"2000\"/></Layer>\n"
				+ "  <Layer opaque=\"1\" queryable=\"1\"><Name>roads</Name><Title>Teed</Title><ScaleHint min=\"0\" max=\"2000\"/></Layer>\n"
				+ " </Layer>\n <Layer><Title>Objektid</Title>\n"
				+ "  <Layer opaque=\"0\" queryable=\"1\"><Name>poi</Name><Title>Huvipunktid</Title><ScaleHint min=\"0\" max=\"2000\"/>"
				+ "<Style><Name>default</Name><Title>Vaikimisi</Title></Style></Layer>\n"
				+ " </Layer>\n</Layer>\n</Capability>\n</WMT_MS_Capabilities>\n";
	}

	static double[] box(Map<String, String> aP) {
		// A missing BBOX falls back to the advertised layer box in this stub, unlike WMS 1.1.1,
		// which treats BBOX as mandatory for GetMap and GetFeatureInfo and reports its absence as
		// an exception.
		String[] a = aP.getOrDefault("BBOX", BBOX).split(",");
		double[] d = new double[4];
		for (int i = 0; i < 4; i++)
			d[i] = Double.parseDouble(a[i].trim());
		if (d[2] <= d[0] || d[3] <= d[1])
			throw new IllegalArgumentException("BBOX " + aP.get("BBOX"));
		return d;
	}

	static void getMap(HttpExchange aEx, Map<String, String> aP) throws Exception {
		// Missing WIDTH or HEIGHT default to 256 in this stub, whereas a WMS 1.1.1 server answers
		// a GetMap that lacks these mandatory parameters with a service exception.
		int iW = Integer.parseInt(aP.getOrDefault("WIDTH", "256")), iH = Integer.parseInt(aP.getOrDefault("HEIGHT", "256"));
		if (iW <= 0 || iH <= 0 || iW > 4096 || iH > 4096)
			throw new IllegalArgumentException("WIDTH/HEIGHT " + iW + "x" + iH);
		double[] d = box(aP);
		String sFormat = aP.getOrDefault("FORMAT", "image/png").toLowerCase();
		// Any FORMAT that is neither JPEG nor GIF is drawn as PNG in this stub, whereas WMS 1.1.1
		// requires an InvalidFormat exception for an unsupported format; SRS is never read either,
		// so no InvalidSRS exception is raised.
		String sType = sFormat.contains("jp") ? "jpeg" : sFormat.contains("gif") ? "gif" : "png";
		boolean bTransp = "TRUE".equalsIgnoreCase(aP.get("TRANSPARENT")) && !sType.equals("jpeg");
		String sLayers = aP.getOrDefault("LAYERS", "");
		BufferedImage aImg = new BufferedImage(iW, iH, sType.equals("jpeg") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = aImg.createGraphics();
		if (!bTransp) {
			g.setColor(sLayers.contains("roads") ? new Color(0xf2efe9) : new Color(0xdcebc8));
			g.fillRect(0, 0, iW, iH);
		}
		double dQ = (d[2] - d[0]) / iW, dQy = (d[3] - d[1]) / iH;
		// grid step: a round number of metres giving 3..10 lines across
		double dStep = Math.pow(10, Math.floor(Math.log10(d[2] - d[0])));
		if ((d[2] - d[0]) / dStep < 3)
			dStep /= 2;
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		g.setStroke(new BasicStroke(1));
		for (double x = Math.ceil(d[0] / dStep) * dStep; x <= d[2]; x += dStep) {
			int iX = (int) Math.round((x - d[0]) / dQ);
			g.setColor(new Color(0x8080a0));
			g.drawLine(iX, 0, iX, iH);
			g.setColor(Color.DARK_GRAY);
			g.drawString(String.valueOf((long) x), iX + 2, iH - 4);
		}
		for (double y = Math.ceil(d[1] / dStep) * dStep; y <= d[3]; y += dStep) {
			int iY = (int) Math.round((d[3] - y) / dQy);
			g.setColor(new Color(0x8080a0));
			g.drawLine(0, iY, iW, iY);
			g.setColor(Color.DARK_GRAY);
			g.drawString(String.valueOf((long) y), 2, iY - 2);
		}
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, iW - 1, iH - 1);
		g.drawString(sLayers + " " + aP.getOrDefault("BBOX", BBOX), 4, 12);
		g.dispose();
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		ImageIO.write(aImg, sType, aOut);
		send(aEx, "image/" + sType, aOut.toByteArray());
	}

	static void featureInfo(HttpExchange aEx, Map<String, String> aP) throws Exception {
		double[] d = box(aP);
		int iW = Integer.parseInt(aP.get("WIDTH")), iH = Integer.parseInt(aP.get("HEIGHT"));
		// The stub accepts both the 1.3.0 names I/J and the 1.1.1 names X/Y, and turns a missing
		// pixel position into 0 rather than an error.
		int iX = Integer.parseInt(aP.getOrDefault("I", aP.getOrDefault("X", "0")));
		int iY = Integer.parseInt(aP.getOrDefault("J", aP.getOrDefault("Y", "0")));
		double x = d[0] + (iX + 0.5) * (d[2] - d[0]) / iW, y = d[3] - (iY + 0.5) * (d[3] - d[1]) / iH;
		send(aEx, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FeatureInfo layers=\"" + aP.get("QUERY_LAYERS")
				+ "\"><Point x=\"" + Math.round(x) + "\" y=\"" + Math.round(y) + "\"/></FeatureInfo>\n").getBytes(StandardCharsets.UTF_8));
	}

	static void error(HttpExchange aEx, String sMsg) throws Exception {
		send(aEx, "application/vnd.ogc.se_xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServiceExceptionReport version=\"1.1.1\">"
				+ "<ServiceException>" + sMsg.replace("&", "&amp;").replace("<", "&lt;") + "</ServiceException></ServiceExceptionReport>\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange aEx, String sType, byte[] aBody) throws Exception {
		aEx.getResponseHeaders().set("Content-Type", sType);
		aEx.sendResponseHeaders(200, aBody.length);
		try (OutputStream aOut = aEx.getResponseBody()) {
			aOut.write(aBody);
		}
	}
}
