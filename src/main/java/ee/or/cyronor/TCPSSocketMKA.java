/*
 * Serves one device connection that speaks a binary protocol of packets, each with a 6-byte
 * little-endian header and a payload. readPacket reads a header and its payload, then handles the
 * packet by opcode: identification registers the socket under the device UID, and a transaction
 * start carries position records that doPacket decodes into PacketMKA objects. Replies go out
 * through writePacket/_writePacket, which take the transaction id of the last handled packet from
 * iOutTransactionID. sendCommand runs on another thread and polls the shared fields
 * iOutTransactionID and sResponse, which readPacket sets, to see when the line is free and when a
 * result has come back.
 */
package ee.or.cyronor;

import ee.or.selnevio.Projection;
import ee.or.is.GlobalDate;
import ee.or.is.GlobalFunc;

import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TCPSSocketMKA extends TCPSSocket {

   static final int MKTP_OP_CODE_IDENT             = 2;
   static final int MKTP_OP_CODE_IDENT_RESPONSE    = 3;         // Identsifitseerimise vastus
   static final int MKTP_OP_CODE_CONNECTION_CLOSE  = 4;
   static final int MKTP_OP_CODE_START_TRANSACTION = 6;         // Tehinguga käsu käivitamine
   static final int MKTP_OP_CODE_TRANSACTION_RESULT= 7;         // Tehingu tulemus koos käsu kirjelduste ja koordinaatide andmetega

   /**
    * Current receive buffer; it holds the 6 header bytes first and is then replaced by the
    * payload, so header fields must be parsed before the payload is read.
    */
   private byte[]           inData = null;
   private int              iInData = 0;
   private int              nInData = 0;
   private byte[] outData = null;
   private int iOutData = 0;
   private int nOutData = 0;
   private DataInputStream  in = null;
   private DataOutputStream out= null;
   /**
    * Non-zero once an incoming packet has been handled; it is reset to 0 at every header read,
    * sendCommand polls it to see that the link is free, and _writePacket reuses it as the outgoing
    * transaction id.
    */
   private int iOutTransactionID = 0;
   int iTransactionID = 0;
   int opcode;
   int dataLen;
   int checksum;
   int iBaseState=0;	//hoiame mälus viimast signali IND
   /**
    * Text of the last TRANSACTION_RESULT payload; readPacket fills it and sendCommand consumes it
    * and sets it back to null.
    */
   String sResponse=null;

   TCPSSocketMKA(TCPServer aServer, Socket aSocket) {
      super(aServer, aSocket);
      try {
         in = new DataInputStream(aSocket.getInputStream());
         out= new DataOutputStream(aSocket.getOutputStream());
      } catch (IOException e) {
         log("New Socket Error:" + e);
	 close();
      }
   }

   public String getSocketName() { return " MKA ServerSocket"; }

   public boolean readPacket() throws Exception {

      // Header layout: transaction id (2 bytes, low first), opcode (1), payload length (2),
      // checksum (1).
      if (!readPacket(in, 6))  return false;

      // the header fields are shared with _writePacket (sendCommand's thread): a packet is read and answered under its lock
      synchronized(this) {
      iOutTransactionID = 0;
      iTransactionID = getInt();
      opcode = getByte();
      dataLen = getInt();
      checksum = getByte();

      
      log(99, "MKTP Transaction id="+iTransactionID+" OP="+opcode + " Len="+dataLen + " chekcum="+checksum);
      // A zero length reads no payload, so inData then still holds the header bytes.
      if(dataLen>0) {
    	  if(!readPacket(in, dataLen))  return false;
      }
      // The received checksum makes all header and payload bytes sum to 0 modulo 256, so a correct
      // packet logs 0 here.
      log(99, "MKTP calc get checksum = "+calcChecksum(inData));
      switch(opcode) {
		
		case MKTP_OP_CODE_IDENT:
			String sMsg = new String(inData);
			// The UID is the text before the first comma; with no comma, or a comma at position 0,
			// the UID stays unchanged.
			int i=sMsg.indexOf(',');
			if(i>0) {
				setUID(sMsg.substring(0, i));
				log(99, "UID="+getUID());
			}
			getSServer().addNewSocket(getUID(), this);
			setCar(getUID());
			setName("MKA_Car_" + getUID());
			// Payloads end with a zero byte, so dataLen-1 leaves it out of the log.
			log(99, sMsg.substring(0, dataLen-1));
			writePacket(MKTP_OP_CODE_IDENT_RESPONSE, out, toBytes("OK"));
			// Marks the packet as answered so sendCommand may start a new transaction.
			iOutTransactionID = iTransactionID;
		break;
		
		case MKTP_OP_CODE_IDENT_RESPONSE:
			log("got MKTP_OP_CODE_IDENT_RESPONSE from UID = "+getUID() + " Transaction id="+iTransactionID);
		break;            

		case MKTP_OP_CODE_CONNECTION_CLOSE:
			log("got MKTP_OP_CODE_CONNECTION_CLOSE from UID = "+getUID() + " Transaction id="+iTransactionID);
		break;            

		case MKTP_OP_CODE_START_TRANSACTION:
			//kontrollime käsu jaoks
			i=0;
			// Finds the first newline; the command text ends three bytes before it and the two
			// bytes just before it are the command ID.
			for(; i<dataLen; ) {
				if(inData[i++]=='\n') break;
			}
			log(99, new String(inData).substring(i-3, i-1));	//komandi ID
			log(99, new String(inData).substring(0, i-3));	//kommand ise

			// saada käsu tulemus tagasi
			int iInDataLen = dataLen;
			opcode = MKTP_OP_CODE_TRANSACTION_RESULT;
			// The acknowledgement is sent before the position records are parsed.
			writePacket(opcode, out, toBytes("OK"));
			iOutTransactionID = iTransactionID;

			// ülejäänud andmed on asukohapaketid
			while(i<iInDataLen) {
				// Each position record has a 30-byte fixed part, so a shorter remainder can't be a
				// record and is only logged.
				if(iInDataLen-i<30) { // lühike jääk logitakse
					log(99, new String(inData, i, iInDataLen-i));
					break;
				}
				i = doPacket(i); 
				sleep(100);
				if(iInDataLen-i<30) { // lühike jääk logitakse
					log(99, new String(inData, i, iInDataLen-i));
					break;
				}
			}
		break;
		
		case MKTP_OP_CODE_TRANSACTION_RESULT:
			log(95, "got MKTP_OP_CODE_TRANSACTION_RESULT from UID = "+getUID() + " Transaction id="+iTransactionID);
			iOutTransactionID = iTransactionID;
			sResponse = new String(inData);
			log(99, sResponse.substring(0, dataLen-1));
		break;
		
		default:
			log("got unknown from UID = "+getUID());
		break;
	}
      }
      return true;
   }

   /**
    * Decodes one position record starting at offset i of inData and returns the offset just past
    * it, including its variable-length tail.
    */
   public int doPacket(int i) {
      PacketMKA aP = new PacketMKA();
      int iEventID = getInt(inData[i++], inData[i++]);
      int iEventCode = getByte(inData[i++]);
      int iEventTime = getTime(inData[i++], inData[i++], inData[i++]);
      int iEventDate = getInt(inData[i++], inData[i++]);

      // The date packs day, month and year offset as (year-2000)*372 + month*31 + (day-1), with
      // 372 = 12*31; the month comes out 0-based, as Calendar expects.
      int iY = (iEventDate / 372) + 2000;
      int iM = (iEventDate / 31) % 12;
      int iD = (iEventDate % 31) + 1;
      // Time is seconds since midnight, e.g. 3661 gives 1:01:01.
      int iH = iEventTime/3600;
      int iMin= (iEventTime/60)%60;
      int iS = iEventTime%60;

      // nende baasil saame kuupäeva teha ning seda oleme harjunud ka kasutama kliendipoolses rakenduses
      GregorianCalendar aTime = new GregorianCalendar();
      aTime.setTimeZone(TimeZone.getTimeZone("Europe/Tallinn"));
      aTime.set(iY, iM, iD, iH, iMin, iS);
      aTime.set(Calendar.MILLISECOND, 0);
      // Adding the zone and DST offsets yields the Tallinn wall-clock time written as if it were
      // UTC milliseconds.
      long lTime = aTime.getTimeInMillis() + aTime.get(Calendar.ZONE_OFFSET) + aTime.get(Calendar.DST_OFFSET);
      aP.setTime(lTime);


      log(99, " set time "+ iH+":"+iMin+":"+iS +" "+iD + "-" + (iM+1)+"-"+iY);
      log(99, " get time "+ GlobalDate.getDateTimeString(lTime) + " " + lTime +" "+new Date().getTime());


      // Bit 0 of this byte is the fix flag ('A' valid, 'V' not); the other bits hold the heading
      // in 3-degree steps, e.g. 61 gives 61/2*3 = 90 degrees.
      char cQual = ((inData[i] & 0x1) != 0 )? 'A':'V';
      aP.setUndefState(cQual);
      int iDir = getByte(inData[i++])/2*3;
      if(!aP.isUndefState()) aP.setSpeedAngle(iDir);

      // Four little-endian bytes; hi*65536 wraps in int arithmetic, so the value reads as signed
      // 32-bit and is negative for south or west.
      int iLat = getLong(inData[i++], inData[i++], inData[i++], inData[i++]);
      double dLat = getLL(iLat);
      int iLon = getLong(inData[i++], inData[i++], inData[i++], inData[i++]);
      double dLon = getLL(iLon);
      
      try {
    	  Point2D.Double PLL = new Point2D.Double(dLon,dLat);
    	  aP.setCoordLL(PLL);
    	  if(!aP.isUndefState()) {
	      Point2D.Double PXY = (Point2D.Double)Projection.getCoord(PLL, Projection.CS_LL, CarsServlet.COORD_SRID);
    		  aP.setCoord(PXY);
    	  }
      } catch(Exception e) {
    	  log(e);
      }
      
      int iSpeed = getInt(inData[i++], inData[i++]);
      // The raw unit is 0.1852 km/h, so 100 gives 18.52 km/h, which is about 5.14 m/s.
      if(!aP.isUndefState()) aP.setSpeed(iSpeed*0.1852/3.6);	//m/s
      int iInput = getByte(inData[i++]);
      int iOutput= getByte(inData[i++]);
      // siin on ilus koht viia IN_1_DIN ja IN_2_DIN äraõppinud sisendid baasolekusse
      // anname neile väärtused 1 ja 2 - meelevaldselt
      if(iEventCode>=32 && iEventCode<=35) {
    	  // Event codes 32 to 35 clear bits 0 to 9 and store 0, 0x100, 0x200 or 0x300 there; the
    	  // state persists across records of this connection.
    	  iBaseState &= 0xfc00;	//nullime kõikid biti 256 ext alas
    	  iBaseState += (iEventCode-32)*256;
      }

      short siAnalog = (short)getByte(inData[i++]);		//IN_1
      aP.setAnalInput(1, siAnalog);
      short siPower  = (short)getByte(inData[i++]);		//IN_2
      aP.setAnalInput(0, siPower);
      double dAnalog = aP.getPowerADC();	// baterei pinge
      double dPower  = aP.getPower();	// toite pinge
      int iStatus = getByte(inData[i++]);
      int iExtra  = getInt(inData[i++], inData[i++]);
      int iFuel   = getInt(inData[i++], inData[i++]);	//Milles
      int iSize   = getInt(inData[i++], inData[i++]);
      // Caps the tail length at the bytes left in the buffer, so the loops below stay within
      // inData.
      if(iSize > inData.length - i) iSize = inData.length - i;

      // meil vaja vaid läbisõidu infot
      if(iSize == 4 && iEventCode>=16 && iEventCode <=18) {
    	  // Distance is two little-endian words, metres plus tens of kilometres, e.g. 250 and 3
    	  // give 3*10000 + 250 = 30250 m.
    	  int iMeter = getInt(inData[i], inData[i+1]);
    	  int iK10Meter = getInt(inData[i+2], inData[i+3]);
    	  int iDistance = iK10Meter*10000 + iMeter;	//meetrites
    	  aP.setDistance(iDistance);
    	  log(99, "distance = "+ iDistance+ ": ("+ iK10Meter + " * 10000) + " + iMeter);
      }
      // staatuse bitt 2 viiakse baasolekusse bitiks 0x400
      iBaseState &= 0xfb00;
      // The mask clears 0x400 and the low byte but keeps the 0x100/0x200 bits set above, so status
      // bit 0x2 is copied fresh for every record.
      if((iStatus & 0x2) != 0) iBaseState |= 0x400;
      // iBaseState has a zero low byte, so the input byte lands in bits 0 to 7 without carry.
      aP.setState(iInput + iBaseState);

      log(99, "get "+ iEventID+", "+iEventCode+", "+ iEventTime/3600 +":"+(iEventTime/60)%60+":"+iEventTime%60
    		    +", "+ (iEventDate%31+1) +"." + (iEventDate/31%12+1) +"." + (iEventDate/372)
    		  +", "+cQual+", "+iDir+"deg"
    		  +", "+ getLL(iLat) + (iLat>0?"N":"S")+ ", "+ getLL(iLon) + (iLon>0?"E":"W")
    		  +", "+ iSpeed*0.1852+", 0x"+ GlobalFunc.ByteToHexa(iInput)+", 0x"+ GlobalFunc.ByteToHexa(iOutput)
    		  +" ,"+ dAnalog+ "%, " + dPower +"%"
    		  +", 0x"+ GlobalFunc.ByteToHexa(iStatus)+", " + iExtra+", "+iFuel+", "+iSize);
      MemoryDump(inData, i, i+iSize);
      if(iEventCode == 160) {	//tekst roaming
    	  StringBuffer Roaming = new StringBuffer();
	      // Zero bytes become spaces and the result is trimmed.
	      for(int j=i; j<i+iSize; j++) {
	    	  char iSymb = (char)getByte(inData[j]);
	    	  Roaming.append(iSymb>0?iSymb:' ');
	      }
    	  aP.setRoaming(Roaming.toString().trim());
      }
      // Skips the tail whether or not it was used, so the next record starts right after it.
      i += iSize;
      aP.setIMEI(getUID());
      if(getCar()!=null) aP.setCarID(getCar().getID());
      doPacket(aP);	//analüüsiks info andmine
      return i;
   }

   @Override
   public void setControlType() { 
       if(getCar() != null)    getCar().setControlTypeMKA(); 
   }

   synchronized
   public int _writePacket(int iOp, DataOutputStream out, byte []data) throws Exception {
	   
	   // A reply reuses the id of the packet being answered, or the id prepared by sendCommand.
	   if(iOutTransactionID > 0) iTransactionID = iOutTransactionID;
	   opcode = iOp;
	   checksum = 0;
	   dataLen = data != null ? data.length : 0;
	   // checksum is 0 while calcChecksum runs, so 256 minus the sum makes the full packet sum to
	   // 0 modulo 256; a sum of 0 gives 256, which setByte writes as 0.
	   checksum = 256 - calcChecksum(data);

	   iOutData = 0;
	   nOutData = dataLen + 6;
	   outData = new byte[nOutData];
	   setInt(iTransactionID);
	   setByte(opcode);
	   setInt(dataLen);
	   setByte(checksum);
	   setBytes(data);
       // Header size plus payload; the number of bytes actually written.
       nOutData = iOutData;
	   if(out!=null) {
		   out.write(outData, 0, nOutData);
		   out.flush();
	   } else log(99, "out is null ");
       // Returns the checksum over the full packet with the stored checksum included, so a correct
       // packet returns 0.
       return calcChecksum(data);
   }
   public void writePacket(int iOp, DataOutputStream out, byte []data) {
        try {
        	int iCalcCS = _writePacket(iOp, out, data);
        	if (isDebug(99)) {
	            MemoryDump(outData, nOutData); //debug
	            log(99, "MKTP calc send checksum = "+iCalcCS);
            }
	} catch (Exception e) {
            log(e);
        }
   }
   public void setByte(int iV) {
	   outData[iOutData++] = (byte)(iV&0xff);
   }   
   public void setBytes(byte[] data) {
	   if(data!=null) {
		   for(int i=0; i<data.length; ) {
			   outData[iOutData++] = data[i++];
		   }
	   }
   }   
   public void setInt(int iV) {
	   // Writes the low byte first, e.g. 300 gives 44 then 1.
	   setByte(iV%256);
	   setByte(iV/256);
   }   
   
   public byte toByte(int iV) {
	   return (byte)(iV&0xff);
   }
   /**
    * Keeps only the low byte of each char and adds a terminating zero, so "OK" becomes 3 bytes.
    */
   public byte[] toBytes(String aData) {
	   int n = aData.length();
	   byte[] data = new byte[n+1];
	   for(int i=0; i<n; i++) {
		   data[i] = toByte(aData.charAt(i));
	   }
	   data[n]=0;
	   return data;
   }   
   /**
    * Sums header fields from the current field values, not from the buffer, so it reflects
    * whatever packet those fields were last set for.
    */
   public int calcChecksum(byte[] data) {
	   int iCS = 0;
	   iCS += iTransactionID % 256;
	   iCS += iTransactionID / 256;
	   iCS += opcode;
	   iCS += dataLen % 256;
	   iCS += dataLen / 256;
	   iCS += checksum;
	   if(data!=null) {
		   for(int i=data.length; --i >= 0; ) iCS += getByte(data[i]);
	   }
	   return iCS % 256;
   }

   public int getByte(byte bV) { return 0xff&(int)bV; }
   public int getInt() {
	   int iRet = getInt(inData[iInData], inData[iInData+1]);
	   iInData += 2;
	   return iRet;
   }
   public int getInt(byte bV1, byte bV2) {
	   int lo=getByte(bV1);
	   int hi=getByte(bV2);
	   return getInt(lo,hi);
   }
   public int getInt(int lo, int hi) {
	   return hi*256 + lo;
   }

   public int getTime(byte bV1, byte bV2, byte bV3) {
	   int low =getByte(bV1);
	   int mid =getByte(bV2);
	   int high=getByte(bV3);
	   return (high*256 + mid)*256 + low;
   }

   /**
    * The value holds degrees*1000000 + minutes*10000, e.g. 59261234 is 59 degrees 26.1234 minutes,
    * about 59.43539; the sign applies to both parts.
    */
   public double getLL(int iLL) {
	   int i = iLL/1000000;
	   double m = Math.abs(iLL % 1000000) / 10000.0f;	// minutid
	   return iLL < 0 ? i - m / 60.0 : i + m / 60.0;
   }
   
   public int getByte(DataInputStream in) throws IOException {
	   return in.readUnsignedByte();
   }
   public int getInt(DataInputStream in) throws IOException {
	   int lo=in.readUnsignedByte();
	   int hi=in.readUnsignedByte();
	   return getInt(lo,hi);
   }
   public int getLong(byte bV1, byte bV2, byte bV3, byte bV4) {
	   int lo = getInt(getByte(bV1), getByte(bV2));
	   int hi = getInt(getByte(bV3), getByte(bV4));
	   return getLong(lo, hi);
   }
   public int getLong(DataInputStream in) throws IOException {
	   int lo = getInt(in);
	   int hi = getInt(in);
	   return getLong(lo, hi);
   }
   public int getLong(int lo, int hi) {
	   return hi*65536 + lo;
   }
   public int getLong() {
	   int lo=getInt();
	   int hi=getInt();
	   return getLong(lo,hi);
   }
   public int getByte() { return getByte(  inData[iInData++]); }
   public byte[] getBytes(int iLength) {
	   int nLength = nInData-iInData;
	   if(iLength <= nLength){
		   byte[] inData = new byte[iLength];
		   for(int i=0; --iLength >= 0; ) inData[i++] = this.inData[iInData++];
		   return inData;
	   }
	   log("Error in getBytes "+iLength+" "+nLength);
	   return null;
   }
   
   /**
    * Reads exactly iLength bytes into a fresh inData, retrying once a second after a short read;
    * returns false at end of stream or on an I/O error.
    */
   public boolean readPacket(DataInputStream in, int iLength) {
	   inData = new byte[iLength];
	   iInData = 0;
	   
	   try {
		   nInData = in.read(inData, 0, iLength);
		   
		   if(nInData < 0) return false;
		   	   
		   
		   while(nInData < iLength) {
			   log(95, "MKA ei saanud k\ufffdike "+nInData +" "+iLength);
			   try {
				   Thread.sleep(1 * 1000); // 1 second
			   } catch (InterruptedException e) {
			   }
			   int i = in.read(inData, nInData, iLength - nInData);
			   if(i<0) return false;
			   nInData += i;
		   }
		   MemoryDump(inData, nInData);
	   } catch (IOException e) {
		  log("readPacket: "+e.getMessage());
		  return false;
	   }
	   iOutData = 0;
	   return true;
   }

   public void close() {
	   try {if(in  !=null) in.close();} catch(IOException e) {} // Ignore
	   try {if(out !=null) out.close();} catch(IOException e) {} // Ignore
	   super.close();
   }

   synchronized
   public void setTransactionID(int iNewTransactionID) {
	   // Only raises the id, so a reply that has already raised it is not undone.
	   if(iNewTransactionID > iTransactionID) iTransactionID = iNewTransactionID;
   }

   /**
     Teeb kindlaks, et protokoll ei ole blokeeritud
    */
   public String sendCommand(String sCommand) {
       // Up to three attempts; each gives up if no reply comes within 15 seconds.
       int iTimes = 3;
       int iWait;
       String sRet = null;
       
       log(95, " ");
       log(95, "Start send");
       if(!isClosed()) {

           for(; --iTimes >= 0; ) {
	           // oodame, kuni eelmine käsk tehakse
	           iWait=10;
	           for(; --iWait >= 0; ) {
		           // Waits up to one second for readPacket to mark the last incoming packet as
		           // handled.
		           if(iOutTransactionID != 0) break;
		           try {sleep(100);} catch (InterruptedException  e) {}
	           }

	           if(iOutTransactionID == 0) {
	               log(95, " transaction not finishing");
	               sRet = "Command must wait!";
	               break;
	           } else {
		           // The next id is stored in iOutTransactionID so that _writePacket stamps the
		           // command with it.
		           int iNewTransactionID = iOutTransactionID = iTransactionID+1;
        	       sResponse = null;
	               writePacket(MKTP_OP_CODE_START_TRANSACTION, out, toBytes(sCommand));

	               iWait=15;
		           for(; --iWait >= 0; ) {
	        		   // sResponse is set by readPacket when a TRANSACTION_RESULT arrives.
	        		   if(sResponse != null) {
	        			   sRet = new String(sResponse);
	        			   sResponse = null;
	        			   break;
	        		   }
	        		   try {sleep(1000);} catch (InterruptedException  e) {break;} //15 sec
	               }
	               // Keeps the id moving forward even when no result came, so a retry uses a new
	               // id.
	               setTransactionID(iNewTransactionID);
	               if(sRet != null) break;
               }
           }
	} else sRet = "GPRS \ufffdhendus on suletud";  

	log(95, "End send");
	log(95, " ");
	return sRet;
   }   
}
