package ee.or.selnevio;

import ee.or.is.Config;
import ee.or.is.ExceptionIS;
import ee.or.is.ISServlet;
import ee.or.is.MException;

import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Servlet that forwards GetMap requests to the URL given in the query
 */
public class ProxyServlet extends ISServlet {
	private static final long serialVersionUID = 1L;

	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#HttpServlet()
	 */
	public ProxyServlet() {
		super();
	}   	
	
	@Override
	public void init(ServletConfig servconf) throws ServletException {
		super.init(servconf);
	}

	/**
	 * Create Application configuration 
	 */
	@Override
	public void createConfig(ServletConfig servconf) throws ExceptionIS {

		setDefaultLogFileName("ProxyServlet");						// Logfailinime nimi katalogis logs
		appconfig = new Config(this, servconf);
		appconfig.setMinRead();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	@Override
	public void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) {
		String sReq = null;
		try {
			sReq = getRequest(aRequest);
			String sURL = aRequest.getRequestURL().toString();
			String sQuery = aRequest.getQueryString();
			log(98, "URL: "+sURL+(sQuery!=null ? "?"+sQuery : ""));

			String sUserAgent = aRequest.getHeader("User-Agent");
			log(98, "Brauser "+sUserAgent+" encoding="+aRequest.getCharacterEncoding());
			
			if(sReq!=null && sReq.equalsIgnoreCase("GetMap")) {
				int i  = sQuery.indexOf("URL=");
				int j = sQuery.indexOf('&', i);
				if(j < 0) j = sQuery.length();
				// only the hosts named in the config's Hosts (host:port, separated by spaces) are fetched
				String sHost = sQuery.substring(i+4, j).split("/")[0];
				if(!Arrays.asList(String.valueOf(appconfig.getElemAttr((Element)appconfig.getRootNode(), "Hosts")).split("\\s+")).contains(sHost))
					throw new ExceptionIS("Proxy host not allowed: "+sHost);
				StringBuffer aURL = new StringBuffer("http://");
				aURL.append(sQuery.substring(i+4, j));
				aURL.append('?');
				aURL.append(j < sQuery.length() ? sQuery.substring(j+1) : "");
				sURL = aURL.toString();
				log(98, "Proxy URL: "+sURL);
				// TODO tshekkida, mis fomaadis querit saabub. Ehk tuleks \ teha ri alguses pooleliolevasse
				getProxy(sURL, aResponse.getWriter());
			}
		} 
		catch (Throwable aE) {
			ExceptionIS aE1 = aE instanceof ExceptionIS ? (ExceptionIS)aE : new ExceptionIS(aE);
			final_log(aE1);
		}
	}

	/**
	 * Copies the response of the given URL to the writer
	 * @param sCallURL
	 * @param File
	 * @throws MException 
	 */
	public void getProxy(String sCallURL, Writer File) throws MException {
		log(98, "Full Proxy URL : "+sCallURL);
		try
		{
			URL conURL = new URL(sCallURL.replaceAll(" ", "%20"));
			HttpURLConnection urlConn = (HttpURLConnection)conURL.openConnection(); 
			urlConn.setRequestMethod("GET");
			urlConn.connect(); 
			InputStream in = urlConn.getInputStream();
			try {
				int x = 0;
				while ((x = in.read()) != -1)
				{
					File.write(x);
				}
				File.flush();
				File.close();
			} finally {
				in.close();
				urlConn.disconnect();
			}
		} 
		catch (Exception E)
		{
			throw new MException("getProxy",E);
		}   
	}
}
