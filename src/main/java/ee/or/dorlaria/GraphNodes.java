package ee.or.dorlaria;

import ee.or.selnevio.GISSight;
import ee.or.selnevio.MapGraphic;
import ee.or.is.Log;
import ee.or.is.OptionsList;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Hashtable;

// =====================================================================
/** Graph nodes container.*/
public class GraphNodes extends ArrayList<GraphNode> {
	/**
	 * Nodes are located through NodesInd, so any change that shifts subscripts must be followed by
	 * reindex().
	 */
	private static final long serialVersionUID = 1L;
	/** Nodes index: node ID to subscript.*/
	private Hashtable<Integer,Integer> NodesInd = null;
	/// Max assigned id.
	private int iMaxID = 0;


	/** Create new graph nodes container.
	 * @param iSize init size.
	 */
	public GraphNodes(int iSize) {
		super(iSize);
		// The index starts at twice the list size, so it can take growth before rehashing.
		NodesInd = new Hashtable<Integer,Integer>(iSize * 2);
	}


	/** Create new graph nodes container.
	 * @param iSize init size.
	 * @param iAdd additional size for the index.
	 */
	public GraphNodes(int iSize, int iAdd) {
		super(iSize);
		NodesInd = new Hashtable<Integer,Integer>((iSize + iAdd) * 2);
	}


	/** Reduce memory usage.*/
	public void trim() {
		// Walks backwards so that removing a null slot never shifts an entry still to be visited.
		int iNode = size();
		while (--iNode >= 0) {
			GraphNode Node = getAt(iNode);
			if (Node != null) {
				Node.trim();
			} else {
				remove(iNode);
			}
		}
		trimToSize();
		// With Hashtable's default load factor of 0.75, a capacity of size()*4/3 holds every node
		// without rehashing: 300 nodes give 400, and 400 * 0.75 = 300.
		NodesInd = new Hashtable<Integer,Integer>(size() * 4 / 3);
		// Removing null slots shifted subscripts, so the index has to be rebuilt.
		reindex();
	}


	/** Get object index by ID.
	 *  @param iID object id.
	 *  @return Object subscript number in array or -1.
	 */
	public int find(int iID) {
Integer aI = NodesInd.get(new Integer(iID));
return (aI != null)?(aI.intValue()):(-1);
	}


	/** Get object by ID.
	 * @param iID object id.
	 * @return Object.
	 */
	public GraphNode getByID(int iID) {
		return getAt(find(iID));
	}


	/** Get object by ID.
	 * @param ID object id.
	 * @return Object.
	 */
	public GraphNode getByID(Integer ID) {
		return getAt(find(ID.intValue()));
	}


	/** Safely get object by index.
	 *  @param i object index.
	 *  @return Graph node or null.
	 */
	public GraphNode getAt(int i) {
		// Out-of-range subscripts, including the -1 from find(), give null instead of an
		// exception.
		try {
			return get(i);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}


	/** Read max assigned id.
	 * @return Max assigned id.
	 */
	public int getMaxID() {
		return iMaxID;
	}


	/** Insert node to container. A node with ID <= 0 gets a new ID.
	 * @param aNode node to insert.
	 * @return Inserted new node index.
	 */
	public int insert(GraphNode aNode) {
		// The new node's subscript is the size before add().
		int iN = size();
		int iID = aNode.getID();
		if (iID <= 0) {
			// IDs are only assigned above the highest one seen, so assigned IDs are always greater
			// than 0.
			aNode.setID(getMaxID() + 1);
			iID = aNode.getID();
		}
		if (iID > iMaxID) {
			iMaxID = iID;
		}
		if (add(aNode)) {
			// A duplicate ID overwrites the index entry, so only the newest node with that ID is
			// found by ID.
			NodesInd.put(new Integer(iID), new Integer(iN));
			return iN;
		}
		return -1;
	}


	/** Insert node to container.
	 * @param iNr node ID.
	 * @param sName node name.
	 * @param fX node coordenate (real world).
	 * @param fY node coordenate (real world).
	 * @return Inserted new node NR.
	 */
	public int insert(int iNr, String sName, double fX, double fY) {
		int i;
		if (iNr > 0) {
			// If the ID is already present, nothing is inserted, and the existing ID is returned.
			i = find(iNr);
		} else {
			iNr = getMaxID() + 1;
			i = -1;
		}
		if (i < 0) {
			Point2D.Double P = new Point2D.Double(fX, fY);
			GraphNode Node = new GraphNode(iNr);
			Node.setName(sName);
			Node.setCoord(P);
			insert(Node);
		}
		return iNr;
	}


	/** Remove node from container.
	 * @param iID node ID.
	 * @return Found flag.
	 */
	public boolean removeByID(int iID) {
		// The slot is set to null rather than removed, so the subscripts of later nodes stay valid
		// in the index.
		int i = find(iID);
		if (i >= 0) {
			set(i, null);
		}
		if (NodesInd.remove(new Integer(iID)) != null) {
			return true;
		}
		return false;
	}


	/** Draw points to map.
	 *  @param MapGr map graphic.
	 */
	public void draw(MapGraphic MapGr) {
		int iDraw = 0;
		for (int iNode = 0; iNode < size(); iNode++) {
			GraphNode Node = getAt(iNode);
			if (Node != null) {
				Node.draw(MapGr);
				iDraw++;
			}
		}
		if (Log.isDebug(98)) {
			Log.info("Draw nodes "+ iDraw);
		}
	}


	/** Find screen coordenates point into allowable distance.
	 * Sets current of the map graphic to subscript of found node + 1.
	 *  @param MapGr map graphic.
	 *  @param dX screen X coordenate - pixels
	 *  @param dY screen Y coordenate - pixels
	 *  @return Distance to the nearest node.
	 */
	public double find(MapGraphic MapGr, double dX, double dY) {
		double dMLen = -1.0;  // minimal distance
		Point2D.Double Pr = new Point2D.Double(dX, dY);

		// The current node is stored as subscript + 1. The result is -1 when no drawn node is
		// found, and 0 when the point is inside a node's symbol.
		for (int iNode = size(); --iNode >= 0; ) {
			GraphNode Node = getAt(iNode);
			if (Node == null) {
				continue;
			}
			int iD = Node.getDiam(MapGr);
			// A node with a non-positive diameter is not drawn, so it cannot be picked.
			if (iD <= 0) {
				continue;
			}
			double dLen = Node.distance(Pr);
			// This also rejects a NaN distance.
			if (!(dLen >= 0.0)) {
				continue;
			}
			// The node's drawn diameter is subtracted after conversion to map length, so a node
			// counts as hit anywhere within its symbol.
			dLen -= MapGr.getLength(iD);
			if (dLen <= 0.0) {
				MapGr.setCurrent(iNode + 1);
				dMLen = 0.0;
				break;
			}
			if ((dMLen < 0.0) || (dLen < dMLen)) {
				MapGr.setCurrent(iNode + 1);
				dMLen = dLen;
			}
		}
		return dMLen;
	}


	/** Actualise objects index.
	 */
	public void reindex() {
		NodesInd.clear();
		int iNode = size();
		while (--iNode >= 0) {
			GraphNode Node = getAt(iNode);
			if (Node == null) {
				continue;
			}
			// Scanning from the end means that, for duplicate IDs, the lowest subscript is what
			// remains in the index.
			NodesInd.put(new Integer(Node.getID()), new Integer(iNode));
		}
	}


	/** Remove all nodes and clear the index.
	 */
	public void removeAll() {
		// iMaxID is kept, so new IDs continue after the old maximum.
		NodesInd.clear();
		int i = size();
		while (--i >= 0) {
			remove(i);
		}
	}


	/** Find nearest node.
	 * @param Node Graph node.
	 * @return Nearest Graph node or null.
	 */
	public GraphNode findNearest(GraphNode Node) {
		return findNearest(Node.getCoord(), Node.getID());
	}


	/** Find nearest node.
	 *  @param P node coordenates.
	 *  @return Nearest Graph node or null.
	 */
	public GraphNode findNearest(Point2D P) {
		// Nodes added through insert() never have ID 0, so none of them are excluded.
		return findNearest(P, 0);
	}


	/** Find nearest node.
	 *  @param P node coordenates.
	 *  @param iID node ID (except node).
	 *  @return Nearest Graph node or null.
	 */
	public GraphNode findNearest(Point2D P, int iID) {
		if (P == null) {
			return null;
		}
		GraphNode NodeC = null;
		double dMLen = -1.0;  // minimal distance

		for (int iNode = size(); --iNode >= 0; ) {
			GraphNode NodeP = getAt(iNode);
			if (NodeP == null) {
				continue;
			}
			if ((NodeP.getID() == iID) || (NodeP.getCoord() == null)) {
				continue;
			}
			double dLen = P.distance(NodeP.getCoord());
			if ((dLen < dMLen) || (dMLen < 0.0)) {
				NodeC = NodeP;
				dMLen = dLen;
				// An exact match cannot be beaten, so the search stops.
				if (dMLen <= 0.0) {
					dMLen = 0.0;
					break;
				}
			}
		}
		return NodeC;
	}


	/** Find first node closer than given distance.
	 * @param P node coordenates.
	 * @param dLength maximal distance to the node.
	 * @return Found Graph node or null.
	 */
	public GraphNode getFirstNode(Point2D P, double dLength) {
		if (P != null) {
			// Returns the first hit scanning from the end, not the nearest one.
			for (int iNode = size(); --iNode >= 0; ) {
				GraphNode aNode = getAt(iNode);
				if ((aNode == null) || (aNode.getCoord() == null)) {
					continue;
				}
				if (P.distance(aNode.getCoord()) < dLength) {
					return aNode;
				}
			}
		}
		return null;
	}


	/** Log all nodes.*/
	public void log() {
		for (int i = 0; i < size(); i++) {
			GraphNode Node = getAt(i);
			if (Node == null) {
				Log.info(i +". null");
			} else {
				Node.log();
			}
		}
	}


// ---------------------------------------------------------------------
	/** Find nearest node.
	 * @param Sight visibility entry.
	 * @param P node coordenates.
	 * @return Nearest Graph node or null.
	 */
	public GraphNode find(GISSight Sight, Point2D.Double P) {
		GraphNode NodeC = null;
		double dMLen = -1.0;  // minimal distance

		for (int i = size(); --i >= 0; ) {
			GraphNode Node = getAt(i);
			if (Node == null) {
				continue;
			}
			if (!Node.isVisible(Sight)) {
				continue;
			}
			double dLen = Node.distance(P);
			if (dLen >= 0.0) {
				if (NodeC == null) {
					NodeC = Node;
					dMLen = dLen;
				} else if (dLen < dMLen) {
					NodeC = Node;
					dMLen = dLen;
				}
			}
		}
		return NodeC;
	}


	/** Find visible nodes in range.
	 * @param Sight visibility entry.
	 * @param P node coordenates.
	 * @param dCLen range.
	 * @return List of visible nodes in range.
	 */
	public OptionsList findNodes(GISSight Sight, Point2D.Double P, double dCLen) {
		OptionsList Os = new OptionsList();

		for (int i = 0; i < size(); i++) {
			GraphNode Node = getAt(i);
			if (Node == null) {
				continue;
			}
			if (!Node.isVisible(Sight)) {
				continue;
			}
			double dLen = Node.distance(P);
			if ((dLen >= 0.0) && (dLen < dCLen)) {
				Os.insert(Node);
			}
		}
		return Os;
	}


	/** Find all nodes in range.
	 * @param P node coordenates.
	 * @param dCLen range.
	 * @return List of nodes in range.
	 */
	public OptionsList findAllNodes(Point2D.Double P, double dCLen) {
		OptionsList Os = new OptionsList();

		for (int i = 0; i < size(); i++) {
			GraphNode Node = getAt(i);
			if (Node == null) {
				continue;
			}
			double dLen = Node.distance(P);
			if ((dLen >= 0.0) && (dLen < dCLen)) {
				Os.insert(Node);
			}
		}
		return Os;
	}


	/** Safely get node by name from container.
	 *  @param sName Point name.
	 *  @return Graph node matching given name or null.
	 */
	public GraphNode getByName(String sName) {
		if (sName != null) {
			// Scanning from the end, the match with the highest subscript wins.
			for (int iNode = size(); --iNode >= 0; ) {
				GraphNode aNode = getAt(iNode);
				if (aNode == null) {
					continue;
				}
				if (sName.equals(aNode.getName())) {
					return aNode;
				}
			}
		}
		return null;
	}


}
// =====================================================================
