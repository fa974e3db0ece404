/*
 * Sends plain-text or attachment-bearing email over SMTP, taking host, port, sender and recipient
 * from the config "mail" element in init or from the constructor and the address overloads. The
 * address overloads overwrite the stored from and to fields, then send one separate message per
 * ';'-separated recipient through the three-argument core method. That method builds a new
 * JavaMail session and message on each call. Mail is skipped without error when no recipient is
 * stored; send failures are logged and rethrown as ExceptionIS. The stored recipient stays set
 * after a send, so later short calls reuse it.
 */
package ee.or.is;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Mailer {
	
	private String sHostSMTP = null;
	private String sPortSMTP = null;
	
	private String sUserName = null;
	private String sUserPSW = null;
	
	public void setUser(String sUserName, String sUserPSW) {
		this.sUserName = sUserName; 
		this.sUserPSW = sUserPSW;
	}
	private String sFromAddress = null;
	private String sToAddress = null;

	public Mailer() {
		
	}

	public Mailer(String sHostSMTP, String sPortSMTP) {
		this.sHostSMTP = sHostSMTP;
		this.sPortSMTP = sPortSMTP;
		
	}

	/**
	 * Without a "mail" element the fields keep their current values.
	 */
	public void init(ISServlet aServlet) {
		Config aConf = aServlet.getConfig();
		Node aRoot = aConf.getRootNode();
		Element aMail = aConf.getElement(aRoot, "mail");
		if (aMail != null) {
			sHostSMTP = aConf.getChildValue(aMail, "host");
			sPortSMTP = aConf.getChildValue(aMail, "port");
			
			// The sender is the From address and the user name; the password is always null after
			// init, so sends are unauthenticated unless setUser is called.
			sFromAddress = sUserName = aConf.getChildValue(aMail, "sender");
			sUserPSW = null; // TODO kui peaks olema parool kuidas ta hoida?
			sToAddress = aConf.getChildValue(aMail, "to");
		}
	}

	public void sendMail(String subject, String emailtext) throws ExceptionIS {
		sendMail(subject, emailtext, (File[]) null);
	}
	

	public void sendMail(String subject, String emailtext, File[] aAddFiles) throws ExceptionIS {
		// No recipient means nothing is sent and no error is raised.
		if (sToAddress == null) return;
		Properties props = new Properties();
    props.setProperty("mail.transport.protocol", "smtp");
    props.put("mail.smtp.host", sHostSMTP);
    // A configured port switches to SSL on that port with no plain fallback and 180000 ms
    // (three-minute) connect and read timeouts; without a port the JavaMail default port is used.
    if (null != sPortSMTP) {
	    props.put("mail.smtp.port", sPortSMTP);
	    props.put("mail.smtp.socketFactory.port", sPortSMTP);
	    props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
	    props.put("mail.smtp.socketFactory.fallback","false");
	    props.put("mail.smtp.timeout","180000");
	    props.put("mail.smtp.connectiontimeout","180000");
	    }
    // JavaMail protocol tracing is turned on when Log.isDebug(98) is true.
    if (Log.isDebug(98)) {
    	props.put("mail.debug", "true");
    }
      
    Session session = null;
    // Authentication depends only on whether a password is set; the authenticator reads the user
    // name and password fields when the server asks.
    if (sUserPSW == null) {
    	props.put("mail.smtp.auth", "false");
    	session = Session.getInstance(props, null);
    	}
    else {
    	props.put("mail.smtp.auth", "true");
        session = Session.getInstance(props, new Authenticator() {
          protected PasswordAuthentication getPasswordAuthentication() {
              return new PasswordAuthentication(sUserName, sUserPSW);
          }
      });
    }
      
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		Date today = cal.getTime();
		
		
		MimeMessage message = new MimeMessage(session);
		try {
			message.setFrom(new InternetAddress(sFromAddress));
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(sToAddress));
			log("mail from: " + sFromAddress + " to:" + sToAddress + " attachment=" + (aAddFiles != null));
			message.setSentDate(today);
			message.setSubject(subject);
			// With attachments the text becomes the first MIME part, followed by one part per
			// file, each labelled with the file's name.
			if (aAddFiles != null) {
	      // Create the message to be attached
	      BodyPart messageBodyPart = new MimeBodyPart();
	      // Fill the message
	      messageBodyPart.setText(emailtext);
	      Multipart multipart = new MimeMultipart();
	      multipart.addBodyPart(messageBodyPart);
	      // Part two is attachment
	      for (int i = 0; i < aAddFiles.length; i++) {
		      messageBodyPart = new MimeBodyPart();
		      DataSource source = new FileDataSource(aAddFiles[i]);
		      messageBodyPart.setDataHandler(new DataHandler(source));
		      messageBodyPart.setFileName(aAddFiles[i].getName());
		      multipart.addBodyPart(messageBodyPart);
	      	}
		    // Put parts in message
	      message.setContent(multipart);
			}
			else {
				message.setText(emailtext);
				}
			
		// This sets a process-wide system property on every send, affecting all networking in the
		// JVM.
		System.setProperty("java.net.preferIPv4Stack", "true");
    Transport.send(message);
    
		} catch (Exception aE) {
			// The failure is logged here and also wrapped, so callers see it as ExceptionIS.
			log(aE);
			throw new ExceptionIS(aE);
		}
		
	}

	public void sendMail(String from, String to, String subject, String emailtext) throws ExceptionIS {
		sendMail(from, to, subject, emailtext, (File[])null);
		}
	public void sendMail(String from, String to, String subject, String emailtext, File aAddFile) throws ExceptionIS {
		File[] aAddFiles = new File[1];
		aAddFiles[0] = aAddFile;
		// A null recipient falls back to the address stored by init or an earlier call.
		if (to == null) sendMail(subject, emailtext, aAddFiles);
		else sendMail(from, to, subject, emailtext, aAddFiles);
	}
	public void sendMail(String from, String to, String subject, String emailtext, File[] aAddFiles) throws ExceptionIS {
		sFromAddress = from;
		// Each recipient gets its own message, so "a@x;b@y" sends two mails; the last address
		// stays stored afterwards.
		String[] aTo = to.split(";");
		if (aTo != null) {
			for (int i = 0; i < aTo.length; i++) {
				sToAddress = aTo[i];
				sendMail(subject, emailtext, aAddFiles);
				}// faili korraga ainult yhele
			return;
			}
		
	}

	  /**
	   * These helpers only delegate to Log.
	   */
	  public void log(String sMsg)
	  {
	    Log.log(sMsg);
	  }
	  
	  public void log(int iDebug, String sMsg)
	  {
	    Log.log(iDebug, sMsg);
	  }

	  public void log(Exception aE)
	  {
	    Log.log(aE);
	  }
}
