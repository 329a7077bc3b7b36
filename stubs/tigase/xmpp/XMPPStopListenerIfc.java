// Stand-in of the XMPP server's API (not its code). A plug-in told when a user's session ends.
package tigase.xmpp;

import java.util.Map;
import java.util.Queue;

import tigase.server.Packet;

public interface XMPPStopListenerIfc {

	void stopped(XMPPResourceConnection session, Queue<Packet> results, Map<String, Object> settings);
}
