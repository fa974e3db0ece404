/*
 * Keeps the saved map views as a list looked up by view name, loaded from map_view (map_view2 on
 * Oracle). ctrlForm applies the view form's action to the list and the table, and saving a view
 * also downloads its map image into the webapp's view/ folder through getMap. FormXML runs
 * ctrlForm and then builds the form XML, so the Sight's CurrentView, Db, DrawRect, ClipRect and
 * comment are the state they share. findBetter picks the tightest stored view around a drawn
 * rectangle.
 */
package ee.or.selnevio;

import ee.or.db.Database;
import ee.or.db.DbAccess;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.Log;
import ee.or.is.MException;
import ee.or.is.OrderedVector;
import ee.or.is.Sight;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

/** Class WMSViews.java handles list of WMSView objects
*/
public class WMSViews extends OrderedVector {
  private static final long serialVersionUID = 1L;
  /**
   * One row per view; every select and delete in this class uses this table name.
   */
  String sTableName = "map_view";

  public WMSViews(Database Db) {
  	super(10);
  	if(Db != null && Db.isOracle()) sTableName = "map_view2";
  	// Without the table the list stays empty instead of failing.
  	if(Db != null && Db.hasTable(sTableName)) load(Db, null);
  }
  
  /**
   * With no CurrentView every row is appended in name order; with one, only its row is read and it
   * replaces the entry stored under its name. Exceptions are only logged, keeping whatever was
   * read before them.
   */
  public void load(Database Db, WMSView CurrentView) {
  	if(Db == null) return;
    DbAccess DbIn = null;
    try {
      String sWhere = null;
      if(CurrentView != null) {
        sWhere = new StringBuilder("id=").append(CurrentView.getCode()).toString();
      }
    	DbIn = new DbAccess(Db);
    	if(DbIn.select(sTableName, "id", sWhere, "name")) {
    		do {
    			WMSView View = new WMSView();
    			View.load(DbIn);
    			if(CurrentView != null) {
    			  setObject(CurrentView.getName(), View);	    			
    			  // This reassigns only the local parameter, so the caller's Sight.CurrentView
    			  // still holds the object that was passed in until the caller looks it up again.
    			  CurrentView = View;
    			  break;
    			}
    			else
    			  insert(View);
    		} while(DbIn.next());
    	} // DbIn.select
      Log.info(new StringBuilder("Map views loaded: ").append(size()).toString());
    } catch(Exception e) {
      Log.info("Map views load Exception");
    } finally {
      if(DbIn != null) DbIn.close();
    }
  }
    
  public WMSView getView(int i) {
  	return (WMSView)get(i);
  }
  
  public WMSView getView(String sName) {
  	return (WMSView)getByKey(sName);
  }

  public ArrayList getNames() {
    return getKeys();
  }

  public WMSView getByName(String sName) {
    return (WMSView)getByKey(sName.trim());
  }
  
  public static String getFullNameR(Sight sightBase, String sFileName) {
    String sURL = String.valueOf(sightBase.getURL()); // the servlet URL: view/ is beside it, in the webapp root
    // A servlet URL ending in /app/map becomes /app/view/ plus the file name, the same folder that
    // getFullNameW writes to on disk.
    String sFullName = new StringBuilder(sURL.substring(0, sURL.lastIndexOf('/'))).append("/view/").append(sFileName).toString();
    writeLog(new StringBuilder("getView: ").append(sFullName).toString());
  	return sFullName;
  }

  public static String getFullNameW(Sight sightBase, String sFileName) {
  	ServletContext Context = sightBase.getServlet().getServletContext();
  	// getRealPath can return null when the webapp is not unpacked to disk.
  	String sFullName = Context.getRealPath(new StringBuilder("view/").append(sFileName).toString());
  	return sFullName;
  }

  /**
   * Returns false, with the reason logged, when there is no Sight or no request URL, or when any
   * I/O step fails.
   */
  public static boolean getMap(HttpServletRequest Request, GISSight Sight, String sFileName) {
  	if(Sight == null) return false;
  	String sURL = Sight.getURLxxx(Request, 0);
  	if(sURL == null) return false;
  	String sFullFileName = getFullNameW(Sight, sFileName);
 	  writeLog(new StringBuilder("save file : ").append(sFullFileName).toString());
    HttpURLConnection urlConn = null;
    InputStream in = null;
    FileOutputStream File = null;
    try {
      // Only spaces are escaped; the rest of the URL is used as built.
      URL conURL = new URL(sURL.replaceAll(" ", "%20"));
      urlConn = (HttpURLConnection)conURL.openConnection();
      urlConn.setRequestMethod("GET");
      urlConn.connect();
      in = urlConn.getInputStream();
      int x = 0;
      new java.io.File(sFullFileName).getParentFile().mkdirs(); // view/ is not shipped (git ignores it)
      File = new FileOutputStream(sFullFileName);
      while((x = in.read()) != -1) File.write(x);
      File.close();
      in.close();
      conURL = null;
      urlConn.disconnect();
      return true;
    }
    catch(ConnectException e) {
      writeLog(new StringBuilder("Connection error : ").append(e.getMessage()).toString());
      return false;
    } catch(MalformedURLException ex) {
      writeLog(new StringBuilder("Bad formed URL of WMS server : ").append(ex.getMessage()).toString());
      return false;
    } catch(IOException e) {
      writeLog(new StringBuilder("IOException : ").append(e.getMessage()).toString());
      return false;
    } finally {
      try { if(File != null) File.close(); } catch(IOException e) {}
      try { if(in != null) in.close(); } catch(IOException e) {}
      if(urlConn != null) urlConn.disconnect();
    }
  }

  public static void writeLog(String str) {
  	Log.info(str);
  }
   
  /**
   * ID_RETURN is the action: missing clears the current view, -2 reloads it, other negatives
   * choose the view named by ID_CODE_CHOOSE, 0 keeps it, 1 saves under ID_NAME, 3 deletes it.
   * Returns 3 after a delete with a current view, otherwise 0; errors go to the Sight's comment.
   */
  public int ctrlForm(HttpServletRequest Request, GISSight Sight) {
    String sRet = Request.getParameter("ID_RETURN");
    String sName = "";
    int iRet = 0;
    if(sRet == null) {
      Sight.CurrentView = null;
    } // Esimene valitud
    else {
      iRet = Integer.parseInt(sRet);
    }
    WMSView CurrentView = Sight.CurrentView;
    if (iRet <= 0) {
      // With no current view, -2 falls through to the choose branch.
      if(iRet == -2 && CurrentView != null) {
        load(Sight.Db, CurrentView);
        // Takes the reloaded object from the list, since load cannot hand it back.
        Sight.CurrentView = CurrentView = getView(CurrentView.getName());
      }
      else if(iRet < 0) {
        sName = Request.getParameter("ID_CODE_CHOOSE");
        Sight.CurrentView = CurrentView = getByName(sName);
      }
      if (CurrentView != null)
        sName = CurrentView.getName();
      iRet = 0;
    }
    else {
    	sName = Request.getParameter("ID_NAME").trim();
    	// iRet stays 3 on this path and is returned even if the row was not found.
    	if(iRet == 3 && CurrentView != null) {
    		DbAccess DbIn = null;
    		try {
    	    DbIn = new DbAccess(Sight.Db);
    	    // The row is matched by database id, and the list entry is removed only when that row
    	    // is found. Sight.CurrentView is cleared with it.
    	    if(DbIn.select(sTableName, new StringBuilder("id=").append(CurrentView.getID()).toString(), null)) {
    	      DbIn.delete();
    	      DbIn.commit();
    	      remove(CurrentView);
    	      CurrentView = null;
    	      Sight.CurrentView = null;
    	    }
    		} catch(MException e) {
    			Sight.setComment(e.getMessage());
    		} finally {
    			if(DbIn != null) DbIn.close();
    		}
    	}
    	else if(iRet == 1) {
    		DbAccess DbIn = null;
    		try {
      		DbIn = new DbAccess(Sight.Db);
      		DbIn.setTable(sTableName, "id");
      		boolean bFirst = false;
      		// A new view's name is checked before addNew, so a duplicate returns 0 with no row
      		// started.
      		if(CurrentView == null) {
      			CurrentView = getByName(sName);
      			if(CurrentView != null) {
      				Sight.setComment("Korduv vaate nimetus!");
      				iRet = 0;
      				return iRet;
      			}
      			CurrentView = new WMSView();
      			CurrentView.setName(sName);
      			DbIn.addNew();
      			bFirst = true;
      		}
      		else {
      			DbIn.setID(CurrentView.getID());
      			DbIn.edit();
      			String sOldName = CurrentView.getName();
      			// A rename must not clash with another view's name; if it is free, the entry
      			// stored under the old name is replaced.
      			if(!sOldName.equals(sName)) {
      			  if(getByName(sName) != null) {
      				  Sight.setComment("Korduv vaate nimetus!");
      				  iRet = 0;
      				  return iRet;
      			  }
      			  else {
      			  	CurrentView.setName(sName);
      					setObject(sOldName, CurrentView);	    			
      			  }
      			}
      		}
          // The saved extent and pixel size are those of the map currently drawn.
          CurrentView.setBBox(Sight.DrawRect);
          CurrentView.setSize(Sight.ClipRect.width, Sight.ClipRect.height);
      	  CurrentView.save(DbIn);
      		DbIn.update();
      		CurrentView.setSaved();
      		// Only after update writes the row does a new view get its id, join the list and
      		// become current.
      		if(bFirst) {
      			int iID = DbIn.getID();
      			CurrentView.setID(iID);
      			insert(CurrentView);
      			Sight.CurrentView = CurrentView;
      		}
      		// The download result is ignored, so a failed image still leaves the row saved.
      		getMap(Request, Sight, CurrentView.getFileName());
    		} catch(MException e) {
    			Sight.setComment(e.getMessage());
    		} finally {
    			if(DbIn != null) DbIn.close();
    		}
  	    iRet = 0;
    	}
    	else {
    	  iRet = 0;
    	}
    }
  	return iRet;
  }

  public String Form(HttpServletRequest Request, GISSight Sight) {
  	return null;
  }

  public DOMData FormXML(HttpServletRequest Request, GISSight Sight) throws ExceptionIS {
    int iRet = ctrlForm(Request, Sight);
    WMSView CurrentView = Sight.CurrentView;
    String sName = (CurrentView != null) ? CurrentView.getName() : "";
  	DOMData Doc = new DOMData(GISServlet.getRealPath("WEB-INF/xsl/Temp.xml"));
  	Node Root = Doc.getRootNode();
    Doc.addChildNode(Root, "view", getNames(), null, sName, true, false);
    Doc.addChildNode(Root, "name", sName);
    Doc.addChildNode(Root, "return", iRet);
    if(Sight.getComment() != null) Doc.addChildNode(Root, "error", Sight.getComment());
    // Clearing after copying shows each error in one response only.
    Sight.setComment();
  	return Doc;
  }
  
  /// Attempt to find better (more local) view to given Sight rectangle
  public boolean findBetter(GISSight Sight) {
  	boolean bFound = false;
  	if(Sight == null || Sight.DrawRect == null) return bFound;
    double dW = Sight.DrawRect.width, dQ = 0.0, d;
  	int iView = size();
    while(--iView >= 0) {
  	  WMSView View = (WMSView)get(iView);
  	  if(View == null)continue;
  	  if(View.contains(Sight.DrawRect)) {
  	  	// The containing view with the smallest width ratio wins: a rectangle 1000 wide inside
  	  	// views 5000 and 2000 wide gives ratios 5 and 2, so the 2000-wide view is chosen.
  	  	d = View.getViewWidth() / dW;
  	  	// dQ 0.0 means no match yet; the strict < keeps the first of equal ratios as found from
  	  	// the end of the list, and with no match CurrentView is left as it was.
  	  	if(dQ == 0.0 || d < dQ) {
  	  	  dQ = d;
  			  Sight.CurrentView = View;
  			  bFound = true;
  	  	}
  	  }
    }
    return bFound;  	
  }
  
}
