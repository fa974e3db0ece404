/*
 * Answers WMS map and legend requests by drawing a map sight either onto a raster image or into a
 * per-request copy of an SVG template, then sending PNG, JPEG, GIF, SVG or KML back on the HTTP
 * response. loadFromConfig reads the template path and the SVG switch, and createSVGDocument
 * parses the template with Batik. GetMap turns request parameters into a world-coordinate drawing
 * rectangle and a pixel clip rectangle, picks a background layer index, lets the sight draw into a
 * MapGraphicSVG, and passes the result to writeImageToOutput. writeImageToOutput either serializes
 * the SVG or hands it to rasterizeDoc.
 */
package ee.or.selnevio;

import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalFunc;
import ee.or.is.ISServlet;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.dom.util.DOMUtilities;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WMSServerSVG extends WMSServer {

	/**
	 * Template file last parsed; getDocSVG reads it, so createSVGDocument must have run before
	 * getDocSVG is called.
	 */
	private File aFileSvg=null;
	private long lLastModified=0; // дата последних изменений файла
	private Document DocSVG=null;
	/**
	 * Reparses the template only when the file's timestamp differs from the one recorded at the
	 * last parse, otherwise returns the cached document, which is null if that parse failed.
	 */
	public Document getDocSVG(){
		if(lLastModified != aFileSvg.lastModified())
			DocSVG=createSVGDocument(aFileSvg.getAbsolutePath());
		return DocSVG;
	}
	/**
	 * When true and a template is loaded, the map and legend are drawn into a cloned SVG document
	 * instead of a BufferedImage.
	 */
	private boolean bSVG=false; // выводить в SVG

	public WMSServerSVG(GISServlet Servlet){
		super(Servlet);
		setSVG(false);
	}
	public void close(){
		DocSVG=null;
	}
	public void setSVG(boolean bSVG){this.bSVG=bSVG;}
	public boolean isSVG(){return bSVG;}

	/**
	 * The Doc path is appended directly to the web path, and any Throwable, including one from the
	 * superclass, is logged and skips the remaining steps.
	 */
	public void loadFromConfig(GISConfig conf, Element root, String filename){
		try{
			super.loadFromConfig(conf, root, filename);
			String sDoc=conf.getElemAttr(root, "Doc");
			if(conf.getElemAttrBoolean(root, "SVG"))setSVG(true);
			if(sDoc!=null)DocSVG=createSVGDocument(ISServlet.getWebPath()+sDoc);
			conf.log("WMSServerSVG Doc="+sDoc);
		}catch(Throwable E){
			log(E);
		}
	}
	/**
	 * File and timestamp are stored before parsing, so a failed parse still records the timestamp
	 * and getDocSVG retries only after the file changes again; any Exception yields null.
	 */
	private Document createSVGDocument(String filename){
		try{
			aFileSvg=new File(filename);
			lLastModified = aFileSvg.lastModified();
         String parser = org.apache.batik.util.XMLResourceDescriptor.getXMLParserClassName();
			log("SVG parser: "+parser);
         org.apache.batik.dom.svg.SAXSVGDocumentFactory f;
         f=new org.apache.batik.dom.svg.SAXSVGDocumentFactory
					(parser);
         try(FileInputStream aIn=new FileInputStream(aFileSvg)){
         return f.createDocument
					("http://www.w3.org/2000/svg",aIn);}
            }catch(Exception aE){
         	log(aE);
            return null;
         }
	}
	/**
	 * соответствует - Get(GetMap)
	 */
	public boolean GetMap(javax.servlet.http.HttpServletRequest Request,
			javax.servlet.http.HttpServletResponse Response)throws ExceptionIS{
	boolean bRet=true;
	// Index of the WMS client used as background; -1 means no background image is fetched.
	int iBG=-1;
	long lSTime=new Date().getTime();
	String sFormat=Request.getParameter("FORMAT");
	Rectangle2D DrawRect=null;
	Rectangle ClipRect=null;
	MapGraphicSVG MapGr=new MapGraphicSVG(null,0);
	MapGr.setRequest(Request);
// PRINT=2 печать масштаб определяет пользователь
// PRINT=1 печать масштаб определяет сервер
	int iPrint=GISServlet.getParameterInt(Request,"PRINT");
	MapGr.setPrint(iPrint);
	GISSight aSight=null;
	// Errors from looking up the sight are swallowed; a null sight sends the request to the proxy
	// branch at the end.
	try{aSight=getServlet().getMapSight(Request);}
	catch(Throwable e){}
	if(aSight!=null){
		aSight.incGetMap();
		// A missing FORMAT or any print request forces PNG and takes the sight's current WMS layer
		// as background.
		if(sFormat==null || iPrint>0){
			iBG=aSight.getCurrentWMSIndex();
			sFormat="image/png";
			}
		if(aSight.isDebug(99))aSight.log(98,"format = "+sFormat);
		// KML requests draw into the sight's KML template and are written straight to the
		// response, bypassing the size and rectangle logic below.
		if(sFormat!=null && sFormat.equalsIgnoreCase("kml")){
			if(aSight!=null){
				MapGr.setDocKML(aSight.getTemplateKML());
				MapGr.setDocument(new DOMData(DocSVG));
				aSight.draw(MapGr);
				aSight.log(99,"draw build "+GlobalFunc.getPeriod(lSTime));
				try{MapGr.getDocKML().write(Response);
					if(aSight.isDebug(98)){
						MapGr.getDocKML().writeFile(aSight.getLogFileName("GetMap.kml"));
						}
					}catch(Exception aE){aSight.decGetMap();throw new ExceptionIS(aE);}
				MapGr.close();
				aSight.decGetMap();
			}
         return true;
      }else{
			int iW=GISServlet.getParameterInt(Request,"WIDTH");
			int iH=GISServlet.getParameterInt(Request,"HEIGHT");
			// Pan or zoom relative to the sight's current view: dMapQ is world units per pixel,
			// e.g. a 1000-unit wide rectangle shown in 500 pixels gives 2.
			if(ISServlet.hasParameter(Request,"ZOOM") ||
					ISServlet.hasParameter(Request,"X") ||
					ISServlet.hasParameter(Request,"Y")){
				DrawRect=aSight.getDrawRect();
				ClipRect=aSight.getClipRect();
				double dW=DrawRect.getWidth();
				double dH=DrawRect.getHeight();
				double dMapQ=dW/ClipRect.width;

				int iX=GISServlet.getParameterInt(Request,"X");
				// Shifts the view by X pixels, e.g. minX 100, X 10, dMapQ 2 gives dX 80.
				double dX=DrawRect.getMinX()-iX*dMapQ;

				int iY=GISServlet.getParameterInt(Request,"Y");
				double dY=DrawRect.getMaxY()+iY*dMapQ-dH;
				aSight.log("x="+iX+" y="+iY+" dX="+dX+" oldX="+DrawRect.getMinX());

				double dZoom=GISServlet.getParameterDouble(Request,"ZOOM");
// увеличение
				if(iPrint==2){
					if(dZoom>0){
						dW=dZoom*iW*dMapQ;
						dX=dX-dW*0.5;
						dH=dZoom*iH*dMapQ;
						dY=dY-dH*0.5;
					}else if(dZoom<0){
						dW=dMapQ/(-dZoom)*iW;
						dX=dX-dW*0.5;
						dH=dMapQ/(-dZoom)*iH;
						dY=dY-dH*0.5;
					}else{
						dX=dX+dW*0.5;
						double dQ=aSight.getWMSClient().getScale(1);
						dW=iW*dQ;
						dX=dX-dW*0.5;
						dY=dY+dH*0.5;
						dH=iH*dQ;
						dY=dY-dH*0.5;
						}
					}else if(GISServlet.hasParameter(Request,"ZOOM")){
					dX=DrawRect.getMinX()+iX*dMapQ;
					dY=DrawRect.getMaxY()-iY*dMapQ;
					double dQ=1.;
					if(dZoom>0.){
						dQ=dZoom;
					}else if(dZoom<0.){
						dQ=1./(-dZoom);
					}
					if(!GISServlet.hasParameter(Request,"X")){// увеличение на центр
						dX=dX+dW*0.5;
						dY=dY+dH*0.5;
						}
					dW=dW*dQ;
					dX=dX-dW*0.5;
					dH=dH*dQ;
					dY=dY-dH*0.5;
					}
				// The new rectangle is stored on the sight, so later pan and zoom requests start
				// from it, and is then read back.
				aSight.setDrawRect(new Rectangle2D.Double(dX,dY,dW,dH));
				DrawRect=aSight.getDrawRect();
				}
			else if(ISServlet.hasParameter(Request,"BBOX")){
				DrawRect=GISServlet.getParameterRect(Request,"BBOX");
				}
			else if(iPrint==2){
				double dQ=aSight.getWMSClient().getScale(1);
				double dW=iW*dQ;
				double dH=iH*dQ;
				DrawRect=aSight.getMagGlassDrawRect(Request,dW,dH);
				}
	//								нужно определить какой размер реального рисунка
			if(iW>0 && iH>0){
				ClipRect=new Rectangle(0,0,iW,iH);
				if(DrawRect==null){
					DrawRect=aSight.getDrawRect(Request);
					double dQ=DrawRect.getWidth()/iW;
					double dQh=DrawRect.getHeight()/iH;
					if(dQh>dQ)dQ=dQh;
					dQ=aSight.getMinQ(dQ);
					dQ=aSight.getMaxQ(dQ);
					iBG=aSight.getWMSClientIndex(dQ);
					double dW=iW*dQ;
					double dH=iH*dQ;
					double dX=DrawRect.getCenterX()-dW/2.;
					double dY=DrawRect.getCenterY()-dH/2.;
					DrawRect=new Rectangle2D.Double(dX,dY,dW,dH);
				}
			}else{
				ClipRect=aSight.getClipRect();
				if(ClipRect!=null){
					iW=ClipRect.width;iH=ClipRect.height;
				}
				if(DrawRect==null){
					DrawRect=aSight.DrawRect;
					iBG=aSight.getCurrentWMSIndex();
				}
			}
			MapGr.setSight(aSight);
			// When setCoordTrans returns false nothing is drawn or written and GetMap still
			// returns true.
			if(MapGr.setCoordTrans(DrawRect,ClipRect)){
				// No template: drawing goes onto a raster image only.
				if(DocSVG==null){
					MapGr.setImage(aSight.getImage(iW,iH,isJPG(sFormat),true));
					}
				// batik 1.7 writes no gif, and its jpeg needs com.sun JPEGCodec (gone since JDK 9): java2d
				else if(!this.isSVG() || isJPG(sFormat) || sFormat.equalsIgnoreCase("image/gif")){
					if(iBG>=0){
						String sBG_URL=aSight.getBG_URL(Request,iBG,iW,iH);
						if(aSight.isDebug(6))aSight.log("BG_URL="+sBG_URL);
						aSight.loadImage(sBG_URL);
						}else aSight.loadMap=null;
					MapGr.setImage(aSight.getImage(iW,iH,isJPG(sFormat),true));
					MapGr.setDocument(new DOMData(DocSVG));
				}else{
					// An SVG request is rasterized to PNG when the sight asks for that; otherwise
					// the graphic is marked for SVG output.
					boolean bSvg=sFormat.equalsIgnoreCase("image/svg");
					if(bSvg && aSight.isSvgToPng())sFormat="image/png";
					else if(bSvg)MapGr.setSvgOut(true);
					// Cloning keeps per-request size attributes and drawn elements out of the
					// cached template.
					Document Doc =
							DOMUtilities.deepCloneDocument(getDocSVG(),
							SVGDOMImplementation.getDOMImplementation());
					Element root = Doc.getDocumentElement();
					root.setAttributeNS(null,"width",Integer.toString(iW));
					root.setAttributeNS(null,"height",Integer.toString(iH));
					MapGr.setDocument(new DOMData(Doc));
					if(iBG>=0){
						String sBG_URL=aSight.getBG_URL(Request,iBG,iW,iH);
						// URLs without "http:" are treated as relative to the map URL.
						if(sBG_URL.indexOf("http:")<0){
							sBG_URL=GISServlet.getMapURL()+"/"+sBG_URL;
						}
						if(aSight.isDebug(6))aSight.log("BG_URL="+sBG_URL);
						WMSClientSight aBG=aSight.getWMSClient(aSight.getMapQ());
						if(aBG!=null){
							// Tiling clients add their own tiles, so the single background image
							// is skipped by nulling the URL.
							if(aBG.isTiling(iW,iH)){
								aBG.addBGSVG(MapGr,sBG_URL,DrawRect,iW,iH);
								sBG_URL=null;
								}
							else{
								if(!aBG.getWMSClient().isAmp()){
									int i=sBG_URL.indexOf('?');
									sBG_URL="http://localhost"+aSight.getPortApplication()+
										"/Proxy?URL="+sBG_URL.substring(7,i)+"&"+sBG_URL.substring(i+1);
									}
								}
							}
						if(sBG_URL!=null)MapGr.drawImage((String)null,iW,iH,sBG_URL);
						// Every client except the last that is foreground and visible is overlaid
						// as a full-size image on top of the background.
						for(int iFG=0;iFG<aSight.WMS.length-1;iFG++){
							WMSClientSight aFG=aSight.getWMSClient(iFG);
							if(aFG.isFG() && aFG.isVisible()){
								sBG_URL=aSight.getBG_URL(Request,iFG,iW,iH);
								if(sBG_URL!=null)MapGr.drawImage((String)null,iW,iH,sBG_URL);
								}
							}
						}
					}
				// Drawing errors are only logged, so whatever was drawn is still sent.
				try{if(iPrint==2)MapGr.setSight(null);
					aSight.draw(MapGr);
         	}catch(Throwable aE){aSight.log(aE);}
         if(aSight.isDebug(99))aSight.log("draw build "+GlobalFunc.getPeriod(lSTime));
         if(!MapGr.isKML()){
				Response.setHeader("Pragma", "no-cache");
				Response.setHeader("Expires", "0");
				Response.setContentType(sFormat);
				BufferedImage Image=MapGr.getImage();
				// A raster image present means java2d output; otherwise the SVG document is
				// transcoded.
				if(Image!=null){
					lSTime=new Date().getTime();
					try{writeImageToOutput(Response, Image, sFormat);
					}catch(Throwable aE){
						if(!aSight.decGetMap())
							aSight.log(aE);
						return false;
						}
					aSight.decGetMap();
					if(aSight.isDebug(98))aSight.log
							("image to png "+GlobalFunc.getPeriod(lSTime));
					}
				else{
					lSTime=new Date().getTime();
// писать с помощью transcoder
					try{writeImageToOutput(Response,MapGr.getDocument(),sFormat,MapGr.getClipW(),MapGr.getClipH());}
					catch(Throwable aE){
						if(!aSight.decGetMap())
							aSight.log(aE);
						bRet=false;
						}
					if(bRet)aSight.decGetMap();
					// In debug mode the drawn SVG is dumped to the log directory; a failure there
					// closes the graphic and is rethrown.
					if(aSight.isDebug(98)){
						aSight.log("svg to png "+GlobalFunc.getPeriod(lSTime));
						String sTempPath=aSight.getLogCatName();
						try{
							if(sTempPath!=null){
								lSTime=new Date().getTime();
								MapGr.getDocument().writeFile(sTempPath,"image.svg");
								log(99,"write file svg "+GlobalFunc.getPeriod(lSTime));
								}
							}catch(Throwable E){
								MapGr.close();
								log(E);
								throw new ExceptionIS(E,"write file svg");
								}
							}
						}
					}
				}
			}
		MapGr.close();
				return bRet;
		}else{// обработка общего запроса
			// With no sight, the request is forwarded to the first WMS client's URL, which is
			// cached as the proxy URL on first use.
			if(getProxyURL()==null)setProxyURL(getServlet().getWMSClient(0).getURL(false));
			GetProxy(Request,Response);
			return true;
			}
	}
	/**
	 * writes an image from the Doc
	 * @param response http response of the servlet container
	 * @param sFormat - запрошенный формат
	 * @throws ExceptionIS if anything goes wrong with the output
	 */
	public void writeImageToOutput(HttpServletResponse response,DOMData Doc,String sFormat,int iW,int iH)throws ExceptionIS{
		// Unwraps the DOM held by DOMData and delegates.
		writeImageToOutput(response,Doc.Doc,sFormat,iW,iH);}
	public void writeImageToOutput(HttpServletResponse response,
			Document Doc,String sFormat,int iW,int iH)throws ExceptionIS{
		// A null document writes nothing. SVG is serialized as image/svg+xml through the response
		// writer, and every other format is rasterized.
		if(Doc ==null)return;
		boolean bSvg=sFormat.equalsIgnoreCase("image/svg");
		if(bSvg){
			response.setContentType("image/svg+xml");
			try{
				PrintWriter docwriter=response.getWriter();
				DOMUtilities.writeDocument(Doc,docwriter);
				docwriter.flush();
				docwriter.close();
				}
			catch(Exception e){throw new ExceptionIS(e);}
			}
		else{ 
			try{
				rasterizeDoc(Doc,iW,iH,response.getOutputStream(),sFormat);
				}
			catch(Throwable aE){throw new ExceptionIS(aE);}
			}
		}
	/**
	 * конвертирует SVG в JPEG или PNG
	 * @param document SVG документ для конвертации
	 * @param ostream поток для записи результата
	 * @param sFormat - запрошенный формат
	 * @throws ExceptionIS
	 */
	public void rasterizeDoc(Document document, int width, int height,
			ServletOutputStream ostream,String sFormat)throws ExceptionIS{
		if(ostream==null)return;
		try{
			Rectangle aoi = new Rectangle(0, 0, width, height);

						TranscoderInput input = new TranscoderInput(document);
         
			// Transcoding goes to memory first, so a transcoder failure sends no partial image
			// bytes.
			ByteArrayOutputStream aByteOut=new ByteArrayOutputStream();
			TranscoderOutput output = new TranscoderOutput(aByteOut);
			if(sFormat.equalsIgnoreCase("image/gif")){
				}
			else if(sFormat.equalsIgnoreCase("image/png")){
				PNGTranscoder SvgToPng = new PNGTranscoder();
				SvgToPng.addTranscodingHint(ImageTranscoder.KEY_WIDTH, new Float(width));
				SvgToPng.addTranscodingHint(ImageTranscoder.KEY_HEIGHT, new Float(height));
				// The area of interest pins rendering to the pixel box (0,0,width,height) of the
				// document.
				SvgToPng.addTranscodingHint(ImageTranscoder.KEY_AOI, aoi);
				SvgToPng.transcode(input, output);
				}
			else if(sFormat.equalsIgnoreCase("image/jpeg")){
				JPEGTranscoder aJpgToPng = new JPEGTranscoder();
				aJpgToPng.addTranscodingHint(ImageTranscoder.KEY_WIDTH,
					new Float(width));
				aJpgToPng.addTranscodingHint(ImageTranscoder.KEY_HEIGHT,
					new Float(height));
				aJpgToPng.transcode(input, output);
				}
			ostream.write(aByteOut.toByteArray());
			ostream.flush();
		} catch (IOException aE) {
         String sMsg=aE.getMessage();
         if(sMsg==null){
         	Throwable aC=aE.getCause();
            if(aC!=null)sMsg=aC.getMessage();
         }
         if(sMsg==null)sMsg="Socket write error";
         log(sMsg);
      }catch (Throwable aE) {
         throw new ExceptionIS(aE,"rasterizeDoc");
      } finally {
         // The servlet stream is closed on every path, so nothing more can be written to the
         // response afterwards.
         try{ostream.close();}catch(java.io.IOException aE){log(aE);}
      }
	}
	/**
	 * GetLegendGraphic - получение легенды карты в SVG или PNG форматах
	*/
	public boolean GetLegendGraphic(HttpServletRequest Request,
			HttpServletResponse Response)throws ExceptionIS{
		// Follows the same three drawing modes as GetMap at the graphic's legend size. Any failure
		// is logged and returns false, and the graphic is closed in finally.
		long lSTime=new Date().getTime();
		String sFormat=Request.getParameter("FORMAT");
		if(sFormat==null)sFormat="image/png";
 		Response.setHeader("Expires","0");
		Response.setHeader("Cache-Control","no-store, no-cache, must-revalidate");
		Response.addHeader("Cache-Control","post-check=0, pre-check=0");
		Response.setHeader("Pragma","no-cache");
		Response.setContentType(sFormat);
		GISSight aSight=null;
		MapGraphicSVG MapGr=null;
		try{
			aSight=getServlet().getMapSight(Request);
			MapGr=new MapGraphicSVG(null,0);
			int iW=MapGr.getLegendWidth();
			int iH=MapGr.getLegendHeight();
			if(DocSVG==null){
				MapGr.setImage(aSight.getImage(iW,iH,isJPG(sFormat),false));
				}
			else if(!this.isSVG()){
				MapGr.setImage(aSight.getImage(iW,iH,isJPG(sFormat),false));
				MapGr.setDocument(new DOMData(DocSVG));
				}else{
// создаем SVG
				Document Doc =
					DOMUtilities.deepCloneDocument(DocSVG,
					SVGDOMImplementation.getDOMImplementation());
				Element root = Doc.getDocumentElement();
				root.setAttributeNS(null,"width",Integer.toString(iW));
				root.setAttributeNS(null,"height",Integer.toString(iH));
				MapGr.setDocument(new DOMData(Doc));
				}
			// LAYER selects the legend to draw.
			String sLegend=Request.getParameter("LAYER");
			try{aSight.drawLegend(MapGr,sLegend);
        	}catch(Throwable aE){aSight.log(aE);}
			BufferedImage Image=MapGr.getImage();
			if(Image!=null)writeImageToOutput(Response,Image,sFormat);
			else{
				if(aSight.isDebug(98)){
					String sTempPath=aSight.getLogCatName();
					try{if(sTempPath!=null)
// сохраняем SVG документ
							MapGr.getDocument().writeFile(sTempPath,"legend.svg");
						}catch(Throwable E){
							log(E.getMessage());
							}
					}
				writeImageToOutput(Response,MapGr.getDocument(),sFormat,iW,iH);
				}
			}
		catch(Throwable e){log(e);return false;}
		finally{
			log(99,"get legend "+GlobalFunc.getPeriod(lSTime));
			if(MapGr!=null)MapGr.close();
			}
		return true;
	}
	/**
	 * Builds a graphic holding a fresh clone of the cached template sized iW×iH pixels, leaving
	 * the template untouched.
	 */
	public MapGraphicSVG getMapGr(int iW,int iH,boolean bJPG){
		MapGraphicSVG MapGr=new MapGraphicSVG(null,0);
		// создаем SVG
		Document Doc =
				DOMUtilities.deepCloneDocument(DocSVG,
				SVGDOMImplementation.getDOMImplementation());
		Element root = Doc.getDocumentElement();
		root.setAttributeNS(null,"width",Integer.toString(iW));
		root.setAttributeNS(null,"height",Integer.toString(iH));
		MapGr.setDocument(new DOMData(Doc));
		return MapGr;
		}
}
