// Stand-in of the XMPP server's API (not its code). A plug-in that processes the packets matching its element paths and namespaces.
package tigase.xmpp;

import java.util.Map;
import java.util.Queue;

import tigase.db.NonAuthUserRepository;
import tigase.server.Packet;

public interface XMPPProcessorIfc {

	void process(Packet packet, XMPPResourceConnection session, NonAuthUserRepository repo, Queue<Packet> results,
			Map<String, Object> settings) throws XMPPException;
}
