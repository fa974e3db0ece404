/*
 * Mirrors a tree of WMSLayer objects with per-view state: a visibility flag, the chosen style and
 * whether a group is expanded in the dynamic menu. setLayer (also reached through the constructor
 * and load) builds the mirror recursively from WMSLayer.getLayers(). Groups derive their
 * visibility from their children, and leaves from their layer's selection or a list of names.
 * Static helpers walk an array of root nodes to find a layer by name, build the comma-separated
 * layer and style lists for a WMS request, or apply a comma list of names. setLayer must run
 * before getStyle, isQueryable or addFormXML, which dereference Layer.
 */
package ee.or.selnevio;

import ee.or.is.DOMData;
import ee.or.is.MException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

// Element kaardi kihtide puus
public class WMSSightLayer{
  private WMSLayer Layer = null;
  /**
   * Sublayer mirrors, or null for a leaf; most methods branch on null to tell a group from a leaf.
   */
  private WMSSightLayer[] Layers;
  
  public WMSLayer getLayer(){ return Layer; }
  
  private boolean bVisible = true;
  public boolean isVisible(){ return bVisible; }
  public void setVisible(boolean bVisible){ this.bVisible = bVisible; }
  
  /**
   * Pushes the same flag down to every descendant and returns the value passed in.
   */
  public boolean setVisibility(boolean selected){
    bVisible = selected;
    if (Layers != null){
      for (int i = Layers.length; --i>=0; ) Layers[i].setVisibility(selected);
    }
    return bVisible;
  }
  
  /**
   * Recomputes a group's flag bottom-up, scanning from the last child and stopping at the first
   * visible one, so earlier children are not recomputed; leaves and empty groups keep their flag.
   */
  public boolean setVisibility(){
    if (Layers != null && Layers.length > 0){
      bVisible = false;
      for (int i = Layers.length; --i>=0; )
        if (Layers[i].setVisibility()){ bVisible = true; break; }
    }
    return bVisible;
  }
  
  private String sStyle = null; // Kihi aktiivne nägemisstiil, kui juhuslikult pole default
  public String getStyle(){ return sStyle != null ? sStyle:Layer.getStyle(); }
  public void setStyle(String sStyle){ this.sStyle = sStyle; }
  
  /**
   * Only addFormXML reads this: true hides the to_open marker and nests the children in the form
   * data.
   */
  private boolean bInMenu = false; // Kui see alel viitab alamkihtide olemasolule, siis kas kuulub dünaamilisse menüüsse
  
  public WMSSightLayer(){ }

  public WMSSightLayer(WMSLayer aLayer){
    setLayer(aLayer);
  }
  /**
   * Replaces any previous children with fresh mirrors, so per-view state of old sublayers is lost;
   * selection and default style are copied from the layer.
   */
  public void setLayer(WMSLayer layer){
    Layer = layer;
    bVisible = Layer.isSelected();
    sStyle = Layer.getDefaultStyle();
    WMSLayer[] Ls = Layer.getLayers();
    if (Ls != null){
      int n = Ls.length;
      Layers = new WMSSightLayer[n];
      for (int i = 0; i < n; i++){
        WMSSightLayer L = new WMSSightLayer(Ls[i]);
        Layers[i] = L;
      }
    } else Layers = null;
  }
  
  /**
   * Resets to layer defaults and visits every child (no early break); a group ends visible if any
   * leaf's layer is selected, and only leaves restore the default style.
   */
  public boolean clear(){
    bVisible = false;
    if (Layers != null){
      for (int i = Layers.length; --i>=0; ){
        if (Layers[i].clear()) bVisible = true;
      }
    } else if (Layer != null){
      if (Layer.isSelected()) bVisible = true;
      sStyle = Layer.getDefaultStyle();
    }
    return bVisible;
  }
  
  public String getName(){ return Layer != null ? Layer.getName():null; }
  public String getTitle(){ return Layer != null ? Layer.getTitle():null; }
  
  /**
   * Depth-first from the last element, checking a node before its subtree, so with duplicate names
   * the later sibling wins; a null sName never matches.
   */
  public static WMSSightLayer getLayerByName(WMSSightLayer[] Layers, String sName){
    if (Layers != null){
      for (int i = Layers.length; --i>=0; ){
        WMSSightLayer L = Layers[i];
        if (L.getName() != null && L.getName().equals(sName)) return L;
        L = getLayerByName(L.getSublayers(), sName);
        if (L != null) return L;
      }
    }
    return null;
  }

  public static void getVisibleLayers(WMSSightLayer[] Layers, StringBuffer Ls, StringBuffer Ss, double dQ, boolean bQuery){
    if (Layers != null){
      for (int i = 0, n = Layers.length; i < n; i++){
        Layers[i].getVisibleLayers(Ls, Ss, dQ, bQuery);
      }
    }
  }
  
  // Grupi jagu andmeid WMS pärimiseks
  public boolean getVisibleLayers(StringBuffer Ls, StringBuffer Ss, double dQ, boolean bQuery){
    boolean bVisible = false;
    if (Layers != null){
      for (int i = 0, n = Layers.length; i < n; i++){
        if (Layers[i].getVisibleLayers(Ls, Ss, dQ, bQuery)) bVisible = true;
      }
      return bVisible;
    }
    if (isVisible() && (!bQuery || isQueryable())){
      bVisible = true;
      WMSLayer L = getLayer();
      if (L.isSelected(dQ)){
        if (Ss != null){ // Kihi jaoks aktiivne stiil
          // A comma goes in when either buffer already has content, so Ss keeps one slot per layer
          // even for blank or "default" styles; layer a with default style then b with style s
          // gives Ls "a,b" and Ss ",s", since Ss is written before Ls.
          if ((Ss.length() > 0) || (Ls != null && Ls.length() > 0)) Ss.append(",");
          String s = getStyle();
          if (s != null && !s.equalsIgnoreCase("default")) Ss.append(s);
        }
        if (Ls != null){ // Nimekiri näidatavatest kihtidest
          if (Ls.length() > 0) Ls.append(",");
          Ls.append(L.getName());
        }
      }
    }
    return bVisible;
  }
  
    /**
     * Groups only recurse; a visible leaf selected at dQ gets a new "layer" child under aRoot that
     * its WMSLayer fills.
     */
    public void setVisibleLayersXML(DOMData aDoc, Node aRoot, double dQ){
    if (Layers != null){
      for (int i = 0, n = Layers.length; i < n; i++){
        Layers[i].setVisibleLayersXML(aDoc, aRoot, dQ);
      }
      return;
    }
    if (isVisible()){
      bVisible = true;
      WMSLayer aL = getLayer();
      if (aL.isSelected(dQ)) aL.setXML(aDoc, aDoc.addChildNode(aRoot, "layer"));
    }
  }
  
  public static boolean hasVisibleLayers(WMSSightLayer[] Layers){
    boolean bRet = false;
    if (Layers == null) return bRet;
    int iCount = Layers.length;
    for (int iCur = 0; iCur < iCount; iCur++)
      if (Layers[iCur].hasVisibleLayers()){ bRet = true; break; }
    return bRet;
  }
  
  public boolean hasVisibleLayers(){
    if (Layers != null){
      for (int i = 0, n = Layers.length; i < n; i++){
        WMSSightLayer SL = Layers[i];
        // A child counts if its own flag is set or any descendant is visible.
        if (SL.isVisible() || SL.hasVisibleLayers()) return true;
      }
      return false;
    }
    return isVisible();
  }
    
    /**
     * to_open is the inverse of bInMenu, and children are written under "layers" only while the
     * node is in the menu.
     */
    public void addFormXML(GISSight aSight, DOMData Doc, Node Data){
    Layer.addFormXML(aSight, Doc, Data, false, sStyle);
    Doc.addChildNode(Data, "to_show", bVisible);
    Doc.addChildNode(Data, "to_open", !bInMenu);
    Doc.addChildNode(Data, "queryable", isQueryable());
    if (bInMenu && (Layers != null)){
      Node Ls = Doc.createChildNode(Data, "layers");
      for (int i = 0, n = Layers.length; i < n; i++){
        Node L = Doc.createChildNode(Ls, "layer");
        Layers[i].addFormXML(aSight, Doc, L);
      }
    }
  }
  public boolean isInMenu(){ return bInMenu; }
  public void setInMenu(boolean inMenu){ this.bInMenu = inMenu; }
  public int getSublayersCount(){ return Layers != null ? Layers.length:0; }
  public WMSSightLayer[] getSublayers(){ return Layers; }
  
  /**
   * Leaves become visible only when their name is in TO and return 1, so the result is the count
   * of matched leaves; a group with leaves a, b, c and TO {a, c} returns 2 and turns visible while
   * b is hidden.
   */
  public int changeVisibility(String[] TO){
    int iRet = 0;
    bVisible = false;
    if (Layers != null){
      for (int i = Layers.length; --i>=0; ) iRet += Layers[i].changeVisibility(TO);
      bVisible = iRet > 0;
      return iRet;
    }
    if (TO != null){
      for (int i = TO.length; --i>=0; ){
        if (TO[i].equals(getName())){ bVisible = true; iRet = 1; break; }
      }
    }
    return iRet;
  }
  
  /**
   * Unlike changeVisibility, a hidden leaf stays hidden and returns 0; i ends at -1 when the name
   * is not in TO, which hides a visible leaf.
   */
  public int changeVisibilityOld(String[] TO){
    int iRet = 0;
    int i = -1;
    if (TO != null){
      for (i = TO.length; --i>=0; ){
        if (TO[i].equals(getName())) break;
      }
    }
    if (bVisible){ // Kihid, mida me tahame kuvada
      if (Layers != null){ // kihirühm
        for (i = Layers.length; --i>=0; ){
          iRet += Layers[i].changeVisibility(TO);
        }
        if (iRet == 0) bVisible = false;
        return iRet;
      } else if (Layers == null){ // tavaline kiht
        if (i < 0) bVisible = false;
        else iRet = 1;
      }
    } else if (Layers != null){ // Otsime kihtide hulgast
      for (i = Layers.length; --i>=0; ) iRet += Layers[i].changeVisibility(TO);
      if (iRet > 0) bVisible = true;
      return iRet;
    }
    return iRet;
  }
  
  /**
   * Wraps a freshly configured WMSLayer, which also rebuilds all sublayer mirrors.
   */
  public void load(DOMData conf, Element Root, String sURL) throws MException{
    WMSLayer Layer = new WMSLayer();
    Layer.loadFromConfig(conf, Root, sURL, false);
    setLayer(Layer);
  }
  
  /**
   * Names are split on commas without trimming, so "a, b" looks for " b"; each root is hidden
   * first and changeVisibility then shows the listed leaves, leaving bInMenu false either way.
   */
  public static void setLayersVisible(WMSSightLayer[] Layers, String sLayers){
    if (Layers == null) return;
    String[] TO = null;
    if (sLayers != null && sLayers.length() > 0){ 
      TO = sLayers.split(",");
      for (int i = Layers.length; --i>=0; ){
        Layers[i].setVisibility(false);
        Layers[i].bInMenu = true;
        Layers[i].changeVisibility(TO);
        Layers[i].bInMenu = false;
      }
    } else for (int i = Layers.length; --i>=0; ){
      Layers[i].setVisibility(false);
      Layers[i].bInMenu = false; // Kui kihte pole, on kõik väljamenüü kihid suletud
    }
  }

  public boolean isQueryable(){ return Layer.isQueryable(); }
  
}
