/*
 * Checked exception with a message, an optional cause and an error code that only the (code,
 * message) constructor sets; otherwise the code stays 0.
 */
package ee.or.is;

/**
 * The application's checked exception; the error code is 0 unless given.
 */
public class ExceptionIS extends Exception {

	private static final long serialVersionUID = 1L;

	private int iErrorCode = 0;

	public ExceptionIS(String sMsg) {
		super(sMsg);
	}

	public ExceptionIS(String sMsg, Throwable aCause) {
		super(sMsg, aCause);
	}

	public ExceptionIS(Throwable aCause) {
		super(aCause);
	}

	public ExceptionIS(Throwable aCause, String sContext) {
		// The message is the context, a colon and the cause's toString, so the cause shows in
		// getMessage.
		super(sContext + ": " + aCause, aCause);
	}

	public ExceptionIS(int iErrorCode, String sMsg) {
		super(sMsg);
		this.iErrorCode = iErrorCode;
	}

	public int getErrorCode() {
		return iErrorCode;
	}
}
