package ee.or.is;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;

/**
 * The static application log: one line per message, "timestamp message", to the log file or
 * System.out. isDebug(n) is true when the debug level is at least n.
 */
public class Log {

	private static String sLogFile = null;
	private static int iDebug = 0;

	public static void setLogFile(String sFullName) {
		sLogFile = sFullName;
	}

	public static void setDebug(int iDebug) {
		Log.iDebug = iDebug;
	}

	public static boolean isDebug(int iLevel) {
		return iDebug >= iLevel;
	}

	private static void write(String sMsg) {
		write(null, sMsg);
	}

	/** To the given file, or null: the application log. */
	static synchronized void write(String sFile, String sMsg) {
		String sLine = GlobalDate.getTime() + " " + sMsg;
		if (sFile == null) sFile = sLogFile;
		if (sFile != null) {
			try (PrintWriter aPW = new PrintWriter(new FileWriter(sFile, true))) {
				aPW.println(sLine);
				return;
			} catch (Exception aE) {
				// the file cannot be written: the line goes to System.out below
			}
		}
		System.out.println(sLine);
	}

	private static void write(Throwable aE, boolean bTrace) {
		if (!bTrace) {
			write(String.valueOf(aE));
			return;
		}
		write(getTrace(aE));
	}

	static String getTrace(Throwable aE) {
		StringWriter aSW = new StringWriter();
		aE.printStackTrace(new PrintWriter(aSW));
		return aSW.toString();
	}

	public static void info(String sMsg) {
		write(sMsg);
	}

	public static void info(int iLevel, String sMsg) {
		if (isDebug(iLevel)) write(sMsg);
	}

	public static void info(Throwable aE) {
		write(aE, true);
	}

	public static void log(String sMsg) {
		write(sMsg);
	}

	public static void log(int iLevel, String sMsg) {
		if (isDebug(iLevel)) write(sMsg);
	}

	public static void log(Throwable aE) {
		write(aE, true);
	}

	public static void log(HttpServletRequest aRequest, String sMsg) {
		if (aRequest == null) write(sMsg);
		else write(aRequest.getRemoteAddr() + " " + aRequest.getRequestURI()
			+ (aRequest.getQueryString() != null ? "?" + aRequest.getQueryString() : "") + " " + sMsg);
	}

	public static void error(String sMsg) {
		write("ERROR " + sMsg);
	}

	public static void error(Throwable aE) {
		write(aE, true);
	}

	/**
	 * bTrace false writes the exception's text only.
	 */
	public static void error(Throwable aE, boolean bTrace) {
		write(aE, bTrace);
	}

	public static void error(Sight aSight, Throwable aE, boolean bTrace) {
		write(aE, bTrace);
	}

	public static void log_error(Throwable aE, boolean bTrace) {
		write(aE, bTrace);
	}
}
