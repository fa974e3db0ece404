/*
 * A user role record in table user_role that holds a rights bit field. The field is loaded, saved,
 * read from form field ID_RIGHTS and written to XML, and each step calls the superclass handling
 * first.
 */
package ee.or.cyronor;

import ee.or.db.DbAccess;
import ee.or.is.DOMData;
import ee.or.is.DataObject;
import ee.or.is.ISServlet;
import ee.or.is.MException;
import ee.or.is.Sight;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

public class CarUserRole extends DataObject {

	int iRights = 0;

	public String getTableName() {
		return "user_role";
	}

	public DataObject createDataObject() {
		return new CarUserRole();
	}

	public boolean load(DbAccess DbIn) throws MException {
		super.load(DbIn);
		iRights = DbIn.getInt("rights");
		return true;
	}

	public void save(DbAccess DbIn) throws MException {
		super.save(DbIn);
		DbIn.setInt("rights", iRights);
	}

	public void save(HttpServletRequest Request, Sight Sight) {
		super.save(Request, Sight);
		iRights = ISServlet.getParameterInt(Request, "ID_RIGHTS");
	}

	public void setXML(DOMData Doc, Node Root) {
		super.setXML(Doc, Root);
		Doc.addChildNode(Root, "rights", iRights);
	}

	public int getRights() {
		return iRights;	}

}
