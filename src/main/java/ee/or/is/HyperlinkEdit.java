/*
 * Splits text shaped like name#link# into its name and link, keeping the raw text too; parts that
 * are not found keep their defaults.
 */
package ee.or.is;

public class HyperlinkEdit {
	String sHyperlink = null;
	String sName = "puudub";
	String sLink = " ";
	public HyperlinkEdit(String sText) {
		sHyperlink = sText;
		if (sText == null) return;
		int iS = sText.indexOf('#');
		// A leading '#' (index 0) keeps both defaults; "a#b#" gives name "a" and link "b", while
		// "a#b" with no second '#' leaves the link as " ".
		if (iS > 0) {
			sName = sText.substring(0, iS);
			int iE = sText.indexOf('#', ++iS);
			if (iE > 0) {
				sLink = sText.substring(iS, iE);
			}
		}
		
	}
	
	public String getLink() {
		return sLink;
	}
	
	public String getName() {
		return sName;
	}
	
	public String getHyperlink() {
		return sHyperlink;
	}
}
