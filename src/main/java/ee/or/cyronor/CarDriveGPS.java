/*
 * Holds one GPS fix of a car: its point, the time and speed read from a database row, and an
 * optional car used to label it. Callers set the car and call load on a positioned row. They may
 * then move the point to another projection before asking for distances or building tooltip text
 * or XML.
 */
package ee.or.cyronor;

import ee.or.db.DbAccess;
import ee.or.sollavan.GeomPoint;
import ee.or.sollavan.GeomPointLL;
import ee.or.selnevio.Projection;
import ee.or.is.DOMData;
import ee.or.is.GlobalDate;
import ee.or.is.MException;

import java.awt.geom.Point2D;
import java.sql.Date;

import org.w3c.dom.Node;

public class CarDriveGPS {
   private Car            aCar = null;
   public void setCar(Car v) {aCar = v;}

   private Date            aDate = null;
   private GeomPointLL     aPoint = null;
   private int            iSpeed = 0;

   public CarDriveGPS (GeomPointLL p) {
      aPoint = p;
   }

   public boolean load( DbAccess DbPath) throws MException {
      aDate = DbPath.getDateTime( "rtime");  
      // Divides the sr column by 1000, multiplies by 3600 and rounds, so 10 becomes 36.
      iSpeed = (int)Math.round( DbPath.getDouble( "sr")/1000*3600);
      return true;
   }

   public String getTooltip(boolean bFull) {
      StringBuffer Tooltip = new StringBuffer();
      // The car name prefix is added only for a full tooltip with a car set.
      if (bFull && aCar != null) {
         Tooltip.append(aCar.getName());
         Tooltip.append(" ");
      }
      Tooltip.append(GlobalDate.getDateTimeStringS(aDate));
      return Tooltip.toString();
   }

   public void to(int iProjection) {
      if (aPoint != null ) aPoint.toProjection( iProjection);
   }

   public Point2D getPoint() { return ( aPoint != null ? aPoint.getCoord() : null);} 

   /**
    * Returns -1 when there is no point, so a negative result means no distance was measured.
    */
   public double distance(Point2D aPr) { return ( aPoint != null ? aPoint.distance( aPr) : -1d);} 

   public double distance(GeomPoint aPr) { return ( aPoint != null ? aPoint.distance( aPr) : -1d);} 

   public void toProjection( int iProjection) { // Place in needed projection
      if ( aPoint != null) {
         if (iProjection == Projection.CS_GM) {
            aPoint.getSRID();
            int i = Projection.CS_FIN;
         }
         // Converts only when the geometry reports itself as a point, while to skips that check.
         if (aPoint.isPoint()) aPoint.toProjection( iProjection);
      }
   }  

   public void getTooltipXML(DOMData aDoc, CarsSight aSight, boolean bFull) {
      // Each call appends a new car_gps_history node under the document root.
      Node aCHN = aDoc.createChildNode(aDoc.getRootNode(), "car_gps_history");
      if (bFull && aCar != null) aCar.setXML(aDoc, aDoc.createChildNode(aCHN, "car"));
      aDoc.addChildNode( aCHN, "date_time", GlobalDate.getDateTimeString( aDate));   
      aDoc.addChildNode( aCHN, "speed", iSpeed);   
   }     
}
