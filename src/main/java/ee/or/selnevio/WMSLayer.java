/*
 * Models one WMS layer read from a configuration DOM element, together with its Style children and
 * nested Layer children, as a tree. loadFromConfig fills the fields and recurses into the
 * children, dropping any sublayer whose own load returns false. It also lifts the opaque flag from
 * sublayers to their parent. After loading, the accessors answer questions about the tree: which
 * style is chosen, whether some descendant is queryable, and whether the layer is active at a
 * given zoom. addFormXML writes the layer, and optionally its whole subtree, into an output
 * document.
 */
package ee.or.selnevio;

import ee.or.is.DOMData;
import ee.or.is.Log;
import ee.or.is.MException;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WMSLayer
{
    private String  sName,
                    sDataName;

    private String  sTitle  = "";
    /**
     * Scale window tested by isSelected; a dZoomStart of 0 means the window has no upper bound.
     */
    private double  dZoomStart  = 0,
                    dZoomEnd    = 0;
    /**
     * Stays -1 unless the child-element form of the configuration has a WMS element.
     */
    private int     iZoomWMS    = -1;

    public int getZoomWMS() {
        return this.iZoomWMS;
    }

    private boolean bSelected   = true;
    private WMSStyle    Styles[];
    private WMSLayer    Layers[];
    private String  sImageName  = null;
    private boolean bQueryable  = false;

    public boolean isQueryable() {
        return this.bQueryable;
    }

    /**
     * Unlike isQueryable, this searches recursively, so a layer counts as queryable if any
     * descendant is, even when its own flag is false.
     */
    public boolean getQueryable() {
        if( this.Layers != null ){
            int i = this.Layers.length;
            while( --i >= 0 ){
                if( this.Layers[i].getQueryable() ){
                    return true;
                }
            }
        }

        return this.bQueryable;
    }

    private int iOpaque = 0;

    public int getOpaque(){
        return this.iOpaque;
    }

    public WMSLayer()
    {}

    void setName( String sN) {
        sName   = sN;
    }

    void setTitle( String sT) {
        sTitle  = sT;
    }

    String getName(){
        return sName;
    }

    String getDataName(){
        return sDataName;
    }

    String getTitle(){
        return sTitle;
    }

    /**
     * Returns false with no other fields read when the SRS child is "EPSG:none"; a parent layer
     * then drops this child. A non-empty Name attribute selects the attribute form; otherwise
     * name, title, scale and WMS zoom come from child elements.
     */
    public boolean loadFromConfig( DOMData conf, Element root,
                                   String filename, boolean bInit)
        throws MException
    {
        // Passed as the message argument to the getElemAttr reads below.
        String  stderrmsg = "Viga failis '"+filename;

        String sSRS = conf.getChildValue(root, "SRS");
        if( sSRS != null && sSRS.equals("EPSG:none")){
            return false;
        }

        sName   = conf.getElemAttr( root, "Name", stderrmsg);
        if( sName != null && sName.length() > 0 ){
            sTitle  = conf.getElemAttr( root, "Title", stderrmsg);
            dZoomStart = conf.getElemAttrDouble(root, "ZoomStart");
            dZoomEnd   = conf.getElemAttrDouble(root, "ZoomEnd");
        }
        else {  // layer described by child elements
            sName   = conf.getChildValue( root, "Name");
            sTitle  = conf.getChildValue( root, "Title");

            Element ScaleHint = conf.getElement(root, "ScaleHint");
            if( ScaleHint != null ){
                 // ScaleHint bounds are divided by sqrt(2), so max 1414.2 gives dZoomStart of
                 // about 1000.
                 dZoomStart = conf.getElemAttrDouble( ScaleHint, "max") / Math.sqrt(2);
                 dZoomEnd   = conf.getElemAttrDouble( ScaleHint, "min") / Math.sqrt(2);
            }

            Element aWMS = conf.getElement(root, "WMS");
            if( aWMS != null ){
                iZoomWMS = conf.getIntValue( aWMS);
            }
        }

        sDataName   = conf.getElemAttr( root, "Data", stderrmsg);
        if(     sTitle == null
            ||  sTitle.length() == 0
        ){
            sTitle  = sName;
        }

        // A non-empty Image attribute makes the layer queryable. An empty value is normalised to
        // null, so later code only tests for null.
        sImageName  = conf.getElemAttr( root, "Image", stderrmsg);
        if( sImageName == null || sImageName.length() == 0 ){
            sImageName  = null;
        }
        else {
            bQueryable = true;
        }

        // Only the attribute's presence counts, so selected="false" still selects the layer.
        bSelected   = conf.getElemAttr( root, "selected") != null;

        if( conf.getElemAttrInt( root, "queryable") == 1 ){
            bQueryable = true;
        }

        String sOpaque = conf.getElemAttr( root, "opaque");
        if( sOpaque != null ){
            iOpaque = conf.getElemAttrInt( root, "opaque");
        }

        if( bInit ){
            Log.info("WMSLayer='" + sName +"' Title='" + sTitle
            + "'" + dZoomStart + " ... " + dZoomEnd);
        }

        // Slots are filled from last to first with --n, so Styles[i] still holds the i-th Style
        // child. The n > 0 guard keeps the do-while from running on an empty list.
        ArrayList<org.w3c.dom.Node> aList = conf.findChildNodes(root, "Style");
        if( aList != null ){
            int n = aList.size();
            if( n > 0 ){
                Styles = new WMSStyle[n];

                do {
                    Styles[--n] = new WMSStyle();
                    Styles[n].loadFromConfig( conf,
                                              (Element)aList.get(n),
                                              filename);
                } while( n > 0 );
            }
        }

        aList = conf.findChildNodes(root, "Layer");
        if( aList != null ){
            int n = aList.size();

            if( n > 0 ){
                Layers = new WMSLayer[n];

                do {
                    Layers[--n] = new WMSLayer();

                    // A child whose load fails leaves a null slot, which is removed below.
                    if( !Layers[n].loadFromConfig( conf,
                                                   (Element)aList.get(n),
                                                   filename, bInit) ){
                        Layers[n] = null;
                    }
                } while( n > 0 );

                // drop sublayers that could not be loaded
                n = 0;

                // Counts the surviving children. For example, with three children and the middle
                // one dropped, n becomes 2 and the compacted array holds children 0 and 2.
                for( int i = Layers.length; --i>= 0;) {
                    if( Layers[i] != null ){
                        ++n;
                    }
                }

                // When no child survives, Layers becomes null rather than an empty array, and
                // every reader of Layers checks for null.
                if( n == 0 ){
                    Layers = null;
                }
                else if( n < Layers.length ){
                    WMSLayer Ls[] = Layers;

                    Layers = new WMSLayer[n];

                    n = 0;
                    // Survivors are copied first-last, so after compaction they keep document
                    // order, as they do when no layer is dropped.
                    for( int i = 0; i < Ls.length; i++) {
                        if( Ls[i] != null ){
                            Layers[n++] = Ls[i];
                        }
                    }
                }

                // opaque if any sublayer is opaque
                if( Layers != null
                    && Layers.length > 0
                ){
                    // Each child has already lifted its own children's flag during its load, so an
                    // opaque layer at any depth makes each of its ancestors opaque. The flag is
                    // set to 1 whatever the child's positive value was.
                    n = Layers.length;
                    do {
                        if( Layers[--n].getOpaque() > 0) {
                            iOpaque = 1;
                            break;
                        }
                    } while( n > 0 );
                }
            }
        }

        return true;
    }

    /**
     * Appends this layer's name to a comma-separated list only if the layer is active at dZoom;
     * for example "roads" becomes "roads,rivers", and a null list starts with the name alone.
     */
    public String add( double dZoom, String sL){
        if( isSelected( dZoom)){
            if( sL == null ){
                sL = sName;
            }
            else {
                sL += ","+sName;
            }
        }

        return sL;
    }

    /**
     * Active when dZoomEnd <= dZoom <= dZoomStart, or at or above dZoomEnd when dZoomStart is 0.
     * With start 1000 and end 100, a zoom of 500 passes, while 2000 and 50 fail.
     */
    public boolean isSelected( double dZoom){
        if( ( dZoom <= dZoomStart || dZoomStart == 0)
            &&( dZoom >= dZoomEnd )
        ){
            return true;
        }

        return false;
    }

    /**
     * Returns the configured visibility flag, with no zoom test.
     */
    public boolean isSelected(){
        return bSelected;
    }

    public void addFormXML( GISSight aSight, DOMData Doc, Node Data,
                                boolean bSub, String sStyle)
    {
        // When the layer has no name, its title is written in the name element instead.
        if( sName != null ){
            Doc.addChildNode( Data, "name", sName);
        }
        else {
            Doc.addChildNode( Data, "name", sTitle);
        }
        if( sDataName != null ){
            Doc.addChildNode( Data, "data_name", sDataName);
        }
        Doc.addChildNode( Data, "title", sTitle);

        Doc.addChildNode( Data, "selected", bSelected);
        // The zoom tested is the reciprocal of the sight's getCoordQ() value.
        Doc.addChildNode( Data, "q_selected", isSelected( 1/aSight.getCoordQ()));

        Doc.addChildNode( Data, "q_start", dZoomStart);
        Doc.addChildNode( Data, "q_end", dZoomEnd);

        if( sImageName != null ){
            Node aImage = Doc.createChildNode( Data, "image");
                 Doc.addChildNode( aImage, "url",   sImageName);

        }

        if( Styles != null ){
            int n = Styles.length;

            if( n > 0 ){
                Node Ss = Doc.createChildNode( Data, "styles");
                for( int i = 0; i < n; i++){
                    if( Styles[i] != null ){
                       Node S    =  Doc.createChildNode( Ss, "option");

                        Styles[i].addFormXML(Doc, S, sStyle);
                    }
                    else {
                        // A null style entry ends the loop, and setting n to 0 also skips the
                        // single-style image step below.
                        n = 0;
                    }
                }
            }

            // With exactly one style and no image of its own, the layer uses that style's image.
            if( n == 1 && sImageName == null ){
                Styles[0].addImageXML(Doc, Data);
            }
        }

        // The recursion reaches sublayers only when bSub is set; each sublayer gets its own layer
        // element under a shared layers element.
        if( bSub ){
            if( Layers != null ){
                int n = Layers.length;
                Node Ls = Doc.createChildNode( Data, "layers");
                for( int i = 0; i < n; i++){
                    Node L = Doc.createChildNode( Ls, "layer");
                    Layers[i].addFormXML( aSight, Doc, L, bSub, sStyle);
                }
            }
        }
    }

    public WMSStyle[] getStyles(){
        return Styles;
    }

    public WMSLayer[] getLayers(){
        return Layers;
    }

    /**
     * Falls back to the first sublayer's name, then to an empty string, so the result is never
     * null.
     */
    public String getLayerName(){
        String sName = getName();

        if( sName == null && Layers != null ){
            sName = Layers[0].getName();
        }
        if( sName == null ){
            sName = "";
        }

        return sName;
    }

    /**
     * The search runs from the end, so the last selected style wins. With no style selected, the
     * first style's name is returned, and with no styles an empty string.
     */
    public String getStyle(){
        if( Styles != null ){
            int i = Styles.length;

            while( --i >= 0 ){
                if( Styles[i].isSelected() ){
                    return Styles[i].getName();
                }
            }
        }

        return (Styles != null) ? Styles[0].getName() : "";
    }

    /**
     * Searching from the end means that with duplicate names the later style is returned. The
     * parameter hides the sName field.
     */
    public WMSStyle getStyleByName( String sName){
        if( Styles != null ){
            int i = Styles.length;

            while( --i >= 0 ){
                if( Styles[i].getName().equals(sName) ){
                    return Styles[i];
                }
            }
        }

        return null;
    }

    /**
     * Prefers a style named "default", else whatever getStyle picks.
     */
    public String getDefaultStyle(){
        WMSStyle aStyle = getStyleByName( "default");

        return (aStyle != null) ? aStyle.getName() : getStyle();
    }

    public void setVisible( boolean bVisible){
        bSelected = bVisible;
    }

    public String getImageName(){
        return sImageName;
    }

    /**
     * As with getStyleByName, the backward search returns the last match, and the parameter hides
     * the sName field.
     */
    public WMSLayer getLayerByName( String sName){
        if( Layers != null ){
            int i = Layers.length;

            while( --i >= 0 ){
                if( Layers[i].getName().equals(sName) ){
                    return Layers[i];
                }
            }
        }

        return null;
    }

    public double getZoomStart(){
        // Reports 0.01 below the stored start, so 1000 reads as 999.99, while isSelected compares
        // against the raw value.
        return dZoomStart-0.01;
    }

    public double getZoomEnd(){
        return dZoomEnd;
    }

    /**
     * Writes only the name and title, without styles or sublayers.
     */
    public void setXML(DOMData aDoc, Node aRoot)
    {
        aDoc.addChildNode( aRoot, "name", sName);
        aDoc.addChildNode( aRoot, "title", sTitle);
    }

    /**
     * A layer with sublayers passes the URL down only to those sublayers and leaves its own styles
     * untouched. Only layers without sublayers pass it to their styles.
     */
    public void redirStyleImage( String sURL){
        if( Layers != null ){
            int i = Layers.length;

            while( --i >= 0 ){
                if( Layers[i] != null ){
                    Layers[i].redirStyleImage( sURL);
                }
            }
        }
        else if( Styles != null ){
            int i = Styles.length;

            while( --i >= 0 ){
                if( Styles[i] != null ){
                    Styles[i].redirStyleImage( sURL);
                }
            }
        }
    }
}
