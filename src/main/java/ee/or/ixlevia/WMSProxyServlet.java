/*
 * Relays WMS requests to a map server definition chosen by the servlet path. doGet looks that path
 * up in the GIS configuration and reloads on a new day. It then reads the REQUEST parameter, or
 * the lower-case request parameter, and passes GetMap, GetCapabilities, GetFeatureInfo and
 * GetLegendGraphic to that server's GetProxy. Only GetMap responses get one-day cache headers and
 * the server's picture format as content type.
 */
package ee.or.ixlevia;

import ee.or.selnevio.GISConfig;
import ee.or.selnevio.GISServlet;
import ee.or.selnevio.WMSServer;
import ee.or.is.GlobalFunc;

import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WMSProxyServlet extends GISServlet {

	private static final long serialVersionUID = 1L;

	public void initSight() {
	}

	public void init(ServletConfig servconf) throws ServletException {
		setDefaultLogFileName("WMSProxyServlet");
		super.init(servconf);
		log("************** WMSProxyServlet init end ************************");
	}

	public void destroy() {
		log("************** WMSProxyServlet destroy ************************");
		super.destroy();
	}

	final int CACHE_DURATION_IN_SECOND = 86400; // 24 hours
	/**
	 * 86400 * 1000 = 86,400,000 is computed in int arithmetic and stays below Integer.MAX_VALUE,
	 * so it widens to long without overflow.
	 */
	final long CACHE_DURATION_IN_MS = CACHE_DURATION_IN_SECOND * 1000; // 24 hours
            
	public void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) 
				throws ServletException {

		if (isDebug(98))
			log("Request: " + aRequest.getQueryString());

		long lSTime = new Date().getTime();

		// The leading slash of the servlet path is cut off below, so a path of /orto looks up the
		// server named orto; an unknown name leaves the response untouched.
		String sName = aRequest.getServletPath();

		// Get Server Defenition
		WMSServer aWMSServer = ((GISConfig) getConfig()).getWMSServer(sName.substring(1));

		if (aWMSServer != null) {

			try {
				// New Day ?
				if (isNewDay())
					reload();

				// Request "REQUEST"
				String sReq = aRequest.getParameter("REQUEST");
				if (sReq == null) {
					// Request "request"
					sReq = aRequest.getParameter("request");
				}

				// Valid request ?
				if (sReq != null) {

					// Call command
					if (sReq.equals("GetMap")) {

				        // tell browser to cache this for one day
				        long lNow = System.currentTimeMillis();
				        // Cache headers are set only for GetMap: max-age is 86400 seconds, and
				        // Expires is lNow plus 86,400,000 ms, measured from the same instant as
				        // Last-Modified.
				        aResponse.addHeader("Cache-Control", "max-age=" + CACHE_DURATION_IN_SECOND);
				        aResponse.setDateHeader ("Last-Modified", lNow);
				        aResponse.setDateHeader ("Expires", lNow + CACHE_DURATION_IN_MS);

						// Set Picture Format
						String sFormat = aWMSServer.getFormat();
						// With no configured format the content type is not set here before the
						// proxy call.
						if (sFormat != null)
							aResponse.setContentType(sFormat);

						// Call GISServer
						aWMSServer.GetProxy(aRequest, aResponse);

					// GetCapabilities
					} else if (sReq.equals("GetCapabilities")) {

						// Call GISServer
						aWMSServer.GetProxy(aRequest, aResponse);

					} else if (sReq.equals("GetFeatureInfo")) {

						// Call GISServer
						aWMSServer.GetProxy(aRequest, aResponse);

					} else if (sReq.equals("GetLegendGraphic")) {

						// Call GISServer
						aWMSServer.GetProxy(aRequest, aResponse);

					}
				}

				if (isDebug(98))
					log("Response " + sReq + " time: " + GlobalFunc.getPeriod(lSTime));

			} catch (Exception aE) {
				// Any failure, including one in reload or GetProxy, is only logged; no error
				// status is written to the client.
				final_log(aE);
			}
		}
	}

	public boolean isMain() {
		return false;
	}

}
