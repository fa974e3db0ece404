/*
 * Reads length-prefixed binary frames from one device connection and writes a short
 * acknowledgement after each frame. readPacket reads a two-byte word from the stream. Zero means a
 * record batch: the rest of the preamble, a four-byte length, the data field and a trailing
 * four-byte value follow, and each decoded record goes to doPacket. A nonzero word is the length
 * of an identification string or of a packet carrying an id. Decoding shares the inData buffer and
 * its cursor iInData, which getByte, getInt, getLong and getTime advance big-endian, while replies
 * are built in outData and written at the end of readPacket.
 */
package ee.or.cyronor;

import ee.or.selnevio.Projection;
import ee.or.is.GlobalData;
import ee.or.is.GlobalDate;
import ee.or.is.GlobalGIS;
import ee.or.is.Log;

import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

public class TCPSSocketFM4 extends TCPSSocket
	{
	/**
	 * Caps the first buffer allocation; readPacket grows the buffer by doubling, but never past
	 * the requested length.
	 */
	private static final int READ_CHUNK = 4096;

	/**
	 * Current data field, the cursor of the next byte to decode, and the count of bytes actually
	 * received.
	 */
	private byte[] inData= null;
	private int iInData = 0;
	private int nInData = 0;

	/**
	 * The largest reply is two setInt calls and one setByte, so five bytes are enough.
	 */
	private byte[] outData=new byte[5];
	private int iOutData = 0;
	private int nOutData = 5;

	private DataInputStream in = null;
	private DataOutputStream out = null;

	private int iLen = 0;

	/**
	 * If the streams cannot be opened, the error is logged and the socket is closed.
	 */
	public TCPSSocketFM4 (TCPServer aServer, Socket aSocket) {
		super(aServer, aSocket);
		try {
			in = new DataInputStream(aSocket.getInputStream());
			out = new DataOutputStream(aSocket.getOutputStream());
		} catch (IOException E) {
			log("New Socket Error:" + E);
			close();
		}
	}

	public String getSocketName() { return " FM4 ServerSocket"; }

	public void setControlType() {
		if (getCar() != null) getCar().setControlTypeFM4();
	}

	public boolean readPacket() throws Exception
		{
		iLen = getInt (in);
		if (iLen == 0) 
			{
			getInt (in); // remaining bytes of the zero preamble
			iLen = getLong (in); // data field length
			if (iLen < 0) throw new IOException("Invalid data field length " + iLen);
			readPacket(in, iLen); // data field
			// readPacket logs read errors and stops on end of stream without throwing, so a short
			// field is turned into an exception here.
			if (nInData < iLen) throw new IOException("Incomplete data field " + nInData + " " + iLen);

			// The data field starts with these two bytes, so getPacket begins decoding at offset
			// 2.
			int iCodecId = getByte();
			int iNumberOfData = getByte();
			// The trailing value lies outside the counted field, so it is read from the stream and
			// not from inData.
			int	iCRC  = getLong (in); // CRC

			log(99, "TCP Len=" + iLen + " CodecId=" + iCodecId + " NumberOfData=" + iNumberOfData + " CRC=" + iCRC);
			
			ArrayList<PacketFM4> aPackets = new ArrayList<PacketFM4>(); 
			try {
				// An exception, such as running past the end of the buffer, ends the loop but
				// keeps the records already parsed.
				int iPacket = iNumberOfData;
				while (--iPacket >= 0) aPackets.add(getPacket());
				} 
			catch(Exception e)
				{
				log(e);
				}
			for (PacketFM4 aP : aPackets) // oldest first, as the device sends them
				try {
					doPacket(aP);
					} 
				catch(Exception e)
					{
					log(e);
					}

			// The reply is the parsed count as four bytes; for example, 3 records give 00 00 00
			// 03.
			setLong(aPackets.size()); // the records read; all of them were handed to doPacket
			}
		else
			{
			readPacket(in, iLen);
			if (nInData < iLen) throw new IOException("Incomplete data field " + nInData + " " + iLen);
			// A field of 16 bytes or fewer is treated as identification, and the whole buffer is
			// turned into a string with the default charset.
			if (iLen <= 16)
				{
				String sIMEI = new String(inData); 
				setUID(sIMEI);
				setName("FM4_Car_"+sIMEI);
				setNewLog(false);
				setLogName("FM4_Car_"+sIMEI);
				// Registers this socket with the server under that string.
				getSServer().addNewSocket(sIMEI, this);
				log(99, "TCP Len=" + iLen + " IMEI=" + sIMEI);
				setByte(1);
				}
			else
				{
				// A longer field starts with a two-byte packet id and a type byte; the reply
				// echoes the id between a 3 and a 2, which fills outData exactly.
				int iPacketId = getInt();
				int iPacketType = getByte();
				log(99, "UDP Len=" + iLen + " PacketId=" + iPacketId + " PacketType=" + iPacketType);
				setInt(3);
				setInt(iPacketId);
				setByte(2);
				}
			}
		log(99, "Out Data=" + iOutData);
		MemoryDump(outData, iOutData);
		out.write(outData, 0, iOutData);
		// Resetting the index makes the next reply start at the front of outData.
		iOutData = 0;
		return true;
		}	

	public PacketFM4 getPacket()
		{

		PacketFM4 aP = new PacketFM4();
		// Fields are read in a fixed order: 8-byte time, priority, then longitude and latitude as
		// signed 32-bit values scaled by 10^7, so 247000000 becomes 24.7.
		long lTime = getTime();
		aP.setTime(lTime);

		int iPriority = getByte();
		aP.setPriority(iPriority);

		double dLon = getLong () / 10000000.;
		double dLat = getLong () / 10000000.;
		// If projection fails, the error is logged and the record keeps no projected coordinate.
		try {
			Point2D.Double PLL= new Point2D.Double(dLon, dLat);
			aP.setCoordLL(PLL);
			Point2D PXY = Projection.getCoord(PLL, Projection.CS_LL, Projection.CS_L_EST);
			aP.setCoord(PXY);
			}
		catch (Exception E)
			{
			log(E);
			}
		int iAltitude = getInt();
		aP.setAltitude(iAltitude);

		int iAngle = getInt();
		aP.setSpeedAngle(iAngle);

		int iSatellites = getByte();
		aP.setSatellites(iSatellites);

		int iSpeed = getInt();
		// Divided by 3.6 as km/h to m/s, so 36 becomes 10.0.
		aP.setSpeed(iSpeed/3.6);

		double dPower = 0;

		// This byte is kept only for the log line.
		int nEvents = getByte();
		getByte(); // total number of IO elements
		int nEvents1 = getByte();
		// A nonzero IO id 1 adds 8 and a nonzero id 4 adds 8192, so both together give 8200; a
		// repeated id adds again.
		int iState = 0;
		int iLeft1 = nEvents1;
		while (--iLeft1 >= 0)
			{
			int iIOID = getByte();
			int iIOValue = getByte();
			log(99, "    " + iIOID + ":1. v=" + GlobalData.ByteToHex(iIOValue));
			if (iIOID == 1 && iIOValue > 0)
			  iState += 8;
			else
			  if (iIOID == 4 && iIOValue > 0)
			  	iState += 8192;
			}

		int nEvents2 = getByte();
		int iLeft2 = nEvents2;
		while (--iLeft2 >= 0)
			{
			int iIOID = getByte();
			int iIOValue = getInt();
			log(99, "    " + iIOID + ":2. v=" + GlobalData.Int2ToHex(iIOValue));
			// A value for id 66 is scaled by 0.001, so 12500 becomes 12.5.
			if (iIOID == 66 ) {dPower = iIOValue*0.001; aP.setPower(dPower);}
			}


		// The four-byte and eight-byte groups are only logged, but they must still be read so the
		// cursor reaches the next record.
		int nEvents4 = getByte();
		int iLeft4 = nEvents4;
		while (--iLeft4 >= 0)
			{
			int iIOID = getByte();
			int iIOValue = getLong();
			log(99, "    " + iIOID + ":4. v=" + GlobalData.Int4ToHex(iIOValue));
			}

		int nEvents8 = getByte();
		int iLeft8 = nEvents8;
		while (--iLeft8 >= 0)
			{
			int iIOID = getByte();
			long lIOValue = getTime();
			log(99, "    " + iIOID + ":8. v=" + GlobalData.Int8ToHex(lIOValue));
			}

		aP.setState(iState);

		log(99, "get t=" + GlobalDate.getDateTimeString(lTime) + ", p=" + iPriority + ", lon=" + GlobalGIS.getAsLL(dLon) + ", lat=" + GlobalGIS.getAsLL(dLat) + ", h=" + iAltitude + ", a=" + iAngle + ", s=" + iSatellites + ", sp=" + iSpeed + " power=" + GlobalData.DoubleToString(dPower,1) );
		log(99, "" + nEvents + " " + nEvents1 + " " + nEvents2 + " " + nEvents4 + " " + nEvents8 + " " + iInData);
		aP.setIMEI(getUID());
		log(99,"doPacket end");
		return aP;
		}








	/**
	 * Masks off the sign, so byte -1 becomes 255.
	 */
	public int getByte (byte bValue)
		{
		return 0xFF & bValue;
		}

	/**
	 * readUnsignedByte throws EOFException at end of stream, which ends readPacket.
	 */
	public int getInt (DataInputStream in) throws IOException
		{
		int high = in.readUnsignedByte();
		int low = in.readUnsignedByte();
		return getInt (high, low);
		}

	public int getInt ()
		{
		// Reads the two bytes at the cursor and moves the cursor past them.
		int iRet = getInt (inData[iInData], inData[iInData+1]);
		iInData+=2;
		return iRet;
		}

	public int getInt (byte high, byte low)
		{
		return getInt(getByte (high), getByte (low));
		}
	public int getInt (int high, int low)
		{
		return high * 0x0100 + low;
		}

	public int getLong (DataInputStream in) throws IOException
		{
		int high = getInt (in);
		int low = getInt (in);
		return getLong (high, low);
		}
	public int getLong (byte high1, byte low1, byte high2, byte low2)
		{
		return getLong (getInt (high1, low1), getInt (high2, low2));
		}
	/**
	 * This is int arithmetic, so a high word of 0x8000 or more wraps negative, and the result is
	 * the signed 32-bit value; 0xFFFF, 0xFFFF gives -1.
	 */
	public int getLong (int high, int low)
		{
		return high * 0x00010000 + low;
		}

	public int getLong ()
		{
		int high = getInt();
		int low = getInt();
		return getLong (high, low);
		}

	public long getTime ()
		{
		long word1 = getInt();
		long word2 = getInt();
		long word3 = getInt();
		long word4 = getInt();
		// The words are held as long, so the full 64-bit value is built without int overflow.
		return ((word1 * 0x00010000L + word2) * 0x00010000L + word3) * 0x00010000L + word4;
		}

	public int getByte()
		{
		return getByte(inData[iInData++]);
		}

	  /**
	   * Copies bytes from the cursor and advances it; when fewer remain, it logs and returns null
	   * without moving the cursor.
	   */
	  public byte[] getBytes(int iLength) {
	    int nLength = nInData - iInData;
	    if (iLength <= nLength) {
	      byte[] data = new byte[iLength];
	      int i = 0;
	      while (--iLength >= 0) {
	        data[i++] = inData[iInData++];
	      }
	      return data;
	    } else {
	            log("Error in getBytes " + iLength + " " + nLength);
	            return null;
	          }
	  }

	public void readPacket(DataInputStream in, int iLength)
		{
		// A length of 10000 grows the buffer 4096, then 8192, then 10000; a length of 0 leaves an
		// empty buffer and nInData at 0.
		inData = new byte[Math.min(iLength, READ_CHUNK)];
		iInData = 0;
		try
			{
			nInData = in.read(inData, 0, inData.length);
			MemoryDump(inData, nInData);
			if (nInData > 0)
			  {
			  while (nInData < iLength)
			    {
			    // If the buffer is not yet full, the data is still arriving, so the loop waits a
			    // second before reading again.
			    if (nInData < inData.length)
			      {
			      log("FM4 ei saanud k\ufffdike " + nInData + " " + iLength);
			      try
			    	{
			    	Thread.sleep(1000);
			    	}
			      catch (InterruptedException e)       {}
			      }
			    else
			      inData = Arrays.copyOf(inData, (int) Math.min((long) iLength, 2L * inData.length));
			    int nRead = in.read(inData, nInData, inData.length - nInData);
			    if (nRead > 0) nInData+=nRead;
			    else
			      {
			      log(" read bytes " + nRead);
			      break;
			      }
			    }
			  }
			}
		catch (IOException aE)
			{
			log("readPacket: " + aE.getMessage());
			}
		// Every new data field starts a fresh reply.
		iOutData = 0;
		}

	public void setByte(int iV)
		{
		outData[iOutData++] =  (byte) (iV & 0xFF);
		}

	/**
	 * Splits into a high and a low byte, so 300 becomes 1, 44.
	 */
	public void setInt(int iV)
		{
		setByte(iV / 0x100);
		setByte(iV % 0x100);
		}

	public void setLong(int iV) throws IOException 
		{
		setInt(iV / 0x00010000);
		setInt(iV % 0x00010000);
		}

	/**
	 * Errors from closing either stream are ignored so that the parent close always runs.
	 */
	public void close()
		{
		try
			{
			if (in != null) in.close();
			}
		catch (IOException E)
			{
			}
			try
				{
				if (out != null) out.close();
				}
			catch (IOException E1)
				{
				}
		super.close();
		}

	  /**
	   * Connects as a client and sends an identification frame, then a zero-preamble frame without
	   * waiting, then record bytes, reading a reply after the first and third sends.
	   */
	  public void test() {
	    byte[] identBytes = new byte[] {0,15,49,50,51,52,53,54,55,56,57,48,49,50,51,52,53}; 
	    byte[] sendBytes = new byte[] {0, 0, 0, 0, 0, 0, 0, 85, 8, 2};

	    byte[] sendBytes1 = new byte[] {0, 0, 1, 19, -4, 32, -120, 1, 0, 15, 20, -10, 80, 32, -100, -54, -128, 0, 
	      111, 0, -42, 4, 0, 4, 0, 4, 3, 1, 1, 21, 3, 22, 3, 0, 1, 70, 0, 0, 1, 93, 0, 0, 0, 1, 19, -4, 34, -120, 
	      6, 0, 15, 20, -1, -32, 32, -100, -59, -128, 0, 110, 0, -57, 5, 0, 1, 0, 4, 3, 1, 1, 21, 3, 22, 1, 
	      0, 1, 70, 0, 0, 1, 94, 0, 2, 0, 0, -122, 18};

	    Socket fm4Socket;
	    try {
	      fm4Socket = new Socket("fm4-test.example", 5002);

	      fm4Socket.setSoTimeout(10000);
	      test(fm4Socket, identBytes, true);
	      test(fm4Socket, sendBytes, false);
	      test(fm4Socket, sendBytes1, true);

	      fm4Socket.close();
	    } catch (Exception aE) {
	      Log.info(aE);
	    } //try

	  }

	  /**
	   * Writes the bytes as they are and, when bGet is set, does a single read of up to 1024 bytes
	   * and dumps it.
	   */
	  public void test(Socket aSocket, byte[] aBytes, boolean bGet) {
	    InputStream In = null;
	    try {
	      In = aSocket.getInputStream();
	      log("send start");
	      MemoryDump(aBytes,aBytes.length);
	      log("send end");
	      aSocket.getOutputStream().write(aBytes);

	      if (bGet) {
	        byte[] inBytes = new byte[1024];
	        int iLength = In.read(inBytes);
	        log("receive start " + iLength);
	        MemoryDump(inBytes, iLength);
	        log("receive end");
	      }

	    } catch (Exception aE) {
	      Log.info(aE);
	    } //try
	  }

	  public void setLength(int len) {
	    iLen = len;
	  }

	public void setnOutData(int nOutData) 
	{
		this.nOutData = nOutData;
	}

	public int getnOutData() 
	{
		return nOutData;
	}

	/**
	 * Goes to the server log until a log name is set, which happens on identification.
	 */
	public void log(String sMsg)
		{
		if (getLogName() == null) getSServer().log(sMsg);
		else super.log(sMsg); 
		}
	}
