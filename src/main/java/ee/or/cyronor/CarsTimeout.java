package ee.or.cyronor;

import ee.or.is.GlobalDate;
import ee.or.is.ThreadLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 
 * Timeout control for Car path storing to history. If the car is "ON" for to
 * long without a packet Cars without a packet the car is marked as "OFF" and
 * the path pending paket is stored to history. Day turning on the Cars server is
 * rebooted and the car_path and car_event data is copied to history.
 */
public class CarsTimeout extends Thread implements ThreadLog {
	/**
	 * Reference to the parent Cars class containing the car objects. Used
	 */
	CarsStore Cars = null;
	/**
	 * Stop flag for the thread exit.
	 */
	private boolean bRunning = true;

	private CarsServlet Servlet = null;
	private String sLogName = null;

	/**
	 * 
	 * Allocate the class and start the timeout thread.
	 * 
	 * @param Servlet
	 *            the servlet whose cars are to be used
	 * 
	 */
	public CarsTimeout(CarsServlet Servlet) {
		super();
		this.Servlet = Servlet;
		Cars = Servlet.getCars();
		start();
		setName("Cars Timeout ");
		log("CarsTimeout started");
	}

	/**
	 * 
	 * Wait for CAR_TIMEOUT milliseconds and let the cars test their timeouts;
	 * on a new day reload the servlet and later call the delete.
	 * 
	 */
	public void run() {
		boolean bDelete = false;

		while (bRunning) {
			try {
				long lLastTime = (GlobalDate.getCurrentDate()).getTime();
				sleep(CarsServlet.CAR_TIMEOUT);
				if (bRunning) {
					log(2, "CarsTimeout start");
					Calendar DateS = GregorianCalendar.getInstance();
					DateS.setTime(new java.util.Date());
					log(2, "CarsTimeout date " + DateS.get(Calendar.HOUR_OF_DAY) + " " + bDelete);
					if (GlobalDate.isNewDay(lLastTime)) {
						if (Servlet.isNewDay())
							Servlet.reload();
						bDelete = true;
					} else if (bDelete && DateS.get(Calendar.HOUR_OF_DAY) >= 2) {
						log(2, "CarsTimeout delete calling " + DateS.get(Calendar.HOUR_OF_DAY));
						Servlet.delete();
						bDelete = false;
					}

					Cars.testTimeout(this);
					log(2, "CarsTimeout end");
				}
			} catch (InterruptedException E) {
				log(5, "CarsTimeout Interrupted");
			} catch (Exception E) {
				log(E);
			}
		}
		log("CarsTimeout ends");
	}

	/**
	 * 
	 * Exit from the main loop if running. We just toggle of the stop flag
	 * (bRunning).
	 * 
	 */
	public void exit() {
		log(5, "CarsTimeout exit");
		bRunning = false;
		interrupt();
	}

	/**
	 * 
	 * Write a text message with timestamp to logfile. The log name defaults to
	 * CarsMsgs when none is set.
	 * 
	 * @param sMsg
	 *            String message for logging
	 * 
	 */
	public synchronized void log(String sMsg) {
		String sFileName = null;
		sFileName = Servlet.getLogFileName((sLogName == null ? "CarsMsgs" : sLogName) + ".txt");
		PrintStream PW = null;
		try {
			PW = new PrintStream(new FileOutputStream((new File(sFileName)), true), true, "ISO-8859-15");
			PW.println(GlobalDate.getTime() + " " + sMsg);
		} catch (Exception E) {
			Servlet.final_log(E);
		}
		if (PW != null)
			PW.close();
	}

	/**
	 * log message to file.
	 * 
	 * @param iDebug
	 *            log message to log file if Debug level is above
	 * @param sMsg
	 *            the text message to write to log
	 */
	public void log(int iDebug, String sMsg) {
		if (Servlet.isDebug(iDebug))
			log(sMsg);
	}

	/**
	 * 
	 * The extended debug test for log messages is done according to the current
	 * Debug code for the Servlet session. The Debug code is entered in the
	 * servlet parameters.
	 * 
	 * @param iDebug
	 *            Debug test code
	 * 
	 */
	public boolean isDebug(int iDebug) {
		return Servlet.isDebug(iDebug);
	}

	/**
	 * 
	 * Write the traceback elements to the servlet logfile.
	 * 
	 * @param Trace
	 *            Array of StackTraceElement to write to log
	 * 
	 */
	public void log(StackTraceElement Trace[]) {
		if (Trace != null) {
			for (int i = 0; i < Trace.length; i++)
				log(Trace[i].toString());
		}
	}

	/**
	 * 
	 * Write the exception and traceback elements to the servlet logfile.
	 * 
	 * @param E
	 *            Throwable exception to write to log.
	 * 
	 */
	public void log(Throwable E) {
		log(E.getLocalizedMessage());
		log(E.getMessage());
		log(E.getStackTrace());
	}

	public void setLogName(String sLogName) {
		this.sLogName = sLogName;
	}

	public String getLogName() {
		return sLogName;
	}
};
