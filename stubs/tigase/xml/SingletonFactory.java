// Stand-in of the XMPP server's API (not its code).
package tigase.xml;

public class SingletonFactory {

	private static final SimpleParser parser = new SimpleParser();

	public static SimpleParser getParserInstance() {
		return parser;
	}
}
