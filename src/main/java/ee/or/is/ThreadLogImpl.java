package ee.or.is;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * A thread with its own log file getLogName() + ".txt" in the servlet's log catalog
 * (the servlet log when no name is known) and its own debug level.
 */
public class ThreadLogImpl extends Thread implements ThreadLog {
	private ISServlet Servlet;
	private String sLogName = null;
	private int iDebug = 0;
	private boolean bNewLog = false;

	public ThreadLogImpl(ISServlet aServlet) {
		Servlet = aServlet;
		if (aServlet != null)
			iDebug = aServlet.getDebug();
	}

	public ISServlet getServlet() { return Servlet; }
	public void close() { }

	public void setDebug(int iDebug) { this.iDebug = iDebug; }
	public boolean isDebug(int iLevel) { return iDebug >= iLevel; }

	public String getLogName() { return sLogName; }
	public boolean hasLogName() { return sLogName != null; }

	/** With setNewLog(true) the file of the new name is started empty. */
	public void setLogName(String sLogName) {
		this.sLogName = sLogName;
		if (bNewLog && sLogName != null && getServlet() != null)
			new File(getServlet().getLogFileName(sLogName + ".txt")).delete();
	}

	public void setNewLog(boolean bNewLog) { this.bNewLog = bNewLog; }

	public synchronized void log(String sMsg) {
		String sName = getLogName();
		if (sName == null || getServlet() == null) {
			Log.info(sMsg);
			return;
		}
		try (PrintWriter aOut = new PrintWriter(new OutputStreamWriter(new FileOutputStream(getServlet().getLogFileName(sName + ".txt"), true), "UTF-8"))) {
			aOut.println(GlobalDate.getTime() + " " + sMsg);
		} catch (Exception aE) {
			getServlet().final_log(aE);
		}
	}

	public void log(int iLevel, String sMsg) { if (isDebug(iLevel)) log(sMsg); }

	public void log(Throwable aE) {
		log(aE.toString());
		log(aE.getStackTrace());
	}

	public void log(StackTraceElement[] aTrace) {
		for (StackTraceElement aT : aTrace)
			log("  at " + aT);
	}
}
