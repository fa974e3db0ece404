package ee.or.db;

/**
 * Connection settings of one database, as read from a config file's Database element.
 */
public class DbDescr {

	private String sUrl;
	private String sUser;
	private String sPassword;

	public DbDescr(String sUrl, String sUser, String sPassword) {
		this.sUrl = sUrl;
		this.sUser = sUser;
		this.sPassword = sPassword;
	}

	public String getUrl() { return sUrl; }
	public String getUser() { return sUser; }
	public String getPassword() { return sPassword; }

	/**
	 * Host part of the JDBC url: "jdbc:postgresql://127.0.0.1:5432/cars" gives "127.0.0.1". Null
	 * when the url names no host.
	 */
	public String getDbhost() {
		if (sUrl == null) return null;
		int i = sUrl.indexOf("//");
		if (i < 0) return null;
		String sHost = sUrl.substring(i + 2);
		for (i = 0; i < sHost.length(); i++)
			if (":/?".indexOf(sHost.charAt(i)) >= 0) break;
		return sHost.substring(0, i);
	}
}
