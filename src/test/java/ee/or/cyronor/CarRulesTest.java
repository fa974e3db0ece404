package ee.or.cyronor;

import static org.junit.Assert.*;

import java.awt.geom.Point2D;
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

	static Packet packet(long lTime) {
		Packet aP = new Packet();
		aP.setTime(lTime);
		aP.setCoord(new Point2D.Double(540000 + lTime, 6580000));
		return aP;
	}

	/** After the ring buffer wraps, the live list still holds max packets, newest first. */
	@Test
	public void livePacketsAfterWrap() {
		int iOldMax = CarsServlet.PACKET_MAX;
		CarsServlet.PACKET_MAX = 3;
		try {
			Car aCar = new Car(0, 0);
			aCar.setTest(true);
			for (long l = 1; l <= 5; l++)
				aCar.addPacket(packet(l));
			java.util.List<DrawPacket> aList = aCar.getPackets(3);
			assertEquals(3, aList.size());
			assertEquals(5, aList.get(0).getTime());
			assertEquals(3, aList.get(2).getTime());
		} finally {
			CarsServlet.PACKET_MAX = iOldMax;
		}
	}

	/** An empty track empties the point list too, not only the position. */
	@Test
	public void emptyTrackResets() {
		CarCoords aCoords = new CarCoords(new Point2D[] { new Point2D.Double(1, 1), new Point2D.Double(2, 2) });
		aCoords.setCoords(new Point2D[0]);
		assertEquals(0, aCoords.getCount());
		aCoords.setCoords(new double[] { 1, 1, 2, 2 });
		aCoords.setCoords(new double[0]);
		assertEquals(0, aCoords.getCount());
	}

	/** A stopped calculator's close applies the packets still queued instead of waiting for ever. */
	@Test(timeout = 10000)
	public void calcCloseDrainsQueue() {
		CarCalc aCalc = new CarCalc(null);
		Car aCar = new Car(0, 0);
		aCar.setTest(true);
		aCalc.setCar(aCar);
		aCalc.addPacket(packet(7));
		aCalc.close();
		assertEquals(7, aCar.getLastPackTime());
	}
}
