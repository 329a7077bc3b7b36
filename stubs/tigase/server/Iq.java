// Stand-in of the XMPP server's API (not its code).
package tigase.server;

import tigase.xml.Element;
import tigase.xmpp.JID;

public class Iq extends Packet {

	public Iq(Element elem, JID stanzaFrom, JID stanzaTo) {
		super(elem, stanzaFrom, stanzaTo);
	}

	public static Packet packetInstance(Element elem, JID stanzaFrom, JID stanzaTo) {
		return "iq" == elem.getName() ? new Iq(elem, stanzaFrom, stanzaTo) : new Packet(elem, stanzaFrom, stanzaTo);
	}
}
