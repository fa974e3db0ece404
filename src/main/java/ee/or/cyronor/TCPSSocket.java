/*
 * Handles one tracker's TCP connection as a logging thread. The constructor wraps the accepted
 * socket's streams. run polls once a second and calls readPacket while bytes are waiting, and it
 * closes the connection after about 100 idle seconds or once the socket is closed. The text
 * readPacket splits comma-separated lines, takes the device identity from #CONNECT, #IMEI, #UID or
 * Rover lines, and builds a Packet from #GPRMC or Rover data. doPacket binds each packet to a Car
 * from the shared CarsStore, corrects its time, saves it when a database is configured and hands
 * it to the store. Subclasses replace readPacket, setControlType and getSocketName.
 */
package ee.or.cyronor;

import ee.or.db.DbAccess;
import ee.or.selnevio.Projection;
import ee.or.is.GlobalData;
import ee.or.is.GlobalDate;
import ee.or.is.MException;
import ee.or.is.ThreadLogImpl;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TCPSSocket extends ThreadLogImpl {
	private TCPServer aSServer = null;

	private Socket aSocket = null;

	private InputStream in = null;

	public InputStream getIn()
	{
		return in;
	}
	private BufferedReader inBuf = null;

	public BufferedReader getInBuf()
	{
		return inBuf;
	}
	private DataInputStream inData = null;

	private PrintWriter out = null;

	public PrintWriter getOut()
	{
		return out;
	}

	public void setOut()
	{
		try
		{
			out = new PrintWriter(aSocket.getOutputStream(), true);
		}
		catch(Exception aE)
		{
			log(aE);
		}
	}
	private DataOutputStream outData = null;

	/**
	 * Device identity for this connection, an IMEI or a numeric UID; it also names the thread and
	 * is the key under which the socket is registered with the server.
	 */
	private String sUID = null;

	private boolean bRun = true;

	/**
	 * Used as the socket read timeout, so a blocking read that waits 60 s throws
	 * SocketTimeoutException, which run logs and then keeps looping.
	 */
	private int CAR_TIMEOUT = 60*1000; // 1 min

	// GPS Time Format
	private SimpleDateFormat InTime = null;

	public void setInTime(SimpleDateFormat aInTime)
	{
		InTime = aInTime;
	}

	private Car aCar = null;

	DbAccess DbCall = null;

	CarsStore Cars = null;

	public TCPSSocket(CarsServlet aServlet)
	{
		super(aServlet);
		Cars = aServlet.getCars();
		setInTime();
	}

	public TCPSSocket(TCPServer aServer, Socket aSocket)
	{
		super(aServer.getServlet());

		aSServer = aServer;

		this.aSocket = aSocket;
		log(95, "New Socket " + aServer.getPort());
		try
		{
			// Set before any stream is taken so that every later blocking read on this socket is
			// bounded by CAR_TIMEOUT.
			aSocket.setSoTimeout(CAR_TIMEOUT);

			in = aSocket.getInputStream();
			if(!aServer.isFM4())
				if(aServer.isMKA() || aServer.isFM4())
				{
					inData = new DataInputStream(in);
					setOutData(new DataOutputStream(aSocket.
							getOutputStream()));
				}
				else
					inBuf = new BufferedReader(
						new InputStreamReader(in));
		}
		catch(IOException E)
		{
			log("New Socket Error: " + E.getMessage());
			// close nulls in and aSocket, so run ends at its first check instead of reading a
			// broken connection.
			close();
		}

		Cars = aSServer.getCars();
		setInTime();
	}

	// ************************* Base reading message **********************
	// ******** override reading
	private double parseDouble(String sD)
	{
		try
		{
			return Double.parseDouble(sD);
		}
		catch(Exception e) {}
		return 0D;
	}

	public String getSocketName()
	{
		return " ServerSocket";
	}

	/** Read messages from socket */
	public void run()
	{
		log(95, "New Socket run port: " +
			aSServer.getPort() + getSocketName());
		// create database
		if(Cars.getDB() != null)
			try
			{
				// Each connection opens its own database access. If it fails, the thread closes
				// and returns before reading anything.
				DbCall = new DbAccess(Cars.getDB());
				DbCall.setTable("gps_data", "id");
			}
			catch(MException E1) { close(); return; }

		int iTimeout = 100; // seconds without data before the connection is closed
		while(bRun)
		{
			if(in == null)
				break;

			try
			{
				// The counter drops once per one-second sleep and is reset to 100 whenever data
				// arrives, so about 100 quiet seconds end the loop.
				if(--iTimeout < 0)
					break;
				sleep(1000);
			}
			catch(InterruptedException E) {}

			try
			{
				while(bRun && (in.available() > 0 || inBuf != null && inBuf.ready())) // lines the reader holds too
				{
					iTimeout = 100;
					// A false result only leaves the inner loop; the outer loop sleeps and polls
					// again.
					if(! readPacket())
						break; // problem
				}
			}
			catch(SocketTimeoutException E)
			{
				log("Socket Timeout:" + E);
			}
			catch(Exception E)
			{
				log("Socket error:" + E);
			}
			// close, called from exit or after a stream error, nulls aSocket, and this check then
			// stops the thread.
			if(aSocket == null || aSocket.isClosed())
				break;
		}
		if(DbCall != null)
			DbCall.close();
		close();
	}

	/** Reads Packets from stream */
	public boolean readPacket() throws Exception
	{
		Packet P = null;
		String s = null;

		// Tells the server that this connection is still delivering data.
		aSServer.setWorking(); // is OK

		// ############### override reading
		if(! isMKA())
		{
			s = inBuf.readLine();
			if(s != null && s.length() > 0)
			{
				log(99, "Message : " + s);
				String[] SM = s.split(",");
				if(SM != null && SM.length > 1)
				{
					if(SM[0].equals("#CONNECT"))
					{
						// On #CONNECT and #IMEI, a differing identity is logged and replaced by
						// the new one. #UID below keeps the old value and only logs the mismatch.
						if(sUID != null && !sUID.equals(SM[1]))
						{
							log(" IMEI error: " + sUID + " =? " + SM[1]);
							sUID = null;
						}
						if(sUID == null)
						{
							sUID = SM[1];
							setName("Car_" + sUID);
						}
					}
					else if(SM[0].equals("#IMEI"))
					{
						if(sUID != null && !sUID.equals(SM[1]))
						{
							log(" IMEI error: " + sUID + " =? " + SM[1]);
							sUID = null;
						}
						if(sUID == null)
						{
							sUID = SM[1];
							setName("Car_" + sUID);
						}
					}
					else if(SM[0].equals("#UID"))
					{
						String sNewUID = SM[1];
						if(sUID == null)
						{
							sUID = sNewUID;
							// Unlike #CONNECT and #IMEI, a #UID or Rover identity registers this
							// socket with the server.
							aSServer.addNewSocket(sUID, this);
							setName("Car_" + sUID);
						}
						else if(! sUID.equals(sNewUID))
						{
							log(" UID error: " + sUID + " =? " + sNewUID);
						}
					}
					else if(SM[0].equals("#GPRMC"))
					{
						try
						{
							setInTime(new SimpleDateFormat("HHmmss.SS ddMMyy z")); // NMEA time, also on a Rover port
							P = getPacketGPRMC(SM);
							P.setIMEI(sUID);
							// Identities shorter than 10 characters are treated as numeric UIDs,
							// so doPacket can look the car up by UID rather than by IMEI.
							if(sUID.length() < 10) P.setUID(Integer.parseInt(sUID)); // a UID, not an IMEI of #CONNECT/#IMEI
						}
						catch(Exception E)
						{
							log("Message '" + s + "' content error:" +
								E.getMessage());
						}
					}
					else if(PacketRoverV8.is(SM))
					{
						try
						{
							if(sUID == null)
							{
								sUID = PacketRoverV8.getIMEI(SM);
								aSServer.addNewSocket(sUID, this);
								setName("Car_" + sUID);
								// Called only when the first Rover line sets the identity, letting
								// PacketRoverV8 install its own time format through setInTime.
								PacketRoverV8.setTimeFormat(this);
							}
							P = new PacketRoverV8();
							((PacketRoverV8)P).set(this, SM, s, DbCall);
						}
						catch(Exception E)
						{
							log("Message '" + s + "' content error:" +
								E.getMessage());
						}
					}
					else
					{
						log("Message? : " + s);
					}
				}
				else
				{
					log("Message? : " + s);
				}
			}
			else
				log("Empty Message?");
		}

		if(P != null)
		{
			doPacket(P);
			if(P.isUndefState())
				log("Packet error:" + (s != null ? s : "MKA"));
			// A packet read in an undefined state still counts as a success; it is logged but
			// reading continues.
			return true; // continue
		}
		return false;
	}

	public Packet getPacketGPRMC(String[] SM) throws Exception
	{
		Packet P = new Packet();
		P.setUndefState(SM[2]); // A/V active/undefined
		// Fields follow $GPRMC order: 1 time, 2 status, 3 latitude, 5 longitude, 7 speed, 8
		// course, 9 date. A short time or date falls back to the current clock.
		if(SM[1].length() >= 6 && SM[9].length() >= 6)
		{
			// Time
			String sTime = SM[1] + " " + SM[9] + " GMT";
			// reads time format
			long lTime = getTime(sTime);
			P.setTime(lTime);
		}
		else
			P.setTime(new Date().getTime());
		if(SM[2].equals("A"))
		{
			//Longitude
			double dx = parseDouble(SM[5]); // format GGMM.MMMM
			// Degrees-minutes to decimal degrees: 5930.5000 gives ix 59, remaining minutes 30.5,
			// result 59 + 30.5/60 = 59.5083.
			int ix = ((int)dx/100);
			dx -= ix*100;
			dx = ix + dx/60.;
			//Latitude
			double dy = parseDouble(SM[3]);
			int iy = ((int)dy/100);
			dy -= iy*100;
			dy = iy + dy/60.;
			Point2D.Double PLL = new Point2D.Double(dx, dy);
			P.setCoordLL(PLL);
			if(DbCall != null) // using database
			{
				// With a database the projection is done by the database, otherwise by the
				// Projection class. A null result leaves only the latitude/longitude coordinate
				// set.
				Point2D PXY = DbCall.callGeometry(PLL, "4326", "3300");
				if(PXY != null)
					P.setCoord(PXY);
			}
			else
			{
				Point2D PXY = Projection.getCoord(PLL,
					Projection.CS_LL, Projection.CS_L_EST);
				if(PXY != null)
					P.setCoord(PXY);
			}

			// Setting Speed
			P.setSpeed(parseDouble(SM[7])*1852./3600.);
			// Setting SpeedAngle from North
			P.setSpeedAngle(parseDouble(SM[8]));
		}
		else
		{
			// Status other than "A" leaves the packet without coordinates or speed, marked
			// undefined.
			P.setUndefState(true);
		}
		return P;
	}

	public void setInTime()
	{
		InTime = new SimpleDateFormat("HHmmss.SS ddMMyy z");
	}

	/** reads Date from String date or time */
	public synchronized long getTime(String sTime)
	{
		long lTime = 0;
		// Synchronized because a single SimpleDateFormat is shared and may be swapped by
		// setInTime. A failed parse returns 0, which doPacket later replaces with the current
		// time.
		if(InTime != null)
		try
		{
			lTime = InTime.parse(sTime).getTime();
		}
		catch (Exception E)
		{
			log("GPS time " + sTime + " " + InTime.toPattern() + " " +
				E.getMessage());
			lTime = 0;
		}
		return lTime;
	}

	/** Set car by IMEI */
	public void setCar(String sIMEI)
	{
		if(sIMEI != null)
			setCar(Long.parseLong(sIMEI.trim()));
	}

	public void setCar(long lIMEI)
	{
		// Looks the car up again only when the IMEI differs from the current car's, then reapplies
		// the control type.
		if((aCar == null || aCar.getIMEI() != lIMEI) && Cars != null)
		{
			// define Car
			aCar = Cars.getByIMEI(lIMEI);
			log(99, "IMEI=" + lIMEI + " " + 
				(aCar != null ? aCar.getName() : "?"));
			setControlType();
		}
	}

	public void setCar(int iUID)
	{
		// A change of UID on a known car is logged as a controller change. The socket is then
		// re-registered with the server under the new UID.
		if(iUID > 0 && (aCar == null || aCar.getUID() != iUID) && Cars != null)
		{
			if(aCar != null && aCar.getUID() != iUID)
				// controller change
				log("Controller change: " + aCar.getUID() + " -> " + iUID);
			sUID = Integer.toString(iUID);
			// define Car
			aCar = Cars.getCarByUID(iUID);
			if(aCar != null)
			{
				log(98, "UID=" + iUID + " " + aCar.getName());
				setLogName("Car_" + aCar.getName());
			}
			else
			{
				log(98, "UID=" + iUID + " ?");
				setLogName("Car_" + sUID);
			}
			setControlType();
			aSServer.addNewSocket(sUID, this);
			setName("Car_" + sUID);
		}
	}

	public void setCar(Packet aP)
	{
		// A positive UID takes priority; the IMEI is used only when the UID is 0 or negative.
		int iUID = aP. getUID();
		if(iUID > 0)
			setCar(iUID);
		else
		{
			long lIMEI = aP. getIMEI();
			if(lIMEI > 0)
				setCar(lIMEI);
		}
	}

	public void doPacket(Packet P)
	{
		if(P != null)
		{
			// The first packet identifies the car. Later packets with no identity get the current
			// car's IMEI and UID copied in.
			if(aCar == null)
			{
				setCar(P);
				if(aCar != null || Cars == null)
				{
					// Car set
					if(aCar != null)
						P.setCarID(aCar.getID());
				}
			}
			else
			if(P. getIMEI() == 0 && P. getUID() == 0)
			{
				// restore car info
				P. setIMEI(aCar. getIMEI());
				P. setUID(aCar. getUID());
			}
			if(aCar != null)
				P.setCarID(aCar.getID());

			long lTime = P. getTime();
			long lCurTime = new Date().getTime();
			// Times at or before the fixed cutoff, or 1000000 ms (1000 s) or more ahead of the
			// server clock, are replaced by the current time.
			if(lTime <= 1250000000000L || // 11. august 2009. a.
				lTime - lCurTime >= 1000000) // 1000 sekundit
			{
				log("GPS time error: " +
				GlobalDate.getDateTime(lTime) + " ? " +
				GlobalDate.getDateTime(lCurTime));
				log(GlobalDate.getDateTimeString(lTime));
				log(GlobalDate.getDateTimeString(lCurTime));
				P. setTime(lCurTime);
			}
			// Order matters: the car ID and corrected time must be set before the packet is
			// tested, saved and passed to the store.
			P. testPacket(); // tests if packet is OK
			// archive packet
			try
			{
				if(DbCall != null)
					P.save(DbCall);
			}
			catch(MException E)
			{
				log("Packet save error: " + E.getMessage());
			}
			// Output
			log(99, "setPacket starts");
			// Without an identified car the store receives the packet alone, and a null store
			// skips output.
			if(aCar != null)
				Cars.setPacket(aCar, P);
			else
			if(Cars != null)
				Cars.setPacket(P);
		}
	}

	public void setControlType()
	{
		if(aCar != null)
			aCar.setControlTypeRover();
	}

	/** Returns car name: UID or "?" */
	public String getCarName()
	{
		return sUID != null ? sUID : "?";
	}

	public void close()
	{// close streams
		// Each field is nulled after closing, so isClosed reports true and repeated calls do
		// nothing.
		try { if(in != null) in.close(); } catch(Exception e) {}
		in = null;
		try { if(out != null) out.close(); } catch(Exception e) {}
		out = null;
		try { if(aSocket != null) aSocket.close(); } catch(Exception e) {}
		aSocket = null;
		if(DbCall != null)
			DbCall.close();
		DbCall = null;
	}

	public void exit()
	{
		aCar = null;
		// A live thread is only interrupted; its run loop sees bRun false and calls close itself.
		// A thread that never started is closed here directly.
		bRun = false;
		if(isAlive())
			interrupt();
		else
			close();
	}

	/** Returns UID */
	public String getUID()
	{
		return sUID;
	}

	/** Set UID */
	public void setUID(String sUID)
	{
		this.sUID = sUID;
	}

	/** Returns true if MKA is used */
	public boolean isMKA()
	{
		return aSServer.isMKA();
	}

	/** Returns true if FM4 is used */
	public boolean isFM4()
	{
		return aSServer.isFM4();
	}

	// **************************** Extending Logs ************************

	/** Returns used Log file name */
	public String getLogName()
	{
		return aCar != null ? aCar.getLogName() : "CarsMsgs";
	}

	/** Returns true if Debug level used. Debugging extending class*/
	public boolean isDebug(int iDebug)
	{
		// Debug output is on if either the car or the server enables the requested level.
		if(
			(aCar == null || !aCar.isDebug(iDebug)) &&
			(aSServer == null || !aSServer.isDebug(iDebug))
			)
			return false;
		return true;
	}

	/** utils: may be different extending */
	public void MemoryDump(byte[] aBuf, int iCount)
	{
		int j0 = 0;
		while(j0 < iCount)
		{
			StringBuffer sBuf = new StringBuffer();
			// Prints at most 30 bytes per log line, so 65 bytes give lines of 30, 30 and 5 bytes.
			int j = 30;
			while(--j >= 0 && j0 < iCount)
			{
				sBuf.append(" 0x");
				sBuf.append(GlobalData.ByteToHex(aBuf[j0++]));
			}
			log(sBuf.toString());
		}
	}

	/** utils: may be different extending */
	public void MemoryDump(byte[] aBuf, int iStart, int iTo)
	{
		// Dumps bytes from iStart up to but not including iTo, 30 per line.
		int j0 = iStart;
		while(j0 < iTo)
		{
			StringBuffer sBuf = new StringBuffer();
			int j = 30;
			while(--j >= 0 && j0 < iTo)
			{
				sBuf.append(" 0x");
				sBuf.append(GlobalData.ByteToHex(aBuf[j0++]));
			}
			log(sBuf.toString());
		}
	}

	/** Returns Server Socket */
	public TCPServer getSServer()
	{
		return aSServer;
	}

	/** Returns Car */
	public Car getCar()
	{
		return aCar;
	}

	/** Returns Car by UID */
	public Car getCarByUID(int iUID)
	{
		return Cars != null ? Cars.getCarByUID(iUID) : null;
	}

	/** Send Command */
	public String sendCommand(String sCommand)
	{
		// not implemented
		return null;
	}

	/** returns true if socket closed */
	public boolean isClosed()
	{
		return aSocket == null || aSocket.isClosed();
	}

	public boolean isOK()
	{
		return aSocket != null && ! aSocket.isClosed() &&
			aSocket.isConnected();
	}

	// ########################## extending Enfora reading

	/** Input stream */
	public void setInData(DataInputStream inData)
	{
		this.inData = inData; }

	/** Input stream */
	public DataInputStream getInData()
	{
		return inData;
	}

	/** Output stream */
	public void setOutData(DataOutputStream outData)
	{
		this.outData = outData;
	}

	/** Output stream */
	public DataOutputStream getOutData()
	{
		return outData;
	}

	public void log(String sMsg)
	{
		// Messages go to this thread's own log once a log name is set, and to the server's log
		// until then.
		if(hasLogName())
			super.log(sMsg);
		else
			aSServer.log(sMsg);
	}

	public void log(Throwable aE)
	{
		if(hasLogName())
		{
			super.log(aE);
			// Errors from a known car are also echoed to the server log with the car name.
			if(aCar != null)
				aSServer.log(aCar. getName() + " error : " + aE.getMessage());
		}
		else
			aSServer.log(aE);
	}
}
