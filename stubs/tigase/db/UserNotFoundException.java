// Stand-in of the XMPP server's API (not its code).
package tigase.db;

public class UserNotFoundException extends TigaseDBException {

	private static final long serialVersionUID = 1L;

	public UserNotFoundException(String message) {
		super(message);
	}

	public UserNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
