/*
 * Holds the in-memory list of Car objects for one CarsSight and connects them to the database,
 * incoming packets and report output. The sight constructor calls init, which loads the state and
 * event reference lists and may start a pool of CarCalc threads. load then reads the cars and
 * their newest path record and opens the car_path writer, and setEndHistory opens the car_event
 * writer. Packets and timeouts are then handed either to a calculator thread or, without
 * calculators, straight to Car with both writers. The remaining methods filter cars, build XML
 * forms from SQL sums, and draw cars or paths on a MapGraphic.
 */
package ee.or.cyronor;

import ee.or.db.Database;
import ee.or.db.DbAccess;
import ee.or.selnevio.MapGraphic;
import ee.or.selnevio.MapGraphicSVG;
import ee.or.is.DOMData;
import ee.or.is.ExceptionIS;
import ee.or.is.GlobalDate;
import ee.or.is.GlobalFunc;
import ee.or.is.ISServlet;
import ee.or.is.Log;
import ee.or.is.MException;
import ee.or.is.OptionsList;
import ee.or.is.QService;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Most lookups scan the base list from the end and skip null slots, so the first match is the last
 * one stored.
 */
public class CarsStore extends OptionsList
{
private static final long serialVersionUID = 1L;

	/**
	 * Source of the database, servlet, template and path queries; the no-argument constructor used
	 * by createCars leaves it null.
	 */
	private CarsSight aCarsSight = null;

	/**
	 * The car_path writer is opened in load and stays open after it, because direct-mode setPacket
	 * and testTimeout write through it; close closes it and sets it to null.
	 */
	public DbAccess DbOutPath = null;
	/**
	 * The car_event writer is opened only by setEndHistory, so before that call direct-mode
	 * packets and timeouts pass null for it to Car.
	 */
	public DbAccess DbOutEvent = null;
	DbAccess DbOutGPS = null;

	/**
	 * init fills the state and event reference lists, and getCars shares them by reference with
	 * the filtered stores it builds.
	 */
	private OptionsList CarStates = null;
	private OptionsList CarEvents = null;
	/**
	 * Latest end of a car's newest path record, in milliseconds (stime plus ltime seconds); it
	 * stays 0 when no car has history.
	 */
	public long	lEndHistory = 0;

	/**
	 * Leaves the sight, reference lists and calculators unset, so the store only holds cars added
	 * by the caller.
	 */
	public CarsStore()
	{	super(10);
	}
	/**
	 * The sight must be assigned before init, because building each CarCalc reads the servlet
	 * through getServlet and so through the sight.
	 */
	public CarsStore( CarsSight aCarsSight)
	{	super(10);
		this.aCarsSight = aCarsSight;
		init( aCarsSight.Db);
	}
	
	public Database getDB() { return aCarsSight.getDatabase(); }
	public void setDB( Database Db) { aCarsSight.Db = Db; }

	/**
	 * When set, packets and timeouts go to these worker threads; when null, they run in the
	 * calling thread, and setRun and resetRun take part.
	 */
	private CarCalc[] aCarCalcs = null;
	public boolean hasCalcs()
	{	if( aCarCalcs != null)
			return true;
		return false;
	}

	/**
	 * A null database does nothing. With CAR_CALCS = 3, threads CarCalc1, CarCalc2 and CarCalc3
	 * are created and each is started at once.
	 */
	public void init(Database Db)
	{	if( Db != null)
		{	CarState CS = new CarState();
			CS.createDataObjects( Db);
			CarStates = CS.getDataObjects();
			
			CarEvent CE = new CarEvent();
			CE.createDataObjects(Db);
			CarEvents = CE.getDataObjects();
			if( CarsServlet.CAR_CALCS > 0)
			{	aCarCalcs = new CarCalc[CarsServlet.CAR_CALCS];
				for( int iCarCalc=0; iCarCalc< CarsServlet.CAR_CALCS; iCarCalc++)
				{	aCarCalcs[iCarCalc] = new CarCalc((CarsServlet)getServlet());								
					aCarCalcs[iCarCalc].setName("CarCalc"+(iCarCalc+1));
					aCarCalcs[iCarCalc].start();									
				}
			}
		}
	}

	/**
	 * Base car select; reload and setPacket append " where ..." to it directly, and
	 * getCarQueryWithOrder appends an order by.
	 */
	private String sCarQuery = null;

	/**
	 * load passes the m_id from sQueryM here, so the sight's query selects a single car_path row
	 * by that id.
	 */
	public String getPathQuery( int iCarID)
	{	return getSight().getPathQuery( "id="+iCarID);
	}

	/**
	 * One row per car with the highest car_path id for that car; load uses it to find each car's
	 * newest path row.
	 */
	public static String sQueryM = "select car_id, max(id) as m_id from car_path group by car_id";

	public void load()
	{	
		Log.info("Car load start");

		// The default query applies only if setCarQuery was not called before load.
		if( sCarQuery == null)
			sCarQuery = "select * from car";

		Car Car;
		int iID;
		Point2D aCoord;
		long l;
		
		DbAccess DbPath = null, DbPath2 = null, DbIn = null;
		try
		{	DbPath = new DbAccess( getDB());
			// DbPath holds every car's max-id row; find searches this result by car_id for each
			// car in turn.
			DbPath.select(sQueryM);

			DbPath2 = new DbAccess( getDB());
			DbOutPath  = new DbAccess( getDB());
			DbOutPath.setTable("car_path","id");
			DbIn = new DbAccess( getDB());	
			
			if( DbIn.select( getCarQueryWithOrder())) 
			{	do
				{	Car	= createCar();
					Car.load(DbIn);
					// setDataObjects runs only when insert reports success, but the history lookup
					// below runs either way.
					if( insert(Car))
					{	Car.setDataObjects(this);
						Log.info( Car.toString()+" loaded");
					}
					if( DbPath.find("car_id", Car.getID()))
					{	iID = DbPath.getInt("m_id");
						if( DbPath2.select( getPathQuery( iID)))
						{	Car.loadHistory( DbPath2, DbOutPath);
							l = DbPath2.getDateTime("stime").getTime();
							if( l > 0)
							{	l += ( DbPath2.getInt("ltime") * 1000);
								if( lEndHistory < l)
									lEndHistory = l;
							}
							aCoord = Car.getCoord( 0);
							Log.info(" History start: "+new Date(Car.lSTime)+" "+((aCoord!=null)? aCoord.getX()+" "+aCoord.getY() : " null"));
						}
					}
					else
					{	Car.setLastPackTime( GlobalDate.getCurrentDate().getTime());
						Car.setNoHistory();
					}
				} while( DbIn.next());
			}
			if( lEndHistory > 0)
				Log.info( "Cars loaded. History start: "+new Date(lEndHistory));
			else
				Log.info( "Cars loaded. No history");			
		} catch( MException E) { Log.error(E);
		} catch( Exception E) { Log.info( "Car load error: "+E.getMessage());  Log.error(E); }
		finally
		{	if( DbIn != null) DbIn.close();
			if( DbPath != null) DbPath.close();
			if( DbPath2 != null) DbPath2.close();
		}

	}

	/** re loads car
	 * @param iCarID
	 * @return
	 */
	public boolean reload( int iCarID)
	{	boolean bRet = false;
		DbAccess DbIn = null;
		try
		{	DbIn = new DbAccess( getDB());
			if( DbIn.select( getCarQuery()+" where id="+iCarID))
			{	Car	aNewCar = createCar();
				aNewCar.load(DbIn);
				Car aOldCar = getCarByID( iCarID);
				if( aOldCar != null)
					aOldCar.reload( aNewCar);
				else if( aNewCar != null && insert( aNewCar))
						aNewCar.setDataObjects(this);

				bRet = true;
			}
		}
		catch( MException E) {}
		catch( Exception E) { Log.info( "Car load error: "+E.getMessage()); }
		if( DbIn != null) DbIn.close();
		return bRet;
	}

	/**
	 * Returns true if any calculator's exit returned false, and also always in direct mode, where
	 * there are no calculators.
	 */
	public boolean close()
	{	boolean bWait = false;
		Car aCar;
		int i = size();
		while( --i>=0)
		{	aCar = (Car)get(i);
			if( aCar != null)
			{	aCar.close();
			}
		}
		if( DbOutPath != null)  DbOutPath.close();
		if( DbOutEvent != null) DbOutEvent.close();
		DbOutEvent = null;
		DbOutPath = null;

		if( aCarCalcs != null)
		{	for( int iCarCalc=0; iCarCalc<aCarCalcs.length; iCarCalc++)
			{	if( !aCarCalcs[iCarCalc].exit()) 
					bWait = true; 
			}
			aCarCalcs = null;
		}
		else
			bWait = true;
		Log.info( "Cars closed "+bWait);
		return bWait;
	}
/** creates Car
 */
	public Car createCar()
	{	return new Car();
	}
	public CarsStore createCars()
	{	return new CarsStore();
	}
	
	/**
	 * These fields are static, so every store shares the run flag, the current holder's name and
	 * the thread last given a priority.
	 */
	private static boolean bWait = false;
	private static String sWaitName = null;
	private static Thread aRunThread = null;
	/**
	 * Test-and-set of the shared flag: only the caller that finds it clear gets false and now
	 * holds it.
	 */
	private synchronized boolean mustWait()
	{	if( !bWait)
		{	bWait = true;
			return false;
		}
		return true;
	}
	/**
	 * Used only in direct mode. While the same holder keeps the flag, the counter lets the caller
	 * sleep about seven seconds (reset to 6, then counted down to -1) before it gives up and goes
	 * on; the flag stays set, a new holder name restarts the count, and the thread is then raised
	 * to maximum priority.
	 */
	public void setRun( String sName)
	{	if( aCarCalcs != null) return;
		int iWaitNr = 0;
		String sOldWaitName = null;
		while( mustWait())
		{	Log.info( "Wait "+sWaitName+" for run "+sName);
			if( sOldWaitName == null || !sOldWaitName.equals(sWaitName))
			{	sOldWaitName = sWaitName;
				iWaitNr = 6;
			}
			else if( --iWaitNr < 0)
			{	Log.info( "Interupt "+sWaitName);
				break;
			}
			try { Thread.sleep(1000); } catch( InterruptedException e) {}
		}
		aRunThread = Thread.currentThread();
		aRunThread.setPriority( Thread.MAX_PRIORITY);
		sWaitName = sName;
	}
	/**
	 * Clears the shared flag and returns the calling thread to normal priority; a no-op when
	 * calculators are running.
	 */
	public synchronized void resetRun()
	{	if( aCarCalcs != null) return;
		aRunThread = Thread.currentThread();
		aRunThread.setPriority( Thread.NORM_PRIORITY);
		bWait = false;
	}
	/**
	 * A UID above zero is used first, an IMEI above zero second; with neither the car stays null
	 * and the overloaded setPacket ignores the packet.
	 */
	public void setPacket( Packet pack)
	{	Car Car = null;
		int iUID = pack.getUID();
		long lIMEI = pack.getIMEI();

		if( iUID > 0)
			Car = getCarByUID( iUID);
		else if( lIMEI > 0)
			Car = getByIMEI( lIMEI);
			
		if( Car == null && ( iUID > 0 || lIMEI > 0))
		{	DbAccess DbACar = null;
			try
			{	DbACar = new DbAccess( getDB());
				boolean bFound = false;
				// A car missing from memory is looked up in the car table by the same key, so cars
				// added after load are picked up on their first packet.
				if( iUID > 0)
					bFound = DbACar.select( getCarQuery()+" where uid="+iUID);
				else if( lIMEI > 0)
					bFound = DbACar.select( getCarQuery()+" where imei="+lIMEI);
				
				if( bFound)
				{	int iID = DbACar.getInt("id");
					Car = getCarByID(iID);
					if( Car != null)
					{	Car.iUID = iUID;
						Car.lIMEI = lIMEI;
					}
					else
					{	Car = createCar();
						Car.load(DbACar);
						if( insert( Car))
						{	Car.setDataObjects(this);
							Log.info( "New Car "+Car.getName()+" "+Car.getUID()+" "+Car.getIMEI()+" loaded");
						}
					}
				}
				else
					Log.info( "No Car "+iUID+" "+lIMEI);
			} catch( MException E) { Log.error(E); }
			finally
			{	if( DbACar != null) 
					DbACar.close();
			}			
		}
		setPacket( Car, pack);		
	}
/** finds the calculator already serving the car, otherwise a free one
 * @param aCar
 * @param aPacket
 * @return null if all calculators are busy
 */
	private synchronized CarCalc getCarCalc( Car aCar, Packet aPacket) 
	{	CarCalc aCarCalc; 
		Car aCalcCar; 
		int iCarCalc = aCarCalcs.length; 
		// The first pass looks for a calculator already serving the same car id; if that one
		// refuses the packet, null makes the caller retry, so one car is never given to two
		// calculators at once.
		while( --iCarCalc >= 0)
		{	aCarCalc = aCarCalcs[iCarCalc];
			if( ( aCalcCar = aCarCalc.getCar()) != null)
			{	if( aCalcCar.getID() == aCar.getID())
					return (aCarCalc.addPacket( aPacket))? aCarCalc : null;
			}
		}
		iCarCalc = aCarCalcs.length;
		CarCalc aCarCalc1; 
		// The second pass claims the first free calculator found from the end; the method is
		// synchronized, so two callers cannot claim the same free one.
		while( --iCarCalc >= 0)
		{	aCarCalc1 = aCarCalcs[iCarCalc];
			if( aCarCalc1.getCar() == null)
			{	aCarCalc1.setCar( aCar);
				aCarCalc1.addPacket( aPacket);
				return aCarCalc1;
			}

			// Reached only for busy calculators, because finding a free one returns at once.
			if( aCar.isDebug( 99))
				aCar.log( null, aCar.getName()+" wait for "+aCarCalcs[iCarCalc].getCar().getName());
		}
		return null;
	}
	/**
	 * A null car is ignored. In calculator mode the caller blocks, retrying once a second until a
	 * calculator accepts the packet, and never calls the car itself.
	 */
	public void setPacket( Car aCar, Packet aPacket)
	{	if( aCar != null)
		{ if( aCarCalcs != null)
			{	CarCalc aCarCalc; 
				while( true) {
					aCarCalc = getCarCalc( aCar, aPacket);
					if( aCarCalc != null)
					{	if( aCar.isDebug( 99))
							aCarCalc.log(" got: "+aCarCalc.getName());
						break;
					}
					if( aCar.isDebug( 95)) {
						// This CarCalc is built only to write the log line and is never started.
						CarCalc aLogCarCalc = new CarCalc((CarsServlet)getServlet());
						aLogCarCalc.log( aCar.getName()+" must wait ");
					}
					try { Thread.sleep(1000); } catch( InterruptedException e) {}
				}
				return;	
			}
		// The run-timeout flag is cleared during the direct update; Errors as well as Exceptions
		// are caught so resetRunTimeout always runs afterwards.
		aCar.setRunTimeout( false);	
		try
		{	if( Log.isDebug(98))
				Log.info( "Start old setPacket"+(DbOutPath != null)+""+(DbOutEvent != null)+aPacket.isUndefState());
			aCar.setPacket( DbOutPath, DbOutEvent, aPacket);
		} catch( Exception E) { Log.log(E); } catch( Error E) { Log.log(E); }
		aCar.resetRunTimeout();
		}
	}
	/**
	 * Only cars with a positive timeout and an RID other than -1 are handled; each car has its own
	 * try block, so one failure does not stop the loop.
	 */
	public void testTimeout( CarsTimeout TM)
	{	Car aCar;
		int i = size();
		while( --i >= 0)
		{	aCar = (Car)get(i);
			if( aCar == null) continue;
			try
			{	long lETime = aCar.getTimeout();
				if( lETime > 0 && aCar.getRID() != -1)
				{	Log.info( 5, "Car start timeout "+aCar.getName());
					if( aCarCalcs != null)
					{	setPacket( aCar, null);
						continue;
					}
					aCar.setRunTimeout( true);
					// The log name is set only while this car's timeoutPath runs and is cleared
					// afterwards.
					TM.setLogName(aCar.getLogName());					
					try
					{	aCar.timeoutPath( DbOutPath, DbOutEvent, lETime);
					} catch( Exception E) { Log.log(E); }
					catch( Error E) { Log.log(E); }
					TM.setLogName(null);
					aCar.resetRunTimeout();					
					Log.info( 5,"Car end timeout");
				}
			} catch( Exception E) { Log.log(E); } catch( Error E) { Log.log(E); }
		}
	}

	/**
	 * Opens the car_event writer; an MException is ignored, so DbOutEvent may stay null.
	 */
	public void setEndHistory()
	{	if( getDB() != null)
		{	try
			{	DbOutEvent = new DbAccess( getDB());
				DbOutEvent.setTable( "car_event", "id");
			} catch( MException E) {}
		}
		Log.info( "set history ends");
	}
	/**
	 * Group 0 selects every car. The new store has no sight and no calculators but shares this
	 * store's reference lists.
	 */
	public CarsStore getCars( int iUserGroupID)
	{	Car Car;
		CarsStore Cars = createCars();
		int i = size();
		while( --i>=0)
		{	Car = (Car)get(i);
			if( Car != null && ( iUserGroupID == 0 || Car.getUserGroupID() == iUserGroupID))
				Cars.add(Car);
		}	
		Cars.setCarStates(CarStates);
		Cars.setCarEvents(CarEvents);
		return Cars;
	}
	/**
	 * Unlike getCars, group 0 is not a wildcard here: it matches only cars whose group is 0.
	 */
	public OptionsList getCarsNames( int iUserGroupID)
	{	Car Car;
		OptionsList Cars = new OptionsList();
		int i = size();
		while( --i>=0)
		{	Car = (Car)get(i);
			if( Car != null && Car.getUserGroupID() == iUserGroupID)
				Cars.insert( Car);
		}
		return Cars;
	}
	public OptionsList getVisibleCarsNames( int iUserGroupID)
	{	OptionsList Cars = new OptionsList();
		Car Car;
		int i = size();
		while( --i>=0)
		{	Car = (Car)get(i);
			if( Car != null && Car.getUserGroupID() == iUserGroupID && Car.isVisible())
				Cars.insert( Car);
		}
		return Cars;
	}
	/**
	 * Returns the last packet of the car with the greatest last-packet time; null when the list is
	 * empty or every time is 0 or less.
	 */
	public synchronized Packet getLastCPackTime( OptionsList cars)
	{	long ltime = 0, tm;
		Car Car; Packet P = null;
		int i = cars.size();
		while( --i>=0)
		{	Car = (Car)cars.get(i);
			if( Car != null && (tm=Car.getLastPackTime()) > ltime)
			{	ltime = tm; P = Car.getLastPacket();
			}
		}
		return P;
	}

	public Car getByIMEI( long lIMEI)
	{	Car Car;
		int i = size();
		while( --i>=0)
		{	Car = (Car)get(i);
			if( Car != null && Car.getIMEI() == lIMEI)
				return Car;
		}		
		return null;
	}
	public Car getCarByUID( int iUID)
	{	Car Car;
		int i = size();
		while( --i>=0)
		{	Car = (Car)get(i);
			if( Car != null && Car.getUID() == iUID)
				return Car;
		}		
		return null;
	}
	public Car getByName( String sName)
	{	Car Car;
		if( sName != null)
		{	int i = size();
			while( --i>=0)
			{	Car = (Car)get(i);
				if( Car != null && Car.getName().equalsIgnoreCase( sName))
					return Car;
			}
		}
		return null;
	}
	public Car getByID( String sID)
	{	return getCarByID( GlobalFunc.getInt( sID));
	}
	/**
	 * Ids of 0 or less return null without scanning.
	 */
	public Car getCarByID( int iCarID)
	{	Car Car;
		if( iCarID > 0)
		{	int i = size();
			while( --i>=0)
			{	Car = (Car)get(i);
				if( Car != null && Car.getID() == iCarID)
					return Car;
			}
		}
		return null;
	}
	public String getCarName( int iID)
	{	Car Car = getCarByID( iID);
		return ( Car != null)? Car.getName() : null;
	}
/** draw all cars
 * @param MapGr
 */
	public void draw( MapGraphic MapGr)
	{	Car Car;
		CarsSight Sight = (CarsSight)MapGr.getSight();
		Car CurCar = Sight.getCurrentCar();
		
		if( Sight.getFilterVCars() != null)
		{	for( int i = 0; i < Sight.getFilterVCars().size(); i++)
			{	Car = (Car)Sight.getFilterVCars().get( i);
				if( Car != null && Car.isVisible( Sight) && !Car.equals( CurCar))
					Car.draw( MapGr);
			}
		}
		else
		{	for( int i = 0; i < size(); i++)
			{	Car = (Car)get( i);
				if( Car != null && Car.isVisible( Sight) && !Car.equals( CurCar))
					Car.draw( MapGr);
			}
		}
		if( CurCar != null)
			CurCar.draw(MapGr);		
	}

	/**
	 * Comparing each boolean to 't' splits the rows: rid > 0 adds ltime to sum_dt and length to
	 * sum_dl, rid = 0 adds ltime to sum_st, and rid < 0 adds ltime to sum_et.
	 */
	public String getPathQuery( CarsSight aSight)
	{	return "select reg_nr, driver_name, "+
		"sum( case car_path.rid>0 when 't' then ltime else 0 end) as sum_dt, "+
		"sum( case car_path.rid>0 when 't' then length else 0 end) as sum_dl, "+
		"sum( case car_path.rid=0 when 't' then ltime else 0 end) as sum_st, "+
		"sum( case car_path.rid<0 when 't' then ltime else 0 end) as sum_et "+ 
		"from car_path left join car on car.id=car_path.car_id";
	}
	/**
	 * Adds the user group condition only for a group above zero, so group 0 reports every car in
	 * the history range.
	 */
	public String getPathWhere( CarsSight aSight, String sTableName)
	{	int iUserGroupID = aSight.getUserGroupID();
		return aSight.getHistoryWhere(sTableName)+ ((iUserGroupID > 0)? " and car.user_group_id = "+iUserGroupID : "");
	}
	private static String sQueryGroup = " group by reg_nr, driver_name order by reg_nr";

	/**
	 * One car element per reg_nr and driver pair, plus totals: rows with sum_dt 3600 and 1800 give
	 * a sum_drive_time built from 5400.
	 */
	public DOMData PathFormXML( CarsSight Sight) throws MException, ExceptionIS
	{	long lSumDT = 0, lSumST = 0, lSumET = 0, lSumDL = 0; int iDT, iST, iET, iDL;
		
		/** XML start **/
		DOMData Doc = Sight.getTemplate( ); Node L, P = Doc.getRootNode();
		Doc.addChildNode( P, "beginDate", Sight.getHistoryBegDate());
		Doc.addChildNode( P, "endDate", Sight.getHistoryEndDate());

		/** Car loop **/
		DbAccess DbPath = new DbAccess( Sight.Db);
		try
		{
		if( DbPath.select( this.getPathQuery(Sight)+" where "+this.getPathWhere(Sight, null)+sQueryGroup))
		{	do
			{	iDL = DbPath.getInt("sum_dl"); lSumDL += iDL;
				iDT = DbPath.getInt("sum_dt"); lSumDT += iDT;
				iST = DbPath.getInt("sum_st"); lSumST += iST;
				iET = DbPath.getInt("sum_et"); lSumET += iET;
				
				L = Doc.createChildNode( P, "car");
				Doc.addChildNode( L, "name", DbPath.getString("reg_nr"));
				Doc.addChildNode( L, "driver_name", DbPath.getString("driver_name"));
				Doc.addChildNode( L, "length", GlobalFunc.getLengthKM( iDL));
				Doc.addChildNode( L, "drive_time", GlobalFunc.getTimeHM( iDT));
				Doc.addChildNode( L, "stop_time", GlobalFunc.getTimeHM( iST));
				Doc.addChildNode( L, "error_time", GlobalFunc.getTimeHM( iET));
			} while( DbPath.next());
		}
		} finally { DbPath.close(); }
		Doc.addChildNode( P, "sum_length", GlobalFunc.getLengthKM( lSumDL));
		Doc.addChildNode( P, "sum_drive_time", GlobalFunc.getTimeHM( lSumDT));
		Doc.addChildNode( P, "sum_stop_time", GlobalFunc.getTimeHM( lSumST));
		Doc.addChildNode( P, "sum_error_time", GlobalFunc.getTimeHM( lSumET));

		return Doc;
	}
	
	/**
	 * Same sums as getPathQuery, but grouped per calendar day and car, ordered by day.
	 */
	private static String sQueryPPath = "select date_part( 'year', stime) as y, date_part( 'month', stime) as m, "+
	"date_part( 'day', stime) as d, "+
	"car_id, sum( case car_path.rid>0 when 't' then ltime else 0 end) as sum_dt, "+
	"sum( case car_path.rid>0 when 't' then length else 0 end) as sum_dl, "+
	"sum( case car_path.rid=0 when 't' then ltime else 0 end) as sum_st, "+
	"sum( case car_path.rid<0 when 't' then ltime else 0 end) as sum_et "+ 
	"from car_path left join car on car.id=car_path.car_id";
	private static String sQueryPGroup = " group by y, m, d, car_id order by y, m, d";
	
	/**
	 * Runs the q_cars_ppath query service restricted by the path where clause and adds the date
	 * range and the stylesheet to its result.
	 */
	public DOMData PPathFormXML( CarsSight aSight, HttpServletRequest aRequest) throws MException, ExceptionIS
	{
		QService		aQService;

		aQService = aSight.createQService();
		aQService.setTableName( "q_cars_ppath");
		aQService.addWhere( getPathWhere(aSight, null));
				
		DOMData aDoc = aQService.doQuery( aRequest, 0);
		Node	P	= aDoc.getRootNode();
		aDoc.addChildNode( P, "beginDate", aSight.getHistoryBegDate());
		aDoc.addChildNode( P, "endDate", aSight.getHistoryEndDate());
		aDoc.setFileXSL( aSight, "CarsPpathForm");
		return aDoc;
	}
	
	/**
	 * Rows arrive sorted by day; the sums for a day accumulate until the date changes, then a date
	 * element is written and the day counters reset.
	 */
	public DOMData PPathFormXMLold( CarsSight Sight) throws MException, ExceptionIS
	{	long lSumDT = 0, lDT = 0, lSumST = 0, lST = 0, lSumET = 0, lET = 0;
		long lSumDL = 0, lDL = 0; int iCarNr = 0, iDT, iDL, iST, iET;
		
		/** XML start **/
		DOMData Doc = Sight.getTemplate( ); Node L, P = Doc.getRootNode();
		Doc.addChildNode( P, "beginDate", Sight.getHistoryBegDate());
		Doc.addChildNode( P, "endDate", Sight.getHistoryEndDate());
		int iY = 0, iY0 = 0, iM = 0, iM0 = 0, iD = 0, iD0 = 0;

		/** Car loop **/
		DbAccess DbPath = new DbAccess( Sight.Db);
		try
		{
		if( DbPath.select( sQueryPPath+" where "+this.getPathWhere(Sight, null)+sQueryPGroup))
		{	boolean bNext = true;
			// After the last row bNext is false, but a pending day (iCarNr > 0) forces one more
			// pass that writes it and then breaks.
			while( bNext || iCarNr != 0)
			{	if( bNext)
				{	iY  = DbPath.getInt("y"); 
					iM  = DbPath.getInt("m"); 
					iD  = DbPath.getInt("d");
				}
				// The previous day starts as 0/0/0, so the first row always starts a new day while
				// nothing is written yet. Rows (day1,A), (day1,B), (day2,A) give day1 with cars 2
				// and day2 with cars 1.
				if( !bNext || iY != iY0 || iM != iM0 || iD != iD0)
				{	if( iCarNr > 0)
					{  L = Doc.createChildNode( P, "date");
						Doc.addChildNode( L, "value", GlobalFunc.DateToString( iD0, iM0, iY0));
						Doc.addChildNode( L, "cars", iCarNr);
						Doc.addChildNode( L, "length", GlobalFunc.getLengthKM( lDL));
						Doc.addChildNode( L, "drive_time", GlobalFunc.getTimeHM( lDT));
						Doc.addChildNode( L, "stop_time", GlobalFunc.getTimeHM( lST));
						Doc.addChildNode( L, "error_time", GlobalFunc.getTimeHM( lET));
						lDL = lDT = lST = lET = 0; iCarNr = 0;
					}
					if( !bNext) break;
					iY0 = iY; iM0 = iM; iD0 = iD;
				}
				iDL = DbPath.getInt("sum_dl"); lDL += iDL; lSumDL += iDL;
				iDT = DbPath.getInt("sum_dt"); lDT += iDT; lSumDT += iDT;
				iST = DbPath.getInt("sum_st"); lST += iST; lSumST += iST;
				iET = DbPath.getInt("sum_et"); lET += iET; lSumET += iET;
				
				iCarNr++;
				bNext = DbPath.next();
			}
		}
		} finally { DbPath.close(); }
		Doc.addChildNode( P, "sum_length", GlobalFunc.getLengthKM( lSumDL));
		Doc.addChildNode( P, "sum_drive_time", GlobalFunc.getTimeHM( lSumDT));
		Doc.addChildNode( P, "sum_stop_time", GlobalFunc.getTimeHM( lSumST));
		Doc.addChildNode( P, "sum_error_time", GlobalFunc.getTimeHM( lSumET));

		return Doc;
	}

	public String getEventQuery( CarsSight aSight)
	{	return "select car_event.car_id, car_event.stime as stime, name, status, par, reg_nr from car_event "+
		"left join car_event_type on car_event_type.id=car_event.car_event_type_id "+
		"left join car on car.id=car_event.car_id";
	}
	/** Adds Events in XML
	 * @param Doc
	 * @param Root
	 * @param DbPath
	 */
	public void addEventXML( DOMData Doc, Node Root, DbAccess DbPath)
	{	String sDate, sName, sPar;
		try
		{	java.sql.Date Date = DbPath.getDateTime("stime"); 
			sDate = GlobalFunc.DateToString( Date);
			sName = DbPath.getString("name");
			sPar = DbPath.getString("par");
			if( sPar != null)
				sName += " "+sPar;
			Doc.addChildNode( Root, "date", sDate);
			Doc.addChildNode( Root, "name", sName);
			Doc.addChildNode( Root, "car", DbPath.getString("reg_nr"));
		} catch( MException E) {}		
	}
	public DOMData EventFormXML( CarsSight Sight, int iUserGroupID, boolean bMain) throws MException, ExceptionIS
	{	/** XML start **/
		DOMData Doc = Sight.getTemplate( ); Node E, P = Doc.getRootNode();
		Doc.addChildNode( P, "beginDate", Sight.getHistoryBegDate());
		Doc.addChildNode( P, "endDate", Sight.getHistoryEndDate());
		Doc.addChildNode( P, "main", bMain);

		/** Car loop **/
		DbAccess DbPath = new DbAccess( Sight.Db);
		try
		{
		// Events are sorted by event id, and getPathWhere gets the car_event table name for its
		// history filter.
		if( DbPath.select( this.getEventQuery(Sight)+" where "+this.getPathWhere(Sight, "car_event")+ " order by car_event.id"))
		{	do
			{	boolean bStatus = DbPath.getBoolean("status"); 
				// With bMain set, only events whose status is true are listed.
				if( !bMain || bStatus)
				{	E = Doc.createChildNode( P, "event");
					Car aCar = getCarByID(DbPath.getInt( "car_id"));
					// A car in memory supplies its current name; otherwise the joined reg_nr is
					// used, and a blank Car serves only to call addEventXML.
					if( aCar != null)
						Doc.addChildNode( E, "car", aCar.getName());
					else
					{	Doc.addChildNode( E, "car", DbPath.getString("reg_nr"));
						aCar = new Car();
					}
					aCar.addEventXML( Doc, E, DbPath);
				}
			} while( DbPath.next());
		}
		} finally { DbPath.close(); }
		return Doc;
	}
/** Creates Car List
 */
	public DOMData createCarsXML( int iUserGroupID) throws ExceptionIS
	{	Car Car;
		DOMData Doc = new DOMData( null, null, "CarsList");
		Node C, P, CL = Doc.getRootNode();
		double  xmin = 0, xmax = 0, ymin = 0, ymax = 0; double x, y;
		Element B;
		boolean bFirst = true; 
		for( int i = 0; i < size(); i++)
		{	Car = (Car)get( i);
			if( Car != null && Car.isUserGroup(iUserGroupID))
			{	C = Doc.createChildNode( CL, "Car");
				Doc.addChildNode( C, "RegNr", Car.getName());
				if( Car.isVisible())
				{  P = Doc.createChildNode( C, "point");
					x = Car.getCoord( ).getX();	y = Car.getCoord( ).getY();
					Doc.addChildNode( P, "x", Double.toString(x));
					Doc.addChildNode( P, "y", Double.toString(y));
					if( bFirst)
					{	bFirst = false;
						xmax = x; xmin = x; ymax = y; ymin = y;
					}
					else
					{	if( x< xmin)
							xmin = x;
						else if( x> xmax) 
							xmax = x;
						if( y< ymin)
							ymin = y;
						else if( y> ymax)
							ymax = y;
					}
				}
			}
		}

		// The BoundingBox element is left out when no car in the group is visible.
		if( !bFirst)
		{	B = (Element)Doc.createChildNode( CL, "BoundingBox");
			Doc.setElemAttr(B, "minx", Double.toString(xmin));
			Doc.setElemAttr(B, "miny", Double.toString(ymin));
			Doc.setElemAttr(B, "maxx", Double.toString(xmax));
			Doc.setElemAttr(B, "maxy", Double.toString(ymax));
		}
		return Doc;
	}
	/**
	 * RETURN 9 closes the form and returns null; 50 to 59 give the order 0 to 9 (53 gives 3); any
	 * other value leaves the order at 0.
	 */
	public DOMData FormXML( HttpServletRequest Request, CarsSight Sight, boolean bCars) throws ExceptionIS
	{	String sRet;
		int iRet = 0, iOrder = 0; 
		if( (sRet=Request.getParameter("RETURN")) != null)
		{	iRet = Integer.parseInt(sRet);
			if( iRet == 9)
			{	Log.info("Close CarsForm");
				return null;
			}
			if( iRet/10 == 5)
			{	iRet -= 50; iOrder = iRet;
			}
		}
		Car aCar;
		DOMData Doc = Sight.getTemplate( );
		Node	Cs, C, Root = Doc.getRootNode();
		Cs = Doc.createChildNode( Root, "cars");
		CarsStore aCars = Sight.getCars();
		for( int i = 0; i< aCars.size(); i++)
		{	aCar = (Car)aCars.get(i);
			if( aCar != null && Sight.isUserCar(aCar))
			{	if( ( bCars && !aCar.isTest()) || ( !bCars && aCar.isTest()))
				{ C = Doc.createChildNode( Cs, "car");
					aCar.setXML( Doc, C);
					aCar.addStateXML( Doc, C, Sight);
				}
			}
		}
		Doc.addChildNode( Root, "order", iOrder);
		return Doc;
	}

	public DOMData ListXML( HttpServletRequest Request, CarsSight aSight) throws ExceptionIS
	{
		return ListXML( aSight.getCars(), aSight);
	}
	/**
	 * Only visible cars that the sight's user may see are listed; state nodes are added before
	 * setXML, the reverse of FormXML, so the child order differs.
	 */
	public DOMData ListXML( OptionsList aCars, CarsSight aSight) throws ExceptionIS
	{	Car aCar;
		DOMData Doc = aSight.getTemplate( );
		
		Node	Cs, C, Root = Doc.getRootNode();
		Cs = Doc.createChildNode( Root, "cars");

		for( int i = 0; i< aCars.size(); i++)
		{	aCar = (Car)aCars.get(i);
			if( aCar != null && aCar.isVisible() && aSight.isUserCar(aCar))
			{ C = Doc.createChildNode( Cs, "car");
				aCar.addStateXML( Doc, C, aSight);	
				aCar.setXML( Doc, C);
			}
		}
		return Doc;
	}

/** *** Graphs ************************************* **/
	public  BufferedImage drawCarPath( GraphCarPath Graph, MapGraphic MapGr)
	{	Graph.draw( MapGr);
		return MapGr.getImage();
	}
	public GraphCarPath createCarPath() throws MException
	{	return new GraphCarPath();
	}
	/**
	 * Paths come back as WKT text; unless the sight uses the L-Est projection, a copy transformed
	 * to the sight's projection is added as t_gpath_ll. An MException returns null.
	 */
	public GraphCarPath createCarPath( CarsSight Sight) throws MException
	{	GraphCarPath	Graph;
		DbAccess			DbPath = null;
		
		Graph = createCarPath();
		try
		{	String	sWhere = getPathWhere(Sight, null);
			DbPath = new DbAccess( Sight.Db);
			StringBuffer Query = new StringBuffer( "SELECT *, "); 
			if( Sight.isProjectionLEst())
				Query.append( "astext( gpath) as t_gpath FROM car_path where ");
			else
			{	Query.append( "astext( gpath) as t_gpath, astext( transform( gpath, ");
				Query.append( Sight.getProjection()); Query.append( ")) as t_gpath_ll FROM car_path where ");
			}
			
			// At most 1000 path rows are read, ordered by car and then by path id.
			Query.append( sWhere); Query.append( " ORDER BY car_id, id LIMIT 1000");
			DbPath.select( Query.toString());				
			Graph.load( DbPath, Sight);
		} catch( MException E) { Graph = null; }
		if( DbPath != null)
			DbPath.close();
		return Graph;
	}
	/**
	 * Returns null when the state list was never loaded or no state has this id.
	 */
	public String getCarStateName( int iCarStateID)
	{	if( CarStates != null)
		{	CarState CS = ((CarState)CarStates.getObjectByValue( iCarStateID));
			if( CS != null)
				return CS.getName();
		}
		return null;
	}

	public String getCarStateColor( MapGraphicSVG MapGr, int iCarStateID)
	{	if( CarStates != null)
		{	CarState CS = ((CarState)CarStates.getObjectByValue( iCarStateID));
			if( CS != null)
				return CS.getStateColor( MapGr);
		}
		return null;
	}
	
	public OptionsList getCarStates() { return CarStates; }
	public CarState getCarState(int iCarStateId) { return (CarState)CarStates.getObjectByValue( iCarStateId); }
	public void setCarStates(OptionsList carStates) { CarStates = carStates; }
	public OptionsList getCarEvents() {return CarEvents;}
	public void setCarEvents(OptionsList carEvents) {CarEvents = carEvents;}

	/** name by carEventID
	 * @param iCarEventID
	 * @return
	 */
	public String getCarEventName( int iCarEventID)
	{	if( CarEvents != null)
		{	CarEvent CE = ((CarEvent)CarEvents.getObjectByValue( iCarEventID));
			if( CE != null)
				return CE.getName();
		}
		return null;
	}
	
	public CarsSight getCarsSight() { return aCarsSight; }
	/**
	 * A car counts as visible when the sight reports its id as visible.
	 */
	public OptionsList getVisible( CarsSight Sight)
	{	Car aCar;
		OptionsList VCars = new OptionsList();
		int i = size();
		while( --i>=0)
		{	aCar = (Car)get( i);
			if( aCar != null && Sight.isVisibleCar( aCar.getID()))
				VCars.insert( aCar);
		}	
		return VCars;
	}
	/**
	 * When the sight has a filter list, a car counts as hidden if it is not in that list;
	 * otherwise the sight's own visibility is used.
	 */
	public OptionsList getNotVisible( CarsSight Sight)
	{	Car aCar;
		OptionsList NVCars = new OptionsList();
		int i = size();
		while( --i>=0)
		{	aCar = (Car)get( i);
			if( aCar != null)
			{	if( Sight.getFilterVCars() != null)
				{	if( Sight.getFilterVCars().getObjectByValue( aCar.getID()) == null)
						NVCars.insert( aCar);
				}
				else if( !Sight.isVisibleCar( aCar.getID()))
					NVCars.insert( aCar);
			}
		}	
		return NVCars;
	}
	
	
	
	public DOMData getTemplate( ) throws ExceptionIS { return aCarsSight.getTemplate( ); }
	public ISServlet getServlet() {	return aCarsSight.getServlet(); }
	public CarsSight getSight() { return aCarsSight;}
	
	public String getCarQuery() { return sCarQuery; }
	public void setCarQuery(String carQuery) { sCarQuery = carQuery;}
	/**
	 * load uses this, so cars load sorted by reg_nr.
	 */
	public String getCarQueryWithOrder() { return sCarQuery+" order by reg_nr"; }

	/**
	 * Applies only to calculator threads; in direct mode nothing changes.
	 */
	public void setDebug( int iDebug)
	{	if( aCarCalcs != null)
		{	int iCarCalc = aCarCalcs.length;
			while( --iCarCalc >= 0)
				aCarCalcs[iCarCalc].setDebug( iDebug);
		}
	}
}
