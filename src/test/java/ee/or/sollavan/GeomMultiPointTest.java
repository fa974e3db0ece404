package ee.or.sollavan;

import static org.junit.Assert.*;

import org.junit.Test;

/** A MULTIPOINT text is read as all its points, not as a single point. */
public class GeomMultiPointTest {
	@Test
	public void multiPointKeepsEveryPoint() {
		Geom aGeom = Geom.getGeom("SRID=3301;MULTIPOINT(542000 6589000,543000 6590000)");
		assertFalse(aGeom instanceof GeomPoint);
		assertEquals(2, aGeom.getCoordsArray().length);
		assertEquals(543000, aGeom.getCoordsArray()[1].getX(), 0);
		assertTrue(Geom.getGeom("SRID=3301;POINT(542000 6589000)") instanceof GeomPoint);
	}

	/** A MULTILINESTRING text is written back as read: lines in order, separated by commas. */
	@Test
	public void multiLineTextRoundTrip() {
		String s = "SRID=3301;MULTILINESTRING((542000.0 6589000.0,543000.0 6590000.0),(544000.0 6591000.0,545000.0 6592000.0))";
		assertEquals(s, Geom.getGeom(s).toString());
	}

	/** A point given a new coordinate is projected from that coordinate, not from the one it had. */
	@Test
	public void movedPointProjected() {
		java.awt.geom.Point2D aNew = new java.awt.geom.Point2D.Double(543000, 6590000);
		GeomPointLL aP = new GeomPointLL(3301, new java.awt.geom.Point2D.Double(542000, 6589000));
		aP.setCoord(aNew);
		aP.toProjection(ee.or.selnevio.Projection.CS_LL);
		assertEquals(ee.or.selnevio.Projection.getCoord(aNew, 3301, ee.or.selnevio.Projection.CS_LL), aP.getCoord());
	}
}
