// Stand-in of the XMPP server's API (not its code). Ad-hoc commands (XEP-0050) with a data form (XEP-0004).
package tigase.server;

import tigase.xml.Element;
import tigase.xmpp.JID;
import tigase.xmpp.StanzaType;

public class Command {

	public enum DataType {
		form, submit, result, cancel
	}

	private static final String[] FORM_PATH = { "iq", "command", "x" };

	public static Element createIqCommand(JID from, JID to, StanzaType type, String id, String node, DataType dataType) {
		Element iq = new Element("iq", new String[] { "from", "to", "type", "id" },
				new String[] { from.toString(), to.toString(), type.name(), id });
		Element command = new Element("command", new String[] { "xmlns", "node" },
				new String[] { "http://jabber.org/protocol/commands", node });
		command.addChild(new Element("x", new String[] { "xmlns", "type" }, new String[] { "jabber:x:data", dataType.name() }));
		iq.addChild(command);
		return iq;
	}

	public static void addFieldValue(Packet packet, String name, String value) {
		Element field = new Element("field", new String[] { "var" }, new String[] { name });
		field.addChild(new Element("value", value));
		packet.getElement().findChild(FORM_PATH).addChild(field);
	}
}
