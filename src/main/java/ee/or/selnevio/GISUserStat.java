/*
 * Keeps per-user usage counters for a GIS sight: input requests, map requests per background and
 * per foreground WMS client, and address lookups by type. Each array is saved to, loaded from and
 * written as XML under a base name for index 0 and base name plus index for the rest, such as
 * bg_map, bg_map1. add merges another user's counters into this one.
 */
package ee.or.selnevio;

import ee.or.db.DbAccess;
import ee.or.is.DOMData;
import ee.or.is.MException;
import ee.or.is.Sight;
import ee.or.is.UserStat;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

public class GISUserStat extends UserStat {

	/**
	 * Counter arrays are indexed by position among clients of one kind or by lookup type; a null
	 * array makes its increments do nothing.
	 */
	private int iInputRequest = 0;
	private int[] iGetMapBG = null;
	private int[] iGetMapFG = null;
	private int[] iGetAddress = null;
	public void setGetAddress(int[] iGetAddress) { this.iGetAddress = iGetAddress; }

	/**
	 * Default sizes are 4 background, 3 foreground and 5 address counters.
	 */
	public GISUserStat()
	{
		iGetMapBG = new int[4];
		iGetMapFG = new int[3];
		iGetAddress = new int[5];
	}

	/**
	 * A client that is both background and foreground counts only as background. Example: clients
	 * BG, FG, BG give 2 background and 1 foreground counter; if a kind has no clients its array
	 * stays null.
	 */
	public GISUserStat(Sight aSight, 
		HttpServletRequest aRequest)
	{
		super(aSight, aRequest);

		int nBG = 0, nFG = 0;
		WMSClientSight aWMS;
		int iWMS = ((GISSight)aSight).getWMSClientCount();
		while (--iWMS >= 0)
		{
			aWMS = ((GISSight)aSight).getWMSClient(iWMS);
			if (aWMS == null) continue;
			if (aWMS.isBG()) nBG++;
			else if (aWMS.isFG()) nFG++;
		}

		if (nBG > 0) iGetMapBG = new int[nBG];
		if (nFG > 0) iGetMapFG = new int[nFG];
		iGetAddress = new int[5];
	}

	public void incInputRequest() { iInputRequest++; }

	public void incGetMapBG()
	{
		// Indexed by the current WMS client's position among the background clients. Indexes outside the array are silently dropped.
		int iWMS = ((GISSight)getSight()).getCurrentWMSIndex();
		// Example: clients BG, FG, BG with current index 2 give iBG 1, so the second background
		// counter grows.
		int iBG = 0;
		for (int i = 0; i < iWMS; i++)
		{
			WMSClientSight aWMS = ((GISSight)getSight()).getWMSClient(i);
			if (aWMS != null && aWMS.isBG()) iBG++;
		}
		if (iGetMapBG != null && iWMS >= 0 && iBG < iGetMapBG.length)
			iGetMapBG[iBG]++;
	}

	public void incGetMapFG(int iFG)
	{
		if (iGetMapFG != null && iFG >= 0 && iFG < iGetMapFG.length)
			iGetMapFG[iFG]++;
	}

	public void incGetAddress(int iType)
	{
		if (iGetAddress != null && iType >= 0 && iType < iGetAddress.length)
			iGetAddress[iType]++;
	}

	/**
	 * Index 0 is read unconditionally; higher indexes are read only if their column exists,
	 * otherwise the counter keeps its value.
	 */
	public void load(DbAccess DbIn) throws MException 
	{
		super.load(DbIn);
		iInputRequest = DbIn.getInt("input_request");

		if (iGetMapBG != null)
		{
			for (int i = iGetMapBG.length; --i >= 0;)
			{
				if (i == 0)
					iGetMapBG[i] = DbIn.getInt("bg_map");
				else
				{
					String sName = "bg_map" + i;
					if (DbIn.hasColumn(sName)) iGetMapBG[i] = DbIn.getInt(sName);
				}
			}
		}

		if (iGetMapFG != null)
		{
			for (int i = iGetMapFG.length; --i >= 0;)
			{
				if (i == 0)
					iGetMapFG[i] = DbIn.getInt("fg_map");
				else
				{
					String sName = "fg_map" + i;
					if (DbIn.hasColumn(sName)) iGetMapFG[i] = DbIn.getInt(sName);
				}
			}
		}

		if (iGetAddress != null)
		{
			for (int i = iGetAddress.length; --i >= 0;)
			{
				if (i == 0)
					iGetAddress[i] = DbIn.getInt("address");
				else
				{
					String sName = "address" + i;
					if (DbIn.hasColumn(sName)) iGetAddress[i] = DbIn.getInt(sName);
				}
			}
		}
	}

	/**
	 * Counters are written only when the record has an ID above zero, and zero counts are skipped.
	 */
	public void save(DbAccess DbIn) throws MException
	{
		super.save(DbIn);
		int iValue;
		int iA;

		if (getID() > 0)
		{
			DbIn.setInt("input_request", iInputRequest);

			if (iGetMapBG != null)
			{
				iA = iGetMapBG.length;
				while (--iA >= 0)
				{
					iValue = iGetMapBG[iA];
					if (iValue > 0)
					{
						if (iA == 0)
							DbIn.setInt("bg_map", iValue);
						else
						{
							String sName = "bg_map" + iA;
							if (DbIn.hasColumn(sName))
								DbIn.setInt(sName, iValue);
						}
					}
				}
			}

			if (iGetMapFG != null)
			{
				iA = iGetMapFG.length;
				while (--iA >= 0)
				{
					iValue = iGetMapFG[iA];
					if (iValue > 0)
					{
						if (iA == 0)
							DbIn.setInt("fg_map", iValue);
						else
						{
							String sName = "fg_map" + iA;
							if (DbIn.hasColumn(sName))
								DbIn.setInt(sName, iValue);
						}
					}
				}
			}

			if (iGetAddress != null)
			{
				iA = iGetAddress.length;
				while (--iA >= 0)
				{
					iValue = iGetAddress[iA];
					if (iValue > 0)
					{
						if (iA == 0)
							DbIn.setInt("address", iValue);
						else
						{
							String sName = "address" + iA;
							if (DbIn.hasColumn(sName))
								DbIn.setInt(sName, iValue);
						}
					}
				}
			}

		}
	}

	/**
	 * aStat must be a GISUserStat or the cast throws; the loops use this object's lengths, so
	 * aStat's arrays must be at least as long.
	 */
	public void add(UserStat aStat) throws MException
	{
		super.add(aStat);

		iInputRequest += ((GISUserStat)aStat).iInputRequest;
		if (iGetMapBG != null && ((GISUserStat)aStat).iGetMapBG != null)
			for (int i = iGetMapBG.length; --i >= 0;)
				iGetMapBG[i] += ((GISUserStat)aStat).iGetMapBG[i];
		if (iGetMapFG != null && ((GISUserStat)aStat).iGetMapFG != null)
			for (int i = iGetMapFG.length; --i >= 0;)
				iGetMapFG[i] += ((GISUserStat)aStat).iGetMapFG[i];
		if (iGetAddress != null && ((GISUserStat)aStat).iGetAddress != null)
			for (int i = iGetAddress.length; --i >= 0;)
				iGetAddress[i] += ((GISUserStat)aStat).iGetAddress[i];
	}

	/**
	 * Elements are written from the highest index down, for example bg_map2, bg_map1, bg_map;
	 * address counts are named find_address here but address in the database.
	 */
	public void setXML(DOMData Doc, Node Root) 
	{
		super.setXML(Doc, Root);

		Doc.addChildNode(Root, "input_request", iInputRequest);

		if (iGetMapBG != null)
		{
			for (int i = iGetMapBG.length; --i >= 0;)
			{
				if (i == 0)
					Doc.addChildNode(Root, "bg_map", iGetMapBG[i]);
				else
					Doc.addChildNode(Root, "bg_map" + i, iGetMapBG[i]);
			}
		}

		if (iGetMapFG != null)
		{
			for (int i = iGetMapFG.length; --i >= 0;)
			{
				if (i == 0)
					Doc.addChildNode(Root, "fg_map", iGetMapFG[i]);
				else
					Doc.addChildNode(Root, "fg_map" + i, iGetMapFG[i]);
			}
		}

		if (iGetAddress != null)
		{
			for (int i = iGetAddress.length; --i >= 0;)
			{
				if (i == 0)
					Doc.addChildNode(Root, "find_address", iGetAddress[i]);
				else
					Doc.addChildNode(Root, "find_address" + i, iGetAddress[i]);
			}
		}
	}
}
