// Stand-in of the XMPP server's API (not its code). The base of the session manager's plug-ins.
package tigase.xmpp;

import java.util.Map;

import tigase.db.TigaseDBException;

public abstract class XMPPProcessor {

	public abstract String id();

	public void init(Map<String, Object> settings) throws TigaseDBException {
	}

	/** Element paths of the packets handed to process; null for none. */
	public String[][] supElementNamePaths() {
		return null;
	}

	public String[] supNamespaces() {
		return null;
	}
}
