// Stand-in of the XMPP server's API (not its code). A user's address without resource: local@domain.
package tigase.xmpp;

public class BareJID {

	private final String localpart;
	private final String domain;

	BareJID(String localpart, String domain) {
		this.localpart = localpart;
		this.domain = domain;
	}

	public static BareJID bareJIDInstanceNS(String jid) {
		int at = jid.indexOf('@');
		// A resource after '/' stays in the domain in this stub, unlike Tigase, which drops it.
		return new BareJID(at < 0 ? null : jid.substring(0, at), jid.substring(at + 1));
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BareJID && toString().equals(other.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return localpart == null ? domain : localpart + "@" + domain;
	}
}
