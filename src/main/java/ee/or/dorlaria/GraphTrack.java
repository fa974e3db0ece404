/*
 * Holds a route through the graph as an ordered list of parts, each pairing a node with the edge
 * leading on from it, plus time and length totals and start and end labels. create walks a chain
 * of best entries backwards from an end node to a given start id. It prepends parts so the list
 * ends up in travel order, and sums edge times and lengths on the way; the variant form picks one
 * alternative chain first. swap reverses the list and shifts edges by one place. A finished track
 * is written out by setXML, drawn part by part, or joined into one GeomLine.
 */
package ee.or.dorlaria;

import ee.or.sollavan.GeomLine;
import ee.or.selnevio.MapGraphic;
import ee.or.selnevio.MapGraphicSVG;
import ee.or.selnevio.Projection;
import ee.or.is.DOMData;
import ee.or.is.GlobalData;
import ee.or.is.GlobalDate;
import ee.or.is.GlobalFunc;
import ee.or.is.GlobalGIS;
import ee.or.is.Log;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * List of parts of track
 *
 */

public class GraphTrack extends ArrayList<GraphTrackPart>
{
	private static final long serialVersionUID = 1L;

	// sum length
	private int iSumLength = 0;

	public int getSumLength() {
		return iSumLength;
	}
	
	/**
	 * Total of the edge times along the track, built up by create together with iSumLength; the
	 * setters let callers overwrite either total.
	 */
	private int iSumTime = 0;

    public int getSumTime() {
    	return iSumTime;
    }

    public void setSumLength( int iSumLength ) {
        this.iSumLength = iSumLength;
    }

    public void setSumTime( int iSumTime ) {
        this.iSumTime = iSumTime;
    }

    /**
     * Label written to XML as start; create sets it, and setXML falls back to the first part's
     * node id when it is null.
     */
    private String sStartName = null;

    public String getStartName() {
        return sStartName;
    }
    
    public void setStartName( String sStartName ) {
        this.sStartName = sStartName;
    }

    /**
     * Label written to XML as end; when null, setXML uses the last part's node id instead.
     */
    private String sEndName = null;
    public String getEndName() {
        return sEndName;
    }
    
    public void setEndName( String sEndName ) {
        this.sEndName = sEndName;
    }

    /**
     * track to optimal path, connecting two nodes
     *
     * @param iNodeS - id of start vertex in graph
     * @param aNodeE - end vertex in graph
     * @param aOpt  optimal path
     */
    public void create( int iNodeS, CalcGraphNode aNodeE, CalcBest aOpt ) {
        // Only the totals are reset; the parts list is not cleared, so a track that is reused
        // needs removeAll before create.
        iSumTime = 0;
        iSumLength = 0;

        // The end node goes in first with no edge, and every later part is inserted before it, so
        // the last part built here always has a null edge.
        add( aNodeE.getNode(), null);
        sStartName = "A";
        // getEnd minus one picks the suffix: a getEnd of 1 or less gives B, and a getEnd of 3
        // gives B2.
        int iEnd = aNodeE.getEnd()-1;
		sEndName = iEnd > 0 ? "B"+iEnd : "B";
	    
	    // one edge
        for( ; aOpt != null; ) {
	    	// A best entry without an edge marks the start of the chain and ends the walk.
	    	CalcGraphEdge aEdge = aOpt.getEdge();
	    	if( aEdge == null ) 
	            break;
	    	aEdge.bPath = true;

	        iSumLength += aEdge.iLength;
	        iSumTime   += aEdge.iTime;

	    	// replace to start
	    	CalcGraphNode aNodeS = aEdge.getSource();
	        {
	            // Edges may be stored in either direction, so the earlier node is whichever
	            // endpoint is not the node just left: if the source is the current node, the edge
	            // is walked end to source.
	            if( aNodeS.equals( aNodeE )) // from 'from' to end
	            	aNodeS = aEdge.getEnd();
	            else
	            	aNodeS = aEdge.getSource();

		        // Prepending keeps travel order; for S to X to E the list goes [E], then [X with
		        // edge X-E, E], then [S with edge S-X, X with edge X-E, E].
		        add( 0, aNodeS, aEdge );

	    	}

	        aNodeS.bPath = true;
        
	        if( Log.isDebug(99) ) {
	        	Log.info("node "+aNodeS.getID()+" "+iSumTime+" "+iSumLength+" "+
	                aEdge.getSourceID()+"->"+aEdge.getEndID());
	        }
	            
	        // Stops once the start vertex id is reached; otherwise the predecessor entry supplies
	        // the next edge back.
	        if( aNodeS.getID() == iNodeS ) {
	        	aOpt = null; // break;
	        } else { 
	        	aOpt = aOpt.getPrevBest();
	        }
	        aNodeE = aNodeS;
	    }
	        
	    if( Log.isDebug(95)) {
	        Log.info(" sum time="+iSumTime+" length="+iSumLength);
	    }	    
    }
    
    /**
     * Builds from the node's stored best entry; with a null node or no best entry the track is
     * left as it was.
     */
    public void create( int iNodeS, CalcGraphNode NodeE ) {
        CalcBest aOpt = NodeE != null ? NodeE.getOpt() : null;
        if( aOpt != null ) {
             create( iNodeS, NodeE, aOpt );
    	}
    }

    /**
     * create tracks for variants
     */
    public void create( int iNodeS, CalcGraphNode NodeE, int iVariant ) {
        // Only a CalcBestVariants entry carries variants; for any other best entry, or none,
        // nothing is built and the names stay as they were.
        CalcBest aOpt = NodeE != null ? NodeE.getOpt() : null;
        if( aOpt != null && aOpt instanceof CalcBestVariants )  {
            aOpt = ((CalcBestVariants)aOpt).getVariant( iVariant );
            if( aOpt != null ) {
                create( iNodeS, NodeE, aOpt );
            }
            // Written after create, which always sets A, so variant 2 gets A2; it is written even
            // when that variant is missing.
            sStartName = iVariant > 0 ? "A"+iVariant : "A";
        }
    }

    /**
     * from <- -> to swap all
     *
     */
    public void swap() {
        // reverse the parts
        Collections.reverse( this );
        // Each part takes the edge of the part after it. The last part keeps its own edge.
        int i = 0;
        // Example: [S/eSX, X/eXE, E/null] reversed is [E/null, X/eXE, S/eSX], then shifting gives
        // [E/eXE, X/eSX, S/eSX].
        while( ++i < size() ) {
            GraphTrackPart Res = get( i );
            GraphEdge aEdge1 = Res.getEdge();
            Res = get( i-1 );
            Res.setEdge( aEdge1 );
        }
    }
    
    
    /**
     * add segment at end of list
     *
     * @param aNode current node
     * @param aEdge current edge
     */
    public void add( GraphNode aNode, GraphEdge aEdge ) {
        super.add( new GraphTrackPart( aNode, aEdge ));
    }
    
    /**
     * add segment at position
     *
     * @param aNode current node
     * @param aEdge  connect edge
     */
    public void add( int iPos, GraphNode aNode, GraphEdge aEdge ) {
        super.add( iPos, new GraphTrackPart( aNode, aEdge ));
    }
    
    /**
     * add segment at position
     *
     * @param aNode current node
     * @param aEdge  connect edge
     *
     */
    public void add( int iPos, CalcGraphNode aNode, CalcGraphEdge aEdge ) {
        // Ids above zero keep the real GraphNode; a negative id keeps no node, so the part stores
        // the id for getNodeID, and an id of zero stores neither, giving 0.
        int iNodeId = aNode.getID();
        GraphTrackPart aPart = new GraphTrackPart( iNodeId > 0 ? aNode.getNode() : null, aEdge.getEdge() );
        // True when the part's node is the edge's end, meaning the edge is walked end to source,
        // so setPath stores its points reversed.
        boolean bRotate = aEdge != null && aNode != null ? aEdge.getEnd().equals(aNode) : false; 

        aPart.setPath( aEdge.getPath(), bRotate );
        if( iNodeId < 0 ) // oper GraphNode null, have node id
            aPart.setNodeId( iNodeId );

        super.add( iPos, aPart );
    }

    public GraphEdge getEdge( int i ) {
         return get(i).getEdge();
    }

    public GraphNode getNode( int i ) {
        return get(i).getNode();
    }

    /**
     * length of track
     *
     */
    public int getLength() {
    	// Sums the lengths stored on the parts, which is kept apart from iSumLength, the total
    	// create builds from the edges.
    	int iLength=0;
        for( int i=0; i < size(); i++ ) {
            GraphTrackPart aPart = get(i);
            iLength += aPart.getLength();
        }
        return(iLength);
    }
    
    /**
    	remove all parts
    */
    public void removeAll() {
    	// Removes from the last index down so no remaining element has to shift; this no-argument
    	// form is separate from ArrayList.removeAll(Collection).
    	int i=size();        
        for( ; --i >= 0; )
            remove( i );
    }
    
    /**
     * Needs at least one part, since the first and last parts are read directly; start and end
     * each appear twice, once as a text label and, when the node exists, as an element with coord
     * and name.
     */
    public void setXML( DOMData aDoc, Node aRoot ) {
		// if full add route number and name, FROM, TO
		aDoc.addChildNode( aRoot, "start", sStartName != null ? sStartName : Integer.toString( get(0).getNodeID()) );
		aDoc.addChildNode( aRoot, "end", sEndName != null ? sEndName : Integer.toString(get(size()-1).getNodeID()) );

    	aDoc.addChildNode(aRoot, "dSumCost", GlobalDate.getTimeHM(getSumTime()));
    	// The length total is scaled by 0.001 and formatted with one decimal, so 12345 becomes
    	// 12.345 before formatting.
    	aDoc.addChildNode(aRoot, "dSumKm", GlobalData.DoubleToString(getSumLength()*0.001, 1));
    	
        aDoc.addChildNode(aRoot, "sum_time", getSumTime() );
        aDoc.addChildNode(aRoot, "sum_time_h", GlobalDate.getTimeHM(getSumTime()) );
        aDoc.addChildNode(aRoot, "sum_length", getSumLength() );
        aDoc.addChildNode(aRoot, "sum_length_km", GlobalFunc.getLengthKM(getSumLength()));
    
    	// add coord node
        {
            GraphTrackPart Res = get( 0 );
            GraphNode aNode = Res.getNode();
            if( aNode != null ) {
                Node aStart = aDoc.createChildNode(aRoot, "start" );
                aDoc.addChildNode(aStart, "coord", GlobalGIS.toString( aNode.getCoord()));
                aDoc.addChildNode(aStart, "name", aNode.getShortName() );
            }
        }

        {
        	// The end element comes from the last part, which is the end node after create.
        	int iCount = size()-1;
        	GraphTrackPart Res = get(iCount);
            GraphNode aNode = Res.getNode();
            if( aNode != null ) {
                Node aEnd = aDoc.createChildNode(aRoot, "end" );
                aDoc.addChildNode(aEnd, "coord", GlobalGIS.toString( aNode.getCoord()));
                aDoc.addChildNode(aEnd, "name", aNode.getShortName() );
            }
        }
	}

    /**
     * draw Graph Track
     *
     * @param MapGr graphic of draw
     */
    public void draw( MapGraphic MapGr ) {
        // The cast means only a MapGraphicSVG can be drawn here; each part then draws with its
        // direction and full flags off.
        MapGraphicSVG aMapGrSVG = (MapGraphicSVG)MapGr;
        
        for( int i=0; i < size(); i++ ) {
            GraphTrackPart aPart = get(i);
            aPart.draw( aMapGrSVG );
        }
    }

    /**
     * Adds one path element under the document root for each track, in list order, and fills it
     * through the instance setXML; a null list adds nothing.
     */
    public static void setXML( DOMData aDoc, ArrayList<GraphTrack> aTracks ) {
        Node aPath;
        Node aRoot = aDoc.getRootNode();
        if( aTracks != null ) {
            for( int i=0; i < aTracks.size(); i++ ) {
                aPath = aDoc.addChildNode(aRoot, "path");
                GraphTrack aTrack = aTracks.get( i );
                aTrack.setXML( aDoc, aPath );
            }
        }
    }

    /**
     * find Graph Track by names
     */
    public static GraphTrack getTrack( ArrayList<GraphTrack> aTracks, String sNameStart, String sNameEnd ) {
        // Returns the first track in list order whose start and end names both match exactly, else
        // null; every track checked before a match needs non-null names, since equals is called on
        // them.
        if( aTracks != null ) {
            for( Iterator iterator = aTracks.iterator(); iterator.hasNext(); ) {
                GraphTrack aTrack = (GraphTrack)iterator.next();
                if( aTrack.getStartName().equals( sNameStart ) && aTrack.getEndName().equals( sNameEnd ))
                    return aTrack;
            }
        }
        return null;
    }

    /**
     * find start point
     *
     * @return point
     */
    public Point2D getStartPoint() {
        // if path
        if( size() > 0 ) {
            GraphTrackPart aPart = get( 0 );
            // The first point of the first part's path; an empty track gives null.
            return aPart != null ? aPart.getPath()[0] : null;
        }
        return null;
    }
    
    /**
     * make path from Track
     *
     * @return path
     */
    public GeomLine getPath() {
        // Joins every part's point list in list order into one line in the Projection.CS_L_EST
        // system, the system parts are projected from when drawn.
        GeomLine aPath = new GeomLine( Projection.CS_L_EST );
        for(GraphTrackPart aPart : this ) {
        	aPath.addCoords( aPart.getPath());
        }
        return aPath;
    }
}
