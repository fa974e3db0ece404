package ee.or.is;

import javax.servlet.ServletConfig;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ee.or.db.DbDescr;

/**
 * A servlet's configuration file: init-param "config" (default WEB-INF/config.xml) under the
 * webapp. After reading it calls CallAddedConfig, which subclasses override.
 */
public class Config extends DOMData {

	private ISServlet Servlet = null;
	private String sFileName = null;
	private boolean bMinRead = false;

	public Config(ISServlet Servlet, ServletConfig aServletConfig) throws ExceptionIS {
		this.Servlet = Servlet;
		String sName = aServletConfig.getInitParameter("config");
		sFileName = aServletConfig.getServletContext().getRealPath("/" + (sName != null ? sName : "WEB-INF/config.xml"));
		read();
	}

	/**
	 * Reads the old config's file again.
	 */
	public Config(Config aOldConfig) throws ExceptionIS {
		Servlet = aOldConfig.Servlet;
		sFileName = aOldConfig.sFileName;
		bMinRead = aOldConfig.bMinRead;
		read();
	}

	private void read() throws ExceptionIS {
		loadFromFile(sFileName);
		if (!bMinRead) CallAddedConfig(Doc.getDocumentElement(), sFileName);
	}

	/**
	 * Hook for the subclass's own elements.
	 */
	public void CallAddedConfig(Element aConfigRoot, String sFileName) throws MException {
	}

	/**
	 * Rereading (Config(Config)) takes only the file, without CallAddedConfig.
	 */
	public void setMinRead() {
		bMinRead = true;
	}

	public ISServlet getServlet() {
		return Servlet;
	}

	/**
	 * The root's <Database Name=".." URL=".." User=".." Password=".."/> of that name, or null.
	 */
	public DbDescr getDatabaseDescriptor(String sName) {
		for (Node aN = isEmpty() ? null : getRootNode().getFirstChild(); aN != null; aN = aN.getNextSibling()) {
			if (aN instanceof Element && "Database".equals(aN.getNodeName()) && sName.equals(getElemAttr((Element) aN, "Name")))
				return new DbDescr(getElemAttr((Element) aN, "URL"), getElemAttr((Element) aN, "User"), getElemAttr((Element) aN, "Password"));
		}
		return null;
	}

	public DbDescr getDatabaseDescriptor() {
		return getDatabaseDescriptor("db");
	}

	public void log(String sMsg) {
		if (Servlet != null) Servlet.log(sMsg);
		else Log.log(sMsg);
	}

	public void log(Throwable aE) {
		if (Servlet != null) Servlet.log(aE);
		else Log.log(aE);
	}
}
