/*
 * Keeps one user's map session for a car fleet, showing either live car positions or a past drive
 * path over a time window. Numeric operations enter through doInputRequest and named REQUEST forms
 * through doRequest and doRequestMob; both hand unhandled cases back to GISSight. History mode is
 * on whenever BegDate is set: setHistory fills the window, the getHistoryWhere family turns it
 * into SQL conditions, and createHistory loads a CarDrivePath and fits the map to it. In live mode
 * each draw fills a fresh DrawCar list between beginDrawCars and endDrawCars, and findCars
 * hit-tests against the last complete list.
 */
package ee.or.cyronor;

import ee.or.quavato.Address;
import ee.or.quavato.AddressGenimap;
import ee.or.quavato.AddressLogica;
import ee.or.db.DbAccess;
import ee.or.sollavan.Geom;
import ee.or.sollavan.GeomPoint;
import ee.or.sollavan.GeomRectangle;
import ee.or.selnevio.GISServlet;
import ee.or.selnevio.GISSight;
import ee.or.selnevio.MapGraphic;
import ee.or.selnevio.WMSClientSight;
import ee.or.is.Config;
import ee.or.is.DOMData;
import ee.or.is.DataObject;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalDate;
import ee.or.is.GlobalFunc;
import ee.or.is.ISServlet;
import ee.or.is.MException;
import ee.or.is.OptionsList;
import ee.or.is.Person;
import ee.or.is.QService;
import ee.or.is.User;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Extends GISSight with car state shared across requests of one session: the Cars collection, the
 * current car held in CurDataObject, the history window, the loaded drive path, the visibility
 * filter and the address lookup document.
 */
public class CarsSight extends GISSight {
	private static final long serialVersionUID = 1L;
	/**
	 * When non-null this list limits isVisibleCar to the cars it holds; null means no filter.
	 * addCarToFilter creates it on first use and clearCarFilter drops it.
	 */
	private OptionsList FilterVCars = null;
	public OptionsList getFilterVCars() { return FilterVCars; }
	public void addCarToFilter(Car aCar) {if (FilterVCars == null) {FilterVCars = new OptionsList();} FilterVCars.add(aCar);}
	public void clearCarFilter() { FilterVCars = null; }
	
	// drive
	public java.sql.Date BegDate = null;
	/**
	 * When EndDate is null, the where builders and addURLUserPart treat the window as BegDate plus
	 * 24 hours (86 400 000 ms).
	 */
	public java.sql.Date EndDate = null;
	public boolean bExcel	 = false; // report.
	public CarDrivePath aDrivePath = null;
	/**
	 * Reset to 0 when the CarEdgePathForm is closed through operation 9 without a matching
	 * comment.
	 */
	public int iCurrent = 0; // for EdgeReport - current path edge ID;
	/**
	 * Changed by FindFormXML only when the ID_TAIL parameter is positive, and restored to
	 * CarsServlet.TRAJECT_MAX by clearAll.
	 */
	public int iTail				= CarsServlet.TRAJECT_MAX;
	/**
	 * Changed by FindFormXML only when ID_TAIL_S is positive; clearAll does not reset it.
	 */
	public int iTailS			= 180; 
	/**
	 * Set from the "state" parameter in FindFormXML, or 0 when it is absent, and sent back as the
	 * selected "state" option.
	 */
	private int iFilterState	= 0;		// drivestate
	/**
	 * Set from ID_STATUS in FindFormXML, or 0 when it is absent, and echoed as the "status" node.
	 */
	private int iFilterStatus	= 0;		// from car_status
	
	public boolean bCurCarForm	= false;
	public OptionsList Persons = null;
	public OptionsList UserRoles = null;
	public OptionsList Users = null;
	
	/**
	 * The same Cars reference is handed to every sight made by getMySight and is nulled by close.
	 * getCarState, getCar, getCarByUID and setHistory call it without a null check, so they need
	 * it set.
	 */
	private Cars Cars = null;
	
	public Cars getCars() { return Cars; }
	public void setCars(Cars cars) { Cars = cars; }

	public OptionsList getCarsH() {	return Cars; }
	public Car createCar() { return Cars != null ? Cars.createCar() : null; }
	public void insertCar(Car aCar) { 	if (Cars != null) Cars.insert(aCar); }
	public CarState getCarState(int iCarStateId) { return Cars.getCarState(iCarStateId); }

	
	/**
	 * DrawCars is the list read by the hit tests; NewDrawCars collects entries while a draw is
	 * running. endDrawCars swaps them under the object lock, so findCars and isDrawCar only ever
	 * see a finished list.
	 */
	private ArrayList<DrawCar> DrawCars	= null;
	private ArrayList<DrawCar> NewDrawCars	= null;

	private Address AddressDoc = null;
	/**
	 * Last result of findCar or of the name search in MainMobXML; CarsList and getCarFormXML reuse
	 * it instead of searching again.
	 */
	private OptionsList aCarsList = null;
	
	public CarsSight(){}
	public CarsSight( HttpServletRequest Request, ISServlet Servlet, Config appconfig) 	{	super( Request, Servlet, appconfig);	}
	
	public Person createPerson() { return new Person(); }
	public User createUser( OptionsList aPersons) { return new CarUser( aPersons);}
	public CarUserRole createUserRole() { return new CarUserRole(); }

	public void init( ) {
		super.init();
	}	
	/**
	 * getCurrentCar falls back to getCurDataObject with the class name from getCarClass when the
	 * current object is not a Car; getCurCar returns null in that case.
	 */
	public Car getCurrentCar() {return CurDataObject instanceof Car ? (Car) CurDataObject: (Car) getCurDataObject( getCarClass() );}
	public Car getCurCar() {return CurDataObject instanceof Car ? (Car) CurDataObject: null; }
	public void setCurCar( Car aCar) {CurDataObject = aCar;}
	
	/**
	 * Builds a fresh sight, lets the inherited setMySight fill it from the request, and shares
	 * this sight's Cars collection with it.
	 */
	public GISSight getMySight( HttpServletRequest request) throws MException{
		CarsSight MySight = new CarsSight();		
		setMySight( MySight, request);
		MySight.Cars = Cars;
		return MySight;
	}

	public User getUser( String sUserName) { return Users != null ? (User) Users.getObjectByName(sUserName) : null;}
	
	/**
	 * Fills the sight's User from the request's remote user name, looked up in Users, only when
	 * none is set, and then delegates to the inherited setMySight.
	 */
	public void setMySightXXX( GISSight MySight, HttpServletRequest request) throws MException {
		
		if( MySight.User == null) 
			MySight.User = getUser( request.getRemoteUser());
		super.setMySight( MySight, request);
	}

	/**
	 * The drive path is closed before Cars is dropped and before the inherited close runs.
	 */
	public void close() {
		if( aDrivePath != null) { aDrivePath.close(); aDrivePath = null; }
		Cars = null;
		super.close();
	}
	
	/**
	 * Walks DrawCars from the last entry to the first and collects every car whose getLenth is
	 * zero or more at the pixel, so cars added later in the draw come first. Returns null, not an
	 * empty list, when nothing is hit or no draw has finished.
	 */
	public synchronized OptionsList findCars( int iX, int iY){
		OptionsList aCars = null;
		
		if( DrawCars != null) {
			int i = DrawCars.size();
			while( --i >= 0) {
				DrawCar aDrawCar = DrawCars.get( i);
				int iLen = aDrawCar.getLenth( iX, iY);
				if( iLen >= 0) {
					if( aCars == null) aCars = new OptionsList();
					aCars.add( aDrawCar.getCar());
				}
			}
				
			return aCars;
		} else
			return aCars;
	}
	
	
	/**
	 * The current car counts as visible whatever the filter says. With a filter, a car not in the
	 * filter list gives false; without one, the car comes from Cars. Otherwise the car's own
	 * isVisible decides.
	 */
	public synchronized boolean isVisibleCar( int iCarID) {
			
		if( getCurCar() != null && getCurCar().getID() == iCarID) return true;
		
		Car aCar = FilterVCars != null ? (Car) FilterVCars.getObjectByValue( iCarID) : getCar( iCarID);
		return aCar != null ? aCar.isVisible( this) : false;
	}

	/**
	 * True only if the car was among those collected during the last finished live draw.
	 */
	public synchronized boolean isDrawCar( int iCarID) {
		
		if( DrawCars != null) {
			int i = DrawCars.size();
			while( --i >= 0) {
				DrawCar aDrawCar = DrawCars.get( i);
				if( aDrawCar.getCar().getID() == iCarID) return true;
			}
			return false;
		} else
			return false;
	}
	
	/**
	 * Keeps the whole hit list in aCarsList for later list forms and returns its first entry, the
	 * car added last during drawing.
	 */
	public Car findCar( int iX, int iY){
		aCarsList = findCars( iX, iY);
		return aCarsList != null && aCarsList.size() > 0 ? (Car) aCarsList.get(0) : null;
	}
	/**
	 * In live mode CurDataObject is replaced by the hit, or by null on a miss. A hit returns 52
	 * with a form width of 400 when the data form is on, otherwise 6, and puts markers on the car.
	 * In history mode the drive path is searched within getLength(3) of the click and a hit
	 * returns 3. A miss returns -1.
	 */
	public int find(int iX, int iY) {
		int iRet = -1;
		if( !isHistory()) {		
			CurDataObject = findCar( iX, iY);
			if( CurDataObject != null && CurDataObject != null) {
				if( isDataForm()) {
					setComment("CarCurForm");	
					iFormW = 400;
					iRet = 52;
					} else {
					setComment("CarClickForm");
					iRet = 6;
					}
				setMarkers( ((Car) CurDataObject).getCoord());
			}
		} else if( aDrivePath != null && DrawRect != null && ClipRect != null && Cars != null) {
			CarDrivePoint aCur = aDrivePath.find( this, getCoord(iX, iY), getLength( 3));
			if( aCur != null) {
				setComment("CarEdgePathForm");
				iRet = 3;
			}
		}
		
		return iRet;
	}
	
	/**
	 * Builds the context menu string from menu codes and form names. In live mode a hit offers
	 * only history; a miss offers the cars table, history and the inherited main entries. In
	 * history mode the entries lead back to the live map (operation 101) and the table.
	 */
	public String OnContext( int iNr, int iX, int iY) {
		String sMenu = null;
		Car Car = findCar( iX, iY);
		if( !isHistory()) {
			CurDataObject = Car;
			if( CurDataObject != null) {
				sMenu = "AutoH;Ajalugu:CarsHistoryForm";
			} else {
				sMenu = "AutoF;Autod praegu (tabel):CarsForm; Ajalugu:CarsHistoryForm"+ getMainContext();
			}
		} else {
			sMenu = "AutoR;Autod praegu (kaardil):101; Autod praegu (tabel):CarsForm";
		}
		return sMenu;
	}
	
	/**
	 * Handles the numeric operations this sight knows; any branch that leaves iRet at 0 falls
	 * through to the inherited handler at the end.
	 */
	public int doInputRequest( int iOper, HttpServletRequest request) throws ExceptionIS{
		Car CurCar = getCurrentCar();
		int iRet = 0;
		if( iOper == 101) {
			// Operation 101 leaves history mode, closing the drive path too, and asks for a
			// foreground redraw.
			closeHistory();
			setFGRedraw();
			iRet = 128;
		} else if(iOper == 109){
			setDataForm(false);
			iRet = 0;
		} else if( iOper == 22) {
			// Operation 22 leaves history and selects a car by database ID from ShowMapX, or by
			// UID from ShowMapY when that ID is not positive; gotoCar then gives 2 if the map
			// moved and 0 otherwise.
			resetHistory();
			int iCarID = ISServlet.getParameterInt( request, "ShowMapX");
			if( iCarID > 0)
				CurDataObject = getCar( iCarID);
			else {
				int iUID = ISServlet.getParameterInt( request, "ShowMapY");
				CurDataObject = getCarByUID( iUID);
			}
			iRet = gotoCar( (Car)CurDataObject);
		} else if(iOper == 40){
			// Operation 40 refreshes the live view only; in history mode iRet stays 0 and the
			// inherited handler takes over.
			if( !isHistory()){
				if( CurCar != null && (CurCar.isVisible()) ) {
					Point2D aCoord = CurCar.getMapCoord( this);
					// Pans to the car only when it sits within 50 pixels of a view edge and the
					// map can move that way; otherwise a redraw is enough.
					if( mustMove( aCoord, 50))	gotoPoint2( aCoord);
					else setFGRedraw();
				} else setFGRedraw();
				iRet = 1;
			}
		} else if( iOper == 50) {
			// Operation 50 renders a tooltip for the pointer position; with no tooltip or no
			// coordinate it stays 0 and reaches the inherited handler.
			Point aP = GISServlet.getCoord( request);
			if( aP != null) {
				String sTooltip = getTooltip( aP.x, aP.y);
				if( sTooltip != null) {
					setComment( sTooltip);
					iRet = 50;
				}
			} else
				iRet = 0;
		} else if( iOper == 12){
			resetHistory();
			iRet = 1;
		} else if(iOper == 9){
			// Operation 9 closes a form named by the Comment parameter. Closing the history form
			// also drops the current object, comment and markers.
			String sComment = request.getParameter( "Comment");
			if( sComment != null && sComment.equals("CarsHistoryForm")) {
				CurDataObject = null;
				closeHistory(); setComment(); clearMarkers(); setFGRedraw();
				iRet = 5;
			} else if( sComment != null && sComment.equals("CarEdgePathForm")) {
				// Returns -1 when the path form is the active comment, after clearing it;
				// otherwise the edge cursor goes back to 0 and the map redraws.
				if( isComment( sComment)) {
					setComment(); iRet = -1;
				} else {
					iCurrent = 0;
					setFGRedraw(); iRet = 1;
				}
			} else if( sComment != null && sComment.equals("CarCurForm")) {
				 CurCar =  null;
				 CurDataObject = null;
				 iRet = 0;
			} else {
				CurCar = null;
				CurDataObject = null;
				iRet = 0;
			}
		}
		if( iRet == 0)
			iRet = super.doInputRequest(iOper, request) ;
		return iRet;
	}

	public int getHistoryMenu( String sMenu) { return 0; }
	public String doRequest( HttpServletRequest Request){
		return null;
	}
	/**
	 * The inherited handler runs first and its document wins when it returns one. The rest
	 * dispatches on REQUEST, compared without case.
	 */
	public DOMData doRequest( HttpServletRequest Request, HttpServletResponse Response)  throws ExceptionIS{
		Car CurCar = getCurrentCar();
		
		try {
			DOMData Doc = super.doRequest( Request, Response);
			if( Doc != null) return Doc;

			String sReq = Request.getParameter( "REQUEST");
			
			if( sReq.equalsIgnoreCase("CarsHistoryForm"))
				Doc = HistoryFormXML( Request);
			else if(sReq.equalsIgnoreCase("CarCurForm") || sReq.equalsIgnoreCase("CarClickForm") || sReq.equalsIgnoreCase("CarDataForm"))
				Doc = getCarFormXML(Request);
			else if(sReq.equalsIgnoreCase("CarsForm"))
				Doc = Cars.FormXML( Request, this, true);
			else if(sReq.equalsIgnoreCase("CarForm"))
				Doc = FormXML( Request, Cars, getCarClass(), User.isAdmin());
			else if( sReq.equalsIgnoreCase("CarDataForm")) {
					Doc = FormXML( Request, Cars, "Car", false);
					if( Doc != null && CurDataObject != null && CurDataObject instanceof Car)
						((Car) CurDataObject).addStateXML( Doc, Doc.getRootNode(), this);
			}
			else if( sReq.equalsIgnoreCase("ControlsForm"))
				Doc = Cars.FormXML( Request, this, false);
						else if( sReq.equalsIgnoreCase("CarsFormList"))
				Doc = Cars.ListXML( Request, this);
			else if( sReq.equalsIgnoreCase("CarsReport"))
				Doc = Cars.FormXML( Request, this, true);
			else if( sReq.equalsIgnoreCase("CarEdgePathForm")) {
				if( aDrivePath != null)
					Doc = aDrivePath.FormXML( this, Request);
			} else if( sReq.equalsIgnoreCase("CarGPSDataForm") || sReq.equalsIgnoreCase("CarsGPSDataForm")) {
				// The GPS data forms are written straight to the response as HTML and leave Doc
				// null; with no current car a new Car(0, 0) renders the listing.
				Response.setContentType( "text/html; charset=UTF-8");
				Response.getWriter().print(( CurCar != null ? CurCar : new Car( 0, 0)).GPSDataForm( this));
				Response.flushBuffer();
			} else if( CurCar != null) {
					
					if( sReq.equalsIgnoreCase("CarPathForm"))
						Doc = CurCar.PathXML( this);
					else if( sReq.equalsIgnoreCase("CarPPathForm"))
						Doc = CurCar.PPathXML( this);
					else if( sReq.equalsIgnoreCase("CarEventForm"))
						Doc = CurCar.EventFormXML( this, false);
					else if( sReq.equalsIgnoreCase("CarMEventForm")) {
						Doc = CurCar.EventFormXML( this, true);
						// The multi-event variant reuses the single-event stylesheet.
						Doc.setFileXSL(this, "CarEventForm");
					}
					return Doc;
			} else if( sReq.equalsIgnoreCase("CarsPathForm"))
				Doc = Cars.PathFormXML( this);
			else if( sReq.equalsIgnoreCase("CarsPPathForm"))
				Doc = Cars.PPathFormXML( this, Request);
			else if( sReq.equalsIgnoreCase("CarsEventForm"))
				Doc = Cars.EventFormXML( this, User.getUserGroupID(), false);
			else if( sReq.equalsIgnoreCase("CarsMEventForm")) {
				Doc = Cars.EventFormXML( this, User.getUserGroupID(), true);
				Doc.setFileXSL(this, "CarsEventForm");
			}

			return Doc;
		} catch (MException e) { log( e); return null; }
		catch (IOException e) { log( e); return null; }
	}
	
	// FILTER
	public int gotoCar( Car Car1) {
		boolean bRet = false;
		if( Car1 != null && Car1.getCoord() != null) {
			Geom aGeom = new GeomPoint( CarsServlet.COORD_SRID, Car1.getCoord());
			bRet = gotoGeom( aGeom);
		}
		return bRet ? 2 : 0;
	}
	
	public int gotoCars() {return gotoCars( Cars);	}
	
	/**
	 * Builds the bounding box of the cars that are visible and belong to the user's group, then
	 * zooms to it. For cars at (10,5), (20,1) and (15,9) the box is x 10 to 20 and y 1 to 9, that
	 * is Rectangle2D(10, 1, 10, 8). The first car found seeds both min and max, so the else-if
	 * comparisons cannot skip a bound. Returns 2 when the map moved, else 0.
	 */
	public int gotoCars(OptionsList Cars) {
		double dXmin = 0;
		double dXmax = 0;
		double dYmin = 0;
		double dYmax = 0;
		boolean bFound = false;
		if( Cars != null) {
			int i = Cars.size();
			while( --i >= 0) {
				Car Car1 = (Car) Cars.get( i);
				if( Car1  != null && Car1.isVisible( this) && Car1.isUserGroup( getUserGroupID())) {
					Point2D DrawP = Car1.getCoord();
					if( bFound) {
						if( DrawP.getX() < dXmin)
							dXmin = DrawP.getX();
						else if( DrawP.getX() > dXmax)
							dXmax = DrawP.getX();
						if( DrawP.getY() < dYmin)
							dYmin = DrawP.getY();
						else if( DrawP.getY() > dYmax)
							dYmax = DrawP.getY();
					} else {
						dXmin = dXmax = DrawP.getX();
						dYmin = dYmax = DrawP.getY();
						bFound = true;
					}
				}
			}
		}
		if( bFound) {
			Rectangle2D aBBox = new Rectangle2D.Double( dXmin, dYmin, dXmax - dXmin, dYmax - dYmin);
			// The box goes through getDrawRectL before becoming the target geometry.
			Geom aGeom = new GeomRectangle( CarsServlet.COORD_SRID, getDrawRectL( aBBox));
			bFound = gotoGeom( aGeom);
		}

		return bFound ? 2 : 0;
	}

	public boolean isHistory() {
		if( BegDate != null) return true;
		return false;
	}
	
	/**
	 * Unlike resetHistory, this also closes and drops the loaded drive path.
	 */
	public void closeHistory( ) {
		resetHistory();
		if( aDrivePath != null) { aDrivePath.close(); aDrivePath = null; }
	}
	
	/**
	 * Only the window and the Excel flag are cleared; the drive path stays loaded.
	 */
	public void resetHistory( ) {
		EndDate	= null;
		BegDate	= null;
		bExcel	= false;
	}

	/**
	 * Builds the URL query part "&beginTime=...&endTime=...&RegNr=..." from the history window and
	 * the current car's name, with a missing end filled as begin plus 24 hours. Returns null when
	 * the begin date formats to null or an empty string.
	 */
	public String addURLUserPart() {
		Car CurCar = getCurrentCar();
		String sURL = null;
		
		String sBegDate = GlobalFunc.DateToString( BegDate);
		String sEndDate = "";
		
		if( EndDate == null && BegDate != null) {
			long lTime = BegDate.getTime() + (1000 * 3600 * 24);
			sEndDate = GlobalFunc.DateToString( new java.sql.Date( lTime));
		} else
			sEndDate = GlobalFunc.DateToString( EndDate);
		
		if( sBegDate != null && sBegDate.length() > 0) {
			sURL = "&beginTime="+sBegDate;
			if( sEndDate != null && sEndDate.length() > 0) {
				sURL += "&endTime="+sEndDate; 
			}
			if( CurCar != null) sURL += "&RegNr="+ CurCar.getName();
		}
		return sURL;
	}
	
	/**
	 * A car ID of 0 or less leaves the current object unchanged; the dates are stored as given,
	 * including null.
	 */
	public void setHistory( int iCarID, java.sql.Date aBeg, java.sql.Date aEnd	) {
		if( iCarID > 0) CurDataObject = Cars.getCarByID( iCarID);
		BegDate = aBeg;
		EndDate = aEnd;
	}
	
	/**
	 * Unlike the Date variant, a car ID of 0 or less clears the current object. A missing or
	 * unparseable end, or one not after the begin, becomes begin plus 24 hours: begin 10:00 with
	 * end 09:00 yields 10:00 on the next day. An exception outside the inner try clears both
	 * dates, which leaves history mode.
	 */
	public void setHistory( int iCarID, String sBeg, String sEnd	) {
		
		if( iCarID > 0)
			CurDataObject = Cars.getCarByID( iCarID);
		else
			CurDataObject = null;
		
		BegDate	= GlobalFunc.parseDate( sBeg, true);
		try {
			if( BegDate != null) {
				try {
					if( sEnd != null && sEnd.trim().length() > 0) {
						EndDate = GlobalFunc.parseDate( sEnd, false);
					} else
						EndDate	= null;
				} catch (Exception e) {
					EndDate	= null;
				}

				if( EndDate == null || BegDate.getTime() >= EndDate.getTime())
	   			 	EndDate = GlobalDate.getDateTime( BegDate.getTime() +  (1000 * 3600 * 24));
			}
		} catch (Exception e) {
			EndDate	= null;
			BegDate	= null;
		}
			
}
	
	/**
	 * The car is found by name. An empty end is parsed from sBeg with the second parseDate flag
	 * false, and no order check is done between the two dates.
	 */
	public void setHistory( String sCarName, String sBeg, String sEnd) {
			
		CurDataObject = Cars.getByName( sCarName);
		BegDate = GlobalFunc.parseDate( sBeg, true);
		if( sEnd != null && sEnd.trim().length() > 0) {
				EndDate = GlobalFunc.parseDate( sEnd, false);
		} else
			EndDate = GlobalFunc.parseDate( sBeg, false);
	   
	   
	}	
	
	public String getHistoryWhere() {return getHistoryWhere( null, true); }
	public String getHistoryWhere( String sTableName) {return getHistoryWhere( sTableName, true); }
	public String getHistoryWhere(boolean bSimple) {return getHistoryWhere( null, bSimple);	}
	/**
	 * Builds the SQL condition for the history window, or returns null when no window is set. For
	 * car 7, table t and bSimple true it gives "t.car_id=7 and t.stime < 'E' and t.stime >= 'S'".
	 * Quotes are left out on Oracle, where getSQLTime is used bare. With bSimple false the lower
	 * bound compares stime plus ltime seconds against the start, so records that began earlier but
	 * still run into the window match too; Oracle adds ltime divided into days, other databases
	 * add an interval.
	 */
	public String getHistoryWhere( String sTblName, boolean bSimple) {
		if( BegDate != null) {
			Car CurCar = getCurrentCar();
			String sDateS = Db.getSQLTime(BegDate);
			String sDateE = null;
			if( EndDate != null) {
				sDateE = Db.getSQLTime(EndDate);
			} else {
				long lTime = BegDate.getTime() + (1000 * 3600 * 24);
				sDateE = Db.getSQLTime( new java.sql.Date( lTime));
			}
			StringBuffer Where = new StringBuffer();
			if( CurCar != null) {
				if( sTblName != null) {Where.append( sTblName); Where.append(".");}
				Where.append("car_id=");Where.append( CurCar.getID()); Where.append(" and ");
			}			
			if( sTblName != null) {Where.append( sTblName);	Where.append(".");}
			Where.append("stime < "); if( !Db.isOracle()) Where.append("'");Where.append(sDateE); if( !Db.isOracle()) Where.append("'"); 
			Where.append(" and ");
			if( sTblName != null) {Where.append( sTblName);	Where.append(".");}
			if( bSimple) { 
				Where.append("stime >= "); if( !Db.isOracle()) Where.append("'");Where.append(sDateS);if( !Db.isOracle()) Where.append("'");
			} else {
				if( Db.isOracle()) {
					Where.append("stime + ltime / 24 / 60 / 60 >=");Where.append(sDateS);
				} else {
					Where.append("stime  + ltime * interval '1 seconds' >= '");Where.append(sDateS);Where.append("'");		
				}				
			}
			return Where.toString();
		}
		return null;
	}

	public String getGPSHistoryWhere() {return getGPSHistoryWhere( null);	}	
	/**
	 * Same window on rtime as a half-open range [start, end), prefixed with the car condition when
	 * a current car is set; null outside history mode.
	 */
	public String getGPSHistoryWhere( String sTblName) {
	
		if( BegDate != null) {
			Car CurCar = getCurrentCar();
			String sDateS = Db.getSQLTime( BegDate);
			String sDateE = null;
			if( EndDate != null) {
				sDateE = Db.getSQLTime( EndDate);
			} else {
				long lTime = BegDate.getTime() + (1000 * 3600 * 24);
				sDateE = Db.getSQLTime( new java.sql.Date( lTime));
			}
			StringBuffer Where = new StringBuffer();
			if( CurCar != null) {
				if( sTblName != null) {Where.append( sTblName);	Where.append(".");}
				Where.append("car_id=");Where.append( CurCar.getID()); Where.append(" and ");
			}			
			
			if( sTblName != null) {Where.append( sTblName);	Where.append(".");}
			Where.append("rtime >= ");if( !Db.isOracle()) Where.append("'");Where.append(sDateS);if( !Db.isOracle()) Where.append("'");
			Where.append(" and ");
			if( sTblName != null) {Where.append( sTblName);	Where.append(".");}
			Where.append("rtime < ");if( !Db.isOracle()) Where.append("'");Where.append(sDateE);if( !Db.isOracle()) Where.append("'"); 
			return Where.toString();
		}
		return null;
	}
	
	/**
	 * Selects records that started before the window begins, for the current car when one is set.
	 */
	public String getHistoryWhereBefore( String sTblName) {
		
		if( BegDate != null) {
			Car CurCar = getCurrentCar();
			String sDateS = Db.getSQLTime( BegDate);
			StringBuffer Where = new StringBuffer();
			if( CurCar != null) {
				if( sTblName != null) {Where.append( sTblName);	Where.append(".");}
				Where.append("car_id=");Where.append( CurCar.getID()); Where.append(" and ");
			}			
			if( sTblName != null) {Where.append( sTblName);	Where.append(".");}			
			Where.append("stime < ");if( !Db.isOracle()) Where.append("'");Where.append(sDateS);if( !Db.isOracle()) Where.append("'"); 
			return Where.toString();
		}
		return null;
	}
	
	/**
	 * Needs both a window and a current car, else null. It filters by the car's UID, not its ID,
	 * and always quotes the times.
	 */
	public String getHistoryWhereGPS() {
		
		Car CurCar = getCurrentCar();
		if( BegDate != null && CurCar != null) {
			
			String sDateS = Db.getSQLTime( BegDate);
			String sDateE = null;
			if( EndDate != null) {
				sDateE = Db.getSQLTime( EndDate);
			} else {
				long lTime = BegDate.getTime() + (1000 * 3600 * 24);
				sDateE = Db.getSQLTime( new java.sql.Date( lTime));
			}
		
			return "uid="+CurCar.getUID()+" and rtime >= '"+sDateS+"' AND rtime < '"+sDateE+"'";
		}
		return null;
	}
	
	public String getHistoryBegDate() {
		if( BegDate != null)
			return GlobalFunc.DateToString( BegDate);
		else
			return null;
	}
	
	/**
	 * Returns 0 outside history mode.
	 */
	public int getHistoryBegYear() {
		if( BegDate != null) {
			Calendar DateS = GregorianCalendar.getInstance();
			DateS.setTime( BegDate);
			return DateS.get( Calendar.YEAR);
		} else
			return 0;
	}
	
	/**
	 * Whole days between the window start and the current date, truncated: a start 36 hours back
	 * gives 1. Returns 0 without a window.
	 */
	public int getHistoryBegDays() {
		if( BegDate != null) {
			long lBeg = BegDate.getTime();
			long lCur = GlobalDate.getCurrentDate().getTime();
			return (int) ((lCur - lBeg) / 1000 / 3600 / 24);
		}
		return 0;
	}
	
	/**
	 * Rounds the window to hours, so 90 minutes gives 2 and 20 minutes gives 0; -1 when either
	 * bound is missing. createHistory uses this to choose the query style.
	 */
	public int getHistoryLengthHours() {
		if( BegDate != null && EndDate != null) {
			long lBeg = BegDate.getTime();
			long lEnd = EndDate.getTime();
			return (int) Math.round( (lEnd - lBeg) * 0.001 / 3600);
		} else
			return -1;
	}
	
	
	public String getHistoryEndDate() {

		if( EndDate != null) {
			String sDate = GlobalFunc.DateToString( EndDate);
			// An end whose formatted text contains "00:00" after its first character is formatted
			// again with GlobalDate.DateToString24.
			if( sDate.indexOf("00:00") > 0) {
				sDate = GlobalDate.DateToString24( EndDate);
			}
			return sDate;
		}
		else
			return null;
	}
	
	/**
	 * The inherited layers are drawn only for non-KML output on a graphic that already has a
	 * sight. A graphic without a sight gets this sight attached just for the draw and detached
	 * after it, drawing the current car alone or else all cars. With a sight, live mode records
	 * DrawCars around Cars.draw and history mode draws the drive path instead. The address layer
	 * goes last, on top.
	 */
	public void draw( MapGraphic MapGr) {
		// check Sight
		if( !MapGr.isKML() && MapGr.getSight() != null) {
			super.draw( MapGr);
		}
		
		if( Cars != null) {
			if( MapGr.getSight() == null) {
				MapGr.setSight( this);
				if( getCurCar() != null) {
					getCurCar().draw( MapGr);
				} else {
						Cars.draw( MapGr);
				}
				MapGr.setSight( null);
			} else {
				if( BegDate == null) {
					beginDrawCars();
					Cars.draw( MapGr);
					endDrawCars();
				} else if( aDrivePath != null) {
						aDrivePath.draw( MapGr);
				}
			}
		}
		
		if( AddressDoc != null) {
			AddressDoc.draw( MapGr);				
		}
	}
	
	public void drawBG( MapGraphic MapGr) {
			super.drawBG( MapGr);
	}
	
	public String MForm( HttpServletRequest Request) {return null;	}
	public int getFilterCarID() {return 0;	}
	/**
	 * Runs the car search and then applies the filter return code. Tail, state and status settings
	 * are read only when the code is positive. Code 1 builds the visibility filter from the WHERE
	 * condition, code 4 goes to the car in ID_CAR, and code 6 toggles a filter made of the
	 * currently visible cars. The resulting map action goes out as "return", 2 by default.
	 */
	public DOMData FindFormXML(HttpServletRequest Request) throws ExceptionIS {
		resetHistory();
		{
			int iRet = getReturn( Request);
			int iOutRet = 2;
		
			QService aQService = createQService();
			aQService.setTableName("car");
			DOMData Doc = aQService.doSearch( Request);
			if( Doc != null) {
			
				Doc.setFileXSL(this, "FindForm");
	
				Node Root = Doc.getRootNode();

				if( iRet > 0) {
				
					// Filter
					if( ISServlet.hasParameter(Request, "ID_TAIL")) {
						int iNewTail = GISServlet.getParameterInt( Request, "ID_TAIL");
						if( iNewTail > 0) iTail = iNewTail;
					}
					
					if( ISServlet.hasParameter( Request, "ID_TAIL_S")) {
						int iNewTailS = GISServlet.getParameterInt( Request, "ID_TAIL_S");
						if( iNewTailS > 0) iTailS = iNewTailS;
					}
					
					if( ISServlet.hasParameter(Request, "state")) {
						iFilterState = ISServlet.getParameterInt( Request, "state");
					} else
						iFilterState = 0;

					if( ISServlet.hasParameter(Request, "ID_STATUS")) {
						iFilterStatus = ISServlet.getParameterInt( Request, "ID_STATUS");
					} else
						iFilterStatus = 0;
					
					// ID_VCAR values rebuild the filter only when a filter already exists; unknown
					// IDs are skipped.
					if( FilterVCars != null) {
						FilterVCars = new OptionsList();
					
						String VC[] = Request.getParameterValues( "ID_VCAR");
						if( VC != null) {
							for( int i=0 ;i < VC.length; i++) {
								Car Car1 = Cars.getByID( VC[i]);
								if( Car1 != null)
									FilterVCars.insert( Car1);
							}
						}
					}
				}
			
				if( iRet == 1) {
						String sWhere = ISServlet.getParameterString( Request, "WHERE");
					
						if( sWhere != null && sWhere.length()>0) {
							DbAccess aDbIn = null;
							try {
							FilterVCars = new OptionsList();
							aDbIn = new DbAccess ( getDatabase() );
							// A true select result is read as the current row before next is
							// called, so the first matching car is kept.
							if( aDbIn.select( "select id from car where " + QService.getCondition( sWhere))) {
								do{
									int iCarID = aDbIn.getInt( "id");
									Car Car1 = Cars.getCarByID( iCarID);
									if( Car1 != null) FilterVCars.insert( Car1);
								} while( aDbIn.next());
							}
							} catch (MException ex) {
								// A database error drops the filter, so no filter applies and
								// gotoCars is skipped.
								log( ex); FilterVCars = null;
							} finally {
								if( aDbIn != null)aDbIn.close();
							}
						}
						if( FilterVCars != null) {
							// The zoom covers the whole Cars collection; cars outside the filter
							// are still left out by isVisible.
							iOutRet = gotoCars();
						}
				} else if( iRet == 4) {
					iRet = 0;
					int iCarID = ISServlet.getParameterInt( Request, "ID_CAR");
					CurDataObject = Cars.getCarByID( iCarID);
					if( CurDataObject != null) {
						iOutRet = gotoCar( (Car)CurDataObject);
					} else {
						iOutRet = gotoCars();
					}
					
					Doc.setChildNodeValue( Root, "return", iRet);					
				} else if( iRet == 6) {
					
					// Code 6 switches the filter on with the currently visible cars, or switches
					// it off and redraws.
					if( FilterVCars == null) { // draw visible
						FilterVCars = getCars().getVisible( this);
					} else {
						FilterVCars = null;
						setFGRedraw();
						iOutRet = 2; // return, not update
						Doc.setChildNodeValue( (Element)Root, "return", iRet);
					}
				}
				
				// With a filter the client gets the filter flag and the visible and hidden car
				// lists.
				if( FilterVCars != null) {
					Doc.addChildNode( Root, "filter_cars", true);
					Doc.addChildNode( Root, "vcars", FilterVCars, false);
					Doc.addChildNode( Root, "nvcars", getCars().getNotVisible( this), false);					
				}
				
				Doc.addChildNode( Root, "tail", iTail);
				Doc.addChildNode( Root, "tail_s", iTailS);				
				Doc.addChildNode( Root, "status", iFilterStatus);
				
				Doc.addChildNode( Root, "state", getCars().getCarStates(), iFilterState, false, false);
								
				Doc.setChildNodeValue( Root, "return", iOutRet);
			}
			return Doc;
		}
	}
	
	/**
	 * With bBase set, WMS client 0 is used and null is returned if it has no address URL.
	 * Otherwise the current client is used, falling back to client 0 when its URL is missing. A
	 * client in projection AddressGenimap.iProjFI gets an AddressLogica document, any other a
	 * plain Address.
	 */
	public Address getAddressDoc( boolean bBase) {		
		Address aAddressDoc = null;
		
		WMSClientSight aBG = bBase ? getWMSClient( 0) : getWMSClient();
		if( aBG.getAddressURL() == null) {
			if( bBase)
				return null;
			else
				aBG = getWMSClient( 0);
		}
			
		if( aBG.getProjection() == AddressGenimap.iProjFI)
			aAddressDoc = new AddressLogica( this);
		else
			aAddressDoc = new Address( this);
		aAddressDoc.setURL( aBG.getAddressURL());
		return aAddressDoc;
	}
	
	/**
	 * Any exception while building the path is ignored, so a null path and a path with no draw
	 * rectangle both end in error 31 and -1. Otherwise the map moves to the path's extent and 1 is
	 * returned.
	 */
	public int createHistoryOld( int iMenu) {
		
		if( aDrivePath != null)aDrivePath.close();
		
		try {
			Car CurCar = getCurrentCar();			
			aDrivePath = (CurCar != null) ? new CarDrivePath( CurCar) : new CarDrivePath();
		} catch (Exception e) {}
		
		int iReturn;
		if( aDrivePath != null) {
			Rectangle2D aDrawRect = aDrivePath.getDrawRect();
			if( aDrawRect == null) {
				setError("Sellest ajavahemikust andmeid ei ole!"); setErrorNr(31); iReturn = -1;
			} else {
				gotoDrawRect( aDrawRect);
				iReturn = 1;
			}
		} else {
			setError("Sellest ajavahemikust andmeid ei ole!"); setErrorNr(31); iReturn = -1;
		}
		
		return iReturn;
	}
	
	public String getPathQuery( boolean bSimple) {
		 return getPathQuery( getHistoryWhere( bSimple)) + " order by car_id, id";
	}
	
	/**
	 * For the Google view the path is transformed from CarsServlet.COORD_SRID to 4326 (WGS 84
	 * longitude and latitude) before being returned as EWKT in t_path.
	 */
	public String getPathQuery(String sWhere) {
		StringBuffer Query = null;

		if( isGoogle()) {
			Query = new StringBuffer( "select *, st_asewkt( transform( setsrid( gpath, ");
			Query.append( CarsServlet.COORD_SRID);
			Query.append( "), 4326)) as t_path from ");
		} else {
			Query = new StringBuffer( "select *, st_asewkt( gpath) as t_path from ");
		}
		
		Query.append( "car_path");
		Query.append(" where ");
		Query.append( sWhere);
		return Query.toString();
	}
	/**
	 * Depends on getGPSHistoryWhere returning a condition, so it needs a history window.
	 */
	public String getGPSQuery() {
		StringBuffer Query = null;
		Query = new StringBuffer( "select *, st_asewkt( ll) as t_ll, st_asewkt( xy) as t_xy from gps_data where ");
		Query.append( getGPSHistoryWhere());
		Query.append(" order by id");
		return Query.toString();
	}
	
	public CarDrivePath createDrivePath( Car aCar) {return new CarDrivePath( aCar);}
	
	/**
	 * Loads the drive path for the window and fits the map to it. Windows that round to 0 or 1
	 * hour use the overlap query and also load GPS points, as does debug flag 98. For a single
	 * car, an empty result from the simple query is retried with the overlap query; without a
	 * current car all cars' paths are loaded. A database error closes everything, records the
	 * message and returns -1.
	 */
	public int createHistory( int iMenu) {
		int iReturn = 0;
		if( aDrivePath != null) aDrivePath.close();
		DbAccess DbPath = null;
		try {
			int iHistoryHours = getHistoryLengthHours(); 
			boolean bSimple = (iHistoryHours < 0 || iHistoryHours > 1);
			DbPath = new DbAccess ( Db );
			Car aCurCar = getCurrentCar();
			
			if( aCurCar != null) {
				aDrivePath = createDrivePath( aCurCar);
				if( DbPath.select( getPathQuery( bSimple))) {
					aDrivePath.load( DbPath, this);
					if( aDrivePath.size() == 0 && bSimple && DbPath.select( getPathQuery( false)))
						aDrivePath.load( DbPath, this);
				}
				if( isDebug(98) || !bSimple)
					if( DbPath.select( getGPSQuery()))
						aDrivePath.loadGPS( DbPath, this);
			} else {
				aDrivePath = createDrivePath( aCurCar);
				if( DbPath.select( getPathQuery( bSimple)))
					aDrivePath.load( DbPath, this);
			}

		} catch (MException e) {
			log( e);
			if( DbPath != null) DbPath.close();
			if( aDrivePath != null) { aDrivePath.close(); aDrivePath = null; }
			setError( e.getMessage()); return -1;
		}
		if( DbPath != null) DbPath.close();
		
		if( aDrivePath != null && aDrivePath.getDrawRect() != null) {
			WMSClientSight aBG = getWMSClient();
			aDrivePath.toProjection( aBG.getProjection());
			
			Rectangle2D aBBox = aDrivePath.getDrawRect();
			if( aBBox != null) {
				// The path box is padded by 20 percent. If both sides are still below getLookSize,
				// the width grows to that size and the height follows ClipRect's aspect ratio. For
				// a 100 by 50 box, look size 1000 and a clip of 800 by 600 this gives 120 by 60,
				// then 1000 by 750, centred on the path.
				double dW = aBBox.getWidth() * 1.2;
				double dH = aBBox.getHeight() * 1.2;
				if( dW < getLookSize() && dH < getLookSize()) {
					dW = getLookSize();
					double dHnew = dW * ClipRect.height / ClipRect.width;
					if( dH > dHnew)
						dW = dH * ClipRect.width / ClipRect.height;
					else
						dH = dHnew;
					double dXmin = aBBox.getCenterX() - dW / 2;
					double dYmin = aBBox.getCenterY() - dH / 2;
					aBBox = new Rectangle2D.Double( dXmin, dYmin, dW, dH);
				}
			}
			int iProjection = aDrivePath.getProjection();
			// Returns 97 when the background must be redrawn, 1 after a plain move, and 0 when
			// setDrawRect refuses the rectangle.
			if( setDrawRect( getMapCoord( iProjection, aBBox))) {
				iReturn = isBGRedraw() ? 97 : 1;
			}
		} else {
			setError("Sellest ajavahemikust andmeid ei ole!"); iReturn = -1;
		}
		return iReturn;
	}
	
	/**
	 * ID_RETURN 1 applies the window and car from the form and chooses the next step from ID_MENU;
	 * 9 leaves history mode and returns no document. Any other value, or none, returns the form
	 * unchanged, seeded with today's full day when ID_RETURN is missing.
	 */
	public DOMData HistoryFormXML( HttpServletRequest Request) throws ExceptionIS{
		int iCarID = ISServlet.getParameterInt( Request, "ID_CAR");
		int iMenu = ISServlet.getParameterInt( Request, "ID_MENU");
		String sBeg = Request.getParameter( "ID_S_TIME");
		String sEnd = Request.getParameter( "ID_E_TIME");

		int iReturn = 0;
		
		String sRet = Request.getParameter( "ID_RETURN");
		if( sRet != null)
			iReturn = sRet != null ? Integer.parseInt( sRet) : 0;
		
		String sForm = null;
		
		if( iReturn == 1) {
			resetHistory();
			setHistory( iCarID, sBeg, sEnd);
			if( iReturn == 2)
				bExcel	= true;
		
			Car CurCar = getCurrentCar();
			
			// Menus above 6 do nothing. Menus 1, 2, 3, 4 and 6 name a single-car or fleet form for
			// the client to open. Any other value first asks getHistoryForm, which returns null
			// here, and then loads the drive path.
			if( iMenu > 6) {
				iReturn = 0;
			} else if( iMenu == 1) 	{				
				sForm = CurCar == null ? "CarsPathForm" : "CarPathForm";  iReturn = 3;
			} else if( iMenu == 6 ) {
				sForm = CurCar == null ? "CarsGPSDataForm" : "CarGPSDataForm";  iReturn = 3;
			} else if( iMenu == 2)	{
				sForm = CurCar == null ? "CarsPPathForm" : "CarPPathForm";  iReturn = 3;
			} else if( iMenu == 3) 	{
				sForm = CurCar == null ? "CarsEventForm" : "CarEventForm";  iReturn = 3;
			} else if( iMenu == 4) 	{
				sForm = CurCar == null ? "CarsMEventForm" : "CarMEventForm";  iReturn = 3;
			} else if(( sForm = getHistoryForm( iMenu)) != null) {
				iReturn = 3;
			} else
				iReturn = createHistory( iMenu);				
		} else if( iReturn == 9) {// close
			closeHistory();
			log("Close History Form");
			return null;
		} else {
			if( sRet == null) {iReturn = 0; iCarID = 0; sBeg = GlobalFunc.DateToString00(new java.util.Date()); sEnd = GlobalFunc.DateToString24( new java.util.Date());}
			else{
			Car aCurCar = getCurrentCar();
			iCarID = aCurCar != null ? aCurCar.getID() : 0 ;
			iReturn = 0;
			}
		}

		// The reply carries the chosen car as a selected option and, when set, the call_form node
		// naming the form the client should open next.
		DOMData Doc = getTemplate();
		Node Root	= Doc.getRootNode();
			Doc.addChildNode( Root, "return", iReturn);
			Doc.addChildNode( Root, "s_time", sBeg);
			Doc.addChildNode( Root, "e_time", sEnd);
			OptionsList aCars = getCarsH();
			if( getCurCar() != null) iCarID = getCurCar().getID();
					
			Doc.addChildNode( Root, "car",	aCars, iCarID, false, false);
			Doc.addChildNode( Root, "menu",	iMenu);
			addError( Doc);
			if( sForm != null)
				Doc.addChildNode( Root, "call_form", sForm);
		return Doc;
	}
	
	public String getHistoryForm( int iMenu) { return null; }
	
	/**
	 * Returns null when no person list is loaded or the ID is 0 or less.
	 */
	public Person getPerson(int iID) { return Persons != null && iID > 0 ? (Person) Persons.getObjectByValue(iID) : null;}
	public String getPersonName(int iID) { Person P = getPerson(iID); return P != null ? P.getName() : null;}
	public Car getCar(int iCarID) { return Cars.getCarByID( iCarID);}
	public Car getCarByUID(int iUID) { return Cars.getCarByUID( iUID);}

	public OptionsList getPersons() { return Persons; }
	/**
	 * A child sight reads its parent's lists; the parent is cast to CarsSight.
	 */
	public OptionsList getAllPersons() { return ParentSight != null ? (( CarsSight) ParentSight).Persons : Persons;}
	public OptionsList getAllUsers() { return ParentSight != null ? (( CarsSight) ParentSight).Users : Users;}
	
	public OptionsList getAPersons() { return Persons; }
	public OptionsList getDrivers() { return getAPersons(); }
	public void setPersons(OptionsList persons) { Persons = persons; }
	
	public OptionsList getUsers() { return Users; }
	public void setUsers(OptionsList users) { Users = users; }
	
	public String getCarClass() { return "Car";}
	public int getTail() { return iTail;	}
	public int getTailS() { return iTailS;	}

	/**
	 * addDrawCar keeps entries only between beginDrawCars and endDrawCars; outside that span
	 * NewDrawCars is null and they are dropped.
	 */
	public void beginDrawCars() { NewDrawCars = new ArrayList<DrawCar>(); }
	public void addDrawCar(DrawCar aDrawCar) { if( NewDrawCars != null) NewDrawCars.add( aDrawCar);}
	public synchronized void endDrawCars() {DrawCars = NewDrawCars; NewDrawCars = null;}
	public ArrayList<DrawCar> getDrawCars() { return DrawCars; }
	
	/**
	 * Besides the inherited reset this leaves history mode and drops the address document, drive
	 * path, hit list and filter; the tail goes back to its default.
	 */
	public void clearAll() {
		super.clearAll();
		closeHistory();
		AddressDoc = null;
		iTail	= CarsServlet.TRAJECT_MAX;
		aDrivePath = null;
		aCarsList = null;
		FilterVCars = null;
	}

	/**
	 * Tells whether the view should pan so a point stays in sight. For a point within iLen pixels
	 * of an edge it checks whether getBBox reaches past DrawRect on that side, or whether getBBox
	 * is null. The pixel y axis runs downward, so the top margin is checked against MaxY. With
	 * iLen 50 and an 800-pixel-wide view, a car at pixel x 770 pans only if the box's maximum x
	 * lies beyond DrawRect's.
	 */
	public boolean mustMove(Point2D aCurP, int iLen) {
		boolean bRet = false;
		if( DrawRect != null) {
			Rectangle aBBOX = getBBox();
			Point P = getCoord( aCurP);
			if( P.x < iLen)
				bRet = aBBOX == null || aBBOX.getMinX() < DrawRect.getMinX();
			else if( P.x > getUserWidth() - iLen)
				bRet = aBBOX == null || aBBOX.getMaxX() > DrawRect.getMaxX();
			if( !bRet) {
				if( P.y < iLen)
					bRet = aBBOX == null || aBBOX.getMaxY() > DrawRect.getMaxY();
				else if( P.y > getUserHeight() - iLen)
					bRet = aBBOX == null || aBBOX.getMinY() < DrawRect.getMinY();
			}
		}
		return bRet;
	}

	public boolean isUserCar( Car aCar) { return true; }
	public boolean isHistoryCar( Car aCar) {return true; }

	public Address getAddressDoc() {return AddressDoc;}
	public void setAddressDoc(Address addressDoc) {AddressDoc = addressDoc;}
	
	/**
	 * Mobile dispatcher: returns null for a missing or unknown REQUEST.
	 */
	public DOMData doRequestMob( HttpServletRequest Request, HttpServletResponse Response)  throws ExceptionIS{
		String sReq = Request.getParameter( "REQUEST");
		
		DOMData Doc = null;
		
		if( sReq != null) {
			if( sReq.equalsIgnoreCase( "MainMob"))
				return MainMobXML( Request, Response);
			else if( sReq.equalsIgnoreCase( "MainMobMap"))
				return MainMobMapXML( Request);
			else if( sReq.equalsIgnoreCase( "AddressesList")) {
				// Lists address matches only when the lookup reports a nonzero result, and picks
				// the stylesheet by the address document's class.
				if( AddressDoc != null && AddressDoc.getAddressesFormXML( this, Request) != 0) {
					Doc = AddressDoc;
					if( AddressDoc instanceof AddressLogica)
						Doc.setFileXSL( this, "AddressesLogicaList");
					else if( AddressDoc instanceof AddressGenimap)
						Doc.setFileXSL( this, "AddressesGenimapList");						
					else
						Doc.setFileXSL( this, "AddressesList");									
				} else
					Doc = null;
				return Doc;
			}
			else if( sReq.equalsIgnoreCase( "MobCarDriveForm"))
				return DriveInXML( Request);
			else if( sReq.equalsIgnoreCase( "CarsList")) {
				// Reuses the last name search or hit list when there is one, otherwise lists from
				// the request.
				if( aCarsList != null)
					Doc = Cars.ListXML( aCarsList, this);
				else
					Doc = Cars.ListXML( Request, this);
			}
		}
		
		return Doc;
	}
	
	/**
	 * Sizes the view from positive WIDTH and HEIGHT, or falls back to the user's size. ADDRESS
	 * geocodes and redirects to the map on a positive result, to the address list on a negative
	 * one, or echoes the text on 0. CAR searches by name: one visible match redirects to the map
	 * with that car, several go to CarsList, none sets error 1002. Without either parameter the
	 * session is reset.
	 */
	public DOMData MainMobXML( HttpServletRequest aRequest, HttpServletResponse aResponse) throws ExceptionIS{
		
		int iW = ISServlet.getParameterInt( aRequest, "WIDTH");
		
		int iH = ISServlet.getParameterInt( aRequest, "HEIGHT");
		
		if( iW > 0 && iH > 0)
			setClipRect( new Rectangle( 0, 0, iW, iH));
		else {
			iW = getUserWidth();
			iH = getUserHeight();
		}
		
		DOMData Doc = getTemplate();
		
		if( ISServlet.hasParameter( aRequest, "ADDRESS")) {	
			String sAddress = aRequest.getParameter( "ADDRESS");
			int iAddressType = 1;
			
			Address aAddress = getAddressDoc( false);
			setAddressDoc( aAddress);
			
			int iRet = aAddress.getAddress( this, Doc, null, null, sAddress, iAddressType);
			if( iRet > 0) {
				try {					
					aResponse.sendRedirect( getURL()+"?REQUEST=MainMobMap&WIDTH="+iW+"&HEIGHT="+iH);
				} catch (IOException e) {log( e);}	
			} else if( iRet < 0) {
				try {
					aResponse.sendRedirect( getURL()+"?REQUEST=AddressesList");
				} catch (IOException e) {log( e);}
			} else
				Doc.addChildNode( Doc.getRootNode(), "address", sAddress);
		} else if( ISServlet.hasParameter( aRequest, "CAR")) {
			String sCarName = GISServlet.getParameterString( aRequest, "CAR");
			Cars aCars = getCars(); 
			
			// A missing Cars collection resets the session and skips the search.
			if( aCars == null) { 
				clearAll();
			}
			
			if( aCars != null) {
				aCarsList = aCars.getObjectsByName( sCarName);
				if( aCarsList != null) {
					if( aCarsList.size() == 1) {
						CurDataObject = (DataObject) aCarsList.get(0);
						
						if( CurDataObject != null && ((Car) CurDataObject).isVisible()) {
							try {					
								aResponse.sendRedirect( getURL()+"?REQUEST=MainMobMap&WIDTH="+iW+"&HEIGHT="+iH+ "&CAR=" + CurDataObject.getName());
							} catch (IOException e) {log( e);}	
						} else
							setError("1003");
					} else {
						try {
							aResponse.sendRedirect( getURL()+"?REQUEST=CarsList");
						} catch (IOException e) {log( e);}						
					}
				} else {
					Doc.addChildNode( Doc.getRootNode(), "car", sCarName);
					setErrorNr( 1002);
					addError( Doc);
				}
			}
		} else {
			clearAll();
			if( ISServlet.hasParameter( aRequest, "BG"))
				setCurrentWMS( ISServlet.getParameterInt( aRequest, "BG"));
			else if( !GISServlet.hasParameter( aRequest, "ID_RETURN") && ISServlet.hasParameter( aRequest, "lang")) {
				setLang( ISServlet.getParameterString( aRequest, "lang"));
				if( isDebug( 6)) log("new lang="+ ISServlet.getParameterString( aRequest, "lang"));
				// The template is fetched again so the page is built after the new language is
				// set.
				Doc = getTemplate();
			}
		}
		
		Node aRoot = Doc.getRootNode();
		Doc.addChildNode( aRoot, "bg_map", getWMSClientsBG( false), getCurrentWMSIndex(), false, false);
		return Doc;
	}
	
	
	/**
	 * Sets up the mobile map view from a car, a pan and zoom, or a coordinate, and returns the
	 * parameters the client needs to request the image.
	 */
	public DOMData MainMobMapXML( HttpServletRequest aRequest) throws ExceptionIS {
		
		DOMData Doc = getTemplate();
		
		if( ISServlet.hasParameter( aRequest, "CAR")) {			
			Cars aCars = getCars();
			if( aCars == null) { 
				clearAll();
			}
			
			if( aCars != null) {
				CurDataObject = (DataObject) aCars.getObjectByName( GISServlet.getParameterString( aRequest, "CAR"));
				if( CurDataObject != null) {
					if(  ISServlet.hasParameter( aRequest, "BEG")) {
						String sBeg = aRequest.getParameter( "BEG");
						String sEnd = aRequest.getParameter( "END");
						// With BEG the car's history is loaded and the map fits its path; without
						// it the map centres on the car's live position.
						setHistory( CurDataObject.getID(), sBeg, sEnd);	
						createHistory( 0);
					} else {
						int iW = GISServlet.getParameterInt( aRequest, "WIDTH");
						int iH = GISServlet.getParameterInt( aRequest, "HEIGHT");
						if( iW > 0 && iH > 0)
							setClipRect( new Rectangle( 0, 0, iW, iH));
						gotoCar( (Car) CurDataObject);
					}
				}
			}
		} else if( ISServlet.hasParameter( aRequest, "ZOOM") || ISServlet.hasParameter( aRequest, "X") || ISServlet.hasParameter( aRequest, "Y")) {
			// X and Y are percentages of DrawRect's size, measured from its minimum corner, and
			// become the new corner. ZOOM above 0 multiplies the size about the new rectangle's
			// centre, and below 0 divides by its magnitude. For DrawRect (0, 0, 1000, 800), X=50,
			// Y=50 and ZOOM=2 the result is (0, 0, 2000, 1600).
			double dW = DrawRect.getWidth();
			double dH = DrawRect.getHeight();
			int iX = GISServlet.getParameterInt( aRequest, "X");
			double dX = DrawRect.getMinX() + iX * 0.01 * dW;			
			int iY = GISServlet.getParameterInt( aRequest, "Y");
			double dY = DrawRect.getMinY() + iY * 0.01 * dH;
			double dZoom = GISServlet.getParameterDouble( aRequest, "ZOOM");	
			
			if( dZoom > 0.0) {
				dX += dW * 0.5;		dW *= dZoom;	dX -= dW * 0.5;
				dY += dH * 0.5;		dH *= dZoom;	dY -= dH * 0.5;
			} else if( dZoom < 0.0) {
				dX += dW * 0.5;		dW /= -dZoom;	dX -= dW * 0.5;
				dY += dH * 0.5;		dH /= -dZoom;	dY -= dH * 0.5;
			}

			// DrawRect is assigned directly here, without the checks of setDrawRect.
			DrawRect = new Rectangle2D.Double( dX, dY, dW, dH);			
		} else if( GISServlet.hasParameter( aRequest, "COORD")) {
			if( getAddressDoc() == null) 
					clearAll();
			String sCoord = aRequest.getParameter( "COORD");
			Point2D.Double aCoord = getPoint( sCoord);
			int iSRID = CarsServlet.COORD_SRID;
			// With an address document the point is stored as its find coordinate and read in that
			// document's projection; otherwise CarsServlet.COORD_SRID is used.
			if( getAddressDoc() != null) {
				getAddressDoc().setFindCoord( aCoord);
				iSRID = getAddressDoc().getProjection();
			}
			Geom aGeom = new GeomPoint( iSRID, aCoord);
			gotoGeom( aGeom);			
		}
		
		Node Root = Doc.getRootNode();			
		Node Ps = Doc.createChildNode( Root, "parameters");
			
		
		int iW = GISServlet.getParameterInt( aRequest, "WIDTH");
		int iH = GISServlet.getParameterInt( aRequest, "HEIGHT");
		// The sizes echoed back come from the request, else the current clip rectangle, else 200
		// by 200.
		if( iW > 0 && iH > 0)
			setClipRect( new Rectangle( 0, 0, iW, iH));
		else if( ClipRect != null) {
			iW = ClipRect.width;
			iH = ClipRect.height;
		} else {
			iH = 200;
			iW = 200;
		}
		Doc.addChildNode( Ps, "WIDTH", iW);
		Doc.addChildNode( Ps, "HEIGHT", iH);
		
		if( CurDataObject instanceof Car) {
			Doc.addChildNode( Ps, "CAR", CurDataObject.getName());
			// Outside history mode BEG and END default to the start and end of today.
			if( isHistory()) {
				Doc.addChildNode( Ps, "BEG", getHistoryBegDate());
				Doc.addChildNode( Ps, "END", getHistoryEndDate());		
			} else {
				Doc.addChildNode( Ps, "BEG", GlobalFunc.DateToString00( new java.util.Date()));
				Doc.addChildNode( Ps, "END", GlobalFunc.DateToString24( new java.util.Date()));
			}
		}		
			
		addError( Doc);
		
		return Doc;
	}

	public DOMData OptionsFormXML( HttpServletRequest aRequest) throws ExceptionIS {
		DOMData Doc = super.OptionsFormXML( aRequest);
		
		int iRet = ISServlet.getParameterInt( aRequest, "ID_RETURN");
		// Return code 2 discards the address document.
		if( iRet == 2) 
			AddressDoc = null;
		
		return Doc;
	}
	
	public boolean setCurrentWMS(int iNewWMS) {
		boolean bRet = super.setCurrentWMS( iNewWMS);
		// The address lookup depends on the background client's URL and projection, so any change
		// of WMS drops it.
		AddressDoc = null;
		return bRet;
	}
	
	public DOMData DriveInXML( HttpServletRequest aRequest) throws ExceptionIS{
		DOMData Doc = getTemplate();
		Car aCar = getCurrentCar();
		if( aCar != null) {
			// A live drive report temporarily uses the current date as the window start, because
			// CarDrive reads this sight's state. The original value, possibly null, is put back
			// afterwards.
			java.sql.Date aBegDate = BegDate; // the reading before the history start, live before now
			if( aBegDate == null) BegDate = GlobalDate.getCurrentDate();
			Doc.addChildNode( Doc.getRootNode(), "car", aCar.getName());
			createCarDrive( aCar).add( Doc);
			BegDate = aBegDate;
		}
		return Doc;
	}
	
	/**
	 * Counts tooltip entries in iFormW: entries from the loaded drive path within 5, or in live
	 * mode one per car under the pointer, plus any from addTooltip, which adds none here. When the
	 * count is above zero the document is rendered through the Tooltip stylesheet into a string.
	 * Returns null otherwise; ExceptionIS is swallowed without logging and other errors are
	 * logged.
	 */
	public String getTooltip(int iX, int iY) {
        iFormW = 0;
		try {
			Point aCoord = new Point( iX, iY);
        
			DOMData aTooltipDoc = getTemplate();

			if( aCoord != null) {
				// for trajects
				if( aDrivePath != null) {
					if( DrawRect != null && ClipRect != null && Cars != null)
						iFormW += aDrivePath.addTooltip( aTooltipDoc, aCoord, this, 5);
				} else if( !isHistory()) {
					OptionsList aTooltipCars = findCars(aCoord.x, aCoord.y);
					if( aTooltipCars != null) {
						iFormW = aTooltipCars.size();
						for( int i=0; i < iFormW; i++) {
							Car aTooltipCar = (Car) aTooltipCars.get( i);
							aTooltipCar.getTooltipXML( aTooltipDoc, this);
						}
					}
				}
				iFormW += addTooltip( aTooltipDoc, aCoord);
			}

			if( aTooltipDoc != null && iFormW > 0) {
				aTooltipDoc.setFileXSL( this, "Tooltip");
				StringWriter Out = new java.io.StringWriter();
				aTooltipDoc.writeXSL( new java.io.PrintWriter( Out), this);
				return Out.getBuffer().toString();	
			}
		} catch (ExceptionIS is) {
		} catch (Throwable e) {
			log(e);
		}
		
		return null;
	}
	
	public int addTooltip( DOMData aTooltipDoc, Point aCoord) { 
		
		return 0;
		
	}
	
	public void closeForm() {
		super.closeForm();
	}
	
	// Stop - Start 
	private CarDrive aCarDrive = null;
	
	public CarDrive getCarDrive() {return aCarDrive;	}
	/**
	 * The car argument is not read; the drive is built from this sight and replaces any earlier
	 * one.
	 */
	public CarDrive createCarDrive( Car aCar) {
		aCarDrive = new CarDrive( this);
		return aCarDrive;
	}
	public void clearCarDrive() { aCarDrive = null; }
	public boolean isVisible() {
		return true;
	}
	
	/**
	 * A negative RETURN selects the car from the "id" parameter and makes it current; other values
	 * keep the current car. The form lists the cars from the last search with this car selected,
	 * and with no car an error is set and null is returned.
	 */
	public DOMData getCarFormXML(HttpServletRequest aRequest) throws ExceptionIS {
		DOMData aDoc = null;
		Car aCar = getCurCar();
		int iRet = ISServlet.getParameterInt( aRequest, "RETURN");
		if( iRet < 0) { // not reload
			int iId = ISServlet.getParameterInt(aRequest, "id"); 
			setCurCar( aCar = getCar( iId));
		}

		if( aCar != null) {
			aDoc	= aCar.getFormXML( aRequest, this);
			aDoc.addChildNode( aDoc.getRootNode(), "cars", aCarsList, aCar.getID(), false, false);
		} else setError("Auto on valimata");
		return aDoc;
	}
	
	/**
	 * Also makes the car from iCarId current, or clears the current car when none is found.
	 */
	public Rectangle2D getMagGlassDrawRect( HttpServletRequest aRequest, double dWidth, double dHeight) {
		int iCarId = ISServlet.getParameterInt( aRequest, "iCarId");
		Car aCar = getCar( iCarId);
		setCurCar( aCar);
		return aCar != null ? aCar.getDrawRect( dWidth, dHeight) : null;
	}
}
