// Stand-in of the XMPP server's API (not its code): parses one or more root elements with the
// JDK's XML parser.
package tigase.xml;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class SimpleParser {

	private static final Logger log = Logger.getLogger(SimpleParser.class.getName());

	public void parse(DomBuilderHandler handler, char[] data, int off, int len) {
		String xml = "<stream>" + new String(data, off, len) + "</stream>";
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		} catch (Exception ex) {
			log.log(Level.WARNING, "could not parse: " + xml, ex);
		}
	}
}
