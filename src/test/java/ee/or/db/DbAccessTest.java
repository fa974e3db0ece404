package ee.or.db;

import static org.junit.Assert.*;

import java.awt.geom.Point2D;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ee.or.AppServer;
import ee.or.sollavan.Geom;

/**
 * The database rules the jobs rest on, against the PostgreSQL/PostGIS database of the config file.
 */
public class DbAccessTest {
	static Database Db;

	@BeforeClass
	public static void open() throws Exception {
		Db = new Database(AppServer.getDbDescr());
		DbAccess aDb = new DbAccess(Db);
		aDb.delete("admin", "id between 4001 and 4099");
		aDb.delete("car_path", "car_id between 4001 and 4099");
		aDb.close();
	}

	@AfterClass
	public static void close() {
		Db.close();
	}

	/** A true select stands on the first row; both loop forms read every row once. */
	@Test
	public void selectCursorAndKeys() throws Exception {
		DbAccess aDb = new DbAccess(Db);
		aDb.setTable("admin", "id");
		for (int i = 3; i > 0; i--) {
			aDb.addNew();
			aDb.setInt("id", 4000 + i);
			aDb.setString("name", "Vald " + i);
			aDb.setInt("type", 1);
			aDb.setInt("p_id", 4000);
			aDb.update();
		}
		StringBuilder aNames = new StringBuilder();
		if (aDb.select("admin", "p_id=4000", "name"))
			do
				aNames.append(aDb.getString("name")).append(';');
			while (aDb.next());
		assertEquals("Vald 1;Vald 2;Vald 3;", aNames.toString());
		int n = 0;
		aDb.select("select * from admin where p_id=4000");
		while (aDb.next())
			n++;
		assertEquals(3, n);
		assertFalse(aDb.select("admin", "p_id=-4000", null));
		assertTrue(aDb.isEOF());

		// edit(old) then a new key renumbers the row; delete by key
		aDb.setTable("admin", "id");
		aDb.edit(4003);
		aDb.setInt("id", 4013);
		aDb.update();
		assertTrue(aDb.select("id", 4013));
		assertEquals("Vald 3", aDb.getString("name"));
		assertEquals(0, aDb.getInt("p2_id"));
		assertEquals(0, aDb.getInt("no_such_column"));
		aDb.delete(4013);
		assertFalse(aDb.select("id", 4013));
		aDb.close();
	}

	/** A path row: generated key, time of day kept, line geometry read back; find over an unordered set. */
	@Test
	public void pathRowWithGeometry() throws Exception {
		DbAccess aDb = new DbAccess(Db);
		aDb.setTable("car_path", "id");
		long lTime = 1765970000000L; // with seconds
		int[] aIDs = new int[2];
		for (int i = 0; i < 2; i++) {
			aDb.addNew();
			aDb.setInt("car_id", 4001 + i);
			aDb.setInt("rid", 1);
			aDb.setTime("stime", new java.util.Date(lTime));
			aDb.setGeometry("gpath", new double[] { 540000, 6580000, 540300, 6580400 }, 2);
			aDb.update();
			aIDs[i] = aDb.getID();
			assertTrue(aIDs[i] > 0);
		}
		assertTrue(aDb.select("select id, stime, st_length(gpath) as len, astext(gpath) as t_path from car_path where id=" + aIDs[0]));
		assertEquals(lTime, aDb.getDateTime("stime").getTime());
		assertEquals(500.0, aDb.getDouble("len"), 1e-6);
		Geom aGeom = aDb.getGeom("t_path");
		assertEquals(540150.0, aGeom.getCenter().getX(), 1e-6);

		aDb.select("select car_id, max(id) m_id from car_path where car_id between 4001 and 4002 group by car_id");
		assertTrue(aDb.find("car_id", 4002));
		assertEquals(aIDs[1], aDb.getInt("m_id"));
		assertTrue(aDb.find("car_id", 4001));
		assertEquals(aIDs[0], aDb.getInt("m_id"));
		assertFalse(aDb.find("car_id", 4003));
		aDb.close();
	}

	/** Coordinates between L-EST97 and WGS84 through PostGIS, both ways. */
	@Test
	public void transformBothWays() throws Exception {
		Point2D aLL = Db.callGeometry(new Point2D.Double(542000, 6589000), "3301", "4326");
		assertEquals(24.74, aLL.getX(), 0.01);
		assertEquals(59.43, aLL.getY(), 0.01);
		DbAccess aDb = new DbAccess(Db);
		Point2D aXY = aDb.callGeometry(aLL, 4326, 3301);
		assertEquals(542000, aXY.getX(), 0.01);
		assertEquals(6589000, aXY.getY(), 0.01);
		aDb.close();
	}
}
