package ee.or.db;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKBReader;

import ee.or.is.Log;
import ee.or.is.MException;
import ee.or.sollavan.Geom;
import ee.or.sollavan.GeomLine;

import java.awt.geom.Point2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cursor and row writer on one Database, with its own JDBC connection (autocommit on).
 * A true select leaves the cursor on the first row; next() moves on. next() called right after a
 * select, before any column was read, stays on the first row once, so both
 * "if(select()) do{..}while(next())" and "select(); while(next()){..}" read every row.
 * Getters are lenient: SQL NULL gives 0/null/false, an unknown column is logged and gives the same.
 * Writes: setTable, addNew() or edit(id), set*(column, value), update(); values are parameters.
 */
public class DbAccess {

	public Database Db;
	private Connection Con = null;
	private Statement Stmt = null;
	private ResultSet RS = null;
	private HashMap<String, Integer> Cols = null;	// labels of RS, lower case
	private boolean bRow = false;					// cursor on a row
	private boolean bFirst = false;					// on the first row, no column read yet
	private int iFetchSize = 0;

	private String sTable = null;
	private String sKey = "id";
	private int iID = 0;
	private boolean bNewKey = false;				// iID came from the last insert
	private int iEdit = 0;							// 1 insert, 2 update
	private int iEditID = 0;
	private LinkedHashMap<String, Object[]> Values = null;	// column -> {SQL expression, parameters..}

	public DbAccess(Database Db) throws MException {
		if (Db == null) throw new MException("DbAccess", "no database", null, null);
		this.Db = Db;
		Con = Db.getConnection();
	}

	/** A second cursor on the same Database. */
	public DbAccess(DbAccess DbA) throws MException {
		this(DbA.Db);
	}

	private Connection con() throws MException {
		if (Con == null) Con = Db.getConnection();
		return Con;
	}

	private MException error(String sMsg, String sSQL, SQLException E) {
		return new MException("DbAccess", sMsg, sSQL, null, E);
	}

	public Database getDatabase() { return Db; }

	public boolean isOracle() { return Db.isOracle(); }

	// ------------------------------------------------------------------ reading

	private void closeResult() {
		try {
			if (RS != null) RS.close();
			if (Stmt != null) Stmt.close();
		} catch (SQLException E) { }
		RS = null; Stmt = null; Cols = null;
		bRow = bFirst = bNewKey = false;
	}

	/** Runs the query (with one parameter when oPar != null) and goes to the first row. */
	private boolean query(String sSQL, Object oPar) throws MException {
		closeResult();
		try {
			int iType = iFetchSize > 0 ? ResultSet.TYPE_FORWARD_ONLY : ResultSet.TYPE_SCROLL_INSENSITIVE;
			if (oPar != null) {
				PreparedStatement Ps = con().prepareStatement(sSQL, iType, ResultSet.CONCUR_READ_ONLY);
				Ps.setObject(1, oPar);
				Stmt = Ps;
			} else Stmt = con().createStatement(iType, ResultSet.CONCUR_READ_ONLY);
			if (iFetchSize > 0) Stmt.setFetchSize(iFetchSize);
			RS = oPar != null ? ((PreparedStatement)Stmt).executeQuery() : Stmt.executeQuery(sSQL);
			ResultSetMetaData MD = RS.getMetaData();
			Cols = new HashMap<String, Integer>();
			for (int i = MD.getColumnCount(); i > 0; i--)
				Cols.put(MD.getColumnLabel(i).toLowerCase(), i);
			bFirst = bRow = RS.next();
			return bRow;
		} catch (SQLException E) {
			closeResult();
			throw error("select failed", sSQL, E);
		}
	}

	public boolean select(String sSQL) throws MException {
		return query(sSQL, null);
	}

	/** select * from sTable [where sWhere] [order by sOrder]; sTable becomes the current table, key id. */
	public boolean select(String sTable, String sWhere, String sOrder) throws MException {
		return select(sTable, "id", sWhere, sOrder);
	}

	public boolean select(String sTable, String sKey, String sWhere, String sOrder) throws MException {
		setTable(sTable, sKey);
		return query("select * from " + sTable + (sWhere != null ? " where " + sWhere : "")
			+ (sOrder != null ? " order by " + sOrder : ""), null);
	}

	/** select * from the current table where sColumn=iValue; the table and key stay. */
	public boolean select(String sColumn, int iValue) throws MException {
		return query("select * from " + sTable + " where " + sColumn + "=?", iValue);
	}

	public boolean next() throws MException {
		if (bFirst) {
			bFirst = false;
			return true;
		}
		bNewKey = false;
		try {
			bRow = RS != null && RS.next();
		} catch (SQLException E) {
			throw error("next failed", null, E);
		}
		return bRow;
	}

	public boolean isEOF() { return !bRow; }

	/** Looks through the whole result set for a row with sColumn == iValue and stays on it. */
	public boolean find(String sColumn, int iValue) throws MException {
		bFirst = bNewKey = false;
		if (RS == null) return false;
		try {
			RS.beforeFirst();
			while (bRow = RS.next())
				if (getInt(sColumn) == iValue) return true;
		} catch (SQLException E) {
			throw error("find failed", sColumn, E);
		}
		return false;
	}

	public boolean hasColumn(String sColumn) {
		return Cols != null && Cols.containsKey(sColumn.toLowerCase());
	}

	/** Index of a column of the current row; 0 for no row or an unknown column (logged). */
	private int index(String sColumn) {
		bFirst = false;
		if (!bRow) return 0;
		Integer i = Cols.get(sColumn.toLowerCase());
		if (i == null) Log.info("DbAccess: no column " + sColumn);
		return i != null ? i : 0;
	}

	private boolean isNewKey(String sColumn) {
		return bNewKey && (sColumn.equalsIgnoreCase(sKey) || sColumn.equalsIgnoreCase("id"));
	}

	/** The value of a column of the current row; null for SQL NULL, no row or an unknown column. */
	private Object get(String sColumn) throws MException {
		if (isNewKey(sColumn)) return iID;
		int i = index(sColumn);
		try {
			return i > 0 ? RS.getObject(i) : null;
		} catch (SQLException E) {
			throw error("get failed", sColumn, E);
		}
	}

	private static double number(Object o) {
		if (o instanceof Number) return ((Number)o).doubleValue();
		if (o instanceof Boolean) return ((Boolean)o) ? 1 : 0;
		if (o != null) try { return Double.parseDouble(o.toString().trim()); } catch (NumberFormatException E) { }
		return 0;
	}

	public int getInt(String sColumn) throws MException {
		Object o = get(sColumn);
		return o instanceof Number ? ((Number)o).intValue() : (int)number(o);
	}

	public long getLong(String sColumn) throws MException {
		Object o = get(sColumn);
		return o instanceof Number ? ((Number)o).longValue() : (long)number(o);
	}

	public double getDouble(String sColumn) throws MException {
		return number(get(sColumn));
	}

	public String getString(String sColumn) throws MException {
		if (isNewKey(sColumn)) return Integer.toString(iID);
		int i = index(sColumn);
		try {
			return i > 0 ? RS.getString(i) : null;
		} catch (SQLException E) {
			throw error("get failed", sColumn, E);
		}
	}

	public boolean getBoolean(String sColumn) throws MException {
		Object o = get(sColumn);
		if (o instanceof Boolean) return (Boolean)o;
		if (o instanceof String) return ((String)o).startsWith("t") || ((String)o).equals("1");
		return number(o) != 0;
	}

	/** A timestamp with its time of day, as java.sql.Date. */
	public java.sql.Date getDateTime(String sColumn) throws MException {
		Object o = get(sColumn);
		return o instanceof java.util.Date ? new java.sql.Date(((java.util.Date)o).getTime()) : null;
	}

	public java.sql.Date getDate(String sColumn) throws MException {
		return getDateTime(sColumn);
	}

	/** A geometry from (E)WKT text or from a raw geometry column (hex EWKB). */
	public Geom getGeom(String sColumn) throws MException {
		String s = getString(sColumn);
		if (s == null || s.length() == 0) return null;
		if (s.matches("[0-9A-Fa-f]+")) try {
			Geometry G = new WKBReader().read(WKBReader.hexToBytes(s));
			s = (G.getSRID() > 0 ? "SRID=" + G.getSRID() + ";" : "") + G.toText();
		} catch (Exception E) {
			throw new MException("DbAccess", "bad geometry", sColumn, null, E);
		}
		return Geom.getGeom(s);
	}

	public GeomLine getGeomLine(String sColumn) throws MException {
		Geom G = getGeom(sColumn);
		return G instanceof GeomLine ? (GeomLine)G : null;
	}

	public Point2D.Double[] getGeometryP(String sColumn) throws MException {
		Geom G = getGeom(sColumn);
		Point2D[] aP = G != null ? G.getCoordsArray() : null;
		if (aP == null) return null;
		Point2D.Double[] aPD = new Point2D.Double[aP.length];
		for (int i = aP.length; --i >= 0;)
			aPD[i] = new Point2D.Double(aP[i].getX(), aP[i].getY());
		return aPD;
	}

	// ------------------------------------------------------------------ writing

	public void setTable(String sTable, String sKey) {
		this.sTable = sTable;
		this.sKey = sKey;
		iEdit = 0;
		Values = null;
	}

	public void setTable(String sTable) {
		setTable(sTable, "id");
	}

	public void addNew() {
		iEdit = 1;
		Values = new LinkedHashMap<String, Object[]>();
	}

	/** Edits the row whose key is the current ID; the WHERE keeps this id even if the key is set anew. */
	public void edit() {
		iEdit = 2;
		iEditID = iID;
		Values = new LinkedHashMap<String, Object[]>();
	}

	public void edit(int iID) {
		setID(iID);
		edit();
	}

	/** Before edit() it picks the row; after addNew() it is the explicit key of the new row. */
	public void setID(int iID) {
		this.iID = iID;
		if (iEdit == 1) set(sKey, "?", iID);
	}

	public int getID() { return iID; }

	private void set(String sColumn, String sExpr, Object... aPar) {
		if (Values == null) addNew();
		Object[] aV = new Object[aPar.length + 1];
		aV[0] = sExpr;
		System.arraycopy(aPar, 0, aV, 1, aPar.length);
		Values.put(sColumn, aV);
	}

	public void setInt(String sColumn, int iValue) throws MException { set(sColumn, "?", iValue); }
	public void setInt(String sColumn, double dValue) throws MException { set(sColumn, "?", (int)Math.round(dValue)); }
	public void setLong(String sColumn, long lValue) throws MException { set(sColumn, "?", lValue); }
	public void setDouble(String sColumn, double dValue) throws MException { set(sColumn, "?", dValue); }
	public void setString(String sColumn, String sValue) throws MException { set(sColumn, "?", sValue); }
	public void setBoolean(String sColumn, boolean bValue) throws MException { set(sColumn, "?", bValue); }
	public void setNull(String sColumn) throws MException { set(sColumn, "NULL"); }

	public void setTime(String sColumn, java.util.Date aTime) throws MException {
		set(sColumn, "?", aTime != null ? new Timestamp(aTime.getTime()) : null);
	}

	/** The current time. */
	public void setTime(String sColumn) throws MException {
		setTime(sColumn, new java.util.Date());
	}

	/** A LINESTRING of nPoints interleaved x,y pairs in the column's SRID; one point is doubled. */
	public void setGeometry(String sColumn, double[] aXY, int nPoints) throws MException {
		StringBuilder sWKT = new StringBuilder("LINESTRING(");
		for (int i = 0; i < nPoints; i++)
			sWKT.append(i > 0 ? "," : "").append(aXY[2 * i]).append(' ').append(aXY[2 * i + 1]);
		if (nPoints == 1) sWKT.append(',').append(aXY[0]).append(' ').append(aXY[1]);
		set(sColumn, "st_geomfromtext(?, find_srid(current_schema()::text, ?, ?))", sWKT.append(')').toString(), sTable, sColumn);
	}

	public void setGeometryProj(String sColumn, Point2D aP, int iSRID) throws MException {
		set(sColumn, "st_setsrid(st_makepoint(?,?),?)", aP.getX(), aP.getY(), iSRID);
	}

	/** Geom.toString() is EWKT. */
	public void setGeom(String sColumn, Geom aGeom) throws MException {
		if (aGeom == null) setNull(sColumn);
		else set(sColumn, "st_geomfromewkt(?)", aGeom.toString());
	}

	/** Runs the INSERT (then getID() and the key column give the new key) or the UPDATE. */
	public void update() throws MException {
		if (iEdit == 0 || Values == null) throw new MException("DbAccess", "update without addNew or edit", sTable, null);
		StringBuilder sSQL = new StringBuilder();
		StringBuilder sVal = new StringBuilder();
		for (Map.Entry<String, Object[]> E : Values.entrySet()) {
			if (iEdit == 1) {
				sSQL.append(sSQL.length() > 0 ? "," : "").append(E.getKey());
				sVal.append(sVal.length() > 0 ? "," : "").append(E.getValue()[0]);
			} else sSQL.append(sSQL.length() > 0 ? "," : "").append(E.getKey()).append('=').append(E.getValue()[0]);
		}
		String sQuery = iEdit == 1
			? "insert into " + sTable + (Values.isEmpty() ? " default values" : " (" + sSQL + ") values (" + sVal + ")")
			: "update " + sTable + " set " + sSQL + " where " + sKey + "=?";
		if (iEdit == 2 && Values.isEmpty()) { iEdit = 0; return; }
		try {
			PreparedStatement Ps = iEdit == 1 ? con().prepareStatement(sQuery, new String[] { sKey }) : con().prepareStatement(sQuery);
			try {
				int i = 0;
				for (Object[] aV : Values.values())
					for (int j = 1; j < aV.length; j++) Ps.setObject(++i, aV[j]);
				if (iEdit == 2) Ps.setInt(++i, iEditID);
				Ps.executeUpdate();
				if (iEdit == 1) {
					ResultSet Keys = Ps.getGeneratedKeys();
					if (Keys.next()) iID = Keys.getInt(1);
					bNewKey = true;
				} else if (Values.containsKey(sKey)) iID = ((Number)Values.get(sKey)[1]).intValue();
			} finally { Ps.close(); }
		} catch (SQLException E) {
			throw error("update failed", sQuery, E);
		} finally {
			iEdit = 0;
			Values = null;
		}
	}

	public void setAutoCommit(boolean bAutoCommit) throws MException {
		try { con().setAutoCommit(bAutoCommit); } catch (SQLException E) { throw error("autocommit failed", null, E); }
	}

	/** Only has work to do after setAutoCommit(false). */
	public void commit() throws MException {
		try { if (!con().getAutoCommit()) Con.commit(); } catch (SQLException E) { throw error("commit failed", null, E); }
	}

	public void setFetchSize(int iFetchSize) throws MException {
		this.iFetchSize = iFetchSize;
	}

	private int execute(String sSQL, Object oPar) throws MException {
		try {
			PreparedStatement Ps = con().prepareStatement(sSQL);
			try {
				if (oPar != null) Ps.setObject(1, oPar);
				return Ps.executeUpdate();
			} finally { Ps.close(); }
		} catch (SQLException E) {
			throw error("delete failed", sSQL, E);
		}
	}

	/** Deletes rows of the current table; true if any was deleted. */
	public boolean delete(String sWhere) throws MException {
		return execute("delete from " + sTable + " where " + sWhere, null) > 0;
	}

	public void delete(String sTable, String sWhere) throws MException {
		execute("delete from " + sTable + " where " + sWhere, null);
	}

	public void delete(int iID) throws MException {
		execute("delete from " + sTable + " where " + sKey + "=?", iID);
	}

	/** Deletes the current row of the last select (by its key). */
	public void delete() throws MException {
		if (!bRow) return;
		boolean b = bNewKey;
		bNewKey = false;
		try { delete(getInt(sKey)); } finally { bNewKey = b; }
	}

	public Point2D callGeometry(Point2D aP, int iFrom, int iTo) throws MException {
		return Db.transform(new Point2D[] { aP }, iFrom, iTo)[0];
	}

	public Point2D callGeometry(Point2D aP, String sFrom, String sTo) throws MException {
		return callGeometry(aP, Integer.parseInt(sFrom.trim()), Integer.parseInt(sTo.trim()));
	}

	/** Closes the cursor and gives the connection back; never throws, may be called again, and the object may be used again. */
	public void close() {
		closeResult();
		iEdit = 0;
		Values = null;
		if (Con != null) Db.release(Con);
		Con = null;
		iFetchSize = 0;
	}
}
