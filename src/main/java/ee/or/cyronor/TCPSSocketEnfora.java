/*
 * Reads a binary framed protocol from the same socket. Each frame has a two-byte length, a
 * two-byte API number, a command byte and a header-size byte, followed by the header and a text
 * body. When the body contains a $GPRMC sentence, the inherited getPacketGPRMC builds the Packet,
 * the first integer in the body becomes its UID, and the inherited doPacket handles it. The return
 * value tells the base run loop whether to keep reading.
 */
package ee.or.cyronor;

import ee.or.is.GlobalData;
import ee.or.is.GlobalDate;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/** Socket Server communication with client */
public class TCPSSocketEnfora extends TCPSSocket
{
	/**
	 * Separate from the base class's private inData; it wraps the raw input stream returned by
	 * getIn.
	 */
	private DataInputStream inData = null;

	/** Creates new socket in standalone mode */
	public TCPSSocketEnfora(CarsServlet aServlet)
	{
		super(aServlet);
	}

	/** Creates new ThreadSocket for communication with client */
	public TCPSSocketEnfora(TCPServer aServer, Socket aSocket)
	{
		super(aServer, aSocket);
		try
		{
			inData = new DataInputStream(getIn());
		}
		catch(Exception E)
		{
			log("New Socket Error:" + E);
			close();
		}
	}

	public String getSocketName()
	{
		return "Enfora Socket";
	}

	public void setControlType()
	{
		if(getCar() != null)
			getCar(). setControlType(Car.CONTROL_TYPE_Enfora);
	}

	/** reads packet
	 *  Packet structure is no clear:
	 *  <length> <api nr> <command type> <header size> <header> <messge> */
	public boolean readPacket() throws Exception
	{
		boolean bRet = true;
		int iLength = 0;
		int iApiNr = 0;
		int iCommandType = 0;
		int iHeaderSize = 0;
		Packet aPacket  = null;
		String sData = null;

		try
		{
			iLength = getInt(inData);
			iApiNr = getInt(inData);
			iCommandType = getByte(inData);
			iHeaderSize = getByte(inData);
			byte[] aHeader = null;
			if(iHeaderSize > 0)
			{
				aHeader = new byte[iHeaderSize];
				int iSize = iHeaderSize;
				inData.readFully(aHeader, 0, iSize);
				if(iSize != iHeaderSize)
					log("Packet read error header " + iHeaderSize + " != " +
						iSize);
			}
			aPacket = null;
			sData = null;
			byte[] aData = null;
			// The 6 bytes are the fixed fields already read (2 + 2 + 1 + 1), so a length of 100
			// with a 10-byte header leaves 84 body bytes.
			int iDataSize = iLength - 6 - iHeaderSize;
			if(iDataSize > 0)
			{
				aData = new byte[iDataSize];
				int iSize = iDataSize;
				inData.readFully(aData, 0, iSize);
				if(iSize == iDataSize)
				{
					sData = new String(aData);
					// The first integer found anywhere in the body is taken as the device UID
					// before the $GPRMC part is split.
					int iUID = GlobalData.getFirstIntFromString(sData);
					int i = sData.indexOf("$GPRMC");
					if(i >= 0)
					{
						String[] SM = sData.substring(i).split(",");
						try
						{
							aPacket  = getPacketGPRMC(SM);
							if(aPacket  != null)
							{
								aPacket.setUID(iUID);
								doPacket(aPacket);
								// An undefined GPRMC packet is still passed to doPacket but
								// returns false, which makes the run loop stop reading until its
								// next poll.
								bRet = ! aPacket. isUndefState();
							}
							else
							{
								log("Packet create error");
								bRet = false;
							}
						}
						catch(Exception aE)
						{
							log("Packet create error:");
							log(aE);
							bRet = false;
						}
					}
				}
				else
				{
					log("Packet read error data " + iDataSize + " != " + iSize);
					bRet = false;
				}
			}
		}
		catch(Exception e)
		{
			log("Packet read error:");
			log(e);
			bRet = false;
		}

		// for now errors
		if(isDebug(98) || ! bRet)
		{
			log("L=" + iLength + " Nr=" + iApiNr + " CT=" + iCommandType +
				" H=" + iHeaderSize);
			if(sData != null)
				log(sData);
			if(aPacket != null)
				log("Time= " + GlobalDate.DateToString24(aPacket. getDate()));
		}
		return bRet;
	}

	// ################### reading utils

	/** reads int from stream */
	public int getInt(DataInputStream in) throws IOException
	{
		int i1 = in.readUnsignedByte();
		int i2 = in.readUnsignedByte();
		return getInt(i1, i2);
	}

	public int getInt(int i1, int i2)
	{
		// Big-endian unsigned 16-bit value, e.g. bytes 0x01, 0x2C give 1*256 + 44 = 300.
		return i1*256 + i2;
	}

	/** reads byte from stream */
	public int getByte(DataInputStream in) throws IOException
	{
		return in.readUnsignedByte();
	}

	/** close streams */
	public void close()
	{
		// Closes this class's own wrapper first, then the base streams, socket and database
		// access.
		try { if(inData != null) inData.close(); } catch(IOException e){}
		super. close();
	}
}
