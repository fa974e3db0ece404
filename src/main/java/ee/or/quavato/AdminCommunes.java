/*
 * Keeps an in-memory, name-ordered list of communes and towns (admin rows of type 1 or 4) and
 * edits it together with the admin table. The constructor loads the list; lookups by code, county
 * filters and form option lists all read from it. ctrlForm applies a submitted save or delete to
 * both the list and the database and returns the commune code to show, and FormXML then builds the
 * form document for that code, taking and clearing the sight's comment as its error text.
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

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

public class AdminCommunes extends OrderedVector
{
  AdminCounties Counties = null;
  private static final long serialVersionUID = 1L;
  /**
   * Shared by all instances and built once by the first constructor: "vald" maps to 1 and "linn"
   * to 4, the same types that load selects.
   */
  private static OptionsList Types = null;
  public AdminCommunes(Database Db, AdminCounties Counties)
  {
    super(10);
    this.Counties = Counties;
    load(Db);
    if (Types == null)
    {
      Types = new OptionsList();
      OptionElementImpl Type = new OptionElementImpl("vald", "1");
      Types.insert(Type);
      Type = new OptionElementImpl("linn", "4");
      Types.insert(Type);
    }
  }
  /**
   * Appends each matching row in name order; an MException is swallowed, leaving the rows already
   * read, and the cursor is closed either way.
   */
  public void load(Database Db)
  {
    try
    {
      DbAccess DbIn = new DbAccess(Db);
      try
      {
      if (DbIn.select("admin", "type=1 or type=4", "name"))
        do
        {
          AdminCommune Commune = new AdminCommune();
          Commune.load(DbIn);
          insert(Commune);
        }
        while (DbIn.next());
      }
      finally
      {
        DbIn.close();
      }
    }
    catch (MException aE)
    {
    }
  }
  public int getCountyCode(int iCommuneCode)
  {
    AdminCommune Commune = getCommuneByCode(iCommuneCode);
    // 0 for an unknown code, and getCountyName passes that 0 on to the counties lookup.
    return Commune != null ? Commune.getCountyCode() : 0;
  }
  public String getCountyName(int iCommuneCode)
  {
    int iCountyCode = getCountyCode(iCommuneCode);
    return Counties.getName(iCountyCode);
  }
  public AdminCommune getCommuneByCode(int iCode)
  {
    return getCommuneByCode(Integer.toString(iCode));
  }
  public AdminCommune getCommuneByCode(String sCode)
  {
    return (AdminCommune) getByCode(sCode);
  }
  public ArrayList<String> getNames(int iCountyCode)
  {
    int n = size();
    ArrayList<String> Names = new ArrayList<String>();
    for (int i = 0; i < n; i++)
    {
      AdminCommune Commune = (AdminCommune) getObject(i);
      if (Commune != null && Commune.getCountyCode() == iCountyCode)
        Names.add(Commune.getName());
    }
    return Names;
  }
  public String getName(int iCommuneCode)
  {
    AdminCommune Commune = getCommuneByCode(iCommuneCode);
    return Commune != null ? Commune.getName() : null;
  }
  /**
   * A placeholder with number 0 and a leading-space label goes first, but only when the list is
   * not empty, as it is inserted inside the loop at i == 0. County code 0 keeps every commune.
   */
  public OptionsList getOptionsList(int iCountyCode, boolean bNew)
  {
    OptionsList Opts = new OptionsList();
    AdminCommune Commune = new AdminCommune();
    Commune.sName = bNew ? " Uus vald" : " Valla valik";
    for (int i = 0; i < getSize(); i++)
    {
      if (i == 0)
        Opts.insert(Commune);
      Commune = (AdminCommune) getObject(i);
      if (Commune != null && (iCountyCode == 0 || Commune.getCountyCode() == iCountyCode))
        Opts.insert(Commune);
    }
    return Opts;
  }
  /**
   * Unlike getOptionsList, the placeholder is inserted even for an empty list, and only type 4
   * entries are kept.
   */
  public OptionsList getTownsOptionsList(int iCountyCode)
  {
    OptionsList Opts = new OptionsList();
    AdminCommune Commune = new AdminCommune();
    Commune.sName = " Linna valik";
    Opts.insert(Commune);
    for (int i = 0; i < getSize(); i++)
    {
      Commune = (AdminCommune) getObject(i);
      if (Commune != null && Commune.isTown() && (iCountyCode == 0 || Commune.getCountyCode() == iCountyCode))
        Opts.insert(Commune);
    }
    return Opts;
  }
  /**
   * Returns the commune code to select. No ID_RETURN gives 0; -1 keeps ID_COMMUNE only if it is in
   * the list; 1 saves and 2 deletes, only with bEdit. A non-numeric ID_RETURN throws
   * NumberFormatException. Synchronized so the list and the table change together.
   */
  public synchronized int ctrlForm(HttpServletRequest Request, Sight aSight, int iCounty, int iCommune, boolean bEdit)
  {
    String sRet = Request.getParameter("ID_RETURN");
    if (sRet == null)
      iCommune = 0;
    else
    {
      int iRet = Integer.parseInt(sRet);
      if (iRet == -1)
      {
        int iNewCommune = ISServlet.getParameterInt(Request, "ID_COMMUNE");
        AdminCommune Commune = getCommuneByCode(iNewCommune);
        iCommune = (Commune != null) ? iNewCommune : 0;
      }
      else if (iRet > 0 && bEdit)
        try
        {
          DbAccess DbIn = new DbAccess(aSight.Db);
          try
          {
          DbIn.setTable("admin", "id");
          if (iRet == 1)
          {
            AdminCommune Commune = null;
            boolean bNew = false;
            //Get from form and set controls
            int iNewCommune = ISServlet.getParameterInt(Request, "ID_VALUE");
            // Checks run in order: the code must be positive, a changed code must not exist in
            // admin yet, and an existing commune's code may not change while a row points at it
            // through p_id or p2_id. Each failure only sets a comment and leaves iCommune as it
            // was.
            if (iNewCommune <= 0)
              aSight.setComment("EHAK kood peab olema positiivne t\ufffdisarv!");
            else if (iNewCommune != iCommune && DbIn.select("id", iNewCommune))
              aSight.setComment("EHAK kood on juba kasutusel!");
            else if (iCommune > 0 && iNewCommune != iCommune && (DbIn.select("p_id", iCommune) || DbIn.select("p2_id", iCommune)))
              aSight.setComment("EHAK koodi ei saa muuta kui see on kasutusel!");
            else if (iCommune > 0)
              Commune = getCommuneByCode(iCommune);
            else
            {
              Commune = new AdminCommune();
              bNew = true;
            }
            // Commune stays null after any failed check and also when iCommune is not in the list,
            // so nothing is saved.
            if (Commune != null)
            {
              Commune.setName(Request.getParameter("ID_NAME"));
              Commune.setLongName(Request.getParameter("ID_LONG_NAME"));
              Commune.setNr(iNewCommune);
              // The commune moves to the county passed in, and the in-memory object is changed
              // before the row is written.
              Commune.setCountyCode(iCounty);
              Commune.setType(ISServlet.getParameterInt(Request, "ID_TYPE"));
              if (bNew)
              {
                insert(Commune);
                DbIn.addNew();
              }
              else
              {
                // The row is found by the old code, so a new ID_VALUE renumbers it: editing 120
                // with ID_VALUE 125 updates row 120 to id 125 and returns 125.
                DbIn.edit(iCommune);
              }
              Commune.save(DbIn);
              DbIn.update();
              iCommune = iNewCommune;
            }
          }
          else if (iRet == 2)
          {
            // Deleting needs a selected commune with no p_id or p2_id references, and the row is
            // deleted only if removal from the list succeeded; the selection then resets to 0.
            if (iCommune <= 0)
              aSight.setComment("Ei saa kustutada - vald valimata!");
            else if (DbIn.select("p_id", iCommune) || DbIn.select("p2_id", iCommune))
              aSight.setComment("Valda ei saa kustutada kui see on kasutusel!");
            else if (remove(getCommuneByCode(iCommune)))
            {
              DbIn.delete(iCommune);
              iCommune = 0;
            }
          }
          }
          finally
          {
            DbIn.close();
          }
        }
        catch (MException aE)
        {
          // Database errors become the comment that FormXML shows.
          aSight.setComment(aE.getMessage());
        }
    }
    return iCommune;
  }
  /**
   * Builds the edit form. ID_RETURN 9 returns null; -1 fills the fields from the stored commune,
   * or resets to code 0 if it is unknown; any other value keeps the submitted fields, so a
   * rejected save shows again with what was typed. Code 0 blanks the fields.
   */
  public DOMData FormXML(HttpServletRequest Request, Sight aSight, int iCounty, int iCommune, boolean bEdit) throws ExceptionIS
  {
    String sRet = Request.getParameter("ID_RETURN");
    String sName = Request.getParameter("ID_NAME");
    String sLongName = Request.getParameter("ID_LONG_NAME");
    String sValue = Request.getParameter("ID_VALUE");
    int iType = ISServlet.getParameterInt(Request, "ID_TYPE");
    if (sRet != null)
    {
      int iRet = Integer.parseInt(sRet);
      if (iRet == 9)
        return null;
      if (iRet == -1)
      {
        AdminCommune Commune = getCommuneByCode(iCommune);
        if (Commune != null)
        {
          sName = Commune.getName();
          sLongName = Commune.getLongName();
          sValue = Commune.getValue();
          iType = Commune.getType();
        }
        else
          iCommune = 0;
      }
    }
    if (iCommune == 0)
    {
      sName = "";
      sLongName = "";
      sValue = "0";
    }
    DOMData Doc = aSight.getTemplate();
    Node Root = Doc.getRootNode();
    Doc.addChildNode(Root, "edit", bEdit);
    // The commune list uses the new-commune placeholder and marks sValue as selected.
    Doc.addChildNode(Root, "communes", getOptionsList(iCounty, true), sValue, false, false);
    Doc.addChildNode(Root, "name", sName);
    Doc.addChildNode(Root, "value", sValue);
    Doc.addChildNode(Root, "types", Types, iType, false, false);
    Doc.addChildNode(Root, "type", iType);
    Doc.addChildNode(Root, "type_name", Types.getNameByValue(iType));
    Doc.addChildNode(Root, "long_name", sLongName);
    if (aSight.getComment() != null)
      Doc.addChildNode(Root, "error", aSight.getComment());
    // Clearing the comment after copying it keeps the error from showing again on the next form.
    aSight.setComment();
    return Doc;
  }
  public static OptionsList getTypes()
  {
    return Types;
  }
}
