/*
 * Adapts the calculation graph to OSM roads: createEdge wraps road edges in OsmCalcRoad and keeps
 * only those matching the current flag, so the flag must be set before edges are built. Three
 * scans over the built graph report suspect geometry: nodes close to an edge, nodes lying on an
 * edge without sharing it, and car edges that cross without a common node. Each scan clears the
 * caller's list, fills it and returns whether it is non-empty. Drawing helpers colour edges by
 * calculation state and draw the best paths into SVG.
 */
package ee.or.dorlaria.osm;

import ee.or.selnevio.GISSight;
import ee.or.selnevio.MapGraphic;
import ee.or.selnevio.MapGraphicSVG;
import ee.or.is.GlobalGIS;
import ee.or.dorlaria.CalcGraph;
import ee.or.dorlaria.CalcGraphEdge;
import ee.or.dorlaria.CalcGraphNode;
import ee.or.dorlaria.GraphEdge;
import ee.or.dorlaria.GraphNode;
import ee.or.dorlaria.GraphPath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 *  OSM Graph for calculation
 *
 */

public class OsmCalcGraph extends CalcGraph {
    /**
     * type flag for good edges array
     */
    private int iFlag = 0; 

    /**
     * check restriction
     */
    public boolean isRestrictions() {
        // Passes the current edge flag to the underlying road graph's restriction check.
        return getGraph().isRestrictions( iFlag );
    }
    
    /**
     * Read by createEdge, so it only affects edges created after the call; a negative value turns
     * the filter off.
     */
    public void setFlag( int iFlag ) {
        this.iFlag = iFlag;
    }
    
    /**
     * Only stored and returned here.
     */
    private boolean bUTurnAllowed;
    
    public boolean isUTurnAllowed() {
        return bUTurnAllowed;
    }
    
    public void setUTurnAllowed( boolean bUTurnAllowed ) {
        this.bUTurnAllowed = bUTurnAllowed;
    }

	public OsmCalcGraph( OsmRoadGraph Gr ) {
		super( Gr );
	}
	
	/**
	 * A null edge still gets an empty OsmCalcRoad; a road without the flag gives null, so it never
	 * becomes a calculation edge.
	 */
	public CalcGraphEdge createEdge( GraphEdge aEdge ) {
		CalcGraphEdge aCEdge = null;
		if( aEdge == null) {
		    aCEdge = new OsmCalcRoad( null );
		} else if( iFlag < 0 || ((OsmRoad)aEdge).isFlag( iFlag )) {
            aCEdge = new OsmCalcRoad( (OsmRoad)aEdge );
            // Roads that fail isOK, which checks flag 7, stay in the graph with their time forced
            // to 1.
            if(!aCEdge.isOK())
                aCEdge.setTime(1);
        }
		return aCEdge;
	}
	
	public void drawXXX( MapGraphic MapGr ) {
   	 	Color OldColor = MapGr.gr.getColor();
    	Stroke OldStroke = MapGr.gr.getStroke();
        MapGr.gr.setStroke( new BasicStroke(2) );

        MapGr.gr.setColor( new Color( 240 ));
        MapGr.gr.setStroke( new BasicStroke(3) );
        MapGr.gr.setColor( Color.red );

        MapGr.gr.setStroke( OldStroke );
   	 	MapGr.gr.setColor( OldColor );
    }
	
	/**
	 * Draws only edges that have a best entry from either side: blue when neither side's
	 * calculation is marked done, red otherwise.
	 */
	public void drawXX( MapGraphic MapGr ) {
   	 	Color OldColor = MapGr.gr.getColor();
    	Stroke OldStroke = MapGr.gr.getStroke();
        
        for( int i=getEdgesSize(); --i >=0 ; ) {
            OsmCalcRoad aEdge = (OsmCalcRoad)getEdgeAt( i );
            if( aEdge != null && (aEdge.getCalcBestS() != null || aEdge.getCalcBestE() != null) ) {
                if ( !aEdge.isCalcS() && !aEdge.isCalcE()) {
                    MapGr.gr.setColor( Color.blue );
                } else {
                    MapGr.gr.setColor( Color.red );
                }
                aEdge.draw( MapGr );
            }           
        }
        
        MapGr.gr.setStroke( OldStroke );
   	 	MapGr.gr.setColor( OldColor );
    }

    public void close() {
    }

    public void zeroChoose() {
       super.zeroChoose();
    }

    /**
     * find nodes lying near an edge
     */
	public boolean findNotConnectedOld( GISSight aSight, ArrayList<Point2D> Ps ) {
	    Point2D P;
	    
	    // For each node, finds its nearest edge and collects the node's coordinate when the
	    // distance is at most 10.
	    Ps.clear();
        double dLen;
        for( int i = getNodesSize(); --i >= 0; ) {
            CalcGraphNode aNode = getNodeAt( i );
            if( aNode != null ) {
                CalcGraphEdge aEdge = findNearestEdge( aNode );
                if( aEdge != null ) {
                    dLen = aEdge.distance(aNode.getCoord());
                    if( dLen <= 10. ) {
                        P = aNode.getCoord();
                        Ps.add(P);
                        aSight.log(99," addd"+aEdge.getSourceID()+" -> "+aEdge.getEndID());        
                    }
                }
            }
        }
        
	    if (Ps.size() > 0 )
	        return true;
	    return false;
	}

    /**
     * find nodes lying on an edge but not connected to it
     */
	public boolean findNotConnected( GISSight aSight, ArrayList<GraphNode> Ps ) {
        // For each edge, looks for a node within 1 that shares no connected edge with it and lies
        // on the edge itself.
        Ps.clear();
        double dLen;
        CalcGraphEdge aEdge;
        for( int i = getEdgesSize(); --i >= 0; ) {
            aEdge = getEdgeAt( i );
            if( aEdge != null ) {
                CalcGraphNode aNode = findNearestNode( aEdge, 1. );
                if( aNode != null ) {
                    int iE = aNode.getEdgesSize();
                    // The loop breaks with iE at zero or above when a connected edge is found, so
                    // iE below zero means none of the node's edges touch this edge.
                    for( ; --iE >=0; ) {
                        CalcGraphEdge aNEdge = aNode.getEdge(iE);
                        if( aNEdge.isConnected( aEdge ))
                            break;
                    }
                    if( iE < 0 ) {
                        // distanceIn has to be below 1 as well, so only nodes on the edge's inner
                        // part are reported.
                        dLen = aEdge.distanceIn( aNode.getCoord() );
                        if( dLen < 1 ) {
                            Ps.add( aNode.getNode());
                            aSight.log(50," add "+aEdge.getSourceID()+" -> "+aEdge.getEndID()+" node "+aNode.getID() );        
                        }
                    }
                }
            }
        }
          
	    if (Ps.size() > 0 )
	        return true;
	    return false;
	}

	/**
	 * find crossings of car edges without common nodes
	 */
    public boolean findBridges(GISSight aSight, ArrayList<Point2D> Ps ) {
        // Compares car edges pairwise and records where their paths cross without a shared
        // endpoint node.
        OsmCalcRoad aEdge0, aEdge1;
        Point2D aP;

        Ps.clear();
            
        for( int i0 = getEdgesSize(); --i0 >= 0; ) {
            aEdge0 = (OsmCalcRoad)getEdgeAt( i0 );
            if( aEdge0 != null && aEdge0.isCar()) {
                CalcGraphNode aSource0 = aEdge0.getSource();
                Point2D aP0s = aSource0.getCoord();
                
                CalcGraphNode aEnd0 = aEdge0.getEnd();
                Point2D aP0e = aEnd0.getCoord();
    
                double dXmin = Math.min( aP0s.getX(), aP0e.getX());
                double dXmax = Math.max( aP0s.getX(), aP0e.getX());
                double dYmin = Math.min( aP0s.getY(), aP0e.getY());
                double dYmax = Math.max( aP0s.getY(), aP0e.getY());
    
                // Starting below i0 means each unordered pair is checked once.
                for(int i1 = i0; (--i1 >= 0);) {
                    aEdge1 = (OsmCalcRoad)getEdgeAt( i1 );
                    if( aEdge1 != null && aEdge1.isCar()) {
                        CalcGraphNode aSource1 = aEdge1.getSource();
                        CalcGraphNode aEnd1    = aEdge1.getEnd();
                        
                        // Edges sharing any endpoint meet at a node, so they are not reported.
                        if( aSource0.equals( aSource1 ) || aSource0.equals( aEnd1 ) ||
                            aEnd0.equals( aSource1 ) || aEnd0.equals( aEnd1 ))
                            continue;
                        
                        Point2D aP1s = aSource1.getCoord();
                        Point2D aP1e = aEnd1.getCoord();
                        // Endpoint bounding boxes that do not overlap are skipped: edge0 with x
                        // from 0 to 10 against edge1 with x from 12 to 20 fails on 10 < 12.
                        if( dXmin > Math.max( aP1s.getX(), aP1e.getX()) || 
                            dXmax < Math.min( aP1s.getX(), aP1e.getX()) || 
                            dYmin > Math.max( aP1s.getY(), aP1e.getY()) || 
                            dYmax < Math.min( aP1s.getY(), aP1e.getY()) )
                            continue;
                            
                        aSight.log(50," crosses? edge0 "+aEdge0.getPath().length+" "+aEdge0.getSourceID()+" -> "+aEdge0.getEndID()
                                +" edge1 " +aEdge1.getPath().length + " "+aEdge1.getSourceID()+" -> "+aEdge1.getEndID());
                        // Only a non-null crossing point from the full point lists is recorded.
                        aP = GlobalGIS.getCross( aEdge0.getPath(), aEdge1.getPath() );
                        if( aP != null ) {
                            Ps.add( aP );

                            aSight.log( 50, " crosses edge0 "+aEdge0.getSourceID()+" -> "+aEdge0.getEndID()
                                +" edge1 "+aEdge1.getSourceID()+" -> "+aEdge1.getEndID() );
                        }
                    }
                }
            }
        }

        if( Ps.size() > 0 ) {
            return true;
        }
        return false;
    }        

	/**
	 * draw best paths from start point
	 * 
	 * @param aMapGrSVG
	 */
	public void drawPaths( MapGraphicSVG aMapGrSVG ) {
        // draw paths
        ArrayList<GraphPath> aPaths = getPaths();
        if( aPaths != null ) {
            // Paths from getPaths are drawn from the last index to the first; a null list draws
            // nothing.
            for( int i=aPaths.size(); --i >=0;) {
                GraphPath aPath = aPaths.get(i);
                aPath.draw( aMapGrSVG );
            }
        }	    
	}
}
