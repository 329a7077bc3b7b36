package belrilin;

import tigase.server.Iq;
import tigase.server.Packet;
import tigase.xml.DomBuilderHandler;
import tigase.xml.Element;
import tigase.xml.SingletonFactory;

/** Stanzas from XML text, as the server reads them from a connection. */
public class Xml {

	public static Element element(String xml) {
		DomBuilderHandler handler = new DomBuilderHandler();
		char[] data = xml.toCharArray();
		SingletonFactory.getParserInstance().parse(handler, data, 0, data.length);
		return handler.getParsedElements().poll();
	}

	public static Packet packet(String xml) {
		return Iq.packetInstance(element(xml), null, null);
	}
}
