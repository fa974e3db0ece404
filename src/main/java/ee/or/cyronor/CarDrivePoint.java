/*
 * Holds one entry of a car's history, either a stop or a drive segment, read from a database row,
 * kept as a point geometry and written back. `create` picks the concrete type from the row's rid
 * and then calls `load`. `load` adds each row's duration to the total and sets the start date only
 * once, so repeated loads into one object merge rows. `bUpdate` is a dirty flag: setters raise it
 * and a successful `save` clears it. The sign of rid classifies the entry, and only stops are
 * drawn as circles.
 */
package ee.or.cyronor;

import ee.or.db.DbAccess;
import ee.or.sollavan.Geom;
import ee.or.sollavan.GeomLine;
import ee.or.sollavan.GeomLineLL;
import ee.or.sollavan.GeomPoint;
import ee.or.sollavan.GeomPointLL;
import ee.or.selnevio.GISSight;
import ee.or.selnevio.MapGraphic;
import ee.or.selnevio.Projection;
import ee.or.is.DOMData;
import ee.or.is.GlobalDate;
import ee.or.is.GlobalFunc;
import ee.or.is.MException;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.sql.Date;
import java.util.ArrayList;

import org.w3c.dom.Node;

public class CarDrivePoint {
	private Car			aCar   		= null;

	private int			iID			= 0;
	/**
	 * Raw digital-input state of the record; `loadGPSData` stores -1 when the packet's state is
	 * undefined.
	 */
	private int			iState		= 0;
	private int			iCarState	= 0;

	/**
	 * @return the iCarState
	 */
	public int getCarState() {
		return iCarState;
	}

	/**
	 * @param iCarState the iCarState to set
	 */
	public void setCarState(int iCarState) {
		this.iCarState = iCarState;
	}

	/**
	 * Sign classifies the entry: 0 is a stop, positive is a drive, negative is an error (see
	 * isDrive/isStop/isErr).
	 */
	private int			iRid		= 0;

	private int         iTime       = 0;			// duration in seconds

	/**
	 * Taken from aDate in load; setTime(long) and getEndTime measure from it.
	 */
	private long		lStartTime	= 0;			// milliseconds
	private Date        aDate       = null;			// start time

	private String		sAddress	= null;

	/**
	 * Starts true so a fresh object is written on its first save.
	 */
	private boolean		bUpdate     = true;

	private Geom		aGeom		= null;

	public CarDrivePoint(Car aCar) {
		this.aCar = aCar;
	}

	/**
	 * Loads into this object when rid is 0, otherwise into a new CarDriveLine for the same car, so
	 * callers must use the returned object.
	 */
	public CarDrivePoint create(DbAccess DbPath) throws MException {
		CarDrivePoint aCur = this;
		int iRid = DbPath.getInt("rid");
		if (iRid != 0)
			aCur = new CarDriveLine(getCar());

		aCur.load(DbPath, null);
		return aCur;
	}

	public boolean load(DbAccess DbPath, CarsSight aSight) throws MException {
		iID  		= DbPath.getInt("id");
		iRid 		= DbPath.getInt("rid");

		iState  	= DbPath.getInt("state");
		// Only the first row sets the start, and later rows add their ltime: rows with ltime 120
		// and 300 give iTime 420 with the earlier start kept.
		if (aDate == null) {
			aDate = DbPath.getDateTime("stime");
			lStartTime = aDate.getTime();
		}

		iTime += DbPath.getInt("ltime");
		sAddress	= DbPath.getString("address");

		// Computed after id, rid and state are set, because the car derives it from this object.
		iCarState = aCar.getCarState(this);

		// The geometry column name differs between Oracle and other databases.
		Geom aGeom = DbPath.getGeom(DbPath.isOracle()? "path"   : "t_path");
		setGeom(aGeom);
		return true;
	}

	public int getiCarState() {
		return iCarState;
	}

	public void setiCarState(int iCarState) {
		this.iCarState = iCarState;
	}

	public void loadGPSData(DbAccess DbPath) throws MException {
		Packet P = new Packet(DbPath);
		iState = P.isUndefState() ? -1 : (int)P.getDigInput();
		aDate = P.getDate();
	}

	public void save_more(DbAccess DbOut) throws MException {}

	public boolean save(DbAccess DbOut) {
		try {
			// An id of 0 or less means no row exists yet, so identity columns are written once on
			// insert; edits rewrite only ltime and path.
			if (iID <= 0) { // new
				DbOut.addNew();
				DbOut.setInt("car_id", aCar.getID());
				DbOut.setInt("rid", iRid);
				DbOut.setTime("stime", new java.util.Date(lStartTime));

				DbOut.setInt("state", iState);
				DbOut.setInt("car_state_id", aCar.getCarState(iRid, iState));
			} else {
				// An unchanged record is not written, and the false return looks the same as a
				// failure.
				if (bUpdate == false) // nothing changed
					return false;
				DbOut.edit(iID);
			}
			DbOut.setInt("ltime", iTime);
			DbOut.setGeom("path", getGeom());
			// Hook for subclasses to set extra columns before the row is stored.
			save_more(DbOut);
			DbOut.update();
			DbOut.commit();
			// Keeps the generated id so the next save edits this row instead of inserting again.
			if (iID == 0) iID = DbOut.getID();
			bUpdate = false;
			return true;
		} catch (MException e) {
			return false;
		}
	}

	public int getID() {
		return iID;
	}

	public int getState() {
		return iState;
	}

	public void setState(int iState) {
		this.iState = iState;
	}

	public int getRid() {
		return iRid;
	}

	public void setRid(int iRid) {
		this.iRid = iRid;
	}

	public int getDiam(MapGraphic MapGr) {
		return 10+1;
	}

	public void draw(MapGraphic MapGr) {
		if (iRid == 0) {
			int iUserGroupID = MapGr.getState();
			// Green needs a non-negative state together with either graphic state 1 or input state
			// 0; iState 4 with graphic state 2 gives red, and -1 is always red.
			MapGr.gr.setColor(iState >= 0 && (iUserGroupID == 1 || iState == 0) ? Color.green : Color.red);
			Point Ps = MapGr.getCoord(getCoord());
			int iR = getDiam(MapGr);
			// Centres the circle: a diameter of 11 gives an offset of 11/2 = 5 pixels.
			MapGr.gr.fillOval(Ps.x-iR/2, Ps.y-iR/2, iR, iR);
		}
	}

	public String getTooltip(boolean bFull) {
		StringBuffer Tooltip = new StringBuffer();
		if (bFull) {
			Tooltip.append(aCar.getName());
			Tooltip.append(" ");
		}
		Tooltip.append(GlobalDate.getDateTimeString(aDate));
		Tooltip.append(" ");
		Tooltip.append(getCarStateName());
		Tooltip.append(" ");
		Tooltip.append(GlobalFunc.getTimeHM2(iTime));
		if (hasAddress()) {
			Tooltip.append(" ");
			Tooltip.append(getAddress());
		}

		return Tooltip.toString();
	}

	/**
	 * Adds a car_history node under the root; the car's own data is nested only when bFull is set
	 * and a car exists.
	 */
	public void getTooltipXML(DOMData aDoc, CarsSight aSight, boolean bFull) {
		Node aCHN = aDoc.createChildNode(aDoc.getRootNode(), "car_history");
		if (bFull && aCar != null)
		aCar.setXML(aDoc, aDoc.createChildNode(aCHN, "car"));
		setXML(aDoc, aCHN, false);
	}

	public String getCarStateName() {
		return aCar != null? aCar.getCarStateName(iCarState): null;
	}

	public boolean hasAddress() {
		if (sAddress != null) return true;
		return false;
	}

	public String getAddress() {
		return sAddress;
	}

	public void setAddress(String address) {
		sAddress = address;
	}

	public Point2D getCoord() {
		return aGeom != null && aGeom.isPoint() ? ((GeomPoint)aGeom).getCoord(): null;
	}

	public ArrayList<Point2D> getCoords() {
		return aGeom != null && aGeom.isLine() ? ((GeomLine)getGeom()).getCoords(): null;
	}

	public Rectangle2D getDrawRect() {
		return getGeom() != null && getGeom().isLine() ? ((GeomLine)getGeom()).getDrawRect(): null;
	}

	public Point2D getCoord(int i) {
		return i <= 0 ? getStartCoord(): null;
	}

	public Point2D getStartCoord() {
		return getCoord();
	}

	public Point2D getEndCoord() {
		return getCoord();
	}

	public Geom getGeom() {
		return aGeom;
	}

	/**
	 * Stores a GeomPointLL in every case: a line is reduced to the point returned by getPoint, and
	 * other kinds or null clear the geometry; the record is marked dirty even if nothing changed.
	 */
	public void setGeom(Geom aGeom) {
		bUpdate = true;
		if (aGeom != null)
			if (aGeom.isPoint())
				this.aGeom = new GeomPointLL(aGeom);
			else if (aGeom.isLine())
				this.aGeom = new GeomPointLL(((GeomLine)aGeom).getPoint());
			else
				this.aGeom = null;
		else
			this.aGeom = null;
	}

	public void setGeom() {
		bUpdate = true;
		aGeom = null;
	}

	public void setGeom(GeomLineLL aGeom) {
		bUpdate = true;
		this.aGeom = aGeom;
	}

	public void setGeom(GeomPointLL aGeom) {
		bUpdate = true;
		this.aGeom = aGeom;
	}

	public Car getCar() {
		return aCar;
	}

	public int getTime() {
		return iTime;
	}

	public void setTime(int iNewTime) {
		// Clamps the duration to 0..86400 seconds (one day) and marks the record dirty only on a
		// real change.
		if (iNewTime > 86400)
			iNewTime = 86400;
		else if (iNewTime < 0)
			iNewTime = 0 ;
		if (iNewTime != iTime) {
			bUpdate = true;
			iTime = iNewTime;
		}
	}

	public void setTime(long lETime) {
		// Rounds elapsed milliseconds to the nearest second: 1499 ms gives (1499+500)/1000 = 1 and
		// 1500 ms gives 2.
		int iNewTime = (int)((lETime - lStartTime + 500)/1000);
		setTime(iNewTime);
	}

	public long getStartTime() {
		return lStartTime;
	}

	public void setStartTime(long startTime) {
		this.lStartTime = startTime;
	}

	public long getEndTime() {
		// The clamp in setTime keeps iTime*1000 at 86,400,000 or less, inside int range.
		return lStartTime + iTime * 1000;
	}

	public String getCarName() {
		return aCar != null? aCar.getName(): null;
	}

	public Date getStartDate() {
		return aDate;
	}

	public void setStartDate(Date date) {
		this.aDate = date;
	}

	/**
	 * isDrive, isStop and isErr split on the sign of rid, so exactly one of them is true.
	 */
	public boolean isDrive() {
		if (iRid > 0) return true;
		return false;
	}

	public boolean isStop() {
		if (iRid == 0) return true;
		return false;
	}

	public boolean isErr() {
		if (iRid < 0) return true;
		return false;
	}

	public boolean isPoint() {
		if (aGeom != null && aGeom.isPoint())
			return true;
		return false;
	}

	public boolean isLine() {
		return false;
	}

	/**
	 * Returns -1 when there is no geometry; callers must read a negative value as unknown.
	 */
	public double distance(Point2D aPr) {
		return aGeom != null ? aGeom.distance(aPr): -1;
	}

	public double distance(GeomPoint aGP) {
		return aGP != null && aGeom != null && aGeom.isPoint()? aGP.distance((GeomPoint)aGeom): -1;
	}

	public boolean isVisible(GISSight aSight) {
		return true;
	}

	public void setUpdate() {
		bUpdate = true;
	}

	public void toProjection(int iProjection) {
		if (aGeom != null) {
			if (iProjection == Projection.CS_GM) {
				aGeom.getSRID();
				int iSRID = Projection.CS_FIN;
			}
			// Relies on the geometry being a GeomPointLL or a GeomLineLL, which is what the
			// setGeom methods store.
			if (aGeom.isPoint())
				((GeomPointLL)aGeom).toProjection(iProjection);
			else
				((GeomLineLL)aGeom).toProjection(iProjection);
		}
	}

	public void setXML(DOMData Doc, Node Row, boolean bCur) {
		Doc.addChildNode(Row, "rid", iRid);
		Doc.addChildNode(Row, "cur", bCur);
		Doc.addChildNode(Row, "date", GlobalFunc.DateToString(getStartDate()));
		Doc.addChildNode(Row, "time", GlobalDate.getTimeHM(iTime));
		Doc.addChildNode(Row, "state", getState());
		if (aCar != null) {
			// Car state is recomputed from the car here instead of using the cached iCarState.
			int iCarState = aCar.getCarState(this);
			Doc.addChildNode(Row, "car_state", iCarState);
			Doc.addChildNode(Row, "car_state_name", aCar.getCarStateName(iCarState));
		}
		if (sAddress != null)
		Doc.addChildNode(Row, "address", sAddress);
	}

}
