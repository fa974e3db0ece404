/*
 * Describes a car event type stored in table car_event_type. It extends the generic data object
 * with a single status flag, carried through database load and save, form input (ID_STATUS) and
 * XML output. Each override calls the superclass first and then handles the flag, so the base
 * columns are always processed before status.
 */
package ee.or.cyronor;

import ee.or.db.DbAccess;
import ee.or.selnevio.GISServlet;
import ee.or.is.DOMData;
import ee.or.is.DataObject;
import ee.or.is.MException;
import ee.or.is.OptionsList;
import ee.or.is.Sight;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

public class CarEvent extends DataObject {

	boolean bStatus = false;

	public CarEvent() {
		super();
	}

	public CarEvent(OptionsList CarEvents) {
		super(CarEvents);
	}

	public String getTableName() {
		return "car_event_type";
	}

	public DataObject createDataObject() {
		return new CarEvent();
	}

	public boolean load(DbAccess DbIn) throws MException {
		super.load(DbIn);
		bStatus = DbIn.getBoolean("status");
		return true;
	}

	public void save(DbAccess DbIn) throws MException {
		super.save(DbIn);
		DbIn.setBoolean("status", bStatus);
	}

	public void save(HttpServletRequest Request, Sight Sight) {
		super.save(Request, Sight);
		bStatus 		= GISServlet.getParameterBoolean(Request, "ID_STATUS");
	}

	public void setXML(DOMData Doc, Node Root) {
		super.setXML(Doc, Root);
		Doc.addChildNode(Root, "status", bStatus);
	}

	public boolean isNewForm() {
		return true;
	}
}
