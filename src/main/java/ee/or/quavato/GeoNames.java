/*
 * Looks up the nearest named place for a geometry through a geonames web query and remembers it,
 * so that later geometries within a derived radius can reuse the result. findCoordName converts
 * the geometry centre to latitude and longitude, sends the request and stores the first result's
 * names, the geometry as a point and a match radius in metres. isSame and getFullPlaceName read
 * that stored state afterwards, so they give nothing useful before a successful lookup.
 */
package ee.or.quavato;

import ee.or.sollavan.Geom;
import ee.or.sollavan.GeomPoint;
import ee.or.selnevio.GISSight;
import ee.or.selnevio.Projection;
import ee.or.is.DOMData;
import ee.or.is.GlobalData;
import ee.or.is.Log;
import ee.or.is.MessageToServlet;

import java.awt.geom.Point2D;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GeoNames extends DOMData
{
  private GeomPoint aGeomCoord = null;
  private double dRadius = 0.0;
  private String sPlaceName = null;
  private String sCountryName = null;
  private String sCountryCode = null;
  private String sTownName = null;
  private String sCountyName = null;

public GeoNames(){ super(); }

public int findCoordName( GISSight aSight, Geom aGeom )
{
  // Returns 0 when no geometry, coordinate or place is found, -1 when the request returns no
  // document, and 1 when a place is stored.
  if( aGeom==null ) return 0;

  Point2D aP = Projection.getCoord( aGeom.getCenter(), aGeom.getSRID(),Projection.CS_LL );
  if( aP==null ) return 0;

  // Seven decimals; Y goes out as latitude and X as longitude.
  String sX = GlobalData.DoubleToString( aP.getX(), 7 );
  String sY = GlobalData.DoubleToString( aP.getY(), 7 );

  // Search radius sent with the query, written with one decimal.
  double dFindRadius = 5.0;

  StringBuffer FullURL = new StringBuffer( aSight.getGeoNamesURL() );
  FullURL.append("&radius=");
  FullURL.append(GlobalData.DoubleToString(dFindRadius,1));
  FullURL.append("&lat="); FullURL.append(sY);
  FullURL.append("&lng="); FullURL.append(sX);

  DOMData CDoc = MessageToServlet.getHttpRequestDOM( FullURL.toString(), null );
  if( CDoc==null ) return -1;

  if( aSight.isDebug(99) ) CDoc.writeFile( aSight.getLogFileName("get_geoname.xml") );
  Node Root = CDoc.getRootNode();
  if( Root!=null )
  {
    Element NA = CDoc.getElement( (Element)Root, "geoname" );
    if( NA!=null )
    {
      sPlaceName = getChildValue( NA, "name" );
      // The stored point is the queried geometry, not the place's own coordinates, so isSame
      // measures from here.
      aGeomCoord = aGeom.toPoint();
      sCountryCode = getChildValue( NA, "countryCode" );
      sCountryName = getChildValue( NA, "countryName" );
      sCountyName = getChildValue( NA, "adminName1" );
      // The distance arrives in kilometres and is kept in metres, clamped to the range 250 to
      // 2500.
      dRadius = getDoubleValue( NA, "distance" )*1000.0;
      if( dRadius<250.0 ) dRadius=250.0;
      else if( dRadius>2500.0 ) dRadius=2500.0;
      else
      {
        // Inside that range a nearby second place adjusts the radius: first 0.4 km and second 0.6
        // km give 400 and 600 metres; 600 is under 800, so the radius becomes 500.
        NA = CDoc.getNextElement( (Element)Root, "geoname", 1 );
        if( NA!=null )
        {
          double dRadius2 = getDoubleValue( NA, "distance" )*1000.0;
          if( dRadius2<dRadius*2.0 ) dRadius=(dRadius+dRadius2)*0.5;
        }
      }
      return 1;
    }
  }
  return 0;
}

public String getPlaceName(){ return sPlaceName; }

public String getCountryCode(){ return sCountryCode; }

public String getFullPlaceName()
{
  boolean bAdd = false;
  StringBuffer Name = new StringBuffer();
  // Non-null parts are joined with single spaces; with none set the result is an empty string.
  if( sPlaceName!=null ){ Name.append(sPlaceName); bAdd=true; }
  if( sTownName!=null )
  {
    if( bAdd ) Name.append(" "); else bAdd=true;
    Name.append( sTownName );
  }
  if( sCountyName!=null )
  {
    if( bAdd ) Name.append(" "); else bAdd=true;
    Name.append( sCountyName );
  }
  return Name.toString();
}

public boolean isSame( Geom aGeom )
{
  boolean bRet = false;
  if( aGeom!=null && aGeomCoord!=null )
  {
    double dLen = Projection.getDistance(
      aGeomCoord.getCenter(), aGeomCoord.getSRID(), aGeom.getCenter(), aGeom.getSRID() );
    // A negative distance never counts as the same place.
    bRet = (dLen>=0.0 && dLen<=dRadius);
    if( Log.isDebug(98) )
      Log.info( new StringBuilder(String.valueOf(dLen)).append(" <= ").append(dRadius).append(" ")
      .append(aGeomCoord.toString()).append(bRet?" is same ":" not same ").append(aGeom.toString())
      .toString());
  }
  return bRet;
}

public void setCountryName(String sCountryName) {
    this.sCountryName = sCountryName;
}

public String getCountryName() {
    return sCountryName;
}

} // class GeoNames end
