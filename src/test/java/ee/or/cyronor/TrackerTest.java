package ee.or.cyronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import ee.or.AppServer;
import ee.or.is.DOMData;

/**
 * The trackers' jobs from the program's start: real sockets to the ports of config.xml, rows read back
 * with JDBC. Cars 6001..
 */
public class TrackerTest {
	static int iRover, iFM4, iEnfora, iMKA;

	@BeforeClass
	public static void start() throws Exception {
		sql("delete from car where id between 6001 and 6020");
		sql("insert into car(id,reg_nr,uid,imei) values (6001,'R6001',0,355000000006001),(6002,'E6002',6002,0),"
				+ "(6003,'F6003',0,355000000006003),(6004,'M6004',0,6004),(6005,'G6005',0,355000000006005),"
				+ "(6006,'S6006',0,355000000006006),(6008,'K6008',0,6008),(6007,'T6007',0,355000000006007),(6011,'D6011',0,355000000006011),"
				+ "(6012,'J6012',0,355000000006012),(6013,'U6013',0,355000000006013)");
		DOMData aConf = new DOMData(new File("src/main/webapp/WEB-INF/config.xml").getAbsolutePath());
		iRover = aConf.getElemAttrInt("CarsServer", "CONNECTPORT");
		for (Element E : aConf.getElements(aConf.getRootNode(), "TCPServer")) {
			int iPort = aConf.getElemAttrInt(E, "Port");
			if (aConf.getElemAttrBoolean(E, "FM4")) iFM4 = iPort;
			else if (aConf.getElemAttrBoolean(E, "Enfora")) iEnfora = iPort;
			else if (aConf.getElemAttrBoolean(E, "MKA")) iMKA = iPort;
		}
		AppServer.start();
	}

	// ---- helpers, also used by CarRulesTest

	static void sql(String sSQL) throws Exception {
		try (Connection C = AppServer.connect()) { C.createStatement().execute(sSQL); }
	}

	/** The first column of the first row (null if none, or 0), after waiting up to 15 s for another answer. */
	static String value(String sSQL) throws Exception {
		for (int i = 0; i < 75; i++) {
			try (Connection C = AppServer.connect(); ResultSet R = C.createStatement().executeQuery(sSQL)) {
				if (R.next() && R.getString(1) != null && !R.getString(1).equals("0")) return R.getString(1);
			}
			Thread.sleep(200);
		}
		return null;
	}

	/** Asked once: the first column of the first row, null if none or 0. */
	static String once(String sSQL) throws Exception {
		try (Connection C = AppServer.connect(); ResultSet R = C.createStatement().executeQuery(sSQL)) {
			return R.next() && R.getString(1) != null && !R.getString(1).equals("0") ? R.getString(1) : null;
		}
	}

	static String time(long lTime, String sFormat) {
		SimpleDateFormat F = new SimpleDateFormat(sFormat);
		F.setTimeZone(TimeZone.getTimeZone("GMT"));
		return F.format(new Date(lTime));
	}

	/** A Rover V8 line at lTime (ms), latitude 59°25.5696' + dMin minutes. */
	static String rover(long lIMEI, long lTime, double dMin) {
		return String.format(java.util.Locale.US, "%d,05*827,000,L001,A,%.4f,N,02442.1319,E,030.0,000.0,00.0,%s,8.01,DE,0,96",
				lIMEI, 5925.5696 + dMin, time(lTime, "HH:mm:ss dd-MM-yy"));
	}

	/** Sends the lines 2 s apart (a fix far from a stop within 1 s is taken for a jump). */
	static void send(int iPort, String... aLines) throws Exception {
		try (Socket S = new Socket("127.0.0.1", iPort)) {
			for (String s : aLines) {
				S.getOutputStream().write((s + "\r\n").getBytes("US-ASCII"));
				Thread.sleep(2000);
			}
		}
	}

	/** A drive: gps_data rows, a driving car_path row with length and geometry, the stop -> drive event. */
	static void assertDrive(int iCarID, int nFixes) throws Exception {
		// the first fix of a car the server has not loaded yet has no car_id
		assertTrue(value("select count(*) from gps_data where car_id=" + iCarID + " having count(*)>=" + (nFixes - 1)) != null);
		assertTrue(Integer.parseInt(value("select length from car_path where rid>0 and car_id=" + iCarID)) > 100);
		assertTrue(Integer.parseInt(value("select st_npoints(gpath) from car_path where rid>0 and car_id=" + iCarID)) >= 3);
		assertEquals("1", value("select car_event_type_id from car_event where car_event_type_id=1 and car_id=" + iCarID));
	}

	// ---- one test per job

	@Test
	public void roverLines() throws Exception {
		long l = System.currentTimeMillis();
		send(iRover, rover(355000000006001L, l, 0), rover(355000000006001L, l + 2000, 0.05), rover(355000000006001L, l + 4000, 0.1),
				rover(355000000006001L, l + 6000, 0.15));
		assertDrive(6001, 4);
	}

	/** #IMEI then #GPRMC lines on the Rover port: the fix keeps its own (NMEA) time. */
	@Test
	public void gprmcLines() throws Exception {
		long l = System.currentTimeMillis() / 1000 * 1000 - 2000;
		String[] aLines = new String[4];
		aLines[0] = "#IMEI,355000000006005";
		for (int i = 1; i < 4; i++)
			aLines[i] = String.format(java.util.Locale.US, "#GPRMC,%s.00,A,%.4f,N,02442.1319,E,030.0,000.0,%s",
					time(l + i * 2000, "HHmmss"), 5925.5696 + i * 0.05, time(l + i * 2000, "ddMMyy"));
		send(iRover, aLines);
		assertEquals("3", value("select count(*) from gps_data where imei=355000000006005 having count(*)=3"));
		assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(l + 6000)), value("select to_char(max(rtime),'HH24:MI:SS') from gps_data where imei=355000000006005"));
		assertTrue(value("select count(*) from car_path where rid>0 and car_id=6005") != null);
	}

	@Test
	public void enforaFrames() throws Exception {
		long l = System.currentTimeMillis();
		try (Socket S = new Socket("127.0.0.1", iEnfora)) {
			for (int i = 0; i < 4; i++) {
				byte[] aData = String.format(java.util.Locale.US, "6002 $GPRMC,%s.00,A,%.4f,N,02442.1319,E,030.0,000.0,%s,,,A*00\r\n",
						time(l + i * 2000, "HHmmss"), 5925.5696 + i * 0.05, time(l + i * 2000, "ddMMyy")).getBytes("US-ASCII");
				ByteBuffer B = ByteBuffer.allocate(8 + aData.length);
				B.putShort((short) (8 + aData.length)).putShort((short) 4).put((byte) 1).put((byte) 2).putShort((short) 0).put(aData);
				S.getOutputStream().write(B.array());
				Thread.sleep(2000);
			}
		}
		assertDrive(6002, 4);
	}

	/** Teltonika Codec 8: IMEI answered 01, one AVL frame of 4 records answered 4, stored oldest first. */
	@Test
	public void fm4Frames() throws Exception {
		long l = System.currentTimeMillis() - 6000;
		try (Socket S = new Socket("127.0.0.1", iFM4)) {
			S.setSoTimeout(10000);
			DataInputStream In = new DataInputStream(S.getInputStream());
			OutputStream Out = S.getOutputStream();
			Out.write(new byte[] { 0, 15 });
			Out.write("355000000006003".getBytes("US-ASCII"));
			assertEquals(1, In.readUnsignedByte());
			ByteBuffer D = ByteBuffer.allocate(2 + 4 * 37 + 1).put((byte) 8).put((byte) 4);
			for (int i = 0; i < 4; i++)	// time, priority, lon, lat (1e-7 deg), alt, angle, sats, speed (km/h), IO: ev N N1 (1=1,4=0) N2 (66=12.5 V) N4 N8
				D.putLong(l + i * 2000).put((byte) 0).putInt(247021980).putInt(594261600 + i * 8000).putShort((short) 30).putShort((short) 0)
						.put((byte) 8).putShort((short) 60).put(new byte[] { 0, 3, 2, 1, 1, 4, 0, 1, 66, 0x30, (byte) 0xD4, 0, 0 });
			D.put((byte) 4);
			Out.write(ByteBuffer.allocate(8).putInt(0).putInt(D.capacity()).array());
			Out.write(D.array());
			Out.write(new byte[4]); // CRC
			assertEquals(4, In.readInt());
		}
		assertDrive(6003, 4);
		assertEquals("8", value("select state from gps_data where car_id=6003"));	// IO 1 on
	}

	/** MKTP: IDENT answered op 3 "OK", each transaction answered op 7 "OK"; its 30-byte position record stored. */
	@Test
	public void mkaRecords() throws Exception {
		try (Socket S = new Socket("127.0.0.1", iMKA)) {
			S.setSoTimeout(10000);
			DataInputStream In = new DataInputStream(S.getInputStream());
			mkaSend(S, 1, 2, "6004,MKA,1\0".getBytes("US-ASCII"));
			assertEquals("3 OK", mkaAnswer(In));
			for (int i = 0; i < 4; i++) {
				mkaSend(S, 2 + i, 6, mkaPos(mkaRecord(i, 1, System.currentTimeMillis(), 0)));
				assertEquals("7 OK", mkaAnswer(In));
				Thread.sleep(2000);
			}
		}
		assertDrive(6004, 4);
		assertTrue(value("select st_astext(xy) from gps_data where car_id=6004").startsWith("POINT(5398"));
		assertNull(once("select count(*) from gps_data where imei=6004 and extract(milliseconds from rtime) % 1000 <> 0"));	// the fix's own whole second
	}

	/** Events 16..18 carry 4 odometer bytes (m, 10 km): the distance is stored and the next record read in place, also at the end. */
	@Test
	public void mkaOdometer() throws Exception {
		sql("delete from gps_data where imei=6008");
		long l = System.currentTimeMillis();
		try (Socket S = new Socket("127.0.0.1", iMKA)) {
			S.setSoTimeout(10000);
			DataInputStream In = new DataInputStream(S.getInputStream());
			mkaSend(S, 1, 2, "6008,MKA,1\0".getBytes("US-ASCII"));
			assertEquals("3 OK", mkaAnswer(In));
			mkaSend(S, 2, 6, mkaPos(mkaRecord(0, 16, l, 4), new byte[] { (byte) 0xD2, 4, 5, 0 }, mkaRecord(1, 1, l + 2000, 0)));
			assertEquals("7 OK", mkaAnswer(In));
			mkaSend(S, 3, 6, mkaPos(mkaRecord(2, 17, l + 4000, 4), new byte[] { (byte) 0xD8, 4, 5, 0 }));	// the last 4 bytes
			assertEquals("7 OK", mkaAnswer(In));
		}
		assertEquals("51234,0,51240", value("select string_agg(coalesce(distance,0)::text, ',' order by rtime) from gps_data where imei=6008 having count(*)=3"));
	}

	/** A longitude west of Greenwich (negative deg*1e6 + min*1e4) keeps its minutes on the west side. */
	@Test
	public void mkaWest() throws Exception {
		sql("delete from gps_data where imei=6097");
		try (Socket S = new Socket("127.0.0.1", iMKA)) {
			S.setSoTimeout(10000);
			DataInputStream In = new DataInputStream(S.getInputStream());
			mkaSend(S, 1, 2, "6097,MKA,1\0".getBytes("US-ASCII"));
			assertEquals("3 OK", mkaAnswer(In));
			byte[] aRecord = mkaRecord(0, 1, System.currentTimeMillis(), 0);
			ByteBuffer.wrap(aRecord).order(ByteOrder.LITTLE_ENDIAN).putInt(13, -24421319);	// 24°42.1319' W
			mkaSend(S, 2, 6, mkaPos(aRecord));
			assertEquals("7 OK", mkaAnswer(In));
		}
		assertEquals("-24.7022", value("select round(st_x(ll)::numeric, 4) from gps_data where imei=6097"));
	}

	/** An FM4 frame whose second record is cut short: the first record is stored and only it is acknowledged. */
	@Test
	public void fm4CutRecord() throws Exception {
		sql("delete from gps_data where imei=355000000006098");
		try (Socket S = new Socket("127.0.0.1", iFM4)) {
			S.setSoTimeout(10000);
			DataInputStream In = new DataInputStream(S.getInputStream());
			OutputStream Out = S.getOutputStream();
			Out.write(new byte[] { 0, 15 });
			Out.write("355000000006098".getBytes("US-ASCII"));
			assertEquals(1, In.readUnsignedByte());
			ByteBuffer D = ByteBuffer.allocate(2 + 37 + 10).put((byte) 8).put((byte) 2);	// 2 records, the second only 10 bytes
			D.putLong(System.currentTimeMillis() - 2000).put((byte) 0).putInt(247021980).putInt(594261600).putShort((short) 30).putShort((short) 0)
					.put((byte) 8).putShort((short) 60).put(new byte[] { 0, 3, 2, 1, 1, 4, 0, 1, 66, 0x30, (byte) 0xD4, 0, 0 });
			D.putLong(System.currentTimeMillis()).put((byte) 0).put(new byte[1]);
			Out.write(ByteBuffer.allocate(8).putInt(0).putInt(D.capacity()).array());
			Out.write(D.array());
			Out.write(new byte[4]); // CRC
			assertEquals(1, In.readInt());
		}
		assertEquals("1", value("select count(*) from gps_data where imei=355000000006098"));
	}

	/** MKTP position record i: event iCode at lTime, fix A, 30 bytes; iSize data bytes follow it. */
	static byte[] mkaRecord(int i, int iCode, long lTime, int iSize) {
		java.util.Calendar C = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		C.setTimeInMillis(lTime);
		int iSec = C.get(java.util.Calendar.HOUR_OF_DAY) * 3600 + C.get(java.util.Calendar.MINUTE) * 60 + C.get(java.util.Calendar.SECOND);
		int iDate = (C.get(java.util.Calendar.YEAR) - 2000) * 372 + C.get(java.util.Calendar.MONTH) * 31 + C.get(java.util.Calendar.DATE) - 1;
		return ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN).putShort((short) i).put((byte) iCode).putShort((short) iSec).put((byte) (iSec >> 16))
				.putShort((short) iDate).put((byte) 1).putInt(59255696 + i * 500).putInt(24421319)	// A; deg*1e6 + min*1e4
				.putShort((short) 300).put((byte) 1).put((byte) 0).put((byte) 90).put((byte) 82).put((byte) 0)
				.putShort((short) 0).putShort((short) 0).putShort((short) iSize).array();
	}

	/** The data of a transaction: "POS01\n" and the records. */
	static byte[] mkaPos(byte[]... aParts) throws Exception {
		java.io.ByteArrayOutputStream B = new java.io.ByteArrayOutputStream();
		B.write("POS01\n".getBytes("US-ASCII"));
		for (byte[] a : aParts)
			B.write(a);
		return B.toByteArray();
	}

	static void mkaSend(Socket S, int iTrans, int iOp, byte[] aData) throws Exception {
		int iSum = iTrans % 256 + iTrans / 256 + iOp + aData.length % 256 + aData.length / 256;
		for (byte b : aData) iSum += b & 0xFF;
		ByteBuffer B = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
		B.putShort((short) iTrans).put((byte) iOp).putShort((short) aData.length).put((byte) (256 - iSum % 256));
		S.getOutputStream().write(B.array());
		S.getOutputStream().write(aData);
	}

	static String mkaAnswer(DataInputStream In) throws Exception {
		byte[] aHead = new byte[6];
		In.readFully(aHead);
		byte[] aData = new byte[(aHead[3] & 0xFF) + (aHead[4] & 0xFF) * 256];
		In.readFully(aData);
		return aHead[2] + " " + new String(aData, 0, aData.length - 1, "US-ASCII");
	}

	/** The packet document of Car.sendXML, posted as a second instance's PacketSend does, moves the car. */
	@Test
	public void sendPacket() throws Exception {
		send(iRover, rover(355000000006006L, System.currentTimeMillis(), 0)); // the car is now in memory
		String sXML = "<data><car_id>6006</car_id><time>" + System.currentTimeMillis() + "</time><speed>8.3</speed><course>10.0</course>"
				+ "<coord_ll>24:42:07.914 59:26:00.000</coord_ll><power>14.3</power><rid>1</rid><state>0</state><car_state>0</car_state>"
				+ "<coord>539857 6588400</coord></data>";
		HttpURLConnection C = (HttpURLConnection) new URL("http://127.0.0.1:" + AppServer.iPort + "/Cars?REQUEST=sendPacket").openConnection();
		C.setDoOutput(true);
		C.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		C.getOutputStream().write(sXML.getBytes("UTF-8"));
		assertEquals(200, C.getResponseCode());
		DOMData aAnswer = new DOMData(C.getInputStream());
		assertEquals("6006", aAnswer.getValue(aAnswer.getRootNode(), "car_id"));	// the packet back
		String sList = new AppServer.Browser().get("/Cars?REQUEST=CarsFormList");
		int i = sList.indexOf("S6006");
		assertTrue(sList, i > 0);
		String sCar = sList.substring(sList.lastIndexOf("car:", i), i);
		assertTrue(sCar, sCar.contains("rid: 1<") && sCar.contains("59:26:00.0"));
	}

	/** A driving car that goes silent gets its row closed and a timeout row (-1) with event 3 after CAR_TIMEOUT. */
	@Test
	public void carTimeout() throws Exception {
		long l = System.currentTimeMillis();
		send(iRover, rover(355000000006007L, l, 0), rover(355000000006007L, l + 2000, 0.05), rover(355000000006007L, l + 4000, 0.1));
		assertEquals("-1", value("select rid from car_path where rid=-1 and car_id=6007"));
		assertEquals("3", value("select car_event_type_id from car_event where car_event_type_id=3 and car_id=6007"));
		assertTrue(Integer.parseInt(value("select ltime from car_path where rid>0 and car_id=6007")) >= 2);
	}
}
