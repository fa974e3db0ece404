/*
 * Stores one movement segment of a car between two path nodes. Its columns are read from a trip
 * row and used to draw, describe and tabulate the segment. Colour and dash depend on the sign of
 * rid, the state and the user group that GraphCarPath.drawGPSData puts into the map state.
 */
package ee.or.cyronor;

import ee.or.db.DbAccess;
import ee.or.sollavan.Geom;
import ee.or.selnevio.MapGraphic;
import ee.or.is.DOMData;
import ee.or.is.GlobalDate;
import ee.or.is.GlobalFunc;
import ee.or.is.MException;
import ee.or.dorlaria.GraphEdge;
import ee.or.dorlaria.GraphNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.sql.Date;

import org.w3c.dom.Node;

public class GraphEdgeCarPath extends GraphEdge {

	/**
	 * iState, iRid, iLength and iTime are read by GraphCarPath and Car without accessors, so the
	 * fields stay package-visible.
	 */
	int iState = 0;
	int iRid = 0;
	int iLength = 0;
	int iTime = 0;
	Date Date = null;
	Car Car = null;
	
	public GraphEdgeCarPath(Car Car, GraphNode Source, GraphNode End, Point2D[] Path ) {	
		super(Source,End,Path);
		this.Car = Car;
	}
	public GraphEdgeCarPath(Car Car, GraphNode Source, GraphNode End, Geom aGeom ) {	
		super(Source,End,aGeom);
		this.Car = Car;
	}
	
	/**
	 * Copies the row's id, rid, state, start time, length and duration; it always returns true.
	 */
	public boolean load(DbAccess DbPath) throws MException
	{
	    setID( DbPath.getInt("id" ) );
	    iRid = DbPath.getInt("rid" );
	    iState = DbPath.getInt("state" );
	    Date = DbPath.getDateTime("stime" );
	    iLength = DbPath.getInt("length" );
	    iTime = DbPath.getInt("ltime" );
	    return true;
	 }

	public void setState( int iState ) { this.iState = iState; }
	public int getState( ) { return iState; }

	public void setRid( int iRid ) { this.iRid = iRid; }
	public int getRid( ) { return iRid; }
	
	/**
	 * Group 1 shows any rid of 0 or more in green; other groups show green for state 0 and blue
	 * otherwise. A negative rid is always drawn as a red dashed line with 10-unit dashes and gaps.
	 */
	public void draw(MapGraphic MapGr)
	{
		   int iUserGroupID = MapGr.getState();
		   if( iUserGroupID == 1)
		   {
			   if( iRid >= 0) {
				   MapGr.gr.setColor(Color.green);
				   MapGr.gr.setStroke( new BasicStroke(3.f) );
			   } else {
				   MapGr.gr.setColor(Color.red);
				   Stroke S = new BasicStroke(3.f,BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 2.f, new float[] { 10.f, 10.f}, 0.f);
			       MapGr.gr.setStroke( S );
			   }
		   }
		   else
		   {
			   if( iRid >= 0) {
				   MapGr.gr.setColor(iState == 0 ? Color.green : Color.blue);
				   MapGr.gr.setStroke( new BasicStroke(3.f) );
			   } else {
				   MapGr.gr.setColor(Color.red);
				   Stroke S = new BasicStroke(3.f,BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 2.f, new float[] { 10.f, 10.f}, 0.f);
			       MapGr.gr.setStroke( S );
			   }			   
		   }
		   super.draw(MapGr, true, true);
	}

	/**
	 * Joins the optional car name, start time, car state name, duration and length, then the
	 * source and end addresses when present, separated by " - ". It calls Car directly, so it
	 * needs a car.
	 */
	public String getTooltip(boolean bFull) {
		StringBuffer aTooltip = new StringBuffer();
		
		if( bFull && Car != null) {
			aTooltip.append( Car.getName() );
			aTooltip.append(" ");
		}
		
		aTooltip.append( GlobalDate.getDateTimeString(Date) );
		aTooltip.append(" ");

		aTooltip.append( Car.getCarStateName( Car.getCarState(this) )  );
		aTooltip.append(" ");

		aTooltip.append( GlobalFunc.getTimeHM2(iTime) );
		aTooltip.append(" ");

		aTooltip.append( GlobalFunc.getLengthKM2(iLength) );
		
		if( ((GraphNodeCarPath)getSource()).hasAddress() ) {
			aTooltip.append(" ");
			aTooltip.append( ((GraphNodeCarPath)getSource()).getAddress() );
		}
		if( ((GraphNodeCarPath)getEnd()).hasAddress() ) {
			aTooltip.append(" - ");
			aTooltip.append( ((GraphNodeCarPath)getEnd()).getAddress() );
		}
		return aTooltip.toString();
	}
	public String getCarName()
	{
	   return Car!= null ? Car.getName() : null;
	}
	
	/**
	 * The car-state fields are added only when the edge has a car.
	 */
	public void setXML( DOMData Doc, Node Row ) {
		Doc.addChildNode(Row, "id",  getID() );
		Doc.addChildNode(Row, "rid", iRid );
		Doc.addChildNode(Row, "date", GlobalFunc.DateToString( Date ) );
		Doc.addChildNode(Row, "time", GlobalFunc.getTimeHM( iTime) );
		Doc.addChildNode(Row, "length", GlobalFunc.getLengthKM( iLength) );
		Doc.addChildNode(Row, "state", iState );
		if( Car!= null ) {
			int iCarState = Car.getCarState(this);
			Doc.addChildNode(Row, "car_state", iCarState);
			Doc.addChildNode(Row, "car_state_name", Car.getCarStateName(iCarState) );
		}
	}
	
}
