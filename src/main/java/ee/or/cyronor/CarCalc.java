/*
 * Runs a worker thread that applies queued packets to one car at a time and writes the results
 * through database accesses. addPacket queues a packet and interrupts the thread's one-hour sleep.
 * run then drains the queue through getPacket, saving packets that ask for it and passing each to
 * the car's setPacket. A null packet on an empty queue triggers timeoutPath instead. exit stops
 * the loop, and close drains what is left before closing the database.
 */
package ee.or.cyronor;

import ee.or.db.Database;
import ee.or.db.DbAccess;
import ee.or.is.MException;
import ee.or.is.ThreadLogImpl;

import java.util.ArrayList;

public class CarCalc extends ThreadLogImpl
{	private Database aDb = null;
	private DbAccess aDbOutPath = null;
	private DbAccess aDbOutEvent = null;
	private DbAccess aDbSave = null; // for save packets state

	private Car aCar = null;
	private ArrayList<Packet> aPackets = null;
	private boolean bRunning = false;
	private boolean bTimeout = false; // time of last packet is over

	public CarCalc( CarsServlet aServlet )
	{	super(aServlet);
	}
	public Car getCar()
	{	return aCar;
	}
	public void setCar( Car aCar )
	{	this.aCar = aCar;
	}
	/**
	 * Returns false once the queue holds more than 10 packets, so the 11th add gives false and the
	 * caller can tell the calculator is backlogged; the packet is still queued.
	 */
	public boolean addPacket( Packet aPacket )
	{	synchronized( this )
		{	if( aPacket != null )
			{	if( aPackets == null )
					aPackets = new ArrayList<Packet>();
				aPackets.add(aPacket);
				interrupt();
				return aPackets.size() <= 10;
			}
			else if( aPackets == null || aPackets.size()==0 )
			{	bTimeout = true;
				// A null packet counts as a timeout only when nothing is queued; otherwise the
				// pending packets are processed first.
				interrupt();
			}
			return true;
		}
	}
	/**
	 * Returning null on an empty queue also clears aCar, which releases the calculator for another
	 * car and idles run until setCar is called again.
	 */
	public synchronized Packet getPacket()
	{	if( aPackets == null || aPackets.size() <= 0 )
		{	aCar = null;
			aPackets = null;
			return null;
		}
		return aPackets.remove(0);
	}

	public void run()
	{	if( getServlet().getDbDesc() != null)
		{	try
			{	aDb = new Database( getServlet().getDbDesc() );
				aDbOutPath = new DbAccess( aDb );
				aDbOutPath.setTable("car_path", "id");
				aDbOutEvent = new DbAccess( aDb );
				aDbOutEvent.setTable("car_event", "id");

				aDbSave = new DbAccess( aDb );
                // Set only after the accesses open, so with no database description or a failed
                // open the loop is skipped and close runs at once.
                bRunning = true;
			}
			catch( Exception aE )
			{	log( aE );
			}
		}
		while( bRunning )
		{	if( aCar != null )
			try
			{	if( !bTimeout )
				{
					while( true )
					{	Packet aPacket = getPacket();
						if( aPacket == null ) break;
						if( aPacket.mustSave() )
							savePacket( aPacket );
						if( isDebug( 98 ) )
							log( "Start setPacket " +(aDbOutPath != null)+" "+(aDbOutEvent != null)+" "+aPacket.isUndefState()+" "+aPacket.mustSave() );
						aCar.setPacket( aDbOutPath, aDbOutEvent, aPacket );
					}
				}
				else
				{ 	bTimeout = false;
					// The flag is cleared before timeoutPath, so a timeout signalled during the
					// call is handled on the next pass.
					aCar.timeoutPath(aDbOutPath,aDbOutEvent,aCar.getTimeout());
					synchronized( this ) { if( aPackets == null || aPackets.isEmpty() ) aCar = null; } // free for other cars
				}
			}
			catch( Throwable aE )
			{	log( aE );
				// Skips the sleep, so the loop retries straight away after a failure.
				continue;
			}
			try
			{	sleep(3600000);	//	1 hour
			}
			catch( InterruptedException aE ) {}
		}
		close();
	}
	public void savePacket( Packet aPacket )
	{	try
		{	if( aDbSave != null )
				aPacket.save(aDbSave);
		}
		catch( MException aE )
		{	log( aE );
		}
	}
	public String getLogName()
	{	return aCar == null ? "CarsCalc" : aCar.getLogName();
	}
	/**
	 * Processes the packets still queued for the car (waiting a second while none is set), then
	 * closes the accesses and the database.
	 */
	public void close()
	{	while( aPackets != null && aPackets.size()>0 )	//have to wait
		{	Car aCalcCar = aCar;
			Packet aPacket = aCalcCar != null ? getPacket() : null;
			if( aPacket != null )
			{	try
				{	if( aPacket.mustSave() )
						savePacket( aPacket );
					aCalcCar.setPacket( aDbOutPath, aDbOutEvent, aPacket );
				}
				catch( Throwable aE )
				{	log( aE );
				}
				continue;
			}
			try
			{	log("close start wait "+getName()+" "+aPackets.size());
				sleep(1000);
				log("close end wait "+aPackets.size());
			}
			catch( InterruptedException aE ) {}
		}
		if( aDbSave != null )
			aDbSave.close();
		if( aDbOutPath != null )
			aDbOutPath.close();
		if( aDbOutEvent != null )
			aDbOutEvent.close();
		aDbSave = null;
		aDbOutEvent = null;
		aDbOutPath = null;
		if( aDb != null )
			aDb.close();

		log(getName()+" closed");
	}
	public boolean exit()
	{	bRunning = false;
		interrupt();
		log( 5, getName()+" exit" );
		if( aPackets == null || aPackets.size() == 0 )
			return true;
		return false;
	}
}
