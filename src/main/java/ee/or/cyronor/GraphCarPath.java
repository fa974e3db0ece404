/*
 * Turns a car's stored trip rows into a graph and renders it as an XML table, as SVG or KML map
 * drawings, and as tooltips. Rows with rid 0 become stop nodes and other rows become movement
 * edges between numbered nodes. The Car field either fixes one car or, when null, lets the graph
 * hold several cars. In that case each method points Car at the current element's car while it
 * works and sets it back to null at the end. Sight.iCurrent picks the selected element: a positive
 * value is a node, a negative value is edge index -iCurrent-1.
 */
package ee.or.cyronor;

import ee.or.db.DbAccess;
import ee.or.sollavan.Geom;
import ee.or.selnevio.DOMDataKML;
import ee.or.selnevio.MapGraphic;
import ee.or.selnevio.MapGraphicSVG;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalFunc;
import ee.or.is.ISServlet;
import ee.or.is.MException;
import ee.or.dorlaria.Graph;
import ee.or.dorlaria.GraphNode;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GraphCarPath extends Graph  {

	/**
	 * The car of the graph, or null for a graph of several cars. load also sets it per row so that
	 * createNode and createEdge stamp each element with that row's car.
	 */
	private Car Car = null;
	public Car getCar() { return Car; }
	public void setCar(Car aCar) { Car = aCar; }
	
	/**
	 * Projection the edge paths were last converted to; draw passes it to toSRID and then stores
	 * the map's current projection.
	 */
	private int iProjection = 0;

	public GraphCarPath() {
		super(100);
	}
		
	public GraphCarPath(Car Car) {
		super(100);
		this.Car = Car;
	}
	
	/**
	 * Drops every point whose x or y is not above zero and keeps the others in order. The array is
	 * returned as is when nothing is dropped, and null when nothing is left. Example:
	 * [(1,1),(0,5),(2,2)] counts n=2, and the back-to-front copy gives [(1,1),(2,2)].
	 */
	public Point2D[] testPath(Point2D[] Path ) {
		Point2D[] NewPath = null;
		
		if (Path != null) {
			int n=Path.length;
			int i=n;
			while (--i >= 0) {
			   if( !( Path[i].getX() > 0 && Path[i].getY() > 0 ) ) n--;
			}
			if( n == Path.length ) return Path;
			if( n  > 0 ) {
				NewPath = new Point2D.Double[n];	
				int j=n;
				i=Path.length;
				while ( --i >= 0 && j >= 0 ) {
				   if( Path[i].getX() > 0 && Path[i].getY() > 0  ) {
					   j--;
					   NewPath[j] = Path[i];
				   }
				}
			}			
			return NewPath;
		}
		return NewPath;
	}

	/**
	 * Reads rows from the cursor's current row onward and chains them into nodes and edges. A
	 * row's path starts a new node when it does not begin within 1.0 of the previous endpoint P. A
	 * nonzero rid adds an edge to a fresh end node, which becomes the start of the next row. rid 0
	 * loads the row into the current node as a stop.
	 */
	public void load(DbAccess Db, CarsSight aSight)  throws MException {
		CarsStore Cars = aSight.getCars();

		GraphNodeCarPath NodeE, NodeS = null;
		int iNode = 0;
		Point2D P = null;
		
		// Remembers whether the graph was for all cars, because the loop overwrites Car with each
		// row's car.
		boolean bAll = (Car == null );

		if(!Db.isEOF() ) do {
			int iCarID = Db.getInt("car_id");
			// The car lookup is cached across consecutive rows of the same car_id. An unknown id
			// skips the row, and inside do-while, continue still advances with Db.next().
			if( Car==null || Car.getID() != iCarID ) {
				Car = Cars.getCarByID( iCarID );
				if( Car == null ) continue;
			}
							
			Point2D[] Path = null;
			Geom aGeom = Car.loadGeom(Db);
			if (aGeom != null) Path = (Point2D.Double[]) aGeom.getCoordsArray();
			else Path = Car.loadPath(Db);
			if (Path==null || Path.length == 0) continue;
			Path = testPath(Path) ;
			if (Path==null || Path.length == 0) continue;
			int iRid = Db.getInt("rid");

			// Example: a previous endpoint at (100,100) and a path starting at (100,100.5) is
			// within 1.0, so the row continues from the current node without a new one.
			if( P == null || Path[0].distance(P) > 1.0 ) {
				// a closed path with rid -1 before any node is skipped
				if( P == null && iRid == -1 && Path[0].distance(Path[Path.length - 1]) < 1.0 ) continue;
				NodeS = createNode(++iNode);
				NodeS.load(Db,aSight);
				insertNode(NodeS);

				P = Path[0];
				NodeS.setCoord(P);
			}
			// After the edge is added, NodeS moves to the end node, so the next connected row
			// starts there.
			if( iRid != 0 ) {					
				NodeE = createNode(++iNode);
				insertNode(NodeE);

				GraphEdgeCarPath Edge;
				if (aGeom != null) Edge = createEdge( NodeS, NodeE, aGeom  );
				else Edge = createEdge( NodeS, NodeE, Path  );
				Edge.load(Db);

				insertEdge(Edge);

				P = Path[Path.length - 1];
				NodeE.setCoord(P);
				NodeS = NodeE;
			} else {
				NodeS.load(Db,aSight);
				NodeS.setCoord(Path[0]);
			}
			
			// The node now in NodeS gets this row's rid. After an edge that is the end node, so
			// only stop rows leave a node with rid 0.
			NodeS.setRid(iRid);
		} while( Db.next() );
		// Restores the multi-car mode so that later methods look up each element's own car.
		if (bAll) Car = null;
	}
 
	/**
	 * Node ids come from load's counter and start at 1; each factory binds the element to the Car
	 * currently set.
	 */
	public GraphNodeCarPath createNode(int iNode) { return new GraphNodeCarPath(Car,iNode); }
	public GraphEdgeCarPath createEdge( GraphNode NodeS, GraphNode NodeE, Point2D[] Path) { return new GraphEdgeCarPath(Car,NodeS, NodeE, Path ); }
	public GraphEdgeCarPath createEdge( GraphNode NodeS, GraphNode NodeE, Geom aGeom) { return new GraphEdgeCarPath(Car,NodeS, NodeE, aGeom ); }

	/**
	 * Moves forward with next() before reading, so the cursor's current row is not used. Each
	 * packet row becomes a node, and each pair of consecutive nodes is joined by an edge without a
	 * path.
	 */
	public void loadGPSData(DbAccess DbPath) throws MException {
		GraphNodeCarPath NodeE, NodeS = null;
		int iNode = 0;

		while( DbPath.next() ) {
			NodeE = new GraphNodeCarPath(Car, ++iNode );
			NodeE.loadGPSData( DbPath );
			insertNode(NodeE);

			if (NodeS != null) {
				GraphEdgeCarPath Edge = new GraphEdgeCarPath( Car,(GraphNode)NodeS, (GraphNode)NodeE,  (Point2D[])null );
				insertEdge(Edge);
			}
		    NodeS = NodeE;
		}	
	}
	
	/**
	 * Needs a non-null Car. The map state set here is read back as the user group id by the node
	 * and edge draw methods.
	 */
	public void drawGPSData(MapGraphic MapGr) {
		MapGr.setState( Car.getUserGroupID() );
		super.draw( MapGr );			
	}

	/**
	 * Widens a box narrower than 4000 to width 4000 around the same centre. Height is set to 4000
	 * only when it is at most 10 as well. Example: x 100..1100 and y 50..55 become x -1400..2600
	 * and y -1947.5..2052.5.
	 */
	public Rectangle2D getDrawRect() {
		Rectangle2D DrawRect = super.getDrawRect();
		
		if (DrawRect != null) {
			double dW = DrawRect.getWidth();
			if (dW < 4000) {
				dW = 4000;
				double dX =  DrawRect.getCenterX() - dW/2;
				double dY = DrawRect.getMinY();
				double dH = DrawRect.getHeight();
				if (dH <= 10) {
					dH = 4000;
					dY =  DrawRect.getCenterY() - dH/2;
				}
				DrawRect.setRect(dX, dY, dW, dH);
			}
		}
		return DrawRect;
	} 

	
	/**
	 * Builds the trip table: each edge row is preceded by the stop nodes whose id is up to the
	 * edge's source id, and leftover stops follow the last edge. Time sums stops and edges; length
	 * sums edges only.
	 */
	public DOMData FormXML(CarsSight Sight, HttpServletRequest Request) throws ExceptionIS  {
  		int iCurRow = -1;
		int iRet =  ISServlet.getParameterInt( Request, "ID_RETURN" );

		// A positive ID_RETURN chooses a row by position, for example 103 selects row 3. That row
		// then replaces Sight.iCurrent.
		if (iRet > 0 ) {
			iCurRow = iRet - 100;
			iRet = 2;
		} else iRet = ( Sight.iCurrent== 0 ? 0 : 2 );
		
		boolean bAll = false;
		DOMData Doc = Sight.getTemplate();

		// With no fixed car, the table shows only the car of the selected node or edge. If no such
		// element or car is found, the template is returned without rows.
		if( Car == null) {
			bAll = true;
			if( Sight.iCurrent >= 0 ) { 
				GraphNodeCarPath Node = (GraphNodeCarPath)Nodes.getByID(Sight.iCurrent );
				if( Node == null ) return Doc;
				Car = Node.Car;
			} 
			else {				
				GraphEdgeCarPath Edge = (GraphEdgeCarPath)Edges.getAt(-Sight.iCurrent-1);
				if( Edge == null ) return Doc;
				Car = Edge.Car;	
			}
			if( Car == null ) return Doc;
		}
		Node Root = Doc.getRootNode();
		Doc.addChildNode(Root, "s_time", GlobalFunc.DateToString( Sight.BegDate ) );
		Doc.addChildNode(Root, "e_time", GlobalFunc.DateToString( Sight.EndDate ) );
		Doc.addChildNode(Root, "car_name", Car.getName() );
		Doc.addChildNode(Root, "return",  iRet);
		
		int iRow = 0, iNodeID = 0;
		long  lSumT = 0;
		long  lSumL = 0;

		for( int iEdge=0; iEdge < Edges.size(); iEdge++ ) {
			GraphEdgeCarPath Edge = (GraphEdgeCarPath)Edges.getAt(iEdge);
			if( bAll && !Edge.Car.equals(Car) ) continue;
						
			// iNodeID is shared across edges and the trailing loop, so each node id is visited
			// once and in ascending order.
			for( ;iNodeID<=Edge.Source.getID() ;iNodeID++ ) {
				GraphNodeCarPath Node = (GraphNodeCarPath)Nodes.getByID(iNodeID);
				if (Node==null || Node.getRid() != 0 ) continue;
				if( bAll && !Node.Car.equals(Car) ) continue;

				// When a row position was requested it decides the selection; otherwise the node
				// id is matched against Sight.iCurrent.
				boolean bCur = (iCurRow >= 0 ? (iRow==iCurRow) : (iNodeID==Sight.iCurrent) );
				if (bCur && iCurRow >= 0) Sight.iCurrent = iNodeID;

				Node Row = Doc.createChildNode(Root, "row");
				Doc.addChildNode(Row, "rid",  0 );
				Doc.addChildNode(Row, "cur",  bCur );
				Doc.addChildNode(Row, "date", GlobalFunc.DateToString( Node.Date ) );
				Doc.addChildNode(Row, "time", GlobalFunc.getTimeHM( Node.iTime) );
				Doc.addChildNode(Row, "state", Node.iState );

				int iCarState = Car.getCarState(Node);
				Doc.addChildNode(Row, "car_state", iCarState );
				Doc.addChildNode(Row, "car_state_name", Car.getCarStateName(iCarState) );
				 
				lSumT += Node.iTime;
				iRow++;
			}

			// Edges are matched by index, in the same negative encoding that Sight.iCurrent uses.
			boolean bCur = (iCurRow >= 0 ? (iRow==iCurRow) : (iEdge==-Sight.iCurrent-1) );
			if (bCur && iCurRow >= 0) Sight.iCurrent = -(iEdge+1);
			
			int iL = Edge.getLength();
			lSumL += iL;

			int iT = Edge.iTime;
			lSumT += iT;
			
			Node Row = Doc.createChildNode(Root, "row");
			Edge.setXML( Doc, Row);
			iRow++;
		}

		// Emits the stop nodes left after the last edge; the bound is inclusive because node ids
		// start at 1.
		for( ;iNodeID<=Nodes.size() ;iNodeID++ ) {
			GraphNodeCarPath Node = (GraphNodeCarPath)Nodes.getByID(iNodeID);
			if (Node==null || Node.getRid() != 0 ) continue;
			if( bAll && !Node.Car.equals(Car) ) continue;

			boolean bCur = (iCurRow >= 0 ? (iRow==iCurRow) : (iNodeID==Sight.iCurrent) );
			if (bCur && iCurRow >= 0) Sight.iCurrent = iNodeID;

			Node Row = Doc.createChildNode(Root, "row");
			Doc.addChildNode(Row, "rid",  0 );
			Doc.addChildNode(Row, "cur",  bCur );
			Doc.addChildNode(Row, "date", GlobalFunc.DateToString( Node.Date ) );
			Doc.addChildNode(Row, "time", GlobalFunc.getTimeHM( Node.iTime) );
			Doc.addChildNode(Row, "state", Node.iState );

			int iCarState = Car.getCarState(Node);
			Doc.addChildNode(Row, "car_state", iCarState );
			Doc.addChildNode(Row, "car_state_name", Car.getCarStateName(iCarState) );
			 
			lSumT += Node.iTime;
			iRow++;
		}
		
		// Totals are written only when at least one row was produced.
		if (iRow > 0) {
			Doc.addChildNode(Root, "time", GlobalFunc.getTimeHM( lSumT) );
			Doc.addChildNode(Root, "length", GlobalFunc.getLengthKM( lSumL) );
		}

		if (bAll) Car = null;
		return Doc;
	}	

	/**
	 * Adds one KML path per edge that has a path, styled by its car state, and a circle of size 5
	 * for each node with a coordinate. Node highlighting uses index i == iCurrent-1.
	 */
	public void drawKML(MapGraphic MapGr) {
		Document aDocSVG = MapGr.getDocument().Doc;
		CarsSight Sight = (CarsSight)MapGr.getSight();
		DOMDataKML aDocKML = MapGr.getDocKML();
		int iCurrent = Sight.iCurrent;
		boolean bAll = (Car == null );

		for( int i=0; i < Edges.size(); i++ ) {
			GraphEdgeCarPath Edge = (GraphEdgeCarPath)Edges.getAt(i);
			if (bAll) Car = Edge.Car;
			Point2D[] Path =  Edge.getPath();
			if( Path != null ) aDocKML.addPath( Path, Car.getCarStatePathName(Car.getCarState(Edge)), null );
		}

		for( int i=0; i < Nodes.size(); i++ ) {
			GraphNodeCarPath Node = (GraphNodeCarPath)Nodes.getAt(i);
			if( Node.getCoord() != null ) {
				if (bAll) Car = Node.Car;
				boolean bCur = ( i == iCurrent-1 );
				String sColor = Car.getPathColor(aDocSVG, Car.getCarState(Node), bCur);
				aDocKML.addCircle( Node.getCoord(), 5, Node.getName(), sColor);
			}
		}		
		if (bAll) Car = null;
	}
	
	/**
	 * KML output is delegated to drawKML. For SVG, each edge is drawn segment by segment with
	 * direction arrows. After that, only stop nodes get a circle.
	 */
	public void draw(MapGraphic MapGr0) {
		if( MapGr0.isKML() ) { drawKML(MapGr0); return; }			
		MapGraphicSVG MapGr = (MapGraphicSVG)MapGr0;
		Document Doc = MapGr.getDocument().Doc;
		CarsSight Sight = (CarsSight)MapGr.getSight();
		int iCurrent = Sight.iCurrent;
		boolean bAll = (Car == null );
		
		for( int i=0; i < Edges.size(); i++ ) {
			GraphEdgeCarPath Edge = (GraphEdgeCarPath)Edges.getAt(i);
			if (bAll) Car = Edge.Car;
			Edge.toSRID(iProjection,MapGr);

			Point2D[] Path =  Edge.getPath();
			if (Car == null || Path == null) continue;

			int n = Path.length;
			Element E = Car.getPathElement(Doc, Car.getCarState(Edge), i == -iCurrent-1);
			
			int iX0=0, iY0=0;
			for (int ii=0; ii<n; ii++) {
				Point2D P = Path[ii];
				Point Ps = MapGr.getCoord(P);
				int iX1 = Ps.x;
				int iY1 = Ps.y;

				if( ii>0 && MapGr.isVisible(iX0, iY0, iX1, iY1)) {
					MapGr.drawLine(E, null, iX0, iY0, iX1, iY1);
					
					double dx =  iX1 - iX0;
					double dy =  iY1 - iY0;
					double dax = Math.abs(dx);
					double day = Math.abs(dy);
					
					// An arrow is drawn on the middle segment (ii == n/2) and on any segment
					// longer than 25 pixels along x or y. A segment under 1 pixel on both axes
					// gets none.
					if( ii != n/2 && dax <= 25.0 && day <= 25.0 ) {
						//nothing arrow
					} else {
						if( dax >= 1.0 || day >= 1.0) {
							if (dax==0.0) dy = (dy > 0.0 ? 1 : -1);
							else if (day==0.0) dx = (dx > 0.0 ? 1 : -1);
							else {
								double dl = Math.sqrt( dx*dx + dy*dy);
								dx = dx/dl;
								dy = dy/dl;
							}

							// The arrowhead tip is the segment midpoint, with barbs 12 pixels back
							// along the unit direction and 6 pixels to each side. Example: dx=30,
							// dy=0 gives the unit (1,0), mx=12, ny=6, so the lines run to
							// (cx-12,cy-6) and (cx-12,cy+6).
							int iH = 12;
							int mx = (int)(dx*iH + 0.5);
							int my = (int)(dy*iH + 0.5);
							int nx = (int)(dy*iH/2.0 + 0.5);
							int ny = (int)(dx*iH/2.0 + 0.5);
							
							int cx = (iX0 + iX1)/2;
							int cy = (iY0 + iY1)/2;

							int kx = cx - mx;
							int ky = cy - my;
						
							MapGr.drawLine(E, null, cx, cy, kx + nx, ky - ny);
							MapGr.drawLine(E, null, cx, cy, kx - nx, ky + ny);
						}
					}
				}
				iX0 = iX1; 
				iY0 = iY1; 
			}
		}
		
		for( int i=0; i < Nodes.size(); i++ ) {
			GraphNodeCarPath Node = (GraphNodeCarPath)Nodes.getAt(i);
			if( Node == null || Node.getCoord() == null ) continue;
			if (bAll) Car = Node.Car;

		    String sColor = Car.getPathColor(Doc, Car.getCarState(Node), i == iCurrent-1);
				
			// Only stops are drawn; the lat-long coordinate is used when it has been set.
			if( Node.getRid() == 0 ) {
				Point Ps = MapGr.getCoord( Node.getCoordLL() != null ? Node.getCoordLL() : Node.getCoord() );
				int iX = Ps.x;
				int iY = Ps.y;

				MapGr.drawCircle("StopPoint", sColor, iX, iY );
			}
		}
		
		if (bAll) Car = null;
		iProjection = MapGr.getProjection();
	}
	
	/**
	 * Positive values pick node index iCurrent-1 and negative values pick edge index -iCurrent-1;
	 * zero yields null. The car name is added when the graph has no fixed car.
	 */
	public String getTooltip(int iCurrent) {
		String sTooltip = null;
		if (iCurrent > 0) {
			GraphNodeCarPath aNode = (GraphNodeCarPath) Nodes.getAt( iCurrent-1 );
			if (aNode != null) sTooltip = aNode.getTooltip( Car == null );
		} else if (iCurrent < 0) {
			GraphEdgeCarPath aEdge = (GraphEdgeCarPath) Edges.getAt( -iCurrent-1 );
			if (aEdge != null) sTooltip = aEdge.getTooltip( Car == null );
		}
		return sTooltip;
	}
	
	public int getProjection(){ return iProjection; }
	public void setProjection(int projection){ iProjection = projection; }
	
}
