package ee.or.is;

import ee.or.db.DbAccess;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

/**
 * Usage counters of one session's user. This base counts errors; subclasses add their counters
 * and call super in load, save, add and setXML.
 */
public class UserStat {

	private Sight aSight = null;
	private String sUser = null;
	private int iID = 0;
	private int iErrors = 0;

	public UserStat() {
	}

	public UserStat(Sight aSight, HttpServletRequest Request) {
		this.aSight = aSight;
		sUser = Request.getRemoteUser();
	}

	public Sight getSight() { return aSight; }
	public int getID() { return iID; }
	public void incErrors() { iErrors++; }

	public void load(DbAccess DbIn) throws MException {
		iID = DbIn.getInt("id");
		iErrors = DbIn.getInt("errors");
	}

	/** Counters are written only for a stored record (id > 0). */
	public void save(DbAccess DbIn) throws MException {
		if (iID > 0) DbIn.setInt("errors", iErrors);
	}

	public void add(UserStat aStat) throws MException {
		iErrors += aStat.iErrors;
	}

	public void setXML(DOMData Doc, Node Root) {
		Doc.addChildNode(Root, "user", sUser);
		Doc.addChildNode(Root, "errors", iErrors);
	}
}
