/*
 * Holds one admin-table row as a commune or town, keyed by name in ordered lists and offering its
 * numeric id as the option code and value.
 */
package ee.or.quavato;

import ee.or.db.DbAccess;
import ee.or.is.MException;
import ee.or.is.OptionElement;
import ee.or.is.OrderedVectorElement;

public class AdminCommune implements OrderedVectorElement, OptionElement
{
  /**
   * iNr is the id column and iCountyCode the p_id column; iType starts at 1, and 4 marks a town.
   */
  int iNr, iType = 1, iCountyCode;
  String sName, sLongName;
  public Object getKey()
  {
    return sName;
  }
  public String getName()
  {
    return sName;
  }
  public String getUniqueName()
  {
    return sName;
  }
  public String getLongName()
  {
    return sLongName;
  }
  public void setKey(Object Key)
  {
    sName = (String) Key;
  }
  public String getCode()
  {
    return Integer.toString(iNr);
  }
  public String getValue()
  {
    return Integer.toString(iNr);
  }
  public int getIntValue()
  {
    return iNr;
  }
  public int getNr()
  {
    return iNr;
  }
  public int getType()
  {
    return iType;
  }
  public boolean isTown()
  {
    if (iType == 4) // town
      return true;
    return false;
  }
  public int getCountyCode()
  {
    return iCountyCode;
  }
  /**
   * An MException is swallowed, so fields read before the failing column take the new values and
   * the rest keep their old ones.
   */
  public void load(DbAccess DbIn)
  {
    try
    {
      sName = DbIn.getString("name");
      sLongName = DbIn.getString("name_long");
      iNr = DbIn.getInt("id");
      iType = DbIn.getInt("type");
      iCountyCode = DbIn.getInt("p_id");
    }
    catch (MException aE)
    {
    }
  }
  public void save(DbAccess DbIn) throws MException
  {
    DbIn.setString("name", sName);
    DbIn.setString("name_long", sLongName);
    DbIn.setInt("id", iNr);
    DbIn.setInt("type", iType);
    DbIn.setInt("p_id", iCountyCode);
    // p2_id is always written as 0.
    DbIn.setInt("p2_id", 0);
  }
  public void setNr(int nr)
  {
    this.iNr = nr;
  }
  public void setName(String name)
  {
    this.sName = name;
  }
  public void setLongName(String name)
  {
    this.sLongName = name;
  }
  public void setCountyCode(int iCountyCode)
  {
    this.iCountyCode = iCountyCode;
  }
  public void setType(int iType)
  {
    this.iType = iType;
  }
}
