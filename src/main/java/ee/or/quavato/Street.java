/*
 * Represents one street row, with its house-number range, parity flag and administrative unit, as
 * a selectable option, and offers static helpers over the street table. The query helpers extend
 * sSelectQuery with filters by unit or name prefix and turn each row into a Street in an
 * OptionsList. They swallow MException, so a failed query yields an empty or partial list.
 * ctrlForm applies a submitted form according to ID_RETURN and returns the current street id, and
 * FormXML builds the form document from the request or the database.
 */
package ee.or.quavato;

import ee.or.db.Database;
import ee.or.db.DbAccess;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.ISServlet;
import ee.or.is.MException;
import ee.or.is.OptionElement;
import ee.or.is.OptionsList;
import ee.or.is.Sight;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

public class Street implements OptionElement
{	int iID = 0, iTunnus = 0;
	int iAdminID = 0;
	int iStreetNrS = 0, iStreetNrE = 0;
	String sAdminName = null;
	String sName = null;
	String sComment = null;

	public Street()
	{	super();
	}
	public Street(String sName, int iID)
	{	super();
		this.sName = sName;
		this.iID = iID;
	}
	public Street(DbAccess DbIn) throws MException
	{super();
		sName = DbIn.getString("name");
		iID = DbIn.getInt("id");
		iAdminID = DbIn.getInt("p_id");
		iStreetNrS = DbIn.getInt("algus");
		iStreetNrE = DbIn.getInt("lopp");
		iTunnus = DbIn.getInt("tunnus");
		sComment = DbIn.getString("markus");
	}
	public String getValue(){ return Integer.toString(iID); }
	public String getUniqueName() { return sName; }
	public int getIntValue(){ return iID; }
	public int getAdminCode()
	{	return iAdminID;
	}
	/**
	 * Builds the display label; for example, name Main, range 1 to 15 and tunnus 2 give "Main 1 -
	 * 15 (paaritu)". The parity suffix appears only with a range, with tunnus 1 picking the first
	 * word, and the admin name is appended when set.
	 */
	public String getName()
	{	String sNr = "";
		if (iStreetNrS > 0 && iStreetNrE > 0)
			sNr = " " + iStreetNrS + " - " + iStreetNrE;
		else if (iStreetNrS > 0)
			sNr = " " + iStreetNrS + " -";
		else if (iStreetNrE > 0)
			sNr = " - " + iStreetNrE;
		String sT = "";
		if (iTunnus > 0 && (iStreetNrS > 0 || iStreetNrE > 0))
			sT = iTunnus == 1 ? " (paaris)" : " (paaritu)";
		return sName + sNr + sT + (sAdminName != null ? ", " + sAdminName : "");
	}
	public String getStreetName()
	{	return sName;
	}
	/**
	 * Aliases tan_id, tan_nimi and evhk_id to id, name and p_id, so the DbAccess constructor can
	 * read rows from every query variant.
	 */
	private static String sSelectQuery = 
		"select street.tan_id as id, street.tan_nimi as name, "+
		"admin.name as admin_name, street.evhk_id as p_id, algus, lopp, tunnus, markus "+
		"from street "+
		"left join admin on admin.id=street.evhk_id";

	/**
	 * A village id takes precedence over a commune id; a commune id also matches streets in units
	 * whose parent is the commune. With neither, null is returned.
	 */
	public static OptionsList getStreets( Database Db, int iVillage, int iCommune, boolean bNew )
	{	String sQuery = null;
		if( iVillage > 0 )
			sQuery =sSelectQuery +
					" where street.evhk_id=" + iVillage +
					" order by street.tan_nimi";
		else if( iCommune > 0 )
			sQuery =sSelectQuery +
					" where street.evhk_id=" + iCommune +
					" or admin.p_id=" + iCommune + 
					" order by street.tan_nimi";
		else return null;
		OptionsList Opts = new OptionsList();
		Street Street1 = new Street(bNew ? " Uus t\ufffdnav" : " T\ufffdnava valik", 0 );

		// The placeholder with id 0 goes in only before the first row, so an empty result gives an
		// empty list.
		try {	boolean bFirst = true;
			DbAccess DbIn = new DbAccess( Db );
			try {
			if( DbIn.select(sQuery) )
			{	do
				{	if (bFirst)
					{	Opts.insert( Street1 );
						bFirst = false;
					}
					Street1 = new Street(DbIn);
					Opts.insert( Street1 );
				}
				while( DbIn.next() );
			}
			} finally {	DbIn.close(); }
		}
		catch( MException e ) {}
		return Opts;
	}
	/**
	 * Does a case-insensitive prefix match on the upper-cased name with quotes doubled, capped at
	 * 100 rows. sName must not be null, and an empty name matches any street. Admin names are
	 * filled in so getName shows them.
	 */
	public static OptionsList getStreets( Database Db, String sName )
	{	
		String sQuery =	sSelectQuery+
			" where street.tan_nimi ILIKE '" + sName.toUpperCase().replace("'", "''") + "%'"+
			" order by street.tan_nimi LIMIT 100";
		OptionsList Opts = new OptionsList();
		try {	DbAccess DbIn = new DbAccess( Db );
			try {
			if( DbIn.select(sQuery) )
			{	do
				{	Street Street1 = new Street(DbIn);
					Street1.sAdminName=DbIn.getString("admin_name");
					Opts.insert( Street1 );
				}
				while( DbIn.next() );
			}
			} finally {	DbIn.close(); }
		}
		catch( MException e ) {}
		return Opts;
	}

	public static OptionsList getStreets( Database Db, String sName, int iAdmin )
	{	if(iAdmin==0) return getStreets(Db,sName!=null ? sName : "");
		String sQuery=null;
		// With a name, streets of the unit or its child units match; without one, only streets
		// directly under the unit match.
		if(sName!=null && sName.length()>0)
			sQuery =sSelectQuery + 
				" where (street.evhk_id=" + iAdmin +
				" or admin.p_id=" + iAdmin+")"+
				" and street.tan_nimi ILIKE '" + sName.toUpperCase().replace("'", "''") + "%'"+
				" order by street.tan_nimi LIMIT 100";

		else
			sQuery =sSelectQuery+
						" where street.evhk_id=" + iAdmin +
						" order by street.tan_nimi LIMIT 100";
	
		OptionsList Opts = new OptionsList();
		try {	DbAccess DbIn = new DbAccess( Db );
			try {
			if( DbIn.select(sQuery) )
			{	do
				{	Street Street1 = new Street(DbIn); 
					Opts.insert( Street1 );
				}
				while( DbIn.next() );
			}
			} finally {	DbIn.close(); }
		}
		catch( MException e ) {}
		return Opts;
	}

	public static String getStreetName( Database Db, int iStreetID )
	{	String sStreetName = null;
		try {	DbAccess DbIn = new DbAccess( Db );
			try {
			if( DbIn.select("street", "tan_id="+iStreetID, null) )
				sStreetName = DbIn.getString("tan_nimi");
			} finally {	DbIn.close(); }
		}
		catch( MException e ) {}
		return sStreetName;
	}
	public static int getAdminCode( Database Db, int iStreetID )
	{	int iAdminID = 0; 
		try 
		{	DbAccess DbIn = new DbAccess( Db );
			try {
			// Reads p_id from admin_str rather than from the street table; gives 0 when no row is
			// found or the query fails.
			if( DbIn.select("admin_str", "tan_id="+iStreetID, null) )
				iAdminID = DbIn.getInt("p_id");
			} finally {	DbIn.close(); }
		}
		catch( MException e ) {}
		return iAdminID;
	}
	/**
	 * Returns the id of the current street
	 */
	public static synchronized int ctrlForm(
			HttpServletRequest Request,
			Sight Sight1, int iVillage, int iStreet, boolean bEdit )
	{
		// A missing ID_RETURN means a new street (id 0), and a non-numeric one throws
		// NumberFormatException. -1 selects ID_STREET, 1 saves and 2 deletes, the last two only
		// when bEdit is set; any other value keeps iStreet.
		String sRet = Request.getParameter("ID_RETURN");
		if( sRet == null )
			iStreet = 0; // new
		else
		{	int iRet = Integer.parseInt(sRet);
			if( iRet == -1 )
				iStreet = ISServlet.getParameterInt( Request, "ID_STREET" );
			else if( iRet > 0 && bEdit )
			{	try {	DbAccess DbIn = new DbAccess( Sight1.Db );
					try {
					DbIn.setTable( "street", "tan_id" );
					// Saving inserts a row under the village when no street is chosen, and edits
					// the existing row otherwise.
					if( iRet == 1 )
					{	if( iStreet <= 0 )
						{	DbIn.addNew();
							DbIn.setInt( "evhk_id", iVillage );
						}
						else
							DbIn.edit( iStreet );

						DbIn.setString("tan_nimi", Request.getParameter("ID_NAME") );
						int iNrS = ISServlet.getParameterInt( Request, "ID_NR_S" );
						if( iNrS > 0 )
							DbIn.setInt("algus", iNrS);
						else
							DbIn.setNull("algus");
						int iNrE = ISServlet.getParameterInt( Request, "ID_NR_E" );
						if( iNrE > 0 )
							DbIn.setInt("lopp", iNrE);
						else
							DbIn.setNull("lopp");
						// The parity flag is stored only when a range number is given, matching
						// how getName shows it.
						if( iNrS <= 0 && iNrE <= 0)
							DbIn.setNull("tunnus");
						else
							DbIn.setString("tunnus", Request.getParameter("ID_NR_T") );

						DbIn.setString("markus", Request.getParameter("ID_COMMENT") );
						DbIn.update();
						// After an insert, the new key is read back from column id, so the form
						// stays on the saved street.
						if( iStreet <= 0 )
							iStreet = DbIn.getInt("id");
					}
					else if(iRet==2 )
					{	if( iStreet <= 0 )
							Sight1.setComment("Ei saa kustutada - t\ufffdnav valimata!");
						else
						{	DbIn.delete(iStreet);
							iStreet = 0;
						}
					}
					} finally {	DbIn.close(); }
				}
				catch( MException e )
				{	Sight1.setComment(e.getMessage());
				}
			}
		}
		return iStreet;
	}

	public static DOMData FormXML( HttpServletRequest Request,
			Sight Sight1, int iVillage, int iStreet, boolean bEdit ) throws ExceptionIS
	{	Node Root;
		String sRet = Request.getParameter("ID_RETURN");
		String sName = Request.getParameter("ID_NAME");
		String sNrS = Request.getParameter("ID_NR_S");
		String sNrE = Request.getParameter("ID_NR_E");
		String sNrT = Request.getParameter("ID_NR_T");
		String sComment = Request.getParameter("ID_COMMENT");
		if( sRet != null )
		{	int iRet = Integer.parseInt(sRet);
			if( iRet == 9 )
				return null; // back

			// -1 replaces the request values with the stored row; the numbers are formatted from
			// the int fields, so a zero field shows as 0.
			if( iRet == -1 )
			{	try {	DbAccess DbIn = new DbAccess( Sight1.Db );
					try {
					if( DbIn.select(sSelectQuery+" where tan_id="+iStreet) )
					{	Street S = new Street(DbIn);
						sName = S.getStreetName();
						sNrS = Integer.toString(S.iStreetNrS);
						sNrE = Integer.toString(S.iStreetNrE);
						sNrT = Integer.toString(S.iTunnus);
						sComment = S.sComment;
					}
					} finally {	DbIn.close(); }
				}
				catch( MException e ) {}
			}
		}
		if( iStreet == 0 )
			sNrT = sNrE = sNrS = sComment = sName = "";

		DOMData Doc = new DOMData( Sight1.getRealPath("WEB-INF/xsl/Temp.xml") );
		Root = Doc.getRootNode();

		Doc.addChildNode( Root,  "edit", bEdit );
		Doc.addChildNode( Root,  "streets", 
				Street.getStreets( Sight1.Db, iVillage, 0, true ), iStreet, false, false );
		Doc.addChildNode( Root, "id", iStreet );
		Doc.addChildNode( Root, "name", sName );
		Doc.addChildNode( Root, "nr_s", sNrS );
		Doc.addChildNode( Root, "nr_e", sNrE );
		Doc.addChildNode( Root, "nr_t", sNrT );
		Doc.addChildNode( Root, "comment", sComment );
		if( Sight1.getComment() != null )
			Doc.addChildNode( Root, "error", Sight1.getComment() );
		Sight1.setComment();
		return Doc;
	}

	/**
	 * Prefers a street_id_name column, then a lookup by street_id through DbIn's database, and
	 * last the street_name column.
	 */
	public static String getName(DbAccess DbIn) throws MException
	{	String sName = DbIn.getString("street_id_name");
		if (sName != null)
			return sName;
		int iStreetID = DbIn.getInt("street_id");
		if (iStreetID > 0)
			return getStreetName( DbIn.Db, iStreetID);

		return DbIn.getString("street_name");
	}
}
