package ee.or.cyronor;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.text.SimpleDateFormat;

import org.junit.Test;

import ee.or.AppServer;
import ee.or.db.Database;
import ee.or.db.DbDescr;
import ee.or.is.OptionsList;

/** The rules the car forms rest on: the history period, car states from their masks, the live lists' order and close. */
public class CarRulesTest {

	@Test
	public void historyPeriod() {
		SimpleDateFormat aF = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		CarsSight aSight = new CarsSight();
		aSight.setHistory(0, "14.12.2026", "15.12.2026"); // the last day counts whole
		assertEquals("14.12.2026 00:00", aF.format(aSight.BegDate));
		assertEquals("16.12.2026 00:00", aF.format(aSight.EndDate));
		aSight.setHistory(0, "14.12.2026 10:00", ""); // no end: one day
		assertEquals("15.12.2026 10:00", aF.format(aSight.EndDate));
		aSight.setHistory(0, "14.12.2026 10:00", "14.12.2026 09:00"); // an end before the start: one day
		assertEquals("15.12.2026 10:00", aF.format(aSight.EndDate));
		aSight.setHistory(0, "", "");
		assertFalse(aSight.isHistory());
	}

	/** A path row's state is the first car_state whose mask and rid match (99: any rid). */
	@Test
	public void carStatesFromMasks() throws Exception {
		Connection aCon = CarFormsTest.connect();
		aCon.createStatement().execute("delete from car_state where id between 8001 and 8003;"
			+ "insert into car_state (id, name, mask, mask_value, rid) values (8001, 'Paanika', 8, 8, 99), (8002, 'Sõit', 0, 0, 1), (8003, 'Viga', 0, 0, -1)");
		aCon.close();
		CarState aCS = new CarState();
		OptionsList aStates = aCS.createDataObjects(new Database(new DbDescr(CarFormsTest.attr("URL"), CarFormsTest.attr("User"), CarFormsTest.attr("Password"))));
		CarState aPanic = (CarState) aStates.getObjectByValue(8001), aDrive = (CarState) aStates.getObjectByValue(8002);
		assertTrue(aPanic.isCarState(1, 9) && aPanic.isCarState(-1, 8));
		assertFalse(aPanic.isCarState(1, 1));
		assertTrue(aDrive.isCarState(1, 0));
		assertFalse(aDrive.isCarState(0, 0));
		assertTrue(((CarState) aStates.getObjectByValue(8003)).isCarState(-1, 0));
	}

	/** RETURN 50..59 gives the live lists' sort order 0..9; 9 closes the list. */
	@Test
	public void liveListOrderAndClose() throws Exception {
		AppServer.Browser aB = new AppServer.Browser();
		for (String sForm : new String[] { "CarsForm", "CarsReport", "ControlsForm" }) {
			String s = aB.get("/Cars?REQUEST=" + sForm + "&RETURN=53");
			assertTrue(s, s.contains("<dt>order</dt>") && s.contains("<dd>3</dd>"));
			assertFalse(aB.get("/Cars?REQUEST=" + sForm + "&RETURN=9").contains("<dt>order</dt>"));
		}
		String s = aB.get("/Cars?REQUEST=CarsFormList");
		assertEquals(s, 200, aB.iStatus);
	}
}
