/*
 * Holds the stops and drive lines of one car, or of all cars, plus optional GPS trail points, and
 * serves them to a map view. load and loadGPS fill aDrives and aPoints from a DbAccess cursor and
 * look up each row's car in the sight's CarsStore. FormXML builds a table document, and draw
 * paints lines, arrows, stop circles and trail dots. find, findGPS and findDrive reset iCurDrive
 * to -1 and then store the index of their hit, which getCurCarDrive, FormXML and draw use to
 * highlight the selection. When aCar is null (all-cars mode), several methods set it row by row
 * and reset it to null at the end.
 */
package ee.or.cyronor;

import ee.or.db.DbAccess;
import ee.or.sollavan.Geom;
import ee.or.sollavan.GeomPoint;
import ee.or.sollavan.GeomPointLL;
import ee.or.selnevio.GISSight;
import ee.or.selnevio.MapGraphic;
import ee.or.selnevio.MapGraphicSVG;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalFunc;
import ee.or.is.ISServlet;
import ee.or.is.MException;
import ee.or.dorlaria.GraphPath;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CarDrivePath
{
	 /**
	  * Null means all-cars mode. load, loadGPS, FormXML and draw may reassign it while they run,
	  * and they restore null afterwards when they started with null.
	  */
	 private Car aCar=null;
	 /**
	  * Mixes stops (CarDrivePoint) and drive lines (CarDriveLine) in load order. iCurDrive and the
	  * tooltip index point into this list.
	  */
	 private ArrayList<CarDrivePoint> aDrives=null;
	 public boolean add(CarDriveLine aLine) {return aDrives.add(aLine); };
	 /**
	  * Wraps a graph path as a drive line that belongs to aCar.
	  */
	 public boolean add(GraphPath aPath) { return  aDrives.add(new CarDriveLine(aCar ,aPath)); };
	 /**
	  * Stays null until loadGPS accepts its first row of quality A.
	  */
	 private ArrayList<CarDriveGPS> aPoints=null;
     /**
      * SRID that every held coordinate is in. toProjection converts all elements and then updates
      * it.
      */
     private int  	   iProjection=0;
	 /**
	  * Index of the selected element, or -1 when nothing is selected.
	  */
	 private int       iCurDrive=-1;

	 
	  public CarDrivePath(){  aDrives=new ArrayList<CarDrivePoint>();  iProjection=CarsServlet.COORD_SRID; } 
	  public CarDrivePath(Car aCar){ this.aCar=aCar;  aDrives=new ArrayList<CarDrivePoint>();  iProjection=CarsServlet.COORD_SRID; } 
	  public CarDrivePath(Car aCar,GraphPath aPath){ this.aCar=aCar;  aDrives=new ArrayList<CarDrivePoint>();  iProjection=CarsServlet.COORD_SRID; add(aPath);} 
	  
	 
	   // keeps only the points with positive x and y above 6000000
	   public Point2D.Double[]  testPath(Point2D.Double Path[]){  
		   // Works in two passes: first it counts the points that pass, then it copies them. A
		   // null input, or one where no point passes, gives null.
		   Point2D.Double NewPath[]=null;
	   		   if(Path!=null){
	   			   int n=Path.length;
	   			   for(int i=n;--i>=0;)
	   				   if(	   !(Path[i].x>0 && Path[i].y>6000000) ) n--;
	   				
	   			   // When every point passes, the same array is returned rather than a copy.
	   			   if(n==Path.length) return Path;
	   			   
	   			   if(n>0){ 
	   				 NewPath=new Point2D.Double[n];
	   				   // Fills from the back, so the kept points keep their original order.
	   				   // Example: [(1,7000000), (-5,7000000), (2,6500000)] gives n=2 and
	   				   // [(1,7000000), (2,6500000)].
	   				   for(int i=Path.length,j=n;--i>=0 && j>=0;)
	   				   		if(	   (Path[i].x>0 && Path[i].y>6000000) ){ j--; NewPath[j]=Path[i]; }
	   			   }
	   		   }
	   		return NewPath;
	     } 

	   /**
	    * load creates its elements through these two methods, so overriding them changes the
	    * element types it builds.
	    */
	   public CarDrivePoint createDrivePoint(Car aCar)  { return new CarDrivePoint( aCar); }
	   public CarDriveLine createDriveLine(Car aCar)  { return new CarDriveLine( aCar); }
	  
 
	  @SuppressWarnings("deprecation")
	public void load(DbAccess Db,CarsSight aSight) throws MException
	  {
		  CarDrivePoint  aDrive;
		  CarsStore      Cars= aSight.getCars();
	  
		  // Remembers whether the path started in all-cars mode, so aCar can be reset after the
		  // loop.
		  boolean bAll=aCar==null;
		  if(!Db.isEOF()){
			    // The car is looked up again only when car_id changes from the previous row. Rows
			    // with an unknown car are skipped, and continue in a do-while still reaches
			    // Db.next().
			    do{  int iCarID=Db.getInt( "car_id");
					if(aCar==null || aCar.getID()!=iCarID) {
								aCar=Cars.getCarByID(iCarID); 
								if(aCar==null) continue;
					}
					// A non-zero rid marks a drive line; zero marks a stop.
					aDrive = Db.getInt("rid")!=0? createDriveLine(getCar()) : createDrivePoint(getCar()); 
					
					// Each element reads its own columns from the current row before it is stored.
					aDrive.load(Db,aSight); aDrives.add(aDrive); 
				}while(Db.next());
		  }
		  if(bAll) aCar=null;

		  toProjection(iProjection); 	//To drawRect in a one projection
 	  }
	  
	  
	  @SuppressWarnings("deprecation")
	public void loadGPS(DbAccess Db,CarsSight aSight) throws MException
	  {
		  // Same car-caching and skipping as load.
		  boolean bAll=aCar==null;
 	      CarDriveGPS			aGPS;
		  CarsStore      Cars= aSight.getCars();
		  if(!Db.isEOF()){
			    do{
					int iCarID=Db.getInt( "car_id");
					if(aCar==null || aCar.getID()!=iCarID) {
							aCar=Cars.getCarByID(iCarID); 
							if(aCar==null) continue;
					}
					// Only rows whose qual is "A" become trail points; other rows are ignored.
					if( Db.getString("qual").equals("A") ){
						if(aPoints==null) aPoints= new ArrayList<CarDriveGPS>();
						Geom aPll = Db.getGeom("t_ll");	
						Geom aPxy=  Db.getGeom("t_xy");
						// Each point carries both the projected (t_xy) and the lat/lon (t_ll)
						// centre, tagged with COORD_SRID.
						aGPS=new CarDriveGPS(new GeomPointLL(CarsServlet.COORD_SRID, ((GeomPoint)aPxy).getCenter(), ((GeomPoint)aPll).getCenter() ));
						// A point is kept, and given its car, only when its own load reports
						// success.
						if( aGPS.load(Db)) {
						                            aPoints.add(aGPS); aGPS.setCar(aCar); 
						  
                        }
					}
				}while(Db.next());
		  }
		 // New points arrive in COORD_SRID, so they are converted only when the path was earlier
		 // moved to another projection.
		 if(iProjection!=CarsServlet.COORD_SRID){
			 if(aPoints!=null) { int i=aPoints.size(); while(--i>=0) { CarDriveGPS aNode=aPoints.get(i); if(aNode!=null) aNode.to(iProjection); }
			 }
		 }
		 if(bAll) aCar=null;
	  }
 
	  public DOMData FormXML(CarsSight Sight,HttpServletRequest Request) throws ExceptionIS
	  {
		// Example: an ID_RETURN of 103 selects index 3 and sends a return value of 2.
		int iRet = ISServlet.getParameterInt(Request, "ID_RETURN");
		// a returned value above zero carries the current row index offset by 100
 		if(iRet>0) { iCurDrive=iRet-100; iRet=2; }
		
		boolean bAll=false;
		DOMData Doc = Sight.getTemplate();
		 // With no fixed car, the car of the current selection is used. If there is none, the bare
		 // template comes back with no rows.
		 if (aCar == null) {
			    bAll = true;
			    CarDrivePoint aCurCarDrive = getCurCarDrive();
			    if (aCurCarDrive != null) aCar = aCurCarDrive.getCar();
			    if (aCar == null) return Doc;
		 }
		
		 Node Root = Doc.getRootNode();
		Doc.addChildNode(Root, "s_time", GlobalFunc.DateToString(Sight.BegDate));
		Doc.addChildNode(Root, "e_time", GlobalFunc.DateToString(Sight.EndDate));
		Doc.addChildNode(Root, "car_name", aCar.getName());
		Doc.addChildNode(Root, "return", iRet);
 
		int iRow=0;
		long  lSumT=0;
		long  lSumL=0;
		for(int iEdge=0; iEdge<aDrives.size(); iEdge++){
			CarDrivePoint aNode=aDrives.get(iEdge);
						boolean bCur=false;
						// In all-cars mode only the rows of the chosen car are emitted.
						if(!bAll || aNode.getCar().equals(aCar) ){
 									 // For one car iRow counts emitted rows, so the selection is matched
 									 // against the row number. In all-cars mode it is the index in aDrives.
 									 bCur= bAll? iEdge==iCurDrive : iRow==iCurDrive;
									Node Row=Doc.createChildNode(Root,"row");
									
									aNode.setXML(Doc,Row,bCur); 

									// Time is summed over every emitted row, but length only over
									// drive lines.
									lSumT+=(long)aNode.getTime();  if(aNode.isDrive()) lSumL+=(long)((CarDriveLine)aNode).getLength();
									iRow++; 
					    }
		}
		// Totals are added only when at least one row was emitted.
		if(iRow>0) {	
					Doc.addChildNode(Root, "time", GlobalFunc.getTimeHM(lSumT));
					Doc.addChildNode(Root, "length", GlobalFunc.getLengthKM(lSumL));
		}

		if(bAll) aCar=null; 

		return Doc;
	  }

	  public void draw(MapGraphic aGraphic)
	  {  if(!(aGraphic instanceof MapGraphicSVG)){ // the plain java2d server: the drive lines only
			aGraphic.gr.setColor(java.awt.Color.blue);
			// Joins consecutive screen points. A null screen point breaks the line instead of
			// being drawn.
			for(CarDrivePoint aEdge : aDrives) if(aEdge.isLine() && aEdge.getCoords()!=null){ Point Pf=null;
				for(Point2D P : aEdge.getCoords()){ Point Ps=aGraphic.getCoord(P); if(Pf!=null && Ps!=null) aGraphic.gr.drawLine(Pf.x,Pf.y,Ps.x,Ps.y); Pf=Ps; } }
			return; }
		 MapGraphicSVG   MapGr=(MapGraphicSVG)aGraphic; 
		 Document Doc=MapGr.getDocument().Doc;
		 // In all-cars mode aCar follows each element so its car's state and style apply.
		 boolean bAll=aCar==null;
		 int     i;
 				
				for(i=0; i<aDrives.size(); i++){	 
							CarDrivePoint aEdge=aDrives.get(i);
							// Lines are drawn in a first pass so that stops and trail points,
							// appended later, lie above them in the SVG.
							if(!aEdge.isLine()) continue;
							if(bAll) aCar=aEdge.getCar();
							
							ArrayList<Point2D> Path=aEdge.getCoords();
		 					if(aCar!=null && Path!=null)
							{ 
								Point Ps,Pf;  
		 					    // The car state and whether this is the selected element choose
		 					    // the element the segments are drawn into.
		 					    int sState=aCar.getCarState(aEdge); 
		 					    boolean  bCur=aEdge.equals( getCurCarDrive() ); 
					 					int key,n=Path.size();
			 							  Element E=aCar.getPathElement(Doc,sState,bCur);
										  
										  // Pf starts at (0,0), but the key>0 test means the first
										  // point only seeds Pf.
										  for( key=0,Pf=new Point(0,0)  ; key<n ; key++ )
										  {   
											    Point2D  P=Path.get(key);  Ps=MapGr.getCoord(P);
											    										
											    if(	  key>0 && MapGr.isVisible(Pf.x,Pf.y,Ps.x,Ps.y))  
										  		{				
													MapGr.drawLine(E, null,Pf.x,Pf.y,Ps.x,Ps.y );
													double dx,dy,dl,dax,day;
													dx=Ps.x-Pf.x;	dax=Math.abs(dx);
													dy=Ps.y-Pf.y;	day=Math.abs(dy);
													// direction arrow at the middle of the segment
													if(	(key==n/2) || dax>25 || day>25 ){
													if(	dax<1  && day<1 )  ;else 
													{
															int iH=12; int mx,my,nx,ny,cx,cy,kx,ky;
															// Builds a unit direction vector. Axis-aligned
															// segments skip the square root.
															if(dax==0){ dy=(dy>0)? 1 :-1; }else
															if( day==0){ dx=(dx>0)? 1 :-1; }else{
																		 dl=Math.sqrt(dx*dx+dy*dy);
																		  dx/=dl; dy/=dl;
															}
															// m is 12 px along the direction and n is 6 px
															// across it. Example: from (0,0) to (100,0) gives
															// c=(50,0) and k=(38,0), so the strokes run to
															// (38,-6) and (38,6).
															mx=(int)(dx*iH+0.5); my=(int)(dy*iH+0.5); 
															nx=(int)(dy*iH/2.+0.5); ny=(int)(dx*iH/2.+0.5); 
															
															cx=(Pf.x+Ps.x)/2;cy=(Pf.y+Ps.y)/2;
															kx=cx-mx;ky=cy-my;
															MapGr.drawLine(E, null,cx,cy,kx+nx,ky-ny );
															MapGr.drawLine(E, null,cx,cy,kx-nx,ky+ny );
													}	}

										  		}
												 // Pf advances even past invisible segments, so the
												 // next segment starts at the right point.
												 Pf.x=Ps.x;   Pf.y=Ps.y;  
	 									  }
							   	 } 
				} //for
				
				for(i=0; i<aDrives.size(); i++){ 	
							CarDrivePoint aNode=aDrives.get(i);  
							if(aNode!=null && aNode.isPoint() ){
									// Stops without a coordinate are not drawn.
									if(!aNode.isPoint() || aNode.getCoord()==null ) continue;
									if(bAll) aCar=aNode.getCar();
								    int sState=aCar.getCarState(aNode); 
		 							boolean  bCur=aNode.equals( getCurCarDrive() );
		 							String sColor=aCar.getPathColor(Doc,sState,bCur);
		 							Point Ps=MapGr.getCoord(aNode.getCoord());
		 							MapGr.drawCircle("StopPoint",sColor,Ps.x,Ps.y);
							}
				}  
				// GPS trail points are drawn last, as TrailPoint dots.
				if(aPoints!=null) 	for(i=0; i<aPoints.size(); i++){
 							CarDriveGPS aNode=aPoints.get(i); if(aNode==null) continue;
							Point Ps=MapGr.getCoord(aNode.getPoint());
							MapGr.drawPoint("TrailPoint",null,Ps, null);
 				  }
				if(bAll) aCar=null;

	  }

	  /**
	   * Scans from the end and keeps the closest visible element within dMLen. Because the test is
	   * strict, ties keep the higher index. Negative distances are ignored, and an exception keeps
	   * the best hit found so far.
	   */
	  public CarDrivePoint find(GISSight aSight,Point2D aP,double dMLen)
	  {
		    GeomPoint   aGP=aSight.getGeom(aP);
		    iCurDrive=-1;
			CarDrivePoint aNode,aNodeC=null;
			try {
						double dLen;
						int iDrive=aDrives.size(); 
						while(--iDrive>=0)
						{		aNode=aDrives.get(iDrive);  
								if(aNode==null || !aNode.isVisible(aSight)) continue;
  		 						dLen=aNode.distance(aGP); 
								if(dLen>=0 && dLen<dMLen) { aNodeC=aNode;  dMLen=dLen; iCurDrive=iDrive; }
 						}
			} catch(Exception aE) { aSight.log(aE); }
			
			return aNodeC; 
	  }

	  /**
	   * Same search over aPoints, with visibility checked on the point. Here iCurDrive receives an
	   * index into aPoints.
	   */
	  public CarDriveGPS findGPS(GISSight aSight,Point2D aP,double dMLen)
	  {
		    GeomPoint  aGP=aSight.getGeom(aP);
 				iCurDrive=-1;
			CarDriveGPS aNode,aNodeC=null;
			try {
						double dLen;
						if(aPoints!=null){
											int iDrive=aPoints.size(); 
											while(--iDrive>=0)
											{		
													aNode=aPoints.get(iDrive);  if(aNode==null || !aSight.isVisible(aNode.getPoint())) continue; 
  		 											dLen=aNode.distance(aGP); 
													if(dLen>=0 && dLen<dMLen) { aNodeC=aNode;  dMLen=dLen; iCurDrive=iDrive; }
 											}
						}
			} catch(Exception aE) { aSight.log(aE); }
			
			return aNodeC; 
	  }
	  
	  /**
	   * Returns every visible element within the sight length of iMaxLen, in descending index
	   * order, or null if there are none. It does not touch iCurDrive.
	   */
	  public ArrayList<CarDrivePoint>  finds(GISSight aSight,Point2D aP,int iMaxLen)
	  {
		  ArrayList<CarDrivePoint>  aPs=null; 
			try {
					CarDrivePoint  aNode;
					GeomPoint      aGP=aSight.getGeom(aP); 
					double dMLen=aSight.getLength(iMaxLen);
					int iDrive=aDrives.size(); 
					while(--iDrive>=0)
				{		
							aNode=aDrives.get(iDrive); if(aNode==null || !aNode.isVisible(aSight)) continue;
							double dLen=aNode.distance(aGP); 
							if(dLen>=0 && dLen<dMLen){ if( aPs==null) aPs = new ArrayList<CarDrivePoint>(); 
											   aPs.add(aNode); 
									      } 
				}
			} catch(Exception aE) { aSight.log(aE); }

			  return aPs;
	  }
	  
	  
	  /**
	   * Looks only at visible drive lines and has no distance limit. The first candidate is taken,
	   * and later ones replace it only when strictly closer.
	   */
	  public CarDriveLine findDrive(GISSight Sight,Point2D.Double P)
	  {
		iCurDrive=-1; 
		CarDriveLine  aNodeC=null; double dMLen=-1; 
	
						double dLen;
						CarDrivePoint aNode;
						int iDrive=aDrives.size(); 
						while(--iDrive>=0)
						{		 aNode=aDrives.get(iDrive); if(aNode==null || !aNode.isDrive() || !aNode.isVisible(Sight)) continue;
							 	  dLen=aNode.distance(P);
								  if(dLen>=0 && (aNodeC==null ||dLen<dMLen)) {  aNodeC=(CarDriveLine)aNode;  dMLen=dLen;  iCurDrive=iDrive;   }
						}
			
			return aNodeC;
	}
  
	  /**
	   * Matches by ID among visible elements only.
	   */
	  public CarDrivePoint getByID(GISSight Sight,int iPathID)
	  {
				CarDrivePoint aNode;
						int iDrive=aDrives.size(); 
						while(--iDrive>=0)
						{	aNode=aDrives.get(iDrive); if(aNode==null || !aNode.isVisible(Sight)) continue;
									 if(aNode.getID()==iPathID) return aNode;
 								
						}
			return null;
	  }
	  
	  
	  /**
	   * Matches by ID regardless of visibility.
	   */
	  public CarDrivePoint getByID(int iPathID)
	  {
				CarDrivePoint aNode;
						int iDrive=aDrives.size(); 
						while(--iDrive>=0){	aNode=aDrives.get(iDrive); if(aNode==null ) continue;
									 if(aNode.getID()==iPathID) return aNode;
 								
						}
			return null;
	  }
	  
	  /**
	   * iCurrent indexes aDrives. The flag passed on tells whether the path is in all-cars mode.
	   */
	  public String getTooltip(int iCurrent)
	  {
		   String sTooltip=null;
			if(iCurrent>=0){
					CarDrivePoint aNode=aDrives.get(iCurrent); if(aNode!=null) sTooltip=aNode.getTooltip(aCar==null);
			}
			return sTooltip;
	  }
	  
	    /**
	     * iCurrent indexes aPoints.
	     */
	    public String getTooltipGPS(int iCurrent)
	  {
		   String sTooltip=null;
			if(iCurrent>=0){
					CarDriveGPS aNode=aPoints.get(iCurrent);  if(aNode!=null) sTooltip=aNode.getTooltip(aCar==null);
			}
			return sTooltip;
	  }
	  
	    public void close() {  }
	  
	    /**
	     * Builds the union of stop coordinates and line rectangles. The first element found seeds
	     * the bounds, and the result is null when nothing has a coordinate.
	     */
	    public Rectangle2D getDrawRect()
	    { Rectangle2D aRect;
	      CarDrivePoint  aNode;
	      double dXmin=0,dXmax=0,dYmin=0,dYmax=0,dX,dY; boolean bFound=false;
	      
	      int iNode=aDrives.size();
					while(--iNode>=0)
					{
						aNode=aDrives.get(iNode); if(aNode==null ) continue;
						if(aNode.isPoint()){    if(aNode.getCoord()==null) continue;
  													dX=aNode.getCoord().getX();    dY=aNode.getCoord().getY();
													if(bFound){
													  // The else-if is enough here, because a value below
													  // the minimum cannot also be above the maximum.
													  if(dX<dXmin)  dXmin=dX;  else
													  if(dX>dXmax)  dXmax=dX;
													  if(dY<dYmin)  dYmin=dY;  else
													  if(dY>dYmax)  dYmax=dY;
													  continue;
													}
													dXmin=dX; dXmax=dX; dYmin=dY; dYmax=dY; bFound=true;
											 } else 
											 if(aNode.isLine()){
												    aRect=aNode.getDrawRect();
											   		if(aRect!=null){
											   						if(bFound){
														   				if(aRect.getMinX()<dXmin)   dXmin=aRect.getMinX();
														   				if(aRect.getMaxX()>dXmax)  dXmax=aRect.getMaxX();
														   		
														   				if(aRect.getMinY()<dYmin)  dYmin=aRect.getMinY();
														   				if(aRect.getMaxY()>dYmax)  dYmax=aRect.getMaxY();
																		continue;
																	}
											   						dXmin=aRect.getMinX(); dXmax=aRect.getMaxX(); dYmin=aRect.getMinY(); dYmax=aRect.getMaxY(); bFound=true;
											   		}
											 }		
					} //while
		
		return (bFound)? new Rectangle2D.Double(dXmin,dYmin,dXmax-dXmin,dYmax-dYmin) : null;
	    } //drawRect
	    
	    
	    public  Car getCar(){ return aCar; }
	    
  
	    public void toProjection(int iProjection)
	    {
					// Does nothing when the path is already in the requested projection.
					if(this.iProjection==iProjection) return;
					{
								int i=aDrives.size();
								while(--i>=0){  CarDrivePoint aNode=aDrives.get(i);  if(aNode!=null ) aNode.toProjection(iProjection); }
					}
					
					if(aPoints!=null) { for(int i1=0; i1<aPoints.size(); i1++){ CarDriveGPS aNode=aPoints.get(i1); if(aNode!=null) aNode.toProjection(iProjection); }
					 }
					this.iProjection=iProjection;
		}
		
	    
	    public int        getProjection() { return iProjection; }
	    
		public  CarDrivePoint getCurCarDrive()
		{ 
					return( (iCurDrive>=0 && iCurDrive<aDrives.size())? aDrives.get(iCurDrive) : null);  
		}
	    
		/**
		 * Tries GPS points first, within aMaxLength; a hit returns 1. Otherwise it adds a tooltip
		 * for every element within the sight length of 10 and returns their count. Any Throwable
		 * is logged and 0 is returned.
		 */
		public int addTooltip(DOMData aTooltipDoc,Point aP, CarsSight aSight, int aMaxLength)
		{  int iRet=0;
		   try{ 
				   Point2D  aCoord  = aSight.getCoord(aP);
		 		   if(aCoord!=null){ 
					   				CarDriveGPS aGPS = findGPS(aSight,aCoord,aSight.getLength(aMaxLength));
									if(aGPS!=null) { aGPS.getTooltipXML(aTooltipDoc, aSight, aCar == null); iRet=1; } else {
													   	ArrayList<CarDrivePoint> aPs=finds(aSight,aCoord,10); 
													   	if(aPs!=null) {		
													   				int  i=aPs.size(); while(--i>=0){ CarDrivePoint aCur=aPs.get(i); if(aCur!=null ) { aCur.getTooltipXML(aTooltipDoc, aSight, aCar == null); iRet++; }  }
	 														 return iRet;
													   }
					     	   }
			      }
		  } catch(Throwable e) { aSight.log(e); }	
		  return iRet;
		}
		
		
		/**
		 * Adds a tooltip for the single nearest element within the sight length of 10. This also
		 * moves the selection through find.
		 */
		public int addTooltipOld(DOMData aTooltipDoc,Point aP, CarsSight aSight)
		{
		   try{ 
				   Point2D  aCoord  = aSight.getCoord(aP);
		 		   if(aCoord==null ) return 0;
		 		   
			       CarDrivePoint aCur = find(aSight,aCoord,aSight.getLength(10)); 
	 		  
			       if(aCur==null ) return 0;
			       else {  aCur.getTooltipXML(aTooltipDoc, aSight, aCar == null);  return 1; }
		  } catch(Throwable e) { aSight.log(e); }	
		  return 0;
		}
		
		public int size()
		{
			  return (aDrives!=null)? aDrives.size():0;
		}
		
		/**
		 * Sums the lengths of drive lines only, as an int.
		 */
		public int getSumLength()
		{	CarDrivePoint  aNode;
		    CarDriveLine   aLine;
			int iRet=0,iDrive=aDrives.size(); 
	
			while(--iDrive>=0)
			{
				aNode=aDrives.get(iDrive);  	if(aNode.isLine()) aLine=(CarDriveLine)aNode; else continue;
					
				iRet+=  aLine.getLength();

			} 
			return 	iRet;
		}
		
		/**
		 * Sums the time of drive lines only, whereas FormXML also counts the time of stops.
		 */
		public int getSumTime()
		{	CarDrivePoint  aNode;
 			int iRet=0,iDrive=aDrives.size(); 
			while(--iDrive>=0)
			{
						aNode=aDrives.get(iDrive);	if(aNode.isLine()) iRet+=((CarDriveLine)aNode).getTime();
			} 
			return 	iRet;
		}
}
