// Stand-in of the XMPP server's API (not its code).
package tigase.db;

public class DBInitException extends TigaseDBException {

	private static final long serialVersionUID = 1L;

	public DBInitException(String message) {
		super(message);
	}

	public DBInitException(String message, Throwable cause) {
		super(message, cause);
	}
}
