package ee.or.is;

import ee.or.db.Database;
import ee.or.db.DbDescr;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Generic query service: the columns of a table (addQuery decides which), rows as XML
 * (one element per row, one child per column), optionally as GML features.
 * Values from the request go into the SQL as parameters.
 */
public class QService {
	private ISServlet Servlet;
	private String sTableName = null;
	private String sFormat = null;
	private String sNameSpace = null;
	private int iID = 0;
	private boolean bOrderXY = true;
	private ArrayList<String> aWheres = new ArrayList<String>();
	private Map<String, String> aSearch = new LinkedHashMap<String, String>();
	private int iRecCount = 0;

	private static final Pattern CONDITION_TOKEN = Pattern.compile("\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_]\\w*)|(<=|>=|<>|!=|[=<>(),+*/-]))");
	private static final List<String> CONDITION_WORDS = Arrays.asList("AND", "OR", "NOT", "IN", "LIKE", "ILIKE", "IS", "NULL", "BETWEEN", "TRUE", "FALSE", "ASC", "DESC");

	/**
	 * A condition or an order a client typed (a find form's WHERE, a CQL_FILTER, a SORTBY) rebuilt for SQL: column names
	 * (quoted), numbers, string literals, comparisons, ( ) , + - * / and AND OR NOT IN LIKE ILIKE IS NULL BETWEEN TRUE
	 * FALSE ASC DESC; anything else, a function call or a subquery too, is refused.
	 */
	public static String getCondition(String sCondition) throws MException {
		StringBuilder aW = new StringBuilder();
		String s = sCondition.trim();
		Matcher m = CONDITION_TOKEN.matcher(s);
		for (int i = 0; i < s.length(); i = m.end()) {
			if (!m.region(i, s.length()).lookingAt())
				throw new MException("Condition not allowed: " + sCondition);
			String sWord = m.group(3);
			if (sWord == null)
				aW.append(' ').append(m.group().trim());
			else
				aW.append(CONDITION_WORDS.contains(sWord.toUpperCase()) ? " " + sWord.toUpperCase() : " \"" + sWord.toLowerCase() + "\"");
		}
		return aW.toString().trim();
	}

	public QService(ISServlet aServlet) {
		Servlet = aServlet;
	}

	public void setTableName(String sTableName) { this.sTableName = sTableName; }
	public void setFormat(String sFormat) { this.sFormat = sFormat; }
	public void setNameSpace(String sNameSpace) { this.sNameSpace = sNameSpace; }
	public void setID(int iID) { this.iID = iID; }
	public void setOrderXY(boolean bOrderXY) { this.bOrderXY = bOrderXY; }
	public void addWhere(String sWhere) { if (sWhere != null && sWhere.length() > 0) aWheres.add(sWhere); }
	public int getRecCount() { return iRecCount; }

	/** Hook: is column sColName (of SQL type sTypeName) in the answer. */
	public boolean addQuery(String sColName, String sTypeName) { return true; }
	public String getPKeyName() { return "id"; }
	public String getSpatialName() { return "the_geom"; }

	private boolean isGML() { return "gml".equalsIgnoreCase(sFormat); }

	/** Select list from JDBC column metadata (COLUMN_NAME, TYPE_NAME); geometry as GML or WKT text. */
	private String getColumns(ResultSet aMeta, boolean bNoGeom) throws Exception {
		StringBuilder aCols = new StringBuilder();
		while (aMeta.next()) {
			String sCol = aMeta.getString("COLUMN_NAME"), sType = aMeta.getString("TYPE_NAME");
			boolean bGeom = "geometry".equalsIgnoreCase(sType);
			if (!addQuery(sCol, sType) || bGeom && bNoGeom || "bytea".equalsIgnoreCase(sType))
				continue;
			if (aCols.length() > 0)
				aCols.append(", ");
			String sQ = "\"" + sCol + "\"";
			if (bGeom) {
				String sG = bOrderXY ? sQ : "ST_FlipCoordinates(" + sQ + ")";
				aCols.append(isGML() ? "ST_AsGML(3, " + sG + ")" : "ST_AsText(" + sG + ")").append(" AS ").append(sQ);
			} else
				aCols.append(sQ);
		}
		return aCols.length() > 0 ? aCols.toString() : "*";
	}

	/** Conditions: sWhere, addWhere's, the id; with aValues the id goes in as a parameter. */
	private String getWhere(String sWhere, ArrayList<Object> aValues) {
		StringBuilder aW = new StringBuilder();
		ArrayList<String> aAll = new ArrayList<String>(aWheres);
		if (sWhere != null && sWhere.length() > 0)
			aAll.add(0, sWhere);
		if (iID > 0) {
			aAll.add(getPKeyName() + "=" + (aValues != null ? "?" : Integer.toString(iID)));
			if (aValues != null)
				aValues.add(iID);
		}
		for (String s : aAll)
			aW.append(aW.length() > 0 ? " AND (" : " WHERE (").append(s).append(")");
		return aW.toString();
	}

	/** SQL for addXML: table, where, order, offset, limit; bDistinct: distinct rows; bNoGeom: no geometry columns. */
	public String getQuery(Database aDb, String sTable, String sWhere, String sOrder, String sOffset, int iLimit,
			boolean bDistinct, boolean bNoGeom) throws Exception {
		StringBuilder aQ = new StringBuilder(bDistinct ? "SELECT DISTINCT " : "SELECT ");
		ResultSet aMeta = aDb.getMetaData(sTable);
		try {
			aQ.append(getColumns(aMeta, bNoGeom));
		} finally {
			aDb.close(aMeta);
		}
		aQ.append(" FROM ").append(sTable).append(getWhere(sWhere, null));
		if (sOrder != null && sOrder.length() > 0)
			aQ.append(" ORDER BY ").append(sOrder);
		if (iLimit > 0)
			aQ.append(" LIMIT ").append(iLimit);
		if (sOffset != null)
			aQ.append(" OFFSET ").append(sOffset);
		return aQ.toString();
	}

	/** Run sQuery and add its rows under aNode as sName elements. */
	public void addXML(DOMData aDoc, Node aNode, Database aDb, String sName, String sQuery) throws Exception {
		ResultSet aRS = aDb.execSelect(sQuery);
		try {
			addRows(aDoc, aNode, aRS, sName);
		} finally {
			aDb.close(aRS);
		}
	}

	private void addRows(DOMData aDoc, Node aNode, ResultSet aRS, String sName) throws Exception {
		ResultSetMetaData aMD = aRS.getMetaData();
		String sPrefix = sNameSpace != null ? sNameSpace + ":" : "";
		iRecCount = 0;
		while (aRS.next()) {
			iRecCount++;
			Node aRow;
			if (isGML()) {
				aRow = aDoc.createChildNode(aDoc.createChildNode(aNode, "gml:featureMember"), sPrefix + sName);
				aDoc.setElemAttr(aRow, "gml:id", sName + "." + aRS.getString(getPKeyName()));
			} else
				aRow = aDoc.createChildNode(aNode, sName);
			for (int i = 1; i <= aMD.getColumnCount(); i++) {
				String sCol = aMD.getColumnLabel(i), sValue = aRS.getString(i);
				if (sValue == null)
					continue;
				if (isGML() && sValue.startsWith("<gml:")) {
					Element aG = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
							"<g xmlns:gml=\"http://www.opengis.net/gml\">" + sValue + "</g>"))).getDocumentElement();
					aDoc.createChildNode(aRow, sPrefix + sCol).appendChild(aDoc.Doc.importNode(aG.getFirstChild(), true));
				} else
					aDoc.addChildNode(aRow, sPrefix + sCol, sValue);
			}
		}
	}

	// --- forms ---

	/** Read the search values of a query form: request parameters, used where they name a column. */
	public void init(HttpServletRequest aRequest) {
		if (sTableName == null && aRequest.getParameter("TABLE") != null && aRequest.getParameter("TABLE").matches("\\w+"))
			sTableName = aRequest.getParameter("TABLE");
		for (Map.Entry<String, String[]> aE : aRequest.getParameterMap().entrySet())
			if (aE.getValue()[0].length() > 0)
				aSearch.put(aE.getKey().toLowerCase(), aE.getValue()[0]);
	}

	/** The rows of the table (setID, addWhere) in a template document. */
	public DOMData doQuery(HttpServletRequest aRequest, int iMode) throws ExceptionIS {
		return getDoc(aRequest, false);
	}

	/** Search form: the columns with the values searched, and the rows whose text contains them. */
	public DOMData doSearch(HttpServletRequest aRequest) throws ExceptionIS {
		init(aRequest);
		return getDoc(aRequest, true);
	}

	/** Query form of the map: 1 = rows found, -1 = none. */
	public int doUserQuery(HttpServletRequest aRequest) throws ExceptionIS {
		if (sTableName == null)
			return -1;
		getDoc(aRequest, true);
		return iRecCount > 0 ? 1 : -1;
	}

	/** A template document (with the common data of the request's sight) holding the table's rows. */
	private DOMData getDoc(HttpServletRequest aRequest, boolean bSearch) throws ExceptionIS {
		DOMData aDoc = new DOMData(ISServlet.getRealPath("WEB-INF/xsl/Temp.xml"));
		Node aRoot = aDoc.getRootNode();
		Sight aSight = Servlet.getSight(aRequest.getSession(false));
		if (aSight != null)
			aSight.addTemplate(aDoc);
		aDoc.addChildNode(aRoot, "table", sTableName);
		DbDescr aDesc = Servlet.getDbDesc();
		try (Connection aCon = DriverManager.getConnection(aDesc.getUrl(), aDesc.getUser(), aDesc.getPassword())) {
			ArrayList<Object> aValues = new ArrayList<Object>();
			StringBuilder aW = new StringBuilder();
			String sCols;
			try (ResultSet aMeta = aCon.getMetaData().getColumns(null, null, sTableName, null)) {
				sCols = getColumns(aMeta, false);
			}
			try (ResultSet aMeta = aCon.getMetaData().getColumns(null, null, sTableName, null)) {
				while (bSearch && aMeta.next()) {
					String sCol = aMeta.getString("COLUMN_NAME"), sValue = aSearch.get(sCol.toLowerCase());
					Node aField = aDoc.createChildNode(aRoot, "field");
					aDoc.addChildNode(aField, "name", sCol);
					aDoc.addChildNode(aField, "value", sValue != null ? sValue : "");
					if (sValue != null) {
						aW.append(aW.length() > 0 ? " AND " : "").append("\"" + sCol + "\"::text ILIKE ?");
						aValues.add("%" + sValue + "%");
					}
				}
			}
			if (!bSearch || aW.length() > 0) {
				try (PreparedStatement aSt = aCon.prepareStatement("SELECT " + sCols + " FROM " + sTableName + getWhere(aW.toString(), aValues))) {
					for (int i = 0; i < aValues.size(); i++)
						aSt.setObject(i + 1, aValues.get(i));
					addRows(aDoc, aRoot, aSt.executeQuery(), "row");
				}
			}
			aDoc.addChildNode(aRoot, "count", iRecCount);
		} catch (Exception aE) {
			Servlet.log(aE);
			throw new ExceptionIS(aE);
		}
		return aDoc;
	}
}
