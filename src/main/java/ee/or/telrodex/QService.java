package ee.or.telrodex;

import ee.or.is.ISServlet;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QService extends ee.or.is.QService {

    public QService(ISServlet aServlet) {
		super(aServlet);
	}

	/**
	 * A PropertyIsLike literal for ~*: where its tag has a wildCard (OGC), a regular expression of the whole value in
	 * which wildCard, singleChar and escapeChar (1.0: escape) stand for .*, . and the next character as it is; else the
	 * literal itself is the regular expression.
	 */
	public static String getLikeRegex(String sLikeTag, String sValue) {
		Map<String, String> aChars = new HashMap<String, String>();
		Matcher m = Pattern.compile("(wildCard|singleChar|escape)\\w*\\s*=\\s*\"(.)\"").matcher(sLikeTag);
		while (m.find())
			aChars.put(m.group(1), m.group(2));
		if (!aChars.containsKey("wildCard"))
			return sValue;
		StringBuilder aRegex = new StringBuilder("^");
		for (int i = 0; i < sValue.length(); i++) {
			String c = sValue.substring(i, i + 1);
			if (c.equals(aChars.get("escape")) && i + 1 < sValue.length())
				c = sValue.substring(++i, i + 1);
			else if (c.equals(aChars.get("wildCard"))) {
				aRegex.append(".*");
				continue;
			} else if (c.equals(aChars.get("singleChar"))) {
				aRegex.append('.');
				continue;
			}
			aRegex.append(Character.isLetterOrDigit(c.charAt(0)) ? c : "\\" + c);
		}
		return aRegex.append('$').toString();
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
