/*
 * Runs one listening TCP port as a thread: each accepted connection is wrapped in a
 * protocol-specific TCPSSocket thread, chosen by the FM4, Enfora or MKA flag, with the Rover
 * variant as the default. Connections are registered by UID in the Sockets map through
 * addNewSocket. That map lets getSocket find the connection for a car ID and lets close stop all
 * of them. The run loop binds the port again after any failure or accept timeout, waiting a minute
 * between tries, until exit clears bRun and closes the server socket.
 */
package ee.or.cyronor;

import ee.or.is.Config;
import ee.or.is.ISServlet;
import ee.or.is.ThreadLogImpl;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

public class TCPServer extends ThreadLogImpl  {
	
    private ServerSocket hostServer=null;
	
    private CarsStore Cars;

    private String sHostIP = null;
	public String getHost() {
        return this.sHostIP;
    }
	  public void setHost(String sip){
		  sHostIP = sip; 
	  }
	
    private int iPort=0;
	public int getPort() {
        return this.iPort;
    }
	public void setPort(int aPort) {
		iPort  = aPort;
    }

	/**
	 * Accept timeout in milliseconds, passed to setSoTimeout; every constructor takes it from
	 * CarsServlet.SOCKET_TIMEOUT.
	 */
	private int iTimeOut2=0;
	
    private HashMap<String, TCPSSocket>  Sockets = null;

    /**
     * Cleared only by exit; both loops in run test it to stop.
     */
    private boolean bRun = true;
    public boolean isRun() {
        return this.bRun;
    }

    /**
     * Reset at the start of each outer pass and set by an accepted connection or setWorking. The
     * accept loop repeats only while it is true, so a timeout before the first connection ends the
     * pass and the port is rebound.
     */
    private boolean bLive = false; 
    private boolean bMKA = false;
	
	private boolean bFM4 = false;
	
    public boolean isFM4() {
        return this.bFM4;
    }
    /**
     * The thread name uses the current iPort, so the port must be set first, as setServer does.
     */
    public void setFM4(boolean b) {
		setName("FM4 Cars SServer "+ iPort);  
        this.bFM4 = b;
    }
	
	private boolean bEnfora = false;
	
    public boolean isEnfora() {
        return this.bEnfora;
    }
    public void setEnfora(boolean b) {
		setName("Enfora Cars SServer "+ iPort);  
        this.bEnfora = b;
    }

    public TCPServer(CarsStore aCars) {
    	super(aCars.getServlet());
        Cars = aCars;
        iTimeOut2 = CarsServlet.SOCKET_TIMEOUT;
		setLogName("CarsMsgs");
    }
    public TCPServer(CarsServlet aServlet, int aPort) {
    	super(aServlet);
        Cars = aServlet.getCars();
        iPort  = aPort;
        setName("Cars Socket Server "+ aPort);
        iTimeOut2 = CarsServlet.SOCKET_TIMEOUT;
 		setLogName("CarsMsgs");
    }
    public TCPServer(CarsServlet aServlet, String sIP, int aPort) {
	    super(aServlet);
        Cars = aServlet.getCars();
        sHostIP = sIP;
        iPort  = aPort;
        setName("Socket Server "+ sHostIP +":"+ aPort);        
        iTimeOut2 = CarsServlet.SOCKET_TIMEOUT;
  		setLogName("CarsMsgs");
    }
	
	/**
	 * Only the first true flag is applied, checked in the order MKA, FM4, Enfora. The debug level
	 * changes only when the attribute is present.
	 */
	public void setServer(Config appconfig, Element ECon){
	    this.iPort = appconfig.getElemAttrInt(ECon, "Port");
		setName("Cars Socket Server "+ iPort);  
      
		boolean b = appconfig.getElemAttrBoolean(ECon, "MKA");
		if(b) this.setMKA(b);
		else{
			b = appconfig.getElemAttrBoolean(ECon, "FM4");
			if(b)this.setFM4(b);
			else{
				b = appconfig.getElemAttrBoolean(ECon, "Enfora");
				if(b)this.setEnfora(b);
            }
        }

		if(appconfig.getElemAttr(ECon, "debug")!=null) 
			setDebug(appconfig.getElemAttrInt(ECon, "debug"));
	}
     

	public void setWorking(){
		bLive = true;
	}
	
	/**
	 * A null socket is ignored. If several flags are set, FM4 wins, then Enfora, then MKA.
	 */
	public void createSSocket(Socket aSocket){
		 
		if(aSocket!=null){
			TCPSSocket TSocket = null;
			if(isFM4()) 
				TSocket = new TCPSSocketFM4(this, aSocket);
			else if(isEnfora()) 
				TSocket = new TCPSSocketEnfora(this, aSocket);
			else if(isMKA()) TSocket = new TCPSSocketMKA(this, aSocket);
			else TSocket = new TCPSSocketRover(this, aSocket);

			// The new socket thread is not put in Sockets here; registration goes through
			// addNewSocket.
			TSocket.start(); 
        }
    }
		
	public void run()
	{
		while(bRun) {
			bLive = false ;
      
			try{         
				log(50, "Cars Socket Server "+ iPort);
				Sockets = new HashMap<String, TCPSSocket>();

				hostServer = new ServerSocket();
				// Reuse is set before bind so a restarted pass can bind the port while old
				// connections linger.
				hostServer.setReuseAddress(true);
				hostServer.setSoTimeout(iTimeOut2);
				// backlog of at most 50 pending connections
				hostServer.bind(new InetSocketAddress(iPort), 50);
	
				hostServer.setReuseAddress(true);
				do{
					if (!bRun) break;
					try {
						Socket aSocket = hostServer.accept();          
						// A connection accepted while exit is running is closed instead of served.
						if(bRun){
							createSSocket(aSocket);
							bLive = true;
						}
						else if(aSocket!=null) aSocket.close();
					}
					catch (SocketTimeoutException E) { 
	                  
						// A timeout keeps accepting only if bLive is already true and the server
						// socket is still open.
						log(5, "Port "+ iPort +": "+ E.getMessage());
						if(hostServer == null || hostServer.isClosed()) break;
					}
					catch (Exception E) { 
						// Any other error, including the one raised when exit closes the socket
						// during accept, ends this pass.
						log("Port "+ iPort +": "+ E.getMessage());
						break;
					} 
				} while(bLive);
			}
			catch (Exception e) { 
				log("Port "+ iPort +": "+ e.getMessage());
			} 
			// For example, if bind fails because the port is busy, the pass logs, closes and waits
			// 60000 ms before retrying. Interrupting this sleep from exit lands in the catch
			// below.
			try {
				close();
				log(5, "Port "+ iPort +" closed");
				if(bRun) sleep(60000);
			}
			catch (Exception e) { 
				log("Port "+ iPort +": "+ e.getMessage());
				hostServer=null;
				Sockets = null;
			} 
      	}
		log(" Car Socket Server "+ iPort +" exits");
    }
  
	/**
	 * An exception from one socket's exit is logged and the loop goes on to the rest. The map and
	 * the server socket are then dropped.
	 */
	public void close() {
		try {
			if(Sockets!=null){
				for(Iterator<Map.Entry<String, TCPSSocket>> j = Sockets.entrySet().iterator(); j.hasNext(); ){
					Map.Entry<String, TCPSSocket> S = j.next();
					try {
						TCPSSocket Socket = S.getValue();
						if(Socket!=null){
							log(" exit Socket "+ Socket.getName() );
							Socket.exit();
						}  
					}
					catch (Exception E) { 
						log("1Port "+ iPort +": "+ E.getMessage());
					}             
				}
				Sockets = null;
			}
			if(hostServer != null) {
				hostServer.close();
				hostServer=null;
			}      
		} 
		catch (Exception e) {
			log("0Port "+ iPort +": "+ e.getMessage());
		} 
    }
     
	/**
	 * Closing the server socket unblocks accept and interrupt wakes the retry sleep. The method
	 * returns true only if the thread has ended within the one-second wait.
	 */
	public boolean exit() {
		log(" Car Socket Server "+ iPort +" exit start" );
		bRun = false;
		try {
			if(hostServer != null)  hostServer.close();
			interrupt();
		}
		catch (Exception E) {}
		try {
			sleep(1000);
		}
		catch (InterruptedException E) {}       
		log(" Car Socket Server "+ iPort +" exit ends" );
      
		return (!isAlive());      
	}
 	
	public CarsStore getCars() {
        return this.Cars;
    }
 	
	/**
	 * Returns false when a different socket was already registered under the UID; that old socket
	 * is exited and replaced. Re-adding the same socket, or a new UID, returns true.
	 */
	public boolean addNewSocket(String sUID, TCPSSocket aNewSocket){
		log(5, "Add new Socket Port: "+ iPort +" UID: "+ sUID);
		boolean bRet = true;
		TCPSSocket aSocket = Sockets.get(sUID);
		if(aSocket!=null && aSocket!=aNewSocket){
			log(5, "Exit old Socket Port: "+ iPort +" UID: "+ sUID);
			aSocket.exit();
			bRet = false;
		}
		Sockets.put(sUID, aNewSocket);
		return bRet;    
	}
 	 
	public boolean closeSocket( TCPSSocket aSocket) {
		log(5, "close Socket Port: "+ iPort +" UID: "+ aSocket.getUID());
		aSocket.close(); 
		// Removes through the values view, so the entry is found by socket rather than by UID.
		Sockets.values().remove(aSocket);
		return true;    
	}
 	
	public boolean isMKA() {
        return this.bMKA;
    }
    public void setMKA(boolean bmka) {
		setName("MKA Cars Server "+ iPort);  
        this.bMKA = bmka;
    }

	@Override
	public ISServlet getServlet() { 
		// Prefers the store's servlet whenever a store is set.
		return Cars!=null? Cars.getServlet(): super.getServlet();
   	}
	
	/**
	 * Linear scan over the connections. Returns null when no car matches, when the map is null, or
	 * when an exception is caught.
	 */
	public TCPSSocket getSocket(int iCarID) {
		try { 
			if(Sockets!=null){    
				for(Iterator<Map.Entry<String, TCPSSocket>> j = Sockets.entrySet().iterator(); j.hasNext(); ){
					Map.Entry<String, TCPSSocket> S = j.next();
					TCPSSocket aSocket = S.getValue();
					if(aSocket!=null) {
						Car aCar = aSocket.getCar(); 
						if(aCar!=null && aCar.getID()==iCarID)
							return aSocket;
					}
				}
			}
			return null;
		} 
		catch (Exception e) {
			log("0Port "+ iPort +": "+ e.getMessage());
		} 
		return null;
	}
   	
}
