/*
 * Keeps the counties (admin rows with type 0) in an ordered in-memory vector and handles the
 * county edit form. The constructor loads every type-0 row sorted by name. ctrlForm applies one
 * form action against both this vector and the admin table, and FormXML renders the result into
 * the page template. Both request methods read the same ID_RETURN code, so ctrlForm runs first for
 * a request and its returned county code and any error comment feed FormXML. The options list is
 * cached in a static field shared by all instances and dropped whenever a save or delete succeeds.
 */
package ee.or.quavato;

import ee.or.db.Database;
import ee.or.db.DbAccess;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.ISServlet;
import ee.or.is.MException;
import ee.or.is.OptionsList;
import ee.or.is.OrderedVector;
import ee.or.is.Sight;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

// Maakondade vektor

public class AdminCounties extends OrderedVector
{
  private static final long serialVersionUID = 1L;
  /**
   * Cached county options list, static so every instance shares it; null means it is rebuilt on
   * the next getOptionsList call.
   */
  static OptionsList Opts = null;

public AdminCounties( Database Db ) { super( 10 ); load(Db);
}

public void load( Database Db )
{
  try
  {
    // An MException anywhere in the select loop is swallowed, leaving whatever rows were already
    // inserted.
    DbAccess DbIn = new DbAccess( Db );
    try
    {
    // The first row is read before next() is called, so the do-while covers every selected row;
    // when select finds nothing the vector stays empty.
    if( DbIn.select( "admin", "type=0", "name" ) ) do
    {
      AdminCounty County = new AdminCounty();
      County.load( DbIn );
      insert( County );
    }while( DbIn.next() );
    }finally{ DbIn.close(); }
  }catch(MException e){}
}

public AdminCounty getCountyByCode( String sCountyCode )
{
  return (AdminCounty)getByCode( sCountyCode );
}

public AdminCounty getCountyByCode( int iCountyCode )
{
  // The int code becomes its decimal text, the same form AdminCounty.getCode returns, before the
  // lookup.
  return (AdminCounty)getByCode( Integer.toString( iCountyCode ) );
}

public String getName( int iCountyCode )
{
  AdminCounty County = getCountyByCode( iCountyCode );
  return County!=null ? County.getName() : null;
}

public OptionsList getOptionsList( boolean bAdd )
{
  // The placeholder label is chosen only when the list is built, so a later call with a different
  // bAdd gets the cached list unchanged.
  if( Opts==null )
  {
    AdminCounty County = new AdminCounty();
    County.sName = bAdd ? "Uus maakond" : " Maakonna valik";
    Opts = getOptionsList( County );
  }
  return Opts;
}

/**
 * ID_RETURN: absent clears the selection, -1 selects the county named in ID_COUNTY, 1 saves and 2
 * deletes, the last two only when bEdit is set. Returns the county code to show next.
 */
public synchronized int ctrlForm(
  HttpServletRequest Request, Sight sight, int iCounty, boolean bEdit )
{
  String sRet = Request.getParameter( "ID_RETURN" );
  if( sRet==null ) iCounty = 0;
  else
  {
    int iRet = Integer.parseInt( sRet );

    if( iRet==-1 )
    {
      int iNewCounty = ISServlet.getParameterInt( Request, "ID_COUNTY" );
      AdminCounty County = getCountyByCode( iNewCounty );
      // An unknown code selects nothing, e.g. ID_COUNTY 99 with no county 99 gives 0.
      iCounty = County!=null ? iNewCounty : 0;
    }else if( iRet>0 && bEdit ) try
    {
      DbAccess DbIn = new DbAccess( sight.Db );
      try
      {
      DbIn.setTable( "admin", "id" );
      if( iRet==1 )
      {
        AdminCounty County = null;
        boolean bNew = false;

        int iNewCounty = ISServlet.getParameterInt( Request, "ID_VALUE" );
        // The checks run in order and the first failing one leaves County null, so nothing is
        // written; e.g. changing county 37 to 44 while another row points at 37 through p_id or
        // p2_id is refused.
        if( iNewCounty<=0 ) sight.setComment("EHAK kood peab olema positiivne t\ufffdisarv!");
        else if( iNewCounty!=iCounty && DbIn.select("id",iNewCounty) )
          sight.setComment( "EHAK kood on juba kasutusel!" );
        else if( iCounty>0 && iNewCounty!=iCounty && ( DbIn.select("p_id",iCounty) || DbIn.select("p2_id",iCounty) ) )
          sight.setComment( "EHAK koodi ei saa muuta kui see on kasutusel!" );
        else
        {
          if( iCounty>0 ) County = getCountyByCode(iCounty);
          else
          {
            County = new AdminCounty();
            bNew = true;
          }
        }
        if( County!=null )
        {
          County.setName( Request.getParameter("ID_NAME") );
          County.setLongName( Request.getParameter("ID_LONG_NAME") );
          County.setNr( iNewCounty );
          // New counties go into the vector and get a new row; existing ones are edited under
          // their old code, and save then writes the new code into the id column.
          if( bNew ){ insert(County); DbIn.addNew(); }
          else DbIn.edit( iCounty );
          County.save( DbIn );
          DbIn.update();
          // Dropping the cache lets the next options list show the changed name or code.
          Opts = null;
          iCounty = iNewCounty;
        }
      }else if( iRet==2 )
      {
        if( iCounty<=0 ) sight.setComment( "Ei saa kustutada - maakond valimata!" );
        else if( DbIn.select("p_id",iCounty) || DbIn.select("p2_id",iCounty) )
          sight.setComment( "Maakonda ei saa kustutada kui see on kasutusel!" );
        else if( remove(getCountyByCode( iCounty )) )
        {
          DbIn.delete( iCounty );
          Opts = null;
          iCounty = 0;
        }
      }
      }finally{ DbIn.close(); }
    }catch( MException e ){ sight.setComment( e.getMessage() ); }
  }
  return iCounty;
}

public DOMData FormXML(
  HttpServletRequest Request, Sight sight, int iCounty, boolean bEdit ) throws ExceptionIS
{
  String sRet = Request.getParameter( "ID_RETURN" );
  String sName=Request.getParameter("ID_NAME");
  String sLongName=Request.getParameter("ID_LONG_NAME");
  String sValue=Request.getParameter("ID_VALUE");

  if( sRet!=null )
  {
    int iRet = Integer.parseInt( sRet );
    // Return code 9 yields no form document.
    if( iRet==9 ) return null;
    if( iRet==-1 )
    {
      AdminCounty County = getCountyByCode(iCounty);
      if( County!=null )
      {
        sName = County.getName();
        sLongName = County.getLongName();
        sValue = County.getValue();
      }else iCounty = 0;
    }
  }

  // With no county selected the fields are blanked and the value set to "0", the state for
  // entering a new county.
  if( iCounty==0 )
  {
    sName="";
    sLongName="";
    sValue="0";
  }

  DOMData Doc = sight.getTemplate();
  Node Root = Doc.getRootNode();
  Doc.addChildNode( Root, "edit", bEdit );
  // Uses the list whose placeholder is the new-county entry, with sValue as the selected option.
  Doc.addChildNode( Root, "counties", getOptionsList(true), sValue, false, false );
  Doc.addChildNode( Root, "name", sName );
  Doc.addChildNode( Root, "value", sValue );
  Doc.addChildNode( Root, "long_name", sLongName );
  if( sight.getComment()!=null ) Doc.addChildNode( Root, "error", sight.getComment() );
  sight.setComment();
  return Doc;
}

} // class AdminCounties end
