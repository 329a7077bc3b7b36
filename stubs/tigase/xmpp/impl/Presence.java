// Stand-in of the XMPP server's API (not its code). The user's presence, rebroadcast with what each
// registered extended-presence processor adds.
package tigase.xmpp.impl;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import tigase.db.TigaseDBException;
import tigase.server.Packet;
import tigase.xml.Element;
import tigase.xmpp.JID;
import tigase.xmpp.NotAuthorizedException;
import tigase.xmpp.XMPPResourceConnection;

public class Presence {

	public interface ExtendedPresenceProcessorIfc {

		Element extend(XMPPResourceConnection session, Queue<Packet> results);
	}

	private static final List<ExtendedPresenceProcessorIfc> extenders = new CopyOnWriteArrayList<>();

	/** The server's part: called for each loaded plug-in that extends presence. */
	public static void registerExtendedPresenceProcessor(ExtendedPresenceProcessorIfc processor) {
		extenders.add(processor);
	}

	public static void rebroadcastPresence(XMPPResourceConnection session, Queue<Packet> results)
			throws NotAuthorizedException, TigaseDBException {
		JID jid = session.getJID();
		Element presence = new Element("presence");
		for (ExtendedPresenceProcessorIfc extender : extenders) {
			Element extension = extender.extend(session, results);
			if (extension != null)
				presence.addChild(extension);
		}
		results.offer(new Packet(presence, jid, JID.jidInstanceNS(jid.getBareJID().toString())));
	}
}
