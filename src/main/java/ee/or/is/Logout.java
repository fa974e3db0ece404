package ee.or.is;

import javax.servlet.http.HttpSession;

/**
 * Delayed logout: after the grace period the session's sight is closed, unless a new request
 * of the session has interrupted this thread (ISServlet.getSight).
 */
public class Logout extends Thread {
	public static long DELAY = 30000;
	private final ISServlet Servlet;
	private final HttpSession Session;

	public Logout(ISServlet aServlet, HttpSession aSession) {
		Servlet = aServlet;
		Session = aSession;
		setDaemon(true);
	}

	public void run() {
		try {
			sleep(DELAY);
			Sight aSight = Servlet.getSight(Session);
			if (aSight != null && aSight.Logout == this)
				Servlet.closeSight(Session);
		} catch (InterruptedException aE) {
		} catch (IllegalStateException aE) { // session already invalidated
		}
	}
}
