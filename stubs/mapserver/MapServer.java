/*
 * Stand-in for the map server (renderer) behind ixlevia.WMSServlet, which cannot be had here.
 * A TCP server on 127.0.0.1 that reads the text command WMSServlet.sendRequest writes (no line end;
 * the command ends when nothing more comes for a moment) and answers in its framing: one status line,
 * one header line "Content-Type:<type>", each ended by '\n', then the body.
 *   version V request map layers L styles S spatial CRS bbox B picwidth W picheight H picformat F [collection O] client IP
 *        -> an image of W x H in F (image/png, image/gif, image/jpeg) drawn for B: a grid at round map
 *           coordinates, and the layers, styles and box written in it
 *   version V request feature layers L ... querylayers Q featurecount N x I y J infoformat F ... client IP,host
 *        -> XML: per query layer the map point under pixel I,J of the box
 *   version V request capab,host        -> XML capabilities (its layers: base, cars)
 *   version V request legend SYMBOL     -> a 20 x 20 PNG legend of the symbol
 *   version V request UpdateMap|DeleteMap OBJECT:VALUE client IP,host -> XML: the object and how often it was asked
 * Anything else: an XML ServiceExceptionReport. Everything comes from the command; no canned answers.
 * Run (JDK 11+):  java stubs/mapserver/MapServer.java 8018   (port argument; default the first <WMSClient Port>
 *                 of src/main/webapp/WEB-INF/config-wms.xml, else 8018)
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MapServer {
	static final Map<String, Integer> aAsked = new HashMap<>();

	public static void main(String[] args) throws Exception {
		int iPort = 8018;
		if (args.length > 0)
			iPort = Integer.parseInt(args[0]);
		else if (Files.exists(Paths.get("src/main/webapp/WEB-INF/config-wms.xml"))) {
			Matcher m = Pattern.compile("<WMSClient[^>]*\\sPort=\"(\\d+)\"").matcher(new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/config-wms.xml")), StandardCharsets.UTF_8));
			if (m.find())
				iPort = Integer.parseInt(m.group(1));
		}
		ServerSocket aServer = new ServerSocket(iPort, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("Map server stub on 127.0.0.1:" + iPort);
		while (true) {
			Socket aS = aServer.accept();
			new Thread(() -> answer(aS)).start();
		}
	}

	static void answer(Socket aS) {
		try (Socket s = aS) {
			String sCmd = read(s);
			OutputStream aOut = s.getOutputStream();
			try {
				answer(sCmd, aOut);
			} catch (Exception aE) {
				send(aOut, "application/vnd.ogc.se_xml", xml("<ServiceExceptionReport version=\"1.3.0\"><ServiceException>"
						+ esc(aE.toString()) + " in: " + esc(sCmd) + "</ServiceException></ServiceExceptionReport>"));
			}
		} catch (Exception aE) {
			System.out.println(aE);
		}
	}

	/** The command: what comes until the line is quiet for 300 ms (the client sends no end mark). */
	static String read(Socket s) throws Exception {
		ByteArrayOutputStream aB = new ByteArrayOutputStream();
		InputStream aIn = s.getInputStream();
		byte[] a = new byte[4096];
		s.setSoTimeout(10000);
		try {
			for (int n; (n = aIn.read(a)) > 0; s.setSoTimeout(300))
				aB.write(a, 0, n);
		} catch (SocketTimeoutException aE) {
			// quiet: the command is complete
		}
		return new String(aB.toByteArray(), StandardCharsets.UTF_8).trim();
	}

	static void answer(String sCmd, OutputStream aOut) throws Exception {
		String[] a = sCmd.split(" ", -1);
		Map<String, String> aP = new HashMap<>();
		for (int i = 0; i + 1 < a.length; i += 2)
			aP.put(a[i], a[i + 1]);
		String sReq = aP.getOrDefault("request", "");
		if (sReq.equals("map")) {
			int iW = Integer.parseInt(aP.get("picwidth")), iH = Integer.parseInt(aP.get("picheight"));
			if (iW <= 0 || iH <= 0 || iW > 4096 || iH > 4096)
				throw new IllegalArgumentException("picwidth/picheight " + iW + "x" + iH);
			double[] d = box(aP.get("bbox"));
			String sF = aP.getOrDefault("picformat", "image/png").toLowerCase();
			String sType = sF.contains("jp") ? "jpeg" : sF.contains("gif") ? "gif" : sF.contains("png") ? "png" : null;
			if (sType == null)
				throw new IllegalArgumentException("picformat " + sF);
			BufferedImage aImg = new BufferedImage(iW, iH, sType.equals("jpeg") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = aImg.createGraphics();
			g.setColor(new Color(0xeef2f7));
			g.fillRect(0, 0, iW, iH);
			double dStep = Math.pow(10, Math.floor(Math.log10(d[2] - d[0])));
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
			g.setColor(new Color(0x8080a0));
			for (double x = Math.ceil(d[0] / dStep) * dStep; x <= d[2]; x += dStep)
				g.drawLine((int) Math.round((x - d[0]) * iW / (d[2] - d[0])), 0, (int) Math.round((x - d[0]) * iW / (d[2] - d[0])), iH);
			for (double y = Math.ceil(d[1] / dStep) * dStep; y <= d[3]; y += dStep)
				g.drawLine(0, (int) Math.round((d[3] - y) * iH / (d[3] - d[1])), iW, (int) Math.round((d[3] - y) * iH / (d[3] - d[1])));
			g.setColor(Color.BLACK);
			g.drawRect(0, 0, iW - 1, iH - 1);
			g.drawString(aP.get("layers") + " / " + aP.get("styles") + " " + aP.get("spatial"), 4, 12);
			g.drawString(aP.get("bbox") + (aP.containsKey("collection") ? " " + aP.get("collection") : ""), 4, 24);
			g.dispose();
			send(aOut, "image/" + sType, image(aImg, sType));
		} else if (sReq.equals("feature")) {
			double[] d = box(aP.get("bbox"));
			int iW = Integer.parseInt(aP.get("picwidth")), iH = Integer.parseInt(aP.get("picheight"));
			int iX = Integer.parseInt(aP.get("x")), iY = Integer.parseInt(aP.get("y"));
			long x = Math.round(d[0] + (iX + 0.5) * (d[2] - d[0]) / iW), y = Math.round(d[3] - (iY + 0.5) * (d[3] - d[1]) / iH);
			StringBuilder aX = new StringBuilder("<FeatureInfoResponse infoformat=\"" + esc(aP.get("infoformat")) + "\" featurecount=\""
					+ esc(aP.get("featurecount")) + "\" spatial=\"" + esc(aP.get("spatial")) + "\">");
			for (String sL : aP.get("querylayers").split(","))
				aX.append("<Layer name=\"" + esc(sL) + "\"><Feature x=\"" + x + "\" y=\"" + y + "\"/></Layer>");
			send(aOut, "text/xml; charset=UTF-8", xml(aX.append("</FeatureInfoResponse>").toString()));
		} else if (sReq.startsWith("capab")) {
			String sHost = sReq.indexOf(',') > 0 ? sReq.substring(sReq.indexOf(',') + 1) : "";
			send(aOut, "text/xml; charset=UTF-8", xml("<WMS_Capabilities version=\"" + esc(aP.get("version"))
					+ "\"><Service><Name>WMS</Name><Title>Map server stub</Title><OnlineResource>" + esc(sHost)
					+ "</OnlineResource></Service><Capability><Layer><Title>Stub</Title><CRS>EPSG:3301</CRS>"
					+ "<Layer queryable=\"1\"><Name>base</Name><Title>Base</Title></Layer>"
					+ "<Layer queryable=\"1\"><Name>cars</Name><Title>Cars</Title></Layer></Layer></Capability></WMS_Capabilities>"));
		} else if (sReq.equals("legend")) {
			String sSymbol = a.length > 4 ? a[4] : "";
			BufferedImage aImg = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = aImg.createGraphics();
			g.setColor(new Color(sSymbol.hashCode() | 0xff000000));
			g.fillRect(2, 2, 16, 16);
			g.dispose();
			send(aOut, "image/png", image(aImg, "png"));
		} else if (sReq.equals("UpdateMap") || sReq.equals("DeleteMap")) {
			String sObj = a.length > 4 ? a[4] : "";
			int n = aAsked.merge(sReq + " " + sObj, 1, Integer::sum);
			send(aOut, "text/xml; charset=UTF-8", xml("<" + sReq + " object=\"" + esc(sObj.replaceAll(":.*", "")) + "\" value=\""
					+ esc(sObj.replaceAll("^[^:]*:", "")) + "\" client=\"" + esc(sCmd.replaceAll("^.* client ", "")) + "\" count=\"" + n + "\"/>"));
		} else
			throw new IllegalArgumentException("unknown request " + sReq);
	}

	static double[] box(String sBox) {
		String[] a = sBox.split(",");
		double[] d = new double[4];
		for (int i = 0; i < 4; i++)
			d[i] = Double.parseDouble(a[i].trim());
		if (d[2] <= d[0] || d[3] <= d[1])
			throw new IllegalArgumentException("bbox " + sBox);
		return d;
	}

	static byte[] image(BufferedImage aImg, String sType) throws Exception {
		ByteArrayOutputStream aB = new ByteArrayOutputStream();
		ImageIO.write(aImg, sType, aB);
		return aB.toByteArray();
	}

	static byte[] xml(String s) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + s + "\n").getBytes(StandardCharsets.UTF_8);
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	static void send(OutputStream aOut, String sType, byte[] aBody) throws Exception {
		aOut.write(("OK\nContent-Type:" + sType + "\n").getBytes(StandardCharsets.US_ASCII));
		aOut.write(aBody);
		aOut.flush();
	}
}
