/*
 * Holds a geometry collection as a lazily created list of member Geom objects, filled by parsing a
 * bracketed collection string in setCoords or by insert and insertGeom. Most queries scan the
 * members from the last. Visibility and point lookup stop at the first hit, while bounds and the
 * JTS geometry merge all members. The coordinate getters without an index read only the first
 * member. A null list counts everywhere as an empty collection.
 */
package ee.or.sollavan;

import com.vividsolutions.jts.geom.Geometry;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class GeomM extends Geom {
/**
 * Created on first parse or insert; null and an empty list both mean no members.
 */
private ArrayList <Geom> aGeoms=null;
public GeomM(){
}
public GeomM(int iSRID){
	super(iSRID);
}
/**
 * Splits the text after the first '(' at commas of bracket depth 1 and passes each piece to
 * Geom.getGeom. The ')' that brings the depth to 0 closes the last piece and ends the scan. For
 * GEOMETRYCOLLECTION(POINT(1 2),LINESTRING(0 0,1 1)) the pieces are POINT(1 2) and LINESTRING(0
 * 0,1 1), because the inner comma is at depth 2. Null results are dropped, and members are
 * appended to any already held.
 */
public void setCoords(String sCoord) {
	int i, nBracket=1,iStart,n=sCoord.length();
	iStart=sCoord.indexOf('(');	
	for (i=iStart;++i<n;) {
		if (sCoord.charAt(i)=='(')	nBracket++;
		else if (sCoord.charAt(i)==')') {
			if (--nBracket==0) {
				Geom aGeom=Geom.getGeom(sCoord.substring(iStart+1,i));
				if (aGeom!=null) {
					if (aGeoms==null) aGeoms=new ArrayList<Geom> (1);
					aGeoms.add(aGeom);
				}
				if (aGeoms!=null) aGeoms.trimToSize();
				return;
			}
		}
		else if (sCoord.charAt(i)==','&&nBracket==1) {
			Geom aGeom=Geom.getGeom(sCoord.substring(iStart+1,i));
			if (aGeom!=null) {
				if (aGeoms==null) aGeoms=new ArrayList<Geom> (10);
				aGeoms.add(aGeom);
			}
			iStart=i;
		}
	}
}
/**
 * A null list or an out-of-range index is caught and returns null instead of throwing.
 */
public Geom getGeom(int i) {
	try {
		return aGeoms.get(i);
	} catch (Exception ee) {return null;}
}
public int getGeomSize() {
	return (aGeoms!=null?aGeoms.size():0);
}
public ArrayList <Point2D> getCoords(int i) {
	try {
		Geom aGeom=aGeoms.get(i);
		return aGeom.getCoords();
	} catch (Exception ee) {return null;}
}
@Override
public ArrayList <Point2D> getCoords() {
	try {
		Geom aGeom=aGeoms.get(0);
		return  aGeom.getCoords();
	} catch (Exception ee) {return null;}
}

@Override
public Point2D[] getCoordsArray() {
	try {
		Geom aGeom=aGeoms.get(0);
		return  aGeom.getCoordsArray();
	} catch (Exception ee) {return null;}
}


@Override
public boolean isVisible(Rectangle2D aRect){
	boolean bRet=false;
	if (aGeoms!=null) {
		int i = aGeoms.size();
		while(--i>=0){
			Geom aGeom = aGeoms.get(i);
			if(aGeom.isVisible(aRect)){
				bRet = true;
				break;
			}
		}
	}
	return bRet;
}

/**
 * The SRID prefix from addSRID comes first, then each member's own text joined by commas; with no
 * members the result is GEOMETRYCOLLECTION().
 */
public String toString(){
	Geom aGeom;
	int i;
	StringBuffer Coords = new StringBuffer();
	addSRID(Coords);
	Coords.append("GEOMETRYCOLLECTION(");
	if (aGeoms!=null) for (i = 0; i < aGeoms.size(); i++) {
		aGeom = aGeoms.get(i);
		if (i > 0) Coords.append(",");
		Coords.append(aGeom.toString());
	}
	Coords.append(")");
	return Coords.toString();
}

public boolean insert(Geom aGeom){
	if(aGeoms ==null){
		aGeoms =new ArrayList<Geom>();
	}
	return aGeoms.add(aGeom);
}
public void trimToSize(){
	if(aGeoms!=null){
		aGeoms.trimToSize();
	}
}
/**
 * Starts from the first non-null member box and grows it to cover the others; returns null if no
 * member has a box. Boxes x 0..2, y 0..1 and x 1..3, y -1..0 give x 0, y -1, width 3, height 2.
 */
public Rectangle2D getDrawRect(){
	double dXmin=0,dXmax = 0,dYmin=0,dYmax=0;
	Rectangle2D aR;
	int i;
	boolean bFound = false;
	if (aGeoms!=null) {
		i= aGeoms.size();
		while (--i >= 0) {
			Geom aGeom = aGeoms.get(i);
			aR = aGeom.getDrawRect();
			if (aR == null) continue;
			if (bFound) {
				if (aR.getMinX() < dXmin) dXmin = aR.getMinX();
				if (aR.getMaxX() > dXmax) dXmax = aR.getMaxX();
				if (aR.getMinY() < dYmin) dYmin = aR.getMinY();
				if (aR.getMaxY() > dYmax) dYmax = aR.getMaxY();
			} else {
				dXmin = aR.getMinX();
				dXmax = aR.getMaxX();
				dYmin = aR.getMinY();
				dYmax = aR.getMaxY();
				bFound=true;
			}
		}
	}
	return (bFound? new Rectangle2D.Double(dXmin, dYmin, dXmax - dXmin, dYmax - dYmin):null);
}
  //  přibližný střed kresleny objekt
public Point2D getCenter() {
	Rectangle2D aBBox=getDrawRect();
	return (aBBox!=null?new Point2D.Double(aBBox.getCenterX(),aBBox.getCenterY()):null);

}
public Geom insertGeom(Geom aGeom){
	insert(aGeom);
	return this;
}
/**
 * Removes by equals and then collapses the result. One member left returns that member, several
 * return this, and none or no list returns null.
 */
public Geom removeGeom(Geom aBorderGeom){
	if(aGeoms !=null){
		aGeoms.remove(aBorderGeom);
		if(aGeoms.size()>0){
			if(aGeoms.size()==1) return aGeoms.get(0);
			else return this;

		}
	}
	return null;
}
public Geom toGeom(){
	if(aGeoms !=null && aGeoms.size()>0){
		return aGeoms.get(0);
	}
	return null;
}
public void toProjection(int iSrid) {
	super.toProjection(iSrid);
	if (aGeoms != null)
		for (int i = aGeoms.size(); --i >= 0; ) {
			Geom aGeom = aGeoms.get(i);
			aGeom.toProjection(iSrid);
		}
}

/**
 * Folds the members into one JTS geometry with union, starting from the last; null when there are
 * no members.
 */
public Geometry getGeometry() {
	Geometry aMGeomG = null;
	if (aGeoms != null)
		for (int i = aGeoms.size(); --i >= 0; ) {
			Geom aGeom = aGeoms.get(i);
			Geometry aGeomG = aGeom.getGeometry();
			if (aMGeomG == null)
				aMGeomG=aGeomG;
			else
				aMGeomG=aMGeomG.union(aGeomG);
		}
	return aMGeomG;
}
/**
 * Returns the first area member, searching from the last, whose isInside accepts the point, or
 * null.
 */
public GeomArea getBorder(Point2D aP){
	if(aGeoms!=null){
		for(int i=aGeoms.size();--i>=0;){
			Geom aGeom=aGeoms.get(i);
			if (aGeom.isArea()) {
				if (aGeom.isInside(aP)) {
					return (GeomArea)aGeom;
				}
			}
		}
	}
return null;
	}
}
