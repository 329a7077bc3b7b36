package belrilin.xmpp.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import tigase.db.NonAuthUserRepository;
import tigase.db.TigaseDBException;
import tigase.server.Command;
import tigase.server.Iq;
import tigase.server.Packet;
import tigase.xml.Element;
import tigase.xmpp.JID;
import tigase.xmpp.NotAuthorizedException;
import tigase.xmpp.StanzaType;
import tigase.xmpp.XMPPException;
import tigase.xmpp.XMPPPacketFilterIfc;
import tigase.xmpp.XMPPProcessor;
import tigase.xmpp.XMPPProcessorIfc;
import tigase.xmpp.XMPPResourceConnection;
import tigase.xmpp.impl.Presence;

public class PresenceBelriLin extends XMPPProcessor implements Presence.ExtendedPresenceProcessorIfc, XMPPProcessorIfc, XMPPPacketFilterIfc {

	private static final String ID = "pep-belrilin-adhoc";
	private static final Logger log = Logger.getLogger( PresenceBelriLin.class.getName() );

	protected static final String[] INTERNAL_ELEMENT = { "iq", "command", "x", "field" };
	protected static final String[] GEOLOC_ELEMENT = { "iq", "command", "x", "field", "value", "item", "geoloc" };

	protected static final String[][] ELEMENTS = { GEOLOC_ELEMENT };

	protected static final String[] XMLNSS = { "http://jabber.org/protocol/geoloc" };

	private static final String idPrefix = "belrilin-cmd-";
	private static final AtomicLong cnt = new AtomicLong();
	final String pepinternal = "pep-internal";

	/**
	 * Returns an identifier for this module
	 * @return Processor id
	 */
	@Override
	public String id() {
		
		return ID;
	}

	/**
	 * Returns an array of XML elements (can use wildcard) for which this
	 * module should be called.
	 * @return supported element names
	 */
	@Override
	public String[][] supElementNamePaths() {
		
		return ELEMENTS;
	}

	/**
	 * Returns an array of namespaces to which this module should be called.
	 * @return supported XML namespaces
	 */
	@Override
	public String[] supNamespaces() {
		
		return XMLNSS;
	}

	/**
	 * Stores the geolocation carried by an ad-hoc command addressed to this
	 * session's resource and rebroadcasts the user's presence.
	 *
	 * @param packet
	 * @param session
	 * @param repo
	 * @param results
	 * @param settings
	 *
	 * @throws XMPPException
	 */
	@Override
	public void process(Packet packet, XMPPResourceConnection session, NonAuthUserRepository repo,
											Queue<Packet> results, Map<String, Object> settings)
			throws XMPPException {
		if (session != null) {
			String resource = (packet.getStanzaTo() != null) ? packet.getStanzaTo().getResource() : null;

			JID from = packet.getStanzaFrom();
			// Only a command from the user or the user's PEP service, addressed to this session's own
			// resource, updates its geolocation.
			if ( (packet.getStanzaTo() != null) && (resource != null) && session.getResource().equals(resource) && (from != null)
					&& (session.isUserId(from.getBareJID()) || from.toString().equals("pubsub." + session.getJID().getDomain()))) {
				Element geolocEl = packet.getElement().findChild(GEOLOC_ELEMENT);

				if (geolocEl != null) {
					// Replaces any earlier value, and extend() returns it from then on.
					session.putSessionData("user-geolocation", geolocEl);
					try {
						Presence.rebroadcastPresence(session, results);
					} catch (NotAuthorizedException | TigaseDBException ex) {
						// A failed rebroadcast only logs at FINEST; the stored geolocation is
						// kept.
						if (log.isLoggable(Level.FINEST)) {
							log.log(Level.FINEST, "Error rebroadcasting presence after ad-hoc", ex);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes non-set results that carry geolocation or that belong to the
	 * internal PEP geolocation retrieval.
	 * @param packet
	 * @param session
	 * @param repo
	 * @param results
	 */
	@Override
	public void filter(Packet packet, XMPPResourceConnection session, NonAuthUserRepository repo,
										 Queue<Packet> results) {

		if (session != null) {
			Iterator<Packet> it = results.iterator();

			while (it.hasNext()) {
				Packet res = it.next();

				// Only results with a destination and a type other than set are filtered, so
				// outgoing set commands pass untouched.
				if ( (res.getStanzaTo() != null) && (res.getType() != null) && !res.getType().equals(
						StanzaType.set)) {
					Element geolocEl = res.getElement().findChild(GEOLOC_ELEMENT);

					if (geolocEl != null) {
						it.remove();
						continue;
					}
					// A reply echoing the internal marker field is dropped as well, so it never
					// reaches the client.
					Element pubsubInternal = res.getElement().findChild(INTERNAL_ELEMENT);
							//if exist.. check if it is really internal
							if(pubsubInternal!=null && "tigase-pubsub#internal".equals(pubsubInternal.getAttributeStaticStr("var")) && pubsubInternal.getChild("value")!=null && pepinternal.equals(pubsubInternal.getChild("value").getCData())) {
								it.remove();
								continue;
							}

					List<Element> fields = res.getElement().getChildren(new String[]{"iq","command","x"});
					// Error replies are checked field by field, because the marker may sit on any
					// child of the x element.
					if(fields!=null && !fields.isEmpty() && res.getType().equals(StanzaType.error)) {
						for (Element field : fields) {
							if (field.getAttributeStaticStr("var")!=null && (field.getAttributeStaticStr("var").equals("tigase-pubsub#internal")) &&
									field.getChild("value")!=null && field.getChild("value").getCData()!=null && field.getChild("value").getCData().equals(pepinternal)) {
								it.remove();
								break;
							}
						}
					}

				}
			}
		}
	}

	@Override
	public Element extend(XMPPResourceConnection session, Queue<Packet> results) {
		Element element = (Element) session.getSessionData("user-geolocation");
		if (element != null)
			return element;
		if (session.getSessionData("user-geolocation-loaded") == null) {
			// request the stored geolocation item from the user's PEP service
			try {
				JID jid = session.getJID();
				JID pubsub = JID.jidInstanceNS("pubsub." + jid.getDomain());

				// Ids come from the shared counter, so the first request gives "belrilin-cmd-1".
				Element createIqCommand = Command.createIqCommand(jid, pubsub, StanzaType.set, idPrefix + cnt.incrementAndGet(), "retrieve-items", Command.DataType.submit);
				Packet result = Iq.packetInstance(createIqCommand, jid, pubsub);
				Command.addFieldValue(result, "tigase-pubsub#service-name", jid.getBareJID().toString());
				Command.addFieldValue(result, "tigase-pubsub#node-name", "http://jabber.org/protocol/geoloc");
				// The item id is the resource, so each resource of the user has its own stored
				// geolocation item.
				Command.addFieldValue(result, "tigase-pubsub#item-id", jid.getResource());
				// This marker is what filter() matches to drop the replies to this internal
				// request.
				Command.addFieldValue(result, "tigase-pubsub#internal", pepinternal);
				result.setPacketFrom( jid );
				result.setPacketTo( pubsub );
				results.offer( result );
			} catch (NotAuthorizedException ex) {
				if (log.isLoggable(Level.FINEST)) {
					log.log(Level.FINEST, "User not authenticated", ex);
				}
			}
			// Set even when the request could not be built, so each session sends at most one
			// retrieval and never retries.
			session.putSessionData("user-geolocation-loaded", "user-geolocation-loaded");
		}
		// Null adds nothing to this presence; the geolocation only appears once it is cached in
		// the session.
		return null;
	}
}
