/*
 * Extends the base configuration with WMS settings read from the config XML: WMSServer elements
 * become WMSClient objects, WMSClient elements become WMSServer objects (an SVG variant when a Doc
 * attribute is present) and WMSLayer elements give layer titles. setWMSServerObjects later points
 * every server at one URL and the first client, and lookups return servers by index or name. close
 * shuts the servers down before the base configuration.
 */
package ee.or.selnevio;

import ee.or.is.Config;
import ee.or.is.ExceptionIS;
import ee.or.is.ISServlet;
import ee.or.is.MException;
import ee.or.is.Sight;

import javax.servlet.ServletConfig;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GISConfig extends Config {

	private WMSClient[] WMS;
	private WMSServer[] WMSServer;
	private WMSLayer[] WMSLayers;

	/**
	 * No bounds or null check, unlike getWMSClient; a bad index or absent servers throw.
	 */
	public WMSServer getWMSServer(int iWMSServer) { return WMSServer[iWMSServer]; }

	public void close()
	{
		if (WMSServer != null)
		{
			int i = WMSServer.length;
			while (--i >= 0)
				WMSServer[i].close();
		}
		super.close();
	}

	public GISConfig(ISServlet Servlet, ServletConfig servconf) throws ExceptionIS {
		super(Servlet, servconf);
	}

	public GISConfig(Config aOldConfig) throws ExceptionIS {
		super(aOldConfig);
	}

	/**
	 * WMSServer is reset to null first, but WMS and WMSLayers are only replaced when matching
	 * elements exist, so an earlier array stays when the new file has none. Each client is given
	 * its position in the list through setValue.
	 */
	public void CallAddedConfig(Element configroot, String filename) throws MException 
	{ 
		NodeList list = configroot.getElementsByTagName("WMSServer");
	    int n = 0;
		if (list != null && (n = list.getLength()) > 0)
			WMS = new WMSClient[n];

		for (int i = 0; i < n; i++)
		{
			WMS[i] = new WMSClient();
			WMS[i].loadFromConfig(this, (Element)list.item(i), filename);
			WMS[i].setValue(i);
		}

		WMSServer = null;
		list = configroot.getElementsByTagName("WMSClient");
		if (list != null && (n = list.getLength()) > 0)
		{
			WMSServer = new WMSServer[n];
			for (int i = n; --i >= 0;)
			{
				if (getElemAttr((Element)list.item(i), "Doc") != null)
					WMSServer[i] = new WMSServerSVG((GISServlet)getServlet());
				else
					WMSServer[i] = new WMSServer((GISServlet)getServlet());
				WMSServer[i].loadFromConfig(this, (Element)list.item(i), filename);
			}
		}

		list = configroot.getElementsByTagName("WMSLayer");
		if (list != null && (n = list.getLength()) > 0)
		{
			WMSLayers = new WMSLayer[n];
			for (int i = n; --i >= 0;)
			{
				WMSLayers[i] = new WMSLayer();
				WMSLayers[i].loadFromConfig(this, (Element)list.item(i), filename, true);
			}
		}
	}

	/**
	 * Matching is exact and case-sensitive; with no layers or no match the result is an empty
	 * string.
	 */
	public String getLayerTitle(String sName)
	{
		if (WMSLayers != null)
			for (int i = WMSLayers.length; --i >= 0;)
			{
				if (WMSLayers[i].getName().compareTo(sName) == 0)
					return WMSLayers[i].getTitle();
			}
		return "";
	}

	public WMSClient[] getWMSClients() { return WMS; }
	public WMSServer[] getWMSServers() { return WMSServer; }
	public WMSClient getWMSClient(int i) { return (WMS != null && i >= 0 && i < WMS.length) ? WMS[i] : null; }

	/**
	 * Every server gets the same URL and the first client, so WMS must hold at least one client
	 * whenever servers exist, or WMS[0] throws.
	 */
	public void setWMSServerObjects(Sight Sight, String sURL) throws MException
	{
		if (WMSServer == null) return;

		for(int i = WMSServer.length; --i >= 0;)
		{
			WMSServer[i].setURL(this, sURL);
			WMSServer[i].setWMSClient(WMS[0]);
		}
	}

	/**
	 * Matching ignores case; an unknown name returns the first server, while a null name or no
	 * servers returns null.
	 */
	public WMSServer getWMSServer(String sName)
	{
		if (WMSServer != null && sName != null)
		{
			for(int i = WMSServer.length; --i >= 0;)
				if (sName.equalsIgnoreCase(WMSServer[i].getName()))
					return WMSServer[i];
			return WMSServer[0];
		}
		return null;
	}

}
