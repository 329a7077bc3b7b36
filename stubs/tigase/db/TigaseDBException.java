// Stand-in of the XMPP server's API (not its code).
package tigase.db;

public class TigaseDBException extends Exception {

	private static final long serialVersionUID = 1L;

	public TigaseDBException(String message) {
		super(message);
	}

	public TigaseDBException(String message, Throwable cause) {
		super(message, cause);
	}
}
