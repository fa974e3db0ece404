package ee.or.is;

import ee.or.db.Database;
import ee.or.db.DbAccess;

import javax.servlet.http.HttpServletRequest;

/**
 * A user of the application (table kasutaja: id, tunnus, parool, roll, user_group_id, isik_id).
 * The login is the name. Rights come from the role: admin 1+2, kasutaja 2, comp 4, vaataja 0.
 */
public class User extends DataObject {

	protected int iUserGroupID = 0;
	private String sRoleName = null;
	private String sPSW = null;
	private int iPersonID = 0;
	private Person aPerson = null;
	private OptionsList Persons = null;

	private static final String[] ROLES = { "admin", "kasutaja", "comp" };

	public User() {
		super();
	}

	/** The container's signed-in user; the role is the first of admin, kasutaja, comp it grants. */
	public User(HttpServletRequest Request) {
		super();
		setName(Request.getRemoteUser());
		for (String sRole : ROLES)
			if (Request.isUserInRole(sRole)) {
				setRoleName(sRole);
				break;
			}
	}

	public String getTableName() {
		return "kasutaja";
	}

	public DataObject createDataObject() {
		return new User();
	}

	public void setUserID(int iID) { setID(iID); }
	public int getUserGroupID() { return iUserGroupID; }
	public String getRoleName() { return sRoleName; }
	public void setRoleName(String sRoleName) { this.sRoleName = sRoleName; }
	public String getPSW() { return sPSW; }
	public void setPSW(String sPSW) { this.sPSW = sPSW; }

	public int getRights() {
		if ("admin".equals(sRoleName)) return 3;
		if ("kasutaja".equals(sRoleName)) return 2;
		if ("comp".equals(sRoleName)) return 4;
		return 0;
	}

	public boolean isAdmin() { return (getRights() & 1) == 1; }
	public boolean isComp() { return (getRights() & 4) == 4; }

	public OptionsList getPersons() { return Persons; }
	public void setPersons(OptionsList Persons) { this.Persons = Persons; }
	public Person getPerson() { return aPerson; }
	public int getPersonID() { return aPerson != null ? aPerson.getID() : iPersonID; }

	public void setPerson(Person aPerson) {
		this.aPerson = aPerson;
		iPersonID = aPerson != null ? aPerson.getID() : 0;
	}

	/** Loads the person from the database; null when there is no such row. */
	public void setPerson(Database Db, int iPersonID) {
		this.iPersonID = iPersonID;
		aPerson = null;
		DbAccess DbIn = null;
		try {
			DbIn = new DbAccess(Db);
			Person P = new Person();
			DbIn.setTable(P.getTableName());
			if (DbIn.select("id", iPersonID) && P.load(DbIn)) aPerson = P;
		} catch (MException E) {
			Log.error(E);
		} finally {
			if (DbIn != null) DbIn.close();
		}
	}
}
