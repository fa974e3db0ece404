/*
 * Converts between map coordinates and screen pixels on a tiled web map whose zoom level sets the
 * scale, each level doubling it from 256 pixels for the whole 40075016.69 m equator at level 0.
 * setCenter stores the drawn rectangle and picks the zoom from its width per pixel; getScreenCoord
 * and getMapCoord then project through system 3395 around that rectangle's centre, so setCenter
 * must be called first.
 */
package ee.or.selnevio;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class xGoogleProjection extends Projection {
    private int iGoogleZoom = 0;
    private Rectangle2D aDrawRect = null;
    
  	protected static int pixelsPerMeter = 3272;
	protected static double planetRadius = 6378137.0;
	protected static double planetPixelRadius = planetRadius*pixelsPerMeter;
    
	public xGoogleProjection () {
		super(CS_GM, "Google", "Google");
	}
	
	public boolean isLonLat(Point2D aCenter){
		// Y below 90 is read as latitude in degrees; anything larger is treated as CS_L_EST in
		// getScreenCoord.
		if(aCenter.getY() < 90) return true;
		return false;
	}
	
	public boolean setZoom(double dQ) {
		// 40075016.68557849m / (256 * dQ) = 2^zoom
		double dZoom = 40075016.68557849053800493271186/(dQ*256);
		return setGoogleZoom((int)Math.round(Math.log(dZoom)/Math.log(2)));
	}
	
	public boolean setCenter(Rectangle2D aRect, int iWidth){
		aDrawRect = aRect;
		return setZoom(aRect.getWidth()/((double)iWidth));
	}
	@Override
	public boolean setCenter(Point2D aCenter, int inc){
		return true;
	}
	
	public int getGoogleZoom(){
		return iGoogleZoom;
	}
	
	public void incGoogleZoom(){
		setGoogleZoom(++iGoogleZoom);
	}
	
	public void decGoogleZoom(){
		setGoogleZoom(--iGoogleZoom);
	}
	
	public boolean setGoogleZoom(int googleZoom){
		iGoogleZoom = googleZoom;
		// Zoom is kept in 0..17, so incGoogleZoom and decGoogleZoom stop at the ends.
		if(iGoogleZoom > 17)	iGoogleZoom = 17;
		else if(iGoogleZoom < 0)iGoogleZoom = 0;
		return true;
	}
	
	public void setGoogleZoom(double dGoogleZoom){
		setGoogleZoom((int)Math.round(dGoogleZoom));
	}
	/**
	 * Largest zoom level for the look size; the int variant clamps a zoom into 8..14.
	 */
	public int getGoogleLookSize(){
		return 14;
	}
	public int getGoogleLookSize(int iGoogleZoom){
		if(iGoogleZoom > getGoogleLookSize())iGoogleZoom = getGoogleLookSize();
		else if(iGoogleZoom < 8)			 iGoogleZoom = 8;
		return iGoogleZoom;
	}
	
	/**
	 * Tagastab ekraanikoordinaadi
	 */
    public Point getScreenCoord(Point2D aP0, int iWidth, int iHeight){
    	Point aP = null;    	
    	if(aP0 == null || aDrawRect == null)return aP;
    	double dZoom = getGoogleZoomP();
    	Point2D aPC = getCoord(getGoogleCenter(),  CS_LL, 3395);
    	Point2D aPG = null;
    	if(isLonLat(aP0))	aPG = getCoord(new Point2D.Double(aP0.getX(), aP0.getY()), CS_LL, 3395);
    	else				aPG = getCoord(new Point2D.Double(aP0.getX(), aP0.getY()), CS_L_EST, 3395);
    	// Pixels per meter on the 3395 plane: at zoom 10, 2^10·256/(2π) ≈ 41722 divided by 6378137
    	// ≈ 0.00654, so a point 1000 m east of the centre lands about 7 pixels right of the screen
    	// middle.
    	double scaled_radius = dZoom/planetRadius;
    	int iX = (int)Math.round(scaled_radius*(aPG.getX() - aPC.getX())) + iWidth/2;
    	// Screen y grows downward, so the northing difference is subtracted.
    	int iY = iHeight/2 - (int)Math.round(scaled_radius*(aPG.getY() - aPC.getY()));    	
    	aP = new Point(iX, iY);
    	return aP;
    }

    public Point2D getGoogleCenter(){
		return new Point2D.Double(aDrawRect.getCenterX(),aDrawRect.getCenterY());
	}
    /**
     * Tagastab tegelik geograafilise koordinaadi etteantud ekraankoordinaadi kohta.
     */
	public Point2D getMapCoord(Point aP0, int iWidth, int iHeight){
		Point2D aP = null;    	
    	if(aP0 == null)return aP;
    	double dZoom = getGoogleZoomP();
    	double scaled_radius = dZoom/planetRadius;
    	Point2D aPC = getCoord(getGoogleCenter(),  CS_LL, 3395);
    	// Inverse of getScreenCoord; the result is converted from 3395 back to CS_LL.
    	double dX = (aP0.x - iWidth/2)/scaled_radius + aPC.getX();
    	double dY = (iHeight/2 - aP0.y)/scaled_radius + aPC.getY();
 	    aP = getCoord(new Point2D.Double(dX, dY), 3395, CS_LL);
    	return aP;
	}
	
	public Point2D getMapCoord(Point aP0, int iWidth, int iHeight, int iProj){
		Point2D aP = null;    	
    	if(aP0 == null)return aP;
    	double dZoom = getGoogleZoomP();
    	double scaled_radius = dZoom/planetRadius;
    	Point2D aPC = getCoord(getGoogleCenter(),  CS_LL, 3395);
    	double dX = (aP0.x - iWidth/2)/scaled_radius + aPC.getX();
    	double dY = (iHeight/2 - aP0.y)/scaled_radius + aPC.getY();
    	aP = new Point2D.Double(dX, dY);
    	// Same inverse, but returned in iProj, skipping the conversion when that is already 3395.
    	if(iProj != 3395)aP = getCoord(aP, 3395, iProj);
 	    return aP;
	}
	
	
	/**
	 * gP = 256*2^gZ/(2*Pi)
	 */
	public double getGoogleZoomP() {
		return Math.pow(2,getGoogleZoom())*256/2/Math.PI;
	}
	
	public double getGoogleZoomQ() { // Meetrit pikslis
		// Meters per pixel at the equator: at zoom 17 about 1.19, so getLength turns 100 pixels
		// into about 119 m and back.
		return 40075016.68557849053800493271186/(Math.pow(2,getGoogleZoom())*256);
	}
	
	@Override
	public double getLength(int iL) {
		return getGoogleZoomQ()*iL;
	}
	
	@Override
	public int getLength(double dL) {
		return (int)Math.round(dL/getGoogleZoomQ());
	}
}
