/*
 * Converts map coordinates between coordinate systems identified by integer codes and builds
 * bounding boxes, URL fragments and distances from them. A shared static Database, when set, does
 * every point transform for the overloads that take no Database argument. Without a Database,
 * transforms use the jhlabs projection library and pass through latitude/longitude (CS_LL) when
 * neither side is CS_LL. Code 0 means CS_L_EST throughout. A point whose x or y is not strictly
 * positive counts as missing; the corner helpers use (0,0) to mark corners that still have to be
 * calculated.
 */
package ee.or.selnevio;

import com.jhlabs.map.proj.ProjectionFactory;

import ee.or.db.Database;
import ee.or.is.GlobalData;
import ee.or.is.GlobalGIS;
import ee.or.is.Log;
import ee.or.is.OptionElement;
import ee.or.is.OptionsList;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

// Coordinatesystems
public class Projection implements OptionElement {
   /**
    * Integer coordinate-system code for this list entry; getValue returns it as text and
    * getIntValue returns it as is.
    */
   int iValue;
   String sName;
   String sPreName;
   /**
    * Built lazily by create() and shared by all static lookups; stays null until the first of them
    * runs.
    */
   static OptionsList Projections=null;

   public static int  CS_L_EST=3301;
   public static int  CS_M=42424;
   public static int  CS_LL=4326;
   public static int  CS_TM=25884;
   public static int  CS_GM=900913; // google mercator
   public static int  CS_FIN=2393; // finnish

   /**
    * When non-null, getCoord and getCoords without a Database argument send every transform to
    * this database instead of the local projection library.
    */
   private static Database aDb = null;
   public static void setDatabase(Database NewDb) {aDb = NewDb;}
   public static boolean isDatabase(){
      if (aDb != null)  return true;
      return false;
   }
   /**
    * Per-instance library projection that only setProj/getProj touch; the static transform methods
    * never read it.
    */
   private com.jhlabs.map.proj.Projection aProj=null;

   // Some projections
   // javaproj 1.0 reads names without ':' (definitions in resource nad/world) and ignores lat_1/lat_2
   public static com.jhlabs.map.proj.Projection aProjLEst = ProjectionFactory.getNamedPROJ4CoordinateSystem(""+CS_L_EST); // estonian
   /**
    * Both projections are created once when the class loads. The static block assumes the factory
    * returns a Lambert conformal conic instance for CS_L_EST; otherwise the cast throws and the
    * class cannot initialize. initialize() runs after the standard latitudes are set so they take
    * effect.
    */
   public static com.jhlabs.map.proj.Projection aProjGoogle = ProjectionFactory.getNamedPROJ4CoordinateSystem(""+CS_GM); // mercator
   static { ((com.jhlabs.map.proj.LambertConformalConicProjection) aProjLEst).setStandardLatitude1(Math.toRadians(59.33333333333334));
      ((com.jhlabs.map.proj.LambertConformalConicProjection) aProjLEst).setStandardLatitude2(Math.toRadians(58)); aProjLEst.initialize(); }

   /**
    * Sphere radius used by getLengthGoogle to turn a Mercator y back into a latitude.
    */
   public final static double earthEquatorialRadiusMeters = 6378137.0; // The equatorial radius of the Earth in meters.
   public Projection(int iValue, String sName, String sPreName) {
      this.iValue=iValue;
      this.sName=sName;
      this.sPreName=sPreName;
   }
   // getters
   public String  getValue() {return Integer.toString(iValue);}
   public int     getIntValue() {return iValue;}
   public void    setValue(int iValue) {this.iValue=iValue;}
   public String  getName() {return sName;}
   public void    setName(String sName) {this.sName = sName;}
   public String  getPreName() {return sPreName;}
   // data
   public static OptionsList getList()
   {
      create();
      return Projections;
   }
   // get Projection by value
   public static Projection getProjection(int iProj)
   {
      // Only CS_M, CS_L_EST and CS_LL are inserted by create(), so lookups for any other code,
      // such as CS_GM or CS_FIN, give whatever the list returns for an absent value.
      create();
      if(Projections==null) return null;
      return (Projection)Projections.getObjectByValue(iProj);
   }
   public static Projection get(int i)
   {
      create();
      if(Projections==null) return null;
      return (Projection)Projections.get(i);
   }
   public static int size()
   {
      create();
      return Projections==null ? 0:Projections.size();
   }
   public static String getPreName(int iProj){
      Projection Proj = getProjection(iProj);
      return Proj!=null ? Proj.getPreName():null;
   }
   /**
    * Synchronized so two threads cannot both build the list; once Projections is non-null every
    * later call returns at once.
    */
   public static synchronized void create()
   {
      if(Projections!=null) return;
      Projections = new OptionsList();
      Projections.setOrder(false);
      Projections.insert(new Projection(CS_M,     "Mercator", "me"));
      Projections.insert(new Projection(CS_L_EST, "L-Est",    "lamb"));
      Projections.insert(new Projection(CS_LL,    "Geogr (p/l)",   "latlon"));
   }
   /**
    * Both coordinates must be strictly positive, so (0,0) and any negative or zero axis count as
    * not set.
    */
   public static boolean isCoordOK(Point2D.Double P) {
      if(P.x>0 && P.y>0) return true;
      return false;
   }
   public static boolean isCoordOK(Point2D P) {
      if(P.getX()>0 && P.getY()>0) return true;
      return false;
   }
   /**
    * Treats 0 (the default code) and 3300 as L-Est as well as CS_L_EST itself.
    */
   public static boolean isLEst(int iProjection){
      if(iProjection == 0 || iProjection == CS_L_EST || iProjection == 3300) return true;
      return false;
   }
   /**
    * Returns 0 for null or empty text. A plain decimal such as "58.5" is read directly as 58.5.
    */
   public static double getCoord(String s){
      double dRet=0;
      if(s!=null && s.length()>0){
         try {
            dRet = Double.valueOf(s).doubleValue();
         } catch (Exception e) {
            // Text that is not a plain number is read as degrees, minutes, seconds and fractional
            // seconds, with ':' and ',' both acting as separators. "58:30:15" becomes 58 + 30/60 +
            // 15/3600 = 58.50417, and "58,5" becomes 58 + 5/60 = 58.0833, not 58.5.
            s = s.replaceAll(":",".");
            s = s.replaceAll(",",".");
            try {
               StringTokenizer P = new StringTokenizer(s, ".");
               dRet =        (Float.parseFloat(P.nextToken()));
               if(P.hasMoreTokens()){
                  dRet = dRet + (Float.parseFloat(P.nextToken())/60.0f);
                  if(P.hasMoreTokens()){
                     dRet = dRet + (Float.parseFloat(P.nextToken())/3600.0f);
                     if(P.hasMoreTokens()){
                        // A fourth part is read as a decimal fraction of a second: "58:30:15:5"
                        // adds 0.5/3600 on top of the previous example.
                        dRet = dRet + (Float.parseFloat("0."+P.nextToken())/3600.0f);
                     }
                  }
               }
            }catch (Exception E) {
               // Parsing stops at the first bad part, and the sum built up to that point is
               // returned; if the degree part itself fails the result stays 0.
               Log.info("Vigane koordinaat=? "+s+" ?");
            }
         }
      }
      return dRet;
   }
   /**
    * Values that are zero or negative give an empty string, matching the isCoordOK convention.
    * CS_LL values are written as deg:min[:sec[.hundredths]], all others as a number with two
    * decimals.
    */
   public static String CoordToString(double fcoord, int iProjection ) {
      if(fcoord>0)
      {
         if(iProjection==CS_LL){ // lat / lon coord
            int deg=(int)fcoord;
            int min=(int)((fcoord-deg)*60);
            int sec=(int)((fcoord-(deg+min/60.))*3600);
            double d = fcoord-deg-min/60.-sec/3600.;
            // d is the fraction of a second left over in degrees, so d*360000 gives hundredths of
            // a second, rounded to the nearest.
            int msec = (int)(d*360000.+.5);
            // Truncation can leave sec one short: if the seconds part is 35.9999, sec becomes 35,
            // the remainder rounds to 100 hundredths, and this step turns it into 36 seconds with
            // 0 hundredths, carrying further into minutes and degrees when they reach 60.
            if(msec >=100) { // carry error
               msec=0;
               sec++;
               if(sec>=60){
                  sec -= 60;
                  min++;
                  if(min>=60){
                     min -= 60;
                     deg++;
                  }
               }
            }
            DecimalFormat F = new DecimalFormat("00");
            // Trailing zero parts are dropped: 58.5 prints as "58:30", not "58:30:00".
            if(msec==0 && sec==0){
               return (F.format(deg))+":"+(F.format(min));
            }else if(msec==0){
               return (F.format(deg))+":"+(F.format(min))+":"+(F.format(sec));
            }else{
               return (F.format(deg))+":"+(F.format(min))+":"+(F.format(sec))+"."+(F.format(msec));
            }
         }
         return GlobalData.DoubleToString(fcoord,2); // meters, ft, whatever
      }
      return ""; // coord <= 0
   }
   public static String CoordToString(Point2D P, int iProjection ) {
      return   CoordToString(P.getX(), iProjection)+
         " "+CoordToString(P.getY(), iProjection);
   }

   /**
    * Ps must hold at least four corners (LT, RT, LD, RD order as used here). Each corner is
    * converted to CS_M and written as "x y". All four valid corners produce lt/rt/ld/rd
    * parameters; otherwise a valid diagonal pair gives min/max parameters; if neither holds the
    * result is empty.
    */
   public static String getCoordURL(GISSight MySight, Point2D Ps[], int iProjection) { // get wanted coordinates for url to delimit
      if(isCoordOK(Ps[0])
      && isCoordOK(Ps[1])
      && isCoordOK(Ps[2])
      && isCoordOK(Ps[3])){
         Point2D P = MySight.getCoord(Ps[0], iProjection, Projection.CS_M);
         String sLT = CoordToString(P.getX(),CS_M)+" "+ CoordToString(P.getY(),CS_M);
         P = MySight.getCoord(Ps[1], iProjection, Projection.CS_M);
         String sRT = CoordToString(P.getX(),CS_M)+" "+ CoordToString(P.getY(),CS_M);
         P = MySight.getCoord(Ps[2], iProjection, Projection.CS_M);
         String sLD = CoordToString(P.getX(),CS_M)+" "+ CoordToString(P.getY(),CS_M);
         P = MySight.getCoord(Ps[3], iProjection, Projection.CS_M);
         String sRD = CoordToString(P.getX(),CS_M)+" "+ CoordToString(P.getY(),CS_M);

         return "lt42424="+sLT+"&rt42424="+sRT+"&ld42424="+sLD+"&rd42424="+sRD;
      }else if(isCoordOK(Ps[0]) && isCoordOK(Ps[3])){ // if only LT and RD then assume rectangular area
         Point2D P0 = MySight.getCoord(Ps[0], iProjection, Projection.CS_M); // left top
         Point2D P3 = MySight.getCoord(Ps[3], iProjection, Projection.CS_M); // right down
         // Min takes x from the left-top corner and y from the right-down corner; max takes x from
         // right-down and y from left-top.
         String sMin = CoordToString(P0.getX(),CS_M)+" "+ CoordToString(P3.getY(),CS_M);
         String sMax = CoordToString(P3.getX(),CS_M)+" "+ CoordToString(P0.getY(),CS_M);

         return "min42424="+sMin+"&max42424="+sMax;
      }else if(isCoordOK(Ps[1]) && isCoordOK(Ps[2])){ // if only RT and LD then assume rectangular area
         Point2D P = MySight.getCoord(Ps[1], iProjection, Projection.CS_M); // right top
         String sMax = CoordToString(P, CS_M);
         P = MySight.getCoord(Ps[2], iProjection, Projection.CS_M); // left down
         String sMin = CoordToString(P, CS_M);

         return "min42424="+sMin+"&max42424="+sMax;
      }
      return "";
   }
   /**
    * Ps[0..3] are converted to CS_M unless already in it. Each bound takes the min or max of its
    * two candidate corners, and a candidate with a coordinate of exactly 0 is ignored in favour of
    * the other one.
    */
   public static Rectangle2D.Double getMinMax(GISSight MySight, Point2D PPs[], int iProjection) { // get Rectangular area Minx,Miny,MaxX,MaxY, no edges allowed
      // coord to wanted coordsystem
      Point2D[] Ps = (iProjection==CS_M)?PPs:MySight.getCoord(PPs, iProjection, Projection.CS_M);

      double dXmin=(Ps[0].getX()==0)?Ps[2].getX():((Ps[2].getX()==0)?Ps[0].getX():Math.min(Ps[0].getX(), Ps[2].getX())); // RD can be 0,0
      double dXmax=(Ps[1].getX()==0)?Ps[3].getX():((Ps[3].getX()==0)?Ps[1].getX():Math.max(Ps[1].getX(), Ps[3].getX())); // RT /LD can be 0,0
      double dYmin=(Ps[2].getY()==0)?Ps[3].getY():((Ps[3].getY()==0)?Ps[2].getY():Math.min(Ps[2].getY(), Ps[3].getY())); // RD can be 0,0
      double dYmax=(Ps[0].getY()==0)?Ps[1].getY():((Ps[1].getY()==0)?Ps[0].getY():Math.max(Ps[0].getY(), Ps[1].getY())); // LT /RT can be 0,0
      double dW = dXmax-dXmin;
      // Only width is widened: with dXmin 1000 and dXmax 2000, dW is 1000, the centre is 1500, and
      // the result spans -500 to 3500 with width 4000. Height is left as computed.
      if(dW < 4000.){ // minimum width, kept centered
         dXmin += dW/2.;
         dW = 4000.0;
         dXmin -= dW/2.;
      }
      return new Rectangle2D.Double(dXmin, dYmin, dW, dYmax-dYmin);
   }

   /**
    * Returns null when the sight has no draw rectangle. The array holds the four rectangle corners
    * and its centre, each converted from iFromProjection to iToProjection.
    */
   public static Point2D[] getMapCoord(GISSight MySight, int iFromProjection, int iToProjection) { // by what projection map coordinates
      Rectangle2D DR=MySight.getDrawRect();
      if(DR==null) return null;
      Point2D P;
      Point2D Ps[] = new Point2D.Double[5]; // LT RT RD LD center.XY
      P = new Point2D.Double(DR.getMinX(),DR.getMinY()); // LT
      // The explicit null Database keeps these conversions on the local projection library even
      // when a static database is set.
      Ps[0] = getCoord(P, iFromProjection, iToProjection, null);
      P = new Point2D.Double(DR.getMinX(),DR.getMaxY()); // RT
      Ps[1] = getCoord(P, iFromProjection, iToProjection, null);
      P = new Point2D.Double(DR.getMaxX(),DR.getMaxY()); // RD
      Ps[2] = getCoord(P, iFromProjection, iToProjection, null);
      P = new Point2D.Double(DR.getMaxX(),DR.getMinY()); // LD
      Ps[3] = getCoord(P, iFromProjection, iToProjection, null);
      P = new Point2D.Double(DR.getCenterX(),DR.getCenterY()); // center
      Ps[4] = getCoord(P, iFromProjection, iToProjection, null);
      return Ps;
   }

   // Static
   public static String getSRID(int iSRID)
   {
      return Integer.toString(iSRID);
   }
   public static String getLEst()
   {
      return Integer.toString(CS_L_EST);
   }
   public static String getLL()
   {
      return Integer.toString(CS_LL);
   }
   public static String getM()
   {
      return Integer.toString(CS_M);
   }
   public String getUniqueName() {
      return sName; // everyones name is unique
   }
   public Point2D getCenter() {return null;}
   public boolean setCenter(Point2D aCenter, int iZoom ) {return true;}
   public double  getLength(int iL) {return 1;}
   public int getLength(double dM) {return 1;}

   /**
    * Uses the static database when one has been set through setDatabase.
    */
   public static Point2D getCoord(  Point2D aP0, int iFromProjection, int iToProjection){
      return getCoord(aP0, iFromProjection, iToProjection, aDb);
   }
   /**
    * Returns null for a null point; a point in the same system comes back as a new copy, not the
    * same object.
    */
   public static Point2D getCoord(  Point2D aP0, int iFromProjection, int iToProjection, Database aDb){
      if(iFromProjection == 0) iFromProjection = CS_L_EST; // default
      if(iToProjection == 0) iToProjection = CS_L_EST;
      Point2D aP1=null;
      if(aP0!=null ){
         if(iFromProjection == iToProjection){
            aP1 = new Point2D.Double(aP0.getX(), aP0.getY());
         }else if(aDb!=null){
            aP1 = aDb.callGeometry(aP0, Integer.toString(iFromProjection), Integer.toString(iToProjection));
         }else{
            // Library path: to CS_LL uses the source projection's inverse, from CS_LL uses the
            // target projection's forward transform. Any other pair goes inverse then forward
            // through latitude/longitude, and a null intermediate yields null.
            if( iToProjection == CS_LL){
               com.jhlabs.map.proj.Projection aProjection = _getProjection( iFromProjection);
               aP1 = _toLL( aProjection, new Point2D.Double(aP0.getX(), aP0.getY()) );
            }else if( iFromProjection == CS_LL){
               com.jhlabs.map.proj.Projection aProjection = _getProjection( iToProjection);
               aP1 = _fromLL( aProjection, new Point2D.Double(aP0.getX(), aP0.getY()) );

            }else{ // between 2 UTM

               com.jhlabs.map.proj.Projection aProjection = _getProjection( iFromProjection);
               aP1 = _toLL( aProjection, new Point2D.Double(aP0.getX(), aP0.getY()) );

               aProjection = _getProjection( iToProjection);
               aP1 = aP1!=null ? _fromLL( aProjection, aP1) : null;

            }
         }
      }
      return aP1;
   }
   private static Point2D.Double _fromLL(com.jhlabs.map.proj.Projection aProjection, Point2D aP0 ){
      Point2D.Double aP1=null;
      if( aProjection!=null){
         aP1 =new Point2D.Double();
         aProjection.transform( new Point2D.Double(aP0.getX(), aP0.getY()), aP1 );
      }
      return aP1;
   }
   private static Point2D.Double _toLL(com.jhlabs.map.proj.Projection aProjection, Point2D aP0 ){
      Point2D.Double aP1=null;
      if( aProjection!=null){
         aP1 =new Point2D.Double();
         aProjection.inverseTransform( new Point2D.Double(aP0.getX(), aP0.getY()), aP1 );
      }
      return aP1;
   }
   /**
    * CS_L_EST and CS_GM return the instances built at class load, which keeps the corrected L-Est
    * latitudes; every other code asks the factory for a fresh projection on each call.
    */
   private static com.jhlabs.map.proj.Projection _getProjection(int iProjection ){
      if( iProjection == CS_L_EST ) { // cached projections
         return aProjLEst;
      }else if( iProjection == CS_GM ){
         return aProjGoogle;
      }else {
         return ProjectionFactory.getNamedPROJ4CoordinateSystem(""+iProjection);
      }
   }
   /**
    * An empty list returns null rather than an empty array.
    */
   public static Point2D[] getCoords(ArrayList<Point2D> aPs, int iFromProjection, int iToProjection, Database aDb){
      int n = aPs.size();
      if(n>0) {
         Point2D[] aDPs = new Point2D[n];
         for(int i=n; --i>=0; ) aDPs[i] = aPs.get(i);
         return getCoords(aDPs, iFromProjection, iToProjection, aDb);
      }else{
         return null;
      }
   }
   public static Point2D[] getCoords(Point2D[] aP0, int iFromProjection, int iToProjection){
      return getCoords(aP0, iFromProjection, iToProjection, aDb);
   }
   /**
    * Unlike getCoord, matching systems return the same array object without copying, so callers
    * that change the result also change the input.
    */
   public static Point2D[] getCoords(Point2D[] aP0, int iFromProjection, int iToProjection, Database aDb){
      if(iFromProjection == 0) iFromProjection = CS_L_EST; // default
      if(iToProjection == 0) iToProjection = CS_L_EST;
      if (iFromProjection == iToProjection) return aP0;
      // With a database every point goes in one call and the local library is skipped.
      if(aDb!=null){
         return aDb.callGeometry(aP0, iFromProjection, iToProjection);
      }
      Point2D[] aP1=null;
      if(aP0!=null ){
         com.jhlabs.map.proj.Projection aProjection;
         int n = aP0.length;
         // If the projection cannot be obtained, control falls through and the caller gets an
         // array of n nulls.
         if( iToProjection == CS_LL){
            aP1 = new Point2D.Double[n];
            aProjection = _getProjection( iFromProjection);
            if( aProjection!=null){
               for(int i=n; --i>=0; ){
                  aP1[i]=new Point2D.Double();
                  aProjection.inverseTransform( new Point2D.Double(aP0[i].getX(), aP0[i].getY()), (Point2D.Double)aP1[i] );
               }
               return aP1;
            }
         }else if( iFromProjection == CS_LL){
            aP1 = new Point2D.Double[n];
            aProjection = _getProjection( iToProjection);
            if( aProjection!=null){
               for(int i=n; --i>=0; ){
                  aP1[i]=new Point2D.Double();
                  aProjection.transform( new Point2D.Double(aP0[i].getX(), aP0[i].getY()), (Point2D.Double)aP1[i] );
               }
               return aP1;
            }

         }else{ // between 2 UTM
            // The intermediate calls use the three-argument overload, so they go through the
            // static database when one is set even though the aDb argument was null. A first null
            // latitude/longitude point is taken as a failed step and yields an array of nulls.
            Point2D[] aLL = getCoords(aP0, iFromProjection, CS_LL);
            aP1 = (aLL!=null && aLL.length>0 && aLL[0]==null) ? new Point2D.Double[n] : (Point2D.Double[])getCoords(aLL, CS_LL, iToProjection);
         }
      }
      return aP1;
   }

   /**
    * Returns -1 when either point is null; otherwise the plain Euclidean distance in map units.
    */
   public static double getMapDistance(Point2D aP0, Point2D aP1 ){ // map distance, not latlon distance
      return (aP0!=null && aP1!=null? aP0.distance(aP1):-1);
   }
	/**
	 * Returns -1 for a null point. Pairs in the same system use Euclidean distance, scaled for
	 * CS_GM. If either side is L-Est (or 0) the other point is converted to L-Est first. Two
	 * non-L-Est systems are both converted to CS_GM and scaled at their mean y.
	 */
	public static double getDistance( Point2D aP0, int iProjection0, Point2D aP1, int iProjection1 ){
      if(aP0!=null && aP1!=null){
         Point2D aP00=null, aP11=null;
         if( iProjection0 == iProjection1){
            if( CS_GM == iProjection0 ) {
               return getLengthGoogle ((aP0.getY()+aP1.getY())*.5, aP0.distance(aP1) ); // rough estimate for distance
            }
            return (aP0.distance(aP1));
         }
         if( iProjection0 == CS_L_EST  || iProjection0 == 0 ){ // L-EST
            if( iProjection1 == CS_L_EST  || iProjection1 == 0 ){ // L-EST
               return (aP0.distance(aP1));
            }else{
               aP11 = getCoord(aP1, iProjection1,CS_L_EST);
               return ( aP0.distance(aP11) );
            }

         }else{ // Global
            if( iProjection1 == CS_L_EST  || iProjection1 == 0 ){ // L-EST
               aP00 =  getCoord(aP0, iProjection0,CS_L_EST);
               return (aP00.distance(aP1));

            }else{ // both Global
               aP00 =  getCoord(aP0, iProjection0,CS_GM);
               aP11 =  getCoord(aP1, iProjection1,CS_GM);
               return getLengthGoogle ((aP00.getY()+aP11.getY())*.5, aP00.distance(aP11) ); // rough estimate for distance
            }
         }
      }
      return (-1);
	}
	/**
	 * Same choice of shared coordinate system as the point-to-point getDistance, but measured to
	 * the polyline aP1 through GlobalGIS.dLengthToLine.
	 */
	public static double getDistance( Point2D aP0, int iProjection0, Point2D[] aP1, int iProjection1 ){ // distance to line
      if(aP0!=null && aP1!=null){
         Point2D aP00=null, aP11[]=null;
         double dLength;

         if( iProjection0 == iProjection1){
            dLength = GlobalGIS.dLengthToLine( aP0, aP1 );
            if( CS_GM == iProjection0 ) {
               // The scale uses the midpoint in y between the point and the first line vertex
               // only, so long lines get a rougher estimate.
               return getLengthGoogle ((aP0.getY()+aP1[0].getY())*.5, dLength ); // rough estimate for distance
            }
            return dLength;
         }
         if( iProjection0 == CS_L_EST || iProjection0 ==0 ){ // L-EST
            if( iProjection1 == CS_L_EST || iProjection1 == 0){ // L-EST
               return GlobalGIS.dLengthToLine( aP0, aP1 );
            }else{ // Global to L-Est
               aP11 =  getCoords(aP1, iProjection1,CS_L_EST);
               return GlobalGIS.dLengthToLine( aP0, aP11 );
            }
         }else{ // Global
            if( iProjection1 == CS_L_EST || iProjection1 == 0){ // L-EST
               aP00 =  getCoord(aP0, iProjection0,CS_L_EST);
               return GlobalGIS.dLengthToLine( aP00, aP1 );
            }else{ // both Global
               aP00 =  getCoord(aP0, iProjection0,CS_GM);
               aP11 =  getCoords(aP1, iProjection1,CS_GM);
               return getLengthGoogle ((aP00.getY()+aP11[0].getY())*.5, GlobalGIS.dLengthToLine( aP00, aP11 ) ); // rough estimate for distance
            }
         }
      }
      return (-1);
	}
   /**
    * The expression converts Mercator y back to latitude as 2*atan(exp(y/R)) - pi/2 and multiplies
    * the length by its cosine. At y = 0 it gives atan(1) = pi/4, the angle is 0, and the length is
    * unchanged.
    */
   public static double getLengthGoogle(double dY, double dLength ) { // roughly
      // euclidean dx, dy -> on sphere dx', dy':
      // dy' = dy
      // dx' = cos(lat) * dx
      return Math.cos(2 * (Math.atan(Math.exp(dY/earthEquatorialRadiusMeters)) - 0.7853981633974483) ) * dLength; // rough estimate for distance
   }
	/**
	 * Points is flat x,y pairs and must hold at least 2n values; consecutive point distances are
	 * summed. For (0,0), (3,4), (3,10) in L-Est the result is 5 + 6 = 11; n of 0 or 1 gives 0.
	 */
	public static double getLength( double[] Points, int n, int iProjection ){
      Point2D.Double Ps=null;
      double dLength=0; // line length in meters
      for(int i=0; i<n*2;) {
         Point2D.Double Pe = new Point2D.Double( Points[i++], Points[i++] );
         if(Ps!=null){
            dLength += getDistance(Ps, iProjection, Pe, iProjection);
         }
         Ps=Pe;
      }
		return dLength;
	}
   public void setProj (com.jhlabs.map.proj.Projection aProj) {
      this.aProj=aProj;
   }
   public com.jhlabs.map.proj.Projection getProj () {
      return aProj;
   }

   /**
    * P must have at least four slots; null slots get new points. Corners 0 to 3 are read from the
    * ID_X0/ID_Y0 to ID_X3/ID_Y3 parameters. Afterwards either one diagonal pair is kept and the
    * other pair is set to (0,0) to be calculated later, or all four are kept, or all are zeroed.
    * The return value tells whether any usable layout was found.
    */
   public static boolean getCoord(HttpServletRequest Request,Point2D[] P){
      if(P[0]==null) P[0] = new Point2D.Double();
      P[0].setLocation(GISServlet.getParameterCoord(Request, "ID_X0"), GISServlet.getParameterCoord(Request, "ID_Y0") );

      if(P[1]==null) P[1] = new Point2D.Double();
      P[1].setLocation(GISServlet.getParameterCoord(Request, "ID_X1"), GISServlet.getParameterCoord(Request, "ID_Y1") );

      if(P[2]==null) P[2] = new Point2D.Double();
      P[2].setLocation(GISServlet.getParameterCoord(Request, "ID_X2"), GISServlet.getParameterCoord(Request, "ID_Y2") );

      if(P[3]==null) P[3] = new Point2D.Double();
      P[3].setLocation(GISServlet.getParameterCoord(Request, "ID_X3"), GISServlet.getParameterCoord(Request, "ID_Y3") );

      // test edges
      // Mercator
      // right view correct
      //                   0 RIGHT LEFT
      // 2 RIGHT LEFT
      //                    TOP LEFT  RIGHT  BOTTOM  0
      // RIGHT LEFT !!  or
      //                    TOP LEFT // one edge calculatable
      int iTest=0;
      // iTest 1 keeps corners 0 and 3, iTest 2 keeps corners 1 and 2, and iTest 3 keeps all four.
      if (isCoordOK(P[0])) {
         if (isCoordOK(P[3])) {
            if (isCoordOK(P[1]) && isCoordOK(P[2])) {
               iTest = 3; // overdetermined, must check limits
            }else{
               iTest = 1; // 1 and 2 are calculatabe
            }
         }else if(isCoordOK(P[1])){ // only RIGHT TOP, LEFT TOP and 3 is 0
            // When only two adjacent corners are given, one is copied into the free diagonal slot
            // so the box can still be formed from corners 0 and 3.
            P[3].setLocation(P[1]); // 2 is calculatable
            iTest = 1;
         }else if(isCoordOK(P[2])){ // only RIGHT BOTTOM, LEFT TOP and 3 is 0
            P[3].setLocation(P[2]); // 1 is calculatable
            iTest = 1;
         }
      }else if (isCoordOK(P[1]) && isCoordOK(P[2])) {
         // Corners 1 and 2 form the diagonal, and 0 and 3 are filled in later.
         iTest = 2; // 0 and 3 are calculatable
      }else if(isCoordOK(P[2]) && isCoordOK(P[3])){ // 2 and 3 filled
         // Corner 0 is taken from corner 2 so that 0 and 3 again form the diagonal.
         P[0].setLocation(P[2]);
         iTest = 1;
      }else if(isCoordOK(P[1]) && isCoordOK(P[3])){ // 1 and 3 filled
         P[0].setLocation(P[1]);
         iTest = 1;
      }
      // After the swaps corner 0 holds the smaller x and larger y, and corner 3 the larger x and
      // smaller y, whichever order the user entered them in.
      if(iTest == 1){ // ordinary, change over edges
         P[1].setLocation(0,0);  // mark 1,2 as to calculate
         P[2].setLocation(0,0);
         if(P[3].getX()<P[0].getX()){ // switch over edge to Mercator map
            double d=P[0].getX();
            P[0].setLocation(P[3].getX(), P[0].getY());
            P[3].setLocation(d, P[3].getY());
         }
         if(P[3].getY()>P[0].getY()) { // switch over edge
            double d=P[0].getY();
            P[0].setLocation(P[0].getX(), P[3].getY());
            P[3].setLocation(P[3].getX(), d);
         }
      }else if(iTest == 2){ // reverse, change over edges
         // After the swaps corner 1 holds the larger x and larger y, and corner 2 the smaller x
         // and smaller y.
         P[0].setLocation(0,0);  //  mark 0,3 as to calculate
         P[3].setLocation(0,0);
         if(P[1].getX()<P[2].getX()){ // switch over edge
            double d=P[1].getX();
            P[1].setLocation(P[2].getX(), P[1].getY());
            P[2].setLocation(d, P[2].getY());
         }
         if(P[1].getY()<P[2].getY()) { // switch over edge
            double d=P[1].getY();
            P[1].setLocation(P[1].getX(), P[2].getY());
            P[2].setLocation(P[2].getX(), d);
         }
      }else if ((P[0].getX()>P[1].getX()) || (P[2].getX()>P[3].getX())) { // 0-1 or 2-3 too close
         // With all four corners given, any corner lying on the wrong side of its neighbour
         // rejects the whole set.
         iTest=0;
      }else if ((P[0].getY()<P[2].getY()) || (P[1].getY()<P[3].getY())) { // 0-2 or 1-3 too close
         iTest=0;
      }
      // Also reached when fewer than two usable corners were supplied, so the caller always sees
      // either a consistent layout or four (0,0) markers.
      if(iTest == 0){ // mark 0,1,2,3 as to calculate
         P[0].setLocation(0,0);
         P[1].setLocation(0,0);
         P[2].setLocation(0,0);
         P[3].setLocation(0,0);
      }
      return (iTest!=0?true:false);
   }
}
