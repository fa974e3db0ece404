package ee.or.is;

import java.util.Locale;

/**
 * Number texts and byte dumps.
 */
public class GlobalData {

	/**
	 * Fixed number of decimals with a '.' point, e.g. (5.0,1) gives "5.0".
	 */
	public static String DoubleToString(double dValue, int iDecimals) {
		return String.format(Locale.US, "%." + Math.max(iDecimals, 0) + "f", dValue);
	}

	public static String ByteToHex(int iByte) {
		return String.format("%02X", iByte & 0xFF);
	}

	public static String Int2ToHex(int iValue) {
		return String.format("%04X", iValue & 0xFFFF);
	}

	public static String Int4ToHex(int iValue) {
		return String.format("%08X", iValue);
	}

	public static String Int8ToHex(long lValue) {
		return String.format("%016X", lValue);
	}

	/**
	 * Hex dump of the first iLength bytes, 16 a line, to aOut or, when it is null, to the Log.
	 */
	public static void MemoryDump(StringBuffer aOut, byte[] aData, int iLength) {
		StringBuffer aDump = aOut != null ? aOut : new StringBuffer();
		for (int i = 0; i < iLength && i < aData.length; i++) {
			if (i % 16 == 0) aDump.append(i > 0 ? "\n" : "").append(Int2ToHex(i)).append(':');
			aDump.append(' ').append(ByteToHex(aData[i]));
		}
		if (aOut == null) Log.info(aDump.toString());
	}

	/**
	 * The first run of digits in the text, 0 if there is none (or it is too long for an int).
	 */
	public static int getFirstIntFromString(String sText) {
		int i = 0, n = sText != null ? sText.length() : 0;
		while (i < n && !Character.isDigit(sText.charAt(i))) i++;
		int j = i;
		while (j < n && Character.isDigit(sText.charAt(j))) j++;
		return getInt(sText == null ? null : sText.substring(i, j));
	}

	/**
	 * 0 for null or non-numeric text.
	 */
	public static int getInt(String sValue) {
		try {
			return Integer.parseInt(sValue.trim());
		} catch (Exception aE) {
			return 0;
		}
	}
}
