package ee.or.is;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * The open log file of a sight. close() when the log catalog changes: the next line
 * opens the sight's log file anew.
 */
public class ThreadLogTask {
	private final Sight aSight;
	private PrintWriter aOut = null;

	public ThreadLogTask(Sight aSight) {
		this.aSight = aSight;
	}

	public synchronized void log(String sMsg) {
		try {
			if (aOut == null)
				aOut = new PrintWriter(new OutputStreamWriter(new FileOutputStream(aSight.getLogFileName(), true), "UTF-8"), true);
			aOut.println(GlobalDate.getTime() + " " + sMsg);
		} catch (Exception aE) {
			Log.info(sMsg);
		}
	}

	public synchronized void close() {
		if (aOut != null)
			aOut.close();
		aOut = null;
	}
}
