// Stand-in of the XMPP server's API (not its code). A stanza with its stanza addresses (the from and to
// attributes) and its routing addresses inside the server.
package tigase.server;

import tigase.xml.Element;
import tigase.xmpp.JID;
import tigase.xmpp.StanzaType;

public class Packet {

	private final Element elem;
	private final JID stanzaFrom;
	private final JID stanzaTo;
	private JID packetFrom;
	private JID packetTo;

	/** Null addresses are read from the element, given ones are written to it. */
	public Packet(Element elem, JID stanzaFrom, JID stanzaTo) {
		this.elem = elem;
		this.stanzaFrom = address(elem, "from", stanzaFrom);
		this.stanzaTo = address(elem, "to", stanzaTo);
	}

	private static JID address(Element elem, String attName, JID jid) {
		if (jid != null)
			elem.setAttribute(attName, jid.toString());
		String value = elem.getAttributeStaticStr(attName);
		return value == null ? null : JID.jidInstanceNS(value);
	}

	public Element getElement() {
		return elem;
	}

	public String getElemName() {
		return elem.getName();
	}

	public StanzaType getType() {
		String type = elem.getAttributeStaticStr("type");
		return type == null ? null : StanzaType.valueOf(type);
	}

	public JID getStanzaFrom() {
		return stanzaFrom;
	}

	public JID getStanzaTo() {
		return stanzaTo;
	}

	public JID getPacketFrom() {
		return packetFrom;
	}

	public void setPacketFrom(JID packetFrom) {
		this.packetFrom = packetFrom;
	}

	public JID getPacketTo() {
		return packetTo;
	}

	public void setPacketTo(JID packetTo) {
		this.packetTo = packetTo;
	}

	public String getAttributeStaticStr(String attName) {
		return elem.getAttributeStaticStr(attName);
	}

	public String getAttributeStaticStr(String[] path, String attName) {
		Element child = elem.findChild(path);
		return child == null ? null : child.getAttributeStaticStr(attName);
	}

	public String getElemCDataStaticStr(String[] path) {
		return elem.getChildCDataStaticStr(path);
	}

	public boolean isXMLNSStaticStr(String[] path, String xmlns) {
		Element child = elem.findChild(path);
		return child != null && child.getXMLNS() == xmlns;
	}

	/**
	 * The result reply, addresses swapped, holding the first originalXML levels of this stanza's
	 * first children and includeXML inside the deepest of them.
	 */
	public Packet okResult(Element includeXML, int originalXML) {
		Element reply = new Element(elem.getName(), new String[] { "type", "id" }, new String[] { "result", getAttributeStaticStr("id") });
		Element parent = reply, original = elem;
		for (int i = 0; i < originalXML && !original.getChildren().isEmpty(); i++) {
			original = original.getChildren().get(0);
			Element copy = new Element(original.getName(), new String[] { "xmlns" }, new String[] { original.getXMLNS() });
			parent.addChild(copy);
			parent = copy;
		}
		if (includeXML != null)
			parent.addChild(includeXML);
		Packet result = new Packet(reply, stanzaTo, stanzaFrom);
		result.setPacketTo(packetFrom);
		return result;
	}

	@Override
	public String toString() {
		return elem.toString();
	}
}
