package ee.or.cyronor;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import ee.or.AppServer;

/**
 * The car forms and history reports of CarsSight through CarsServlet. Cars 8001 and 8002 with their
 * paths and events, and car 8003 for the car form, are inserted, then made known to the running program by one Rover V8 line each.
 * The history period is the day before yesterday and the day before it; the live packets fall later.
 */
public class CarFormsTest {
	static String sConfig = null;
	static String sDay1, sDay2; // dd.MM.yyyy; a period ends at the end of its last day

	static String attr(String sName) throws Exception {
		if (sConfig == null)
			sConfig = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/config.xml")), "UTF-8");
		Matcher aM = Pattern.compile(sName + "=\"([^\"]*)\"").matcher(sConfig);
		assertTrue(sName, aM.find());
		return aM.group(1);
	}

	@BeforeClass
	public static void setUp() throws Exception {
		long lDay = 24 * 3600 * 1000L, lNow = System.currentTimeMillis();
		SimpleDateFormat aF = new SimpleDateFormat("dd.MM.yyyy");
		sDay1 = aF.format(new Date(lNow - 3 * lDay)); sDay2 = aF.format(new Date(lNow - 2 * lDay));
		Connection aCon = AppServer.connect();
		Statement aS = aCon.createStatement();
		aS.execute("delete from car where id in (8001, 8002, 8003) or imei = 358000000008004; delete from car_path where id between 8001 and 8010;"
			+ "delete from car_event where id between 8001 and 8010 or car_id = 8003; delete from car_event_type where id in (1, 2, 12);"
			+ "delete from gps_data where car_id = 8001 or imei = 358000000008004; delete from car_drive where car_id = 8001");
		aS.execute("insert into car (id, imei, uid, reg_nr, user_group_id, tehnilisedandmed, driver_name) values"
			+ " (8001, 358000000008001, 0, 'AB801', 0, 'Volvo FH', 'Mati'), (8002, 358000000008002, 0, 'CD802', 0, 'MAN TGX', 'Kati'),"
			+ " (8003, 358000000008003, 0, 'EF803', 0, 'MAN TGX', null)");
		aS.execute("insert into car_event_type (id, name, status) values (1, 'Algus', false), (2, 'Peatus', false), (12, 'Paanika %s', true)");
		String sL = "'SRID=3301;LINESTRING(542000 6589000,545000 6590000)'";
		aS.execute("insert into car_path (id, car_id, rid, stime, ltime, length, state, gpath) values"
			+ " (8001, 8001, 1, current_date - 3 + time '08:00', 1800, 15000, 0, " + sL + "),"
			+ " (8002, 8001, 0, current_date - 3 + time '08:30', 600, 0, 0, " + sL + "),"
			+ " (8003, 8001, 1, current_date - 2 + time '09:00', 1200, 10000, 8, " + sL + "),"
			+ " (8004, 8001, -1, current_date - 2 + time '09:20', 300, 0, 0, " + sL + "),"
			+ " (8005, 8002, 1, current_date - 2 + time '10:00', 900, 8000, 0, " + sL + "),"
			+ " (8006, 8001, 0, current_date - 1 + time '10:00', 60, 0, 0, " + sL + "),"
			+ " (8007, 8002, 0, current_date - 1 + time '10:00', 60, 0, 0, " + sL + ")");
		aS.execute("insert into car_event (id, car_id, car_path_id, car_event_type_id, stime, par) values"
			+ " (8001, 8001, 8001, 1, current_date - 3 + time '08:00', null), (8002, 8001, 8002, 2, current_date - 3 + time '08:30', null),"
			+ " (8003, 8001, 8003, 12, current_date - 2 + time '09:10', 'nupp'), (8004, 8002, 8005, 1, current_date - 2 + time '10:00', null)");
		aS.execute("insert into gps_data (car_id, rtime, x, y) values (8001, current_date - 2 + time '09:05', 542111, 6589222)");
		aS.execute("insert into car_drive (car_id, stime, drive, length) values (8001, current_date - 3, 120000, 0), (8001, current_date - 1, 0, 4500)");
		aCon.close();
		// the program learns of the cars from their trackers, one connection each (the port may need a while to come up)
		AppServer.start();
		SimpleDateFormat aT = new SimpleDateFormat("HH:mm:ss dd-MM-yy");
		aT.setTimeZone(TimeZone.getTimeZone("GMT"));
		AppServer.Browser aB = new AppServer.Browser();
		for (int i = 0; i < 90 && !aB.get("/Cars?REQUEST=CarsHistoryForm").contains("EF803"); i++) {
			for (String sIMEI : new String[] { "358000000008001", "358000000008002", "358000000008003" })
				try {
					Socket aSocket = new Socket("127.0.0.1", Integer.parseInt(attr("CONNECTPORT")));
					OutputStream aOut = aSocket.getOutputStream();
					aOut.write((sIMEI + ",05*827,000,L001,A,5925.5696,N,02442.1319,E,000.0,000.0,00.0," + aT.format(new Date())
						+ ",8.01,DE,0,96\r\n").getBytes("US-ASCII"));
					Thread.sleep(1500);
					aSocket.close();
				} catch (java.io.IOException aE) {
					Thread.sleep(1000);
				}
		}
	}

	static String history(AppServer.Browser aB, int iCar, int iMenu, String sBeg, String sEnd) throws Exception {
		return aB.get("/Cars?REQUEST=CarsHistoryForm&ID_RETURN=1&ID_CAR=" + iCar + "&ID_MENU=" + iMenu + "&ID_S_TIME=" + sBeg + "&ID_E_TIME=" + sEnd);
	}

	/** The history form calls the report of its menu; each report of one car, then of all cars. */
	@Test
	public void historyReports() throws Exception {
		AppServer.Browser aB = new AppServer.Browser();
		assertTrue(history(aB, 8001, 1, sDay1, sDay2).contains("REQUEST=CarPathForm"));
		String s = aB.get("/Cars?REQUEST=CarPathForm");
		assertTrue(s, s.contains("8001") && s.contains("8004") && !s.contains("8006") && s.contains("25.0 km"));
		assertTrue(history(aB, 8001, 2, sDay1, sDay2).contains("REQUEST=CarPPathForm"));
		s = aB.get("/Cars?REQUEST=CarPPathForm");
		assertTrue(s, s.contains(sDay1) && s.contains(sDay2) && s.contains("0:50") && s.contains("0:05"));
		history(aB, 8001, 3, sDay1, sDay2);
		s = aB.get("/Cars?REQUEST=CarEventForm");
		assertTrue(s, s.contains("Algus") && s.contains("Peatus") && s.contains("Paanika nupp"));
		s = aB.get("/Cars?REQUEST=CarMEventForm");
		assertTrue(s, s.contains("Paanika nupp") && !s.contains("Algus"));
		assertTrue(history(aB, 8001, 6, sDay1, sDay2).contains("REQUEST=CarGPSDataForm"));
		s = aB.get("/Cars?REQUEST=CarGPSDataForm"); // the fixes of gps_data, by rtime
		assertTrue(s, s.contains("542111,6589222"));
		// all cars: a car id that does not exist selects no car
		assertTrue(history(aB, 9999, 1, sDay1, sDay2).contains("REQUEST=CarsPathForm"));
		s = aB.get("/Cars?REQUEST=CarsPathForm");
		assertTrue(s, s.contains("AB801") && s.contains("CD802") && s.contains("Kati"));
		history(aB, 0, 2, sDay1, sDay2);
		s = aB.get("/Cars?REQUEST=CarsPPathForm");
		assertTrue(s, s.contains("q_cars_ppath") && s.contains(">900<"));
		history(aB, 0, 3, sDay1, sDay2);
		s = aB.get("/Cars?REQUEST=CarsEventForm");
		assertTrue(s, s.indexOf("AB801") > 0 && s.contains("CD802"));
		s = aB.get("/Cars?REQUEST=CarsMEventForm");
		assertTrue(s, s.contains("Paanika nupp") && !s.contains("CD802"));
		// an empty period gives an empty report
		history(aB, 8001, 1, "", "");
		assertFalse(aB.get("/Cars?REQUEST=CarPathForm").contains("8001"));
	}

	/** A signed-in admin edits a car; what is saved is in the row and in the form loaded anew. */
	@Test
	public void carForm() throws Exception {
		AppServer.addUser("juhan", "juhan", "admin");
		Authenticator.setDefault(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication("juhan", "juhan".toCharArray());
			}
		});
		AppServer.Browser aB = new AppServer.Browser();
		assertTrue(aB.get("/Admin?REQUEST=MenuFrame").contains("juhan"));
		String s = aB.get("/Cars?REQUEST=CarForm&id=8003");
		assertTrue(s, s.contains("value=\"MAN TGX\"") && s.contains("ID_RETURN\" value=\"1\""));
		aB.get("/Cars?REQUEST=CarForm&id=8003&ID_RETURN=1&ID_NAME=EF813&ID_DATA=MAN+TGS&ID_UID=0&ID_IMEI=358000000008003&ID_DEBUG=1");
		Connection aCon = AppServer.connect();
		ResultSet aR = aCon.createStatement().executeQuery("select reg_nr, tehnilisedandmed from car where id=8003");
		assertTrue(aR.next());
		assertEquals("EF813", aR.getString(1));
		assertEquals("MAN TGS", aR.getString(2));
		aCon.close();
		s = new AppServer.Browser().get("/Cars?REQUEST=CarForm&id=8003");
		assertTrue(s, s.contains("value=\"EF813\"") && s.contains("value=\"MAN TGS\"") && !s.contains("ID_RETURN\" value=\"1\""));
		// another car's IMEI is refused
		s = aB.get("/Cars?REQUEST=CarForm&id=8003&ID_RETURN=1&ID_NAME=EF813&ID_IMEI=358000000008002");
		assertTrue(s, s.contains("IMEI on juba olemas"));
		s = aB.get("/Cars?REQUEST=CarForm&id=8003");
		assertTrue(s, s.contains("358000000008003") && s.contains("value=\"MAN TGS\""));
		aB.get("/Cars?REQUEST=CarForm&id=8003&ID_RETURN=11"); // panic end
		assertEquals("1", TrackerTest.value("select count(*) from car_event where car_id=8003 and car_event_type_id=13"));
		// a new car (a form with no id): a row of its own, its data in UTF-8 as typed, the open car left as it was;
		// its tracker's first fix is stored under it
		aB.getBytes("/Cars", "REQUEST=CarForm&id=0&ID_RETURN=1&ID_NAME=UUS804&ID_DATA=M%C3%B5%C3%B5dik+%C3%9Clo&ID_IMEI=358000000008004".getBytes("US-ASCII"));
		String sID = TrackerTest.once("select id from car where imei = 358000000008004 and tehnilisedandmed = 'M\u00f5\u00f5dik \u00dclo'");
		assertNotNull(sID);
		assertEquals("EF813", TrackerTest.once("select reg_nr from car where id = 8003"));
		TrackerTest.send(Integer.parseInt(attr("CONNECTPORT")), TrackerTest.rover(358000000008004L, System.currentTimeMillis(), 0));
		assertEquals(sID, TrackerTest.value("select car_id from gps_data where imei = 358000000008004"));
	}

	/** The find form finds a car by its reg nr from the inputs of its page, each found car with a link to the map. */
	@Test
	public void findForm() throws Exception {
		AppServer.Browser aB = new AppServer.Browser();
		String s = aB.get("/Cars?REQUEST=FindForm");
		assertTrue(s, s.contains("action=\"http") && s.contains("name=\"REQUEST\" value=\"FindForm\"") && s.contains("name=\"reg_nr\"") && s.contains("name=\"ID_TAIL\""));
		s = new String(aB.getBytes("/Cars", "REQUEST=FindForm&reg_nr=CD80&WHERE=&ID_TAIL=100&state=0&ID_RETURN=1".getBytes("US-ASCII")), "UTF-8");
		assertTrue(s, s.contains("<td>CD802</td>") && !s.contains("AB801") && s.contains("ID_CAR=8002"));
		s = new String(aB.getBytes("/Cars", "REQUEST=FindForm&WHERE=reg_nr+%3D+%27CD802%27&ID_TAIL=100&state=0&ID_RETURN=1".getBytes("US-ASCII")), "UTF-8");
		assertTrue(s, s.contains("value=\"8002\" checked>CD802") && s.contains("value=\"8001\">AB801"));	// the cars WHERE finds
	}

	/** The mobile odometer: the current car's last reading and the reading now, the km driven since added. */
	@Test
	public void mobileOdometer() throws Exception {
		AppServer.Browser aB = new AppServer.Browser();
		aB.get("/Cars?REQUEST=MainMobMap&CAR=AB801");
		String s = aB.get("/Cars?REQUEST=MobCarDriveForm");
		assertTrue(s, s.contains("120000") && s.contains("120005"));
	}

	/** RETURN 50..59 sorts the live lists by column 0..9; RETURN 9 closes a list with an empty answer. */
	@Test
	public void liveListOrderAndClose() throws Exception {
		AppServer.Browser aB = new AppServer.Browser();
		for (String sForm : new String[] { "CarsForm", "CarsReport" })
			for (int iCol : new int[] { 0, 4 }) {
				String[] aRows = aB.get("/Cars?REQUEST=" + sForm + "&RETURN=" + (50 + iCol)).split("<tr>");
				assertTrue(aRows.length > 3);
				for (int i = 3; i < aRows.length; i++)
					assertTrue(cell(aRows[i - 1], iCol).compareTo(cell(aRows[i], iCol)) <= 0);
			}
		assertEquals("", aB.get("/Cars?REQUEST=ControlsForm&RETURN=9"));
		assertEquals(200, aB.iStatus);
	}

	/** The own WMS draws the cars and a trail (SVG, and png through batik over the background), kml has a Placemark per car,
	 * and a history loaded onto the map is drawn as path lines. */
	@Test
	public void ownWMSDrawsCarsTrailAndHistory() throws Exception {
		long l = System.currentTimeMillis();
		TrackerTest.send(Integer.parseInt(attr("CONNECTPORT")), TrackerTest.rover(358000000008002L, l, 0.05), TrackerTest.rover(358000000008002L, l + 2000, 0.1));
		AppServer.Browser aB = new AppServer.Browser();
		aB.get("/Cars?REQUEST=MenuFrame");
		aB.get("/Cars?REQUEST=MainMap&WIDTH=800&HEIGHT=600&LAT=59.4275&LON=24.7022");
		String sMap = "/Cars?REQUEST=GetMap&WIDTH=800&HEIGHT=600&FORMAT=", s = aB.get(sMap + "image/svg");
		String sDrawn = s.substring(s.indexOf("</defs>"));
		assertTrue(s, sDrawn.contains(">CD802</text>") && sDrawn.contains("id=\"TrailLine\""));
		Matcher aM = Pattern.compile("<circle[^>]* id=\"CarPoint\"[^>]*>").matcher(sDrawn);
		assertTrue(sDrawn, aM.find());
		String sCar = aM.group();
		int iX = Integer.parseInt(sCar.replaceAll(".* cx=\"(\\d+)\".*", "$1")), iY = Integer.parseInt(sCar.replaceAll(".* cy=\"(\\d+)\".*", "$1"));
		String sBG = sDrawn.substring(sDrawn.indexOf("http://127.0.0.1:8091"), sDrawn.indexOf('"', sDrawn.indexOf("http://127.0.0.1:8091"))).replace("&amp;", "&");
		java.awt.image.BufferedImage aPng = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(aB.getBytes(sMap + "image/png", null)));
		java.awt.image.BufferedImage aEmpty = javax.imageio.ImageIO.read(new java.net.URL(sBG));
		assertNotEquals(aEmpty.getRGB(iX, iY) & 0xffffff, aPng.getRGB(iX, iY) & 0xffffff);
		s = aB.get(sMap + "kml");
		assertTrue(s, s.contains("<Placemark><name>AB801</name><Point><coordinates>24.70") && s.contains("<name>CD802</name>"));
		history(aB, 8001, 0, sDay1, sDay2); // menu 0: onto the map
		s = aB.get(sMap + "image/svg");
		sDrawn = s.substring(s.indexOf("</defs>"));
		assertTrue(sDrawn, sDrawn.contains("<line") && sDrawn.contains("id=\"Path2\"") && sDrawn.contains("id=\"StopPoint\"") && !sDrawn.contains("CarPoint"));
	}

	static String cell(String sRow, int iCol) {
		Matcher aM = Pattern.compile("<td>(.*?)</td>").matcher(sRow);
		for (int i = 0; i <= iCol; i++)
			aM.find();
		return aM.group(1);
	}
}
