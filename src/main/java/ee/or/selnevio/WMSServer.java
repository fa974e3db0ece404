/*
 * Answers Web Map Service requests, either by forwarding them to a configured proxy URL or by
 * serving them locally. A capabilities XML document is built lazily from the capabilities.xml
 * template in the web path, with one copy of the layer.xml template added per comma-separated
 * layer name. Local GetMap requests are drawn through a GISSight and a MapGraphic and encoded with
 * ImageIO. Configuration must be loaded with loadFromConfig before setURL, because setURL only
 * builds layers when the layer list is already known. Logging and debug checks go to the owning
 * GISServlet when there is one, otherwise to the static Log.
 */
package ee.or.selnevio;

import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalFunc;
import ee.or.is.ISServlet;
import ee.or.is.Log;
import ee.or.is.MException;
import ee.or.is.MessageToServlet;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WMSServer {

  /**
   * Public address of this server; createCapabilities writes it with "?" appended into the
   * OnlineResource href.
   */
  private String sURL=null;
  /**
   * Comma-separated layer names from the "Layers" configuration attribute, taken as is with no
   * trimming.
   */
  private String sLayers=null;
  private String sName=null;
  private String sFormat=null;
  public String getFormat() {
    return sFormat;
  }
  /**
   * Capabilities document; stays null until the first addLayer call, and GetCapabilities writes
   * nothing from it while it is null.
   */
  private Document Doc=null;
  private WMSClient WMSClient=null;
  /**
   * When non-null, GetCapabilities and GetMap forward the request to this address instead of
   * answering locally.
   */
  private String sProxyURL=null;
  /**
   * Null when the no-argument constructor is used; then log falls back to Log and isDebug always
   * returns true.
   */
  private GISServlet Servlet=null;
  
  WMSServer(){
  }

  WMSServer(GISServlet Servlet){
    this.Servlet=Servlet;
  }

  public void setWMSClient(WMSClient WMSClient){
    this.WMSClient=WMSClient;
  }
  
  public WMSClient getWMSClient(){
    return WMSClient;
  }

  /**
   * Asks the servlet for a client by id and ignores the WMSClient field.
   */
  public WMSClient getWMSClient(int iGID){
    return Servlet.getWMSClient(iGID);
  }

  /**
   * Doc is created only once, so a second call adds the same layers again under the same Layer
   * element and keeps the href written on the first call.
   */
  public void setURL(GISConfig conf,String sURL) throws MException {
    this.sURL=sURL;
    if(sLayers!=null)
        addLayers(conf);
  }
  
  public String getName(){
    return sName;
  }

  /**
   * Finds the first element named sName (for example GetMap) and puts a deep copy of the
   * OnlineResource node under its first Get element. When a Post element is present, a second copy
   * ends up under the first Post element. If no element named sName exists, Map.item(0) is null
   * and the cast call throws.
   */
  public void setServerURL(Element root,String sName,Node NodeURL){
	NodeList Map = root.getElementsByTagName(sName);
	NodeList Get = ((Element)Map.item(0)).getElementsByTagName("Get");
	if(Get.getLength()>0){
	   Node ResED=NodeURL.cloneNode(true);
	   ((Element)Get.item(0)).appendChild(ResED);
	}
	NodeList Post = ((Element)Map.item(0)).getElementsByTagName("Post");
	if(Post.getLength()>0){
	   Node ResED=NodeURL.cloneNode(true);
	   ((Element)Get.item(0)).appendChild(ResED);
	   ((Element)Post.item(0)).appendChild(ResED);
	}
  }

  /**
   * Splits sLayers on commas by hand; "a,b,c" gives i=1 then "a", i0=2, i=3 then "b", i0=4, i=-1,
   * then the final "c". A comma at index 0 stops the loop at once, so ",a" becomes the single name
   * ",a". "a,,b" yields an empty name between the commas.
   */
  private void addLayers(GISConfig conf) throws MException{
    int i=sLayers.indexOf(',');
    int i0=0;
    while(i>0){
      addLayer(conf,sLayers.substring(i0,i));
      i++;
      i0=i;
      i=sLayers.indexOf(',',i);
    }
    addLayer(conf,sLayers.substring(i0));
  }

  /**
   * Reads the four attributes from the server element; any failure, including from getElemAttr, is
   * wrapped in an MException.
   */
  public void loadFromConfig(GISConfig conf,Element root,String filename) throws MException{
	  try{
	     sName=conf.getElemAttr(root,"Name");
	     sLayers=conf.getElemAttr(root,"Layers");
	     sFormat=conf.getElemAttr(root,"Format");
	     sProxyURL=conf.getElemAttr(root,"ProxyURL");
	     log("WMSServer, Layers='"+sLayers+"' Name='"+sName+"'");
	  }
	  catch(Exception e){
	    throw new MException("WMSServer LOAD ",e);
	  }
  }

  public void close(){
  }

  /**
   * Parses a file under ISServlet.getWebPath() with a new DOM parser. The input stream is closed
   * in finally even when parsing fails. Parser creation errors and read or parse errors are both
   * rethrown as MException, the second with the file path in the message.
   */
  private Document createDocument(String sName) throws MException{
	  String filename = ISServlet.getWebPath()+sName;
	  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	  DocumentBuilder parser=null;
	  try {
		  parser = factory.newDocumentBuilder();
	  }
	  catch (Exception e) {
		    String msg="Viga konfiguratsiooni lugemiseks valmistumisel, ei saa luua uut parserit";
		    throw new MException(msg,e);
	  }
	  try {
		  FileInputStream file=new FileInputStream(filename);
		  try {
			  return parser.parse(file);
		  }
		  finally {
			  file.close();
		  }
	  }
	  catch (Exception e) {
		  String msg="Viga konfiguratsiooni faili '"+filename+"' lugemisel";
		  throw new MException(msg,e);
	  }
  }


  
  /**
   * Points the first OnlineResource at sURL+"?" and copies it into the GetMap, GetCapabilities and
   * GetFeatureInfo sections. A template without OnlineResource is kept unchanged.
   */
  private void createCapabilities() throws MException{
	  Doc = createDocument("capabilities.xml");
	  Element root = Doc.getDocumentElement();
		NodeList Res = root.getElementsByTagName("OnlineResource");
		if(Res!=null && Res.getLength()>0){
		   Element ResE=(Element)Res.item(0);
		   ResE.setAttribute("xlink:href",sURL+"?");
		   setServerURL(root,"GetMap",ResE);
		   setServerURL(root,"GetCapabilities",ResE);
		   setServerURL(root,"GetFeatureInfo",ResE);
		}
  }
  
  /**
   * Loads a fresh layer.xml for each layer so the copies share no nodes. It replaces the Name and
   * Title elements; removeChild needs them to be direct children of the layer root, or DOM throws.
   * The new elements are appended at the end of the root. The layer is imported into the first
   * Layer element of Doc, and the method returns true only when such an element exists.
   */
  private boolean addLayer(GISConfig Conf,String sName) throws MException{
	  boolean bRet=false;
	  if(Doc==null)
		  createCapabilities();
	  if(Doc!=null){
		  Document layer = createDocument("layer.xml");
		  Element rootL = layer.getDocumentElement();
		  NodeList Res = rootL.getElementsByTagName("Name");
		  if(Res!=null && Res.getLength()>0){
			   Element ResE=(Element)Res.item(0);
			   rootL.removeChild(ResE);
			   ResE = layer.createElement("Name");
			   ResE.appendChild(layer.createTextNode(sName));
			   rootL.appendChild(ResE);
		  }
		  Res = rootL.getElementsByTagName("Title");
		  if(Res!=null && Res.getLength()>0){
			   Element ResE=(Element)Res.item(0);
			   rootL.removeChild(ResE);
			   ResE = layer.createElement("Title");
			   String sTitle=Conf.getLayerTitle(sName);
			   ResE.appendChild(layer.createTextNode(sTitle));
			   rootL.appendChild(ResE);
		  }
		  Element root = Doc.getDocumentElement();
		  Res = root.getElementsByTagName("Layer");
		  if(Res!=null && Res.getLength()>0){
			   Element ResL=(Element)Res.item(0);
			   ResL.appendChild(Doc.importNode(rootL,true));
			   bRet=true;
		  }
	  }
	  return bRet;
  }

  
  /**
   * Has three sources. With a proxy it fetches into a temp file and relays that file, falling back
   * to Doc only when no temp path is given. Without a proxy, a non-null layers URL on WMSClient 0
   * is fetched and relayed. Otherwise Doc is serialized.
   */
  public void GetCapabilities(HttpServletRequest Request,HttpServletResponse Response) throws MException{
		Response.setContentType("text/xml; charset=ISO-8859-1");
	    if(sProxyURL!=null){
	    	String sTempPath=Servlet.getTempPath("Capabilities.xml");
	    	if(sTempPath!=null){
	    		getProxyFile(Request,sTempPath);
	    		try {
	    			new DOMData(sTempPath).write(Response);
	    		} catch (ExceptionIS e) {
	    			throw new MException("viga vastuse tekitamisel",e);
	    		}
	    		return;
	    	}
	    }
	    else{
		    // Uses getServlet(), so the server must have been built with a servlet on this path.
		    String sLayersURL=getServlet().getWMSClient(0).getLayersURL();
		    if(sLayersURL!=null){
		    	try {
		    		DOMData RDoc=MessageToServlet.getHttpRequestDOM(sLayersURL,null);
		    		if(RDoc!=null && !RDoc.isEmpty()){
		    		   RDoc.write(Response);
		    		   if(Servlet.isDebug(98))
		    		     RDoc.writeFile(Servlet.getLogCatName()+"/get_capabilities.xml");
		    		}
            		// Returns even when the fetched document is null or empty, so the response
            		// then carries only the content type.
            		return;
				} catch (Exception E) {
					throw new MException(E);
				}		    		  
		    }
	    }
	    // Doc is null when no layers were configured, because addLayer never ran.
	    if(Doc==null)
          return;
        PrintWriter out=null;
		try {
			out = Response.getWriter();
		} catch (IOException e) {
			throw new MException("viga vastuse tekitamisel",e);
		}
        StreamResult streamResult = new StreamResult(out);
        try {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            // A transformer with no stylesheet, so Doc is copied to the writer unchanged.
            Transformer xformer = tFactory.newTransformer();
            xformer.transform(new DOMSource(Doc), streamResult);
        } catch (TransformerConfigurationException e) {
           out.println("XSL file error : "+e.getMessage());
        } catch (TransformerException e) {
              // The locator can be null, hence -1 and "null" in the logged position.
              SourceLocator locator = e.getLocator();
              int col = locator!=null ? locator.getColumnNumber() : -1;
              int line = locator!=null ? locator.getLineNumber() : -1;
              String publicId = locator!=null ? locator.getPublicId() : null;
              String systemId = locator!=null ? locator.getSystemId() : null;
              if(systemId==null) systemId="null";
              if(publicId==null) publicId="null";
              Log.info("Transform error : URI="+systemId+" publicID="+publicId+" Line="+line+" Column="+col+": "+e.getMessage());
        }
  }

  /**
   * Builds proxy URL "?" query string, with spaces encoded as %20, and overwrites sFullFileName
   * with the reply byte by byte. Errors while closing are ignored so the connection is still
   * disconnected.
   */
  public void getProxyFile(HttpServletRequest Request,String sFullFileName) throws MException{
	  String sCallURL=sProxyURL+"?"+Request.getQueryString();
	  log(Request,"Full Proxy URL : "+sCallURL);
      InputStream in=null;
      FileOutputStream File=null;
      HttpURLConnection urlConn=null;
      try {
    	  URL conURL = new URL(sCallURL.replaceAll(" ","%20"));
          urlConn = (HttpURLConnection) conURL.openConnection();
          urlConn.setRequestMethod("GET");
          urlConn.connect();
    	  in = urlConn.getInputStream();
    	  File=new FileOutputStream(sFullFileName);
    	  int x=0;
    	  while ((x = in.read()) != -1)
    		  File.write(x);
    	  File.flush();
	} catch (Exception E) {
		throw new MException("getProxyFile",E);
	} finally {
		try {
			if (File != null)
				File.close();
		} catch (IOException e) {
		}
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
		if (urlConn != null)
			urlConn.disconnect();
	}
  }

  /**
   * Same URL scheme as getProxyFile, but parses the reply stream straight into a DOMData. Any
   * failure becomes an MException.
   */
  public DOMData getProxyDoc(HttpServletRequest Request) throws MException{
      InputStream in=null;
      DOMData Doc=null;
      HttpURLConnection urlConn = null; 
	  String sCallURL=sProxyURL+"?"+Request.getQueryString();
	  log(Request,"Full Proxy URL : "+sCallURL);
      try {
    	  URL conURL = new URL(sCallURL.replaceAll(" ","%20"));
    	  urlConn = (HttpURLConnection) conURL.openConnection();
          urlConn.setRequestMethod("GET");
          urlConn.connect();
    	  in = urlConn.getInputStream();
    	  Doc = new DOMData(in);
	} catch (Exception E) {
		throw new MException("getProxyDoc",E);
	} finally {
        try {
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
        if (urlConn != null)
        	urlConn.disconnect();
    }
    return Doc;
  }

  /**
   * Appends the query string directly with no "?", unlike getProxyFile and getProxyDoc.
   */
  public void GetProxy(HttpServletRequest Request,HttpServletResponse Response) throws ExceptionIS{
	  GetProxy(sProxyURL+Request.getQueryString(),Response);
  }
  
  public void GetProxy(String sCallURL,HttpServletResponse Response) throws ExceptionIS{
	     try{
		 	 GetProxy(sCallURL,Response.getOutputStream());
		  } catch(IOException aE){
			throw new ExceptionIS(aE,"Response.getWriter");
		  }
  }
  
  /**
   * Copies the GET reply in 1024-byte chunks into aFile and closes aFile itself in finally, so the
   * caller's stream is closed afterwards. Any Throwable from the transfer is wrapped in an
   * ExceptionIS.
   */
  public void GetProxy(String sCallURL,OutputStream aFile) throws ExceptionIS{
	  long lSTime=0;
	  // isDebug is true when there is no servlet, so timing is then always recorded.
	  if(isDebug(98)){
		 log(95,"Full Proxy URL : "+sCallURL);
		 lSTime=new Date().getTime();
	  }
	  InputStream in = null;
	  HttpURLConnection urlConn = null;
	  try{
		  try{
			  URL conURL = new URL(sCallURL.replaceAll(" ","%20"));
			  urlConn = (HttpURLConnection) conURL.openConnection();
			  urlConn.setRequestMethod("GET");
			  urlConn.connect();
			  long lTime1=new Date().getTime();
			  in = urlConn.getInputStream();
			  long lTime2=new Date().getTime();
			  int numBytesRead=0;
			  int nBytes=0;
			  byte[] byteBuf=new byte[1024];
			  while((numBytesRead=in.read(byteBuf)) != -1){
				  aFile.write(byteBuf,0,numBytesRead);
				  nBytes+=numBytesRead;
			  }
			  aFile.flush();
			  if(isDebug(98)){
				  long lTime3=new Date().getTime();
				  // Logs total time, then connect time, time to open the input stream, copy time
				  // and the byte count.
				  log(" koguaeg: "+(lTime3-lSTime)+" ms sh "+(lTime1-lSTime)+" "+(lTime2-lTime1)+" "+(lTime3-lTime2)+" "+nBytes);
			  }
		  }
		  catch(Throwable E){
			 throw new ExceptionIS(E,"getProxy");
		  }
		}
		finally{
		    try{
		    	if(aFile!=null)
		    		aFile.close();
		    	if(in!=null)
		    		in.close();
			    if(urlConn!=null)
		    		urlConn.disconnect();
	    	} catch(IOException aE){
	    		throw new ExceptionIS(aE,"getProxy close");
	    	}
		}
  }
  
  /**
   * Returns false only when no sight can be obtained; exceptions from getMapSight are swallowed.
   * Otherwise it picks the map extent and pixel size, then proxies or draws, and returns true.
   */
  public boolean GetMap(HttpServletRequest Request,HttpServletResponse Response) throws ExceptionIS{
	  long lSTime=new Date().getTime();
	  String sFormat=Request.getParameter("FORMAT");
	  Rectangle2D DrawRect=null;
	  Rectangle ClipRect=null;
	  GISSight aSight=null;
	  try {
		  aSight=Servlet.getMapSight(Request);
	  }
		catch(Throwable e)
		{
	  }
	  if(aSight==null)
	      return false;
	  if(sFormat!=null)
		 sFormat.equalsIgnoreCase("klm");
	  int iW, iH;
      // X and Y are pixel positions in the current clip, turned into map coordinates. For example,
      // min X 1000, width 500, clip width 250 and X=50 give dX=1000+50*500/250=1100. ZOOM=2 then
      // gives dX=1100+250-500=850 and width 1000, an extent centred at 1350. A negative ZOOM
      // divides the size by -ZOOM. A zero ZOOM keeps the size, with the extent starting at the
      // point.
      if (ISServlet.hasParameter(Request,"ZOOM") || 
    	      ISServlet.hasParameter(Request,"X") || ISServlet.hasParameter(Request,"Y")){
    	        DrawRect=aSight.getDrawRect();
				ClipRect=aSight.getClipRect();
				iW=ClipRect.width;
				iH=ClipRect.height;
	    	    double dW=DrawRect.getWidth();
    			double dH=DrawRect.getHeight();
    			int iX=GISServlet.getParameterInt(Request,"X");
    			double dX=DrawRect.getMinX()+iX*dW/ClipRect.width;
    			int iY=GISServlet.getParameterInt(Request,"Y");
    			double dY=DrawRect.getMinY()+iY*dH/ClipRect.height;
    			double dZoom=GISServlet.getParameterDouble(Request,"ZOOM");
    	    	if(dZoom>0){
    	    		dX+=dW*0.5;
    	    		dW*=dZoom;
    	    		dX-=dW*0.5;
    	    		dY+=dH*0.5;
    	    		dH*=dZoom;
    	    		dY-=dH*0.5;
    	    	}
    	    	else if(dZoom<0){
    	    		dX+=dW*0.5;
    	    		dW/=-dZoom;
    	    		dX-=dW*0.5;
    	    		dY+=dH*0.5;
    	    		dH/=-dZoom;
    	    		dY-=dH*0.5;
    	    	}
				DrawRect=new Rectangle2D.Double(dX,dY,dW,dH);
      } else if (ISServlet.hasParameter(Request,"BBOX")){
    	        DrawRect=GISServlet.getParameterRect(Request,"BBOX");
				iW = GISServlet.getParameterInt(Request,"WIDTH");
				iH = GISServlet.getParameterInt(Request,"HEIGHT");
				ClipRect= new Rectangle(0,0,iW,iH);
      }
      else{
          DrawRect=aSight.getDrawRect();
          ClipRect=aSight.getClipRect();
          iW=ClipRect.width;
          iH=ClipRect.height;
      }

	  // Set before the proxy branch, so both paths send the cache header and the raw FORMAT value
	  // as content type.
	  Response.setHeader("Cache-Control", "max-age: 300");
      Response.setContentType(sFormat);
	  
	  // Forwarding uses the raw query string, so the rectangles computed above apply only to local
	  // drawing.
	  if(sProxyURL!=null){
		  GetProxy(Request,Response);
		  return true;
	  }
	  
      // The MapGraphic gets the print mode, the sight and the extent-to-pixel transform. When
      // setCoordTrans returns false, nothing is drawn, yet true is still returned. MapGr is closed
      // in finally whatever happens.
      MapGraphic MapGr=new MapGraphic(null,0);
      BufferedImage Image=null;
      int iPrint=GISServlet.getParameterInt(Request,"PRINT");
      MapGr.setPrint(iPrint);
      MapGr.setSight(aSight);
      try{
      if(MapGr.setCoordTrans(DrawRect,ClipRect)){
    	  aSight.setMapGr(MapGr);
          // The sight supplies an iW x iH base image; the JPG flag comes from isJPG, and the last
          // flag is true only when PRINT is 0.
          MapGr.setImage(aSight.getImage(iW,iH,isJPG(sFormat),(iPrint==0)));
          if(aSight.isDebug(99)){
    		 long lSTime2=new Date().getTime();
    	     aSight.draw(MapGr);
    	     aSight.log(99,"draw map "+GlobalFunc.getPeriod(lSTime2));
    	  } else
		     aSight.draw(MapGr);
          Image=MapGr.getImage();
		  if(Image!=null){
		      writeImageToOutput(Response,Image,sFormat);
              if(aSight.isDebug(98))
                  aSight.log("image to png "+GlobalFunc.getPeriod(lSTime));
      	  }
      }
      } finally{
          MapGr.close();
      }
      return true;
  }

  /**
   * Sets HTML content type and prepares a MapGraphic for the given layers with a transform from
   * DrawRect to an iW x iH pixel area.
   */
  public void GetFeatureInfo(int iW,int iH,Rectangle2D.Double DrawRect,int iX,int iY,String sLayers,HttpServletResponse response) throws MException{
    response.setContentType("text/html");
    Rectangle ClipRect=new Rectangle(0,0,iW,iH);
    MapGraphic MapGr=new MapGraphic(null,0);
    MapGr.setLayers(sLayers);
    MapGr.setCoordTrans(DrawRect,ClipRect);
  }

  /**
   * Case-insensitive: GetCapabilities 0, GetMap 1, GetFeatureInfo 2, GetLegendGraphic 3, anything
   * else -1. A null request name throws.
   */
  public static int isWMSCall(String sReq){
	  if(sReq.compareToIgnoreCase("GetCapabilities")==0)
		  return 0;
	  if(sReq.compareToIgnoreCase("GetMap")==0)
		  return 1;
	  if(sReq.compareToIgnoreCase("GetFeatureInfo")==0)
		  return 2;
	  if(sReq.compareToIgnoreCase("GetLegendGraphic")==0)
		  return 3;
	  return -1;
  }

  /**
   * Maps the three common MIME types to ImageIO format names and passes any other value as the
   * format name itself. Errors, including a null format, are logged rather than thrown. The stream
   * is closed either way.
   */
  public void writeImageToOutput(HttpServletResponse response,BufferedImage Image,String sFormat) throws ExceptionIS{
      ServletOutputStream sout=null;
	  try{
		    sout = response.getOutputStream();
		    response.setContentType(sFormat);
		    if(sFormat.equalsIgnoreCase("image/png"))
		       ImageIO.write(Image,"png",sout);
		    else if(sFormat.equalsIgnoreCase("image/gif"))
			       ImageIO.write(Image,"gif",sout);
		    else if(sFormat.equalsIgnoreCase("image/jpeg"))
			       ImageIO.write(Image,"jpg",sout);
		   else
		       ImageIO.write(Image,sFormat,sout);
		    sout.flush();
	  } catch(Throwable E){
	    log(E);
		log("cache: "+ImageIO.getCacheDirectory());
	  } finally{
        try{
        	if(sout!=null)
        		sout.close();
    	} catch(IOException E){
    	}
        sout=null;
      }
  }

  public GISServlet getServlet(){
	  return Servlet;
  }

  public GISSight getSight(HttpServletRequest Request) throws Throwable{
	  return (GISSight)Servlet.getSight(Request);
  } 

  public void log(HttpServletRequest Request,String sMsg){
	  Log.log(Request, sMsg);
  }
  
  public void log(String sMsg){
      if(Servlet!=null)
          Servlet.log(sMsg);
      else
          Log.log(sMsg);
  }

  public void log(int iDebug,String sMsg){
      if(Servlet!=null)
          Servlet.log(iDebug,sMsg);
      else
          Log.log(iDebug,sMsg);
  }

  /**
   * Without a servlet every debug level counts as on.
   */
  public boolean isDebug(int iDebug){
      if(Servlet!=null)
          return Servlet.isDebug(iDebug);
      else
          return true;
  }

  public void log(Throwable aE){
  	    if(Servlet!=null)
  	    	Servlet.log(aE);
  	    else
  	    	Log.log(aE);
  }
  
  /**
   * Accepts only "jpg" or "image/jpeg", ignoring case; "jpeg" alone gives false.
   */
  public boolean isJPG(String sFormat){
	  if(sFormat!=null && (sFormat.equalsIgnoreCase("jpg") || sFormat.equalsIgnoreCase("image/jpeg")))
		  return true;
	  return false;
  }

  public String getProxyURL() {
    return sProxyURL;
  }

  public void setProxyURL(String proxyURL) {
    sProxyURL = proxyURL;
  }

  /**
   * Sends headers that forbid caching and the requested content type. The MapGraphic is closed
   * right after it is created, and the method always returns true.
   */
  public boolean GetLegendGraphic(HttpServletRequest Request,HttpServletResponse Response) throws ExceptionIS{
      String sFormat=Request.getParameter("FORMAT");
      Response.setHeader("Expires","0");
      Response.setHeader("Cache-Control","no-store, no-cache, must-revalidate");
      Response.addHeader("Cache-Control","post-check=0, pre-check=0");
      Response.setHeader("Pragma","no-cache"); 
      Response.setContentType(sFormat);
      
      MapGraphic MapGr=new MapGraphic(null,0);
      MapGr.close();
      return true;
  }

}
