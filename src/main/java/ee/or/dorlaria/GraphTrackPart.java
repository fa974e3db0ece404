/*
 * Stores one step of a track: a node, the edge leading on, an optional point list in travel
 * direction, and its own time and length. GraphTrack creates and orders these parts. Each part
 * draws itself either as an SVG polyline or onto a Graphics2D, and writes its edge and figures to
 * XML.
 */
package ee.or.dorlaria;

import ee.or.selnevio.MapGraphic;
import ee.or.selnevio.MapGraphicSVG;
import ee.or.selnevio.Projection;
import ee.or.is.DOMData;
import ee.or.is.GlobalFunc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Point2D;

import org.w3c.dom.Node;

/**
 * Single path in Track
 * 
 *
 */

public class GraphTrackPart {
    private GraphNode aNode = null;

    public GraphNode getNode() {
        return aNode;
    }
    
    public void setNode( GraphNode aNode ) {
        this.aNode = aNode;
    }

    private GraphEdge aEdge = null;

    public GraphEdge getEdge() {
        return aEdge;
    }
    
    public void setEdge( GraphEdge aEdge ) {
        this.aEdge = aEdge;
    }

    public int getSourceID() {
        return aEdge != null ? aEdge.getSourceID() : 0;
    }
    
    public int getEndID() {
        return aEdge != null ? aEdge.getEndID() : 0;
    }
    
    /**
     * Optional point list in travel order; when set, draw uses it in preference to the edge's
     * geometry.
     */
    private Point2D[] aPath = null;

    public Point2D[] getPath() {
    	return aPath;
    }
    
    /**
     * With bRotate the points are copied in reverse, so [p0, p1, p2] is stored as [p2, p1, p0].
     */
    public void setPath( Point2D[] aPath, boolean bRotate ) {
        if( aPath != null && bRotate ) {
            // reversed copy of path
        	int n = aPath.length;
        	this.aPath = new Point2D[n];
            int i     = n;
            int iFrom = 0;
            
            for( ; --i >=0; iFrom++)  
                this.aPath[i] = aPath[iFrom];
        } else {
            // Without rotation the caller's array itself is stored, so later changes to that array
            // show here.
            this.aPath =  aPath;
        }
    }
    
    private int iTime = 0;
    
    public int getTime() {
        return iTime;
    }
    
    public void setTime( int iTime ) {
        this.iTime = iTime;
    }

    private int iLength = 0;
    
    public int getLength() {
        return iLength;
    }

    public void setLength( int length ) {
        this.iLength = length;
    }
    
    private int iNodeId = 0;
    
    public int getNodeID() {
        // paths have no node, get saved id
        return aNode != null ? aNode.getID() : iNodeId;
    }
    
    public void setNodeId( int iNodeId ) {
        this.iNodeId = iNodeId;
    }
    
    /**
    	single part of Graph Track
    */
    
    public GraphTrackPart( GraphNode aNode, GraphEdge aEdge ) {
        this.aNode  = aNode;
        this.aEdge  = aEdge;
	}
	
    public boolean isRotateXXX() {
        // The same test GraphTrack.add uses: true when the part's node is the edge's end.
        boolean bRotate = aEdge != null && aNode != null ? aEdge.getEnd().equals(aNode) : false; 
        return bRotate;  
    }
	
    /**
     * draw single segment with color
    */
    public void draw( MapGraphic MapGr ) {
        draw( MapGr, false, false );
    }
    
     /** 
    * draw  Edge with color
    */ 
    public void draw( MapGraphic MapGr, boolean bDir, boolean bFull ) {
        // an SVG document has no gr (own WMS with SVG="true", png/svg): the template "Path", as GraphPath.draw
        Point2D[] aPs = MapGr.gr != null ? null : aPath != null ? aPath : aEdge != null ? aEdge.getFullPath() : null;
        // With no Graphics2D the part goes out as an SVG polyline using the Path template, its
        // points projected from CS_L_EST to the map projection and then to map coordinates; that
        // case needs an SVG graphic for the cast.
        if( aPs != null ) ((MapGraphicSVG)MapGr).drawPolyline( "Path", null, null, MapGr.getCoords( Projection.getCoords( aPs, Projection.CS_L_EST, MapGr.getProjection() )));
        if( MapGr.gr == null ) return;
    	Color aOldColor = MapGr.gr.getColor();
        MapGr.gr.setColor( Color.blue );
        
        // The cast needs the current stroke to be a BasicStroke; the old colour and stroke are put
        // back at the end so later drawing is unchanged.
        BasicStroke aOldStroke = (BasicStroke)MapGr.gr.getStroke();
        // need wider
        MapGr.gr.setStroke( new BasicStroke( aOldStroke.getLineWidth()+2 ));
        
        if( aPath != null ) {
            // An own point list is wrapped in a temporary GraphEdge so the edge drawing code can
            // be reused.
            GraphEdge aE = new GraphEdge();
            aE.setPath( aPath );
            aE.draw( MapGr,  bDir, bFull  );
        } else if( aEdge != null ) {
            aEdge.draw( MapGr, bDir, bFull  );
        }
        
        MapGr.gr.setColor( aOldColor );
        MapGr.gr.setStroke( aOldStroke );
    }
	
    /**
    	put info to XML node
    	@param Row 	XML Dom node

    */
    public void setXML( DOMData Doc, Node Row ) {

        // Edge fields are written first, then the part's own time and length, each in raw and
        // formatted form.
        if( aEdge != null ) {
            aEdge.setXML( Doc, Row );
        }

	    Doc.setChildNodeValue( Row, "time", iTime);
	    Doc.setChildNodeValue( Row, "time_h", GlobalFunc.getTimeHM2( iTime ));
	    
	    Doc.setChildNodeValue( Row, "length_km", GlobalFunc.getLengthKM( iLength ));
	    Doc.setChildNodeValue( Row, "length", iLength);
	}
}
