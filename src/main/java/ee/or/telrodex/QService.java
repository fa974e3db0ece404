package ee.or.telrodex;

import ee.or.is.ISServlet;

public class QService extends ee.or.is.QService {

    public QService(ISServlet aServlet) {
		super(aServlet);
	}

	String[] aColNames = null;
	public void setColNames(String[] aColNames) {
		this.aColNames = aColNames;
	}

	String sSrid = null;
	public String getSrid() {
		return sSrid;
	}
	public void setSrid(String sSrid) {
		this.sSrid = sSrid;
	}

	/**
	  * Add Table and its Fields and Filter with TypeName
	  *
	  * @param sColName Name of Fields
	  * @param sTypeName Name of Table
	  */
	public boolean addQuery(String sColName, String sTypeName) {

		// If Cols for Fields declared,
		if (aColNames != null) {
			int i = aColNames.length;
			while (--i >= 0) {
				// If Name of Col on list
				if (aColNames[i].equalsIgnoreCase(sColName))
					return true;
			}
			// If the name of primary key Col
			if (getPKeyName().equalsIgnoreCase(sColName)) {
				return true;
			}
			// If not on list
			return false;
		}

		// Call Original
		return super.addQuery(sColName, sTypeName);
	}

	/**
	  * Return name of Feature Spatial field
	  *
	  * @return Name of Spatial Field
	  */
	public String getSpatialName() {
		return "koord";
	}

}
