/*
 * Checks both WFS endpoints against the same three car_path rows, asserting each behaviour on /WFS
 * and then /WFS110. The class setup deletes and re-inserts rows 9001..9003, so every run sees the
 * same data: two paths of car 9001 that meet at one corner, and one path of car 9002 far to the
 * south-east. ids() sends a GetFeature query and reduces the answer to the feature ids in document
 * order, or to the exception codes. filter() and prop() build an OGC Filter parameter, so most
 * tests compare plain id lists.
 */
package ee.or.telrodex;

import static org.junit.Assert.*;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import ee.or.AppServer;

/**
 * telrodex.WFSServlet (/WFS, WFS 1.0.0) and WFSServlet110 (/WFS110, WFS 1.1.0) through Tomcat, on the layer CarPath
 * (view wfs_car_path over car_path, config-wfs.xml) with rows of car ids 9001 and 9002.
 */
public class WFSServletTest {
	static final String[] WFS = { "/WFS", "/WFS110" };
	/**
	 * Limits results to the test cars, so other rows in the view do not enter the counts.
	 */
	static final String MINE = "&CQL_FILTER=car_id+IN+(9001,9002)";

	@BeforeClass
	public static void rows() throws Exception {
		try (Connection aCon = AppServer.connect();
				Statement aSt = aCon.createStatement()) {
			// The rows are deleted first, so a rerun after a failed run does not hit duplicate
			// ids.
			aSt.execute("DELETE FROM car_path WHERE id BETWEEN 9001 AND 9003");
			// Geometries are in SRID 3301. Paths 9001 and 9002 share the point 541000 6581000,
			// while 9003 lies near 650000 6470000, outside every BBOX that covers the first two.
			aSt.execute("INSERT INTO car_path (id, car_id, rid, ltime, length, state, distance, address, gpath) VALUES "
					+ "(9001, 9001, 1, 600, 1500, 1, 1500, 'H9 Tartu mnt', ST_GeomFromText('LINESTRING(540000 6580000, 541000 6581000)', 3301)),"
					+ "(9002, 9001, 0, 300, 0, 0, 0, 'H9 Parkla', ST_GeomFromText('LINESTRING(541000 6581000, 541010 6581000)', 3301)),"
					+ "(9003, 9002, 2, 900, 3000, 1, 3000, 'H9 Riia mnt', ST_GeomFromText('LINESTRING(650000 6470000, 652000 6471000)', 3301))");
		}
	}

	/** The gml:ids of a GetFeature answer, or its error text. */
	static List<String> ids(String sWFS, String sQuery) throws Exception {
		String s = new AppServer.Browser().get(sWFS + "?REQUEST=GetFeature&" + sQuery);
		List<String> a = new ArrayList<String>();
		// The match ignores case, and each hit fills only one of the two groups: either the
		// numeric feature id or the exceptionCode word.
		Matcher m = Pattern.compile("(?i)gml:id=\"CarPath\\.(\\d+)\"|exceptionCode=\"(\\w+)\"").matcher(s);
		while (m.find())
			a.add(m.group(1) != null ? m.group(1) : m.group(2));
		return a;
	}

	static String filter(String sFilter) throws Exception {
		// The whole Filter XML is URL-encoded, because its angle brackets and spaces would
		// otherwise break the query string.
		return "TYPENAME=CarPath&FILTER=" + URLEncoder.encode("<Filter>" + sFilter + "</Filter>", "UTF-8");
	}

	static String prop(String sOp, String sName, String sValue) {
		// An operator starting with ogc: puts the same prefix on PropertyName and Literal. For
		// example, prop("PropertyIsEqualTo", "car_id", "9001") gives
		// <PropertyIsEqualTo><PropertyName>car_id</PropertyName><Literal>9001</Literal></PropertyIsEqualTo>.
		String p = sOp.startsWith("ogc:") ? "ogc:" : "";
		return "<" + sOp + "><" + p + "PropertyName>" + sName + "</" + p + "PropertyName><" + p + "Literal>" + sValue + "</" + p + "Literal></" + sOp + ">";
	}

	/** GetCapabilities: each version's template, its own URL in the operations, one FeatureType per layer. */
	@Test
	public void getCapabilities() throws Exception {
		AppServer.Browser aB = new AppServer.Browser();
		String s = aB.get("/WFS?REQUEST=GetCapabilities");
		// The operations URL is matched with any port number, since only the host and path are
		// fixed.
		assertTrue(s, s.contains("version=\"1.0.0\"") && s.matches("(?s).*<Get onlineResource=\"http://127.0.0.1:\\d+/WFS\\?\"/>.*"));
		assertTrue(s.contains("<Name>his:CarPath</Name>") && s.contains("<Title>Car paths</Title>"));
		s = aB.get("/WFS110?REQUEST=GetCapabilities");
		assertTrue(s, s.contains("version=\"1.1.0\"") && s.matches("(?s).*<ows:Get xlink:href=\"http://127.0.0.1:\\d+/WFS110\\?\"/>.*"));
		assertTrue(s.contains("<Name>his:CarPath</Name>"));
	}

	/** DescribeFeatureType (also without REQUEST): the layer's columns with their schema types. */
	@Test
	public void describeFeatureType() throws Exception {
		// The second URL has neither REQUEST nor the his: prefix, and it must give the same schema
		// as the first.
		for (String sWFS : new String[] { "/WFS?REQUEST=DescribeFeatureType&TYPENAME=his:CarPath", "/WFS110?TYPENAME=CarPath" }) {
			AppServer.Browser aB = new AppServer.Browser();
			String s = aB.get(sWFS);
			assertEquals("text/xml; subtype=gml/3.1.1;charset=UTF-8", aB.sContentType);
			assertTrue(s, s.contains("<xsd:element name=\"CarPath\" substitutionGroup=\"gml:_Feature\" type=\"his:CarPathType\"/>"));
			assertTrue(s.contains("name=\"koord\" type=\"gml:LineStringPropertyType\"") && s.contains("name=\"address\" type=\"xsd:string\""));
		}
	}

	/** GetFeature: GML of the rows in BBOX (column koord), the columns of PROPERTYNAME, SORTBY, and the hits. */
	@Test
	public void getFeature() throws Exception {
		for (String sWFS : WFS) {
			// The BBOX 539000..542000 by 6579000..6582000 holds both paths of car 9001 and not
			// 9003; SORTBY id DESC puts 9002 before 9001.
			String s = new AppServer.Browser().get(sWFS + "?REQUEST=GetFeature&TYPENAME=his:CarPath&BBOX=539000,6579000,542000,6582000"
					+ "&PROPERTYNAME=address&SORTBY=id+DESC" + MINE);
			assertTrue(s, s.matches("(?s).*numberOfFeatures=\"2\".*gml:id=\"CarPath.9002\".*<his:address>H9 Parkla</his:address>"
					+ ".*gml:id=\"CarPath.9001\".*"));
			// Only the PROPERTYNAME column is written, so neither the geometry nor length appears.
			assertFalse(s.contains("<his:koord>") || s.contains("<his:length>"));
			// hits gives only the count; with no BBOX, all three rows match.
			s = new AppServer.Browser().get(sWFS + "?REQUEST=GetFeature&TYPENAME=CarPath&resultType=hits" + MINE);
			assertTrue(s, s.contains("numberOfFeatures=\"3\"") && !s.contains("<gml:featureMember"));
			s = new AppServer.Browser().get(sWFS + "?REQUEST=GetFeature&FEATUREID=CarPath.9003");
			// 9003's line from 650000 6470000 to 652000 6471000 comes out as one flat posList.
			assertTrue(s, s.contains("<gml:posList srsDimension=\"2\">650000 6470000 652000 6471000</gml:posList>"));
		}
	}

	/** The error document for a bad request: unknown REQUEST, unknown layer, a filter that cannot be read. */
	@Test
	public void errors() throws Exception {
		for (String sWFS : WFS) {
			// Transaction is not a request these servlets serve, so it gets the InvalidRequest
			// exception.
			String s = new AppServer.Browser().get(sWFS + "?REQUEST=Transaction");
			assertTrue(s, s.contains("<ows:Exception exceptionCode=\"InvalidRequest\">") && s.contains("Invalid Request: Transaction"));
			// An unknown layer gives MissingParameterValue, while a comparison with no Literal and
			// an unknown CQL column both give InvalidRequest rather than an empty list.
			assertEquals("[MissingParameterValue]", ids(sWFS, "TYPENAME=NoSuch").toString());
			assertEquals("[InvalidRequest]", ids(sWFS, filter("<PropertyIsEqualTo><PropertyName>id</PropertyName></PropertyIsEqualTo>")).toString());
			assertEquals("[InvalidRequest]", ids(sWFS, "TYPENAME=CarPath&CQL_FILTER=no_such_column=1").toString());
		}
	}

	/** FILTER to SQL: comparisons (<= and >= too), Like, And, Or, Not, BBOX of an Envelope, GmlObjectId lists. */
	@Test
	public void filterToSql() throws Exception {
		// The literal ^h9 selects rows whose address begins with H9 whatever the case, keeping
		// other rows of the view out of these results.
		String sMine = prop("PropertyIsLike", "address", "^h9 ");
		for (String sWFS : WFS) {
			// Car 9001 with length under 2000: 9001 has 1500 and 9002 has 0, so both pass.
			assertEquals("[9001, 9002]", ids(sWFS, filter("<And>" + prop("PropertyIsEqualTo", "car_id", "9001") + prop("PropertyIsLessThan", "length", "2000") + "</And>")).toString());
			// Length of at least 1500 keeps 9001 (1500, the bound included) and 9003 (3000).
			assertEquals("[9001, 9003]", ids(sWFS, filter("<And>" + prop("PropertyIsGreaterThanOrEqualTo", "length", "1500") + sMine + "</And>") + "&SORTBY=id").toString());
			// Length of at most 1500 keeps 9001 at the bound and 9002 at 0.
			assertEquals("[9001, 9002]", ids(sWFS, filter("<And>" + prop("PropertyIsLessThanOrEqualTo", "length", "1500") + sMine + "</And>") + "&SORTBY=id").toString());
			assertEquals("[9002, 9003]", ids(sWFS, filter("<Or>" + prop("PropertyIsEqualTo", "address", "H9 Parkla") + prop("PropertyIsEqualTo", "address", "H9 Riia mnt") + "</Or>") + "&SORTBY=id").toString());
			// Not car 9001 leaves only 9003, the one path of car 9002.
			assertEquals("[9003]", ids(sWFS, filter("<And><Not>" + prop("PropertyIsEqualTo", "car_id", "9001") + "</Not>" + sMine + "</And>")).toString());
			// The envelope 649000..653000 by 6469000..6472000 holds only 9003's line.
			assertEquals("[9003]", ids(sWFS, filter("<And><BBOX><PropertyName>koord</PropertyName><gml:Envelope><gml:lowerCorner>649000 6469000</gml:lowerCorner>"
					+ "<gml:upperCorner>653000 6472000</gml:upperCorner></gml:Envelope></BBOX>" + sMine + "</And>")).toString());
			assertEquals("[9001, 9003]", ids(sWFS, filter("<GmlObjectId gml:id=\"CarPath.9001\"/><GmlObjectId gml:id=\"CarPath.9003\"/>") + "&SORTBY=id").toString());
			// Like with the OGC wildCard, singleChar and escapeChar
			assertEquals("[9001, 9003]", ids(sWFS, filter("<PropertyIsLike wildCard=\"*\" singleChar=\".\" escapeChar=\"!\"><PropertyName>address</PropertyName>"
					+ "<Literal>h9 *.nt</Literal></PropertyIsLike>") + "&SORTBY=id").toString());
		}
	}

	/** The ogc: prefix of WFS clients on every element; And, Or with three operands. */
	@Test
	public void prefixedFilters() throws Exception {
		String sMine = prop("ogc:PropertyIsLike", "address", "^h9 ");
		for (String sWFS : WFS) {
			// Length of at least 1000 drops 9002, whose length is 0.
			assertEquals("[9001]", ids(sWFS, filter("<ogc:And>" + sMine + prop("ogc:PropertyIsEqualTo", "car_id", "9001") + prop("ogc:PropertyIsGreaterThanOrEqualTo", "length", "1000") + "</ogc:And>")).toString());
			assertEquals("[9001, 9002, 9003]", ids(sWFS, filter("<Or>" + prop("PropertyIsEqualTo", "id", "9001") + prop("PropertyIsEqualTo", "id", "9002") + prop("PropertyIsEqualTo", "id", "9003") + "</Or>") + "&SORTBY=id").toString());
			// (not car 9001) or length at most 0 gives 9003 by the first branch and 9002 by the
			// second.
			assertEquals("[9002, 9003]", ids(sWFS, filter("<ogc:And><ogc:Or><ogc:Not>" + prop("ogc:PropertyIsEqualTo", "car_id", "9001") + "</ogc:Not>" + prop("ogc:PropertyIsLessThanOrEqualTo", "length", "0") + "</ogc:Or>" + sMine + "</ogc:And>") + "&SORTBY=id").toString());
			// The point lies on 9003's line: from 650000 6470000, the line rises 1000 over 2000,
			// so at x 651000 y is 6470500.
			assertEquals("[9003]", ids(sWFS, filter("<ogc:Intersects><ogc:PropertyName>koord</ogc:PropertyName><gml:Point srsName=\"EPSG:3301\"><gml:coordinates>651000,6470500</gml:coordinates></gml:Point></ogc:Intersects>")).toString());
			assertEquals("[9001, 9003]", ids(sWFS, filter("<ogc:GmlObjectId gml:id=\"CarPath.9001\"/><ogc:GmlObjectId gml:id=\"CarPath.9003\"/>") + "&SORTBY=id").toString());
			// FeatureId with fid is read the same way as GmlObjectId with gml:id.
			assertEquals("[9002, 9003]", ids(sWFS, filter("<ogc:FeatureId fid=\"CarPath.9002\"/><ogc:FeatureId fid=\"CarPath.9003\"/>") + "&SORTBY=id").toString());
		}
	}

	/** FEATUREID as Name.id and Name_id; a name no layer has is an error. */
	@Test
	public void featureIdForms() throws Exception {
		for (String sWFS : WFS) {
			// Name and id may be joined by a dot or by an underscore, and the lower-case carpath
			// still finds CarPath; a layer name that does not exist gives MissingParameterValue.
			assertEquals("[9003]", ids(sWFS, "FEATUREID=CarPath.9003").toString());
			assertEquals("[9002]", ids(sWFS, "FEATUREID=carpath_9002").toString());
			assertEquals("[MissingParameterValue]", ids(sWFS, "FEATUREID=Street.9002").toString());
		}
	}

	/** MAXFEATURES: limit,offset; 0 or above 500 gives the 500 rows default. */
	@Test
	public void maxFeatures() throws Exception {
		for (String sWFS : WFS) {
			// 2,1 means a limit of 2 after skipping 1, so the sorted 9001, 9002, 9003 gives 9002
			// and 9003.
			assertEquals("[9002, 9003]", ids(sWFS, "TYPENAME=CarPath&SORTBY=id&MAXFEATURES=2,1" + MINE).toString());
			assertEquals("[9001]", ids(sWFS, "TYPENAME=CarPath&SORTBY=id&MAXFEATURES=1" + MINE).toString());
			// Both 0 and 501 fall back to the default of 500, so all three rows come back.
			assertEquals("[9001, 9002, 9003]", ids(sWFS, "TYPENAME=CarPath&SORTBY=id&MAXFEATURES=0" + MINE).toString());
			assertEquals("[9001, 9002, 9003]", ids(sWFS, "TYPENAME=CarPath&SORTBY=id&MAXFEATURES=501" + MINE).toString());
			// hits counts every matching row, an offset too
			String s = new AppServer.Browser().get(sWFS + "?REQUEST=GetFeature&TYPENAME=CarPath&resultType=hits&MAXFEATURES=2,1" + MINE);
			assertTrue(s, s.contains("numberOfFeatures=\"3\""));
		}
	}

	/** An And inside an And: the outer element ends at its own closing tag. */
	@Test
	public void nestedFilters() throws Exception {
		String sMine = prop("PropertyIsLike", "address", "^h9 ");
		// The inner And keeps 9001 and 9002, and the outer And adds the H9 Like, which both of
		// them pass.
		for (String sWFS : WFS)
			assertEquals("[9001, 9002]", ids(sWFS, filter("<And><And>" + prop("PropertyIsEqualTo", "car_id", "9001") + prop("PropertyIsLessThan", "length", "2000")
					+ "</And>" + sMine + "</And>") + "&SORTBY=id").toString());
	}
}
