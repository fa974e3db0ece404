package ee.or.is;

import ee.or.db.DbDescr;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;

/**
 * Base servlet: reads the config, keeps the log catalog and hands each request to the
 * doRequest hook or else to the session's Sight, whose DOMData answer goes out as HTML
 * through XSL or as raw XML.
 */
public class ISServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/** session attribute holding the session's sight */
	public static final String SIGHT = "ee.or.is.Sight";

	/** webapp root, ends with a separator */
	private static String sRootPath = null;

	public Config appconfig = null;
	private int iDebug = 0;
	private boolean bTest = false;
	private String sLogPath = null;
	private String sLogCatName = null;
	private String sDefaultLogFileName = null;
	/** set by setDefaultLogFileName: the servlet writes a log file of its own */
	private boolean bOwnLog = false;
	private int iDay = -1;
	/** init-param "root": this servlet's own web root (webapp-relative); its files there stand before the webapp's */
	private String sOwnRoot = null;
	private static final ThreadLocal<String> aOwnRoot = new ThreadLocal<String>();

	public ISServlet() {
		super();
	}

	// ------------
	// --- init ---
	// ------------

	public void init(ServletConfig servconf) throws ServletException {
		super.init(servconf);
		sRootPath = servconf.getServletContext().getRealPath("/");
		if (sRootPath != null && !sRootPath.endsWith(File.separator))
			sRootPath += File.separator;
		if (servconf.getInitParameter("root") != null)
			sOwnRoot = getRealPath(servconf.getInitParameter("root") + "/");
		try {
			createConfig(servconf);
		} catch (ExceptionIS aE) {
			final_log(aE);
			throw new ServletException("config", aE);
		}
		// <config debug="n" test="true" LogPath="logs"> : a relative LogPath is under the webapp
		Element aRoot = appconfig != null ? (Element) appconfig.getRootNode() : null;
		if (aRoot != null) {
			iDebug = Math.max(0, appconfig.getElemAttrInt(aRoot, "debug"));
			bTest = appconfig.getElemAttrBoolean(aRoot, "test");
			sLogPath = appconfig.getElemAttr(aRoot, "LogPath");
		}
		if (sLogPath == null)
			sLogPath = "logs";
		if (!new File(sLogPath).isAbsolute())
			sLogPath = getRealPath(sLogPath);
		if (sDefaultLogFileName == null)
			sDefaultLogFileName = getServletName();
		Log.setDebug(iDebug);
		isNewDay();
		createLogCatalog();
		log("************** " + getServletName() + " init debug=" + iDebug + " logs=" + sLogCatName);
	}

	/** Hook: read the config into appconfig. */
	public void createConfig(ServletConfig servconf) throws ExceptionIS {
		appconfig = new Config(this, servconf);
	}

	public void destroy() {
		if (appconfig != null)
			appconfig.close();
		super.destroy();
	}

	public Config getConfig() { return appconfig; }
	public DbDescr getDbDesc() { return appconfig != null ? appconfig.getDatabaseDescriptor() : null; }
	/** The main application's servlet (one that names no log file of its own) owns the shared log. */
	public boolean isMain() { return !bOwnLog; }
	public boolean isTest() { return bTest; }
	public int getDebug() { return iDebug; }
	public boolean isDebug(int iLevel) { return iDebug >= iLevel; }

	/** True once when the date has changed since the last call. */
	public synchronized boolean isNewDay() {
		int iNow = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		if (iNow == iDay)
			return false;
		iDay = iNow;
		return true;
	}

	/** Daily reload: a new dated log catalog. */
	public void reload() {
		createLogCatalog();
		vacuumDb();
	}

	/** Hook for daily database maintenance. */
	public void vacuumDb() {
	}

	// ------------
	// --- logs ---
	// ------------

	public void setDefaultLogFileName(String sName) { sDefaultLogFileName = sName; bOwnLog = true; }

	/** (Re)create the dated log catalog <LogPath>/<yyyyMMdd> and point the log file there. */
	public void createLogCatalog() {
		if (sLogPath == null)
			return;
		Calendar aC = Calendar.getInstance();
		File aCat = new File(sLogPath, String.format("%1$tY%1$tm%1$td", aC));
		aCat.mkdirs();
		sLogCatName = aCat.getPath();
		if (isMain())
			Log.setLogFile(getLogFileName(sDefaultLogFileName + ".txt"));
	}

	public String getLogCatName() { return sLogCatName; }

	public String getLogFileName(String sName) {
		return (sLogCatName != null ? sLogCatName : System.getProperty("java.io.tmpdir")) + File.separator + sName;
	}

	public String getTempPath(String sName) { return getLogFileName(sName); }

	/** The main servlet writes the application log; the others their own file in the catalog. */
	public void log(String sMsg) { Log.write(isMain() ? null : getLogFileName(sDefaultLogFileName + ".txt"), sMsg); }
	public void log(Throwable aE) { log(Log.getTrace(aE)); }
	public void log(int iLevel, String sMsg) { if (isDebug(iLevel)) log(sMsg); }

	public void log(Sight aSight, Throwable aE) {
		log("User " + (aSight != null ? aSight.getUserName() : null) + " got error: " + aE);
		log(aE);
	}

	public void mylog(Sight aSight, HttpServletRequest aRequest, int iLevel, String sMsg) {
		if (isDebug(iLevel))
			log((aSight != null ? aSight.getUserName() : aRequest != null ? aRequest.getRemoteAddr() : "") + " " + sMsg);
	}

	/** Last-resort log: the application log and the container log. */
	public void final_log(String sMsg) {
		Log.info(sMsg);
		super.log(sMsg);
	}

	public void final_log(Throwable aE) {
		Log.info(aE);
		super.log("", aE);
	}

	// ---------------
	// --- request ---
	// ---------------

	/** getRealPath looks in this servlet's own root first while it answers. */
	protected void service(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		aOwnRoot.set(sOwnRoot);
		if (aRequest.getCharacterEncoding() == null)
			aRequest.setCharacterEncoding("UTF-8"); // the pages send their forms in UTF-8
		try {
			super.service(aRequest, aResponse);
		} finally {
			aOwnRoot.remove();
		}
	}

	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		answer(aRequest, aResponse);
	}

	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		answer(aRequest, aResponse);
	}

	private void answer(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException {
		Sight aSight = null;
		try {
			if (isNewDay())
				reload();
			if (doRequest(aRequest, aResponse))
				return;
			aSight = getSight(aRequest);
			if (aSight == null) {
				aResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			String sReq = getRequest(aRequest);
			if (aSight.isDebug(10))
				aSight.log("Request: " + sReq);
			DOMData aDoc = sReq != null ? aSight.doRequest(aRequest, aResponse) : null;
			boolean bClosed = Sight.getReturn(aRequest) == 9 || "9".equals(aRequest.getParameter("RETURN"));
			if (aDoc == null && !aResponse.isCommitted() && aSight.Logout == null && !bClosed
					&& aSight == getSight(aRequest.getSession(false))) {
				// no sight knew the request (a closed form answers nothing)
				if (!aSight.isError())
					aSight.setError("Tundmatu päring: " + sReq);
				aDoc = aSight.ErrorFormXML(aRequest);
			}
			if (aDoc != null)
				send(aSight, aDoc, sReq, aResponse);
		} catch (Throwable aE) {
			final_log("User " + (aSight != null ? aSight.getUserName() : null) + " got error!");
			final_log(aE);
			if (aSight != null && aE instanceof Exception && !aResponse.isCommitted()) {
				// the sight's mistake goes to the error page with its message
				aSight.setError(aE);
				try {
					send(aSight, aSight.ErrorFormXML(aRequest), "ErrorForm", aResponse);
					return;
				} catch (Exception aE1) {
					final_log(aE1);
				}
			}
			if (!aResponse.isCommitted())
				aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/** HTML through WEB-INF/xsl/<name>.xsl, or the XML itself. */
	private void send(Sight aSight, DOMData aDoc, String sReq, HttpServletResponse aResponse) throws Exception {
		if (aDoc.isHTML()) {
			if (aDoc.getFileXSL() == null)
				aDoc.setFileXSL(aSight, sReq);
			aResponse.setContentType("text/html; charset=UTF-8");
			PrintWriter aOut = aResponse.getWriter();
			aDoc.writeXSL(aOut, aSight);
			aOut.flush();
		} else
			aDoc.write(aResponse);
	}

	/** Hook: true when the request was answered here. */
	public boolean doRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ExceptionIS {
		return false;
	}

	/** Hook: a new session sight. */
	public Sight createSight(HttpServletRequest aRequest) {
		return null;
	}

	public QService createQService() {
		return new QService(this);
	}

	public Sight getSight(HttpSession aSession) {
		return aSession != null ? (Sight) aSession.getAttribute(SIGHT) : null;
	}

	/** The session's sight; a new session gets one through createSight. */
	public Sight getSight(HttpServletRequest aRequest) {
		HttpSession aSession = aRequest.getSession();
		Sight aSight = getSight(aSession);
		if (aSight == null) {
			aSight = createSight(aRequest);
			if (aSight == null || !aSight.isValidStart(aRequest))
				return null;
			if (aSight.User == null)
				aSight.User = new User(aRequest);
			aSight.createUserStat(aRequest);
			aSession.setAttribute(SIGHT, aSight);
			if (aSight.isDebug(1))
				aSight.log("New sight " + aSession.getId() + " user " + aRequest.getRemoteUser());
		}
		if (aSight.Logout != null) {
			// the page came back before the delayed logout
			aSight.Logout.interrupt();
			aSight.Logout = null;
		}
		aSight.setRequestInfo(aRequest);
		aSight.setTask(aRequest);
		aSight.call(aSession);
		return aSight;
	}

	/** Remove the session's sight and close it. */
	public void closeSight(HttpSession aSession) {
		Sight aSight = getSight(aSession);
		if (aSight != null) {
			aSession.removeAttribute(SIGHT);
			if (aSight.isDebug(1))
				aSight.log("Close sight " + aSession.getId());
			aSight.close();
		}
	}

	// ------------------
	// --- parameters ---
	// ------------------

	public String getRequest(HttpServletRequest aRequest) {
		String sReq = aRequest.getParameter("REQUEST");
		return sReq != null ? sReq : aRequest.getParameter("request");
	}

	public static int getReturn(HttpServletRequest aRequest) { return getParameterInt(aRequest, "ID_RETURN"); }

	public static boolean hasParameter(HttpServletRequest aRequest, String sName) {
		return aRequest.getParameter(sName) != null;
	}

	public static String getParameterString(HttpServletRequest aRequest, String sName) {
		return aRequest.getParameter(sName);
	}

	public static int getParameterInt(HttpServletRequest aRequest, String sName) {
		return (int) getParameterDouble(aRequest, sName);
	}

	public static long getParameterLong(HttpServletRequest aRequest, String sName) {
		try {
			return Long.parseLong(aRequest.getParameter(sName).trim());
		} catch (Exception aE) {
			return 0;
		}
	}

	public static double getParameterDouble(HttpServletRequest aRequest, String sName) {
		try {
			return Double.parseDouble(aRequest.getParameter(sName).trim());
		} catch (Exception aE) {
			return 0;
		}
	}

	/** Checkbox: present and not "false"/"0"/"off". */
	public static boolean getParameterBoolean(HttpServletRequest aRequest, String sName) {
		String s = aRequest.getParameter(sName);
		return s != null && !s.equalsIgnoreCase("false") && !s.equals("0") && !s.equalsIgnoreCase("off");
	}

	/** Value of attribute sName (any case) in the query part of sURL, or null. */
	public static String getURLAttr(String sURL, String sName) {
		if (sURL == null)
			return null;
		String sLow = sURL.toLowerCase();
		String sKey = sName.toLowerCase() + "=";
		int i = -1;
		while ((i = sLow.indexOf(sKey, i + 1)) >= 0) {
			if (i > 0 && "?&".indexOf(sLow.charAt(i - 1)) >= 0) {
				int j = sURL.indexOf('&', i);
				return sURL.substring(i + sKey.length(), j >= 0 ? j : sURL.length());
			}
		}
		return null;
	}

	public static Object getAttr(HttpServletRequest aRequest, String sName) {
		HttpSession aSession = aRequest.getSession(false);
		return aSession != null ? aSession.getAttribute(sName) : null;
	}

	public static void setAttr(HttpServletRequest aRequest, String sName, Object aValue) {
		aRequest.getSession().setAttribute(sName, aValue);
	}

	// -------------
	// --- paths ---
	// -------------

	/** Absolute path of a webapp-relative name. */
	public static String getRealPath(String sRel) {
		if (sRel.startsWith("/"))
			sRel = sRel.substring(1);
		sRel = sRel.replace('/', File.separatorChar);
		String sOwn = aOwnRoot.get();
		return sOwn != null && new File(sOwn + sRel).exists() ? sOwn + sRel : (sRootPath != null ? sRootPath : "") + sRel;
	}

	public static String getWebPath() { return getRealPath("WEB-INF/"); }
	public static String getWebPath(String sName) { return getWebPath() + sName; }
}
