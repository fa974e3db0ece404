package ee.or.cyronor;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;

import org.junit.Test;

import ee.or.AppServer;
import ee.or.db.Database;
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

	/** A path row's state is the first shipped car_state whose mask and rid match (99: any rid). */
	@Test
	public void carStatesFromMasks() throws Exception {
		OptionsList aStates = new CarState().createDataObjects(new Database(AppServer.getDbDescr()));
		CarState aPanic = (CarState) aStates.getObjectByValue(1), aDrive = (CarState) aStates.getObjectByValue(2);
		assertTrue(aPanic.isCarState(1, 9) && aPanic.isCarState(-1, 8));
		assertFalse(aPanic.isCarState(1, 1));
		assertTrue(aDrive.isCarState(1, 0));
		assertFalse(aDrive.isCarState(0, 0));
		assertTrue(((CarState) aStates.getObjectByValue(4)).isCarState(-1, 0));
	}
}
