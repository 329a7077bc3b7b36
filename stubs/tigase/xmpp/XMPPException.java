// Stand-in of the XMPP server's API (not its code).
package tigase.xmpp;

public class XMPPException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMPPException(String message) {
		super(message);
	}
}
