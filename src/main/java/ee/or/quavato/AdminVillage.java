/*
 * Holds one village or district row and maps it to the admin table: p_id carries the commune code
 * and p2_id the county code, in both load and save, so a saved village reads back unchanged. The
 * name is the key; code and option value are the decimal text of iNr.
 */
package ee.or.quavato;

import ee.or.db.DbAccess;
import ee.or.is.MException;
import ee.or.is.OptionElement;
import ee.or.is.OrderedVectorElement;

// Asumi (kyla) sissekanne

public class AdminVillage implements OrderedVectorElement, OptionElement
{
  int iNr; // EHAK numbri
  /**
   * Type 8 holds until load or setType replaces it.
   */
  int iType = 8; // tyyp, vaikimisi 8 (kyla)
  String sName; // kasutusnimi
  String sLongName; // tervnimi
  int iCommuneCode; // alluda vv kohalik omavalitsus
  int iCountyCode; // alluva maakond

  public AdminVillage(){}

public Object getKey(){ return sName; }

public String getName(){ return sName; }

public String getUniqueName(){ return sName; }

public String getLongName(){ return sLongName; }

public void setKey( Object Key ){ sName=(String)Key; }

public String getCode(){ return Integer.toString(iNr); }

public String getValue(){ return Integer.toString(iNr); }

public int getIntValue(){ return iNr; }

public int getCommuneCode(){ return iCommuneCode; } // ehaki vv

public int getNr(){ return iNr; }

public int getType(){ return iType; }

public void setNr( int nr ){ iNr=nr; }

public void setName( String name ){ sName=name; }

public void setLongName( String name ){ sLongName=name; }

public void setCountyCode( int iCountyCode ){ this.iCountyCode=iCountyCode; }

public void setCommuneCode( int iCommuneCode ){ this.iCommuneCode=iCommuneCode; }

public void setType( int iType ){ this.iType=iType; }

public void load( DbAccess DbIn )
{
  try
  {
    sName = DbIn.getString( "name" );
    sLongName = DbIn.getString( "name_long" );
    iNr = DbIn.getInt( "id" );
    iType = DbIn.getInt( "type" );
    iCommuneCode = DbIn.getInt( "p_id" );
    iCountyCode = DbIn.getInt( "p2_id" );
  }catch( MException e ){}
}

public void save( DbAccess DbIn ) throws MException
{
  DbIn.setString( "name", sName );
  DbIn.setString( "name_long", sLongName );
  DbIn.setInt( "id", iNr );
  DbIn.setInt( "type", iType );
  DbIn.setInt( "p_id", iCommuneCode );
  // Any p2_id above zero makes AdminVillages.load pick this row up again.
  DbIn.setInt( "p2_id", iCountyCode );
}

} // class AdminVillage end
