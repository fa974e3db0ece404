package ee.or.is;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Assume;
import org.junit.Test;

/** Mail through Mailer.init's <mail> settings to an SMTP sink of the test on 127.0.0.2:25 (the config's port-less host). */
public class MailerTest {

	/** A one-connection SMTP server that keeps what it is sent. */
	static class Sink extends Thread {
		ServerSocket aServer;
		StringBuffer aMail = new StringBuffer();
		/**
		 * Binding in the constructor, before start, opens the port before any send; a failed bind
		 * throws here, and the test turns that into a skipped assumption.
		 */
		Sink() throws Exception { aServer = new ServerSocket(25, 1, InetAddress.getByName("127.0.0.2")); start(); }
		public void run() {
			try (Socket aS = aServer.accept()) {
				BufferedReader aIn = new BufferedReader(new InputStreamReader(aS.getInputStream(), "UTF-8"));
				PrintWriter aOut = new PrintWriter(aS.getOutputStream(), true);
				// The greeting goes first because an SMTP client waits for a 220 line before it
				// sends anything.
				aOut.print("220 sink\r\n"); aOut.flush();
				boolean bData = false;
				for (String s; (s = aIn.readLine()) != null;) {
					aMail.append(s).append('\n');
					// While in data mode, every body line is recorded but not answered until the
					// lone "." that ends the message, which gets 250.
					if (bData) { if (s.equals(".")) { bData = false; aOut.print("250 ok\r\n"); aOut.flush(); } continue; }
					String sCmd = s.toUpperCase();
					// DATA gets 354 and switches to data mode on the next line, QUIT gets 221 and
					// ends the loop, and any other command gets 250.
					aOut.print(sCmd.startsWith("DATA") ? "354 go\r\n" : sCmd.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
					aOut.flush();
					bData = sCmd.startsWith("DATA");
					if (sCmd.startsWith("QUIT")) break;
				}
				aServer.close();
			} catch (Exception E) { }
		}
	}

	static Mailer mailer() throws Exception {
		final File aConf = new File("target/mail-config.xml");
		FileWriter aW = new FileWriter(aConf);
		aW.write("<config><mail><host>127.0.0.2</host><sender>cars@localhost</sender><to>dispatch@localhost</to></mail></config>");
		aW.close();
		// getRealPath returns the written file's path for any argument, so whatever name Config
		// resolves leads to this config.
		final ServletContext aCtx = (ServletContext)Proxy.newProxyInstance(MailerTest.class.getClassLoader(), new Class<?>[] { ServletContext.class },
			(p, m, a) -> m.getName().equals("getRealPath") ? aConf.getAbsolutePath() : null);
		// getInitParameter returns "mail-config.xml" for any parameter name; every other call
		// answers null.
		ServletConfig aSC = (ServletConfig)Proxy.newProxyInstance(MailerTest.class.getClassLoader(), new Class<?>[] { ServletConfig.class },
			(p, m, a) -> m.getName().equals("getServletContext") ? aCtx : m.getName().equals("getInitParameter") ? "mail-config.xml" : null);
		final Config aConfig = new Config(null, aSC);
		Mailer aMailer = new Mailer();
		// Mailer takes its mail settings from the servlet's getConfig, so the anonymous servlet
		// only needs to supply that.
		aMailer.init(new ISServlet() { public Config getConfig() { return aConfig; } });
		return aMailer;
	}

	/** The configured sender, recipient and host; a text mail and one with an attachment. */
	@Test
	public void sendWithAndWithoutAttachment() throws Exception {
		Sink aSink;
		try { aSink = new Sink(); } catch (Exception E) { Assume.assumeNoException(E); return; }
		Mailer aMailer = mailer();
		aMailer.sendMail("Auto 123ABC", "Seisab kauem kui 5 min");
		// join waits up to ten seconds for the Sink to see QUIT, so the recorded text is complete
		// before it is read.
		aSink.join(10000);
		String s = aSink.aMail.toString();
		assertTrue(s, s.contains("MAIL FROM:<cars@localhost>") && s.contains("RCPT TO:<dispatch@localhost>") && s.contains("Seisab kauem"));

		// The first Sink has closed its socket, so the second mail needs a fresh one.
		aSink = new Sink();
		File aF = new File("target/report.txt");
		FileWriter aW = new FileWriter(aF);
		aW.write("rida 1");
		aW.close();
		aMailer.sendMail("cars@localhost", "boss@localhost", "Aruanne", "Vaata lisa", aF);
		aSink.join(10000);
		s = aSink.aMail.toString();
		assertTrue(s, s.contains("RCPT TO:<boss@localhost>") && s.contains("Subject: Aruanne") && s.contains("filename=report.txt") && s.contains("Vaata lisa"));
	}

	/** With no mail server at the host: the send fails for the caller, not silently. */
	@Test(expected = ExceptionIS.class)
	public void sendFailureReported() throws Exception {
		// No Sink is started in this test, so the send has no server to talk to and must throw
		// ExceptionIS.
		new Mailer("127.0.0.2", "9").sendMail("cars@localhost", "boss@localhost", "Aruanne", "Vaata lisa");
	}
}
