package ee.or.selnevio;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Snapshot of a map view, holding its center, the ratio of draw width to clip width and its
 * projection, which gotoHistory later applies to a sight before marking it for redraw.
 */
public class SightHistory {
	private double dX = 0; 		// aDrawRect.getMinX()+0.5*aDrawRect.getWidth()
	private double dY = 0; 		// aDrawRect.getMinY()+0.5*aDrawRect.getHeight()
	private double dQ = 0; 		//aDrawRect.getWidth()/aClipRect.getWidth()
	private int iProjection = 0;

	public SightHistory(GISSight Sight) {
		if( Sight == null || Sight.ClipRect == null || Sight.DrawRect == null) return;
		this.dX = Sight.DrawRect.getMinX()+0.5*Sight.DrawRect.getWidth();
		this.dY = Sight.DrawRect.getMinY()+0.5*Sight.DrawRect.getHeight();
		this.dQ = Sight.DrawRect.getWidth()/Sight.ClipRect.getWidth();
		this.iProjection = Sight.getProjection();
	}

	public void gotoHistory(GISSight Sight) {
		if( Sight == null || Sight.ClipRect == null || Sight.DrawRect == null) return;
		// A zero ratio means the constructor skipped an incomplete sight.
		if( this.dQ<= 0) return;
		int iMapProjection = Sight.getProjection();
		double dXc = this.dX;
		double dYc = this.dY;
		// stored center is converted to the current map projection
		if( this.iProjection != iMapProjection) {
			Point2D aP = Sight.getCoord(new Point2D.Double(this.dX, this.dY), this.iProjection, iMapProjection);
			dXc = aP.getX();
			dYc = aP.getY();
		}
		if( Sight.isGoogle()) {
			Sight.setGoogleZoom(this.dQ);
			Sight.fitGoogleZoom(dXc, dYc);
		}
		else {
			// The ratio is reapplied to the current clip size, so the scale is kept; for example,
			// ratio 2 with an 800x600 clip gives a 1600x1200 view around the stored center.
			double dW = Sight.ClipRect.getWidth()*this.dQ;
			double dH = Sight.ClipRect.getHeight()*this.dQ;
			Sight.DrawRect =  new Rectangle2D.Double(dXc-dW*0.5,dYc-dH*0.5,dW,dH);
		}
		Sight.setRedraw(true);
	}
}
