package ee.or.db;

import ee.or.is.MException;

import java.sql.Connection;
import java.text.SimpleDateFormat;

/**
 * A JDBC connection of a Database with what differs between database systems: how new keys are
 * got (before the INSERT from a sequence, or after it) and the date format of SQL literals.
 */
public abstract class DbConnection {

	protected Database Db;
	protected Connection Con;

	public DbConnection(Database db, Connection con) throws MException {
		if (con == null) throw new MException("DbConnection", "no connection", null, null);
		this.Db = db;
		this.Con = con;
	}

	public abstract boolean supportsPreKey() throws MException;

	public abstract boolean supportsPostKey() throws MException;

	public abstract SimpleDateFormat getSimpleDateFormat() throws MException;
}
