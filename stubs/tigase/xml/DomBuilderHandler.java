// Stand-in of the XMPP server's API (not its code): builds Elements from the JDK parser's events.
package tigase.xml;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Queue;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DomBuilderHandler extends DefaultHandler {

	private final Queue<Element> parsed = new ArrayDeque<>();
	private final Deque<Element> open = new ArrayDeque<>();
	private final Deque<StringBuilder> texts = new ArrayDeque<>();

	public Queue<Element> getParsedElements() {
		return parsed;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		Element elem = new Element(qName);
		for (int i = 0; i < atts.getLength(); i++)
			elem.setAttribute(atts.getQName(i), atts.getValue(i));
		open.push(elem);
		texts.push(new StringBuilder());
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		texts.peek().append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		Element elem = open.pop();
		String text = texts.pop().toString();
		if (!text.isBlank())
			elem.setCData(text);
		// the wrapper that SimpleParser puts around the input is the outermost element
		if (open.size() == 1)
			parsed.offer(elem);
		else if (!open.isEmpty())
			open.peek().addChild(elem);
	}
}
