// Stand-in of the XMPP server's API (not its code).
package tigase.xmpp;

public class NotAuthorizedException extends XMPPException {

	private static final long serialVersionUID = 1L;

	public NotAuthorizedException(String message) {
		super(message);
	}
}
