package ee.or.is;

/**
 * Pieces of a plain HTML page built into a StringBuffer.
 */
public class FunHTML {

	public static String getHeadStart(String sTitle, String sCSS) {
		return "<!DOCTYPE html>\n<HTML>\n<HEAD>\n<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<TITLE>"
			+ sTitle + "</TITLE>\n<LINK rel=\"stylesheet\" type=\"text/css\" href=\"" + sCSS + "\">\n";
	}

	public static String getScript(String sSrc) {
		return "<SCRIPT type=\"text/javascript\" src=\"" + sSrc + "\"></SCRIPT>\n";
	}

	public static String getHeadEnd() {
		return "</HEAD>\n";
	}

	/**
	 * Opens the body and a form of that name and id (closed by the browser at the body's end).
	 */
	public static String getBodyStart(String sForm) {
		return "<BODY>\n<FORM name=\"" + sForm + "\" id=\"" + sForm + "\">\n";
	}

	/**
	 * An input with that id and name holding iValue, hidden when bHidden, with sText before it.
	 */
	public static String InputControl(String sID, String sText, int iValue, boolean bHidden) {
		return sText + "<INPUT type=\"" + (bHidden ? "hidden" : "text") + "\" id=\"" + sID + "\" name=\"" + sID
			+ "\" value=\"" + iValue + "\">\n";
	}
}
