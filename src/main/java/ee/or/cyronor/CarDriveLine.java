/*
 * Represents one driven route segment of a car as a line geometry, with a stored length and a path
 * distance, on top of the point-based drive record it extends. It is built empty, built from a
 * routed GraphPath by joining each edge's full coordinate path, or filled by load from a database
 * row, and setCoord can grow the line point by point. draw picks colour and stroke from the map
 * state and rid before delegating. getTime falls back to a length-based estimate, and save_more
 * recomputes the length from the geometry before writing it.
 */
package ee.or.cyronor;

import ee.or.db.DbAccess;
import ee.or.sollavan.Geom;
import ee.or.sollavan.GeomLine;
import ee.or.sollavan.GeomLineLL;
import ee.or.sollavan.GeomPoint;
import ee.or.sollavan.GeomPointLL;
import ee.or.selnevio.MapGraphic;
import ee.or.is.DOMData;
import ee.or.is.GlobalDate;
import ee.or.is.GlobalFunc;
import ee.or.is.MException;
import ee.or.dorlaria.GraphPath;
import ee.or.dorlaria.GraphPathPart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Point2D;

import org.w3c.dom.Node;

public class CarDriveLine extends CarDrivePoint {
   private int iLength = 0;
   private int iDistance = 0;

   /**
    * New lines start with rid 1, which draw treats as the solid-stroke case.
    */
   public CarDriveLine( Car aCar) {
      super( aCar);
      setRid( 1);
   }
  
   public CarDriveLine( Car aCar, GraphPath aPath) {
      super( aCar);
      setRid( 1);
      GeomLine aLine = new GeomLine( CarsServlet.COORD_SRID);
      // Coordinates of all parts are appended in path order into one line, and both length and
      // distance then take the path's own length.
      for (int i = 0; i < aPath.size(); i++) {
         GraphPathPart aPart = aPath.getPart( i);
         aLine.addCoords( aPart.getEdge().getFullPath());
      } 
      setGeom( aLine);
      iLength = iDistance = aPath.getLength();
   }

   // Load DbPath values to bean
   public boolean load( DbAccess DbPath, CarsSight aSight) throws MException {
      // rid and length are read only when the inherited load succeeds; otherwise false is returned
      // with them untouched.
      if (super.load(( DbPath), aSight)) {
         setRid( DbPath.getInt( "rid"));
         iLength = DbPath.getInt( "length");
         return true;
      } 
      return false;
 }

   public void draw( MapGraphic MapGr) {
      int iUserGroupID = MapGr.getState(); 
      // In state 1 a non-negative rid draws solid green and a negative one draws red dashed, ten
      // on and ten off, both three wide. In other states a non-negative rid is green when
      // getState() is 0 and blue otherwise.
      if (iUserGroupID == 1) {
         if (getRid() >= 0) { // Arvuti järgi
           MapGr.gr.setColor( Color.green);
            MapGr.gr.setStroke(new BasicStroke( 3));
         } else {
           MapGr.gr.setColor( Color.red);
           Stroke S = new BasicStroke( 3, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 2f, new float [] {10f, 10f}, 0);
           MapGr.gr.setStroke( S);
         }
      } else {
         if (getRid() >= 0) { // Arvuti järgi
           MapGr.gr.setColor( getState() == 0 ? Color.green : Color.blue);
            MapGr.gr.setStroke( new BasicStroke( 3));
         } else {
           MapGr.gr.setColor( Color.red);
           Stroke S = new BasicStroke( 3, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 2f, new float [] {10f, 10f}, 0);
           MapGr.gr.setStroke( S);
         }
        
      }                
      super.draw( MapGr);
   }

   public String getTooltip(boolean bFull) {
      StringBuffer aTooltip = new StringBuffer();
       if (bFull && getCar() != null) {
         aTooltip.append(getCarName());
         aTooltip.append(" ");
      }
      aTooltip.append(GlobalDate.getDateTimeString( getStartDate()));
      aTooltip.append(" ");
      aTooltip.append(getCarStateName());
      aTooltip.append(" ");
      aTooltip.append(GlobalFunc.getTimeHM2( getTime()));
      aTooltip.append(" ");
      aTooltip.append(GlobalFunc.getLengthKM2( iLength));
      if (getAddress() != null) {
         aTooltip.append( " ");
         aTooltip.append( getAddress());
      }
      return aTooltip.toString();
   }

   public void getTooltipXML(DOMData aDoc, CarsSight aSight, boolean bFull) {
      Node aCHN = aDoc.createChildNode(aDoc.getRootNode(), "car_history");
      if (bFull && getCar() != null) getCar().setXML( aDoc, aDoc.createChildNode( aCHN, "car"));
      setXML( aDoc, aCHN, false);
   }

   public int getLength() { return iLength;}

   public int getTime() {
      // A positive inherited time wins. Otherwise time is estimated from length in bands as
      // length/speed*3.6, with speeds 40, 50, 70 and 90 for the bands up to 1000, 5000, 10000 and
      // beyond. The fixed terms cover full earlier bands: 18*5 = 90 for the first 1000 and 16*18 =
      // 288 for the next 4000. Length 7000 gives 90 + 288 + round(2000/70*3.6) = 90 + 288 + 103 =
      // 481.
      int iTime = super.getTime();
      if ( iTime > 0) return iTime; 
      int iRet = 0;
      if (iLength < 1000) iRet = (int)Math.round(iLength/40d*3.6);
      else {
         iRet = (int)Math.round(18d*5d);
         if (iLength < 5000) iRet = iRet + (int)Math.round( (iLength-1000)/50d*3.6);
         else {
            iRet = iRet + (int)Math.round(16d*18d);
            if (iLength < 10000) iRet = iRet + (int)Math.round( (iLength-5000)/70d*3.6);
            else {
               iRet = iRet + (int)Math.round(5000/70d*3.6);
               iRet = iRet + (int)Math.round( (iLength-10000)/90d*3.6);
            }
         }   
      }
      return iRet;
   }

   /**
    * The start, end, coordinate count and coordinate getters yield null or 0 unless the geometry
    * is a line.
    */
   public Point2D getStartCoord() { return (getGeom() != null && getGeom().isLine() ? ((GeomLine)getGeom()).getStartCoord() : null);} 

   public Point2D getEndCoord() { return (getGeom() != null && getGeom().isLine() ? ((GeomLine)getGeom()).getEndCoord() : null);}    

   public void setLength()  {iLength = (getGeom() != null && getGeom().isLine() ? (int)Math.round(((GeomLine)getGeom()).getLength()) : 0);}

   public void save_more( DbAccess DbOut) throws MException {
      // Length is recomputed from the geometry so the stored value matches it, and a missing or
      // non-line geometry writes 0. distance is written only when it is positive and the table has
      // that column.
      setLength();
      DbOut.setInt( "length", iLength);
      if (iDistance > 0 && DbOut.hasColumn( "distance")) 
         DbOut.setInt( "distance", iDistance);
   }

   public int getDistance() { return iDistance;}

   public void setDistance( int distance) { iDistance = distance;}

   public void setCoord( Point2D aP) { // Add coord to line
      GeomLine aGeomLine = (GeomLine)getGeom();
      // The first coordinate creates the line, and later ones are appended to it.
      if (aGeomLine == null) {
         aGeomLine = new GeomLine();
         aGeomLine.addCoord( aP);
         setGeom( aGeomLine);
      } else aGeomLine.addCoord( aP);
      setUpdate();
   }

   public void setGeom( Geom aGeom) {
      if ( aGeom != null) {
         // Lines and points are rewrapped in their LL forms; anything else, or null, goes to the
         // no-argument setGeom.
         if (aGeom.isLine()) setGeom( new GeomLineLL( aGeom));
         else if (aGeom.isPoint()) setGeom( new GeomPointLL( aGeom)); 
         else setGeom();
      } else setGeom();
   }     

   public int getCoordsSize() { return (getGeom() != null && getGeom().isLine() ? ((GeomLine)getGeom()).getCoordsSize() : 0);}

   public Point2D[] getCoordsArray() { return (getGeom() != null && getGeom().isLine() ? ((GeomLine)getGeom()).getCoordsArray() : null);}

   public Point2D getCoord(int i) { return ( getGeom() != null && getGeom().isLine() ? ((GeomLine)getGeom()).getCoord(i) : null);}

   public void setXML( DOMData Doc, Node Row, boolean bCur) {
      super.setXML( Doc, Row, bCur);
      // length goes out formatted by getLengthKM, while length_m carries the raw stored value.
      Doc.addChildNode( Row, "length", GlobalFunc.getLengthKM( iLength));   
      Doc.addChildNode( Row, "length_m", iLength);   
      Doc.addChildNode( Row, "distance", GlobalFunc.getLengthKM( iDistance));   
   }

   public double distance(GeomPoint aGP) { return (getGeom().distance( aGP));} 

   public boolean isLine() { return true;}
}
