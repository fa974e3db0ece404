/*
 * Exercises the admin register forms directly against the application's database, without going
 * through any page. The test first clears rows 10001..10099, so every run starts from the same
 * state. It then creates a county, a commune under it, a village under that and a street in the
 * village, reading each back through FormXML, and finally deletes them from the bottom up.
 * request() fakes the form parameters, xml() turns a form document into text for matching, and
 * count() reads a row count.
 */
package ee.or.quavato;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import ee.or.AppServer;
import ee.or.db.Database;
import ee.or.db.DbAccess;
import ee.or.is.DOMData;
import ee.or.selnevio.GISSight;

/**
 * The county, commune, village and street registers (rows admin 10001..10003, a street under 10003).
 * Nothing in the program calls their forms, so they are driven the way their code is written to be
 * called: a sight with the app's database and a request.
 */
public class RegistersTest {

	/**
	 * The arguments alternate name and value. The proxy answers getParameter from the map and
	 * every other method with null, so a parameter that was not given reads as null.
	 */
	static HttpServletRequest request(String... aPars) {
		Map<String, String> aMap = new HashMap<String, String>();
		for (int i = 0; i < aPars.length; i += 2)
			aMap.put(aPars[i], aPars[i + 1]);
		return (HttpServletRequest) Proxy.newProxyInstance(RegistersTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			(aProxy, aMethod, aArgs) -> aMethod.getName().equals("getParameter") ? aMap.get(aArgs[0]) : null);
	}

	/**
	 * The document is written to a temporary file and read back as UTF-8 text; the file is deleted
	 * before the text is returned.
	 */
	static String xml(DOMData aDoc) throws Exception {
		File aF = File.createTempFile("h10b", ".xml");
		aDoc.writeFile(aF.getPath());
		String s = new String(Files.readAllBytes(aF.toPath()), "UTF-8");
		aF.delete();
		return s;
	}

	/**
	 * sQuery is the part after from, for example "admin where id=10002"; the count is aliased n so
	 * that getInt can read it by name.
	 */
	static int count(DbAccess aDb, String sQuery) throws Exception {
		aDb.select("select count(*) as n from " + sQuery);
		return aDb.getInt("n");
	}

	/** List, save and delete a county, a commune, a village and a street through their forms; a unit in use is kept. */
	@Test
	public void registers() throws Exception {
		new AppServer.Browser().get("/Cars?REQUEST=MenuFrame");	// the servlet's start sets the web root
		Database Db = new Database(AppServer.getDbDescr());
		DbAccess aDb = new DbAccess(Db);
		// Rows are cleared children first (streets, then admin links, then units), so leftovers
		// from an earlier run do not clash with the fixed ids used below.
		aDb.delete("street", "evhk_id between 10001 and 10099");
		aDb.delete("admin_str", "p_id between 10001 and 10099");
		aDb.delete("admin", "id between 10001 and 10099");
		GISSight aSight = new GISSight();
		// The sight needs only the database here; it also collects the form's comment, which is
		// checked later.
		aSight.Db = Db;
		// Positions 3, 7 and 9 hold the name, code and type values; they are changed below for
		// each level while the rest is reused.
		String[] aUnit = { "ID_RETURN", "1", "ID_NAME", "Testimaa", "ID_LONG_NAME", "Testimaa maakond", "ID_VALUE", "10001", "ID_TYPE", "4" };

		AdminCounties aCounties = new AdminCounties(Db);
		// Saving returns 10001, the code given in ID_VALUE.
		assertEquals(10001, aCounties.ctrlForm(request(aUnit), aSight, 0, true));
		assertEquals(0, aCounties.ctrlForm(request(aUnit), aSight, 0, true));	// the code again
		// ID_RETURN -1 only shows the form, and the error from the rejected second save appears in
		// it.
		String s = xml(aCounties.FormXML(request("ID_RETURN", "-1"), aSight, 10001, true));
		assertTrue(s, s.contains("<option selected=\"true\" value=\"10001\">Testimaa</option>") && s.contains("<error>EHAK kood on juba kasutusel!</error>"));

		AdminCommunes aCommunes = new AdminCommunes(Db, aCounties);
		aUnit[3] = "Testi vald"; aUnit[7] = "10002";
		assertEquals(10002, aCommunes.ctrlForm(request(aUnit), aSight, 10001, 0, true));
		assertEquals(1, count(aDb, "admin where id=10002 and type=4"));	// a new unit keeps its chosen type
		// The commune is saved again with a new name and type 4; the form then shows that type
		// selected.
		aCommunes.ctrlForm(request("ID_RETURN", "1", "ID_NAME", "Testi", "ID_VALUE", "10002", "ID_TYPE", "4"), aSight, 10001, 10002, true);
		s = xml(aCommunes.FormXML(request("ID_RETURN", "-1"), aSight, 10001, 10002, true));
		assertTrue(s, s.contains("<type_name>linn</type_name>") && s.contains("<option selected=\"true\" value=\"4\">linn</option>"));
		assertEquals("Testimaa", aCommunes.getCountyName(10002));
		assertEquals(2, aCommunes.getTownsOptionsList(10001).size());

		AdminVillages aVillages = new AdminVillages(Db, aCounties, aCommunes);
		aUnit[3] = "Testiküla"; aUnit[7] = "10003"; aUnit[9] = "6";
		assertEquals(10003, aVillages.ctrlForm(request(aUnit), aSight, 10001, 10002, 0, true));
		s = xml(aVillages.FormXML(request("ID_RETURN", "-1"), aSight, 10001, 10002, 10003, true));
		assertTrue(s, s.contains("<type_name>linnaosa</type_name>") && s.contains("value=\"10003\">Testiküla</option>"));
		assertEquals("Testiküla", aVillages.getVillages("testik").get(0).getName());

		// House numbers run from 1 to 21 with step 2, and the listed name then shows the range 1 -
		// 21 with its remark.
		int iStreet = Street.ctrlForm(request("ID_RETURN", "1", "ID_NAME", "Testi tn", "ID_NR_S", "1", "ID_NR_E", "21", "ID_NR_T", "2",
			"ID_COMMENT", "paaritud"), aSight, 10003, 0, true);
		assertTrue(iStreet > 0);
		assertEquals("Testi tn 1 - 21 (paaritu)", Street.getStreets(Db, 10003, 0, false).get(1).getName());
		assertFalse(Street.getStreets(Db, null, 0).isEmpty());	// no admin and no name: every street
		assertEquals("Testi tn", Street.getStreetName(Db, iStreet));
		s = xml(Street.FormXML(request("ID_RETURN", "-1"), aSight, 10003, iStreet, true));
		assertTrue(s, s.contains("<nr_e>21</nr_e>") && s.contains("<comment>paaritud</comment>"));
		// The link row is inserted by hand so getAdminCode has a row to read; "returning" gives
		// select a result set to consume.
		aDb.select("insert into admin_str (tan_id, p_id) values (" + iStreet + ", 10003) returning p_id");
		assertEquals(10003, Street.getAdminCode(Db, iStreet));

		// the commune still holds a village: not deleted; then all deleted from the bottom up
		assertEquals(10002, aCommunes.ctrlForm(request("ID_RETURN", "2"), aSight, 10001, 10002, true));
		assertEquals("Valda ei saa kustutada kui see on kasutusel!", aSight.getComment());
		// After the street is removed, each level from the village up returns 0 once it is
		// deleted.
		assertEquals(0, Street.ctrlForm(request("ID_RETURN", "2"), aSight, 10003, iStreet, true));
		assertEquals(0, aVillages.ctrlForm(request("ID_RETURN", "2"), aSight, 10001, 10002, 10003, true));
		assertEquals(0, aCommunes.ctrlForm(request("ID_RETURN", "2"), aSight, 10001, 10002, true));
		assertEquals(0, aCounties.ctrlForm(request("ID_RETURN", "2"), aSight, 10001, true));
		assertEquals(0, count(aDb, "admin where id between 10001 and 10099") + count(aDb, "street where evhk_id=10003"));
		assertNull(aCounties.getOptionsList(true).getObjectByValue(10001));
		// The link row inserted by hand is removed at the end.
		aDb.delete("admin_str", "p_id=10003");
		aDb.close();
		Db.close();
	}
}
