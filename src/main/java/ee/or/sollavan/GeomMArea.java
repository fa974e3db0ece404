/*
 * Holds a multipolygon as a lazily created list of polygons, usually GeomAHoles that can carry
 * holes. Polygons come from a bracketed MULTIPOLYGON string (setCoords, setCoordsX), from two
 * line-based text formats (loadBor, loadPlan), or from merging calls (insert, addArea, addHole).
 * Containment, visibility, intersection and hole tests scan from the last polygon and succeed at
 * the first that passes. Bounds, projection and the JTS geometry cover every polygon. A null list
 * counts as no polygons.
 */
package ee.or.sollavan;

import com.vividsolutions.jts.geom.Geometry;

import ee.or.selnevio.MapGraphic;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.StreamTokenizer;
import java.util.ArrayList;

public class GeomMArea extends Geom {
private ArrayList<GeomArea> aAreas=null;
public GeomMArea(){
}
public GeomMArea(int iSRID){
	super(iSRID);
}
public boolean isArea() {
	return true;
}
/**
 * Uses the same depth-1 comma scan as GeomM.setCoords, but each piece becomes a GeomAHoles built
 * with this object's current SRID, so the SRID must be set before the call. Polygons are appended
 * to those already held.
 */
public void setCoords(String sCoord) {
	int i, nBracket=1,iStart,n=sCoord.length();
	iStart=sCoord.indexOf('(');	
	for (i=iStart;++i<n;) {
		if (sCoord.charAt(i)=='(')	nBracket++;
		else if (sCoord.charAt(i)==')') {
			if (--nBracket==0) {
				GeomAHoles aAHoles=new GeomAHoles(getSRID());
				aAHoles.setCoords(sCoord.substring(iStart+1,i));
				if (aAHoles!=null) {
					if (aAreas==null) aAreas=new ArrayList<GeomArea> (1);
					aAreas.add(aAHoles);
				}
				if (aAreas!=null) aAreas.trimToSize();
				return;
			}
		}
		else if (sCoord.charAt(i)==','&&nBracket==1) {
			GeomAHoles aAHoles=new GeomAHoles(getSRID());
			aAHoles.setCoords(sCoord.substring(iStart+1,i));
			if (aAHoles!=null) {
				if (aAreas==null) aAreas=new ArrayList<GeomArea> (10);
				aAreas.add(aAHoles);
			}
			iStart=i;
		}
	}
}
/**
 * Begins at the index returned by setSRID, using 0 if it is negative, and finds the outer '('. For
 * each following '(' after the previous polygon's end, findEnd locates the matching ')', and the
 * text from that '(' up to but not including the ')' goes to a new GeomAHoles. The loop stops when
 * findEnd returns 0 or less.
 */
public void setCoordsX(String sCoords) {
	int i,i1,i2,j2;
	if (sCoords==null) return;
	i=setSRID(sCoords);
	if (i<0) i=0;
	if((i1=sCoords.indexOf('(',i))<0) return;
	while ((j2=findEnd(sCoords,(i2=sCoords.indexOf('(',i1+1))))>0) {
		GeomAHoles aAHoles=new GeomAHoles(getSRID());
		aAHoles.setCoords(sCoords.substring(i2,j2));
		if (aAreas==null) aAreas=new ArrayList<GeomArea> ();
		aAreas.add(aAHoles);
		i1=j2;
	}
	if (aAreas!=null) aAreas.trimToSize();
}

public GeomArea getArea(int iArea) {
	try {
		return aAreas.get(iArea);
	} catch (Exception ee) {return null;}
}
public int getSize() {
	return (aAreas!=null?aAreas.size():0);
}
public ArrayList <Point2D> getCoords(int iArea) {
	try {
		GeomArea aArea=aAreas.get(iArea);
		return aArea.getCoords();
	} catch (Exception ee) {return null;}
}
@Override
public ArrayList <Point2D> getCoords() {
	try {
		GeomArea aArea=aAreas.get(0);
		return  aArea.getCoords();
	} catch (Exception ee) {return null;}
}

@Override
public Point2D[] getCoordsArray() {
	try {
		GeomArea aArea=aAreas.get(0);
		return  aArea.getCoordsArray();
	} catch (Exception ee) {return null;}
}

public void drawBorder(MapGraphic MapGr){
	if(aAreas !=null){
		for(int i=aAreas.size();--i>=0;){
			GeomArea aArea=aAreas.get(i);
			aArea.drawBorder(MapGr);
		}
	}
}
// index of the ')' closing the '(' at iS, nested brackets skipped; -1 if none
public int findEnd(String sCoords,int iS) {
	int iE,iS1;
	// Example: for M((1),(2)) started at the '(' at index 1, the next ')' is at 4, but a '(' at 2
	// comes first. The recursion returns 4 and the scan resumes, skips the pair at 6..8 the same
	// way, and returns 9. A start of 0 or less gives -1.
	while (iS>0) {
		if((iE=sCoords.indexOf(')',++iS))<0) return -1;
		if((iS1=sCoords.indexOf('(',iS))>=0&&iS1<iE) iS=findEnd(sCoords,iS1);
		else return iE;
	}		
	return -1;
}
@Override
public boolean isInside(Point2D aP0) {
	boolean bRet=false;
	if (aAreas!=null) {
		int i= aAreas.size();
		while(--i>=0){
			GeomArea aArea = aAreas.get(i);
			if(aArea.isInside(aP0)){
				bRet = true;
				break;
			}
		}
	}
	return bRet;
}
@Override
public boolean isInside(Geom aPart) {
	boolean bRet=false;
	if (aPart!=null&&aPart.isArea()&&aAreas!=null) {
		int i= aAreas.size();
		while(--i>=0){
			GeomArea aArea = aAreas.get(i);
			if(aArea.isInside(aPart)){
				bRet = true;
				break;
			}
		}
	}
	return bRet;
}
@Override
public boolean isVisible(Rectangle2D aRect){
boolean bRet=false;
	if (aAreas!=null) {
		int i = aAreas.size();
			while(--i>=0){
				GeomArea aArea = aAreas.get(i);
				if(aArea.isVisible(aRect)){
				bRet = true;
				break;
			}
		}
	}
	return bRet;
}



/**
 * The polygons' own coordinate text goes between MULTIPOLYGON(( and )), separated by ),( . Two
 * polygons with texts A and B give MULTIPOLYGON((A),(B)); none gives MULTIPOLYGON(()).
 */
public String toString(){
GeomArea aArea;
int i;
StringBuffer Coords = new StringBuffer();
	addSRID(Coords);
	Coords.append("MULTIPOLYGON((");
	if (aAreas!=null) for (i = 0; i < aAreas.size(); i++) {
		aArea = aAreas.get(i);
		if (i > 0) Coords.append("),(");
		aArea.addCoords(Coords);
	}
	Coords.append("))");
	return Coords.toString();
}
public boolean insert(GeomArea aArea){
	if(aAreas ==null){
		aAreas =new ArrayList<GeomArea>();
	}
	return aAreas.add(aArea);
}
public void trimToSize(){
	if(aAreas!=null){
		aAreas.trimToSize();
	}
}
public Rectangle2D getDrawRect(){
	double dXmin=0,dXmax = 0,dYmin=0,dYmax=0;
	Rectangle2D aR;
	int i;
	boolean bFound = false;
	if (aAreas!=null) {
		i= aAreas.size();
		while (--i >= 0) {
			GeomArea aArea = aAreas.get(i);
			aR = aArea.getDrawRect();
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
@Override
public boolean isHole(GeomArea aHole){
	if (aAreas!=null&&aHole!=null){
		for(int i= aAreas.size();--i>=0;){
			GeomArea aArea= aAreas.get(i);
			if(aArea.isHole(aHole)) return true;
		}
	}
	return false;
}
/**
 * The hole goes to every polygon whose isHole accepts it, not just the first. With no match
 * nothing changes, and this is still returned.
 */
@Override
public  Geom addHole(GeomArea aHole){
	if (aAreas!=null&&aHole!=null){
		for(int i= aAreas.size();--i>=0;){
			GeomArea aArea= aAreas.get(i);
			if(aArea.isHole(aHole)){
				(aAreas.get(i)).addHole(aHole);
			}
		}
	}
	return this;
}
@Override
public boolean intersects(GeomArea aNewArea){
	if (aAreas!=null&&aNewArea!=null){
		for(int i= aAreas.size();--i>=0;){
			GeomArea aArea = aAreas.get(i);
			if(aNewArea.intersects(aArea)){
				return true;
			}
		}
	}
	return false;
}
@Override
public Geom insertArea(GeomArea aArea){
insert(aArea);
return this;
}
/**
 * Removes by equals and collapses the result: the single remaining polygon, this when several
 * remain, and null when none remain.
 */
@Override
public Geom removeArea(GeomArea aBorderArea){
	if(aAreas !=null){
		aAreas.remove(aBorderArea);
	if(aAreas.size()>0){
			if(aAreas.size()==1) return aAreas.get(0);
			else return this;
		}
	}
	return null;
}

/**
 * Merges the other object's polygons one by one from its last. The first failure returns false at
 * once, leaving the polygons merged so far in place. An argument with no list merges nothing and
 * returns true.
 */
public boolean addArea(GeomMArea aAddGArea){
	GeomArea aAddArea;
	ArrayList<GeomArea> aAddAreas =aAddGArea.aAreas;
	if(aAddAreas !=null){
		for(int j=aAddAreas.size();--j>=0;){
			aAddArea=aAddAreas.get(j);
			if(!addArea(aAddArea)) return false;
		}
	}
	return true;
}

/**
 * The first held polygon, scanning from the last, that intersects the new one absorbs it through
 * its own addArea, and that result is returned. With no overlap, the new polygon is appended as a
 * separate member.
 */
public boolean addArea(GeomArea aAddArea){
	if(aAreas!=null){
for(int i=aAreas.size();--i>=0;){
		GeomArea aArea=aAreas.get(i);
if(aArea.intersects(aAddArea)) return aArea.addArea(aAddArea);
	}
	return insert(aAddArea);
}
	else return insert(aAddArea);
}

/**
 * Routes by runtime type. Null is accepted and does nothing. GeomAHoles and GeomMArea go to the
 * merging overloads. Any other GeomArea is appended without an overlap check, and every other Geom
 * is refused with false.
 */
@Override
public boolean addArea(Geom aAddArea){
if(aAddArea==null) return true;
	if(aAddArea instanceof  GeomAHoles) return addArea((GeomAHoles)aAddArea);
	else if(aAddArea instanceof GeomMArea) return addArea((GeomMArea)aAddArea);
else if (aAddArea instanceof GeomArea){
	if(aAreas!=null) return aAreas.add((GeomArea)aAddArea);
	else return insert((GeomArea) aAddArea);
}
else return false;
}
public Geom toArea(){
	if(aAreas !=null && aAreas.size()>0){
		return aAreas.get(0);
	}
	return null;
}
/**
 * Reads text where a line starting with POLY opens a new polygon and a line starting with HOLE
 * opens a hole of the current one, ignoring case. Each later line starting with two numbers adds
 * the point x y, and further tokens on it are skipped. Any non-numeric token first closes the ring
 * being read.
 */
public boolean loadBor(BufferedReader aIn) throws Exception {
boolean bLoad=false;
	GeomArea aArea=null;
	ArrayList<Point2D> aPoints=null;
int type;
	StreamTokenizer st = new StreamTokenizer(aIn);
	st.parseNumbers();
	st.eolIsSignificant(true);
	while ((type = st.nextToken()) != StreamTokenizer.TT_EOF) {
		if (type == StreamTokenizer.TT_NUMBER) {
			if (bLoad) {
				double x = st.nval;
				if ((type = st.nextToken()) == StreamTokenizer.TT_NUMBER) {
					double y = st.nval;
					aPoints.add(new Point2D.Double(x, y));
				}
				while (st.nextToken() != StreamTokenizer.TT_EOL && st.ttype != StreamTokenizer.TT_EOF) {/* Nothing */}
			}

		}else {
			// A ring is kept only if it has more than 3 points, so a closed triangle with its
			// repeated first point is the smallest. The first ring after POLY becomes a new
			// GeomAHoles member, and later rings become its holes. A HOLE ring read before any
			// polygon becomes an outer ring.
			if(aPoints != null && aPoints.size()>3) {
				aPoints.trimToSize();
				if(aArea!=null) ((GeomAHoles)aArea).addHole(new GeomArea(getSRID(), aPoints));
				else {
					aArea= new GeomAHoles(getSRID(),aPoints);
					if(aAreas==null) aAreas=new ArrayList <GeomArea>();
					aAreas.add(aArea);
				}
				aPoints = null;
			}
			if (type == StreamTokenizer.TT_WORD) {
				String word = st.sval;
				if (word.equalsIgnoreCase("POLY")||word.equalsIgnoreCase("HOLE")) {
					// POLY clears the current polygon so the next ring starts a new member; HOLE
					// keeps it.
					if(word.equalsIgnoreCase("POLY")) aArea=null;
					bLoad = true;
					aPoints = new ArrayList<Point2D>(100);
					while (st.nextToken() != StreamTokenizer.TT_EOL && st.ttype != StreamTokenizer.TT_EOF) {/* Nothing */}
				}
			}else{
				// A blank line or a symbol stops point reading until the next POLY or HOLE.
				aPoints = null;
				bLoad = false;
			}
		}
	}
	if(aPoints != null && aPoints.size()>3) {
		aPoints.trimToSize();
		if(aArea!=null) ((GeomAHoles)aArea).addHole(new GeomArea(getSRID(), aPoints));
		else {
			aArea= new GeomAHoles(getSRID(),aPoints);
			if(aAreas==null) aAreas=new ArrayList <GeomArea>();
			aAreas.add(aArea);
		}
	}
	return true;
}
	
/**
 * The word BorderPoint, ignoring case, turns point reading on, and any other word turns it off.
 * Points from all enabled lines collect into one ring, which becomes a single GeomAHoles if it has
 * at least 3 points, a looser limit than the more-than-3 rule in loadBor.
 */
public boolean loadPlan(BufferedReader aIn) throws Exception {
boolean bLoad=false;
	ArrayList <Point2D> aPoints=null;
int type;
	StreamTokenizer st = new StreamTokenizer(aIn);
	st.parseNumbers();
	st.eolIsSignificant(true);
	while ((type = st.nextToken()) != StreamTokenizer.TT_EOF) {
switch(type){
	case StreamTokenizer.TT_NUMBER:
		if (bLoad) {
			double x = st.nval;
			if ((type = st.nextToken()) == StreamTokenizer.TT_NUMBER) {
				double y = st.nval;
				if (aPoints == null) aPoints = new ArrayList<Point2D>(100);
				// The first number is stored as y and the second as x, so the line BorderPoint 10
				// 20 yields the point (20, 10).
				aPoints.add(new Point2D.Double(y, x));
			}
			while (st.nextToken() != StreamTokenizer.TT_EOL && st.ttype != StreamTokenizer.TT_EOF) {/* Nothing */}
		}
		break;
	case StreamTokenizer.TT_WORD:
	bLoad=(st.sval.equalsIgnoreCase("BorderPoint"));
	break;
} 
}
	if(aPoints != null && aPoints.size()>=3) {
GeomAHoles aArea=new GeomAHoles(getSRID(),aPoints);
		if (aAreas == null) aAreas = new ArrayList<GeomArea>();
		aAreas.add(aArea);
	}
	return true;
}


public void toProjection(int iSrid)  {
	super.toProjection(iSrid);
	if(aAreas !=null) for(int i= aAreas.size();--i>=0;){
		GeomArea aArea= aAreas.get(i);
		aArea.toProjection(iSrid);
	}
}
public Geometry getGeometry()  {
	Geometry aMAreaG = null;
	if(aAreas !=null) for(int i= aAreas.size();--i>=0;){
		GeomArea aArea= aAreas.get(i);
		Geometry aAreaG=aArea.getGeometry();
		if(aMAreaG==null) aMAreaG=aAreaG;
		else aMAreaG=aMAreaG.union(aAreaG);
	}
	return aMAreaG;
}
/**
 * The first polygon, searching from the last, that contains the point, or null.
 */
public GeomArea getBorder(Point2D aP){
	if(aAreas!=null){
		for(int i=aAreas.size();--i>=0;){
			GeomArea aArea=aAreas.get(i);
			if (aArea.isInside(aP)) {
				return aArea;
			}
		}
	}
	return null;
}
}
