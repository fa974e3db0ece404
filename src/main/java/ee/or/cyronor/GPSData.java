/*
 * Polls the gps_data table of a second database in a background thread and feeds each new row to
 * its car as a packet. The constructor closes the store's existing path writer and opens both
 * databases. It records the highest gps_data id already present, so only later rows are read, and
 * points the store's path and event writers at the application database. run selects rows above
 * that id every 30 seconds, finds each row's car, can copy the row into the application's own
 * gps_data table, and passes the packet to the store. closeAll releases the connections when the
 * loop ends or setup fails.
 */
package ee.or.cyronor;

import ee.or.db.Database;
import ee.or.db.DbAccess;
import ee.or.db.DbDescr;
import ee.or.is.Config;
import ee.or.is.Log;
import ee.or.is.MException;
import ee.or.is.ThreadLogImpl;

/**
 * 
 * Reader for other cars servlet master gps_data to history.
 * 
 */
public class GPSData extends ThreadLogImpl {
	/* database for application */
	private Database Db = null;
	/* database holding the gps_data to read */
	private Database DbGPS = null;
	/* select class for read data */
	private DbAccess DbIn = null;
	private CarsStore Cars = null;
	private int iID = 0;
	private boolean bRun = false;
	private boolean bSaveGPS = false;
	private boolean bMKA = false;

	public boolean isMKA() {
		return bMKA;
	}

	public void setMKA(boolean bMKA) {
		this.bMKA = bMKA;
	}

	public GPSData(CarsServlet CarsServ, Config appconfig) throws MException {
		super(CarsServ);
		setLogName("SendData");
		Cars = CarsServ.getCars();
		if (Cars.DbOutPath != null) {
			Cars.DbOutPath.close();
			Cars.DbOutPath = null;
		}
		DbDescr DbDes = appconfig.getDatabaseDescriptor("db_gps");
		Log.info(DbDes != null ? DbDes.getDbhost() : "null");
		if (DbDes != null)
			DbGPS = new Database(DbDes);
		Log.info("open:" + (DbGPS != null));
		DbDes = appconfig.getDatabaseDescriptor("db");
		if (DbDes != null)
			Db = new Database(DbDes);
		if (Db != null && DbGPS != null && Cars != null) {
			try {
				DbIn = new DbAccess(DbGPS);
				// Rows already in gps_data at startup are skipped, because reading always starts
				// after this maximum id.
				if (DbIn.select("select max( id) as m_id from gps_data"))
					iID = DbIn.getInt("m_id");
				Cars.DbOutPath = new DbAccess(Db);
				Cars.DbOutPath.setTable("car_path", "id");
				Cars.DbOutEvent = new DbAccess(Db);
				Cars.DbOutEvent.setTable("car_event", "id");
				// Mirroring into the application's own gps_data happens only when that database
				// has such a table.
				bSaveGPS = Db.hasTable("gps_data");
				bRun = true;
			} catch (Exception e) {
				log(e.toString());
				closeAll();
				log("gps_data ajaloo saatmise algus l\ufffdppes veaga!");
			}
		} else
			closeAll();
	}

	/** exit method closes thread */
	public boolean exit() {
		if (bRun) {
			bRun = false;
			interrupt();
			// Right after interrupt the thread may still be running, so false here does not mean
			// the stop failed.
			return !isAlive();
		}
		return false;
	}

	/** Creates packet from input */
	public Packet getPacket() {
		try {
			if (DbIn == null)
				return null;
			Packet aP;
			// Both packet kinds read the row DbIn is currently on, so this must only be called
			// while a row is selected.
			if (bMKA) {
				aP = new PacketMKA();
				((PacketMKA) aP).load(DbIn);
			} else
				aP = new PacketRoverV8(DbIn);
			return aP;
		} catch (MException e) {
			log(e.getMessage());
			return null;
		}
	}

	/** Sends new gps_data rows to their cars every 30 seconds */
	public void run() {
		log("Hakkab saatma gps_data ajaloost MKA=" + bMKA);
		try {
			while (bRun) {
				int n = 0;
				String sQuery = "select * from gps_data where id>" + iID + " order by id";
				if (Cars != null)
					if (DbIn.select(sQuery)) {
						do {
							String sLogName = getLogName();
							try {
								// iID moves forward before the car lookup, so a row with no car or
								// a bad packet is not read again on the next poll.
								iID = DbIn.getInt("id");
								Car aCar = null;
								int iCarID = DbIn.getInt("car_id");
								// The car is looked up by car_id first, then by uid, then by imei.
								// As a last resort the imei is cast to int and tried as a uid.
								if (iCarID > 0)
									aCar = Cars.getCarByID(iCarID);
								else {
									int iUID = DbIn.getInt("uid");
									if (iUID > 0)
										aCar = Cars.getCarByUID(iUID);
									else {
										long lIMEI = DbIn.getLong("imei");
										if (lIMEI > 0) {
											aCar = Cars.getByIMEI(lIMEI);
											if (aCar == null)
												aCar = Cars.getCarByUID((int) lIMEI);
										}
									}
								}
								if (aCar != null) {
									sLogName = getLogName();
									setLogName(aCar.getLogName());
									Packet P = getPacket();
									if (P != null) {
										if (bSaveGPS) {
											// The event writer is pointed at gps_data only for
											// this save and switched back after it, so later
											// events still go to car_event.
											Cars.DbOutEvent.setTable("gps_data", "id");
											P.setCarID(aCar.getID());
											try {
												P.save(Cars.DbOutEvent);
											} catch (Exception e) {
												log(e.getMessage());
											}
											Cars.DbOutEvent.setTable("car_event", "id");
										}
										n++;
										Cars.setPacket(aCar, P);
									}
								} else if (isDebug(99))
									log(iCarID + " " + DbIn.getInt("uid") + " " + DbIn.getLong("imei"));
							} catch (MException e) {
								log(e.getMessage());
							} catch (Exception e) {
								log(e.getMessage());
							}
							setLogName(sLogName);
						} while (DbIn.next() && bRun);
					}
				log(50, "Send from history: " + n);
				// exit interrupts this sleep. The exception ends the loop, and closeAll then runs.
				if (bRun)
					Thread.sleep(30000);
			}
		} catch (MException e) {
			log(e.getMessage());
		} catch (Exception e) {
			log(e.getMessage());
		}
		closeAll();
		log("L\ufffdpetas gps_data ajaloo saatmise");
	}

	/** close database readed connections */
	public void closeAll() {
		if (DbIn != null)
			DbIn.close();
		if (DbGPS != null) {
			DbGPS.close();
			DbGPS = null;
		}
		if (Cars != null) {
			if (Cars.DbOutPath != null)
				Cars.DbOutPath.close();
			if (Cars.DbOutEvent != null)
				Cars.DbOutEvent.close();
		}
		if (Db != null) {
			Db.close();
			Db = null;
		}
	}
}
