package ee.or.is;

/**
 * A thread that writes its own log file (servlet log catalog, getLogName() + ".txt").
 */
public interface ThreadLog {
	public boolean isDebug(int iDebug);
	public void log(String sMsg);
	public void log(int iDebug, String sMsg);
	public void log(Throwable aE);
	public void log(StackTraceElement[] aTrace);
	public String getLogName();
	public void setLogName(String sLogName);
}
