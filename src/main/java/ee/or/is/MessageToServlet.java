package ee.or.is;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP client for other servers: GET sURL, or POST sPost to it when sPost is not null.
 */
public class MessageToServlet {

	private static InputStream open(String sURL, String sPost) throws Exception {
		HttpURLConnection aCon = (HttpURLConnection) new URL(sURL).openConnection();
		aCon.setConnectTimeout(10000);
		aCon.setReadTimeout(30000);
		if (sPost != null) {
			aCon.setDoOutput(true);
			OutputStream aOut = aCon.getOutputStream();
			aOut.write(sPost.getBytes("UTF-8"));
			aOut.close();
		}
		return aCon.getInputStream();
	}

	/** The answer as XML, null on failure. */
	public static DOMData getHttpRequestDOM(String sURL, String sPost) {
		try (InputStream aIn = open(sURL, sPost)) {
			return new DOMData(aIn);
		} catch (Exception aE) {
			Log.info("getHttpRequestDOM " + sURL + ": " + aE);
			return null;
		}
	}

	/** The answer as text, null on failure. */
	public static String getHttpRequest(String sURL, String sPost) {
		try (InputStream aIn = open(sURL, sPost)) {
			ByteArrayOutputStream aBuf = new ByteArrayOutputStream();
			byte[] aB = new byte[4096];
			for (int n; (n = aIn.read(aB)) > 0;)
				aBuf.write(aB, 0, n);
			return aBuf.toString("UTF-8");
		} catch (Exception aE) {
			Log.info("getHttpRequest " + sURL + ": " + aE);
			return null;
		}
	}
}
