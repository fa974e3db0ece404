/*
 * Builds and holds the road edges of a routing graph loaded from a database table, plus the turn
 * restrictions attached between pairs of edges. load streams every row of the graph's table into
 * OsmRoad objects that resolve their end nodes against the shared GraphNodes; accepted edges are
 * inserted and rejected ones are reported to the graph, while loadOld does the same in pages of
 * 20000 rows. The restriction loaders must run after the edges exist, since they look edges up by
 * ID or road ID and walk node adjacency lists to pair a from-edge with a to-edge at a common node,
 * which is then flagged with setRestrictions. Every loader logs and swallows exceptions, closes
 * its connections, and returns the count of rows read rather than accepted.
 */
package ee.or.dorlaria.osm;

import ee.or.db.Database;
import ee.or.db.DbAccess;
import ee.or.is.Log;
import ee.or.dorlaria.GraphEdge;
import ee.or.dorlaria.GraphEdges;
import ee.or.dorlaria.GraphNode;
import ee.or.dorlaria.GraphNodes;
import ee.or.dorlaria.GraphRestriction;

import java.util.ArrayList;

public class OsmRoads extends GraphEdges  {
	private static final long serialVersionUID = 1L;
	
    public OsmRoads(int iSize, GraphNodes iNodes)  {
        super(iSize, iNodes);
    }

    /**
     * Valid indices run from 0 to size()-1; with 5 edges, 4 gives true while 5 or -1 give false.
     */
    public boolean hasCurrent(int iCurrent) {
    	if (iCurrent >= 0 && iCurrent < size())	return true;
    	return false;
    }
    
	@Override
	public Object clone() {
	    // The copy is sized to twice the node count and is built on the same GraphNodes instance;
	    // setClone then fills it from this collection.
	    OsmRoads NewRs = new OsmRoads(getNodes().size()*2, getNodes());
	 	NewRs.setClone(this);
	 	return (Object) NewRs;
	}
	///////////////////////////////////////////////////////////////////////

	private String sQuery="select * from ";
	/**
	 * Appended after the table name; while it is empty no ordering clause is added.
	 */
	private String sQueryOrder="";
	
	public int load(Database Db, OsmRoadGraph aGraph) {
		int iRoad=0;
		int iRoadL=0;
		DbAccess DbIn=null;
		try { 
			DbIn=new DbAccess(Db);
			// Autocommit is turned off and a fetch size set, which some JDBC drivers require
			// before they fetch rows in batches instead of all at once.
			DbIn.setAutoCommit(false);
			DbIn.setFetchSize(10000);
			
			// The do-while reads a row before calling next, so a true result from select is taken
			// to mean the first row is already current.
			if (DbIn.select(sQuery+aGraph.getTableName()+sQueryOrder))  {
				do {
					iRoad++;
					OsmRoad RP = new OsmRoad();	 
					// Rows that OsmRoad.load rejects are counted in iRoad but neither inserted nor
					// reported; rows that load but fail insert go to addNotLoaded.
					if (RP.load(DbIn, getNodes())) {
						if (insert(RP))			iRoadL++;
						else  					aGraph.addNotLoaded(RP);
				  }
				} while (DbIn.next());
			}
		}
		catch (Exception E)    {	Log.error(E, false); }
		// The close sits outside the try so it also runs after an exception; the returned count
		// then covers only rows read before the failure.
		if (DbIn!=null)	DbIn.close();
		trimToSize();
		getNodes().trim();
		Log.info(" roads loaded="+iRoad+" and inserted="+iRoadL);
		return iRoad;
	}
	///////////////////////////////////////////////////////////////////////
	
	static String sQRestrictions="select * from eesti2017_keelud";
	/**
	 * Rows name edges by graph ID; the to-edge must be in the from-edge's end-node edge list and
	 * share a node with the from-edge, and that shared node becomes RNode.
	 */
	@Override
	public  int loadRestrictions(Database Db) {
		int iRestrictions = 0;
		int iGoodRestrictions = 0;
		long lRestrictionId;
		DbAccess DbIn=null;
		GraphEdge ToEdge;
		OsmRoad FromEdge;
		GraphNode RNode;
		
		try {
			DbIn=new DbAccess(Db);
			if (DbIn.select(sQRestrictions)) {
				do {
					/////////////////////////////////////////////
					// vaatab, kas mõlemad haru on baasis ja üks neist juurde kehtiva haru lõpust algavas harus
					int iFromID = DbIn.getInt("from_edge_id");
					int iToID = DbIn.getInt("to_edge_id");
					lRestrictionId = DbIn.getLong("osm_relation_id");					
					FromEdge = (OsmRoad)getEdgeByID(iFromID);
					if (FromEdge==null)   	Log.info("Keeld ID="+lRestrictionId+" from haru ID="+iFromID+" ei ole baasis");
					else  {
						RNode=null;
						ToEdge=null;
						// Scans the end node's edge list backwards; ToEdge is reset after each
						// mismatch so that it is null when the loop finds no match.
						for (int i=FromEdge.getEnd().getEdgesSize(); --i>=0; ) {
							ToEdge=FromEdge.getEnd().getEdge(i);
							if (ToEdge.getID()==iToID) {
								// The from-edge's source is tried first, then its end; for from
								// 10→20 and to 20→30, node 10 is on neither end of the to-edge, so
								// RNode becomes 20.
								RNode=FromEdge.getSource();
								if (ToEdge.Source.getID()!=RNode.getID() && ToEdge.End.getID()!=RNode.getID()) {
									RNode=FromEdge.getEnd();
									if (ToEdge.Source.getID()!=RNode.getID() && ToEdge.End.getID()!=RNode.getID())	RNode=null;
								}
								break;
							}
							ToEdge=null;
						}
						if (ToEdge==null)
							Log.info("Keeld ID="+lRestrictionId+" to haru ID="+iToID+" ei ole baasis");
						else {
							if (RNode!=null)	{
								// When addRestriction returns null the row is counted as read but
								// not good, and the node is not flagged.
								GraphRestriction aRest = FromEdge.addRestriction(ToEdge);
								if (aRest!=null) {
									aRest.setLongId(lRestrictionId);
									aRest.setType(DbIn.getString("osm_restriction"));
									RNode.setRestrictions();
									iGoodRestrictions++;
								}
							}
							else {
								Log.info("Keeld ID="+lRestrictionId+" on mittekehtiv, sest ei oma \ufffdhist s\ufffdlme!");
							}
						}
					}
					iRestrictions++;
				} while (DbIn.next());
			}
			Log.info(" Keeldude arv on "+iGoodRestrictions+"/"+iRestrictions);
		} 
		catch (Exception E)    {	Log.error(E, false); }
		 if (DbIn!=null)	DbIn.close();
		// Returns all rows read, including rejected ones; the accepted count goes only to the log.
		return iRestrictions;
	}
	///////////////////////////////////////////////////////////////////////

	public int loadOld(Database Db, OsmRoadGraph aGraph) {
		int iRoad=0;
		int iRoadL=0;
		DbAccess DbIn=null;
		try { 
			DbIn=new DbAccess(Db);
			
			// Pages through the table with limit/offset, 20000 rows per query.
			for (int iOffset=0; ; iOffset+=20000)  {
				if (DbIn.select(sQuery+aGraph.getTableName()+sQueryOrder+" limit 20000 offset "+iOffset))  {
					do {
						iRoad++;
						OsmRoad RP = new OsmRoad();	 
						if (RP.load(DbIn, getNodes())) {
							if (insert(RP)) {
								iRoadL++;
								// Logs each inserted edge whose getLength is below 2, with its end
								// node IDs and the row's km column.
								if (RP.getLength()<2)	Log.info(" len "+RP.getSourceID()+" -> "+RP.getEndID()+" len="+DbIn.getDouble("km"));
							}
							else  			aGraph.addNotLoaded(RP);
					  }
					} while (DbIn.next());
				} else  break;
				// Ends after a short page: with 35000 rows, offsets 0 and 20000 leave iRoad at
				// 35000, below 40000, so no third query is run.
				if (iRoad<iOffset+20000)  break;
			}
		}
		catch (Exception E)    {	Log.error(E, false); }
		if (DbIn!=null)	DbIn.close();
		getNodes().trim();
		Log.info(" roads loaded="+iRoad+" and inserted="+iRoadL);
		return iRoad;
	}
	///////////////////////////////////////////////////////////////////////

	public  int loadRestrictionsOsm(Database Db, String sTableEdges, String sTable) {
		int iRestrictions = 0;
		int iGoodRestrictions = 0;
		long lRestrictionId, lNodeId;
		long lFromId, lToId;
		int iType;
		DbAccess DbIn=null;
		DbAccess aDbFind=null;
		
		try {
			DbIn=new DbAccess(Db);
			aDbFind = new DbAccess(Db);
			if (DbIn.select(sTable,null,null)) {
				do {
					/////////////////////////////////////////////
					// vaatab, kas mõlemad haru on baasis ja üks neist juurde kehtiva haru lõpust algavas harus
					lNodeId = DbIn.getLong("osm_node_via_id");
					lFromId = DbIn.getLong("osm_way_from_id");
					lToId = DbIn.getLong("osm_way_to_id");
					iType = DbIn.getInt("osm_via_type");					
					lRestrictionId = DbIn.getLong("osm_relation_id");					

					int iNodeId=0;
					GraphNode aNode=null;
					if (iType!=0) {    // via is a way: find its edge and the adjacent to-edge
						OsmRoad aEdgeTo=null, aEdgeFrom;
						// Each edge carrying the via way's road ID is tried from the last index
						// down, stopping at the first that touches a to-edge at either end.
						for (int i=size(); --i>=0; )   {
							aEdgeFrom = (OsmRoad)getAt(i);
							if (aEdgeFrom==null || aEdgeFrom.getRoadId()!=lNodeId)   continue;
							boolean bSource=true;
							aNode = aEdgeFrom.getSource();
							ArrayList<GraphEdge> aEdges = aNode.getEdges();
							for (GraphEdge aEdge: aEdges)	{
								if (((OsmRoad)aEdge).getRoadId()==lToId)  {	aEdgeTo = (OsmRoad)aEdge; break; }
							}
							if (aEdgeTo==null)	{
								aNode = aEdgeFrom.getEnd();
								aEdges = aNode.getEdges();
								for (GraphEdge aEdge: aEdges)	{
									if (((OsmRoad)aEdge).getRoadId()==lToId)  {	bSource=false; aEdgeTo = (OsmRoad)aEdge; break; }
								}
							}
							if (aEdgeTo!=null)  {
								GraphRestriction aGraphRestriction = aEdgeFrom.addRestriction(aEdgeTo);
								aGraphRestriction.setLongId(lRestrictionId);
								aGraphRestriction.setType(DbIn.getString("osm_restriction"));
								// The from-edge is looked for at the opposite end of the via edge
								// from where the to-edge was found; bSource records which end that
								// was.
								aNode =  (bSource)? aEdgeFrom.getEnd(): aEdgeFrom.getSource();
								aEdges = aNode.getEdges();
								for (GraphEdge aEdge: aEdges)	{
									if (((OsmRoad)aEdge).getRoadId()==lFromId) { 
										aGraphRestriction.setFromEdge((OsmRoad)aEdge); 
										break; 
									}
								}
								aNode.setRestrictions();
								iGoodRestrictions++;
								break;
							}
						}
						if (aEdgeTo==null)
							Log.info("Keeld ID="+DbIn.getInt("id")+" www via node not found ");
					}
					else {    // otsime source/target ID järgi
						// The via node is matched against osm_source_id first, then osm_target_id,
						// and the graph node ID is taken from the matching column.
						if(aDbFind.select("select source from "+sTableEdges+" where osm_source_id="+lNodeId))
							iNodeId = aDbFind.getInt("source"); 
						else if(aDbFind.select("select target from "+sTableEdges+" where osm_target_id="+lNodeId))
							iNodeId = aDbFind.getInt("target"); 
						else {
							Log.info("Keeld ID="+DbIn.getInt("id")+" s\ufffdlme osm ID="+lNodeId);
							// Skipped rows bump iRestrictions here, since continue bypasses the
							// count at the end of the loop body.
							iRestrictions++;
							continue;
						}	
						aNode = getNodeByID(iNodeId);
						if (aNode==null)   	Log.info("Keeld ID="+DbIn.getInt("id")+" s\ufffdlm ID="+iNodeId+" ei ole baasis");
						else  {
							ArrayList<GraphEdge> aEdges = aNode.getEdges();
							OsmRoad aEdgeFrom = null;
							// Both scans keep the last match, so if several edges at the node
							// share a road ID, the one later in the list wins.
							for (GraphEdge aEdge: aEdges)	{
								if (((OsmRoad)aEdge).getRoadId()==lFromId)  aEdgeFrom = (OsmRoad)aEdge;
							}
							if (aEdgeFrom==null)   	Log.info("Keeld ID="+lRestrictionId+" from haru ID="+lFromId+" ei ole baasis");
							else  {
								GraphEdge aEdgeTo = null;
								for (GraphEdge aEdge: aEdges)	{
									if (((OsmRoad)aEdge).getRoadId()==lToId)  aEdgeTo = aEdge;
								}
								if (aEdgeTo==null)   	Log.info("Keeld ID="+lRestrictionId+" to haru ID="+lToId+" ei ole baasis");
								else  {
									String sRest=DbIn.getString("osm_restriction");
									if (sRest==null)	{
										Log.info("Keeld ID="+lRestrictionId+" puudub piirang");
										iRestrictions++;
										continue;
									}
									// A mandatory turn becomes prohibitions: every edge at the
									// node other than the to-edge, the from-edge included, gets a
									// NO_TURN restriction from aEdgeFrom.
									if (sRest.equalsIgnoreCase("only_straight_on") || sRest.equalsIgnoreCase("only_left_turn") ||
										sRest.equalsIgnoreCase("only_right_turn")) {
										for (GraphEdge aEdge: aEdges) {
											if (!aEdge.equals(aEdgeTo))  {
												GraphRestriction aRest = aEdgeFrom.addRestriction(aEdge);
												if (aRest!=null) {
													aRest.setLongId(lRestrictionId);
													aRest.setType("NO_TURN");
												}
											}
										}
									} else {
										GraphRestriction aRest = aEdgeFrom.addRestriction(aEdgeTo);
										if (aRest!=null) {
											aRest.setLongId(lRestrictionId);
											aRest.setType(DbIn.getString("osm_restriction"));
										}
									}
									// The node is flagged and counted as good even when every
									// addRestriction call returned null.
									aNode.setRestrictions();
									iGoodRestrictions++;
								}
							}
						}
					}
					iRestrictions++;
				} while (DbIn.next());
			}
			Log.info(" Keeldude arv on "+iGoodRestrictions+"/"+iRestrictions);
		} 
		catch (Exception E)    {	Log.error(E, false); }
		 if (DbIn!=null)	DbIn.close();
		 if (aDbFind!=null)	aDbFind.close();
		return iRestrictions;
	}
	
}
