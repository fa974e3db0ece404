/*
 * Turns WMS query parameters into one space-separated text command for a map server reached over a
 * plain socket, and copies that server's reply back to the HTTP client. doGet picks a builder
 * method from the REQUEST value. Each builder assembles the command text and passes it to
 * sendRequest. sendRequest opens a new socket to the host and port read in init, writes the
 * command, then splits the reply into a leading part that is skipped, a content-type header and a
 * body that is streamed out. The bMap flag decides whether a charset is added to that content
 * type.
 */
package ee.or.ixlevia;

import ee.or.selnevio.GISServlet;
import ee.or.selnevio.Projection;
import ee.or.is.GlobalFunc;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
  * Forwards WMS requests to a map server over a socket
  */

public class WMSServlet extends GISServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Host and port of the map server, read once in init; every sendRequest opens a new connection
	 * to them.
	 */
	private String sHost = null;
	private int iPort = 0;

	public boolean isMain() {
		return false;
	}

	public void initSight() {
	}

	public void init(ServletConfig servconf) throws ServletException {
		setDefaultLogFileName("WMSServlet");

		super.init(servconf);

		// Read after super.init(servconf) has run; the values are logged so the target server
		// shows in the log.
		sHost = appconfig.getElemAttr("WMSClient", "Host");
		iPort = appconfig.getElemAttrInt("WMSClient", "Port");
		log("Map Server " + sHost + " port:" + iPort);
		log("************** WMSServlet init end ************************");

	}

	public void destroy() {
		log("************** WMSServlet destroy ************************");
		super.destroy();
	}

	public void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) 
				throws ServletException {

		if (isDebug(98))
			log("request: " + aRequest.getQueryString());

		long lSTime = new Date().getTime();

		// The daily check runs before dispatch, so reload (which recreates the log catalog)
		// happens on the first request of a new day.
		if (isNewDay())
			reload();

		// Only the upper-case parameter name is read here; a REQUEST value matching none of the
		// branches below writes nothing to the response.
		String sReq = aRequest.getParameter("REQUEST");
		if (sReq != null) {

			if (sReq.equals("GetMap")) {

				doGetMap(aRequest, aResponse);

			} else if (sReq.equals("GetFeatureInfo")) {

				doGetFeatureInfo(aRequest, aResponse);

			} else if (sReq.equals("GetCapabilities")) {

				doGetCapabilities(aRequest, aResponse);
				
			} else if (sReq.equals("UpdateMap")) {

				doUpdateMap(aRequest, aResponse);

			} else if (sReq.equals("DeleteMap")) {

				doDeleteMap(aRequest, aResponse);
			
			} else if (sReq.equals("GetLegendGraphic")) {

				doGetLegendGraphic(aRequest, aResponse);

			}

		}
		
		if (isDebug(98))
			log("Response " + sReq + " time: " + GlobalFunc.getPeriod(lSTime));
	}

	// Capabilities Document
	private void doGetCapabilities(HttpServletRequest aRequest, HttpServletResponse aResponse) {

        // Defaults to 1.1.0 when VERSION is absent, e.g. the command becomes "version 1.1.0
        // request capab,<server name>".
        String sVersion = "1.1.0";
        if (hasParameter(aRequest, "VERSION"))
        	sVersion = getParameterString(aRequest, "VERSION");
        			
        StringBuffer aCall = new StringBuffer();
        aCall.append("version ");
        aCall.append(sVersion);
        aCall.append(" request capab");
        aCall.append(",");
        aCall.append(aRequest.getServerName().trim());
        
		if (aCall != null) {
			String sCall = aCall.toString();
			if (isDebug(98))
				log("call: " + sCall);
			// bMap false: a text reply gets "; charset=UTF-8" appended to its content type unless
			// one is given.
			sendRequest(sCall, aResponse, null, false);
		}
	}

	// GetLegendGraphic
	private void doGetLegendGraphic(HttpServletRequest aRequest, HttpServletResponse aResponse) {

        String sVersion = "1.1.0";
        if (hasParameter(aRequest, "VERSION"))
        	sVersion = getParameterString(aRequest, "VERSION");
		String sSymbol = null;
	    if (hasParameter(aRequest, "SYMBOL"))
			sSymbol = getParameterString(aRequest, "SYMBOL");
        			
        StringBuffer aCall = new StringBuffer();
        aCall.append("version ");
        aCall.append(sVersion);
        aCall.append(" request legend ");
        aCall.append(sSymbol);

		String sCall = aCall.toString();
		if (isDebug(98))
			log("call: " + sCall);
		// bMap true: the legend image's content type from the map server is passed through
		// unchanged.
		sendRequest(sCall, aResponse, null, true);
		
	}

	// Get Map
	public void doGetMap(HttpServletRequest aRequest, HttpServletResponse aResponse) {

		// Get Parameters
		String sLayers = getParameterString(aRequest, "LAYERS");
		// split(",") drops trailing empty strings, while the STYLES split with -1 keeps them. So
		// LAYERS "a,b" with STYLES "," gives 2 and 2, but with STYLES "" it gives 2 and 1, and the
		// counts mismatch.
		String[] aLayers = sLayers.split(",");
		int nL = aLayers.length;
		StringBuffer aL = new StringBuffer();
		String sStyles = getParameterString(aRequest, "STYLES");
		String[] aStyles = sStyles.split(",", -1);
		StringBuffer aS = new StringBuffer();
		int nS = aStyles.length;
		
		// Layers and styles must pair one to one; the loop rejoins them comma-separated in the
		// same order so that index i of each list still matches.
		if (nL == nS) {
			for (int i = 0; i < nL; i++) {
				if (aL.length() > 0) {
					aL.append(",");
					aS.append(",");
				}
				aL.append(aLayers[i]);
				aS.append(aStyles[i]);
			}

			String sCRS = getParameterString(aRequest, "CRS");
			String sBBox = getParameterString(aRequest, "BBOX");
			int iW = getParameterInt(aRequest, "WIDTH");
			int iH = getParameterInt(aRequest, "HEIGHT");
			String sVersion = getParameterString(aRequest, "VERSION");
			String sObject = getParameterString(aRequest, "OBJECT");
			String sFormat = getParameterString(aRequest, "FORMAT");
			
			// An empty LAYERS value splits to one empty string, so the counts can match while aL
			// stays empty; that case is only logged.
			if (aL.length() > 0) {
	
				StringBuffer aCall = new StringBuffer();
				aCall.append("version ");
				aCall.append(sVersion);
				aCall.append(" request map layers ");
				aCall.append(aL);
				aCall.append(" styles ");
				aCall.append(aS);
				aCall.append(" spatial ");
				aCall.append(sCRS);
				aCall.append(" bbox ");
				aCall.append(sBBox);
				aCall.append(" picwidth ");
				aCall.append(iW);
				aCall.append(" picheight ");
				aCall.append(iH);
				aCall.append(" picformat ");
				aCall.append(sFormat);
				
				// The collection clause is added only when OBJECT is present.
				if (sObject != null) {
					aCall.append(" collection ");
					aCall.append(sObject);
				}
				aCall.append(" client ");
				aCall.append(aRequest.getRemoteAddr());
				String sCall = aCall.toString();
				if (isDebug(98))
					log("call: " + sCall);
				sendRequest(sCall, aResponse, null, true);
				
			} else {
				log("no Layers");
			}
		} else {
			log(" number of layers = " + nL + " not equal number of styles = " + nS);
		}
	}

	// Get Feature
	public void doGetFeatureInfo(HttpServletRequest aRequest, HttpServletResponse aResponse) {

		// Get Parameters
		String sLayers = getParameterString(aRequest, "LAYERS");
		String[] aLayers = sLayers.split(",");
		int nL = aLayers.length;
		StringBuffer aL = new StringBuffer();
		String sStyles = getParameterString(aRequest, "STYLES");
		String[] aStyles = sStyles.split(",", -1);
		StringBuffer aS = new StringBuffer();
		int nS = aStyles.length;
		
		if (nL == nS) {
			for (int i = 0; i < nL; i++) {
				if (aL.length() > 0) {
					aL.append(",");
					aS.append(",");
				}
				aL.append(aLayers[i]);
				aS.append(aStyles[i]);
			}

			String sCRS = getParameterString(aRequest, "CRS");
			String sBBox = getParameterString(aRequest, "BBOX");
			int iW = getParameterInt(aRequest, "WIDTH");
			int iH = getParameterInt(aRequest, "HEIGHT");
	        int iX = getParameterInt(aRequest, "I");
	        int iY = getParameterInt(aRequest, "J");
	        int iCount = getParameterInt(aRequest, "FEATURE_COUNT");
	        // A FEATURE_COUNT of 0 is sent as 1, so at least one feature is always asked for.
	        if (iCount == 0)
	        	iCount = 1;
			String sVersion = getParameterString(aRequest, "VERSION");
			String sObject = getParameterString(aRequest, "OBJECT");
			String sInfoFormat = getParameterString(aRequest, "INFO_FORMAT");
			
			if (aL.length() > 0) {
	
				StringBuffer aCall = new StringBuffer();
				aCall.append("version ");
				aCall.append(sVersion);
				aCall.append(" request feature layers ");
				aCall.append(aL);
				aCall.append(" styles ");
				aCall.append(aS);
				aCall.append(" spatial ");
				aCall.append(sCRS);
				aCall.append(" bbox ");
				aCall.append(sBBox);
				aCall.append(" picwidth ");
				aCall.append(iW);
				aCall.append(" picheight ");
				aCall.append(iH);
				// The same joined layer list is sent as both the drawn layers and the queried
				// layers.
				aCall.append(" querylayers ");
				aCall.append(aL);
		        aCall.append(" featurecount ");
		        aCall.append(iCount);
		        aCall.append(" x ");
		        aCall.append(iX);
		        aCall.append(" y ");
		        aCall.append(iY);
		        aCall.append(" infoformat ");
		        aCall.append(sInfoFormat);
				
				if (sObject != null) {
					aCall.append(" collection ");
					aCall.append(sObject);
				}
				aCall.append(" client ");
				aCall.append(aRequest.getRemoteAddr());
				aCall.append(",");
				aCall.append(aRequest.getServerName().trim());
				String sCall = aCall.toString();
				if (isDebug(98))
					log("call: " + sCall);
				sendRequest(sCall, aResponse, null, false);
				
			}
		} else {
			log(" number of layers = " + nL + " not equal number of styles = " + nS);
		}
	}

	// Update Feature
	public void doUpdateMap(HttpServletRequest aRequest, HttpServletResponse aResponse) {
		String sObject = getParameterString(aRequest, "OBJECT");
		if (sObject != null) {

			String sValue = null;
			// OBJECT is split at its first colon only when the colon is not the first character.
			// "parcels:17" is sent as "parcels:17", "parcels" as "parcels:ALL", and ":17" stays
			// whole, giving ":17:ALL".
			int i = sObject.indexOf(':');
			if (i > 0) {
				sValue = sObject.substring(i + 1);
				sObject = sObject.substring(0, i);
			}

	        StringBuffer aCall = new StringBuffer();
	        aCall.append("version ");
			// The protocol version is fixed here rather than taken from the request.
			aCall.append("1.1.0");
			aCall.append(" request UpdateMap ");
			aCall.append(sObject);
			aCall.append(":");
			aCall.append(sValue != null ? sValue : "ALL");

	        aCall.append(" client ");
			aCall.append(aRequest.getRemoteAddr());
			aCall.append(",");
			aCall.append(aRequest.getServerName().trim());

			if (aCall != null) {
				String sCall = aCall.toString();
				if (isDebug(98))
					log("call: " + sCall);
				sendRequest(sCall, aResponse, null, false);
			}

		}
	}

	// Delete Feature
	public void doDeleteMap(HttpServletRequest aRequest, HttpServletResponse aResponse) {
		String sObject = getParameterString(aRequest, "OBJECT");
		if (sObject != null) {

			String sValue = null;
			// Same OBJECT splitting as doUpdateMap, e.g. "roads" becomes "roads:ALL".
			int i = sObject.indexOf(':');
			if (i > 0) {
				sValue = sObject.substring(i + 1);
				sObject = sObject.substring(0, i);
			}

	        StringBuffer aCall = new StringBuffer();
	        aCall.append("version ");
			aCall.append("1.1.0");
			aCall.append(" request DeleteMap ");
			
			aCall.append(sObject);
			aCall.append(":");
			aCall.append(sValue != null ? sValue : "ALL");

	        aCall.append(" client ");
			aCall.append(aRequest.getRemoteAddr());
			aCall.append(",");
			aCall.append(aRequest.getServerName().trim());

			if (aCall != null) {
				String sCall = aCall.toString();
				if (isDebug(98))
					log("call: " + sCall);
				sendRequest(sCall, aResponse, null, false);
			}
		}
	}

	/**
	  * Read a coordinate Parameter from the request
	  *
	  * @param aRequest From Servlet Engine
	  * @param sName Name of Parameter
	  * @return value of Parameter as coordinate
	  */
	public static double getParameterCoord(HttpServletRequest aRequest, String sName) {

		String sValue = aRequest.getParameter(sName);
		// The raw parameter string is handed to Projection.getCoord for conversion into a
		// coordinate value.
		return Projection.getCoord(sValue);
	}

	public void reload() {
		// Called from doGet on a new day; it only recreates the log catalog.
		createLogCatalog();
    }
    
    public void vacuumDb() {
    }

	
	/*
	 * Send request to Map Server
	 */
	public boolean sendRequest(String req, HttpServletResponse aResponse, OutputStream servout, boolean bMap) {

		String sContent = null;
	
		BufferedInputStream wmsir = null;
		Socket wmsServerS = null;
		try
		{
			if (isDebug(98))
				log(" start create socket " + sHost + ": " + iPort);
			
			// A connection failure here is caught below, logged, and reported as false; nothing is
			// written to the response.
			wmsServerS = new Socket(sHost, iPort);
			// Any single blocking read longer than 30 seconds throws, which the second try block
			// turns into a logged false return.
			wmsServerS.setSoTimeout(30000);
			
			if (isDebug(98))
				log(" end create socket " + wmsServerS.isBound() + wmsServerS.isConnected()) ;

			OutputStream wmsos = wmsServerS.getOutputStream();
			// The command is written in the platform default charset and flushed, with nothing
			// appended after it.
			BufferedWriter wmsor = new BufferedWriter(new OutputStreamWriter(wmsos));
			wmsir = new BufferedInputStream(wmsServerS.getInputStream());
			wmsor.write(req);
			wmsor.flush();

			if (isDebug(98))
				log("send to socket");
					
		} catch (Exception e) {
			log("error opening streams to WMS server" + e.getMessage());
			log(e);
			// Close Socket
			if (wmsServerS != null) {
				try {
					wmsServerS.close();
				} catch (IOException e2) {
					log(e2);
				}
			}
			return false;
		}

		try {

			// mask matching the header separator bytes
			int LN = -11;
			int c;
			
			// started marks the leading part of the reply, skipped up to and including the first
			// separator byte; check1 stays true until the header that follows it has been read.
			boolean started = true;
			boolean check1 = true;
			ArrayList<Byte> bbuf = new ArrayList<Byte>();
			int iR = 0;
			int iW = 0;
			
			if (isDebug(98))
				log("start to read from socket");
			
			while ((c = wmsir.read()) != -1) {
				iR++;
				
				if (check1) {

					if (started) {
						if ((c & LN) == 0) {
							started = false;
						}
						continue;
					} else if ((c & LN) == 0) {
						// At the second separator the collected bytes form the header line,
						// decoded with the platform default charset.
						byte[] bb = new byte[bbuf.size()];
						for (int i = 0; bbuf.size() > i; i++)
							bb[i] = bbuf.get(i).byteValue();
						if (aResponse != null) {

							sContent = new String(bb);
							// Keeps the text after the first colon, e.g. "Content-Type: image/png"
							// becomes " image/png"; with no colon, indexOf gives -1 and the whole
							// header is kept.
							sContent = sContent.substring(sContent.indexOf(':') + 1);
							if (!bMap) {
								if (isDebug(98))
									log(sContent);
								// For text replies a missing charset is filled in, e.g. "text/xml"
								// becomes "text/xml; charset=UTF-8".
								if (sContent.indexOf("charset=") < 0 )
									sContent += "; charset=UTF-8"; 
							}
							aResponse.setContentType(sContent);
							// The servlet output stream replaces the passed-in servout only here.
							// When aResponse is null, the body goes to the caller's servout
							// instead.
							servout = aResponse.getOutputStream();

							if (isDebug(98))
								log("COTENT-TYPE: " + sContent);
						}
						check1 = false;

					} else {
						byte ch1 = (byte) (c & 0xFF);
						bbuf.add(new Byte(ch1));
					}
					continue;
				} else {
					iW++;
					// Every byte after the header is copied to the client one at a time; iW counts
					// them against the iR bytes read.
					servout.write(c);
				}
			}

			if (isDebug(98))
				log("end to read from socket " + iR + "/" + iW);
			
			// Close Socket
			wmsir.close();
			// If the reply ended before the header was complete, servout may still be null, so
			// closing it is guarded.
			if (servout != null)
				servout.close();
			
			return true;

		} catch (Exception e) {
			log("Map Server error: " + e.getMessage());
			log(e);
			return false;
		} finally {
			try
			{
				// Close Socket
				wmsServerS.close();
			}
			catch (IOException e)
			{
				log(e);
			}
		}
	}

}
