/*
 * Sight holds one session's state: the servlet, the config, its database, the current DataObject,
 * the user, a pending error or comment, and facts about the last request (URL, REQUEST name, port,
 * https, user agent). The servlet's master sight opens its database in init. setMySight copies the
 * master's settings into each new session sight, which then opens its own database. doRequest
 * dispatches on the REQUEST parameter: MainForm and ErrorForm are built from the Temp.xml
 * template, and every other request goes to the doRequestMob hook. When unbound from its session,
 * the sight closes its logout thread, database and log file.
 */
package ee.or.is;

import ee.or.db.Database;
import ee.or.db.DbDescr;

import java.io.Serializable;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The state of one user session (or, for the servlet's master sight, of the application).
 * It answers the browser's requests with DOMData documents.
 */
public class Sight implements Serializable, HttpSessionBindingListener {
	private static final long serialVersionUID = 1L;

	public DataObject CurDataObject = null;
	/**
	 * Serialization skips transient fields, so a deserialized sight starts with Db, Logout,
	 * Servlet, appconfig and LogTask all null.
	 */
	public transient Database Db = null;
	public transient Logout Logout = null;
	public User User = null;

	private transient ISServlet Servlet = null;
	private transient Config appconfig = null;
	private transient ThreadLogTask LogTask = null;
	private UserStat aUserStat = null;
	private int iDebug = 0;
	private String sTitle = null;
	private String sLang = "et";
	private String sComment = null;
	private String sError = null;
	private int iErrorNr = 0;
	// of the last request
	private String sURL = null;
	private String sReq = null;
	/**
	 * setRequestInfo fills this with a colon and the local port, e.g. ":8080"; it stays empty
	 * until a request has been seen.
	 */
	private String sPort = "";
	private boolean bHttps = false;
	private String sAgent = null;

	public Sight() {
	}

	/**
	 * With a null servlet the debug level stays 0; with a null request the last-request fields
	 * keep their defaults.
	 */
	public Sight(HttpServletRequest aRequest, ISServlet aServlet, Config aConfig) {
		Servlet = aServlet;
		appconfig = aConfig;
		if (aServlet != null)
			iDebug = aServlet.getDebug();
		if (aRequest != null)
			setRequestInfo(aRequest);
	}

	/** Called once on the master sight: opens its database. */
	public void init() {
		// A failed open is only logged, and Db stays null.
		getDatabase();
	}

	/** Copy the master's state into a new session sight. */
	public void setMySight(Sight MySight, HttpServletRequest aRequest) throws MException {
		// Only the servlet, config, debug level, title and language are copied; the user, current
		// object, error and comment are not.
		MySight.Servlet = Servlet;
		MySight.appconfig = appconfig;
		MySight.iDebug = iDebug;
		MySight.sTitle = sTitle;
		MySight.sLang = sLang;
		MySight.setRequestInfo(aRequest);
		MySight.getDatabase(); // the code reads the field Db of a session sight
	}

	void setRequestInfo(HttpServletRequest aRequest) {
		sURL = aRequest.getRequestURL().toString();
		// This is the REQUEST parameter, which is null when the browser sent none.
		sReq = getRequest(aRequest);
		sPort = ":" + aRequest.getLocalPort();
		bHttps = aRequest.isSecure();
		sAgent = aRequest.getHeader("User-Agent");
	}

	/**
	 * Db is set to null after closing so a later getDatabase opens a new connection. LogTask is
	 * closed but kept, and its next log line reopens the file.
	 */
	public void close() {
		if (Logout != null) {
			Logout.interrupt();
			Logout = null;
		}
		if (Db != null) {
			Db.close();
			Db = null;
		}
		if (LogTask != null)
			LogTask.close();
	}

	public void valueBound(HttpSessionBindingEvent aEvent) { }

	/** The session has ended (invalidated, timed out) or dropped its sight: its connection is closed. */
	public void valueUnbound(HttpSessionBindingEvent aEvent) { close(); }

	// hooks
	public boolean isValidStart(HttpServletRequest aRequest) { return true; }
	public void createUserStat(HttpServletRequest aRequest) { }
	public void setTask(HttpServletRequest aRequest) { }
	public void call(HttpSession aSession) { }
	public boolean hasUserRights(Class<?> aClass, int iRet) { return true; }
	public int doInputRequest(int iOper, HttpServletRequest aRequest) throws ExceptionIS { return 0; }
	/**
	 * The default returns null, so with no subclass doRequest answers null for every request other
	 * than MainForm and ErrorForm.
	 */
	public DOMData doRequestMob(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ExceptionIS { return null; }

	/**
	 * Unlike closeForm, this also drops the pending comment.
	 */
	public void clearAll() {
		CurDataObject = null;
		setComment();
	}

	public void closeForm() {
		CurDataObject = null;
	}

	// ---------------
	// --- request ---
	// ---------------

	/** The base requests; others go to doRequestMob, null when nobody knows the request. */
	public DOMData doRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ExceptionIS {
		// This local variable shadows the field, so the template's "request" value stays the one
		// stored by setRequestInfo.
		String sReq = getRequest(aRequest);
		if (sReq == null)
			return null;
		// The match ignores case, so "mainform" also opens the main form, in edit mode.
		if (sReq.equalsIgnoreCase("MainForm"))
			return MainFormXML(aRequest, true);
		if (sReq.equalsIgnoreCase("ErrorForm"))
			return ErrorFormXML(aRequest);
		return doRequestMob(aRequest, aResponse);
	}

	public String getRequest(HttpServletRequest aRequest) { return aRequest.getParameter("REQUEST"); }
	public static int getReturn(HttpServletRequest aRequest) { return ISServlet.getParameterInt(aRequest, "ID_RETURN"); }
	public boolean hasReturn(HttpServletRequest aRequest) { return ISServlet.hasParameter(aRequest, "ID_RETURN"); }

	/** A new document of WEB-INF/xsl/Temp.xml with the common data. */
	public DOMData getTemplate() throws ExceptionIS {
		// The template file is read again on every call, so each document is a fresh one.
		DOMData aDoc = new DOMData(getRealPath("WEB-INF/xsl/Temp.xml"));
		addTemplate(aDoc);
		return aDoc;
	}

	/**
	 * A null title, user, URL or request is written as an empty string so that each child node is
	 * always present.
	 */
	public void addTemplate(DOMData aDoc) {
		Node aRoot = aDoc.getRootNode();
		aDoc.setChildNodeValue(aRoot, "title", sTitle != null ? sTitle : "");
		aDoc.setChildNodeValue(aRoot, "user", getUserName() != null ? getUserName() : "");
		aDoc.setChildNodeValue(aRoot, "lang", sLang);
		aDoc.setChildNodeValue(aRoot, "url", sURL != null ? sURL : "");
		aDoc.setChildNodeValue(aRoot, "request", sReq != null ? sReq : "");
	}

	public DOMData MainFormXML(HttpServletRequest aRequest, boolean bEdit) throws ExceptionIS {
		DOMData aDoc = getTemplate();
		aDoc.addChildNode(aDoc.getRootNode(), "edit", bEdit);
		addError(aDoc);
		return aDoc;
	}

	public DOMData ErrorFormXML(HttpServletRequest aRequest) throws ExceptionIS {
		DOMData aDoc = getTemplate();
		addError(aDoc);
		// Only the error form sets its XSL here; MainFormXML keeps the one that comes with the
		// template.
		aDoc.setFileXSL(this, "ErrorForm");
		return aDoc;
	}

	/** Append the pending error, or the number of one set by number alone (and clear it). */
	public void addError(DOMData aDoc) {
		// For example, setErrorNr(5) with no message adds error "Viga 5" and error_nr 5. Both are
		// then cleared, so an error is shown only once.
		if (sError != null || iErrorNr != 0) {
			Node aRoot = aDoc.getRootNode();
			aDoc.addChildNode(aRoot, "error", sError != null ? sError : "Viga " + iErrorNr);
			aDoc.addChildNode(aRoot, "error_nr", iErrorNr);
			sError = null;
			iErrorNr = 0;
		}
	}

	/**
	 * The list/edit form of a DataObject of aList: the one named by "id", else, when the form has no id
	 * ("id" 0 or a return without one) and its kind makes new objects, a new one of the list, else the current one.
	 */
	public DOMData FormXML(HttpServletRequest aRequest, OptionsList aList, String sClass, boolean bEdit) throws ExceptionIS {
		int iID = ISServlet.getParameterInt(aRequest, "id");
		// Without a positive id, or without a list, only the current object is used, and only when
		// its simple class name equals sClass.
		DataObject aObj = iID > 0 && aList != null ? (DataObject) aList.getObjectByValue(iID) : getCurDataObject(sClass);
		// A new object is made only when the request explicitly carries "id" or ID_RETURN, the
		// list is not empty, and its first element reports isNewForm. That first element serves as
		// the prototype.
		if (iID <= 0 && (ISServlet.hasParameter(aRequest, "id") || hasReturn(aRequest)) && aList != null && aList.size() > 0
				&& ((DataObject) aList.get(0)).isNewForm()) {
			aObj = ((DataObject) aList.get(0)).createDataObject();
			aObj.setDataObjects(aList); // a stored new object joins the list
		}
		// The caller receives null, and the message waits for the next addError.
		if (aObj == null) {
			setError("Objekt on valimata");
			return null;
		}
		// The object becomes current before its input is handled, so a later request without an id
		// still reaches it through getCurDataObject.
		CurDataObject = aObj;
		// Only a request with ID_RETURN lets the object process its input; the result of
		// ctrlFormXML is then passed on to getFormXML, and without ID_RETURN 0 is passed.
		int iRet = hasReturn(aRequest) ? aObj.ctrlFormXML(aRequest, this, bEdit) : 0;
		return aObj.getFormXML(aRequest, this, bEdit, iRet);
	}

	public DataObject getCurDataObject(String sClass) {
		// Only the simple name is compared, so same-named classes from different packages also
		// match.
		return CurDataObject != null && CurDataObject.getClass().getSimpleName().equals(sClass) ? CurDataObject : null;
	}

	public QService createQService() { return getServlet().createQService(); }

	// -------------
	// --- state ---
	// -------------

	public ISServlet getServlet() { return Servlet; }
	public Config getConfig() { return appconfig; }
	/**
	 * Without a servlet there is no description, and getDatabase then returns null.
	 */
	public DbDescr getDatabaseDesc() { return Servlet != null ? Servlet.getDbDesc() : null; }

	/** The sight's database, opened on first use. */
	public Database getDatabase() {
		// When opening fails, Db stays null and the next call tries again.
		if (Db == null && getDatabaseDesc() != null) {
			try {
				Db = new Database(getDatabaseDesc(), this);
			} catch (MException aE) {
				log(aE);
			}
		}
		return Db;
	}

	public String getTitle() { return sTitle; }
	public void setTitle(String sTitle) { this.sTitle = sTitle; }
	public String getLang() { return sLang; }
	public void setLang(String sLang) { this.sLang = sLang; }
	public String getUserName() { return User != null ? User.getName() : null; }
	public UserStat getUserStat() { return aUserStat; }
	public void setUserStat(UserStat aUserStat) { this.aUserStat = aUserStat; }

	/** <config UserStat="true"> turns the statistics on. */
	public boolean isUserStat() {
		// Without a config the statistics are off.
		return appconfig != null && appconfig.getElemAttrBoolean((Element) appconfig.getRootNode(), "UserStat");
	}

	public String getComment() { return sComment; }
	public void setComment() { sComment = null; }
	public void setComment(String sComment) { this.sComment = sComment; }
	public boolean isComment(String s) { return s != null && s.equals(sComment); }
	public String getError() { return sError; }
	public boolean isError() { return sError != null; }
	public void setError(String sError) { this.sError = sError; }
	public void setErrorNr(int iErrorNr) { this.iErrorNr = iErrorNr; }

	public void setError(Throwable aE) {
		// An exception with no message is shown by its toString. It is also logged with its stack
		// trace.
		sError = aE.getMessage() != null ? aE.getMessage() : aE.toString();
		log(aE);
	}

	// --- browser of the last request ---
	public String getURL() { return sURL; }
	public String getPortApplication() { return sPort; }
	public boolean isHttps() { return bHttps; }
	public boolean isIE() { return sAgent != null && (sAgent.contains("MSIE") || sAgent.contains("Trident")); }
	public boolean isIE6() { return getVersion() == 6; }

	/** MSIE major version, else 0. */
	public int getVersion() {
		// When "MSIE " is absent, indexOf gives -1 and i becomes 4, so the loop never runs and the
		// method returns 0; a null agent gives -1. For "...; MSIE 6.0; ..." i points at "6", j
		// stops at ".", and the result is 6. An agent with Trident but no MSIE also gives 0.
		int i = sAgent != null ? sAgent.indexOf("MSIE ") + 5 : -1, j = i;
		while (i > 4 && j < sAgent.length() && Character.isDigit(sAgent.charAt(j)))
			j++;
		return j > i ? Integer.parseInt(sAgent.substring(i, j)) : 0;
	}

	// ------------
	// --- logs ---
	// ------------

	public String getRealPath(String sRel) { return ISServlet.getRealPath(sRel); }
	public String getTempPath() { return getLogCatName(); }
	public String getLogCatName() { return Servlet != null ? Servlet.getLogCatName() : null; }
	public String getLogFileName() { return getLogFileName("Sight.txt"); }
	/**
	 * Without a servlet the bare file name is returned.
	 */
	public String getLogFileName(String sName) { return Servlet != null ? Servlet.getLogFileName(sName) : sName; }

	public ThreadLogTask getLogTask() {
		// The task is made on first use, and it opens its file only when the first line is
		// written.
		if (LogTask == null)
			LogTask = new ThreadLogTask(this);
		return LogTask;
	}

	public void setDebug(int iDebug) { this.iDebug = iDebug; }
	/**
	 * A higher iDebug logs more: with iDebug 2, messages of levels 0 to 2 are written.
	 */
	public boolean isDebug(int iLevel) { return iDebug >= iLevel; }

	public void log(String sMsg) {
		// When a user is known, the name and a space come first, e.g. "mati saved".
		getLogTask().log((getUserName() != null ? getUserName() + " " : "") + sMsg);
	}

	public void log(int iLevel, String sMsg) { if (isDebug(iLevel)) log(sMsg); }

	public void log(int iLevel, Object aObj) {
		if (isDebug(iLevel))
			log(aObj instanceof Object[] ? Arrays.toString((Object[]) aObj) : String.valueOf(aObj));
	}

	public void log(Throwable aE) {
		// Each stack frame is written as a line of its own.
		log(aE.toString());
		for (StackTraceElement aT : aE.getStackTrace())
			log("  at " + aT);
	}
}
