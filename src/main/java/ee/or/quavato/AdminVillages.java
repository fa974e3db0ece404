/*
 * Keeps the villages and districts (admin rows whose p2_id is above zero) in an ordered vector
 * sorted by name, answers lookups by code and by name prefix, and handles their edit form. The
 * constructor fills the vector and, on first use, the static type list shared by all instances.
 * ctrlForm applies one form action to both the vector and the admin table and returns the village
 * code to show; FormXML then builds the form from that code, the commune's villages and the type
 * list. Saved villages take the county and commune passed in, so the caller settles those before
 * calling ctrlForm.
 */
package ee.or.quavato;

import ee.or.db.Database;
import ee.or.db.DbAccess;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.ISServlet;
import ee.or.is.MException;
import ee.or.is.OptionElementImpl;
import ee.or.is.OptionsList;
import ee.or.is.OrderedVector;
import ee.or.is.Sight;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

// Asumite (kylade) vektor

public class AdminVillages extends OrderedVector
{
  private static final long serialVersionUID = 1L;
  AdminCounties Counties = null;
  AdminCommunes Communes = null;
  private static OptionsList Types = null;

public AdminVillages( Database Db, AdminCounties Counties, AdminCommunes Communes )
{
  super( 250 ); // initial capacity
  // Set before load so the flag is already in force while rows with equal names are inserted.
  bDuplicates = true;
  load( Db );
  // The county and commune collections are stored only after load, which does not use them.
  this.Counties = Counties;
  this.Communes = Communes;

  if( Types==null )
  {
    // Each option pairs a label with the numeric code stored in the type column; AdminVillage
    // defaults to code 8.
    Types = new OptionsList();
    OptionElementImpl Type = new OptionElementImpl( "osavald", "2" );
    Types.insert( Type );
    Type = new OptionElementImpl( "alev", "3" );
    Types.insert( Type );
    Type = new OptionElementImpl( "vallalinn", "5" );
    Types.insert( Type );
    Type = new OptionElementImpl( "linnaosa", "6" );
    Types.insert( Type );
    Type = new OptionElementImpl( "alevik", "7" );
    Types.insert( Type );
    Type = new OptionElementImpl( "k\ufffdla", "8" );
    Types.insert( Type );
    Type = new OptionElementImpl( "asum", "9" );
    Types.insert( Type );
    Type = new OptionElementImpl( "muu", "10" );
    Types.insert( Type );
  }
}

public void load( Database Db )
{
  try
  {
    DbAccess DbIn = new DbAccess( Db );
    try
    {
    // Only rows with a county in p2_id are read; counties are saved with p2_id 0 and so never
    // appear here.
    if( DbIn.select( "admin", "p2_id>0", "name" ) ) do
    {
      AdminVillage Village = new AdminVillage();
      Village.load( DbIn );
      insert( Village );
    }while( DbIn.next() );
    }finally{ DbIn.close(); }
  }catch( MException e ){}
}

public AdminVillage getVillageByCode( int iCode )
{
  return (AdminVillage)getByCode( Integer.toString(iCode) );
}

public AdminVillage getVillageByCode( String sCode )
{
  return (AdminVillage)getByCode( sCode );
}

public String getName( int iVillageCode )
{
  AdminVillage Village = getVillageByCode( iVillageCode );
  return Village!=null ? Village.getName() : null;
}

public OptionsList getOptionsList( int iCommuneCode, boolean bNew )
{
  // A fresh list is built on every call, unlike the cached county list.
  OptionsList Opts = new OptionsList();
  AdminVillage placeholder = new AdminVillage();
  placeholder.sName = bNew ? " Uus asum (k\ufffdla)" : " Asumi (k\ufffdla) valik";

  if( iCommuneCode>0 )
  for( int i=0; i<getSize(); i++)
  {
    AdminVillage Village = (AdminVillage)getObject(i);
    if( Village!=null && Village.getCommuneCode()==iCommuneCode )
    {
      // The placeholder goes in once, just ahead of the first matching village; e.g. commune 12
      // with two villages gives the placeholder, then both villages in vector order.
      if( placeholder!=null ){ Opts.insert( placeholder ); placeholder=null; }
      Opts.insert( Village );
    }
  }
  // With no matches the placeholder is added only for bNew, so a selection list for an empty
  // commune comes back empty.
  if( placeholder!=null && bNew ) Opts.insert( placeholder );
  return Opts;
}

public OptionsList getVillages( String sName )
{
  if( sName==null ) return null;
  int iLen = sName.length();
  // Matching is by case-insensitive prefix: "ka" matches names starting with "Ka" or "KA"; a name
  // shorter than the prefix never matches.
  if( iLen<=0 ) return null; // ei luba teha paringuid kogu asumitele!

  OptionsList Opts = new OptionsList();

  for( int i=0; i<getSize(); i++)
  {
    AdminVillage Village = (AdminVillage)getObject( i );
    if( Village!=null && Village.sName!=null && Village.sName.length()>=iLen &&
      Village.sName.substring(0,iLen).equalsIgnoreCase(sName) ) Opts.insert( Village );
  }
  return Opts;
}

/**
 * Same ID_RETURN codes as AdminCounties.ctrlForm. Every save sets the county and commune to
 * iCounty and iCommune, and the type to ID_TYPE.
 */
public synchronized int ctrlForm(
  HttpServletRequest Request, Sight sight, int iCounty, int iCommune, int iVillage, boolean bEdit )
{
  String sRet = Request.getParameter( "ID_RETURN" );
  if( sRet==null ) iVillage = 0;
  else
  {
    int iRet = Integer.parseInt( sRet );

    if( iRet==-1 )
    {
      int iNewVillage = ISServlet.getParameterInt( Request, "ID_VILLAGE" );
      AdminVillage Village = getVillageByCode( iNewVillage );
      // An unknown code clears the selection to 0.
      iVillage = Village!=null ? iNewVillage : 0;
    }else if( iRet>0 && bEdit ) try
    {
      DbAccess DbIn = new DbAccess( sight.Db );
      try
      {
      DbIn.setTable( "admin", "id" );
      if( iRet==1 )
      {
        AdminVillage Village = null;
        boolean bNew = false;

        int iNewVillage = ISServlet.getParameterInt( Request, "ID_VALUE" );
        // The first failing check leaves Village null, so nothing is written; a changed code
        // already used by any admin row is refused.
        if( iNewVillage<=0 ) sight.setComment("EHAK kood peab olema positiivne t\ufffdisarv!");
        else if( iNewVillage!=iVillage && DbIn.select("id",iNewVillage) )
          sight.setComment( "EHAK kood on juba kasutusel!" );
        else
        {
          if( iVillage>0 ) Village = getVillageByCode( iVillage );
          else
          {
            Village = new AdminVillage();
            bNew = true;
          }
        }
        if( Village!=null )
        {
          Village.setName( Request.getParameter("ID_NAME") );
          Village.setLongName( Request.getParameter("ID_LONG_NAME") );
          Village.setNr( iNewVillage );
          // County, commune and type are overwritten on every save, for new and existing villages
          // alike.
          Village.setCountyCode( iCounty );
          Village.setCommuneCode( iCommune );
          Village.setType( ISServlet.getParameterInt( Request, "ID_TYPE" ) );
          if( bNew )
          {
            insert(Village); DbIn.addNew();
          }else
          {
            // The existing row is found by its old code; save then writes the new code into id.
            DbIn.edit( iVillage );
          }
          Village.save( DbIn );
          DbIn.update();
          iVillage = iNewVillage;
        }
      }else if( iRet==2 )
      {
        if( iVillage<=0 ) sight.setComment( "Ei saa kustutada - asum (k\ufffdla) valimata!" );
        else if( DbIn.select("p_id",iVillage) || DbIn.select("p2_id",iVillage) )
          sight.setComment( "Asumit (k\ufffdla) ei saa kustutada kui see on kasutusel!" );
        else if( remove(getVillageByCode( iVillage )) )
        {
          DbIn.delete( iVillage );
          iVillage = 0;
        }
      }
      }finally{ DbIn.close(); }
    }catch( MException e ){ sight.setComment( e.getMessage() ); }
  }
  return iVillage;
}

public DOMData FormXML(
  HttpServletRequest Request, Sight sight, int iCounty, int iCommune, int iVillage, boolean bEdit )
  throws ExceptionIS
{
  String sRet = Request.getParameter( "ID_RETURN" );
  String sName=Request.getParameter("ID_NAME");
  String sLongName=Request.getParameter("ID_LONG_NAME");
  String sValue=Request.getParameter("ID_VALUE");
  int iType=ISServlet.getParameterInt(Request,"ID_TYPE");

  if( sRet!=null )
  {
    int iRet = Integer.parseInt( sRet );
    // Return code 9 yields no form document.
    if( iRet==9 ) return null;
    if( iRet==-1 )
    {
      // On a plain selection the form shows the stored values, including the stored type, instead
      // of the request's.
      AdminVillage Village = getVillageByCode( iVillage );
      if( Village!=null )
      {
        sName= Village.getName();
        sLongName= Village.getLongName();
        sValue = Village.getValue();
        iType= Village.getType();
      }else iVillage = 0;
    }
  }

  if( iVillage==0 )
  {
    sName="";
    sLongName="";
    sValue="0";
  }

  DOMData Doc = sight.getTemplate();
  Node Root = Doc.getRootNode();
  Doc.addChildNode( Root, "edit", bEdit );
  // The village list is built for the passed commune, with the new-village placeholder first.
  Doc.addChildNode( Root, "villages", getOptionsList(iCommune,true), sValue, false, false );
  Doc.addChildNode( Root, "name", sName );
  Doc.addChildNode( Root, "value", sValue );
  Doc.addChildNode( Root, "types", Types, iType, false, false );
  Doc.addChildNode( Root, "type", iType );
  // The type name comes from the same static list, looked up by the current type code.
  Doc.addChildNode( Root, "type_name", Types.getNameByValue( iType ) );
  Doc.addChildNode( Root, "long_name", sLongName );
  if( sight.getComment()!=null ) Doc.addChildNode( Root, "error", sight.getComment() );
  sight.setComment();
  return Doc;
}

} // class AdminVillages end
