/*
 * AppServer starts an embedded Tomcat once per JVM, serving src/main/webapp at the root context on
 * a free port. It offers helpers for the tests: ending every session, adding container users, and
 * a JDBC connection to the database named in WEB-INF/config.xml. Browser replays the first part of
 * the last Set-Cookie header, so its successive requests share one session. Every entry point
 * calls start first, so any of them may be called first.
 */
package ee.or;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.catalina.startup.Tomcat;
import org.w3c.dom.Element;

import ee.or.db.DbDescr;
import ee.or.is.DOMData;

/**
 * The webapp of src/main/webapp in an embedded Tomcat 7, started once for all tests,
 * and a browser that keeps its session cookie.
 */
public class AppServer {
	private static Tomcat aTomcat = null;
	public static int iPort = 0;

	public static synchronized void start() throws Exception {
		// The synchronized check makes repeated and concurrent calls start the server only once.
		if (aTomcat != null)
			return;
		aTomcat = new Tomcat();
		aTomcat.setBaseDir(new File("target/test-tomcat").getAbsolutePath()); // target/tomcat is mvn tomcat7:run's
		// Port 0 lets the system pick a free port; the real one is read after start.
		aTomcat.setPort(0);
		// Query parameters are decoded as UTF-8, so percent-encoded non-ASCII input arrives
		// intact.
		aTomcat.getConnector().setURIEncoding("UTF-8");
		aTomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
		aTomcat.start();
		iPort = aTomcat.getConnector().getLocalPort();
	}

	/** Ends every session, as their timeout would. */
	public static void expireSessions() throws Exception {
		start();
		// The child named "" is the webapp added at the root.
		for (org.apache.catalina.Session aSession : ((org.apache.catalina.Context) aTomcat.getHost().findChild("")).getManager().findSessions())
			aSession.expire();
	}

	/** A user of the container's sign-in. */
	public static void addUser(String sUser, String sPassword, String sRole) throws Exception {
		start();
		// The user and role go into Tomcat's own in-memory realm.
		aTomcat.addUser(sUser, sPassword);
		aTomcat.addRole(sUser, sRole);
	}

	/** The database of the config file. */
	public static DbDescr getDbDescr() throws Exception {
		DOMData aConf = new DOMData(new File("src/main/webapp/WEB-INF/config.xml").getAbsolutePath());
		Element aDb = aConf.getElement(aConf.getRootNode(), "Database");
		return new DbDescr(aConf.getElemAttr(aDb, "URL"), aConf.getElemAttr(aDb, "User"), aConf.getElemAttr(aDb, "Password"));
	}

	/** A JDBC connection to that database. */
	public static Connection connect() throws Exception {
		DbDescr aD = getDbDescr();
		return DriverManager.getConnection(aD.getUrl(), aD.getUser(), aD.getPassword());
	}

	/** A browser: one session, kept through its cookie. */
	public static class Browser {
		private String sCookie = null;
		public int iStatus;
		public String sContentType;

		public byte[] getBytes(String sPath, byte[] aPost) throws Exception {
			start();
			HttpURLConnection aCon = (HttpURLConnection) new URL("http://127.0.0.1:" + iPort + sPath).openConnection();
			if (sCookie != null)
				aCon.setRequestProperty("Cookie", sCookie);
			if (aPost != null) {
				aCon.setDoOutput(true);
				aCon.setRequestMethod("POST");
				OutputStream aOut = aCon.getOutputStream();
				aOut.write(aPost);
				aOut.close();
			}
			iStatus = aCon.getResponseCode();
			sContentType = aCon.getContentType();
			String sSet = aCon.getHeaderField("Set-Cookie");
			if (sSet != null)
				sCookie = sSet.split(";")[0];
			// For status 400 and above the body comes from the error stream, which may be null,
			// giving an empty result.
			InputStream aIn = iStatus < 400 ? aCon.getInputStream() : aCon.getErrorStream();
			ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
			if (aIn != null) {
				byte[] aBuf = new byte[8192];
				for (int n; (n = aIn.read(aBuf)) > 0;)
					aBytes.write(aBuf, 0, n);
				aIn.close();
			}
			return aBytes.toByteArray();
		}

		public String get(String sPath) throws Exception {
			return new String(getBytes(sPath, null), "UTF-8");
		}
	}
}
