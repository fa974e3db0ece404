package ee.or.dorlaria.osm;

import ee.or.dorlaria.CalcGraphEdge;

import java.awt.geom.Point2D;

/**
 * OSM edge for calculations
 * 
 *
 */
public class OsmCalcRoad extends CalcGraphEdge {
     /**
     * road edge
     */
	public OsmCalcRoad( OsmRoad aRoad ) {
		super( aRoad );
		// With no road, time and length keep the base defaults.
		if( aRoad != null ) {
		    setTime( aRoad.getTime());
            setLength( aRoad.getLength());
        }
	}
	
	public boolean isCar() {
	    // An edge without a road passes this test; only a road lacking car access fails. The same
	    // rule holds for the bike, foot and flag tests below.
	    if( getEdge() != null && ((OsmRoad)getEdge()).isCar() == false )
	        return false;
	    return true;
	}

    public boolean isBike() {
        if( getEdge() != null && ((OsmRoad)getEdge()).isBike() == false )
            return false;
        return true;
    }
	
    public boolean isFoot() {
        if( getEdge() != null && ((OsmRoad)getEdge()).isFoot() == false )
            return false;
        return true;
    }
	
    public boolean isFlag( int iFlag ) {
        if( getEdge() != null && ((OsmRoad)getEdge()).isFlag( iFlag ) == false )
            return false;
        return true;
    }
    
	/**
	 * standard 
	 */
    public boolean isOK() {
        return isFlag( 7 );
    }
	
    /**
     * distance from source 
     * 
     * @param aPoint point position
     * @return double cost of source distance 
     */
    public double distanceSource( Point2D aPoint ) {
        // Requires a road; its type is read without a null check.
        double dCost = super.distanceSource( aPoint );

        // get road class, decrease of source distance
        int iClass = ((OsmRoad)getEdge()).getType();
        // Both road-class bands halve the cost. For example, 100 becomes 50 for any class up to
        // 20; higher classes keep the full cost.
        if( iClass <= 10 ) {
            dCost *= 0.5;
        }else if( iClass <= 20) {
            dCost *= 0.5;
        }
        return dCost;
    }

    /**
     * distance from end
     * 
     * @param aPoint point position
     * @return double cost of end distance 
     */
    public double distanceEnd( Point2D aPoint ) {
        double dCost = super.distanceEnd( aPoint );

        // get road class, decrease of end distance
        int iClass = ((OsmRoad)getEdge()).getType();
        // Example: a cost of 90 becomes 30 for class up to 10, 45 for class 11 to 20, and stays 90
        // above 20.
        if( iClass <= 10 ) {
            dCost  /= 3.;
        } else if( iClass <= 20 ) {
            dCost  /= 2.;
        }
        return dCost;
    }
    
	public boolean isGood() {
	    // Roads of type above 20 are not good. An edge without a road counts as good.
	    if( getEdge() != null && ((OsmRoad)getEdge()).getType() > 20 )
	        return false;
	    return true;
	}
}
