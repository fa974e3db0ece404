package ee.or.is;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML document (Doc, null when nothing is loaded) with helpers to read, build and write it.
 * The node helpers work on nodes of any document. Absent children and attributes read as null,
 * numbers from absent or bad text as 0 (attributes as int: -1).
 */
public class DOMData {

	public Document Doc = null;

	String sFileXSL = null;
	boolean bHTML = true;
	private int iNodeID = 0;

	public DOMData() {
	}

	public DOMData(Document Doc) {
		this.Doc = Doc;
	}

	public DOMData(String sFileName) throws ExceptionIS {
		loadFromFile(sFileName);
	}

	public DOMData(String sFileName, String sFileXSL, boolean bHTML) throws ExceptionIS {
		this(sFileName);
		this.sFileXSL = sFileXSL;
		this.bHTML = bHTML;
	}

	/**
	 * The file, or with no file a new document with the root element sRootName.
	 */
	public DOMData(String sFileName, String sFileXSL, String sRootName) throws ExceptionIS {
		if (sFileName != null) loadFromFile(sFileName);
		else {
			Doc = newBuilder().newDocument();
			Doc.appendChild(Doc.createElement(sRootName));
		}
		this.sFileXSL = sFileXSL;
	}

	public DOMData(InputStream aIn) throws ExceptionIS {
		try {
			Doc = newBuilder().parse(aIn);
		} catch (Exception aE) {
			throw new ExceptionIS(aE, "parse stream");
		}
	}

	private static DocumentBuilder newBuilder() throws ExceptionIS {
		try {
			DocumentBuilderFactory aF = DocumentBuilderFactory.newInstance();
			aF.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			aF.setFeature("http://xml.org/sax/features/external-general-entities", false);
			aF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			aF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			aF.setXIncludeAware(false);
			return aF.newDocumentBuilder();
		} catch (Exception aE) {
			throw new ExceptionIS(aE, "DocumentBuilder");
		}
	}

	public void loadFromFile(String sFileName) throws ExceptionIS {
		try {
			Doc = newBuilder().parse(new File(sFileName));
		} catch (ExceptionIS aE) {
			throw aE;
		} catch (Exception aE) {
			throw new ExceptionIS(aE, sFileName);
		}
	}

	public void load(String sURL) throws ExceptionIS {
		load(sURL, null, null);
	}

	/**
	 * GET of sURL, or POST of aPost (as sContentType, default text/xml) when aPost is given; the
	 * answer becomes Doc.
	 */
	public void load(String sURL, DOMData aPost, String sContentType) throws ExceptionIS {
		try {
			HttpURLConnection aCon = (HttpURLConnection) new URL(sURL).openConnection();
			aCon.setConnectTimeout(30000);
			aCon.setReadTimeout(60000);
			if (aPost != null) {
				aCon.setRequestMethod("POST");
				aCon.setDoOutput(true);
				aCon.setRequestProperty("Content-Type", sContentType != null ? sContentType : "text/xml; charset=UTF-8");
				try (OutputStream aOut = aCon.getOutputStream()) {
					aPost.transform(null, new StreamResult(aOut));
				}
			}
			try (InputStream aIn = aCon.getInputStream()) {
				Doc = newBuilder().parse(aIn);
			}
		} catch (ExceptionIS aE) {
			throw aE;
		} catch (Exception aE) {
			throw new ExceptionIS(aE, sURL);
		}
	}

	public boolean isEmpty() {
		return Doc == null || Doc.getDocumentElement() == null;
	}

	public void close() {
		Doc = null;
	}

	/**
	 * A new number for each generated node id.
	 */
	public synchronized int getNodeID() {
		return ++iNodeID;
	}

	// reading

	public Node getRootNode() {
		return Doc != null ? Doc.getDocumentElement() : null;
	}

	/**
	 * The elements with that tag under aParent (the whole document when aParent is null), in
	 * document order.
	 */
	public NodeList getAllElements(Node aParent, String sTag) {
		if (aParent == null) aParent = Doc;
		return aParent instanceof Document ? ((Document) aParent).getElementsByTagName(sTag)
			: ((Element) aParent).getElementsByTagName(sTag);
	}

	/**
	 * The i-th (from 0) element with that tag under aParent, or null.
	 */
	public Element getNextElement(Element aParent, String sTag, int i) {
		return aParent == null && Doc == null ? null : (Element) getAllElements(aParent, sTag).item(i);
	}

	public Element getElement(Node aParent, String sTag) {
		return aParent == null && Doc == null ? null : (Element) getAllElements(aParent, sTag).item(0);
	}

	public Element getElement(String sTag) {
		return getElement(Doc, sTag);
	}

	public Element findElement(Element aParent, String sTag) {
		return getElement(aParent, sTag);
	}

	/**
	 * null when there is none.
	 */
	public ArrayList<Element> getElements(Node aParent, String sTag) {
		if (aParent == null && Doc == null) return null;
		NodeList aList = getAllElements(aParent, sTag);
		ArrayList<Element> aElems = new ArrayList<Element>();
		for (int i = 0; i < aList.getLength(); i++) aElems.add((Element) aList.item(i));
		return aElems.size() > 0 ? aElems : null;
	}

	/**
	 * The direct child with that (qualified) name, or null.
	 */
	public Node findChildNode(Node aParent, String sName) {
		for (Node aN = aParent != null ? aParent.getFirstChild() : null; aN != null; aN = aN.getNextSibling())
			if (sName.equals(aN.getNodeName())) return aN;
		return null;
	}

	public ArrayList<Node> findChildNodes(Node aParent, String sName) {
		ArrayList<Node> aNodes = new ArrayList<Node>();
		for (Node aN = aParent != null ? aParent.getFirstChild() : null; aN != null; aN = aN.getNextSibling())
			if (sName.equals(aN.getNodeName())) aNodes.add(aN);
		return aNodes;
	}

	public boolean isNode(Node aNode, String sName) {
		return findChildNode(aNode, sName) != null;
	}

	/**
	 * Detaches the named child and returns it (null if there is none).
	 */
	public Node removeNode(Node aParent, String sName) {
		Node aN = findChildNode(aParent, sName);
		if (aN != null) aParent.removeChild(aN);
		return aN;
	}

	public String getValue(Node aNode) {
		return aNode != null ? aNode.getTextContent() : null;
	}

	public String getValue(Node aParent, String sName) {
		return getValue(findChildNode(aParent, sName));
	}

	public String getChildValue(Node aParent, String sName) {
		return getValue(findChildNode(aParent, sName));
	}

	public int getIntValue(Node aNode) {
		try {
			return Integer.parseInt(getValue(aNode).trim());
		} catch (Exception aE) {
			return 0;
		}
	}

	public int getIntValue(Node aParent, String sName) {
		return getIntValue(findChildNode(aParent, sName));
	}

	public long getLongValue(Node aParent, String sName) {
		try {
			return Long.parseLong(getChildValue(aParent, sName).trim());
		} catch (Exception aE) {
			return 0;
		}
	}

	public double getDoubleValue(Node aParent, String sName) {
		try {
			return Double.parseDouble(getChildValue(aParent, sName).trim());
		} catch (Exception aE) {
			return 0;
		}
	}

	/**
	 * null when the element is null or has no such attribute.
	 */
	public String getElemAttr(Element aElem, String sAttr) {
		return aElem != null && aElem.hasAttribute(sAttr) ? aElem.getAttribute(sAttr) : null;
	}

	/**
	 * As getElemAttr; an absent attribute is logged at debug level 9 with sErrMsg.
	 */
	public String getElemAttr(Element aElem, String sAttr, String sErrMsg) {
		String sValue = getElemAttr(aElem, sAttr);
		if (sValue == null) Log.info(9, sErrMsg + " " + sAttr);
		return sValue;
	}

	/**
	 * The attribute of the first element with that tag in the document.
	 */
	public String getElemAttr(String sTag, String sAttr) {
		return getElemAttr(getElement(sTag), sAttr);
	}

	/**
	 * -1 when absent or not a number.
	 */
	public int getElemAttrInt(Element aElem, String sAttr) {
		try {
			return Integer.parseInt(getElemAttr(aElem, sAttr).trim());
		} catch (Exception aE) {
			return -1;
		}
	}

	public int getElemAttrInt(String sTag, String sAttr) {
		return getElemAttrInt(getElement(sTag), sAttr);
	}

	/**
	 * 0 when absent or not a number.
	 */
	public double getElemAttrDouble(Element aElem, String sAttr) {
		try {
			return Double.parseDouble(getElemAttr(aElem, sAttr).trim());
		} catch (Exception aE) {
			return 0;
		}
	}

	/**
	 * true for "true" (case ignored) or "1"; false when absent.
	 */
	public boolean getElemAttrBoolean(Element aElem, String sAttr) {
		String sValue = getElemAttr(aElem, sAttr);
		return sValue != null && (sValue.trim().equalsIgnoreCase("true") || sValue.trim().equals("1"));
	}

	// building

	private static Document getOwner(Node aNode) {
		return aNode instanceof Document ? (Document) aNode : aNode.getOwnerDocument();
	}

	public Node createChildNode(Node aParent, String sName) {
		return aParent.appendChild(getOwner(aParent).createElement(sName));
	}

	public Node addChildNode(Node aParent, String sName) {
		return createChildNode(aParent, sName);
	}

	/**
	 * Appends <sName>sValue</sName> (empty for null).
	 */
	public Node addChildNode(Node aParent, String sName, String sValue) {
		Node aN = createChildNode(aParent, sName);
		if (sValue != null) aN.appendChild(getOwner(aParent).createTextNode(sValue));
		return aN;
	}

	public Node addChildNode(Node aParent, String sName, int iValue) {
		return addChildNode(aParent, sName, Integer.toString(iValue));
	}

	public Node addChildNode(Node aParent, String sName, long lValue) {
		return addChildNode(aParent, sName, Long.toString(lValue));
	}

	public Node addChildNode(Node aParent, String sName, double dValue) {
		return addChildNode(aParent, sName, Double.toString(dValue));
	}

	public Node addChildNode(Node aParent, String sName, boolean bValue) {
		return addChildNode(aParent, sName, Boolean.toString(bValue));
	}

	/**
	 * <sName><x>..</x><y>..</y></sName>, empty for a null point.
	 */
	public Node addChildNode(Node aParent, String sName, Point2D P) {
		Node aN = createChildNode(aParent, sName);
		if (P != null) {
			addChildNode(aN, "x", P.getX());
			addChildNode(aN, "y", P.getY());
		}
		return aN;
	}

	/**
	 * The texts joined by ',' (e.g. "x y,x y"); empty for null.
	 */
	public Node addChildNode(Node aParent, String sName, String[] aValues) {
		StringBuffer aBuf = new StringBuffer();
		for (int i = 0; aValues != null && i < aValues.length; i++) aBuf.append(i > 0 ? "," : "").append(aValues[i]);
		return addChildNode(aParent, sName, aBuf.toString());
	}

	/**
	 * <sName><marker><x/><y/><tooltip/></marker>...</sName>
	 */
	public Node addChildNode(Node aParent, String sName, Point[] Ps, String[] aTooltips) {
		Node aN = createChildNode(aParent, sName);
		for (int i = 0; Ps != null && i < Ps.length; i++) {
			Node aM = createChildNode(aN, "marker");
			addChildNode(aM, "x", Ps[i].x);
			addChildNode(aM, "y", Ps[i].y);
			if (aTooltips != null && i < aTooltips.length) addChildNode(aM, "tooltip", aTooltips[i]);
		}
		return aN;
	}

	private static String join(int[] aValues, int iStart, int iStep) {
		StringBuffer aBuf = new StringBuffer();
		for (int i = iStart; aValues != null && i < aValues.length; i += iStep) aBuf.append(i > iStart ? "," : "").append(aValues[i]);
		return aBuf.toString();
	}

	/**
	 * The values joined by ','; bAll is always true in the code (the whole array).
	 */
	public Node addChildNode(Node aParent, String sName, int[] aValues, boolean bAll) {
		return addChildNode(aParent, sName, join(aValues, 0, 1));
	}

	/**
	 * Every second value from iOffset (x,y pairs: 0 gives the x, 1 the y values), joined by ','.
	 */
	public Node addChildNode(Node aParent, String sName, int[] aValues, int iOffset, boolean bPairs) {
		return addChildNode(aParent, sName, join(aValues, iOffset, bPairs ? 2 : 1));
	}

	/**
	 * The options as <option value=".." [selected="true"]>name</option> children of aParent; the
	 * one whose value is sSel is selected.
	 */
	public Node addChildNode(Node aParent, OptionsList aOpts, String sSel, boolean bEmpty, boolean bMulti) {
		for (int i = 0; aOpts != null && i < aOpts.size(); i++) {
			OptionElement aO = aOpts.get(i);
			addOption(aParent, aO.getValue(), aO.getName(), sSel != null && sSel.equals(aO.getValue()));
		}
		return aParent;
	}

	private void addOption(Node aParent, String sValue, String sName, boolean bSelected) {
		Node aN = addChildNode(aParent, "option", sName);
		setElemAttr(aN, "value", sValue != null ? sValue : "");
		if (bSelected) setElemAttr(aN, "selected", "true");
	}

	public Node addChildNode(Node aParent, String sName, OptionsList aOpts, String sSel, boolean bEmpty, boolean bMulti) {
		return addChildNode(createChildNode(aParent, sName), aOpts, sSel, bEmpty, bMulti);
	}

	/**
	 * As above, the option whose getIntValue() is iSel selected.
	 */
	public Node addChildNode(Node aParent, String sName, OptionsList aOpts, int iSel, boolean bEmpty, boolean bMulti) {
		Node aN = createChildNode(aParent, sName);
		for (int i = 0; aOpts != null && i < aOpts.size(); i++) {
			OptionElement aO = aOpts.get(i);
			addOption(aN, aO.getValue(), aO.getName(), aO.getIntValue() == iSel);
		}
		return aN;
	}

	public Node addChildNode(Node aParent, String sName, OptionsList aOpts, boolean bEmpty) {
		return addChildNode(aParent, sName, aOpts, (String) null, bEmpty, false);
	}

	/**
	 * Options from plain lists; with no values the names are the values.
	 */
	public Node addChildNode(Node aParent, String sName, ArrayList<?> aNames, ArrayList<?> aValues, String sSel, boolean bEmpty, boolean bMulti) {
		Node aN = createChildNode(aParent, sName);
		for (int i = 0; aNames != null && i < aNames.size(); i++) {
			String sValue = String.valueOf(aValues != null ? aValues.get(i) : aNames.get(i));
			addOption(aN, sValue, String.valueOf(aNames.get(i)), sValue.equals(sSel));
		}
		return aN;
	}

	public Node addChildNodeDateTime(Node aParent, String sName, Date aDate) {
		return addChildNode(aParent, sName, aDate != null ? GlobalDate.getDateTimeStringS(aDate) : null);
	}

	/**
	 * Seconds as h:mm:ss.
	 */
	public Node addChildNodeTimeS(Node aParent, String sName, int iSeconds) {
		return addChildNode(aParent, sName, iSeconds / 3600 + ":" + String.format("%02d:%02d", iSeconds / 60 % 60, iSeconds % 60));
	}

	public void setChildNode(Node aParent, String sName, Point2D P) {
		removeNode(aParent, sName);
		addChildNode(aParent, sName, P);
	}

	/**
	 * Sets the text of the child, adding the child when it is absent.
	 */
	public void setChildNodeValue(Node aParent, String sName, String sValue) {
		Node aN = findChildNode(aParent, sName);
		if (aN == null) addChildNode(aParent, sName, sValue);
		else aN.setTextContent(sValue);
	}

	public void setChildNodeValue(Node aParent, String sName, int iValue) {
		setChildNodeValue(aParent, sName, Integer.toString(iValue));
	}

	public void setChildNodeValue(Node aParent, String sName, boolean bValue) {
		setChildNodeValue(aParent, sName, Boolean.toString(bValue));
	}

	public void setChildNodeValue(Node aParent, String sName, int[] aValues, int iOffset, boolean bPairs) {
		setChildNodeValue(aParent, sName, join(aValues, iOffset, bPairs ? 2 : 1));
	}

	public void setElemAttr(Node aNode, String sAttr, String sValue) {
		((Element) aNode).setAttribute(sAttr, sValue);
	}

	public void setElemAttr(Node aNode, String sAttr, int iValue) {
		setElemAttr(aNode, sAttr, Integer.toString(iValue));
	}

	// output

	public void setFileXSL(Sight aSight, String sFileXSL) {
		this.sFileXSL = sFileXSL;
	}

	public String getFileXSL() {
		return sFileXSL;
	}

	public void setHTML(boolean bHTML) {
		this.bHTML = bHTML;
	}

	public boolean isHTML() {
		return bHTML;
	}

	/**
	 * Doc through the stylesheet file (null: as it is, UTF-8) into aResult.
	 */
	private void transform(File aXSL, Result aResult) throws ExceptionIS {
		try {
			// the JDK's own XSLT: the old Xalan that batik brings along fails on file results
			TransformerFactory aTF = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
			Transformer aT = aXSL != null ? aTF.newTransformer(new StreamSource(aXSL)) : aTF.newTransformer();
			if (aXSL == null) aT.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			aT.transform(new DOMSource(Doc), aResult);
		} catch (Exception aE) {
			throw new ExceptionIS(aE, aXSL != null ? aXSL.getPath() : "write XML");
		}
	}

	public void write(HttpServletResponse aResponse) throws ExceptionIS {
		write(aResponse, "text/xml");
	}

	public void write(HttpServletResponse aResponse, String sContentType) throws ExceptionIS {
		aResponse.setContentType(sContentType);
		aResponse.setCharacterEncoding("UTF-8");
		try {
			transform(null, new StreamResult(aResponse.getOutputStream()));
		} catch (java.io.IOException aE) {
			throw new ExceptionIS(aE, "Response.getOutputStream");
		}
	}

	/**
	 * Debug dump; a failure is only logged.
	 */
	public void writeFile(String sFullName) {
		try {
			transform(null, new StreamResult(new File(sFullName)));
		} catch (Exception aE) {
			Log.log(aE);
		}
	}

	/**
	 * sName gets ".xml" when it has no extension.
	 */
	public void writeFile(String sDir, String sName) throws ExceptionIS {
		transform(null, new StreamResult(new File(sDir, sName.indexOf('.') < 0 ? sName + ".xml" : sName)));
	}

	/**
	 * HTML through WEB-INF/xsl/<sFileXSL>.xsl, or WEB-INF/xsl/Default.xsl when that file is
	 * missing.
	 */
	public void writeXSL(PrintWriter aOut, Sight aSight) throws ExceptionIS {
		File aXSL = new File(ISServlet.getRealPath("WEB-INF/xsl/" + sFileXSL + ".xsl"));
		if (sFileXSL == null || !aXSL.isFile()) aXSL = new File(ISServlet.getRealPath("WEB-INF/xsl/Default.xsl"));
		transform(aXSL, new StreamResult(aOut));
		aOut.flush();
	}
}
