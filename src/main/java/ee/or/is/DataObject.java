package ee.or.is;

import ee.or.db.Database;
import ee.or.db.DbAccess;
import ee.or.selnevio.MapGraphic;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

/**
 * A stored object with an id and a name, kept in a row of getTableName() (columns id, name) and
 * usually in an OptionsList owned by its kind. Subclasses add their columns in load/save.
 */
public class DataObject implements OptionElement {

	private int iID = 0;
	private String sName = null;
	private OptionsList DataObjects = null;

	public DataObject() {
	}

	public DataObject(OptionsList DataObjects) {
		this.DataObjects = DataObjects;
	}

	public int getID() { return iID; }
	public void setID(int iID) { this.iID = iID; }
	public String getName() { return sName; }
	public void setName(String sName) { this.sName = sName; }

	public String getValue() { return Integer.toString(getID()); }
	public int getIntValue() { return getID(); }
	public String getUniqueName() { return getName(); }

	public OptionsList getDataObjects() { return DataObjects; }
	public void setDataObjects(OptionsList DataObjects) { this.DataObjects = DataObjects; }

	public String getTableName() { return null; }

	/** A new empty object of the same kind. */
	public DataObject createDataObject() { return new DataObject(); }

	public boolean load(DbAccess DbIn) throws MException {
		iID = DbIn.getInt("id");
		sName = DbIn.getString("name");
		return true;
	}

	public void save(DbAccess DbIn) throws MException {
		DbIn.setString("name", sName);
	}

	/** Form fields into this object. */
	public void save(HttpServletRequest Request, Sight aSight) {
		setName(Request.getParameter("ID_NAME"));
	}

	public void setXML(DOMData Doc, Node Root) {
		Doc.addChildNode(Root, "id", getID());
		Doc.addChildNode(Root, "name", getName());
	}

	public boolean isOK(Sight aSight) {
		if (getName() != null && getName().trim().length() > 0) return true;
		aSight.setError("Nimi on m\u00e4\u00e4ramata!");
		return false;
	}

	/** Whether the form may make new objects of this kind. */
	public boolean isNewForm() { return false; }

	public void set(DataObject DO) {
		iID = DO.iID;
		sName = DO.sName;
	}

	public void draw(MapGraphic MapGr) {
	}

	public void log(Sight aSight, String sMsg) {
		if (aSight != null) aSight.log(sMsg);
		else Log.info(sMsg);
	}

	/** Loads every row of getTableName() (ordered by id) into a new list, this object's list. */
	public OptionsList createDataObjects(Database Db) {
		DataObjects = new OptionsList();
		DbAccess DbIn = null;
		try {
			DbIn = new DbAccess(Db);
			if (DbIn.select(getTableName(), null, "id")) do {
				DataObject DO = createDataObject();
				DO.setDataObjects(DataObjects);
				if (DO.load(DbIn)) DataObjects.insert(DO);
			} while (DbIn.next());
		} catch (MException E) {
			Log.error(E);
		} finally {
			if (DbIn != null) DbIn.close();
		}
		return DataObjects;
	}

	/** Stores this object: a new row when it has no id yet (then it joins its list), else an update. */
	private boolean store(Sight aSight) {
		DbAccess DbOut = null;
		try {
			DbOut = new DbAccess(aSight.getDatabase());
			DbOut.setTable(getTableName());
			if (getID() > 0) DbOut.edit(getID());
			else DbOut.addNew();
			save(DbOut);
			DbOut.update();
			if (getID() <= 0) {
				setID(DbOut.getID());
				if (DataObjects != null) DataObjects.insert(this);
			}
			return true;
		} catch (MException E) {
			aSight.setError(E);
			return false;
		} finally {
			if (DbOut != null) DbOut.close();
		}
	}

	/** Loads this object's row anew. */
	private void reload(Sight aSight) {
		DbAccess DbIn = null;
		try {
			DbIn = new DbAccess(aSight.getDatabase());
			DbIn.setTable(getTableName());
			if (DbIn.select("id", getID())) load(DbIn);
		} catch (MException E) {
			Log.error(E);
		} finally {
			if (DbIn != null) DbIn.close();
		}
	}

	/** Deletes the row and takes the object out of its list. */
	public void remove(Sight aSight) {
		DbAccess DbOut = null;
		try {
			DbOut = new DbAccess(aSight.getDatabase());
			DbOut.setTable(getTableName());
			DbOut.delete(getID());
			if (DataObjects != null) DataObjects.remove(this);
		} catch (MException E) {
			aSight.setError(E);
		} finally {
			if (DbOut != null) DbOut.close();
		}
	}

	/**
	 * The form's ID_RETURN: 9 closes the form (-9); with bEdit, 1 saves the form fields (1 when
	 * stored, else 0) and 2 deletes the object (-9). Any other code is given back as it is.
	 */
	public int ctrlFormXML(HttpServletRequest Request, Sight aSight, boolean bEdit) {
		int iRet = Sight.getReturn(Request);
		if (iRet == 9) return -9;
		if (bEdit && iRet == 1) {
			save(Request, aSight);
			if (isOK(aSight) && store(aSight)) return 1;
			if (getID() > 0) reload(aSight); // a refused form leaves the stored values
			return 0;
		}
		if (bEdit && iRet == 2) {
			remove(aSight);
			return -9;
		}
		return iRet;
	}

	/** The form document: edit, return and this object's data (setXML) under the root. */
	public DOMData getFormXML(HttpServletRequest Request, Sight aSight, boolean bEdit, int iRet) throws ExceptionIS {
		DOMData Doc = aSight.getTemplate();
		Node Root = Doc.getRootNode();
		Doc.addChildNode(Root, "edit", bEdit);
		Doc.addChildNode(Root, "return", iRet);
		Doc.addChildNode(Root, "new", isNewForm());
		setXML(Doc, Doc.createChildNode(Root, "data"));
		aSight.addError(Doc);
		return Doc;
	}
}
