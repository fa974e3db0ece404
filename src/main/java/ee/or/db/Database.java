package ee.or.db;

import ee.or.is.Log;
import ee.or.is.MException;
import ee.or.is.Sight;

import java.awt.geom.Point2D;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;

/**
 * One database (PostgreSQL with PostGIS) described by a DbDescr. Each DbAccess takes its own
 * JDBC connection from here and gives it back on close; idle connections are kept for reuse. The
 * helper queries of this class share one connection and are synchronized, so a Database may be
 * used by many threads.
 */
public class Database {

	static {
		try { Class.forName("org.postgresql.Driver"); } catch (ClassNotFoundException E) { }
	}

	private DbDescr DbDes;
	private Connection Con = null;
	private final ArrayList<Connection> Idle = new ArrayList<Connection>();

	public Database(DbDescr DbDes) throws MException {
		if (DbDes == null) throw new MException("Database", "no database descriptor", null, null);
		this.DbDes = DbDes;
		Con = connect();
	}

	/** The sight is not needed here; the form is kept for its caller. */
	public Database(DbDescr DbDes, Sight aSight) throws MException {
		this(DbDes);
	}

	/** A new JDBC connection, autocommit on. Strings are sent untyped, so PG casts them to the column type. */
	private Connection connect() throws MException {
		Properties Props = new Properties();
		if (DbDes.getUser() != null) Props.setProperty("user", DbDes.getUser());
		if (DbDes.getPassword() != null) Props.setProperty("password", DbDes.getPassword());
		Props.setProperty("stringtype", "unspecified");
		try {
			return DriverManager.getConnection(DbDes.getUrl(), Props);
		} catch (SQLException E) {
			throw new MException("Database", "connect failed", DbDes.getUrl(), null, E);
		}
	}

	/** A connection for one DbAccess: an idle one or a new one. */
	Connection getConnection() throws MException {
		synchronized (Idle) {
			if (!Idle.isEmpty()) return Idle.remove(Idle.size() - 1);
		}
		return connect();
	}

	/** Takes back a DbAccess connection; uncommitted work is rolled back. */
	void release(Connection aCon) {
		try {
			if (aCon.isClosed()) return;
			if (!aCon.getAutoCommit()) {
				aCon.rollback();
				aCon.setAutoCommit(true);
			}
			synchronized (Idle) { Idle.add(aCon); }
		} catch (SQLException E) {
			try { aCon.close(); } catch (SQLException E1) { }
		}
	}

	private Connection con() throws MException {
		try {
			if (Con == null || Con.isClosed()) Con = connect();
		} catch (SQLException E) {
			Con = connect();
		}
		return Con;
	}

	public boolean isOracle() {
		return false;
	}

	/** Time literal body, to be put in quotes: 2024-05-01 13:45:00. */
	public String getSQLTime(java.util.Date aDate) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(aDate);
	}

	public synchronized boolean hasTable(String sTable) {
		try {
			PreparedStatement Ps = con().prepareStatement("select to_regclass(?) is not null");
			try {
				Ps.setString(1, sTable);
				ResultSet RS = Ps.executeQuery();
				return RS.next() && RS.getBoolean(1);
			} finally { Ps.close(); }
		} catch (Exception E) {
			Log.info("hasTable " + sTable + ": " + E.getMessage());
			return false;
		}
	}

	/** Runs a query; the result set is not positioned. Close it with close(ResultSet). */
	public synchronized ResultSet execSelect(String sSQL) throws MException {
		Statement St = null;
		try {
			St = con().createStatement();
			return St.executeQuery(sSQL);
		} catch (SQLException E) {
			if (St != null) try { St.close(); } catch (SQLException E1) { }
			throw new MException("Database", "select failed", sSQL, null, E);
		}
	}

	public void close(ResultSet RS) {
		if (RS == null) return;
		try {
			Statement St = RS.getStatement();
			RS.close();
			if (St != null) St.close();
		} catch (SQLException E) { }
	}

	/** Column 1 of row 1 of the query as int, 0 when there is no row. */
	public synchronized int execCount(String sSQL) throws MException {
		ResultSet RS = execSelect(sSQL);
		try {
			return RS.next() ? RS.getInt(1) : 0;
		} catch (SQLException E) {
			throw new MException("Database", "count failed", sSQL, null, E);
		} finally { close(RS); }
	}

	/** JDBC column descriptions of a table: TABLE_NAME, COLUMN_NAME, TYPE_NAME, ... */
	public synchronized ResultSet getMetaData(String sTable) throws MException {
		try {
			return con().getMetaData().getColumns(null, null, sTable, null);
		} catch (SQLException E) {
			throw new MException("Database", "metadata failed", sTable, null, E);
		}
	}

	/** geometry_columns.type of a column (POINT, LINESTRING, ...), null when not registered. */
	public synchronized String getGeometryType(String sTable, String sColumn) throws MException {
		try {
			PreparedStatement Ps = con().prepareStatement(
				"select type from geometry_columns where f_table_name=? and f_geometry_column=?");
			try {
				Ps.setString(1, sTable);
				Ps.setString(2, sColumn);
				ResultSet RS = Ps.executeQuery();
				return RS.next() ? RS.getString(1) : null;
			} finally { Ps.close(); }
		} catch (SQLException E) {
			throw new MException("Database", "geometry type failed", sTable, sColumn, E);
		}
	}

	/** Transforms points from one SRID to another in the database (st_transform). */
	synchronized Point2D[] transform(Point2D[] aP, int iFrom, int iTo) throws MException {
		try {
			PreparedStatement Ps = con().prepareStatement(
				"select st_x(g), st_y(g) from (select st_transform(st_setsrid(st_makepoint(?,?),?),?) g) t");
			try {
				Point2D[] aP1 = new Point2D[aP.length];
				for (int i = 0; i < aP.length; i++) {
					if (aP[i] == null) continue;
					Ps.setDouble(1, aP[i].getX());
					Ps.setDouble(2, aP[i].getY());
					Ps.setInt(3, iFrom);
					Ps.setInt(4, iTo);
					ResultSet RS = Ps.executeQuery();
					RS.next();
					aP1[i] = new Point2D.Double(RS.getDouble(1), RS.getDouble(2));
					RS.close();
				}
				return aP1;
			} finally { Ps.close(); }
		} catch (SQLException E) {
			throw new MException("Database", "transform failed", iFrom + " -> " + iTo, null, E);
		}
	}

	/** null when the transformation fails. */
	public Point2D callGeometry(Point2D aP, String sFrom, String sTo) {
		try {
			return transform(new Point2D[] { aP }, Integer.parseInt(sFrom.trim()), Integer.parseInt(sTo.trim()))[0];
		} catch (Exception E) {
			return null;
		}
	}

	/** null when the transformation fails. */
	public Point2D[] callGeometry(Point2D[] aP, int iFrom, int iTo) {
		try {
			return aP != null ? transform(aP, iFrom, iTo) : null;
		} catch (MException E) {
			return null;
		}
	}

	/** Closes every connection; a later use opens new ones. */
	public synchronized void close() {
		try { if (Con != null) Con.close(); } catch (SQLException E) { }
		Con = null;
		synchronized (Idle) {
			for (Connection aCon : Idle)
				try { aCon.close(); } catch (SQLException E) { }
			Idle.clear();
		}
	}
}
