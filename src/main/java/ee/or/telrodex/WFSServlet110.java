/*
 * Answers WFS 1.1.0 requests sent by HTTP GET. doGet dispatches on the REQUEST parameter to
 * GetCapabilities, DescribeFeatureType or GetFeature. Each handler loads an XML template from the
 * WFS folder, fills it from the Layer entries under WFSClient in the application config, and
 * writes it to the response. DescribeFeatureType turns table column metadata into XSD types.
 * GetFeature builds an SQL WHERE clause from BBOX, CQL_FILTER or an XML Filter and hands it to a
 * QService for GML output. The Filter is parsed by plain string scanning: addLogic recurses over
 * And/Or/Not, addProperty emits each comparison, spatial test or id list, and small helpers find
 * tags, element contents and following siblings. sUrl is captured by the first request and shared
 * by every later response.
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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WFSServlet110 extends GISServlet {
  private static final long serialVersionUID = 1L;
  /**
   * Filled once by the first doGet and then reused by all requests as the namespace URI and as the
   * base of the capability links; it stays null until a request has arrived.
   */
  private String sUrl = null;
  private String getUrl() {
    return sUrl;
  }
  /**
   * Prefix for feature type names and for the xmlns declaration written into every generated
   * document.
   */
  private String sNameSpace = "his";
  /**
   * Qualifies a layer name with the namespace, e.g. "roads" becomes "his:roads"; a null namespace
   * leaves the name bare.
   */
  private String getName( String sName) {
    return (sNameSpace != null) ? sNameSpace +":" + sName: sName;
  }

  public boolean isMain() { return false;}
  public void initSight() {}
  /**
   * doGetFeature casts the result to this package's QService, so this method must keep returning
   * that type.
   */
  public ee.or.is.QService createQService() {
    return new QService(this);
  }
  public void init(ServletConfig servconf) throws javax.servlet.ServletException {
    // The default log name is set before super.init so that it is already in place when the base
    // initialisation runs.
    setDefaultLogFileName( "WFSServlet");
    super.init(servconf);
    log("************** WFSServlet init end ************************");
  }
  public void destroy() {
    log("************** WFSServlet destroy ************************");
    super.destroy();
  }

  /**
   * Entry point for every WFS operation. Handlers return 0 on success, a positive code for an
   * error to report as an ows:Exception document, or -1 when no database is configured.
   */
  public void doGet( HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException {
    // Only the first request sets the URL; later requests on other host names still see the first
    // one.
    if ( sUrl == null) {
      sUrl = aRequest.getRequestURL().toString();
      int i = sUrl.indexOf( "?");
      if (i > 0 ) {
        sUrl = sUrl.substring(i);
      }
    }
    if (isDebug( 98))
      log("request: " + aRequest.getQueryString());
    long lSTime = (new Date()).getTime();
    // On the first request of a new day, reload recreates the log catalog before the request is
    // handled.
    if ( isNewDay()) reload();
    String sReq = getParameterString( aRequest, "REQUEST");
    int iRet = 0;
    // A missing REQUEST parameter is answered as DescribeFeatureType, but its return code is
    // dropped, so an unknown layer here produces no error document.
    if ( sReq == null) { // paneme DescribeFeatureType
      doDescribeFeatureType( aRequest, aResponse);
    } else if ( sReq.equals( "GetCapabilities")) {
      doGetCapabilities(aRequest, aResponse);
    } else if ( sReq.equals( "DescribeFeatureType")) {
      iRet = doDescribeFeatureType( aRequest, aResponse);
    } else if ( sReq.equals( "GetFeature")) {
      iRet = doGetFeature( aRequest, aResponse);
    } else {
      // Any other operation name gets code 3, which is reported below as InvalidRequest together
      // with the requested name.
      iRet = 3;
    }
    // Only positive codes produce an error document; -1 (no database descriptor) ends the request
    // with nothing written here.
    if ( iRet > 0) {
      try {
        DOMData aDoc = new DOMData( getRealPath( "WFS/Error.xml"));
        Node aRoot = aDoc.getRootNode();
        Node aEx = aDoc.findChildNode( aRoot, "ows:Exception");
        switch ( iRet) {
          case 1:
            aDoc.setElemAttr( aEx, "exceptionCode", "MissingParameterValue");
            aDoc.setChildNodeValue( aEx, "ows:ExceptionText", "Missing Parameter Value");
          break;
          case 3:
            aDoc.setElemAttr( aEx, "exceptionCode", "InvalidRequest");
            aDoc.setChildNodeValue( aEx, "ows:ExceptionText", "Invalid Request: " + sReq);
          break;
          // Reached by codes other than 1 and 3, for example code 2 raised for an unsupported
          // Between filter and passed back through doGetFeature.
          default :
            aDoc.setElemAttr( aEx, "exceptionCode", "OperationNotSupported");
            aDoc.setChildNodeValue( aEx, "ows:ExceptionText", "Missing Parameter Value");
        }
        aDoc.write( aResponse);
      } catch( Exception aE) {
        log( aE);
      }
    }
    if (isDebug( 98))
      log( "Response " + sReq + " time: " + GlobalFunc.getPeriod( lSTime));
  }

  /**
   * Fills the GG.xml capabilities template. Every ows:Get and ows:Post link is pointed at sUrl
   * plus "?", and one FeatureType entry is produced per configured layer. Errors are only logged,
   * so a failure part way can leave the response empty.
   */
  private void doGetCapabilities(HttpServletRequest aRequest, HttpServletResponse aResponse) {
    try {
      DOMData aDoc = new DOMData( getRealPath( "WFS/GG.xml"));
      Node aRoot = aDoc.getRootNode();
      String sUrl = getUrl();
      NodeList aGets = aDoc.Doc.getElementsByTagName("ows:Get"); 
      if ( aGets != null) {
        int i = aGets.getLength();
        // Counting down visits every node; the order does not matter because each node only gets
        // the same attribute value.
        while( --i >= 0) {
          Node aGet = aGets.item(i);
          aDoc.setElemAttr( aGet, "xlink:href", sUrl + "?");
        }
      }
      aGets = aDoc.Doc.getElementsByTagName("ows:Post"); 
      if ( aGets != null) {
        int i = aGets.getLength();
        while( --i >= 0) {
          Node aGet = aGets.item(i);
          aDoc.setElemAttr( aGet, "xlink:href", sUrl + "?");
        }
      }
      Config aConf = getConfig();
      Node aConfRoot = aConf.getRootNode();
      Node aWfs = aConf.findChildNode( aConfRoot, "WFSClient");
      if ( aWfs != null) {
        ArrayList<Node> aLayers = aConf.findChildNodes( aWfs, "Layer");
        if ( aLayers != null) {
          Node aFeatures = aDoc.findChildNode( aRoot, "FeatureTypeList");
          if ( aFeatures != null) {
            Node aFeature0 = aDoc.findChildNode( aFeatures, "FeatureType");
            if ( aFeature0 != null) {
              for ( int i=0; i < aLayers.size(); i++) {
                Node aLayer = aLayers.get(i);
                // The template entry is reused for the first layer. Later layers get a deep clone
                // of it, which carries layer 0's values until the Name, Title and Abstract below
                // overwrite them.
                Node aFeature = i == 0 ? aFeature0: aFeature0.cloneNode( true);
                aDoc.setElemAttr( aFeature, "xmlns:" + sNameSpace, sUrl);
                String sName = aConf.getElemAttr( (Element)aLayer,   "Name");
                // A missing attribute becomes an empty string, so the Name child reads just "his:"
                // for a layer without a Name.
                if ( sName == null)
                  sName = "";
                aDoc.setChildNodeValue( aFeature, "Name", sNameSpace + ":" + sName);
                String sTitle = aConf.getElemAttr( (Element)aLayer,   "Title");
                if ( sTitle == null)
                  sTitle = "";
                aDoc.setChildNodeValue( aFeature, "Title", sTitle);
                String sAbstract = aConf.getElemAttr( (Element)aLayer,   "Abstract");
                if ( sAbstract == null)
                  sAbstract = "";
                aDoc.setChildNodeValue( aFeature, "Abstract", sAbstract);
                // Only the clones are appended, because the first entry is the template already in
                // the document. An empty layer list leaves the template untouched.
                if ( i > 0) {
                  aFeatures.appendChild( aFeature);
                }
              }
            }
          }
        }  
      }
      if (isDebug( 98))
        aDoc.writeFile( getLogCatName(), "GetCapabilitiesWfs");
      aDoc.write( aResponse);
    } catch( Throwable aE) {
      log( aE);
    }
  }
  /**
   * Writes an XSD with one element and one complexType per layer. Returns -1 without a database
   * descriptor and 1 for an unknown layer name; otherwise 0, even when an exception was only
   * logged.
   */
  private int doDescribeFeatureType(HttpServletRequest aRequest, HttpServletResponse aResponse) {
    Database aDb = null;
    try {
      DbDescr aDbDes = appconfig.getDatabaseDescriptor(); 
      if ( aDbDes == null)
        return -1;
      aDb = new Database( aDbDes);
      Config aConf = getConfig();
      Node aConfRoot = aConf.getRootNode();
      Node aWfs = aConf.findChildNode( aConfRoot, "WFSClient");
      if ( aWfs != null) {
        ArrayList<Node> aLayers = aConf.findChildNodes( aWfs, "Layer");
        String sLayers = getParameterString( aRequest, "TYPENAME");
        int nLayers = 0;
        String[] ssLayers = null;
        if ( sLayers != null) {
          // TYPENAME is a comma list such as "his:roads,his:rivers"; without it every configured
          // layer is described.
          ssLayers = sLayers.split(",");  
          nLayers = ssLayers.length; 
        }
        DOMData aDoc = new DOMData( getRealPath( "WFS/DFT.xml"));
        Node aRoot = aDoc.getRootNode();
        aDoc.setElemAttr( aRoot, "targetNamespace", sUrl);
        aDoc.setElemAttr( aRoot, "xmlns:" + sNameSpace, sUrl);
        Node aElement0 = aDoc.findChildNode( aRoot, "xsd:element");
        // The complexType template is taken out of the document and only used as a source of
        // clones. The element template stays in place and serves the first layer.
        Node aType0 = aDoc.removeNode( aRoot, "xsd:complexType");
        int i = 0;
        // Two modes share this loop. With TYPENAME, i walks the requested names and the loop ends
        // only through the break when i reaches nLayers. Without it, i walks the configured
        // layers.
        do {
          String sName = null;
          String sTableName = null;
          String sSourceTableName = null;
          if ( nLayers != 0) {
            if ( i >= nLayers) {
              break;
            }
            int j = aLayers.size();
            // Each requested name is matched against the layers from last to first, ignoring case,
            // after dropping any prefix up to ':'. For example, "his:roads" is compared as
            // "roads".
            while( --j >= 0) {
              Node aLayer = aLayers.get(j);
              sName = aConf.getElemAttr( (Element)aLayer,   "Name");
              String sSourceName = ssLayers[i];
              int jj = sSourceName.indexOf(':');
              if ( jj >= 0) {
              	jj++;
              	sSourceName = sSourceName.substring( jj);
              }
              if ( sSourceName.equalsIgnoreCase( sName)) {
                sTableName = aConf.getElemAttr( (Element)aLayer,   "Data");
                sSourceTableName = aConf.getElemAttr( (Element)aLayer,   "Table");
                break;
              }
              // Reset after each miss, so sName is still null after the search only when no layer
              // matched, which ends the request with code 1.
              sName = null;
            }
          } else {
            // With no Layer entries the loop stops at once and the document keeps only the
            // untouched element template.
            if ( aLayers == null || i >= aLayers.size())
              break;
            Node aLayer = aLayers.get(i);
            sName = aConf.getElemAttr( (Element)aLayer,   "Name");
            sTableName = aConf.getElemAttr( (Element)aLayer,   "Data");
            sSourceTableName = aConf.getElemAttr( (Element)aLayer,   "Table");
          }
          if ( sName == null) {
            log( "Tundmatu kiht " + ( ssLayers != null ? ssLayers[i] : String.valueOf( i)));
            return 1;
          }
          // The element template serves layer 0 in place; later layers use deep clones, which are
          // appended at the end of the root after their type.
          Node aElement = i == 0 ? aElement0: aElement0.cloneNode( true);
          aDoc.setElemAttr( aElement, "name", sName);
          // The element refers to its type by qualified name, e.g. element "roads" gets type
          // "his:roadsType", while the complexType itself is named "roadsType".
          aDoc.setElemAttr( aElement, "type", getName( sName) + "Type");
          Node aType = aType0.cloneNode( true);
          aDoc.setElemAttr( aType, "name", sName + "Type");
          Node aContent = aDoc.findChildNode( aType, "xsd:complexContent");
          Node aExtension = aDoc.findChildNode( aContent, "xsd:extension");
          Node aSequence = aDoc.findChildNode( aExtension, "xsd:sequence");
          addParameters( aDoc, aSequence, sTableName, sSourceTableName, aDb);
          aRoot.appendChild( aType);
          if ( i > 0) 
            aRoot.appendChild( aElement);
          i++;
        } while( nLayers != 0 || i < aLayers.size());  
        if (isDebug( 98))
          aDoc.writeFile( getLogCatName(), "DescribeFeatureType");
        aDoc.write( aResponse, "text/xml; subtype=gml/3.1.1");
      }
    } catch (Throwable e) {
      log(e);
    } finally {
      // The connection is closed on every exit path, including the early returns of -1 and 1.
      if (aDb != null) aDb.close();
    }
    return 0;
  }

  /**
   * Reads the column metadata of sTableName and appends one optional xsd:element per column to the
   * given sequence node. The "Data" table supplies the columns, while the "Table" name, if
   * present, is used to look up geometry types.
   */
  private void addParameters(DOMData aDoc, Node aRoot, String sTableName, String sSourceTableName, Database aDb) {
    ResultSet aMetaData = null;
    String columnName, columnType;
    long lSTime = 0;
    // Timing starts only at debug level 1; the elapsed time is logged in finally.
    if (isDebug( 1)) lSTime = (new java.util.Date()).getTime();
    try {
    	aMetaData = aDb.getMetaData( sTableName); 
      while ( aMetaData.next()) {
        // Rows are kept only when TABLE_NAME equals the requested table, ignoring case.
        if ( aMetaData.getString( "TABLE_NAME").equalsIgnoreCase( sTableName)) {
          columnName = aMetaData.getString( "COLUMN_NAME").toLowerCase();
          columnType = aMetaData.getString( "TYPE_NAME");
          if (isDebug( 98)) log( columnName + " " + columnType);
          // Binary bytea columns and a column named the_geom are left out of the schema entirely.
          if ( !columnType.equalsIgnoreCase( "bytea") && !columnName.equalsIgnoreCase( "the_geom")) {
            Node aRow = aDoc.addChildNode( aRoot, "xsd:element");
            aDoc.setElemAttr( aRow, "name", columnName);
            aDoc.setElemAttr( aRow, "minOccurs", "0");
            aDoc.setElemAttr( aRow, "maxOccurs", "1");
            // The geometry kind comes from the database, looked up on the source table or, when
            // that is null, on the data table. POINT, LINESTRING and POLYGON map to their GML
            // property types and any other kind to gml:GeometryPropertyType. A null kind leaves
            // the element without a type.
            if ( columnType.equalsIgnoreCase( "geometry")) {
              if ( sSourceTableName == null)
                sSourceTableName = sTableName;
              String sGeomType = aDb.getGeometryType( sSourceTableName, columnName);
              if ( sGeomType != null) {
                if ( sGeomType.equalsIgnoreCase( "POINT"))
                  aDoc.setElemAttr( aRow, "type", "gml:PointPropertyType");
                else if ( sGeomType.equalsIgnoreCase( "LINESTRING"))
                  aDoc.setElemAttr( aRow, "type", "gml:LineStringPropertyType");
                else if ( sGeomType.equalsIgnoreCase( "POLYGON"))
                  aDoc.setElemAttr( aRow, "type", "gml:PolygonPropertyType");
                else
                  aDoc.setElemAttr( aRow, "type", "gml:GeometryPropertyType");
              }
            } else if ( columnType.equalsIgnoreCase( "varchar")) {
              aDoc.setElemAttr( aRow, "type", "xsd:string");
            } else if ( columnType.equalsIgnoreCase( "text")) {
              aDoc.setElemAttr( aRow, "type", "xsd:string");
            } else if ( columnType.equalsIgnoreCase( "bpchar")) {
              aDoc.setElemAttr( aRow, "type", "xsd:string");
            } else if ( columnType.equalsIgnoreCase( "date")) {
              aDoc.setElemAttr( aRow, "type", "xsd:date");
            } else if ( columnType.equalsIgnoreCase( "serial")) {
              aDoc.setElemAttr( aRow, "type", "xsd:integer");
            } else if ( columnType.equalsIgnoreCase( "bool")) {
              aDoc.setElemAttr( aRow, "type", "xsd:boolean");
            } else if ( columnType.indexOf( "int") >= 0) {
              aDoc.setElemAttr( aRow, "type", "xsd:int");
            } else if ( columnType.indexOf( "long") >= 0) {
              aDoc.setElemAttr( aRow, "type", "xsd:long");
            } else if ( columnType.equalsIgnoreCase( "numeric")) {
              aDoc.setElemAttr( aRow, "type", "xsd:decimal");
            } else if ( columnType.indexOf( "float") >= 0) {
              aDoc.setElemAttr( aRow, "type", "xsd:float");
            } else if ( columnType.indexOf( "double") >= 0) {
              // An unmatched type is logged and its element stays in the schema without a type
              // attribute.
              aDoc.setElemAttr( aRow, "type", "xsd:double");
            } else log( columnName + " " + columnType + " Tundmatu");
          }  
        } 
      }
    } catch( Exception aE) {
      log( aE);
    } finally {
      try {
        // A failure while closing the metadata is ignored so that the timing log in finally still
        // runs.
        if (aMetaData != null) aMetaData.close();
      } catch ( SQLException aE) {}
      if (isDebug( 5))
        log( "DB empty time=" + (new java.util.Date().getTime() - lSTime) + "ms");
    }  
  }  
  /**
   * Builds a GML feature collection from GF.xml with one QService query per requested layer, and
   * adds up the feature counts. Returns -1 without a database descriptor, 1 for an unknown layer,
   * and an ExceptionIS code for filter errors. Any other failure writes its own error document and
   * returns 0.
   */
  public int doGetFeature(HttpServletRequest aRequest, HttpServletResponse aResponse) {
    Database aDb = null;
    try {
      DbDescr aDbDes = appconfig.getDatabaseDescriptor(); 
      if ( aDbDes == null)
        return -1;
      aDb = new Database( aDbDes);
      Config aConf = getConfig();
      Node aConfRoot = aConf.getRootNode();
      Node aWfs = aConf.findChildNode( aConfRoot, "WFSClient");
      if ( aWfs != null) {
        ArrayList<Node> aLayers = aConf.findChildNodes( aWfs, "Layer");
        String sLayers = getParameterString( aRequest, "TYPENAME");
        int nLayers = 0;
        String[] ssLayers = null;
        if ( sLayers != null) {
          ssLayers = sLayers.split( ",");  
          nLayers = ssLayers.length; 
        }
        DOMData aDoc = new DOMData( getRealPath( "WFS/GF.xml"), null, false);
        Node aRoot = aDoc.getRootNode();
        aDoc.setElemAttr( aRoot, "xmlns:" + sNameSpace, sUrl);
        int iCount = 0;
        int i = 0;
        do {
          // A fresh QService per layer, so the column list, id and axis order set for one layer do
          // not carry over to the next.
          QService aQService = (QService) createQService();
          aQService.setNameSpace( sNameSpace);
          String sName = null;
          String sTableName = null;
          // FEATUREID names one feature as "layer.id" or "layer_id". For example, "roads.17" and
          // "roads_17" both give layer "roads" and id 17. A non-numeric id makes parseInt throw,
          // which falls into the generic error branch.
          if ( hasParameter( aRequest, "FEATUREID")) { // mis peab olema nimekirjas
            String sId = getParameterString( aRequest, "FEATUREID");
            int j = sId.indexOf( ".");
            if ( j > 0) {
              sName = sId.substring( 0, j);
              j++;
              sId = sId.substring( j);
            } 
            j = sId.indexOf( "_");
            if ( j > 0) {
              if ( sName == null)
                sName = sId.substring( 0, j);
              j++;
              sId = sId.substring( j);
            } 
            int iId = Integer.parseInt( sId);
            aQService.setID( iId);
            
            j = aLayers.size();
            while( --j >= 0) {
              Node aLayer = aLayers.get(j);
              if ( sName != null && sName.equalsIgnoreCase( aConf.getElemAttr( (Element)aLayer, "Name"))) {
                sTableName = aConf.getElemAttr( (Element)aLayer,   "Data");
                break;
              }
            }
            if ( sTableName == null) {
              log( "Tundmatu kiht " + sName);
              return 1;
            }
            // i=1000 and nLayers=0 make the loop condition fail after this single pass, unless
            // more than 1001 layers are configured.
            i = 1000; // et loop labi saaks
            nLayers = 0;
          } else {
            if ( nLayers != 0) {
              if ( i >= nLayers) 
                break;
              int j = aLayers.size();
              // sTableName stays null when no configured name matches the requested one, which
              // ends the request with code 1.
              while( --j >= 0) {
                Node aLayer = aLayers.get(j);
                sName = aConf.getElemAttr( (Element)aLayer,   "Name");
                String sSourceName = ssLayers[i];
                int jj = sSourceName.indexOf( ':');
                if ( jj >= 0) {
                	jj++;
                	sSourceName = sSourceName.substring( jj);
                }
                if ( sSourceName.equalsIgnoreCase( sName)) {
                  sTableName = aConf.getElemAttr( (Element)aLayer, "Data");
                  break;
                }
              }
            } else {
              // Without TYPENAME every configured layer is queried in order, each adding its
              // features to the same root.
              Node aLayer = aLayers.get(i);
              sName = aConf.getElemAttr( (Element)aLayer,   "Name");
              sTableName = aConf.getElemAttr( (Element)aLayer, "Data");
            }
            if ( sTableName == null) {
              log( "Tundmatu kiht " + sName);
              return 1;
            }
          } 
          aQService.setTableName( sTableName);
          aQService.setFormat( "gml");
          if ( hasParameter( aRequest, "PROPERTYNAME")) {
            String sColNames = getParameterString( aRequest, "PROPERTYNAME"); 
            if ( sColNames != null)
              aQService.setColNames( sColNames.split( ","));
          }
          String sWhere = null;
          // An XML FILTER takes precedence; when it is present, BBOX and CQL_FILTER are ignored.
          if ( hasParameter( aRequest, "FILTER")) {
            String sFilter = getParameterString( aRequest, "FILTER"); 
            sWhere = getFilterWhere( sFilter, aQService);
          } else {
            // BBOX "minx,miny,maxx,maxy" becomes an ST_Intersects test between a BOX3D in the
            // Projection.CS_L_EST reference system and the layer's spatial column, with
            // coordinates written with 2 in DoubleToString. If fewer than four values are given,
            // getBBOX returns null and the request fails through the generic error branch.
            if ( hasParameter( aRequest, "BBOX")) {
              String sBBox = getParameterString( aRequest, "BBOX"); 
              Rectangle2D aBBox = getBBOX( sBBox);
              StringBuffer aWhere = new StringBuffer();
              aWhere.append( "ST_Intersects( setsrid( 'BOX3D(");
              aWhere.append( GlobalData.DoubleToString( aBBox.getMinX(), 2));
              aWhere.append( " ");
              aWhere.append( GlobalData.DoubleToString( aBBox.getMinY(), 2));
              aWhere.append( ",");
              aWhere.append( GlobalData.DoubleToString( aBBox.getMaxX(), 2));
              aWhere.append( " ");
              aWhere.append( GlobalData.DoubleToString( aBBox.getMaxY(), 2));
              aWhere.append( ")'::box3d, ");
              aWhere.append( Projection.CS_L_EST);
              aWhere.append( "), ");
              aWhere.append( aQService.getSpatialName());
              aWhere.append( ")");
              sWhere = aWhere.toString();
            }
            // A CQL condition is combined with the bounding box by AND, or used alone when there
            // is no BBOX.
            if ( hasParameter( aRequest, "CQL_FILTER")) {
              String sWhere2 = QService.getCondition( getParameterString( aRequest, "CQL_FILTER"));
              if ( sWhere != null) {
                sWhere += " AND ( " + sWhere2 + " )";
              } else {
                sWhere = sWhere2;
              }
            }
          }
          // The limit can only be lowered: MAXFEATURES=100 gives 100, while 1000, 0 or a negative
          // value keep 500. "100,200" sets limit 100 and offset 200; an offset that is not all
          // digits is dropped.
          int iLimit = 500;
          String sOffset = null;
          if ( hasParameter( aRequest, "MAXFEATURES")) {
            String sLimit = getParameterString( aRequest, "MAXFEATURES");
            int j = sLimit.indexOf( ',');
            if ( j > 0) {
              sOffset = sLimit.substring( j + 1);
              if ( !sOffset.matches( "\\d+")) // offset goes into the query, digits only
                sOffset = null;
              sLimit = sLimit.substring( 0, j);
            }
            int iNewLimit = Integer.parseInt( sLimit);
            if ( iNewLimit < iLimit && iNewLimit > 0)
              iLimit = iNewLimit;
          }
          String sOrder = null;
          if ( hasParameter( aRequest, "SORTBY")) {
            sOrder = QService.getCondition( getParameterString( aRequest, "SORTBY"));
          }
          // The requested SRS is passed on only when its name contains 4326; any other value
          // leaves the QService default.
          if ( hasParameter( aRequest, "SRSNAME")) {
            String sSrid = getParameterString( aRequest, "SRSNAME");
            if ( sSrid.indexOf( "4326") >= 0)
              aQService.setSrid( sSrid);
          }
          boolean bOnlyCount = false;
          // resultType=hits asks only for a count: a count query replaces the feature query, and
          // no features are added to the document.
          if ( hasParameter( aRequest, "resultType")) {
            String sResult = getParameterString( aRequest, "resultType");
            bOnlyCount = sResult.equalsIgnoreCase( "hits");
          }
          if ( bOnlyCount) {
            String sQuery = "SELECT count( id) FROM " + sTableName;
            if ( sWhere != null) 
              sQuery += " WHERE " + sWhere;
            // The count query returns a single row, so this LIMIT does not cap the count itself.
            sQuery += " LIMIT " + iLimit;
            iCount += aDb.execCount( sQuery);
          } else {
            String sQuery = aQService.getQuery( aDb, sTableName, sWhere, sOrder, sOffset, iLimit, false, false);
            aQService.addXML(aDoc, aRoot, aDb, sName, sQuery);
            iCount += aQService.getRecCount();
          }
          i++;
        } while( nLayers != 0 || i < aLayers.size());
        // The total over all layers, counted either from the count queries or from the records
        // QService added.
        aDoc.setElemAttr( aRoot, "numberOfFeatures", iCount);
        aDoc.setElemAttr( aRoot, "timeStamp", GlobalDate.getTimeStamp());
        if (isDebug( 98))
          aDoc.writeFile( getLogCatName(), "GetFeature");
        aDoc.write( aResponse, "text/xml; subtype=gml/3.1.1");
      }
    } catch (ExceptionIS aE) {
      // Filter errors raised as ExceptionIS return their code so doGet writes the matching
      // exception document; a code of 0 is reported as 3, InvalidRequest.
      return aE.getErrorCode() != 0 ? aE.getErrorCode() : 3;
    } catch (Throwable aE) {
      // Any other failure writes Error.xml with the exception message right here and returns 0, so
      // doGet adds no second document.
      try {
        DOMData aDoc = new DOMData( getRealPath( "WFS/Error.xml"));
        Node aRoot = aDoc.getRootNode();
        Node aEx = aDoc.findChildNode( aRoot, "ows:Exception");
        aDoc.setChildNodeValue( aEx, "ows:ExceptionText", aE.getMessage());
        aDoc.write( aResponse);
      } catch( Exception e) {}
      log( aE);
    } finally {
      if (aDb != null) aDb.close();
    }
    return 0;
  }
  /**
   * Takes the numeric id from an object id, dropping everything up to the first '.' and then up to
   * the first '_'. For example, "roads.17", "roads_17" and "17" all give 17. A separator at
   * position 0 is not dropped.
   */
  private int getId( String sId) {
    int j = sId.indexOf( ".");
    if ( j > 0) {
      j++;
      sId = sId.substring( j);
    } 
    j = sId.indexOf( "_");
    if ( j > 0) {
      j++;
      sId = sId.substring( j);
    } 
    return Integer.parseInt( sId);
  }
  
  /**
   * Parses "x0,y0,x1,y1" into a rectangle with positive width and height, whatever order the
   * corners are in. For example, "10,20,5,30" gives x=5, y=20, width 5, height 10. A fifth value
   * after another comma is ignored. With fewer than three commas the method returns null.
   */
  private Rectangle2D getBBOX( String sBBox) {
    int i0 = 0;
    int i1 = sBBox.indexOf( ',');
    if ( i1 < 0) return null;
    double dX0 = Double.parseDouble( sBBox.substring( i0, i1));
    i0 = ++i1;
    i1 = sBBox.indexOf( ',', i0);
    if ( i1 < 0) return null;
    double dY0 = Double.parseDouble( sBBox.substring( i0, i1));
    i0 = ++i1;
    i1 = sBBox.indexOf( ',', i0);
    if ( i1 < 0) return null;
    double dX1 = Double.parseDouble( sBBox.substring( i0, i1));
    i0 = ++i1;
    i1 = sBBox.indexOf( ',', i0);
    double dY1 = Double.parseDouble( i1 < 0 ? sBBox.substring( i0) : sBBox.substring( i0, i1));
    return new Rectangle2D.Double( Math.min( dX0, dX1), Math.min( dY0, dY1), Math.abs( dX1 - dX0), Math.abs( dY1 - dY0));
  }
  /**
   * Turns an XML Filter into SQL text, or returns null when no Filter tag is found. Anything after
   * the Filter element, or after the condition inside it, is only logged.
   */
  private String getFilterWhere( String sFilter, QService aQService) throws Exception {
    String sNext, sContent;
    if ( isDebug( 98)) {
      log("Algab filtri t\ufffd\ufffdtlus");
      log( sFilter);
    }
    String sTag = getElementWithPrefix( sFilter, "Filter");
    if ( sTag != null) {
      sNext = getNextElement( sFilter, sTag);
      if ( sNext != null)
        log( "Filtril oli saba: " + sNext);
      sContent = getElementContent( sFilter, sTag);
      StringBuffer aWhere = new StringBuffer();
      sContent = addLogic( aWhere, sContent, aQService);
      if ( sContent != null)
        log( "Tingimusel oli saba: " + sContent);
      String sWhere = aWhere.toString();
      if (isDebug( 98) )
        log( sWhere);
      return sWhere;
    }
    return null;
  }
  /**
   * Appends the condition for the first element of sContent and returns the text of its following
   * siblings, or null. For example, an And with operands A, B and C yields "(A) AND (B) AND (C)".
   * For Not only the first operand is used, giving " NOT (A)".
   */
  private String addLogic( StringBuffer aWhere, String sContent, QService aQService) throws Exception {
    String sOper, sNext, sOper2;
    boolean bNot = false;
    sNext = null;
    if ( sContent != null) {
      sOper = null;
      if ( isElement( sContent, "And")) {
        sOper = "AND";
      } else if ( isElement( sContent, "Or")) {
        sOper = "OR";
      } else if ( isElement( sContent, "Not")) {
        sOper = "NOT";
        bNot = true;
      }    
      if ( sOper != null) {
        // The SQL word is turned back into the element name, e.g. "AND" into "And", to find the
        // tag with any namespace prefix.
        String sTag = getElementWithPrefix( sContent, sOper.charAt( 0) + sOper.substring( 1).toLowerCase()); // the element is And, Or, Not
        sNext = getNextElement( sContent, sTag);
        sContent = getElementContent( sContent, sTag);
        if ( bNot)
          aWhere.append( " NOT (");
        else
          aWhere.append( "(");
        sOper2 = addLogic( aWhere, sContent, aQService);
        // Each call returns the siblings still unread, so the loop goes on until the last operand
        // of And or Or has been added.
        while ( !bNot && sOper2 != null) { // every operand of And, Or
          aWhere.append( ") ");
          aWhere.append( sOper);
          aWhere.append( " (");
          sOper2 = addLogic( aWhere, sOper2, aQService);
        }
        aWhere.append( ")");
      } else {
        sNext = addProperty( aWhere, sContent, aQService);
      }
    }
    return sNext;
  }
  /**
   * Appends SQL for one comparison, spatial test or id list and returns the text of the following
   * siblings. Elements it does not recognise add nothing and return null, which ends the enclosing
   * operand list.
   */
  private String addProperty( StringBuffer aWhere, String sContent, QService aQService) throws Exception {
    String sNextOper = null;
    String sOper = null;
    String sOperName = null;
    String sOper1 = null;
    String sOper2 = null;
    String sLike = ""; // the PropertyIsLike tag
    if ( isElement( sContent, "PropertyIsLessThan")) {
      sOperName = "PropertyIsLessThan";
      sOper = "<";
    } else if ( isElement( sContent, "PropertyIsLessThanOrEqualTo")) {//<=
      sOperName = "PropertyIsLessThanOrEqualTo";
      sOper = "<=";
    } else if ( isElement( sContent, "PropertyIsGreaterThan")) { //>
      sOperName = "PropertyIsGreaterThan";
      sOper = ">";
    } else if ( isElement( sContent, "PropertyIsGreaterThanOrEqualTo")) {//>=
      sOperName = "PropertyIsGreaterThanOrEqualTo";
      sOper = ">=";
    } else if ( isElement( sContent, "PropertyIsEqualTo")) { //=
      sOperName = "PropertyIsEqualTo";
      sOper = "=";
    } else if ( isElement( sContent, "PropertyIsNotEqualTo")) { //<>
      sOperName = "PropertyIsNotEqualTo";
      sOper = "<>";
    } else if ( isElement( sContent, "PropertyIsLike")) { //~*
      sOperName = "PropertyIsLike";
      sOper = "~*";
      // Keeps the opening PropertyIsLike tag up to its first '>', attributes included, so
      // getLikeRegex can read them when it converts the literal.
      sLike = sContent.substring( 0, sContent.indexOf( '>'));
    } else if ( isElement( sContent, "PropertyBetween")) {
      throw new ExceptionIS( 2, "Not supperted Between");
    } 
    if ( sOperName != null) {
      sOperName = getElementWithPrefix( sContent, sOperName);
      sNextOper = getNextElement( sContent, sOperName);
      sContent = getElementContent( sContent, sOperName);
      if ( isElement( sContent, "PropertyName")) {
        sOper2 = getNextElement( sContent, getElementWithPrefix( sContent, "PropertyName"));
        sOper1 = getColumnName( getElementContent( sContent, getElementWithPrefix( sContent, "PropertyName")));
      } else if ( isElement( sContent, "Literal")) {
        sOper2 = getNextElement( sContent, getElementWithPrefix( sContent, "Literal"));
        // A literal first operand is quoted with its single quotes doubled, e.g. O'Brien becomes
        // 'O''Brien'.
        sOper1 = "'" + getElementContent( sContent, getElementWithPrefix( sContent, "Literal")).replace( "'", "''") + "'";
      }
      if ( sOper2 == null)
          throw new ExceptionIS( "Syntax Error: Can not found Second Operand:" + sContent);
      if ( isElement( sOper2, "PropertyName")) {
        sOper2 = getColumnName( getElementContent( sOper2, getElementWithPrefix( sOper2, "PropertyName")));
      } else if (isElement( sOper2, "Literal")) {
        sOper2 = "'" + QService.getLikeRegex( sLike, getElementContent( sOper2, getElementWithPrefix( sOper2, "Literal"))).replace( "'", "''") + "'";
      }
      // Produces "column operator value", e.g. a PropertyIsEqualTo with PropertyName Name gives a
      // left side of "name" in double quotes.
      aWhere.append( sOper1 + " " + sOper + " " + sOper2);
    } else if ( isElement( sContent, "Intersects")) {
      String sTag = getElementWithPrefix( sContent, "Intersects");
      sNextOper = getNextElement( sContent, sTag);
      sContent = getElementContent( sContent, sTag);
      if ( isElement( sContent, "PropertyName")) {
        sTag = getElementWithPrefix( sContent, "PropertyName");
        sOper2 = getNextElement( sContent, sTag);
        sOper1 = getColumnName( getElementContent( sContent, sTag));
        if ( sOper2 == null)
            throw new ExceptionIS( "Syntax Error: Can not found Spatial gml:" + sContent);
        // The GML that follows the PropertyName is passed to ST_GeomFromGML as a quoted string
        // with its single quotes doubled.
        aWhere.append( "ST_Intersects( ST_GeomFromGML('" + sOper2.replace( "'", "''") + "'), " + sOper1 + ")");
      }
    } else if ( isElement( sContent, "BBOX")) {
      String sTag = getElementWithPrefix( sContent, "BBOX");
      sNextOper = getNextElement( sContent, sTag);
      sContent = getElementContent( sContent, sTag);
      if ( !isElement( sContent, "PropertyName")) {
        throw new ExceptionIS( "Syntax Error: Can not found Spatial attribute: " + sContent);
      }
      sTag = getElementWithPrefix( sContent, "PropertyName");
      sOper2 = getNextElement( sContent, sTag);
      sOper1 = getColumnName( getElementContent( sContent, sTag));
      if ( sOper2 == null)
          throw new ExceptionIS( "Syntax Error: Can not found Spatial part of BBOX :" + sContent);
      // The spatial part of a BBOX goes through getGeomFromGML, which handles an Envelope
      // specially.
      aWhere.append( "ST_Intersects( " + getGeomFromGML( sOper2, aQService) + ", " + sOper1 + ")");
    } else if ( isElement( sContent, "GmlObjectId")) {
      String sTag = getElementWithPrefix( sContent, "GmlObjectId");
      sNextOper = getNextElement( sContent, sTag);
      aWhere.append( "id IN (");
      // Produces "id IN (...)" from consecutive GmlObjectId elements. getElementAttribute takes
      // the first quoted value after the given name, so searching from the tag name also reaches
      // the id. For example, two siblings with gml:id "roads.5" and "roads.7" give "id IN (5,7)".
      sOper2 = getElementAttribute( sContent, "gml:id");
      int iId = getId( sOper2);
      aWhere.append( iId);
      while( sNextOper != null) {
        sContent = sNextOper;
        sNextOper = getNextElement( sContent, sTag);
        aWhere.append( ",");
        sOper2 = getElementAttribute( sContent, "GmlObjectId");
        iId = getId( sOper2);
        aWhere.append( iId);
      }
      aWhere.append( ")");
    } else if ( isElement( sContent, "FeatureId")) {
      String sTag = getElementWithPrefix( sContent, "FeatureId");
      sNextOper = getNextElement( sContent, sTag);
      aWhere.append( "id IN (");
      // Same as GmlObjectId, but the first id comes from the fid attribute.
      sOper2 = getElementAttribute( sContent, "fid");
      int iId = getId( sOper2);
      aWhere.append( iId);
      while( sNextOper != null) {
        sContent = sNextOper;
        sNextOper = getNextElement( sContent, sTag);
        aWhere.append(",");
        sOper2 = getElementAttribute( sContent, "FeatureId");
        iId = getId( sOper2);
        aWhere.append( iId);
      }
      aWhere.append( ")");
    }
    return sNextOper;
  }
  /**
   * The \b stops a shorter name from matching a longer tag. "PropertyIsLessThan" does not match
   * "<PropertyIsLessThanOrEqualTo>" because no word boundary follows it there.
   */
  private boolean isElement( String sFilter, String sName) { // the first element, by its whole name
    String sTag = getElementWithPrefix( sFilter, sName);
    if ( sTag != null && sFilter.trim().matches( "(?s)<" + sTag + "\\b.*")) {
      return true;
    }
    return false;
  }
  /**
   * Returns the tag name as written at its first occurrence: "And" for "<And>", "ogc:And" for
   * "<ogc:And>". Returns null when that occurrence is not directly after '<' or after a prefix and
   * ':'. A match at position 0 is never accepted.
   */
  private String getElementWithPrefix( String sFilter, String sName) {
    if ( sFilter == null || sName == null)
      return null;
    int i = sFilter.indexOf( sName);
    if ( i > 0) {
      int j = i;
      i--;
      if ( sFilter.charAt( i)  == '<') {
        return sName;
      }
      if ( sFilter.charAt( i) == ':') {
        while( --i >= 0 && sFilter.charAt( i) != '<') {
        }
        if ( i >= 0) {
          int m = sName.length();
          i++;
          return sFilter.substring( i, j + m);
        }
      }    
    }
    return null;
  }
  /**
   * Expects sFilter to start with element sName, compared case-insensitively. Returns the trimmed
   * text after that element, or null when nothing follows. A self-closing element ends at its
   * first "/>". If neither a closing tag nor a "/>" before the next '<' is found, an ExceptionIS
   * is thrown.
   */
  private String getNextElement( String sFilter, String sName) throws ExceptionIS {
    int j, m, n;
    n = sFilter.length();
    if ( sFilter == null || sName == null) {
      return null;
    }
    int i = sFilter.indexOf( "<");
    if ( i >= 0) {
      i++;
      m = sName.length();
      if ( sFilter.substring( i, i + m).equalsIgnoreCase( sName)) {
        j = getEndOfElement( sFilter, sName);
        if ( j < 0) {
          j = sFilter.indexOf( "/>", i);
          if ( j > 0) {
            i = sFilter.indexOf( "<", i);
            if ( i < 0 || i > j) {
              String sNext = sFilter.substring( j + 2).trim();
              if ( sNext.length() > 0) {
                return sNext;
              } else {
                return null;
              }
            }
          }
          throw new ExceptionIS( "Syntax Error: Can not found End of Element in Line:" + sFilter);
        }
        // j points at "</name>", so adding the name length plus 3 skips "</", the name and ">".
        // For example, in "<A>x</A><B/>" the closing tag is at 4 and j becomes 8, leaving "<B/>".
        j += m + 3;
        if ( j < n) {
          String sNext = sFilter.substring( j).trim();
          if ( sNext.length() > 0) {
            return sNext;
          }
        }
      }
    }
    return null;
  }
  /**
   * Finds the closing tag that matches the first "<name", allowing for nesting. Each
   * non-self-closing opening tag met before the current closing tag moves on to the next closing
   * tag. In "<And><And>a</And>b</And>" the result is 18, the second "</And>". Returns -1 when
   * there is no closing tag.
   */
  private int getEndOfElement( String sContent, String sName) {
    int n;
    int i = sContent.indexOf( "<" + sName);
    if ( i >= 0) {
      n = sContent.length();
      while( ++i < n && sContent.charAt( i) != '>') {
      }
      int iEnd = sContent.indexOf( "</" + sName + ">", ++i);
      int iOpen = getNextOpen( sContent, sName, i);
      while ( iEnd >= 0 && iOpen >= 0 && iOpen < iEnd) {
        iEnd = sContent.indexOf( "</" + sName + ">", iEnd + 1);
        iOpen = getNextOpen( sContent, sName, iOpen + 1);
      }
      return iEnd;
    }
    return -1;
  }
  private int getNextOpen( String sContent, String sName, int iFrom) { // next opening tag of this name, not self-closed
    // Matches "<name>" or "<name attrs>" whose last character before '>' is not '/', so
    // self-closing tags are not counted as openings.
    Matcher aMatcher = Pattern.compile( "<" + Pattern.quote( sName) + "(\\s[^>]*[^/>]|\\s*)>").matcher( sContent);
    return ( iFrom <= sContent.length() && aMatcher.find( iFrom)) ? aMatcher.start() : -1;
  }
  private String getColumnName( String sName) { // a property name goes into the query as a quoted column name
    // For example, "Road Name" becomes "road name" in double quotes; embedded double quotes are
    // doubled.
    return "\"" + sName.trim().toLowerCase().replace( "\"", "\"\"") + "\"";
  }
  /**
   * Returns the text between the end of the opening tag and the start of its matching closing tag.
   * Returns null when the name does not occur after position 0, and throws when no closing tag
   * follows, as for a self-closing element.
   */
  private String getElementContent( String sFilter, String sName) throws Exception {
    if ( sFilter == null || sName == null)
      return null;
    int i = sFilter.indexOf( sName);
    if ( i > 0) {
      i = sFilter.indexOf( '>', i);
      int j = getEndOfElement( sFilter, sName);
      if ( i > 0 && i < j) {
        return sFilter.substring( i + 1, j);
      }
      throw new ExceptionIS( "Syntax Error: Can not found End of Element in Line:" + sFilter);
    }
    return null;
  }
  /**
   * Takes the first double-quoted value after the first '=' that follows the first occurrence of
   * sName, so it can reach an attribute that comes after the name searched for.
   */
  private String getElementAttribute( String sFilter, String sName) {
    int i, j, n;
    if ( sFilter == null || sName == null)
      return null;
    n = sFilter.length();
    i = sFilter.indexOf( sName);
    while( ++i < n) {
      if ( sFilter.charAt( i) == '=') {
        while( ++i < n) {
          if ( sFilter.charAt( i) == '"') {
            i++;
            j = sFilter.indexOf( '"', i);
            if ( j > 0) {
              return sFilter.substring( i, j);
            }
          }
        }
      }
    }
    return null;
  }
  public static double getParameterCoord( HttpServletRequest Request, String sName) {
    // Converts a request parameter with Projection.getCoord.
    return Projection.getCoord( Request.getParameter( sName));
  }
  public void reload() {
    // Called by doGet on the first request of a new day.
    createLogCatalog();
  }
  
  public void vacuumDb() {
  }
  /**
   * Builds the SQL geometry for a BBOX. For an Envelope, the lowerCorner and upperCorner points
   * become a box via ST_Envelope of a LINESTRING with SRID 3301. Any other GML goes to
   * ST_GeomFromGML with its single quotes doubled.
   */
  private String getGeomFromGML( String sGML, QService aQService) throws Exception {
    int i = sGML.indexOf( "Envelope");
    if ( i >= 0) {
      String sTag = getElementWithPrefix( sGML, "lowerCorner");
      String sLower = getElementContent( sGML, sTag);
      sTag = getElementWithPrefix( sGML, "upperCorner");
      String sUpper = getElementContent( sGML, sTag);
      Point2D aLower = GlobalGIS.getCoordFromXY( sLower);
      Point2D aUpper = GlobalGIS.getCoordFromXY( sUpper);
      // A lower corner with X greater than Y is taken as having its axes reversed. Both corners
      // are swapped, and the QService is told the axis order is not X,Y.
      if ( aLower.getX() > aLower.getY()) {
        aLower.setLocation( aLower.getY(), aLower.getX());
        aUpper.setLocation( aUpper.getY(), aUpper.getX());
        aQService.setOrderXY( false);
      }
      StringBuffer aWhere = new StringBuffer( "ST_Envelope('SRID=3301;LINESTRING(");
      aWhere.append( GlobalGIS.getAsXY( aLower));
      aWhere.append( ",");
      aWhere.append( GlobalGIS.getAsXY( aUpper));
      aWhere.append( ")'::geometry)");
      return aWhere.toString();
    }       
    return "ST_GeomFromGML('" + sGML.replace( "'", "''") + "')";
  }
}
