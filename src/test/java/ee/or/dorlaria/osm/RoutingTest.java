package ee.or.dorlaria.osm;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ee.or.AppServer;
import ee.or.db.Database;
import ee.or.db.DbAccess;
import ee.or.db.DbDescr;
import ee.or.dorlaria.CalcBestVariants;
import ee.or.dorlaria.CalcGraph;
import ee.or.dorlaria.CalcGraphEdge;
import ee.or.dorlaria.CalcGraphNode;
import ee.or.dorlaria.GraphEdge;
import ee.or.dorlaria.GraphNode;
import ee.or.dorlaria.GraphLoader;
import ee.or.dorlaria.GraphPath;
import ee.or.dorlaria.GraphTrack;
import ee.or.is.DOMData;
import ee.or.is.ISServlet;
import ee.or.selnevio.GISServlet;
import ee.or.selnevio.GISSight;
import ee.or.selnevio.MapGraphicSVG;
import ee.or.selnevio.WMSServerSVG;
import ee.or.quavato.AddressTest;

/**
 * Road graph jobs on a small graph of our own (tables osm_2po_4pgr / osm_2po_restrictions, ids 10001..):
 *   1(10001) -e1- 2(10002) -e2- 3(10003)      7(10007) hangs 56 m north of 2 on e8 (a dead end)
 *   |e5           |e6          |e7            10(10010) -e9- 11(10011) lies apart from the rest
 *   4(10004) -e3- 5(10005) -e4- 6(10006)
 * Restrictions: only_straight_on e1 -> e8 at node 2; no_right_turn e4 -> e7 at node 6.
 */
public class RoutingTest {
	static Database Db;
	static OsmRoadGraph aGraph;

	static void road(DbAccess aDb, int iE, int iS, int iT, int iKmh, double dX1, double dY1, double dX2, double dY2) throws Exception {
		double dKm = Math.hypot((dX2 - dX1) * 111.32 * Math.cos(Math.toRadians(59.4)), (dY2 - dY1) * 111.32);
		aDb.select("insert into osm_2po_4pgr (id,osm_id,osm_source_id,osm_target_id,clazz,flags,source,target,km,kmh,reverse_cost,geom_way)"
			+ " values (" + (10000 + iE) + "," + (100 + iE) + "," + (10000 + iS) + "," + (10000 + iT) + ",11,7," + (10000 + iS) + "," + (10000 + iT)
			+ "," + dKm + "," + iKmh + "," + dKm + ",st_geomfromtext('LINESTRING(" + (24.7 + dX1) + " " + (59.4 + dY1) + "," + (24.7 + dX2) + " "
			+ (59.4 + dY2) + ")',4326)) returning id");	// the schema gives the road its teed2 row
	}

	@BeforeClass
	public static void data() throws Exception {
		new AppServer.Browser().get("/Cars?REQUEST=MenuFrame");		// the servlet's start sets the web root
		Db = new Database(AppServer.getDbDescr());
		DbAccess aDb = new DbAccess(Db);
		aDb.delete("teed2", "obj_id between 10001 and 10099");
		aDb.delete("osm_2po_4pgr", "id between 10001 and 10099");
		aDb.delete("osm_2po_restrictions", "osm_relation_id between 10001 and 10099");
		road(aDb, 1, 1, 2, 90, 0, .005, .01, .005);
		road(aDb, 2, 2, 3, 40, .01, .005, .02, .005);
		road(aDb, 3, 4, 5, 30, 0, 0, .01, 0);
		road(aDb, 4, 5, 6, 90, .01, 0, .02, 0);
		road(aDb, 5, 1, 4, 50, 0, .005, 0, 0);
		road(aDb, 6, 2, 5, 90, .01, .005, .01, 0);
		road(aDb, 7, 3, 6, 50, .02, .005, .02, 0);
		road(aDb, 8, 2, 7, 50, .01, .005, .01, .0055);
		road(aDb, 9, 10, 11, 50, .05, 0, .05, .005);
		aDb.select("insert into osm_2po_restrictions (osm_relation_id,osm_restriction,osm_way_from_id,osm_way_to_id,osm_node_via_id,osm_via_type)"
			+ " values (10001,'only_straight_on',101,108,10002,0), (10002,'no_right_turn',104,107,10006,0) returning id");
		aDb.close();
		aGraph = new OsmRoadGraph();
		aGraph.setTableName("osm_2po_4pgr");
		aGraph.setRtrTableName("osm_2po_restrictions");
		aGraph.load(Db);
	}

	@AfterClass
	public static void close() {
		Db.close();
	}

	static String xml(DOMData aDoc) throws Exception {
		File aF = File.createTempFile("h10", ".xml");
		aDoc.writeFile(aF.getPath());
		String s = new String(Files.readAllBytes(aF.toPath()), "UTF-8");
		aF.delete();
		return s;
	}

	static ISServlet servlet(final DbDescr aDescr) {
		return new ISServlet() {
			public DbDescr getDbDesc() { return aDescr; }
		};
	}

	static ArrayList<Point2D> at(int... aIDs) {
		ArrayList<Point2D> aPs = new ArrayList<Point2D>();
		for (int iID : aIDs)
			aPs.add(aGraph.Nodes.getByID(10000 + iID).getCoord());
		return aPs;
	}

	/** The roads of a track, as e1, e2, ... */
	static String roads(GraphTrack aTrack) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < aTrack.size(); i++)
			if (aTrack.getEdge(i) != null)
				s.append(s.length() > 0 ? "," : "").append("e").append(aTrack.getEdge(i).getID() - 10000);
		return s.toString();
	}

	static String route(int iFrom, int iTo, int iType, boolean bUTurn) {
		ArrayList<GraphTrack> aTracks = aGraph.calcTracks(new GISSight(), at(iFrom), at(iTo), iType, bUTurn);
		return aTracks == null || aTracks.isEmpty() ? null : roads(aTracks.get(0));
	}

	/** The GraphLoader thread loads the road table and the restrictions through Graph.load(ISServlet). */
	@Test
	public void loadThroughGraphLoader() throws Exception {
		OsmRoadGraph aNew = new OsmRoadGraph();
		aNew.setTableName("osm_2po_4pgr");
		aNew.setRtrTableName("osm_2po_restrictions");
		GraphLoader aLoader = new GraphLoader(servlet(AppServer.getDbDescr()), aNew);
		aLoader.start();
		aLoader.join(30000);
		assertTrue(aLoader.isOK());
		assertTrue(aNew.isLoaded());
		GraphEdge aE1 = aNew.Edges.getEdgeByID(10001);
		assertEquals(10002, aE1.getEndID());
		assertEquals(567, aE1.getLength(), 1);
		assertEquals(23, ((OsmRoad)aE1).getTime());
		assertNotNull(aNew.Nodes.getByID(10007));
		OsmRoadGraph aOld = new OsmRoadGraph();		// the reading in pages reads the same roads
		aOld.setTableName("osm_2po_4pgr");
		assertEquals(aNew.getEdgesSize(), ((OsmRoads)aOld.Edges).loadOld(Db, aOld));

		// a table that is not there: the loader reports the failure
		OsmRoadGraph aBad = new OsmRoadGraph();
		aBad.setTableName("no_such_roads");
		aLoader = new GraphLoader(servlet(AppServer.getDbDescr()), aBad);
		aLoader.start();
		aLoader.join(30000);
		assertFalse(aLoader.isOK());
		assertNull(aBad.Edges);
	}

	/** Routes for car and foot, with and without U-turns, many starts and ends, as XML. */
	@Test
	public void routes() throws Exception {
		assertEquals("e1,e6,e4", route(1, 6, 4, false));		// foot: no turn restrictions
		assertEquals("e1,e8,e8,e6,e4", route(1, 6, 1, true));	// car: only straight on at 2, U-turn at the dead end 7
		assertEquals("e5,e3,e4", route(1, 6, 1, false));		// car without U-turns
		assertEquals("e4,e7", route(5, 3, 4, false));
		assertEquals("e6,e2", route(5, 3, 1, false));			// no right turn e4 -> e7
		assertEquals("e6,e2", route(5, 3, 2, false));			// bike: the same
		assertNull(route(1, 11, 1, false));						// end not reachable
		assertNull(aGraph.Edges.getEdge(10001, 10006));		// no such edge: null, not an IndexOutOfBoundsException
		assertEquals(10001, aGraph.Edges.getEdge(10001, 10002).getID());
		ArrayList<GraphTrack> aTracks = aGraph.calcTracks(new GISSight(), at(1, 4), at(6, 3), 4, false);
		assertEquals(4, aTracks.size());
		DOMData aDoc = new DOMData(null, null, "paths");
		GraphTrack.setXML(aDoc, aTracks);
		String sXML = xml(aDoc);
		assertTrue(sXML, sXML.contains("<sum_length>"));
	}

	/** With several starts: a swapped path of 3 parts reads back C,B,A with edges e2,e1, a track of 4 parts nodes 6,3,2,1 with roads
	 * e7,e2,e1; a variant improved in one slot counts as better; a point is moved onto its nearest segment, the first one too. */
	@Test
	public void swappedPathAndVariants() {
		CalcGraphNode aA = new CalcGraphNode(new GraphNode(1)), aB = new CalcGraphNode(new GraphNode(2)), aC = new CalcGraphNode(new GraphNode(3));
		CalcGraphEdge aE1 = new CalcGraphEdge(aA, aB), aE2 = new CalcGraphEdge(aB, aC);
		GraphPath aPath = new GraphPath();
		aPath.add(aA, aE1);
		aPath.add(aB, aE2);
		aPath.add(aC, null);
		aPath.swapPath();
		assertSame(aC, aPath.getPart(0).getNode());
		assertSame(aE2, aPath.getPart(0).getEdge());
		assertSame(aB, aPath.getPart(1).getNode());
		assertSame(aE1, aPath.getPart(1).getEdge());
		assertSame(aA, aPath.getPart(2).getNode());
		assertNull(aPath.getPart(2).getEdge());
		GraphTrack aTrack = new GraphTrack();
		int[][] aParts = { { 1, 1 }, { 2, 2 }, { 3, 7 }, { 6, 0 } };
		for (int[] aPart : aParts)
			aTrack.add(aGraph.Nodes.getByID(10000 + aPart[0]), aPart[1] > 0 ? aGraph.Edges.getEdgeByID(10000 + aPart[1]) : null);
		aTrack.swap();
		String sTrack = "";
		for (int i = 0; i < aTrack.size(); i++)
			sTrack += " n" + (aTrack.getNode(i).getID() - 10000) + (i < 3 ? " e" + (aTrack.getEdge(i).getID() - 10000) : "");
		assertEquals(" n6 e7 n3 e2 n2 e1 n1", sTrack);

		CalcGraph aCalc = new CalcGraph(null);
		aCalc.setVariants(2);
		CalcBestVariants aOld = new CalcBestVariants(0, aCalc), aNew = new CalcBestVariants(0, aCalc);
		aOld.setOpt(10, 1);
		aNew.setOpt(5, 1);
		assertTrue(aNew.setOpt(aOld, aCalc));	// slot 1: 5 beats 10; slot 0 is empty in both

		Point2D aPr = new Point2D.Double(5, 1);
		assertEquals(0, GraphEdge.findNearestPoint(aPr, new Point2D[] { new Point2D.Double(0, 0), new Point2D.Double(10, 0), new Point2D.Double(10, 10) }));
		assertEquals(new Point2D.Double(5, 0), aPr);
	}

	/** A route drawn: the own WMS (config WMSClient Doc="map.svg" SVG="true") draws the route as GetMap makes its graphic. */
	@Test
	public void drawRoute() throws Exception {
		GISSight aSight = AddressTest.sight();
		OsmCalcGraph aCalc = new OsmCalcGraph(aGraph);
		aCalc.setFlag(4);
		aCalc.create();
		Point2D aS = at(1).get(0), aE = at(6).get(0);
		aCalc.set(aSight, request("START", aS.getX() + " " + aS.getY() + " A", "END", aE.getX() + " " + aE.getY() + " B"));	// moves the map onto the path
		assertEquals("PathsTestForm", aSight.getComment());
		WMSServerSVG aServer = (WMSServerSVG)((GISServlet)aSight.getServlet()).getWMSServer(0);
		MapGraphicSVG MapGr = aServer.getMapGr(400, 300, false);	// GetMap for image/png and image/svg: an SVG document
		MapGr.setSight(aSight);
		MapGr.setCoordTrans(aSight.getDrawRect(), aSight.getClipRect());
		String[] aXY = new String[7];
		for (int i = 1; i <= 6; i++)
			aXY[i] = MapGr.getCoord(at(i).get(0)).x + "," + MapGr.getCoord(at(i).get(0)).y;
		aCalc.draw(MapGr);
		String sSVG = xml(MapGr.getDocument());
		assertTrue(sSVG, sSVG.contains("id=\"StartPoint\"") && sSVG.contains("points=\"" + aXY[1] + " " + aXY[2] + "\"") && sSVG.contains("id=\"EndPoint\""));
		MapGr = aServer.getMapGr(400, 300, false);
		MapGr.setSight(aSight);
		MapGr.setCoordTrans(aSight.getDrawRect(), aSight.getClipRect());
		aGraph.calcTracks(aSight, at(1), at(6), 4, false).get(0).draw(MapGr);
		sSVG = xml(MapGr.getDocument());
		assertTrue(sSVG, sSVG.contains("points=\"" + aXY[1] + " " + aXY[2] + "\"") && sSVG.contains("points=\"" + aXY[2] + " " + aXY[5] + "\"")
			&& sSVG.contains("points=\"" + aXY[5] + " " + aXY[6] + "\"") && !sSVG.contains("points=\"" + aXY[1] + " " + aXY[4] + "\""));	// e1, e6, e4, not e5

		MapGr = new MapGraphicSVG(null, 0);	// GetMap for image/jpeg: the SVG template styles a Java2D image
		MapGr.setSight(aSight);
		MapGr.setCoordTrans(aSight.getDrawRect(), aSight.getClipRect());
		MapGr.setImage(aSight.getImage(400, 300, true, true));
		MapGr.setDocument(new DOMData(aServer.getDocSVG()));
		aGraph.calcTracks(aSight, at(1), at(6), 4, false).get(0).draw(MapGr);
		Point aP = MapGr.getCoord(new Point2D.Double((aS.getX() + at(2).get(0).getX()) / 2, (aS.getY() + at(2).get(0).getY()) / 2));
		assertEquals(0x0000ff, MapGr.getImage().getRGB(aP.x, aP.y) & 0xffffff);	// blue on e1
		assertEquals(0, MapGr.getImage().getRGB(aP.x, aP.y + 40) & 0xffffff);	// nothing on e5 (not on the route)
	}

	/** A node and a road picked on the map show their forms; 1 saves, 9 goes back, another value only shows; corners. */
	@Test
	public void nodeAndEdgeForms() throws Exception {
		GISSight aSight = AddressTest.sight();
		aSight.gotoDrawRect(aGraph.getDrawRect());
		MapGraphicSVG MapGr = new MapGraphicSVG(null, 0);
		MapGr.setSight(aSight);
		MapGr.setCoordTrans(aSight.getDrawRect(), aSight.getClipRect());
		Point aP1 = MapGr.getCoord(at(1).get(0)), aP2 = MapGr.getCoord(at(2).get(0));
		assertTrue(aGraph.find(MapGr, MapGr.getCoordLEst(MapGr.getCoord(aP1.x + 2, aP1.y)), true));	// Graph.find: a node
		GraphNode aNode = aGraph.getNode(MapGr.getCurrent() - 1);
		assertEquals(10001, aNode.getID());
		String s = xml(aNode.FormXML(aSight, request("ID_RETURN", "5", "ID_NAME", "Ristmik"), true));
		assertTrue(s, s.contains("<id>10001</id>") && s.contains("<x>" + Math.round(aNode.getCoord().getX()) + "</x>"));
		assertNull(aNode.getName());
		aNode.FormXML(aSight, request("ID_RETURN", "1", "ID_NAME", "Ristmik"), true);
		assertEquals("Ristmik", aNode.getName());
		assertNull(aNode.FormXML(aSight, request("ID_RETURN", "9"), true));

		assertTrue(aGraph.find(MapGr, (aP1.x + aP2.x) / 2, aP1.y));	// OsmRoadGraph.find: a road
		GraphEdge aEdge = aGraph.getEdgeAt(-MapGr.getCurrent() - 1);
		assertEquals(10001, aEdge.getID());
		s = xml(aEdge.FormXML(aSight, request("ID_RETURN", "5"), true));	// only straight on e1 -> e8: no turn to e2, e6
		assertTrue(s, s.contains("<calc_length>568</calc_length><restriction>") && s.contains("<toEdge_id>10006</toEdge_id><type>NO_TURN</type>"));
		aEdge.addCorner(MapGr.getCoordLEst(MapGr.getCoord((aP1.x + aP2.x) / 2, aP1.y - 20)));
		assertEquals(3, aEdge.getCorners());
		assertEquals((aP1.x + aP2.x) / 2, aEdge.getMarkers(MapGr)[4]);
		s = xml(aEdge.FormXML(aSight, request(), true));
		assertFalse(s, s.contains("<calc_length>568</calc_length>"));
		aEdge.deleteCorner(1);
		assertEquals(2, aEdge.getCorners());
	}

	static HttpServletRequest request(String... aPars) {
		final Map<String, String> aMap = new HashMap<String, String>();
		for (int i = 0; i < aPars.length; i += 2)
			aMap.put(aPars[i], aPars[i + 1]);
		return (HttpServletRequest)Proxy.newProxyInstance(RoutingTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			(aProxy, aMethod, aArgs) -> aMethod.getName().equals("getParameter") ? aMap.get(aArgs[0]) : null);
	}

	/** The road form shows speed and one-way; ID_RETURN=1 saves, and a new load reads what was saved. */
	@Test
	public void roadForm() throws Exception {
		GISSight aSight = new GISSight();
		aSight.Db = Db;
		OsmRoad aRoad = (OsmRoad)aGraph.Edges.getEdgeByID(10005);
		String sXML = xml(aRoad.FormXML(aSight, request(), true));
		assertTrue(sXML, sXML.contains("<speed>50</speed>") && sXML.contains("<oneway>3</oneway>"));
		assertNull(aRoad.FormXML(aSight, request("ID_RETURN", "9"), true));
		sXML = xml(aRoad.FormXML(aSight, request("ID_RETURN", "1", "ID_SPEED", "20", "ID_WAY", "1"), true));
		assertTrue(sXML, sXML.contains("<speed>20</speed>") && sXML.contains("<oneway>1</oneway>"));
		OsmRoadGraph aNew = new OsmRoadGraph();
		aNew.setTableName("osm_2po_4pgr");
		aNew.load(Db);
		aRoad = (OsmRoad)aNew.Edges.getEdgeByID(10005);
		assertEquals(20, aRoad.getSpeed());
		assertEquals(1, aRoad.getOneWay());
	}
}
