// Stand-in of the XMPP server's API (not its code). A plug-in that sees, and may change, the results of every packet processed for a session.
package tigase.xmpp;

import java.util.Queue;

import tigase.db.NonAuthUserRepository;
import tigase.server.Packet;

public interface XMPPPacketFilterIfc {

	void filter(Packet packet, XMPPResourceConnection session, NonAuthUserRepository repo, Queue<Packet> results);
}
