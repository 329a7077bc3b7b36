// Stand-in of the XMPP server's API (not its code).
package tigase.xmpp;

public class PacketErrorTypeException extends XMPPException {

	private static final long serialVersionUID = 1L;

	public PacketErrorTypeException(String message) {
		super(message);
	}
}
