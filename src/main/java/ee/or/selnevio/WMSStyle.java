/*
 * Holds one WMS style, read from a config element by loadFromConfig: its name, title, abstract, an
 * optional legend image and a selected flag. The two addFormXML variants write it as form data,
 * sharing addImageXML for the legend, and redirStyleImage can point the legend at another server
 * base.
 */
package ee.or.selnevio;

import ee.or.is.DOMData;
import ee.or.is.Log;
import ee.or.is.MException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *    Embeddable WMS Style classification information
 */
public class WMSStyle{
  private String sName;
  public String getName(){ return sName; }
  public void setName(String sName){ this.sName = sName; }
  private String sTitle = "";
  public String getTitle(){ return sTitle; }
  public void setTitle(String sTitle){ this.sTitle = sTitle; }
  private String sAbstract = "";
  private String sImageURL = null;
  private String sImageFormat = null;  
  private int iImageWidth = 0;
  private int iImageHeight = 0;
  private boolean bSelected = true;

  public boolean isSelected(){ return bSelected; }
  
  /**
   * The name is taken from an attribute first, falling back to Name and Title child elements when
   * empty; a missing title becomes the name.
   */
  public void loadFromConfig(DOMData conf, Element root, String filename) throws MException {
    String stderrmsg = "Viga konfig. failis '" + filename + "' <WMSStyle puudub ";
    sName = conf.getElemAttr(root, "Name", stderrmsg);
    if (sName != null && sName.length() > 0){
      sTitle = conf.getElemAttr(root, "Title", stderrmsg);
    } else {
      sName = conf.getChildValue(root, "Name");
      sTitle = conf.getChildValue(root, "Title");
    }
    if (sTitle == null || sTitle.length() == 0) sTitle = sName;
    sAbstract = conf.getElemAttr(root, "Abstract", stderrmsg);
    Node aLegend = conf.findChildNode(root, "LegendURL");
    if (aLegend != null){
      iImageWidth = conf.getElemAttrInt((Element)aLegend, "width");
      iImageHeight = conf.getElemAttrInt((Element)aLegend, "height");
      sImageFormat = conf.getChildValue(aLegend, "Format");
      Node aURL = conf.findChildNode(aLegend, "OnlineResource");
      // The legend URL comes from the xlink:href attribute of the OnlineResource child inside
      // LegendURL.
      sImageURL = conf.getElemAttr((Element)aURL, "xlink:href");
    }
    // Presence of the selected attribute decides the flag, whatever its value.
    bSelected = conf.getElemAttr(root, "selected") != null;
    Log.info("WMSStyle='" + sName + "' Title='" + sTitle + "'" + " Image=" + sImageURL);
  }

    public void addFormXML(DOMData Doc, Node aData){
    Doc.addChildNode(aData, "value", sName);
    Doc.addChildNode(aData, "name", sTitle);
    if (bSelected) Doc.addChildNode(aData, "selected", true);
    if (sAbstract != null) Doc.addChildNode(aData, "abstract", sAbstract);
    addImageXML(Doc, aData);
  }
  
    /**
     * Unlike the two-argument form, selected is always written, true only when this style's name
     * equals sDName.
     */
    public void addFormXML(DOMData Doc, Node Data, String sDName){
    Doc.addChildNode(Data, "value", sName);
    Doc.addChildNode(Data, "name", sTitle);
    if (sAbstract != null) Doc.addChildNode(Data, "abstract", sAbstract);
    addImageXML(Doc, Data);
    Doc.addChildNode(Data, "selected", sName.equals(sDName));
  }
    
    /**
     * The image block is written only when a legend URL was loaded.
     */
    public void addImageXML(DOMData Doc, Node aData){
    if (sImageURL != null){
      Node aImage = Doc.createChildNode(aData, "image");
      Doc.addChildNode(aImage, "url", sImageURL);
      Doc.addChildNode(aImage, "format", sImageFormat);  
      Doc.addChildNode(aImage, "width", iImageWidth);
      Doc.addChildNode(aImage, "height", iImageHeight);
    }
  }
  
  /**
   * Keeps the query part and swaps everything before the first '?': "A?x=1" with sURL "B" becomes
   * "B?x=1"; a URL with no '?', or one starting with it, is unchanged.
   */
  public void redirStyleImage(String sURL){
    if (sImageURL != null){
    int i = sImageURL.indexOf('?');
      if (i > 0) sImageURL = sURL + sImageURL.substring(i);
    }
  }

}
