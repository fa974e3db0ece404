/*
 * Serves WFS requests over HTTP GET. doGet reads the REQUEST parameter, hands off to a
 * capabilities, describe-feature-type or get-feature handler, and turns a positive return code
 * into an OWS exception document built from a template. Each handler loads an XML template from
 * the WFS folder and fills it from the WFSClient/Layer entries of the configuration; the last two
 * also open a database for the request and close it in finally. GetFeature builds an SQL WHERE
 * clause from BBOX, CQL_FILTER or an OGC FILTER, which is parsed by hand with string searches,
 * recursing through And/Or/Not into comparison, spatial and identifier predicates. The request URL
 * is captured on the first request and reused as namespace URI and online resource in later
 * responses.
 */
package ee.or.telrodex;

import ee.or.db.Database;
import ee.or.db.DbDescr;
import ee.or.selnevio.GISServlet;
import ee.or.selnevio.Projection;
import ee.or.is.Config;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalData;
import ee.or.is.GlobalDate;
import ee.or.is.GlobalFunc;
import ee.or.is.GlobalGIS;
import ee.or.is.ISServlet;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Servlet for WFS
 */
public class WFSServlet extends GISServlet
{
private final static long serialVersionUID = 1L;

/**
 * Set by the first doGet and never reset, so every later response carries the URL of the first
 * request this instance served; used as online resource, schema target namespace and namespace
 * URI.
 */
private String sUrl=null;
private String getUrl()
{
	return sUrl;
}
/**
 * Prefix for published feature type names; capabilities, DescribeFeatureType and GetFeature all
 * use it, so a layer named roads is published as his:roads.
 */
private String sNameSpace="his";
/**
 * Returns the name with the namespace prefix, e.g. roads gives his:roads, or the bare name when
 * sNameSpace is null.
 */
private String getName(String sName)
{
	if(sNameSpace != null)
		return sNameSpace+":"+sName;
	return sName;
}

// ==========================================

public boolean isMain()
{
	return false;
}

public void initSight()
{
}

/** Uus p\ufffd\ufffdring WFS liidesega servleti tarvis
 * @return pringuservice
 */
public ee.or.is.QService createQService()
{
	// Each call gives a new QService bound to this servlet; doGetFeature makes one per layer pass,
	// so table, ID and column settings do not carry from one layer to the next.
	return new QService(this);
}

public void init(ServletConfig servconf) throws ServletException
{
	// Called before super.init so the log name is already set when the base initialisation runs.
	setDefaultLogFileName("WFSServlet");
      super.init(servconf);
	log("************** WFSServlet 1.0.0 init end ************************");
}

public void destroy()
{
	log("************** WFSServlet destroy ************************");
       super.destroy();
}

// ---------------------------------------------------------------------------

public void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
	 throws ServletException
{
	// Captured once, from whichever request arrives first; later requests reuse the stored value.
	if(sUrl == null)
	{
		sUrl = aRequest.getRequestURL().toString();
		int i=sUrl.indexOf("?");
		if(i > 0)
			sUrl=sUrl.substring(i);
	}

	if(isDebug(98))
		log("request: "+aRequest.getQueryString());
	// Start time for the debug timing logged at the end of doGet.
	long lSTime=(new java.util.Date()).getTime();

	// On the first request of a new day reload recreates the log catalog before the request is
	// handled.
	if(isNewDay())
		reload();

	// A missing REQUEST is served as DescribeFeatureType, but its return code is not stored, so no
	// exception document follows it. Unknown values give code 3. GetCapabilities returns nothing
	// and writes its own error document.
	String sReq=ISServlet.getParameterString(aRequest, "REQUEST");
	int iRet=0;
	if(sReq == null)
		this.doDescribeFeatureType(aRequest, aResponse);
	else if(sReq.equals("GetCapabilities"))
		this.doGetCapabilities(aRequest, aResponse);
	else if(sReq.equals("DescribeFeatureType"))
		iRet=this.doDescribeFeatureType(aRequest, aResponse);
	else if(sReq.equals("GetFeature"))
		iRet=this.doGetFeature(aRequest, aResponse);
	else
		iRet=3;
	// Code 1 maps to MissingParameterValue, 3 to InvalidRequest, and any other positive code (e.g.
	// 2 from the Between filter) to OperationNotSupported. Zero means the handler already wrote
	// its answer; -1 (no database descriptor) writes nothing at all.
	if(iRet > 0)
	{
		try
		{
			DOMData aDoc=new DOMData(ISServlet.getRealPath("WFS/Error.xml"));
			Node aRoot=aDoc.getRootNode();
			Node aEx=aDoc.findChildNode(aRoot, "ows:Exception");
			switch(iRet)
			{
			case 1:
				aDoc.setElemAttr(aEx, "exceptionCode", "MissingParameterValue");
				aDoc.setChildNodeValue(aEx, "ows:ExceptionText", "Missing Parameter Value");
				break;
			case 3:
				aDoc.setElemAttr(aEx, "exceptionCode", "InvalidRequest");
				aDoc.setChildNodeValue(aEx, "ows:ExceptionText", "Invalid Request: "+sReq);
				break;
			default:
				aDoc.setElemAttr(aEx, "exceptionCode", "OperationNotSupported");
				aDoc.setChildNodeValue(aEx, "ows:ExceptionText", "Operation Not Supported");
				break;
			}
			aDoc.write(aResponse);
		}
		catch(Exception aE)
		{
			// A failure while building or writing the error document is only logged; the client
			// gets no body from this step.
			log(aE);
		}
	}

	if(isDebug(98))
		log("Response "+sReq+" time: "+GlobalFunc.getPeriod(lSTime));
}

// ---------------------------------------------------------------------------

private void doGetCapabilities(HttpServletRequest aRequest, HttpServletResponse aResponse)
{
	try
	{
		// The template holds one FeatureType element that serves as the pattern for every
		// configured layer.
		DOMData aDoc=new DOMData(ISServlet.getRealPath("WFS/GG.xml"));
		Node aRoot=aDoc.getRootNode();

		String sUrl=getUrl();
		// Every Get and Post element gets the stored URL plus '?' as onlineResource. Only
		// attributes change, so walking the list backwards does not disturb it.
		NodeList aGets=aDoc.Doc.getElementsByTagName("Get");
		if(aGets != null)
		{
			Node aGet;
			int i=aGets.getLength();
			while(--i >= 0)
			{
				aGet=aGets.item(i);
				aDoc.setElemAttr(aGet, "onlineResource", sUrl+"?");
			}
		}

		aGets=aDoc.Doc.getElementsByTagName("Post");
		if(aGets != null)
		{
			Node aGet;
			int i=aGets.getLength();
			while(--i >= 0)
			{
				aGet=aGets.item(i);
				aDoc.setElemAttr(aGet, "onlineResource", sUrl+"?");
			}
		}

		Config aConf=getConfig();
		Node aConfRoot=aConf.getRootNode();

		// Without WFSClient, without Layer entries, or without FeatureTypeList/FeatureType in the
		// template, the document is sent with only the URLs changed.
		Node aWfs=aConf.findChildNode(aConfRoot, "WFSClient");
		if(aWfs != null)
		{
			ArrayList<Node> aLayers=aConf.findChildNodes(aWfs, "Layer");
			if(aLayers != null)
			{
				Node aFeatures=aDoc.findChildNode(aRoot, "FeatureTypeList");
				if(aFeatures != null)
				{
					Node aFeature0=aDoc.findChildNode(aFeatures, "FeatureType");
					if(aFeature0 != null)
					{
						Node aLayer;
						Node aFeature;
						String sName, sTitle, sAbstract;
						for(int i=0; i < aLayers.size(); i++)
						{
							aLayer=aLayers.get(i);
							// The first layer fills the template node itself; later layers clone
							// it deeply, so each clone starts with the first layer's values, which
							// are then overwritten. Three layers give the template filled for
							// layer 0 plus two appended clones.
							aFeature=((i == 0) ? aFeature0 : aFeature0.cloneNode(true));

							// A missing Name, Title or Abstract attribute becomes an empty string.
							// The name always gets the prefix, so an empty Name is published as
							// "his:".
							sName=aConf.getElemAttr((Element)aLayer, "Name");
							if(sName == null)
								sName="";
							aDoc.setChildNodeValue(aFeature, "Name", sNameSpace+":"+sName);

							sTitle=aConf.getElemAttr((Element)aLayer, "Title");
							if(sTitle == null)
								sTitle="";
							aDoc.setChildNodeValue(aFeature, "Title", sTitle);

							sAbstract=aConf.getElemAttr((Element)aLayer, "Abstract");
							if(sAbstract == null)
								sAbstract="";
							aDoc.setChildNodeValue(aFeature, "Abstract", sAbstract);

							if(i > 0)
								aFeatures.appendChild(aFeature);
						}
					}
				}
			}
		}

		if(isDebug(98))
			aDoc.writeFile(getLogCatName(), "GetCapabilitiesWfs");
		aDoc.write(aResponse);
	}
	catch(Throwable aE)
	{
		// Any Throwable, including Errors, sends Error.xml with the throwable's text.
		// exceptionCode keeps its template value, and a failure while writing that document is
		// ignored before the original error is logged.
		try
		{
			DOMData aDoc=new DOMData(ISServlet.getRealPath("WFS/Error.xml"));
			Node aRoot=aDoc.getRootNode();
			Node aEx=aDoc.findChildNode(aRoot, "ows:Exception");
			aDoc.setChildNodeValue(aEx, "ows:ExceptionText", aE.toString());
			aDoc.write(aResponse);
		}
		catch(Exception aE2){}
		log(aE);
	}
}

// ---------------------------------------------------------------------------

private int doDescribeFeatureType(HttpServletRequest aRequest, HttpServletResponse aResponse)
{
	// Opened per call and closed in finally on every exit, including the early returns inside the
	// loop.
	Database aDb=null;
	try
	{
		// -1 means no database is configured; doGet writes no exception document for non-positive
		// codes.
		DbDescr aDbDes=appconfig.getDatabaseDescriptor();
		if(aDbDes == null)
			return -1;
		aDb=new Database(aDbDes);

		Config aConf=getConfig();
		Node aConfRoot=aConf.getRootNode();

		Node aWfs=aConf.findChildNode(aConfRoot, "WFSClient");
		if(aWfs != null)
		{
			ArrayList<Node> aLayers=aConf.findChildNodes(aWfs, "Layer");
			// TYPENAME is a comma-separated list, e.g. "his:roads,rivers" gives two entries.
			// Without it, every configured layer is described.
			String sLayers=ISServlet.getParameterString(aRequest, "TYPENAME");
			int nLayers=0;
			String[] ssLayers=null;
			if(sLayers != null)
			{
				ssLayers=sLayers.split(",");
				nLayers=ssLayers.length;
			}

			// The request URL becomes both the schema target namespace and the URI bound to the
			// sNameSpace prefix.
			DOMData aDoc=new DOMData(ISServlet.getRealPath("WFS/DFT.xml"));
			Node aRoot=aDoc.getRootNode();
			aDoc.setElemAttr(aRoot, "targetNamespace", sUrl);
			aDoc.setElemAttr(aRoot, "xmlns:"+sNameSpace, sUrl);
			// The first xsd:element stays in place as the pattern. The complexType is detached,
			// and only its clones are appended, one per layer.
			Node aElement0=aDoc.findChildNode(aRoot, "xsd:element");
			Node aType0=aDoc.removeNode(aRoot, "xsd:complexType");
			int i=0;
			// With TYPENAME the loop stops when i reaches the list length, checked at the top of
			// each pass. Without it the loop runs once per configured layer, and the first pass
			// runs before any size check.
			do
			{
				String sName=null, sTableName=null;
				String sSourceTableName=null;

				if(nLayers != 0)
				{
					if(i >= nLayers)
						break;
					// A requested name is matched case-insensitively after dropping everything up
					// to its first ':', so "HIS:Roads" matches Name="roads". sName is reset on
					// each miss, so it stays null when no layer matches.
					int j=aLayers.size();
					while(--j >= 0)
					{
						Node aLayer=aLayers.get(j);
						sName=aConf.getElemAttr((Element)aLayer, "Name");
						String sSourceName=ssLayers[i];
						int jj=sSourceName.indexOf(':');
						if(jj >= 0)
						{
							jj++;
							sSourceName=sSourceName.substring(jj);
						}
						if(sSourceName.equalsIgnoreCase(sName))
						{
							// Data names the table whose columns are listed; Table, if present, is
							// the table used to look up geometry types.
							sTableName=aConf.getElemAttr((Element)aLayer, "Data");
							sSourceTableName=aConf.getElemAttr((Element)aLayer, "Table");
							break;
						}
						sName=null;
					}
				}
				else
				{
					Node aLayer=aLayers.get(i);
					sName=aConf.getElemAttr((Element)aLayer, "Name");
					sTableName=aConf.getElemAttr((Element)aLayer, "Data");
					sSourceTableName=aConf.getElemAttr((Element)aLayer, "Table");
				}
				// An unknown layer gives code 1, which doGet reports as MissingParameterValue when
				// REQUEST was given. Nothing from this call is written.
				if(sName == null)
				{
					log("Tundmatu kiht "+ssLayers[i]);
					return 1;
				}

				// Layer roads gets element name roads with type his:roadsType, and a complexType
				// named roadsType.
				Node aElement=((i == 0) ? aElement0 : aElement0.cloneNode(true));
				aDoc.setElemAttr(aElement, "name", sName);
				aDoc.setElemAttr(aElement, "type", getName(sName)+"Type");

				Node aType=aType0.cloneNode(true);
				aDoc.setElemAttr(aType, "name", sName+"Type");
				// The template complexType must contain complexContent/extension/sequence; one
				// element per column is added to that sequence.
				Node aContent=aDoc.findChildNode(aType, "xsd:complexContent");
				Node aExtension=aDoc.findChildNode(aContent, "xsd:extension");
				Node aSequence=aDoc.findChildNode(aExtension, "xsd:sequence");

				addParameters(aDoc, aSequence, sTableName, sSourceTableName, aDb);

				// A type is appended on each pass, but an element only from the second pass on,
				// because the first pass reuses the template's own element.
				aRoot.appendChild(aType);

				if(i > 0)
					aRoot.appendChild(aElement);
				i++;
			}
			while((nLayers != 0) || (i < aLayers.size()));

			if(isDebug(98))
				aDoc.writeFile(getLogCatName(), "DescribeFeatureType");
			aDoc.write(aResponse, "text/xml; subtype=gml/3.1.1");
		}
		return 0;
	}
	catch(Throwable e)
	{
		try
		{
			DOMData aDoc=new DOMData(ISServlet.getRealPath("WFS/Error.xml"));
			Node aRoot=aDoc.getRootNode();
			Node aEx=aDoc.findChildNode(aRoot, "ows:Exception");
			aDoc.setChildNodeValue(aEx, "ows:ExceptionText", e.toString());
			aDoc.write(aResponse);
		}
		catch(Exception aE2){}
		log(e);
	}
	finally
	{
		if(aDb != null) aDb.close();
	}
	// Reached after the catch has already written an error document; returning 0 keeps doGet from
	// writing a second one.
	return 0;
}

// ---------------------------------------------------------------------------

private void addParameters(DOMData aDoc, Node aRoot, String sTableName, String sSourceTableName, Database aDb)
{
	ResultSet aMetaData=null;
	long lSTime=0;

	// The start time is taken only at debug level 1; the debug 5 log in finally subtracts it.
	if(isDebug(1))
		lSTime = (new java.util.Date()).getTime();
	try
	{
		Node aRow;
		// Column metadata for the table. Rows whose TABLE_NAME differs, ignoring case, are skipped
		// below.
		aMetaData =aDb.getMetaData(sTableName);
		while(aMetaData.next())
		{
			if(aMetaData.getString("TABLE_NAME").equalsIgnoreCase(sTableName))
			{
				String columnName=aMetaData.getString("COLUMN_NAME").toLowerCase();
				String columnType=aMetaData.getString("TYPE_NAME");
				if(isDebug(98))
					log(columnName+" "+columnType);
				// bytea columns and a column named the_geom never appear in the schema.
				if(columnType.equalsIgnoreCase("bytea") || columnName.equalsIgnoreCase("the_geom"))
					continue;
				// Each remaining column becomes an optional element with minOccurs 0 and maxOccurs
				// 1, named with the lowercased column name.
				aRow=aDoc.addChildNode(aRoot, "xsd:element");
				aDoc.setElemAttr(aRow, "name", columnName);
				aDoc.setElemAttr(aRow, "minOccurs", "0");
				aDoc.setElemAttr(aRow, "maxOccurs", "1");
				// The tests run in order: exact names come first (varchar, text and bpchar give
				// xsd:string, serial gives xsd:integer), then case-sensitive substring tests. int8
				// therefore gives xsd:int, because "int" is tried before "long". An unmatched type
				// leaves the element without a type attribute and is only logged.
				if(columnType.equalsIgnoreCase("geometry"))
				{
					// The geometry type is read from the Table attribute's table if given, else
					// from the Data table. POINT, LINESTRING and POLYGON map to their GML property
					// types, anything else to GeometryPropertyType, and a null answer leaves the
					// type unset.
					if(sSourceTableName == null)
						sSourceTableName=sTableName;
					String sGeomType=aDb.getGeometryType(sSourceTableName, columnName);
					if(sGeomType != null)
					{
						if(sGeomType.equalsIgnoreCase("POINT"))
							aDoc.setElemAttr( aRow, "type", "gml:PointPropertyType");
						else if(sGeomType.equalsIgnoreCase("LINESTRING"))
							aDoc.setElemAttr( aRow, "type", "gml:LineStringPropertyType");
						else if(sGeomType.equalsIgnoreCase("POLYGON"))
							aDoc.setElemAttr( aRow, "type", "gml:PolygonPropertyType");
						else
							aDoc.setElemAttr( aRow, "type", "gml:GeometryPropertyType");
					}
				}
				else if(columnType.equalsIgnoreCase("varchar"))
					aDoc.setElemAttr( aRow, "type", "xsd:string");
				else if(columnType.equalsIgnoreCase("text"))
					aDoc.setElemAttr( aRow, "type", "xsd:string");
				else if(columnType.equalsIgnoreCase("bpchar"))
					aDoc.setElemAttr( aRow, "type", "xsd:string");
				else if(columnType.equalsIgnoreCase("date"))
					aDoc.setElemAttr( aRow, "type", "xsd:date");
				else if(columnType.equalsIgnoreCase("serial"))
					aDoc.setElemAttr( aRow, "type", "xsd:integer");
				else if(columnType.equalsIgnoreCase("bool"))
					aDoc.setElemAttr( aRow, "type", "xsd:boolean");
				else if(columnType.indexOf("int") >= 0)
					aDoc.setElemAttr( aRow, "type", "xsd:int");
				else if(columnType.indexOf("long") >= 0)
					aDoc.setElemAttr( aRow, "type", "xsd:long");
				else if(columnType.equalsIgnoreCase("numeric"))
					aDoc.setElemAttr( aRow, "type", "xsd:decimal");
				else if(columnType.indexOf("float") >= 0)
					aDoc.setElemAttr( aRow, "type", "xsd:float");
				else if(columnType.indexOf("double") >= 0)
					aDoc.setElemAttr( aRow, "type", "xsd:double");
				else
					log(columnName+" "+columnType+" "+"Tundmatu");
			}
		}
	}
	catch(Exception aE)
	{
		// On failure the sequence keeps whatever elements were added before the error.
		log(aE);
	}
	finally
	{
		try
		{
			// The result set is closed whether or not reading failed; a close error is ignored.
			if(aMetaData != null)
				aMetaData.close();
		}
		catch(java.sql.SQLException se){}
		if(isDebug(5))
			log("DB empty time="+(new java.util.Date().getTime() - lSTime)+"ms");
	}
}

// ---------------------------------------------------------------------------

public int doGetFeature(HttpServletRequest aRequest, HttpServletResponse aResponse)
{
	Database aDb=null;
	try
	{
		DbDescr aDbDes=appconfig.getDatabaseDescriptor();
		if(aDbDes == null)
			return -1;
		aDb=new Database(aDbDes);

		Config aConf=getConfig();
		Node aConfRoot=aConf.getRootNode();

		Node aWfs=aConf.findChildNode(aConfRoot, "WFSClient");
		if(aWfs != null)
		{
			ArrayList<Node> aLayers=aConf.findChildNodes(aWfs, "Layer");
			// Parsed the same way as in doDescribeFeatureType: a comma-separated list, or all
			// configured layers when absent.
			String sLayers=ISServlet.getParameterString(aRequest, "TYPENAME");
			int nLayers=0;
			String[] ssLayers=null;
			if(sLayers != null)
			{
				ssLayers=sLayers.split(",");
				nLayers=ssLayers.length;
			}

			DOMData aDoc=new DOMData(ISServlet.getRealPath("WFS/GF.xml"), null, false);
			Node aRoot=aDoc.getRootNode();
			aDoc.setElemAttr(aRoot, "xmlns:"+sNameSpace, sUrl);

			String sName;
			String sId;
			int iId;
			String sColNames;
			String[] ssColNames;
			String sTableName;

			// Sums the features or hits of all layer passes; it ends up in the numberOfFeatures
			// attribute.
			int iCount=0;
			int i=0;

		// One pass per requested layer, or per configured layer without TYPENAME. Each pass
		// appends its features to the same aDoc.
		layers_process:
			do
			{
				QService aQService=(QService)createQService();
				aQService.setNameSpace(sNameSpace);
				sName=null;
				sTableName=null;
				// "roads.17" or "roads_17" gives layer roads and id 17. For "roads.roads_17" the
				// part before the dot is the name and the part after '_' the id. A non-numeric
				// remainder makes parseInt throw, and the Throwable catch reports it.
				if(ISServlet.hasParameter(aRequest, "FEATUREID"))
				{
					sId=ISServlet.getParameterString(aRequest, "FEATUREID");
					int j=sId.indexOf(".");
					if(j > 0)
					{
						sName=sId.substring(0, j);
						sId=sId.substring(j+1);
					}
					j=sId.indexOf("_");
					if(j > 0)
					{
						if(sName == null)
							sName=sId.substring(0, j);
						sId=sId.substring(j+1);
					}
					iId=Integer.parseInt(sId);
					aQService.setID(iId);
					j=aLayers.size();
					while(--j >= 0)
					{
						Node aLayer=aLayers.get(j);
						if(sName != null && sName.equalsIgnoreCase(aConf.getElemAttr((Element)aLayer, "Name")))
						{
							sTableName=aConf.getElemAttr((Element)aLayer, "Data");
							break;
						}
					}
					// After i++ the loop condition sees 1001, so it ends after this pass unless
					// more than 1000 layers or names are present.
					i=1000;	// only this one feature
				}
				else
				{
					Node aLayer;
					if(nLayers != 0)
					{
						// Layer names are matched as in doDescribeFeatureType. When nothing
						// matches, sTableName stays null and the pass ends with code 1 below.
						if(i >= nLayers)
							break layers_process;
						int j=aLayers.size();
						while(--j >= 0)
						{
							aLayer=aLayers.get(j);
							sName=aConf.getElemAttr((Element)aLayer, "Name");
							String sSourceName=ssLayers[i];
							int jj=sSourceName.indexOf(':');
							if(jj >= 0)
							{
								jj++;
								sSourceName=sSourceName.substring(jj);
							}
							if(sSourceName.equalsIgnoreCase(sName))
							{
								sTableName=aConf.getElemAttr((Element)aLayer, "Data");
								break;
							}
						}
					}
					else
					{
						aLayer=aLayers.get(i);
						sName=aConf.getElemAttr((Element)aLayer, "Name");
						sTableName=aConf.getElemAttr((Element)aLayer, "Data");
					}
				}

				// Code 1 is reported by doGet as MissingParameterValue. Layers already added to
				// aDoc are not written.
				if(sTableName == null)
				{
					log("Tundmatu kiht "+sName);
					return 1;
				}
				aQService.setTableName(sTableName);
				aQService.setFormat("gml");

				// PROPERTYNAME is split on commas and handed to QService as the column list.
				if(ISServlet.hasParameter(aRequest, "PROPERTYNAME"))
				{
					sColNames = ISServlet.getParameterString(aRequest, "PROPERTYNAME");
					if(sColNames != null)
					{
						ssColNames = sColNames.split(",");
						aQService.setColNames(ssColNames);
					}
				}

				String sWhere=null;
				// When FILTER is present it is the only condition; BBOX and CQL_FILTER are then
				// ignored.
				if(ISServlet.hasParameter(aRequest, "FILTER"))
				{
					String sFilter = ISServlet.getParameterString(aRequest, "FILTER");
					sWhere=getFilterWhere(sFilter, aQService);
				}
				else
				{
					if(ISServlet.hasParameter(aRequest, "BBOX"))
					{
						String sBBox = ISServlet.getParameterString(aRequest, "BBOX");
						// getBBOX returns null for fewer than four comma-separated values, which
						// gives code 1. The corners are normalised, so BBOX=10,20,5,30 uses min 5
						// 20 and max 10 30 in the BOX3D literal.
						Rectangle2D aBBox=getBBOX(sBBox);
						if(aBBox == null)
							return 1;
						StringBuffer aWhere=new StringBuffer();
						aWhere.append("ST_Intersects( setsrid( 'BOX3D(");
						aWhere.append(GlobalData.DoubleToString(aBBox.getMinX(), 2));
						aWhere.append(" ");
						aWhere.append(GlobalData.DoubleToString(aBBox.getMinY(), 2));
						aWhere.append(",");
						aWhere.append(GlobalData.DoubleToString(aBBox.getMaxX(), 2));
						aWhere.append(" ");
						aWhere.append(GlobalData.DoubleToString(aBBox.getMaxY(), 2));
						aWhere.append(")'::box3d, ");
						aWhere.append(Projection.CS_L_EST);
						aWhere.append("), ");
						aWhere.append(aQService.getSpatialName());
						aWhere.append(")");
						sWhere = aWhere.toString();
					}
					// CQL_FILTER is ANDed with the bbox condition, giving "bbox AND ( cql )", or
					// it stands alone when there is no BBOX.
					if(ISServlet.hasParameter(aRequest, "CQL_FILTER"))
					{
						String sWhere2 = QService.getCondition(ISServlet.getParameterString(aRequest, "CQL_FILTER"));
						if(sWhere != null)
							sWhere += " AND ( "+sWhere2+" )";
						else
							sWhere = sWhere2;
					}
				}

				// 500 is both the default and the ceiling. MAXFEATURES may be "limit" or
				// "limit,offset", e.g. "100,200" gives limit 100 and offset 200. Zero, negative or
				// larger values keep 500, and the offset is reformatted through parseInt, so only
				// an integer reaches the query.
				int iLimit=500;
				String sOffset=null;
				if(ISServlet.hasParameter(aRequest, "MAXFEATURES"))
				{
					String sLimit = ISServlet.getParameterString(aRequest, "MAXFEATURES");
					int j=sLimit.indexOf(',');
					if(j > 0)
					{
						sOffset = String.valueOf(Integer.parseInt(sLimit.substring(j+1).trim()));
						sLimit = sLimit.substring(0, j);
					}
					int iNewLimit=Integer.parseInt(sLimit);
					if((iNewLimit < iLimit) && (iNewLimit > 0))
						iLimit=iNewLimit;
				}

				String sOrder=null;
				if(ISServlet.hasParameter(aRequest, "SORTBY"))
					sOrder = QService.getCondition(ISServlet.getParameterString(aRequest, "SORTBY"));

				// SRSNAME reaches QService only when it contains 4326; any other value keeps
				// QService's own setting.
				if(ISServlet.hasParameter(aRequest, "SRSNAME"))
				{
					String sSrid = ISServlet.getParameterString(aRequest, "SRSNAME");
					if(sSrid.indexOf("4326") >= 0)
						aQService.setSrid(sSrid);
				}

				// resultType=hits only counts the matching rows; no features are added to the
				// document.
				boolean bOnlyCount=false;
				if(ISServlet.hasParameter(aRequest, "resultType"))
				{
					String sResult = ISServlet.getParameterString(aRequest, "resultType");
					bOnlyCount = sResult.equalsIgnoreCase("hits");
				}
				if(bOnlyCount)
				{
					String sQuery="SELECT count( id) FROM "+sTableName;
					if(sWhere != null)
						sQuery += " WHERE "+sWhere;
					sQuery += " LIMIT "+iLimit;
					iCount += aDb.execCount(sQuery);
				}
				else
				{
					// QService builds the SELECT and writes the rows as GML under aRoot, tagged
					// with the layer name; its record count is added to the total.
					String sQuery=aQService.getQuery(aDb, sTableName, sWhere, sOrder, sOffset, iLimit, false, false);
					aQService.addXML(aDoc, aRoot, aDb, sName, sQuery);
					iCount += aQService.getRecCount();
				}
				i++;
			}
			while((nLayers != 0 && i < nLayers) || (i < aLayers.size()));

			// Set after all passes, so the attribute holds the total over every layer.
			aDoc.setElemAttr(aRoot, "numberOfFeatures", iCount);
			aDoc.setElemAttr(aRoot, "timeStamp", GlobalDate.getTimeStamp());

			if(isDebug(98))
				aDoc.writeFile(getLogCatName(), "GetFeature");
			aDoc.write(aResponse, "text/xml; subtype=gml/3.1.1");
		}
		return 0;
	}
	catch(ExceptionIS aE)
	{
		// A filter error thrown as ExceptionIS returns its code, or 3 when the code is 0, and
		// doGet writes the matching exception document; Between, for example, gives 2.
		return aE.getErrorCode() != 0 ? aE.getErrorCode() : 3;
	}
	catch(Throwable aE)
	{
		// Other failures write Error.xml with the throwable's message and return 0, so doGet adds
		// nothing further.
		try
		{
			DOMData aDoc=new DOMData(ISServlet.getRealPath("WFS/Error.xml"));
			Node aRoot=aDoc.getRootNode();
			Node aEx=aDoc.findChildNode(aRoot, "ows:Exception");
			aDoc.setChildNodeValue(aEx, "ows:ExceptionText", aE.getMessage());
			aDoc.write(aResponse);
		}
		catch(Exception aE2){}
		log(aE);
	}
	finally
	{
		if(aDb != null) aDb.close();
	}
	return 0;
}

	/**
	 * Strips an optional "name." prefix and then everything up to the first '_', e.g.
	 * "roads.roads_17" becomes "roads_17" and then 17. A separator at index 0 is not stripped, and
	 * anything non-numeric makes parseInt throw.
	 */
	private int getId(String sId)
	{
		int j=sId.indexOf(".");	//* BT_1
		if(j > 0)
			sId=sId.substring(j+1);
		j=sId.indexOf("_");	//* BT
		if(j > 0)
			sId=sId.substring(j+1);
		return Integer.parseInt(sId);
	}

	/**
	 * Trims, lowercases, doubles any embedded double quote and wraps the result in double quotes,
	 * so " Name " becomes "name" and a"b becomes "a""b".
	 */
	private String getColumnName(String sName)
	{
		return "\""+sName.trim().toLowerCase().replace("\"", "\"\"")+"\"";
	}

	/**
	 * Parses minX,minY,maxX,maxY and returns null when fewer than three commas are found. Extra
	 * fields end up in the last parse and make it throw. The rectangle is normalised with min/abs,
	 * so the corners may come in either order.
	 */
	private Rectangle2D getBBOX(String sBBox)
	{
		int i1;
		int i0=0;
		i1=sBBox.indexOf(',');
		if(i1 < 0)
			return null;
		double dX0=Double.parseDouble(sBBox.substring(i0, i1));
		i0=i1+1;
		i1=sBBox.indexOf(',', i0);
		if(i1 < 0)
			return null;
		double dY0=Double.parseDouble(sBBox.substring(i0, i1));
		i0=i1+1;
		i1=sBBox.indexOf(',', i0);
		if(i1 < 0)
			return null;
		double dX1=Double.parseDouble(sBBox.substring(i0, i1));
		i0=i1+1;
		double dY1=Double.parseDouble(sBBox.substring(i0));

		return new Rectangle2D.Double(Math.min(dX0, dX1), Math.min(dY0, dY1),
						Math.abs(dX1-dX0), Math.abs(dY1-dY0));
	}
	/**
	 * Returns null when no Filter element is found, so no WHERE condition is added. Text after the
	 * Filter element, or after its first top-level condition, is only logged.
	 */
	private String getFilterWhere(String sFilter, QService aQService)
		throws Exception
	{
		if(isDebug(98))
		{
			log("Algab filtri t\ufffd\ufffdtlus");
			log(sFilter);
		}
		String sTag = getElementWithPrefix( sFilter, "Filter");
		if(sTag != null)
		{
			String sNext = getNextElement( sFilter, sTag);
			if(sNext != null)
				log("Filtril oli saba: "+sNext);
			String sContent = this.getElementContent( sFilter, sTag);
			StringBuffer aWhere=new StringBuffer();
			sContent = this.addLogic( aWhere, sContent, aQService);
			if(sContent != null)
				log("Tingimusel oli saba: "+sContent);
			String sWhere=aWhere.toString();
			if(isDebug(98))
				log(sWhere);
			return sWhere;
		}
		return null;
	}
	/**
	 * Translates the one condition at the start of sContent into aWhere and returns the XML text
	 * that follows it, or null. For And/Or each operand is taken in turn: <And><A/><B/></And>
	 * gives (a) AND (b). Not wraps only its first operand as NOT (x).
	 */
	private String addLogic(StringBuffer aWhere, String sContent, QService aQService)
		throws Exception
	{
		boolean bNot=false;
		String sNext=null;
		if(sContent != null)
		{
			String sOper=null;
			if(isElement(sContent, "And"))
				sOper = "AND";
			else if(isElement(sContent, "Or"))
				sOper = "OR";
			else if(isElement(sContent, "Not"))
			{
				sOper = "NOT";
				bNot = true;
			}
			if(sOper != null)
			{
				String sTag = getElementWithPrefix(sContent, sOper.charAt(0)+sOper.substring(1).toLowerCase());	// the element is And, Or, Not
				sNext = getNextElement( sContent, sTag);
				sContent = this.getElementContent( sContent, sTag);
				if(bNot)
					aWhere.append(" NOT (");
				else
					aWhere.append("(");
				String sOper2=addLogic( aWhere, sContent, aQService);
				while(!bNot && sOper2 != null)	// every operand of And, Or
				{
					aWhere.append(") ");
					aWhere.append(sOper);
					aWhere.append(" (");

					sOper2=addLogic( aWhere, sOper2, aQService);
				}
				aWhere.append(")");
			}
			else
			{
				sNext = addProperty( aWhere, sContent, aQService);
			}
		}
		return sNext;
	}
	/**
	 * Translates one predicate element into SQL and returns the text after it, or null. When no
	 * known element starts sContent, nothing is appended and null is returned.
	 */
	private String addProperty(StringBuffer aWhere, String sContent, QService aQService)
		throws Exception
	{
		String sNextOper=null;
		String sOper=null;
		String sOperName=null;

		String sOper1=null;
		String sOper2=null;
		String sLike="";	// the PropertyIsLike tag

		// isElement's word boundary keeps PropertyIsLessThan from matching a
		// PropertyIsLessThanOrEqualTo element, so the shorter names can be tested first.
		if(isElement(sContent, "PropertyIsLessThan"))
		{
			sOperName = "PropertyIsLessThan";
			sOper = "<";
		}
		else if(isElement(sContent, "PropertyIsLessThanOrEqualTo"))
		{
			sOperName = "PropertyIsLessThanOrEqualTo";
			sOper = "<=";
		}
		else if(isElement(sContent, "PropertyIsGreaterThan"))
		{
			sOperName = "PropertyIsGreaterThan";
			sOper = ">";
		}
		else if(isElement(sContent, "PropertyIsGreaterThanOrEqualTo"))
		{
			sOperName = "PropertyIsGreaterThanOrEqualTo";
			sOper = ">=";
		}
		else if(isElement(sContent, "PropertyIsEqualTo"))
		{
			sOperName = "PropertyIsEqualTo";
			sOper = "=";
		}
		else if(isElement(sContent, "PropertyIsNotEqualTo"))
		{
			sOperName = "PropertyIsNotEqualTo";
			sOper = "<>";
		}
		else if(isElement(sContent, "PropertyIsLike"))
		{
			sOperName = "PropertyIsLike";
			sOper = "~*";	// case insensitive regular expression match
			// Keeps the Like start tag with its attributes, which getLikeRegex receives below; for
			// the other comparisons it stays empty.
			sLike = sContent.substring(0, sContent.indexOf('>'));
		}
		else if(isElement(sContent, "PropertyBetween"))
		{
			throw new ExceptionIS(2, "Not supperted Between");
		}

		if(sOperName != null)
		{
			sOperName = getElementWithPrefix(sContent, sOperName);
			sNextOper = getNextElement( sContent, sOperName);
			sContent = this.getElementContent( sContent, sOperName);
			// The first operand is a quoted column name or a literal with single quotes doubled,
			// e.g. <PropertyName>Name</PropertyName> gives "name". The second operand is the
			// element that follows it.
			if(this.isElement(sContent, "PropertyName"))	// field
			{
				sOper2 = getNextElement( sContent, getElementWithPrefix(sContent, "PropertyName"));
				sOper1 = getColumnName(this.getElementContent( sContent, getElementWithPrefix(sContent, "PropertyName")));
			}
			else if(this.isElement(sContent, "Literal"))	// literal
			{
				sOper2 = getNextElement( sContent, getElementWithPrefix(sContent, "Literal"));
				sOper1 = "'"+this.getElementContent( sContent, getElementWithPrefix(sContent, "Literal")).replace("'", "''")+"'";
			}
			if(sOper2 == null)
				throw new ExceptionIS("Syntax Error: Can not found Second Operand:"+sContent);

			if(isElement(sOper2, "PropertyName"))	// field
				sOper2 = getColumnName(this.getElementContent( sOper2, getElementWithPrefix(sOper2, "PropertyName")));
			else if(isElement(sOper2, "Literal"))	// literal
				sOper2 = "'"+QService.getLikeRegex(sLike, this.getElementContent( sOper2, getElementWithPrefix(sOper2, "Literal"))).replace("'", "''")+"'";

			// The result is of the form operand1, operator, operand2, e.g. "name" ~* '...' for
			// PropertyIsLike.
			aWhere.append(sOper1+" "+sOper+" "+sOper2);
		}
		else if(this.isElement(sContent, "Intersects"))	// spatial
		{
			String sTag=getElementWithPrefix(sContent, "Intersects");
			sNextOper = getNextElement( sContent, sTag);
			sContent = this.getElementContent( sContent, sTag);
			// The GML following PropertyName goes to ST_GeomFromGML as a string literal with
			// single quotes doubled. Without a PropertyName nothing is appended.
			if(isElement(sContent, "PropertyName"))	// gml file && field
			{
				sTag=getElementWithPrefix(sContent, "PropertyName");
				sOper2 = getNextElement( sContent, sTag);
				sOper1 = getColumnName(this.getElementContent( sContent, sTag));
				if(sOper2 == null)
					throw new ExceptionIS("Syntax Error: Can not found Spatial gml:"+sContent);
				aWhere.append("ST_Intersects( ST_GeomFromGML('"+sOper2.replace("'", "''")+"'), "+sOper1+")");
			}
		}
		else if(this.isElement(sContent, "BBOX"))	// spatial
		{
			String sTag=getElementWithPrefix(sContent, "BBOX");
			sNextOper = getNextElement( sContent, sTag);
			sContent = this.getElementContent( sContent, sTag);
			if(!isElement(sContent, "PropertyName"))	// field
				throw new ExceptionIS("Syntax Error: Can not found Spatial attribute: "+sContent);
			sTag=getElementWithPrefix(sContent, "PropertyName");
			sOper2 = getNextElement( sContent, sTag);
			sOper1 = getColumnName(this.getElementContent( sContent, sTag));
			if(sOper2 == null)
				throw new ExceptionIS("Syntax Error: Can not found Spatial part of BBOX :"+sContent);
			// The BBOX geometry comes from getGeomFromGML, which turns an Envelope into an
			// ST_Envelope literal.
			aWhere.append("ST_Intersects( "+getGeomFromGML(sOper2, aQService)+", "+sOper1+")");
		}
		else if(this.isElement(sContent, "GmlObjectId"))	// Identifier
		{
			String sTag=getElementWithPrefix(sContent, "GmlObjectId");
			sNextOper = getNextElement( sContent, sTag);
			// Consecutive sibling elements with the same tag are collected into one list, e.g. ids
			// roads.1 and roads.2 give id IN (1,2). The loop consumes them all, so null is
			// returned.
			aWhere.append("id IN (");
			String sId = getElementAttribute( sContent, "gml:id");
			int iId = getId(sId);
			aWhere.append(iId);
			while(sNextOper != null)
			{
				sContent = sNextOper;
				sNextOper = getNextElement( sContent, sTag);
				aWhere.append(",");
				sId = getElementAttribute( sContent, "GmlObjectId");
				iId = getId(sId);
				aWhere.append(iId);
			}
			aWhere.append(")");
		}
		else if(this.isElement(sContent, "FeatureId"))	// Identifier
		{
			String sTag=getElementWithPrefix(sContent, "FeatureId");
			sNextOper = getNextElement( sContent, sTag);
			aWhere.append("id IN (");
			String sId = getElementAttribute( sContent, "fid");
			int iId = getId(sId);
			aWhere.append(iId);
			while(sNextOper != null)
			{
				sContent = sNextOper;
				sNextOper = getNextElement( sContent, sTag);
				aWhere.append(",");
				sId = getElementAttribute( sContent, "FeatureId");
				iId = getId(sId);
				aWhere.append(iId);
			}
			aWhere.append(")");
		}
		return sNextOper;
	}
	private boolean isElement( String sFilter, String sName)	// the first element, by its whole name
	{
		String sTag=getElementWithPrefix(sFilter, sName);
		// The name search alone would also match a later element, so the trimmed text must also
		// begin with '<', the possibly prefixed tag and a word boundary. (?s) lets the match run
		// over line breaks.
		if(sTag != null && sFilter.trim().matches("(?s)<"+sTag+"\\b.*"))
			return true;	// e.g. gml: ogc:
		return false;
	}
	/**
	 * Finds the first occurrence of sName. It returns sName when '<' precedes it, or
	 * "prefix:sName" when ':' precedes it and a '<' lies further back, e.g. "<ogc:Filter>" gives
	 * "ogc:Filter". Otherwise it returns null, including a first occurrence at index 0 or in a
	 * closing tag.
	 */
	private String getElementWithPrefix( String sFilter, String sName)	//* Filter || gml:Filter || ogc:Filter
	{
		if((sFilter != null) && (sName != null))
		{
			int i=sFilter.indexOf(sName);
			if(i > 0)
			{
				int j=i--;	// sName
				if(sFilter.charAt(i) == '<')
					return sName;
				if(sFilter.charAt(i) == ':')
				{
					while(--i >= 0)
					{
						if(sFilter.charAt(i) == '<')
							break;
					}
					if(i >= 0)
					{
						int m=sName.length();
						return sFilter.substring(i+1, j+m);
					}
				}
			}
		}
		return null;
	}
	/**
	 * Returns the trimmed text after the element sName that must follow the first '<' (compared
	 * ignoring case), or null when nothing follows. "<A>x</A> <B/>" with A gives "<B/>". A
	 * self-closing element counts only when its "/>" comes before any further '<'; otherwise
	 * ExceptionIS is thrown.
	 */
	private String getNextElement(String sFilter, String sName) throws ExceptionIS
	{
		int n=sFilter.length();
		if((sFilter != null) && (sName != null))
		{
			int i=sFilter.indexOf("<");	//* search Element start
			if(i >= 0)
			{
				i++;
				int m=sName.length();
				if(sFilter.substring(i, i+m).equalsIgnoreCase(sName))
				{
					int j=getEndOfElement(sFilter, sName);
					if(j < 0)
					{
						j=sFilter.indexOf("/>", i);	//	empty element
						if(j > 0)
						{
							i=sFilter.indexOf("<", i);
							if((i < 0) || (i > j))
							{
								String sNext=sFilter.substring(j+2).trim();
								return ((sNext.length() > 0) ? sNext : null);
							}
						}
						throw new ExceptionIS("Syntax Error: Can not found End of Element in Line:"+sFilter);
					}
					j += m+3; // skip </sName>
					if(j < n)
					{
						String sNext=sFilter.substring(j).trim();
						return ((sNext.length() > 0) ? sNext : null);
					}
				}
			}
		}
		return null;	// Neighbour not found
	}
	/**
	 * Returns the index of the "</sName>" that closes the first "<sName", or -1 when either is
	 * missing. Each nested non-self-closing opening tag of the same name moves the end past one
	 * more closing tag, so "<And><And>a</And></And>" gives 17, the second closing tag.
	 */
	private int getEndOfElement(String sContent, String sName)
	{
		int i=sContent.indexOf("<"+sName);	// search Element start
		if(i >= 0)
		{
			int m=sContent.length();
			while(++i < m)
			{
				if(sContent.charAt(i) == '>')
					break;
			}
			int iEnd=sContent.indexOf("</"+sName+">", ++i);	//* search Element End
			int iOpen=getNextOpen(sContent, sName, i);
			while(iEnd >= 0 && iOpen >= 0 && iOpen < iEnd)	// skip a nested element of the same name
			{
				iEnd=sContent.indexOf("</"+sName+">", iEnd+1);
				iOpen=getNextOpen(sContent, sName, iOpen+1);
			}
			return iEnd;
		}
		return -1;
	}
	private int getNextOpen(String sContent, String sName, int iFrom)	// next opening tag of this name, not self-closed
	{
		// The pattern accepts "<name>" or "<name attrs>" whose last character before '>' is not
		// '/', so self-closed tags are skipped. The guard returns -1 when iFrom is past the end,
		// where find would throw.
		java.util.regex.Matcher aMatcher=java.util.regex.Pattern.compile("<"+java.util.regex.Pattern.quote(sName)+"(\\s[^>]*[^/>]|\\s*)>").matcher(sContent);
		return (iFrom <= sContent.length() && aMatcher.find(iFrom)) ? aMatcher.start() : -1;
	}
	/**
	 * Returns the text between the '>' ending the first start tag of sName and its matching close
	 * tag, e.g. "<ogc:Literal>5</ogc:Literal>" gives "5". It throws ExceptionIS when no close tag
	 * exists, including for a self-closing element, and returns null when sName is absent or at
	 * index 0.
	 */
	private String getElementContent( String sFilter, String sName) throws Exception
	{
		if((sFilter != null) && (sName != null))
		{
			int i=sFilter.indexOf(sName);
			if(i > 0)
			{
				i=sFilter.indexOf('>', i);	//* search Element value
				int j=getEndOfElement(sFilter, sName);
				if((i > 0) && (i < j))
					return sFilter.substring(i+1, j);
				throw new ExceptionIS("Syntax Error: Can not found End of Element in Line:"+sFilter);
			}
		}
		return null;
	}
	/**
	 * Returns the double-quoted value after the first '=' following the first occurrence of sName,
	 * e.g. gml:id="roads.5" gives roads.5. Single-quoted values are not read. When sName is
	 * absent, the scan starts from the beginning of the string.
	 */
	private String getElementAttribute( String sFilter, String sName)
	{
		if((sFilter != null) && (sName != null))
		{
			int n=sFilter.length();

			int i=sFilter.indexOf(sName);
			while(++i < n)
			{
				if(sFilter.charAt(i) == '=')
				{
					while(++i < n)
					{
						if(sFilter.charAt(i) == '"')
						{
							i++;
							int j=sFilter.indexOf('"', i);
							if(j > 0)
								return sFilter.substring(i, j);
						}
					}
				}
			}
			return null;
		}
		return null;
	}
	public static double getParameterCoord(HttpServletRequest Request, String sName)
	{
		// Converts the raw request parameter with Projection.getCoord; being static, it can be
		// used without a servlet instance.
		return Projection.getCoord(Request.getParameter(sName));
	}

// ---------------------------------------------------------------------------
/** Recreates the log catalog
 */
public void reload()
{
	// doGet calls this on the first request of each new day.
	createLogCatalog();
}

// =================================================================================================

	public void vacuumDb()
	{
	}

// ---------------------------------------------------------------------------

// <gml:Envelope srsName="http://www.opengis.net/gml/srs/epsg.xml#4326">
//  <gml:lowerCorner>58.986155 37.428207</gml:lowerCorner>
//  <gml:upperCorner>59.799336 25.374062</gml:upperCorner>
private String getGeomFromGML(String sGML, QService aQService) throws Exception
{
	// An Envelope is turned into an ST_Envelope over a two-point line through lowerCorner and
	// upperCorner. Any other GML goes whole to ST_GeomFromGML with single quotes doubled.
	int i=sGML.indexOf("Envelope");
	if(i >= 0)
	{
		String sTag = getElementWithPrefix( sGML, "lowerCorner");
		String sLower = getElementContent( sGML, sTag);
		sTag = getElementWithPrefix( sGML, "upperCorner");
		String sUpper = getElementContent( sGML, sTag);

		Point2D aLower=GlobalGIS.getCoordFromXY(sLower);
		Point2D aUpper=GlobalGIS.getCoordFromXY(sUpper);

		// When the lower corner's X exceeds its Y, both corners are swapped and QService is told
		// that the order is not XY.
		if(aLower.getX() > aLower.getY())
		{
			aLower.setLocation(aLower.getY(), aLower.getX());
			aUpper.setLocation(aUpper.getY(), aUpper.getX());
			aQService.setOrderXY(false);
		}

		// Both corners are written into an EWKT literal with the fixed SRID 3301, whatever srsName
		// the envelope carries.
		StringBuffer aWhere=new StringBuffer("ST_Envelope('SRID=3301;LINESTRING(");
		aWhere.append(GlobalGIS.getAsXY(aLower));
		aWhere.append(",");
		aWhere.append(GlobalGIS.getAsXY(aUpper));
		aWhere.append(")'::geometry)");

		return aWhere.toString();
	}
	return "ST_GeomFromGML('"+sGML.replace("'", "''")+"')";
}

} // class WFSServlet
