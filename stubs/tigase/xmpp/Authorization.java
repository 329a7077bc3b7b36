// Stand-in of the XMPP server's API (not its code). Stanza error conditions (RFC 6120) and the error reply.
package tigase.xmpp;

import tigase.server.Packet;
import tigase.xml.Element;

/**
 * This stub defines only ten conditions, whereas Tigase's enum also has the other RFC 6120 stanza
 * errors, such as BAD_REQUEST and CONFLICT.
 */
public enum Authorization {
	FEATURE_NOT_IMPLEMENTED("feature-not-implemented", "cancel", "501"),
	FORBIDDEN("forbidden", "auth", "403"),
	INTERNAL_SERVER_ERROR("internal-server-error", "wait", "500"),
	ITEM_NOT_FOUND("item-not-found", "cancel", "404"),
	NOT_ALLOWED("not-allowed", "cancel", "405"),
	NOT_AUTHORIZED("not-authorized", "auth", "401"),
	PAYMENT_REQUIRED("payment-required", "auth", "402"),
	POLICY_VIOLATION("policy-violation", "modify", null),
	RESOURCE_CONSTRAINT("resource-constraint", "wait", "500"),
	SUBSCRIPTION_REQUIRED("subscription-required", "auth", "407");

	private static final String STANZAS_XMLNS = "urn:ietf:params:xml:ns:xmpp-stanzas";

	private final String condition;
	private final String errorType;
	private final String code;

	Authorization(String condition, String errorType, String code) {
		this.condition = condition;
		this.errorType = errorType;
		this.code = code;
	}

	public String getCondition() {
		return condition;
	}

	/** The error reply to packet: addresses swapped, type error, and the condition with text. */
	public Packet getResponseMessage(Packet packet, String text, boolean includeOriginal) throws PacketErrorTypeException {
		if (packet.getType() == StanzaType.error)
			throw new PacketErrorTypeException("the packet is an error already: " + packet);
		Element reply = new Element(packet.getElemName(), new String[] { "type", "id" },
				new String[] { "error", packet.getAttributeStaticStr("id") });
		if (includeOriginal)
			reply.getChildren().addAll(packet.getElement().getChildren());
		Element error = new Element("error", new String[] { "type", "code" }, new String[] { errorType, code });
		error.addChild(new Element(condition, new String[] { "xmlns" }, new String[] { STANZAS_XMLNS }));
		if (text != null) {
			Element textEl = new Element("text", text);
			textEl.setAttribute("xmlns", STANZAS_XMLNS);
			error.addChild(textEl);
		}
		reply.addChild(error);
		Packet result = new Packet(reply, packet.getStanzaTo(), packet.getStanzaFrom());
		result.setPacketTo(packet.getPacketFrom());
		return result;
	}
}
