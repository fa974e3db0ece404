/*
 * Behaviours of ee.or.is are checked by plain assertions: Config reading the webapp's config
 * through proxied servlet interfaces, a DOMData round trip through a temporary file, date parsing
 * and formatting, and lookups in OptionsList and OrderedVector. Key is a minimal
 * OrderedVectorElement for the OrderedVector case. The tests share no state.
 */
package ee.or.is;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The rules of ee.or.is that the jobs rest on: the config file, documents, dates and periods, lists.
 */
public class UtilTest {

	/** The shipped config file as CarsServlet reads it: attributes present and absent, databases by name. */
	@Test
	public void configReadsPresentAndAbsent() throws Exception {
		// getRealPath prefixes the requested path with the absolute src/main/webapp directory, so
		// Config reads the files under it from the test's working directory.
		final String sRoot = new File("src/main/webapp").getAbsolutePath();
		final ServletContext aContext = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ServletContext.class }, (p, m, a) -> m.getName().equals("getRealPath") ? sRoot + a[0] : null);
		// Every call except getServletContext, getInitParameter included, answers null.
		ServletConfig aConf = (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ServletConfig.class }, (p, m, a) -> m.getName().equals("getServletContext") ? aContext : null);
		// A one-element array lets the anonymous subclass set a flag that the test can read
		// afterwards.
		final boolean[] bAdded = { false };
		Config aConfig = new Config(null, aConf) {
			public void CallAddedConfig(Element aRoot, String sFile) {
				bAdded[0] = aRoot != null;
			}
		};
		// The flag is already set right after construction, so the constructor itself calls
		// CallAddedConfig with a non-null root.
		assertTrue(bAdded[0]);
		Element aCars = aConfig.getElement(aConfig.getRootNode(), "CarsServer");
		assertEquals(3301, aConfig.getElemAttrInt(aCars, "SRID"));
		assertEquals(0, aConfig.getElemAttrInt(aCars, "CAR_CALCS"));
		assertEquals("127.0.0.1", aConfig.getElemAttr(aCars, "CONNECTHOST"));
		// For an absent attribute, the int getter gives -1, the string getter null and the boolean
		// getter false; a null element gives null.
		assertEquals(-1, aConfig.getElemAttrInt(aCars, "NO_SUCH"));
		assertNull(aConfig.getElemAttr(aCars, "NO_SUCH"));
		assertNull(aConfig.getElemAttr((Element) null, "PORT"));
		assertFalse(aConfig.getElemAttrBoolean(aCars, "NO_SUCH"));
		assertEquals("127.0.0.1", aConfig.getDatabaseDescriptor().getDbhost());
		// A database name that the config lacks gives null.
		assertNull(aConfig.getDatabaseDescriptor("no_such_db"));
	}

	/** A document built, written to a file and read back. */
	@Test
	public void documentBuiltAndReadBack() throws Exception {
		DOMData aDoc = new DOMData(null, null, "CarsList");
		Node aRoot = aDoc.getRootNode();
		for (int i = 0; i < 3; i++) {
			Node aCar = aDoc.addChildNode(aRoot, "car");
			aDoc.addChildNode(aCar, "car_id", 10 + i);
			aDoc.addChildNode(aCar, "speed", 1.5 * i);
			aDoc.setElemAttr(aCar, "name", "A" + i);
		}
		aDoc.setChildNodeValue(aRoot, "count", 3);
		File aFile = File.createTempFile("doc", ".xml");
		aDoc.writeFile(aFile.getPath());

		DOMData aRead = new DOMData(aFile.getPath());
		Element aRRoot = (Element) aRead.getRootNode();
		assertEquals(3, aRead.getIntValue(aRRoot, "count"));
		int i = 0;
		// getNextElement takes the index of the wanted car, so ++i moves to the next one, and i
		// ends as the number of cars read, 3.
		for (Element aCar = aRead.getElement(aRRoot, "car"); aCar != null; aCar = aRead.getNextElement(aRRoot, "car", ++i)) {
			assertEquals(10 + i, aRead.getIntValue(aCar, "car_id"));
			assertEquals(1.5 * i, aRead.getDoubleValue(aCar, "speed"), 1e-9);
			assertEquals("A" + i, aRead.getElemAttr(aCar, "name"));
		}
		assertEquals(3, i);
		assertNull(aRead.getChildValue(aRRoot, "none"));
		// A missing child gives null, not an empty list.
		assertNull(aRead.getElements(aRRoot, "none"));
		aFile.delete();
	}

	/** The period the history forms take: a day alone runs from its 00:00 to the next 00:00, shown as 24:00. */
	@Test
	public void datesAndPeriods() {
		java.sql.Date aBeg = GlobalFunc.parseDate("17.12.2026", true);
		java.sql.Date aEnd = GlobalFunc.parseDate("17.12.2026", false);
		// true gives the day's 00:00 and false the next 00:00, so 17.12 alone spans exactly 86 400
		// 000 ms.
		assertEquals(24L * 3600 * 1000, aEnd.getTime() - aBeg.getTime());
		assertEquals("17.12.2026 00:00", GlobalFunc.DateToString(aBeg));
		// DateToString24 shows that next midnight as 24:00 of the same day rather than 00:00 of
		// the next.
		assertEquals("17.12.2026 24:00", GlobalDate.DateToString24(aEnd));
		assertEquals("17.12.2026 13:45", GlobalFunc.DateToString(GlobalFunc.parseDate("17.12.2026 13:45", true)));
		assertNull(GlobalFunc.parseDate("not a date", true));
		// 3725 s is 1 h 2 min 5 s, and the seconds are dropped, giving "1:02".
		assertEquals("1:02", GlobalFunc.getTimeHM(3725));
		// Text that is not a number gives 0.
		assertEquals(0, GlobalFunc.StringToInt("x"));
	}

	/** Lists by name and code: sorted insert, lookups, no duplicate keys unless allowed. */
	@Test
	public void listLookups() {
		OptionsList aList = new OptionsList();
		aList.insert(new OptionElementImpl("Volvo", "3"));
		aList.insert(new OptionElementImpl(" Valik", "0"));
		aList.insert(new OptionElementImpl("Audi", "7"));
		// Insertion sorts by name, and " Valik" comes first because a space sorts before "A".
		assertEquals(" Valik", aList.get(0).getName());
		assertEquals("Audi", aList.get(1).getName());
		assertEquals("Volvo", aList.getObjectByValue(3).getName());
		assertNull(aList.getObjectByValue(99));
		assertEquals("7", aList.getObjectByName("Audi").getValue());
		// The lowercase "vol" finds "Volvo", so this name match ignores case; no match gives null
		// rather than an empty list.
		assertEquals(1, aList.getObjectsByName("vol").size());
		assertNull(aList.getObjectsByName("Saab"));

		OrderedVector aVec = new OrderedVector(10);
		aVec.insert(new Key("Tartu", "79"));
		aVec.insert(new Key("Harju", "37"));
		aVec.insert(new Key("Harju", "38"));
		// The second "Harju" is rejected as a duplicate key, so the size stays 2.
		assertEquals(2, aVec.getSize());
		assertEquals("Harju", aVec.getKeys().get(0));
		assertEquals("Tartu", aVec.getByCode("79").getKey());
		assertNull(aVec.getByKey("Viru"));
	}

	static class Key implements OrderedVectorElement {
		Object aKey;
		String sCode;

		Key(Object aKey, String sCode) {
			this.aKey = aKey;
			this.sCode = sCode;
		}

		public Object getKey() {
			return aKey;
		}

		public void setKey(Object aKey) {
			this.aKey = aKey;
		}

		public String getCode() {
			return sCode;
		}
	}
}
