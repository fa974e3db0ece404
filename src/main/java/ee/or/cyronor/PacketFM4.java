/*
 * Extends Packet with priority, altitude and satellite count, all set by callers. It keeps its own
 * power field, so getPower and setPower here never touch the power value held by Packet.
 */
package ee.or.cyronor;

public class PacketFM4 extends Packet {
    private int iPriority = 0;
    private int iAltitude = 0;
    private int iSatellites = 0;
    private double dPower = 0;

    public int getAltitude() {
	return iAltitude;
    }

    public void setAltitude(int altitude) {
        this.iAltitude = altitude;
    }
    
    public int getPriority() {
	return iPriority;
    }

    public void setPriority(int priority) {
        this.iPriority = priority;
    }
    
    public int getSatellites() {
	return iSatellites;
    }

    public void setSatellites(int satellites) {
        this.iSatellites = satellites;
    }

    public void setPower(double dPower) {
  	this.dPower = dPower;
    }

    public double getPower() {
  	return dPower;
    }
}
