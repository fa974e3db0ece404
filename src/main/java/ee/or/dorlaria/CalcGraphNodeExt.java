/*
 * A node with no wrapped graph node: its ID, name and coordinates live in its own fields and
 * override the inherited getters.
 */
package ee.or.dorlaria;

import java.awt.geom.Point2D;

/** External nodes */
public class CalcGraphNodeExt extends CalcGraphNode
	{
	public int iID=0;
	public int getID() {return iID;}
	public void setID(int iid) {iID=iid;}
	public String sName=null;
	private Point2D P;	
	public Point2D getCoord()
		{
		return P;
		}
	public void setCoord(Point2D p)
		{
		P=p;
		}
	public String getName()
		{
		return sName;
		}
	public void setName(String name)
		{
		sName=name;
		}
	}
