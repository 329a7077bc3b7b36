// Stand-in of the XMPP server's API (not its code). A full address: local@domain/resource.
package tigase.xmpp;

public class JID {

	private final BareJID bareJid;
	private final String resource;

	private JID(BareJID bareJid, String resource) {
		this.bareJid = bareJid;
		this.resource = resource;
	}

	public static JID jidInstanceNS(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? new JID(BareJID.bareJIDInstanceNS(jid), null)
				: new JID(BareJID.bareJIDInstanceNS(jid.substring(0, slash)), jid.substring(slash + 1));
	}

	public static JID jidInstanceNS(String localpart, String domain, String resource) {
		return new JID(new BareJID(localpart, domain), resource);
	}

	public BareJID getBareJID() {
		return bareJid;
	}

	public String getDomain() {
		return bareJid.getDomain();
	}

	public String getResource() {
		return resource;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof JID && toString().equals(other.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return resource == null ? bareJid.toString() : bareJid + "/" + resource;
	}
}
