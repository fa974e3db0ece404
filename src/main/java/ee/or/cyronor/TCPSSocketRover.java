/*
 * Serves a device connection that takes text commands, one per line. sendCommand writes and
 * flushes a single line through the writer set up at construction, and closes the socket when
 * sending fails. After setKill, close does nothing.
 */
package ee.or.cyronor;

import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TCPSSocketRover extends TCPSSocket {

  private boolean bKill = false;

  public void setKill() {
    bKill = true;
  }
  public TCPSSocketRover(TCPServer aServer, Socket aSocket) {
    super(aServer, aSocket);
    setOut();
  }

  // called dureing command sending
  public String sendCommand(String sCommand) {
    // Sending needs both a usable socket and the writer from setOut.
    if(isOK() && sCommand != null) {
      log("send command: "+sCommand);
      PrintWriter out = getOut();
      try {
        out.println(sCommand);
        out.flush();
        if(out.checkError()) {
          log("Send command error");
          close();
          return null;
        }
      } catch (Exception aE) {
        log(aE);
        close();
      } catch (Error aE) {
        log(aE);
        close();
      } 
      // No reply is read; the fixed text means only that the line was written.
      return "Rover:?";
    } else log("Send command error");
    return null;
  }

  public void setInTime() {
    // Received times are formatted in Tallinn time, with the zone name appended.
    SimpleDateFormat aInTime = new SimpleDateFormat("HH:mm:ss dd-MM-yy z");
    aInTime.setTimeZone(TimeZone.getTimeZone("Europe/Tallinn"));
    setInTime(aInTime);
  }

  public boolean isOK() {
    if(super.isOK() && getOut() != null) return true;
    return false;
  }

  public void close() {
    // A killed socket ignores close, so errors during sending leave it open.
    if(bKill) return;
    super.close();
  }
}
