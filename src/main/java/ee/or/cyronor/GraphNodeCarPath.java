/*
 * Holds one point of a car path: a stop built from trip rows or a GPS fix built from a packet row.
 * It keeps the state, rid, accumulated time, start date and address, plus an optional lat-long
 * coordinate that GraphCarPath.draw prefers for placing stop circles.
 */
package ee.or.cyronor;

import ee.or.db.DbAccess;
import ee.or.selnevio.MapGraphic;
import ee.or.is.GlobalDate;
import ee.or.is.GlobalFunc;
import ee.or.is.MException;
import ee.or.dorlaria.GraphNode;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.sql.Date;

public class GraphNodeCarPath extends GraphNode {

	Car Car = null;
	int iState = 0;
	int iRid = 0;
	int iTime = 0;
	Date Date = null;
	private String sAddress = null; 
	private Point2D.Double Pll = null;

	public GraphNodeCarPath(Car Car)  { this.Car = Car; }
	public GraphNodeCarPath(Car Car, int iID)  { super(iID); this.Car = Car; }

	/**
	 * Can be called more than once for the same node. ltime is added each time and the first stime
	 * is kept, while rid, state and address take the latest row.
	 */
	public boolean load(DbAccess DbPath, CarsSight aSight) throws MException
	{
		iRid =  DbPath.getInt("rid" );
		iState =  DbPath.getInt("state" );
		if( Date == null ) Date = DbPath.getDateTime("stime" );
		iTime +=  DbPath.getInt("ltime" );
		sAddress =   DbPath.getString( "address" );
	    return true;
	 }
	
	/**
	 * A packet with an undefined state gets state -1, which draw shows in red.
	 */
	public void loadGPSData(DbAccess DbPath) throws MException
	{
		Packet P = new Packet( DbPath );
		setCoord( P.getXmapCoord(), P.getYmapCoord() );
	    iState = P.isUndefState() ? -1 : (int)P.getDigInput();
	    Date = P.getDate();
	 }

	public int getState(){ return iState; }
	public void setState( int iState ){ this.iState = iState; }

	public int getRid(){ return iRid; }
	public void setRid( int iRid ){ this.iRid = iRid; }
	
	/**
	 * Draws only stop nodes. The node is green when its state is not negative and either the user
	 * group is 1 or the state is 0; otherwise it is red.
	 */
	public void draw(MapGraphic MapGr)
	{
		if( iRid == 0) {
		   int iUserGroupID = MapGr.getState();
		   MapGr.gr.setColor(iState >= 0 && (iUserGroupID==1 || iState == 0) ? Color.green : Color.red );
		   super.draw(MapGr);
		}
	}

	/**
	 * Same layout as the edge tooltip, without length and with a single address; it needs a car.
	 */
	public String getTooltip(boolean bFull) {
		StringBuffer Tooltip= new StringBuffer();
		if( bFull && Car != null) {
			Tooltip.append( Car.getName() );
			Tooltip.append(" ");
		}

		Tooltip.append( GlobalDate.getDateTimeString(Date) );
		Tooltip.append(" ");
		
		Tooltip.append( Car.getCarStateName( Car.getCarState(this) ) );
		Tooltip.append(" ");
		
		Tooltip.append( GlobalFunc.getTimeHM2(iTime) );

		if( hasAddress() ) {
			Tooltip.append(" ");
			Tooltip.append( getAddress() );
		}
		return Tooltip.toString();
	}
	
	public boolean hasAddress() {
		if( sAddress != null ) return true;
		return false;
	}
	
	public String getAddress() { return sAddress; }
	public void setAddress(String address) { sAddress = address; }
	
	public Point2D.Double getCoordLL() { return Pll; }
	public void setCoordLL(Point2D.Double  pll) { Pll = pll; }

}
