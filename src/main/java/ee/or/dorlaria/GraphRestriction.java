/*
 * Stores a turn restriction, made of a target edge, an optional from-edge, an OSM relation ID and
 * a type string, and tests whether a pair of edges matches it.
 */
package ee.or.dorlaria;

import ee.or.is.DOMData;
import ee.or.is.DataObject;
import ee.or.is.Log;

import org.w3c.dom.Node;

/**
 * Class for store turn restrictions
 */
public class GraphRestriction extends DataObject
{	GraphEdge aFromEdge = null;
	public GraphEdge getFromEdge()
	{	return aFromEdge;
	}
	public void setFromEdge(GraphEdge aFromEdge)
	{	this.aFromEdge = aFromEdge;
	}
	GraphEdge aToEdge = null;
	private long lId;						// reference to osm relation
	private String sType;
	public GraphEdge getToEdge()
	{	return aToEdge;
	}
	public void setToEdge(GraphEdge aToEdge)
	{	this.aToEdge = aToEdge;
	}
	public long getLongId()
	{	return lId;
	}
	public void setLongId(long lId)
	{	this.lId = lId;
	}
	public String getType()
	{	return sType;
	}
	public void setType(String sType)
	{	this.sType = sType;
	}
	public GraphRestriction(GraphEdge aToEdge)
	{	this.aToEdge = aToEdge;
	}
	
	/**
	 * Check restriction for 2 edges
	 * @param ToEdge
	 * @param FromEdge
	 * @return true - restriction exists
	 */
	public boolean hasRestriction(GraphEdge ToEdge, GraphEdge FromEdge)
	{	if (aFromEdge != null)
		{	Log.log(aFromEdge + ": " + ToEdge + " " + FromEdge + " " + (aToEdge.equals(ToEdge) && (aFromEdge == null || aFromEdge.equals(FromEdge))));
		}
		// ToEdge must equal the target edge. With no from-edge set, any FromEdge matches;
		// otherwise FromEdge must equal it. The log line above is written only when a from-edge is
		// set.
		if(aToEdge.equals(ToEdge) && (aFromEdge == null || aFromEdge.equals(FromEdge)))
		{	return true;
		}else
		{	return false;
		}
	}
	@Override
	public void setXML(DOMData aDoc, Node aRoot)
	{	super.setXML(aDoc, aRoot);
		// aToEdge is dereferenced without a check here and in hasRestriction, so the constructor's
		// argument must be non-null.
		aDoc.addChildNode(aRoot, "osm_id", lId);
		aDoc.addChildNode(aRoot, "toEdge_id", aToEdge.getID());
		aDoc.addChildNode(aRoot, "type", sType);
	}
	public String getTooltip()
	{	return lId + ": " + sType;		
	}
}
