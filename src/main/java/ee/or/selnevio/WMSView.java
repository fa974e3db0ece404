/*
 * Describes one map view window: a rectangle in map coordinates, a pixel width and height, and a
 * numeric id, loaded from and saved to a database row through DbAccess. As an OrderedVectorElement
 * it is keyed by name and coded by id. The getImage* methods place and scale this view inside the
 * image of a GISSight, combining the sight's ClipRect and DrawRect with the view's own rectangle
 * and size.
 */
package ee.or.selnevio;

import ee.or.db.DbAccess;
import ee.or.is.Log;
import ee.or.is.MException;
import ee.or.is.OrderedVectorElement;

import java.awt.geom.Rectangle2D;

// Kaardiakna info
public class WMSView implements OrderedVectorElement{
  private String sName = null;
  private Rectangle2D.Double DrawRect = null; // kandiline ala kaardi koordinaatides
  private int iID = 0; // Ühekordne identifikaator
  private int iW; // Akna laius
  private int iH; // Akna kõrgus

  /**
   * Set false by load and setSaved.
   */
  boolean bSave = false; //  vaja salvestada andmebaasi
  
  public WMSView(){ }
  
  /**
   * Corner columns are turned into x, y, width, height; any failure is only logged, so fields read
   * before it keep their new values.
   */
  public void load(DbAccess DbIn){ // Info andmebaasist
    try{
      iID = DbIn.getInt("id");
      sName = DbIn.getString("name");
      Log.info("View load: " + iID + " "+sName);
      int iMinX = DbIn.getInt("min_x");
      int iMaxX = DbIn.getInt("max_x");
      int iMinY = DbIn.getInt("min_y");
      int iMaxY = DbIn.getInt("max_y");
      DrawRect = new Rectangle2D.Double(iMinX, iMinY, iMaxX - iMinX, iMaxY - iMinY);
      iW = DbIn.getInt("lx");
      iH = DbIn.getInt("ly");
      bSave = false;
    } catch(MException e){
      Log.info("WMSView load MException");
    } catch(Exception e){
      Log.info("WMSView load Exception");
    }
  }
  
  @Override
  public Object getKey(){ return sName; }
  
  @Override
  public String getCode(){ return Integer.toString(iID); }
  
  @Override
  public void setKey(Object Key){ sName = (String)Key; }
  
  public String getName(){ return sName; }
  public void setName(String sName){ this.sName = sName; }
  
  /**
   * Id 7 gives "map7.png".
   */
  public String getFileName(){ return "map" + iID + ".png"; }
  
  public void setSaved(){ bSave = false; }
  
  public boolean mustSave(){ return bSave; }
  
  public int getID(){ return iID; }
  
  public void setID(int iID){ this.iID = iID; }
  
  public Rectangle2D.Double getBBox(){ return DrawRect; } // kandiline ala kaardi koordinaatides
  
  public void setBBox(Rectangle2D.Double DrawRect){ this.DrawRect = DrawRect; }
  
  public int getWidth(){ return iW; }
  
  public int getHeight(){ return iH; }
  
  public void setSize(int iW, int iH){ this.iW = iW; this.iH = iH; }
  
  /**
   * Writes nothing and returns false when name or rectangle is missing; the rectangle is stored
   * back as min and max corners, and id and bSave are left untouched.
   */
  public boolean save(DbAccess DbView) throws MException{ // Salvestamine andmebaasi
    if (DrawRect == null || sName == null) return false;
    DbView.setString("name", sName);
    DbView.setInt("min_x", DrawRect.x);
    DbView.setInt("min_y", DrawRect.y);
    DbView.setInt("max_x", DrawRect.x + DrawRect.width);
    DbView.setInt("max_y", DrawRect.y + DrawRect.height);
    DbView.setInt("lx", iW);
    DbView.setInt("ly", iH);
    return true;
  }
  
  // Suhe vaate proportsioonist pildiakna proportsiooni
  public double getImageZoom(GISSight Sight){
    // Sight clip-to-draw width ratio times map units per view pixel; clip width 800, sight width
    // 4000, view width 2000, iW 500 gives 0.2 * 4 = 0.8, so a 400-pixel image width.
    return (Sight.ClipRect.width / Sight.DrawRect.width) * DrawRect.width / iW;
  }
  
  // Pildiakna laius skaleeritud
  public int getImageWidth(GISSight Sight){
    return (int)Math.round(getImageZoom(Sight) * (double)iW);
  }
  
  // Pildiakna kõrgus skaleeritud
  public int getImageHeight(GISSight Sight){
    return (int)Math.round(getImageZoom(Sight) * (double)iH);
  }
  
  public int getImageLeft(GISSight Sight){ // Aknaala asukoht pildi aknas skaleeritud
    // Horizontal offset as a fraction of view width, scaled; with the numbers above, view x 1000
    // and sight x 0 give 0.5 * 0.8 * 500 = 200.
    return (int)Math.round(((DrawRect.x - Sight.DrawRect.x)/DrawRect.width)* getImageZoom(Sight) * (double)iW);
  }
  
  public int getImageTop(GISSight Sight){ // Aknaala asukoht pildi aknas skaleeritud
    // Y grows upward in map coordinates, so this measures from the sight's top edge to the view's
    // top edge in view heights: sight top 3000, view y 1000 and height 1500 give 2000 / 1500 - 1 =
    // 1/3.
    return (int)Math.round((((Sight.DrawRect.y + Sight.DrawRect.height - DrawRect.y)/DrawRect.height) - 1)* getImageZoom(Sight) * (double)iH);
  }
  
  public boolean contains(Rectangle2D.Double DrawRect){ // Kas vaade sisaldab antud ala
    // Needs the rectangle to be set, as after load or setBBox.
    return this.DrawRect.contains(DrawRect);
  }
  
  public double getViewWidth(){ return DrawRect.width; }

}
