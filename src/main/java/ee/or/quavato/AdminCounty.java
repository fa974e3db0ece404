/*
 * Holds one county row, its code, short name and long name, loaded from and saved to the current
 * row of a DbAccess cursor and exposed through the ordered-vector and option-list interfaces. The
 * short name is the key, while code and option value are both the decimal text of the code.
 */
package ee.or.quavato;

import ee.or.db.DbAccess;
import ee.or.is.MException;
import ee.or.is.OptionElement;
import ee.or.is.OrderedVectorElement;

// Maakonna sissekanne

public class AdminCounty implements OrderedVectorElement, OptionElement
{
  int iNr = 0; // EHAK numbr
  String sName = null; // maakonna lyhinimi
  String sLongName = null; // maakonna pikk nimi

  public AdminCounty(){}

public Object getKey(){ return sName; }

public String getName(){ return sName; }

public String getUniqueName(){ return sName; }

public String getLongName(){ return sLongName; }

public void setKey(Object Key){ sName = (String)Key; }

public String getCode(){ return Integer.toString( iNr ); }

public int getNr(){ return iNr; }

public String getValue(){ return getCode(); }

public int getIntValue(){ return iNr; }

public void load( DbAccess DbIn )
{
  try
  {
    sName = DbIn.getString( "name" );
    sLongName = DbIn.getString( "name_long" );
    iNr = DbIn.getInt( "id" );
  }catch( MException e ){}
}

public void save( DbAccess DbIn ) throws MException
{
  DbIn.setString( "name", sName );
  DbIn.setString( "name_long", sLongName );
  DbIn.setInt( "id", iNr );
  // Type 0 is the filter AdminCounties.load selects on, so saved counties are found again on
  // reload; the two parent columns are always written as fixed values.
  DbIn.setInt( "type", 0 );
  DbIn.setInt( "p_id", 1 );
  DbIn.setInt( "p2_id", 0 );
}

public void setNr( int nr ){ iNr=nr; }

public void setName( String name ){ sName=name; }

public void setLongName( String name ){ sLongName=name; }

} // class AdminCounty end
