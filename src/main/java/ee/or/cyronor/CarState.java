/*
 * Defines a car state as a bit-mask rule over raw input state and rid, stored in table car_state.
 * It is loaded, saved, edited from form fields and written to XML like other data objects.
 * isCarState tests a state value against the rule. getStateColor reads the display colour lazily
 * from the stroke of an SVG element.
 */
package ee.or.cyronor;

import ee.or.db.DbAccess;
import ee.or.selnevio.GISServlet;
import ee.or.selnevio.MapGraphicSVG;
import ee.or.is.DOMData;
import ee.or.is.DataObject;
import ee.or.is.MException;
import ee.or.is.Sight;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CarState extends DataObject {

	private int iMask      = 0;
	private int iMaskValue = 0;
	private int iMaskRID   = 0;

	private String sStateColor = null;

	public CarState() {
		super();
	}

	/**
	 * Loads the colour on first use from the element "Path"+id; if that element is missing the
	 * value stays null and the lookup repeats on every call.
	 */
	public String getStateColor(MapGraphicSVG MapGr) {
		if (sStateColor == null)
			loadColor(MapGr.getDocument());
		return sStateColor;
	}

	public String getTableName() {
		return "car_state";
	}

	public DataObject createDataObject() {
		return new CarState();
	}

	public boolean load(DbAccess DbIn) throws MException {
		super.load(DbIn);
		iMask = DbIn.getInt("mask"); iMaskValue = DbIn.getInt("mask_value"); iMaskRID = DbIn.getInt("rid");
		return true;
	}

	public void loadColor(DOMData aDoc) {
		Element aPath = aDoc.Doc.getElementById("Path"+getID());
		if (aPath != null)
			sStateColor = aPath.getAttribute("stroke");
	}

	public void save(DbAccess DbIn) throws MException {
		super.save(DbIn);
		DbIn.setInt("mask", 		iMask);
		DbIn.setInt("mask_value", 	iMaskValue);
		DbIn.setInt("rid", 			iMaskRID);
	}

	public void setXML(DOMData Doc, Node Root) {
		super.setXML(Doc, Root);
		Doc.addChildNode(Root, "mask", 			iMask);
		Doc.addChildNode(Root, "mask_value", 	iMaskValue);
		// A rid of 99 is a wildcard and is left out of the XML.
		if (iMaskRID != 99)
		Doc.addChildNode(Root, "mask_rid", 		iMaskRID);
	}

	public void save(HttpServletRequest Request, Sight Sight) {
		super.save(Request, Sight);
		iMask 		= GISServlet.getParameterInt(Request, "ID_MASK");
		iMaskValue 	= GISServlet.getParameterInt(Request, "ID_MASK_VALUE");
		iMaskRID  	= GISServlet.getParameterInt(Request, "ID_MASK_RID");
	}

	public boolean isCarState(int iRID, int iState) {
		// With mask 3, value 1 and rid 99, state 5 (binary 101) gives 5&3 = 1 and matches for any
		// rid, while state 6 gives 2 and does not.
		if (((iState & iMask) == iMaskValue) && (iMaskRID == 99 || iMaskRID == iRID))
			return true;
		return false;
	}
}
