/*
 * Holds one vehicle GPS report: time, projected and lat/long position, a validity flag, speed,
 * course, digital and five analogue inputs, state, IMEI or UID, distance and car ID. It moves that
 * report between a gps_data row, a DOM node and device-specific subclasses. A report is filled by
 * the DbAccess constructor or by setters from protocol code, testPacket then decides validity, and
 * save appends one row and commits. Subclasses may replace save, getPower and the static
 * getStateString, and can add columns through the saveAdd hook. A static counter shared by all
 * instances supplies row IDs once setID has seeded it.
 */
package ee.or.cyronor;

import ee.or.db.DbAccess;
import ee.or.selnevio.Projection;
import ee.or.is.DOMData;
import ee.or.is.GlobalDate;
import ee.or.is.MException;

import java.awt.geom.Point2D;
import java.nio.ByteBuffer;
import java.sql.Date;

import org.w3c.dom.Node;

public class Packet {
    /**
     * Report time in epoch milliseconds; 0 means unset and makes testPacket mark the packet
     * undefined.
     */
    private long lTime = 0;
    private int absAlt;
    /**
     * Projected map point, with PLL holding the same place in lat/long; setCoordLL updates both,
     * setCoord only this one.
     */
    private Point2D PXY = null;
    private Point2D PLL = null;
    /**
     * Set true by the setUndefState overloads or by testPacket; only setUndefState(boolean) can
     * clear it. Saved as qual 'V' when true and 'A' otherwise.
     */
    private boolean undefState = false;
    private double speed, speedAngle;
    private short digInput;
    /**
     * Five analogue input slots, indexes 0..4; the accessors ignore writes to other indexes and
     * read them as 0.
     */
    private short[] analInputs;
    private int state;
    private int iUID;
    private long lIMEI;
    private int iDistance = 0;
    private int iCarID = 0;
    private double dPower = 0;

    public Packet() {
        analInputs = new short[5];
    }
    
    /**
     * Builds a packet from the current gps_data row. Validity comes from qual and then testPacket,
     * and the lat/long point is requested from the database only for a valid packet. The source
     * SRID is COORD_SRID, or 3300 when that is not positive.
     */
    public Packet(DbAccess DbPath) throws MException {
        analInputs = new short[5];
        PXY = new Point2D.Double(DbPath.getDouble("x"), DbPath.getDouble("y"));
        lTime = DbPath.getDateTime("rtime").getTime();
        setUndefState(DbPath.getString("qual"));
        setIMEI(DbPath.getLong("imei")); // 0 for NULL (a UID-only row)
        setUID(DbPath.getInt("uid"));
        setSpeed(DbPath.getDouble("sr"));
        setSpeedAngle(DbPath.getDouble("sf"));
        setDigInput((short)DbPath.getInt("di"));
        if(testPacket()) {
            PLL = DbPath.callGeometry(PXY, CarsServlet.COORD_SRID>0 ? CarsServlet.COORD_SRID : 3300, Projection.CS_LL);
        }
    }

    /**
     * Hook that save calls after all base columns and before update, so subclasses can set extra
     * columns on the new row; it does nothing here.
     */
    public void saveAdd(DbAccess Db) throws MException {
    }

    /**
     * Last ID handed out, shared by every packet; while it is negative, save sets no ID at all.
     */
    private static int iCurID = -1;
    
    /**
     * Increments and then returns, so after setID(99) the next saved row gets 100; it is
     * synchronized on the class, so concurrent getID calls are serialised.
     */
    private synchronized static int getID() {
        return ++iCurID;
    }
    
    public static void setID(int iID) {
        iCurID = iID;
    }
    
    /**
     * Optional columns (IMEI, UID, car_id and each analogue input) are written only when positive,
     * so a value of 0 leaves the column unset.
     */
    public void save(DbAccess Db) throws MException {
        Db.setTable("gps_data", "id");
        Db.addNew();
        // ID
        if(iCurID >= 0)
            Db.setID(getID());
        // X,Y
        if(PXY != null) {
            Db.setGeometryProj("xy", PXY, Projection.CS_L_EST);
            Db.setDouble("x", PXY.getX()); Db.setDouble("y", PXY.getY()); // as Packet(DbAccess) reads them
        }
        // GEOM
        if(PLL != null)
            Db.setGeometryProj("ll", PLL, Projection.CS_LL);
        // RTIME
        Db.setTime("rtime", getDate());
        Db.setTime("get_time");
        Db.setString("qual", isUndefState() ? "V" : "A");
        // IMEI
        if(lIMEI > 0) Db.setLong("imei", lIMEI);
        // UID
        if(iUID > 0) Db.setInt("uid", iUID);
        Db.setDouble("sr", getSpeed());
        Db.setDouble("sf", getSpeedAngle());
        // DINP
        Db.setInt("di", getDigInput());
        // STATE
        Db.setInt("state", getState());
        // AINP0..4
        for(int i = 0; i<5; i++)
            if(getAnalInput(i)>0) Db.setInt("ai"+i, getAnalInput(i));
        // CAR_ID
        if(getCarID() > 0) Db.setInt("car_id", getCarID());

        saveAdd(Db);
        Db.update();
        Db.commit();
    }

    public void setTime(long lTime) {
        this.lTime = lTime;
    }
    
    public long getTime() {
        return lTime;
    }

    public Date getDate() {
        return GlobalDate.getDateTime(lTime);
    }

    /**
     * Reads exactly 16 bytes and advances src. It then parses them as a decimal number after trim,
     * which also drops trailing NUL padding. If the text is not a number, it returns false and
     * leaves lIMEI unchanged. Fewer than 16 remaining bytes throws before the try is reached.
     */
    public boolean setIMEI(ByteBuffer src) {
        ByteBuffer dst = ByteBuffer.allocate(16);
        src.get(dst.array(), 0, 16);
        String sIMEI = new String(dst.array()).trim();
        try {
            lIMEI = Long.parseLong(sIMEI);
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * seadistab ID, lugedes stringi
     */
    public void setIMEI(String sIMEI) {
        // Throws NumberFormatException for non-numeric text, unlike the ByteBuffer variant, which
        // returns false.
        lIMEI = Long.parseLong(sIMEI.trim());
    }
    
    public void setIMEI(long lIMEI) {
        this.lIMEI = lIMEI;
    }

    public long getIMEI() {
        return lIMEI;
    }

    public void setUID(int iUID) {
        this.iUID = iUID;
    }
    
    public int getUID() {
        return iUID;
    }
    
    /**
     * Returns 0 when no projected point has been set.
     */
    public double getXmapCoord() {
        return PXY != null ? PXY.getX() : 0;
    }

    public double getYmapCoord() {
        return PXY != null ? PXY.getY() : 0;
    }

    public void setAbsAlt(int absAlt) {
        this.absAlt = absAlt;
    }

    public int getAbsAlt() {
        return absAlt;
    }

    public Point2D getCoord() {
        return PXY;
    }

    public Point2D getCoordLL() {
        return PLL;
    }

    public void setCoord(final Point2D P) {
        PXY = P;
    }

    public void setCoordLL(final Point2D P) {
        PLL = P;
        // Recomputes the projected point from the lat/long into COORD_SRID, replacing whatever
        // setCoord stored earlier.
        PXY = (Point2D.Double) Projection.getCoord(PLL, Projection.CS_LL, CarsServlet.COORD_SRID);
    }

    /**
     * Marks the packet undefined when the time is unset, no projected point exists, or Y is zero
     * or negative; it never clears the flag. Returns true only for a packet that is still valid,
     * so a packet with Y = 0 returns false and is saved as qual 'V'.
     */
    public boolean testPacket() {
        if(!undefState &&
                    (
                    lTime == 0 ||
                     PXY == null ||
                     PXY.getY() <= 0
			)
        )  setUndefState(true);
        return !isUndefState();
    }

    public boolean isUndefState() {
       return undefState;
    }

    public void setUndefState(final boolean state) {
        undefState = state;
    }

    public void setUndefState(final char qual) {
	    // Any letter other than 'A' marks the packet undefined; 'A' keeps the current flag, so a
	    // packet that is already undefined stays undefined.
	    if(qual != 'A') setUndefState(true);
    }
    
    public void setUndefState(final String qual) {
	    // Only text starting with 'A' keeps the flag; "V" gives indexOf -1 and "VA" gives 1, and
	    // both set the packet undefined.
	    if(qual.indexOf('A') != 0) setUndefState(true);
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
    
    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeedAngle(double speedAngle) {
        this.speedAngle = speedAngle;
    }

    public double getSpeedAngle() {
        return speedAngle;
    }

    public void setDigInput(short digInput) {
        this.digInput = digInput;
    }

    public short getDigInput() {
        return digInput;
    }

    public void setAnalInput(int iAnal, byte value) {
        // Treats the byte as unsigned: -16 (0xF0) becomes 240, so the stored values run 0..255.
        short i = value;
        if(i<0) i+=0x100;
        setAnalInput(iAnal, i);
    }

    public void setAnalInput(int iAnal, short value) {
        if(analInputs == null || iAnal<0 || iAnal>= 5) return;
        analInputs[iAnal] = value;
    }

    public short getAnalInput(int iAnal) {
        if(analInputs == null || iAnal<0 || iAnal>= 5) return 0;
        return analInputs[iAnal];
    }

    public double getPower() {
	return dPower;
    }

    public void setPower(double dPower) {
	this.dPower = dPower;
    }

    /**
     * Adds the ", " separator only when the buffer already holds text, so the first name has no
     * leading comma.
     */
    public static void appendState(StringBuffer State, String sValue) {
        if(State.length()>0) State.append(", ");
        State.append(sValue);
    }

    /**
     * Because this is static, a subclass version hides it rather than overriding it, and the class
     * named at the call decides which one runs.
     */
    public static String getStateString(int iState) {
        return null;
    }

    public boolean mustSave() {
        return false;
    }

    public int getDistance() {
        return iDistance;
    }

    public void setDistance(int distance) {
        this.iDistance = distance;
    }

    public int getCarID() {
        return iCarID;
    }

    public void setCarID(int carID) {
        this.iCarID = carID;
    }

    /**
     * Writes all five analogue slots, zeros included; the course is rounded to a whole number.
     */
    public void setXML(final DOMData Doc, Node Root) {
        Doc.addChildNode(Root, "state", state);
        Doc.addChildNode(Root, "dig_input", getDigInput());
        Doc.addChildNode(Root, "distance", iDistance);
        Doc.addChildNode(Root, "speed", getSpeed());
        Doc.addChildNode(Root, "course", Math.round(getSpeedAngle()));
        if(analInputs != null) {
            for(int i = 0; i<analInputs.length; i++)
                Doc.addChildNode(Root, "input"+i, analInputs[i]);
        }
    }
} // class Packet
