package ee.or.cyronor;

import ee.or.selnevio.GISServlet;
import ee.or.selnevio.GISSight;
import ee.or.selnevio.Projection;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalData;
import ee.or.is.Log;
import ee.or.is.MException;
import ee.or.is.Sight;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Cars server for the internet mapping system. It is a HttpServlet
 *
 * @see CarsSight
 * @see Cars
 */
public class CarsServlet extends GISServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Reference to the servlet context.
	 */
	protected ServletContext context;

	/** maximum length of the send packge */
	public static int PACKET_MAX = 100;

	/** maximum length of end of a traject in seconds */
	public static int TRAJECT_MAX = 100;

	/** socket timeout for gps send */
	public static int SOCKET_TIMEOUT = 15;

	/** car timeout for car ignition off */
	public static int CAR_TIMEOUT = 5;

	/** car timeout after ignition off */
	public static int CAR_STOP_TIMEOUT = 5;

	/** car timeout after ignition on */
	public static int CAR_ROAMING_TIMEOUT = 5;

	/** maximum time in stop position in seconds */
	public static int STOP_TIME = 300;

	/** maximum length in stop position in meters */
	public static int STOP_LENGTH = 150;

	/**
	 * maximum length or time to derivation from calculated point in
	 * clcCoordByTime
	 */
	public static int ERR_TIME = 180;
	public static String sPacketSend = null;

	/** Port number for packet send */
	public int CONNECT_PORT = 0;

	/** Port IP for packet send */
	public String CONNECT_HOST = "";
	public Thread sservnio;
	GPSData GPS = null;
	public static int COORD_SRID = 0;
	public static int CAR_CALCS = 0;
	private String sletType;
	public CarsTimeout CarsTimeout = null;
	private java.util.ArrayList<TCPServer> Servers = new java.util.ArrayList<TCPServer>();

	/**
	 *
	 * Create a Sight object for the CarsServlet
	 *
	 */
	public void initSight() {
		sightG = new CarsSight(null, this, getConfig());
		sightG.setTitle("Autod");
	}

	/**
	 * Create the Cars object from the servlet context parameters.
	 * <p>
	 * Each application specific servlet must supply this method and create the
	 * appropriate Cars class.
	 *
	 * @throws MException
	 *             for errors
	 */
	public Cars createCars() throws MException {
		Cars Cars = new Cars((CarsSight) sightG);
		Cars.load();
		return Cars;
	}

	public Cars getCars() {
		return ((CarsSight) sightG).getCars();
	}

	public void setCars(Cars aCars) {
		((CarsSight) sightG).setCars(aCars);
	}

	public Car getCar(int iCarID) {
		CarsStore aCars = getCars();
		return aCars != null ? aCars.getCarByID(iCarID) : null;
	}

	public Car getCarByUID(int iCarUID) {
		CarsStore aCars = getCars();
		return aCars != null ? aCars.getCarByUID(iCarUID) : null;
	}

	/**
	 * Initialize the servlet.
	 *
	 * Initialize the servlet context parameters and create the running Cars
	 * object.
	 *
	 * @exception ServletException
	 *                for Servlet errors
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		log("************** CarsServlet init started ************************");
		context = config.getServletContext();
		Element configroot = appconfig.Doc.getDocumentElement();
		NodeList list = configroot.getElementsByTagName("CarsServer");
		try {
			if (list != null && list.getLength() > 0) {
				Element Root = (Element) list.item(0);
				PACKET_MAX = appconfig.getElemAttrInt(Root, "PACKETMAX");
				TRAJECT_MAX = appconfig.getElemAttrInt(Root, "TRAJECTMAX");
				CONNECT_PORT = appconfig.getElemAttrInt(Root, "CONNECTPORT");
				CONNECT_HOST = appconfig.getElemAttr(Root, "CONNECTHOST");
				SOCKET_TIMEOUT = appconfig.getElemAttrInt(Root, "SOCKET_TIMEOUT");
				CAR_TIMEOUT = appconfig.getElemAttrInt(Root, "CAR_TIMEOUT");
				STOP_TIME = appconfig.getElemAttrInt(Root, "STOP_TIME");
				STOP_LENGTH = appconfig.getElemAttrInt(Root, "STOP_LENGTH");
				ERR_TIME = appconfig.getElemAttrInt(Root, "ERR_TIME");
				COORD_SRID = appconfig.getElemAttrInt(Root, "SRID");
				if (COORD_SRID <= 0)
					COORD_SRID = Projection.CS_L_EST;
				CAR_STOP_TIMEOUT = appconfig.getElemAttrInt(Root, "CAR_STOP_TIMEOUT");
				if (CAR_STOP_TIMEOUT < 0)
					CAR_STOP_TIMEOUT = CAR_TIMEOUT;
				CAR_ROAMING_TIMEOUT = appconfig.getElemAttrInt(Root, "CAR_ROAMING_TIMEOUT");
				if (CAR_ROAMING_TIMEOUT < 0)
					CAR_ROAMING_TIMEOUT = CAR_STOP_TIMEOUT;
				CAR_CALCS = appconfig.getElemAttrInt(Root, "CAR_CALCS");
				if (CAR_CALCS < 0)
					CAR_CALCS = 0;
			} else {
				PACKET_MAX = Integer.parseInt(context.getInitParameter("PACKETMAX"));
				CONNECT_PORT = Integer.parseInt(config.getInitParameter("CONNECTPORT"));
				CONNECT_HOST = config.getInitParameter("CONNECTHOST");
				TRAJECT_MAX = Integer.parseInt(context.getInitParameter("TRAJECTMAX"));
				CAR_TIMEOUT = Integer.parseInt(context.getInitParameter("CAR_TIMEOUT"));
			}
		} catch (NumberFormatException ex) {
			log("ERROR reading servlet init parameters (NumberFormat1Exception)" + ex.getMessage());
		}
		sPacketSend = appconfig.getElemAttr("PacketSend", "url");

		SOCKET_TIMEOUT *= 1000;
		CAR_TIMEOUT *= 1000;
		STOP_TIME *= 1000;
		ERR_TIME *= 1000;
		try {
			((CarsSight) sightG).setCars(createCars());
			startCars();
		} catch (Exception e) {
			log("config.xml viga");
			throw new ServletException("setup Config viga", e);
		}

		log("************** CarsServlet init ended ************************");
	}

	/**
	 * Create and start the GPS thread.
	 *
	 *
	 * @exception MException
	 *                for errors
	 */
	public void startCars() throws MException {
		getCars().setEndHistory();
		CarsTimeout = new CarsTimeout(this);
		if (CONNECT_PORT > 0) {
			sservnio = new TCPServer(this, CONNECT_HOST, CONNECT_PORT);
			sservnio.start();
		}
		NodeList aPorts = appconfig.Doc.getElementsByTagName("TCPServer");
		for (int i = 0; i < aPorts.getLength(); i++) {
			TCPServer aServer = new TCPServer(this, CONNECT_HOST, 0);
			aServer.setServer(appconfig, (Element) aPorts.item(i));
			aServer.start();
			Servers.add(aServer);
		}
		if (appconfig.getDatabaseDescriptor("db_gps") != null) {
			GPS = new GPSData(this, appconfig);
			GPS.start();
		}
	}

	/**
	 * Stop the GPS thread.
	 *
	 * @return the given wait flag
	 */
	public boolean stopCars(boolean bWait) {
		if (CarsTimeout != null)
			CarsTimeout.exit();
		if (sservnio != null)
			((TCPServer) sservnio).exit();
		for (TCPServer aServer : Servers)
			aServer.exit();
		if (GPS != null)
			GPS.exit();
		return bWait;
	}

	/**
	 * Close all database connections.
	 */
	public void endCars() {
		CarsStore aCars = getCars();
		if (aCars != null)
			aCars.close();
	}

	/**
	 * Shut down the servlet.
	 * <p>
	 * Close the cars and their database connections.
	 */
	public void destroy() {
		log("**************CarsServer destroy start ************************");
		stopCars(false);
		endCars();
		log("**************CarsServer destroy end ************************");
		super.destroy();
	}

	/**
	 * Copy car_path and car_event from history.
	 *
	 * <p>
	 * Each application specific servlet must supply this method and implement a
	 * delete of all data from active cars to history. This is done after the
	 * end of service day.
	 */
	public void delete() {
		return;
	}

	/**
	 * Handle the request "sendPacket" for package GPS data; all other requests
	 * are passed to the parent servlet.
	 *
	 * @param Request
	 *            Object containing the http request parameters.
	 * @return true if the request was handled
	 */
	public boolean doRequest(HttpServletRequest Request, HttpServletResponse Response) throws ExceptionIS {
		String sReq = Request.getParameter("REQUEST");
		if (sReq != null && sReq.equalsIgnoreCase("sendPacket")) {
			long lSTime = new java.util.Date().getTime();
			try {
				DOMData Doc = new DOMData(Request.getInputStream());
				Node Root = Doc.getRootNode();
				int iCarID = Doc.getIntValue(Root, "car_id");
				Car aCar = getCar(iCarID);
				if (aCar != null)
					aCar.receiveXML(Doc, new PacketRoverV8());
				Doc.write(Response); // the packet back: the sender reads an XML answer
				if (isDebug(99)) {
					Sight aSight = getSight(Request);
					if (aSight != null) {
						Doc.writeFile(aSight.getLogFileName("packet.xml"));
					}
				}
			} catch (Throwable aE) {
				throw new ExceptionIS(aE);
			}

			mylog(null, Request, 96, "End " + sReq + " time: "
					+ (new java.util.Date().getTime() - lSTime) + " ms");
			return true;
		}
		return super.doRequest(Request, Response);
	}

	public void setSletType(String sletType) {
		this.sletType = sletType;
	}

	public String getSletType() {
		return sletType;
	}

	/**
	 * Creates a sight object handling the http request.
	 * 
	 * @param aRequest
	 *            object containing the http request parameters.
	 * @return GISSight object containing active objects.
	 */

	public GISSight getMapSightOld(HttpServletRequest aRequest) throws Throwable {
		GISSight aSight = (GISSight) super.getSight(aRequest);
		if (aSight != null) {
			try {
				boolean bStart = false;
				int iW = GISServlet.getParameterInt(aRequest, "WIDTH");
				int iH = GISServlet.getParameterInt(aRequest, "HEIGHT");
				if (iW <= 0 || iH <= 0) {
					iW = aSight.getUserWidth();
					iH = aSight.getUserHeight();
				}
				bStart = aSight.getMap(aRequest);
				if (bStart) {
					aSight.setClipRect(new Rectangle(0, 0, iW, iH));
				}
				if (bStart) {
					if (GISServlet.hasParameter(aRequest, "BG")) {
						int iBG = GISServlet.getParameterInt(aRequest, "BG");
						aSight.setCurrentWMS(iBG);
					}
				} else {
					if (!GISServlet.hasParameter(aRequest, "BBOX")) {
						Rectangle2D.Double aDrawRect = aSight.DrawRect;
						if (aDrawRect != null) {
							double dW = aDrawRect.getWidth();
							double dH = aDrawRect.getHeight();
							int iX = GISServlet.getParameterInt(aRequest, "X");
							double dX = aDrawRect.getMinX() + iX * 0.01 * dW;
							int iY = GISServlet.getParameterInt(aRequest, "Y");
							double dY = aDrawRect.getMinY() + iY * 0.01 * dH;
							double dZoom = GISServlet.getParameterDouble(aRequest, "ZOOM");

							if (dZoom > 0) {
								dX += 0.5 * dW;
								dW *= dZoom;
								dX -= 0.5 * dW;
								dY += 0.5 * dH;
								dH *= dZoom;
								dY -= 0.5 * dH;
							} else if (dZoom < 0) {
								dX += 0.5 * dW;
								dW /= -dZoom;
								dX -= 0.5 * dW;
								dY += 0.5 * dH;
								dH /= -dZoom;
								dY -= 0.5 * dH;
							}
							aSight.DrawRect = new Rectangle2D.Double(dX, dY, dW, dH);
						}
					}
				}
				return aSight;
			} catch (Exception e) {
				log(e);
			}
		}
		return null;
	}

	/**
	 * Create the XML document for the map buttons form and add the user_comp
	 * flag of the sight user.
	 *
	 * @param Sight
	 *            the current map sight
	 * @return XML stucture containg the data for the buttons form
	 */
	public DOMData MapButtonsFormXML(GISSight Sight) throws ExceptionIS {
		DOMData Doc = super.MapButtonsFormXML(Sight);

		Node Root = Doc.getRootNode();
		Doc.addChildNode(Root, "user_comp", Sight.User.isComp());

		return Doc;
	}

	public void testRover() {
		String[] sMsg = {
				"355117009134028,05*827,000,L001,A,5925.5696,N,02442.1319,E,000.0,000.0,00.0,05:20:06 21-10-10,8.01,DE,0,96",
				"355117009134028,05*827,000,L001,A,5925.5696,N,02442.1319,E,000.0,000.0,00.0,05:20:16 21-10-10,8.01,DE,0,97",
				"355117009134028,05*827,000,L001,A,5925.5696,N,02442.1319,E,000.0,000.0,00.0,05:20:27 21-10-10,8.01,DE,0,98",
				"355117009134028,05*827,000,L001,V,5925.5696,N,02442.1319,E,000.0,000.0,00.0,05:20:37 21-10-10,8.01,DE,0,99",
				"355117009134028,05*827,000,L001,A,5925.5696,N,02442.1319,E,000.0,000.0,00.0,05:20:48 21-10-10,8.01,DE,0,95" };
		try {
			Socket aSocket = new Socket("gps.example", 8017);
			aSocket.setSoTimeout(10000);
			if (aSocket.isConnected()) {

				for (int i = 0; i < sMsg.length; i++) {
					test(aSocket, sMsg[i], false);
					try {
						Thread.sleep(10000);
					} catch (Exception aE) {
						Log.info(aE);
					}
				}
				aSocket.close();
			}
		} catch (Exception aE) {
			Log.info(aE);
		}
	}

	public void test(Socket aSocket, String sBytes, boolean bGet) {
		InputStream aIn = null;
		try {
			PrintWriter aOut = new PrintWriter(aSocket.getOutputStream(), true);
			log("send start");
			GlobalData.MemoryDump(null, sBytes.getBytes(), sBytes.getBytes().length);
			log("send end");
			aOut.println(sBytes);
			aOut.flush();
			if (bGet) {
				aIn = aSocket.getInputStream();
				byte[] inBytes = new byte[1024];
				int iLength = aIn.read(inBytes);
				log("receive start " + iLength);
				GlobalData.MemoryDump(null, inBytes, iLength);
				log("receive end");
			}
		} catch (Exception aE) {
			Log.info(aE);
		}
	}

	public DOMData MapInputFrameXMLold(GISSight Sight, HttpServletRequest Request) throws ExceptionIS {
		DOMData aDoc = super.MapInputFrameXML(Sight, Request);
		if (aDoc != null) {
			int iLive = ((CarsSight) Sight).isHistory() ? 0 : 10;
			aDoc.addChildNode(aDoc.getRootNode(), "Live", iLive);
		}
		return aDoc;
	}

}
