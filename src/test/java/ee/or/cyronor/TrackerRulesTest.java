package ee.or.cyronor;

import static ee.or.cyronor.TrackerTest.iRover;
import static ee.or.cyronor.TrackerTest.once;
import static ee.or.cyronor.TrackerTest.rover;
import static ee.or.cyronor.TrackerTest.send;
import static ee.or.cyronor.TrackerTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the tracking paths rest on (Car.PacketToPath, TCPSSocket.doPacket), through the Rover port.
 */
public class TrackerRulesTest {

	@BeforeClass
	public static void start() throws Exception {
		TrackerTest.start();
	}

	static String local(long lTime) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lTime));
	}

	/** Lines sent at once: fixes 4 s apart in their own time. */
	static void sendNow(String... aLines) throws Exception {
		try (Socket S = new Socket("127.0.0.1", iRover)) {
			for (String s : aLines)
				S.getOutputStream().write((s + "\r\n").getBytes("US-ASCII"));
			Thread.sleep(3000);
		}
	}

	/** Drive, then the same place for more than STOP_TIME (300 s): a drive row, then a stop row with event 2 (drive -> stop). */
	@Test
	public void driveThenStop() throws Exception {
		long l = System.currentTimeMillis();
		String[] aLines = new String[85];
		for (int i = 0; i < aLines.length; i++)
			aLines[i] = rover(355000000006011L, l + i * 4000, Math.min(i, 4) * 0.05);
		sendNow(aLines);
		String sDrive = value("select id from car_path where rid>0 and car_id=6011");
		String sStop = value("select min(id) from car_path where rid=0 and car_id=6011 and id>" + sDrive);
		assertTrue(sStop != null);
		assertEquals("2", value("select car_event_type_id from car_event where car_event_type_id=2 and car_path_id=" + sStop));
		assertTrue(Integer.parseInt(value("select length from car_path where id=" + sDrive)) > 300);
	}

	/** A fix 12 min ahead is kept in gps_data but not in the path; one 20 min ahead gets the arrival time; a 10 km jump in 2 s is dropped. */
	@Test
	public void rejectedFixes() throws Exception {
		long l = System.currentTimeMillis();
		send(iRover, rover(355000000006012L, l, 0), rover(355000000006012L, l + 12 * 60000, 0.05), rover(355000000006012L, l + 20 * 60000, 0.05),
				rover(355000000006012L, l + 6000, 5.5), rover(355000000006012L, l + 8000, 0.1), rover(355000000006012L, l + 10000, 0.15));
		assertEquals("1", value("select count(*) from gps_data where imei=355000000006012 and rtime>'" + local(l + 11 * 60000) + "'"));
		assertNull(once("select count(*) from car_path where car_id=6012 and stime>'" + local(l + 5 * 60000) + "'"));
		// the jump (5.5' north, ~10 km) is not in the drive's geometry, the fixes after it are
		assertTrue(Double.parseDouble(value("select st_ymax(gpath) from car_path where rid>0 and car_id=6012")) < 6588200);
		assertTrue(Double.parseDouble(value("select st_ymax(gpath) from car_path where rid>0 and car_id=6012")) > 6588000);
	}

	/** A fix of an IMEI no car has is archived without a car and makes no path. */
	@Test
	public void unknownImei() throws Exception {
		send(iRover, rover(355000000006099L, System.currentTimeMillis(), 0), rover(355000000006099L, System.currentTimeMillis() + 2000, 0.05));
		assertEquals("2", value("select count(*) from gps_data where imei=355000000006099 and car_id is null"));
		assertNull(once("select count(*) from car where imei=355000000006099"));
		assertNull(once("select count(*) from car_path where car_id is null or car_id=0"));
	}
}
