/*
 * Tracks a car's latest recorded drive reading, its date and the length summed since then, and
 * turns them into an estimated current reading. The values come from the first constructor, or
 * from the second, which queries the car_drive table through the sight's history filter.
 * setLastDrive replaces them when a higher reading arrives, and add writes them into an XML
 * document.
 */
package ee.or.cyronor;

import ee.or.db.DbAccess;
import ee.or.is.DOMData;
import ee.or.is.GlobalDate;

import org.w3c.dom.Node;

public class CarDrive {
   private  int        iLastDrive = 0; 
   private  int        iSumDrive = 0;
   private  java.sql.Date  aLastDriveDate = null;

   public CarDrive (
          java.sql.Date   aSDate,
          int             iSDrive 
   ) {
      aLastDriveDate = aSDate;
      iLastDrive = iSDrive;
   }

   /**
    * Runs two queries. The first takes the highest id, drive and stime over rows with a positive
    * drive, each maximum taken on its own column. Only when that id is above zero does the second
    * run, summing length over rows with id at or above it. Any exception leaves the fields as set
    * so far, and the connection is closed afterwards.
    */
   public CarDrive( CarsSight aSight) {
      iSumDrive = 0; 
      StringBuffer Query = new StringBuffer("select max( id) as last_id, max( drive) as last_drive, max( stime) as last_drive_date from car_drive where ");
      Query.append( aSight.getHistoryWhereBefore( null));
      Query.append( " and drive>0");
      DbAccess DbPath = null;
      try {
         DbPath = new DbAccess( aSight.getDatabase());
         DbPath.setTable("car_drive", "id");
         if (DbPath.select( Query.toString())) {
            int iLastDriveID = DbPath.getInt( "last_id");   
            if ( iLastDriveID > 0) {
               iLastDrive = DbPath.getInt( "last_drive");   
               aLastDriveDate = DbPath.getDate( "last_drive_date");   
               Query = new StringBuffer("select sum( length) as sum_drive from car_drive where ");
               Query.append( aSight.getHistoryWhereBefore( null));
               Query.append( " and id>=");
               Query.append( iLastDriveID);
               if (DbPath.select( Query.toString()))
                  iSumDrive = DbPath.getInt( "sum_drive");   
            }
         }
      } catch (Exception e) {}
      if (DbPath != null)
         DbPath.close();
   }

   public boolean setLastDrive(
          java.sql.Date   aSDate,
          int             iSDrive 
   ) {
      // A lower or equal reading changes nothing and still returns true. A higher one needs a
      // date, else false is returned, and it restarts the sum at zero.
      if (iSDrive > iLastDrive) {
         if (aSDate == null)
            return false;
         aLastDriveDate = aSDate;
         iLastDrive = iSDrive;
         iSumDrive = 0;
      }     
      return true;
   }     

   public int getLastDrive() {
      return iLastDrive;
   }     

   public int getSumDrive() {
      return iSumDrive;
   }     

   public java.sql.Date getLastDriveDate() {
      return aLastDriveDate;
   }     

   public String getLastDriveDateString() {
      return GlobalDate.getDateString( aLastDriveDate);
   }     

   public int getStartDrive() {
      // Adds a thousandth of the summed length, rounded: last drive 12000 with sum 2500 gives
      // 12000 + 3 = 12003.
      return iLastDrive + (int)Math.round( iSumDrive * 0.001);
   }     

   public void add( DOMData aDoc, Node aRoot) {
      // Nothing is written while no positive reading is known.
      if ( iLastDrive > 0) {
         aDoc.addChildNode( aRoot, "last_drive", iLastDrive);   
         aDoc.addChildNode( aRoot, "last_drive_date", getLastDriveDateString());   
         aDoc.addChildNode( aRoot, "drive", getStartDrive());   
      }
   }     

   public void add( DOMData aDoc) {
      add( aDoc, aDoc.getRootNode());
   }     

}
