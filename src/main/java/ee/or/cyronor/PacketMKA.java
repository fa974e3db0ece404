/*
 * Packet variant whose supply voltages come from analogue inputs and whose state bits map to named
 * texts. It loads from and saves to gps_data with an extra gps_geom lat/long column. load fills
 * the packet from the current row, reprojects the stored geometry and validates it. save appends a
 * row but, unlike Packet.save, neither assigns an ID nor commits.
 */
package ee.or.cyronor;

import ee.or.db.DbAccess;
import ee.or.sollavan.GeomPoint;
import ee.or.selnevio.Projection;
import ee.or.is.Log;
import ee.or.is.MException;

import java.awt.geom.Point2D;

public class PacketMKA extends Packet {
    private String sRoaming = null;

    /**
     * Scales analogue input 0; for example, a reading of 82 gives (82 + 2) / 7 = 12.0.
     */
    public double getPower() {
	return (getAnalInput(0) + 2)/7.;
    }

    /**
     * Scales input 1 as a fraction of 256 times 10.6; for example, 128 gives 128/256 × 10.6 = 5.3.
     */
    public double getPowerADC() {
	return (getAnalInput(1)/256.)*10.6;
    }

    /**
     * Adds one text per set bit from 0x1 to 0x10, one for the 0x100/0x200 pair and one for 0x400.
     * Returns an empty string when none of these bits is set.
     */
    public static String getStateString(int iState) {
        StringBuffer State = new StringBuffer();
        if((iState&1) != 0) appendState(State, "s\ufffd\ufffdde sees");
        if((iState&2) != 0) appendState(State, "ukseandur");
        if((iState&4) != 0) appendState(State, "paanikanupp");
        if((iState&8) != 0) appendState(State, "\ufffdlekaalu andur");
        if((iState&0x10) != 0) appendState(State, "p\ufffdrutusandur");
        // 0x300 (event code 35 in TCPSSocketMKA) is the controller down; otherwise the one set bit is reported.
        if((iState&0x300) == 0x300) appendState(State, "kontroller maas");
        else if((iState&0x100) != 0) appendState(State, "akupinge alla 10.5 V");
        else if((iState&0x200) != 0) appendState(State, "aku maas");
	if((iState&0x400) != 0) appendState(State, "roaming");
	
        return State.toString();
    }    

    /**
     * setCoordLL replaces the x, y point with a projection of gps_geom's centre, and a defined
     * packet projects it again and logs both points. setIMEI(String) throws on a non-numeric IMEI.
     * testPacket runs last, so a missing time or Y ≤ 0 still ends undefined.
     */
    public void load(DbAccess DbPath) throws MException {
        setCoord(new Point2D.Double(DbPath.getDouble("x"), DbPath.getDouble("y")));
        setTime(DbPath.getDateTime("rtime").getTime());
	setUndefState(DbPath.getString("qual"));
        setIMEI(DbPath.getString("imei"));
        setSpeed(DbPath.getDouble("sr"));
        setSpeedAngle(DbPath.getDouble("sf"));
        setDigInput((short)DbPath.getInt("di"));
	setCoordLL((Point2D.Double)DbPath.getGeom("gps_geom").getCenter());
	if(!isUndefState()) {
	    Point2D.Double PXY = (Point2D.Double) Projection.getCoord(getCoordLL(),
			    Projection.CS_LL, CarsServlet.COORD_SRID);
	    setCoord(PXY);
	    Log.info(getCoordLL().toString()+" -> "+getCoord().toString());
	}
        for(int i = 0; i<5; i++)
            setAnalInput(i, (short)DbPath.getInt("ai"+i));
        testPacket();
    }

    /**
     * Writes the projected x, y and xy, then the lat/long point both as ll and as gps_geom with
     * seven decimals. Distance is written only when it is positive.
     */
    public void save(DbAccess Db) throws MException {
        Db.setTable("gps_data", "id");
        Db.addNew();
        // X,Y
	Point2D aPXY = getCoord();
	if(aPXY != null) {
	    Db.setDouble("x", aPXY.getX());
	    Db.setDouble("y", aPXY.getY());
	    Db.setGeometryProj("xy", aPXY, Projection.CS_L_EST); // as CarsSight.getGPSQuery reads it
	}
        // GEOM
	Point2D aPLL = getCoordLL();
        if(aPLL != null) {
	    GeomPoint gPLL= new GeomPoint(Projection.CS_LL, aPLL);
	    gPLL.setFormat(7); // decimals of the degrees (default 1)
	    Db.setGeometryProj("ll", aPLL, Projection.CS_LL);
            Db.setGeom("gps_geom", gPLL);
        }
        // RTIME
        Db.setTime("rtime", getDate());
        Db.setTime("get_time");
        Db.setString("qual", isUndefState() ? "V" : "A");
        // IMEI
        if(getIMEI() > 0) Db.setLong("imei", getIMEI());
        // UID
	if(getUID() > 0) Db.setInt("uid", getUID());
        Db.setDouble("sr", getSpeed());
        Db.setDouble("sf", getSpeedAngle());
        // DINP
        Db.setInt("di", getDigInput());
        // STATE
        Db.setInt("state", getState());
        // AINP0..4
        for(int i = 0; i<5; i++)
            if(getAnalInput(i)>0) Db.setInt("ai"+i, getAnalInput(i));
	if(getDistance() > 0) Db.setInt("distance", getDistance());
        // CAR_ID
        if(getCarID() > 0) Db.setInt("car_id", getCarID());
        saveAdd(Db);
        Db.update();
    }

    public String getRoaming() {
	return sRoaming;
    }

    public void setRoaming(String roaming) {
	sRoaming = roaming;
    }
}
