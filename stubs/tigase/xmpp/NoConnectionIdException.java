// Stand-in of the XMPP server's API (not its code).
package tigase.xmpp;

public class NoConnectionIdException extends XMPPException {

	private static final long serialVersionUID = 1L;

	public NoConnectionIdException(String message) {
		super(message);
	}
}
