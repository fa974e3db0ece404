/*
 * A user account of the car application, kept in a table with the columns tunnus, parool, roll and
 * isik_id. Every valid account must be linked to a person: both load and isOK fail without one.
 * Role names come from a stored name or from the rights bits, where bit 1 means admin and bit 2
 * means kasutaja. A static helper removes every cached user of a person and clears that person's
 * rows from a second table.
 */
package ee.or.cyronor;

import ee.or.db.Database;
import ee.or.db.DbAccess;
import ee.or.is.DataObject;
import ee.or.is.ISServlet;
import ee.or.is.MException;
import ee.or.is.OptionsList;
import ee.or.is.Person;
import ee.or.is.Sight;
import ee.or.is.User;

import javax.servlet.http.HttpServletRequest;

public class CarUser extends User {

	public CarUser() {
		super();
	}

	public CarUser(HttpServletRequest request) {
		super(request);
	}

	public CarUser(OptionsList Persons) {
		super();
		setPersons(Persons);
	}

	public DataObject createDataObject() {
		return new CarUser(getPersons());
	}

	/**
	 * The person comes from the cached Persons list when one is set, otherwise from the database;
	 * load returns false if no person is found.
	 */
	public boolean load(DbAccess DbIn) throws MException {
		setPSW(DbIn.getString("parool"));
		setRoleName(DbIn.getString("roll"));
		setName(DbIn.getString("tunnus"));
		setUserID(DbIn.getInt("id"));
		iUserGroupID   = DbIn.getInt("user_group_id");
		int iPersonID = DbIn.getInt("isik_id");
		if (getPersons() != null)
			setPerson((Person)getPersons().getObjectByValue(iPersonID));
		else
			setPerson(DbIn.getDatabase(), iPersonID);
		if (getPerson() != null)
			return true;
		return false;
	}

	public boolean isOK(Sight Sight) {
		if (super.isOK(Sight)) {
			if (getPerson() != null)
				return true;
			Sight.setError("Isik on m\ufffd\ufffdramata!");
		}
		return false;
	}

	/**
	 * Expects a person to be set, as isOK checks, because its id is read directly.
	 */
	public void save(DbAccess DbIn) throws MException {
		DbIn.setString("tunnus", getName());
		DbIn.setString("parool", getPSW());
		DbIn.setString("roll", getRoleName());
		DbIn.setInt("isik_id", getPerson().getID());
	}

	/**
	 * Role 1 maps to admin, role 2 to kasutaja, and any other value to vaataja.
	 */
	public void setRole(Sight Sight, int iRole) {
		if (iRole == 1)
			setRoleName("admin");
		else if (iRole == 2)
			setRoleName("kasutaja");
		else
			setRoleName("vaataja");
	}

	public String getRoleName() {
		String sRole = super.getRoleName();
		// Without a stored name the role follows the rights bits, admin first, so rights 3 gives
		// admin.
		if (sRole == null)
			if (isAdmin())
				sRole = "admin";
			else
				if (isUser())
					sRole = "kasutaja";
				else
					sRole = "vaataja";
		return sRole;
	}

	public int getRoleID() {
		if (isAdmin())
			return 1;
		else
			if (isUser())
				return 2;
		return 0;
	}

	public boolean isAdmin() {
		if ((getRights()&1) == 1)
			return true;
		return false;
	}

	public boolean isUser() {
		if ((getRights()&2) == 2)
			return true;
		return false;
	}

	public void save(HttpServletRequest Request, Sight Sight) {
		setID(ISServlet.getParameterInt(Request, "ID_USER"));
		setName(Request.getParameter("ID_NAME"));
		int iPersonID = ISServlet.getParameterInt(Request, "ID_PERSON");
		setPerson(Sight.getDatabase(), iPersonID);
		int iRole = ISServlet.getParameterInt(Request, "ID_ROLE");
		setRole(Sight, iRole);
	}

	/**
	 * Returns null when the row is missing or the query fails; the access object is closed in
	 * every case.
	 */
	public String getName(Database Db, int iUserID) {
		String sName = null;
		DbAccess DbIn = null;
		try {
			DbIn = new DbAccess(Db);
			if (DbIn.select("user",  "id="+iUserID, null))
				sName = DbIn.getString("name_full");
		} catch(MException E) {
		} finally {
			if (DbIn != null)
				DbIn.close();
		}
		return sName;
	}

	public static void removeWithPerson(Sight aSight, int iPersonID) {
		OptionsList Users = (((CarsSight)aSight).getUsers());
		if (Users != null) {
			int i = Users.size();
			// Walks from the end, so removing entries during the loop cannot skip entries not yet
			// visited.
			while (--i >= 0) {
				CarUser aUser = (CarUser)Users.get(i);
				if (aUser.getPersonID() == iPersonID)
					aUser.remove(aSight);
			}
		}
		// Others
		DbAccess DbIn = null;
		try {
			DbIn = new DbAccess(aSight.getDatabase());
			// Also deletes the person's rows from a second table keyed by person_id; a failure is
			// recorded on the sight.
			DbIn.delete("eltel_user", "person_id="+iPersonID);
		} catch(MException E) {
			aSight.setError(E);
			return;
		} finally {
			if (DbIn != null)
			DbIn.close();
		}

	}

}
