/*
 * Decodes one split text report into a packet. is recognises the message by field count and type
 * code. set decodes state, IMEI, validity, time, position, speed and analogue inputs. calcPower
 * turns analogue input 0 into a supply value. The TCPSSocket passed to set parses time, logs, and
 * remembers the first IMEI seen, while DbAccess does the map projection. The DbAccess constructor
 * instead rebuilds a saved packet and recomputes power from ai0.
 */
package ee.or.cyronor;

import ee.or.db.DbAccess;
import ee.or.selnevio.Projection;
import ee.or.is.GlobalDate;
import ee.or.is.MException;

import java.awt.geom.Point2D;
import java.util.Date;

public class PacketRoverV8 extends Packet {
    private double dPower = 0.;

    public PacketRoverV8() {
    }

    public PacketRoverV8(final DbAccess DbPath) throws MException {
	super(DbPath);
	setState(DbPath.getInt("state"));
	setAnalInput(0, (short) DbPath.getInt("ai0"));
	setAnalInput(1, (short) DbPath.getInt("ai1"));
	dPower = calcPower();
    }

    /**
     * True only for at least 15 fields whose second field is one of two type codes. set reads
     * fields up to index 12, and the two inputs only when there are 17 or more fields.
     */
    public static boolean is(final String[] SM) {
	if(SM != null && SM.length > 14 &&
		(SM[1].equals("05*827") ||
		  SM[1].equals("05*850"))
		)
	    return true;
	return false;
    }

    /**
     * Returns 0 for unparseable or null text, so a bad coordinate or speed field becomes zero
     * instead of failing the message.
     */
    private synchronized double parseDouble(final String sD) {
	try {
	    return Double.parseDouble(sD);
	} catch(Exception e) {
	    return 0.;
	}
    }

    public static void setTimeFormat(final TCPSSocket TCP) {
	TCP.setInTime();
    }

    public static String getIMEI(final String[] SM) {
	return SM[0];
    }

    /**
     * Everything runs inside one try, so a malformed field is logged, fields decoded before it
     * stay set, and later fields keep their previous values.
     */
    public void set(final TCPSSocket TCP, String[] SM, final String sMsg, final DbAccess DbCall) {
	try {
	    String sNewIMEI = SM[0];
	    final String sOldIMEI   = TCP.getUID();
	    final String sState = SM[2];
	    // three state digits, base 32
	    int iState = (int)sState.charAt(2)-'0';
	    iState += 32*((int)sState.charAt(1)-'0');
	    iState += 32*32*((int)sState.charAt(0)-'0');
	    setState(iState);
	    setIMEI(sNewIMEI);
	    // The first IMEI seen binds the connection; a different later IMEI is logged but is still
	    // stored in this packet.
	    if(sOldIMEI == null) {
		TCP.setUID(sNewIMEI);
	    } else if(!sOldIMEI.equals(sNewIMEI))
		TCP.log("Message '"+sNewIMEI+"' != '"+sOldIMEI+"'");
	    // A = Active, V = Void
	    setUndefState(SM[4]);
	    long lTime = TCP.getTime(SM[12]+" GMT");
	    // A time of 0 is replaced by the current time. A time an hour or more in the future is
	    // logged and replaced too, while past times are kept.
	    if(lTime==0) {
		lTime = new Date().getTime(); // current time
	    } else {
		final long lCurTime = new Date().getTime();
		if(lTime-lCurTime >= 60*60*1000) {
		    TCP.log("GPS time error: "+GlobalDate.getDateTimeString(lTime)+" ? "+lCurTime);
		    lTime = new Date().getTime(); // current time
		}
	    }
	    setTime(lTime);

	if(!isUndefState()) {
	    // ddmm.mmmm -> decimal degrees
	    double dx = parseDouble(SM[7]);
	    // The cast binds before the division, so 5925.5 gives ix = 59 and 25.5 minutes, which
	    // makes 59 + 25.5/60 = 59.425 degrees. Field 7 becomes x and field 5 becomes y.
	    int ix = (int)dx/100;
	    dx -= ix*100;
	    dx = ix+dx/60.;

	    double dy = parseDouble(SM[5]);
	    int iy = (int)dy/100;
	    dy -= iy*100;
	    dy = iy+dy/60.;
	    try {
		final Point2D.Double PLL = new Point2D.Double(dx, dy);
		setCoordLL(PLL);
		// When COORD_SRID equals CS_FIN, the target is 92393; otherwise it is COORD_SRID when
		// positive, else CS_L_EST.
		int iSRID = Projection.CS_L_EST;
		if(CarsServlet.COORD_SRID == Projection.CS_FIN) iSRID = 92393;
		else if(CarsServlet.COORD_SRID >0) iSRID = CarsServlet.COORD_SRID;
		final Point2D PXY = DbCall.callGeometry(PLL, Projection.CS_LL, iSRID);
		setCoord(PXY);
	    } catch(Exception E) {
		TCP.log("Message '"+sMsg+"' content error:"+E.getMessage());
	    }
	    // Converts knots to metres per second; for example, 10 gives 10·1852/3600 ≈ 5.14.
	    setSpeed(parseDouble(SM[9])*1852./3600.); // [m/s]
	    setSpeedAngle(parseDouble(SM[10])); // [deg]
	}
	
	if(SM.length>16) {
	    // Fields 14 and 16 are hexadecimal, so "F0" stores 240; power is recomputed only when
	    // these fields are present.
	    setAnalInput(0, (short)Integer.parseInt(SM[14],16)); // voltage
	    setAnalInput(1, (short)Integer.parseInt(SM[16],16));
	    dPower = calcPower();
	}
	} catch(Exception E) {
	    TCP.log("Message '"+sMsg+"' content error:"+E.getMessage());
	}
    }

    /**
     * Maps input 0 readings to power piece by piece. For example, 230 gives 16 + 3·0.5 = 17.5, 250
     * gives 29 + 1 = 30, and anything below 170 gives 5.
     */
    public double calcPower() {
	int i = getAnalInput(0);
	if(i>=249) return 29.+(i-249);
	if(i==248) return 28.5;
	if(i>=245) return 26.+(i-245);
	if(i==244) return 25.5;
	if(i>=242) return 24.+(i-242);
	if(i==241) return 23.5;
	if(i>=239) return 22.+(i-239);
	if(i>=227) return 16.+(i-227)*0.5;
	if(i>=214) return 11.+(i-212)/3.;
	if(i>=212) return 11.3;
	if(i>=207) return 10.+(i-205)/6.;
	if(i>=206) return 10.;
	if(i>=203) return 9.7;
	if(i>=190) return 7.+(i-188)/6.;
	if(i>=175) return 5.+(i-169)/9.;
	if(i>=170) return 5.3;
	return 5.;
    }

    /**
     * Adds one text per set bit from 0x1 to 0x4000; higher bits are ignored, and 0 gives an empty
     * string.
     */
    public static String getStateString(final int iState) {
        StringBuffer State = new StringBuffer();
        if((iState&1) != 0) appendState(State, "door release");
        if((iState&2) != 0) appendState(State, "GEO FENCE LED");
        if((iState&4) != 0) appendState(State, "GEO input activated");
        if((iState&8) != 0) appendState(State, "aux 1 activated");
        if((iState&0x10) != 0) appendState(State, "speed above speed limit");
        if((iState&0x20) != 0) appendState(State, "panic activated");
	if((iState&0x40) != 0) appendState(State, "alarm out active");
	if((iState&0x80) != 0) appendState(State, "GEO FENCE enabled");
	if((iState&0x100) != 0) appendState(State, "input power not normal >12v<");
	if((iState&0x200) != 0) appendState(State, "Vehicle left geofence area");
	if((iState&0x400) != 0) appendState(State, "external alarm actived");
	if((iState&0x800) != 0) appendState(State, "external power failure");
	if((iState&0x1000) != 0) appendState(State, "GPS not installed or failure");
	if((iState&0x2000) != 0) appendState(State, "aux2 activated");
	if((iState&0x4000) != 0) appendState(State, "aux3 activated");

        return State.toString();
    }

    public double getPower() {
	return dPower;
    }

    public void setPower(double power) {
	this.dPower = power;
    }
}
