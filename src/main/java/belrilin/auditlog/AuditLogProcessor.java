/*
 * Watches packets passing through a session and adds to the outgoing results an iq of type set
 * that carries an audit-log append entry addressed to the audit-log component JID. filter decides
 * whether a packet is in scope, then routes SASL auth and response elements to logAuth and
 * everything else to logPacket; stopped adds a disconnect entry. The SASL mechanism is carried
 * between calls in session data: auth reads it from the stanza, a challenge stores it, and a later
 * response reads it back. init must run first, because it sets the component JID that every entry
 * uses for its address and server name and the UTC zone of the shared, synchronized timestamp
 * formatter.
 */
package belrilin.auditlog;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import tigase.db.NonAuthUserRepository;
import tigase.db.TigaseDBException;
import tigase.server.Iq;
import tigase.server.Packet;
import tigase.util.DNSResolver;
import tigase.xml.Element;
import tigase.xmpp.Authorization;
import tigase.xmpp.JID;
import tigase.xmpp.NoConnectionIdException;
import tigase.xmpp.NotAuthorizedException;
import tigase.xmpp.StanzaType;
import tigase.xmpp.XMPPPacketFilterIfc;
import tigase.xmpp.XMPPProcessor;
import tigase.xmpp.XMPPResourceConnection;
import tigase.xmpp.XMPPStopListenerIfc;

/**
 * Processor which may be used in message router or sess-man to log all packets to audit log
 *
 */
public class AuditLogProcessor extends XMPPProcessor implements XMPPPacketFilterIfc, XMPPStopListenerIfc {

	private static final Logger log = Logger.getLogger(AuditLogProcessor.class.getCanonicalName());
	
	private static final String ID = "audit-log";
	private static final String XMLNS = "http://tigase.org/protocol/auditlog";
	
	private static final String ONLY_USER_PACKETS_KEY = "only-user-packets";
	private static final String ONLY_FROM_USER_CONNECTION_KEY = "only-from-user-connection";
	
	private static final String AUTH_EL_NAME = "auth";
	private static final String CHALLENGE_EL_NAME = "challenge";
	private static final String RESPONSE_EL_NAME = "response";
	private static final String SUCCESS_EL_NAME = "success";
	private static final String FAILURE_EL_NAME = "failure";
	
	private static final String USER = "user";
	private static final String TYPE = "type";
	private static final String FROM = "from";
	private static final String TO = "to";
	
	private static final String[] JINGLE_PATH = { "iq", "jingle" };
	private static final String JINGLE_XMLNS = "urn:xmpp:jingle:1";

	private static final String[] MESSAGE_THREAD_PATH = { "message", "thread" };

	private static final String[] VCARD_PATH1 = { "iq", "vCard" };
	private static final String[] VCARD_PATH2 = { "iq", "VCARD" };
	private static final String VCARD_XMLNS = "vcard-temp";
	private static final String[] VCARD4_PATH = { "iq", "vcard" };
	private static final String VCARD4_XMLNS = "urn:ietf:params:xml:ns:vcard-4.0";
	
	/**
	 * Error conditions that make logErrorInfo set the entry's "allowed" field to "false"; the set
	 * holds these seven conditions and cannot be changed.
	 */
	private static final Set<String> ALLOW_ERRORS;
	static {
		Set<String> tmp = new CopyOnWriteArraySet<>();
		tmp.add(Authorization.NOT_AUTHORIZED.getCondition());
		tmp.add(Authorization.FORBIDDEN.getCondition());
		tmp.add(Authorization.NOT_ALLOWED.getCondition());
		tmp.add(Authorization.PAYMENT_REQUIRED.getCondition());
		tmp.add(Authorization.POLICY_VIOLATION.getCondition());
		tmp.add(Authorization.RESOURCE_CONSTRAINT.getCondition());
		tmp.add(Authorization.SUBSCRIPTION_REQUIRED.getCondition());
		ALLOW_ERRORS = Collections.unmodifiableSet(tmp);
	}
	
	// SimpleDateFormat is not thread safe, so access to it is synchronized
	private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");	
	
	/**
	 * Target and server-name source for every entry; it stays null until init runs.
	 */
	private JID componentJid = null;
	/**
	 * Both flags default to true and apply only when init finds the matching setting, which must
	 * be a Boolean or the cast fails.
	 */
	private boolean onlyFromUserConnection = true;
	private boolean onlyUserPackets = true;
	
	public AuditLogProcessor() {
	}
	
	@Override
	public String id() {
		return ID;
	}

	/**
	 * Without a "component-jid" setting the target becomes audit-log@<default hostname>.
	 */
	@Override
	public void init(Map<String, Object> settings) throws TigaseDBException {
		super.init(settings);
		String componentJidStr = (String) settings.get("component-jid");
		if ( componentJidStr != null ) 
			componentJid = JID.jidInstanceNS(componentJidStr);
		else {
			String defHost = DNSResolver.getDefaultHostname();
			componentJid = JID.jidInstanceNS("audit-log", defHost, null);			
		}
		
		if ( settings.containsKey(ONLY_USER_PACKETS_KEY) )
			onlyUserPackets = (boolean) settings.get(ONLY_USER_PACKETS_KEY);
		
		if ( settings.containsKey(ONLY_FROM_USER_CONNECTION_KEY) )
			onlyFromUserConnection = (boolean) settings.get(ONLY_FROM_USER_CONNECTION_KEY);
		
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Logging happens by adding entries to results, so what is logged depends on the replies
	 * already queued for the packet.
	 */
	@Override
	public void filter(Packet packet, XMPPResourceConnection session, NonAuthUserRepository repo, Queue<Packet> results) {
		if ( packet == null )
			return;
		if ( session == null )
			return;
		
		if ( onlyUserPackets ) {
			try {		
				if ( (session == null || session.isServerSession()) )
					return;
				
				JID connectionId = session.getConnectionId();
				// Drops a packet that did not come from this user's connection and is addressed to
				// a different bare JID; a packet with no "to" passes this check.
				if ( !connectionId.equals(packet.getPacketFrom()) && ( packet.getStanzaTo() != null && !session.isUserId(packet.getStanzaTo().getBareJID()) ) )
					return;				

				// With the default true this keeps only packets that arrived on the user's own
				// connection, which makes the previous check matter only when the flag is off.
				if ( onlyFromUserConnection && !connectionId.equals(packet.getPacketFrom()) )
					return;
			} catch ( NoConnectionIdException ex ) {
				log.log(Level.WARNING, "This should not happen, this is not a server session and still connection id is not set: " + session + ", packet: " + packet, ex);
				return;
			} catch ( NotAuthorizedException ex ) {
				log.log(Level.WARNING, "Packet to a user session which is not yet authenticated: " + session + ", packet: " + packet);
				return;
			}
		}
		
		// SASL auth and response elements get auth-specific entries; every other element,
		// challenges included, goes to logPacket.
		switch ( packet.getElemName() ) {
		case AUTH_EL_NAME:
		case RESPONSE_EL_NAME:
			logAuth(packet, session, results);
			break;
		default:
			logPacket(packet,session,results);
			break;
		}		
		
	}

	/**
	 * Looks at the replies already produced for an auth or response element; a success or failure
	 * reply becomes an "auth.success" or "auth.failure" entry.
	 */
	private void logAuth(Packet packet, XMPPResourceConnection session, Queue<Packet> results) {
		String mechanism = null;
		switch ( packet.getElemName() ) {
		case AUTH_EL_NAME:
			mechanism = packet.getAttributeStaticStr("mechanism");
			break;
		case RESPONSE_EL_NAME:
			// A response element has no mechanism attribute, so it uses the one stored when an
			// earlier challenge was answered; e.g. auth mechanism="SCRAM-SHA-1" then challenge,
			// later response then success gives an auth.success entry with mechanism SCRAM-SHA-1.
			mechanism = session != null ? (String) session.getSessionData("audit-log#mechanism") : null;
			break;
		}
		// New entries are collected apart and added after the loop, because adding to results
		// while iterating over it could break the iteration.
		Queue<EntryPacket> toSent = null;
		for ( Packet result : results ) {
			switch ( result.getElemName() ) {
			case CHALLENGE_EL_NAME:
				if ( session == null ) {
					log.log(Level.FINE, "authorization packet without session, should not happen: {0}", packet.toString());
					break;
				}
				// Saved only when a challenge follows, since that is the case where a later
				// response needs the mechanism.
				session.putSessionData("audit-log#mechanism", mechanism);
				break;
			case SUCCESS_EL_NAME:
			case FAILURE_EL_NAME:
				try {
					// A text child in the reply is recorded as "cause"; a failure while building
					// the entry is logged and that entry is skipped.
					EntryPacket entry = newEntryPacket(session, "auth." + result.getElemName(), null);
					entry.put("mechanism", mechanism);
					Element text = result.getElement().getChild("text");
					if ( text != null ) 
						entry.put("cause", text.getCData());

					if ( toSent == null ) 
						toSent = new ArrayDeque<EntryPacket>();
					
					toSent.offer(entry);
				} catch ( Exception ex ) {
					log.log(Level.SEVERE, "exception during creation of auditlog entry", ex);
				}
				break;

			}
		}
		if ( toSent != null )
			results.addAll(toSent);
	}
	
	private void logPacket(Packet packet, XMPPResourceConnection session, Queue<Packet> results) {
		// A packet that produced no replies is not logged at all.
		if ( results.isEmpty() )
			return;
		
		String type = getEntryTypeFromPacket(packet);
		
		EntryPacket entry = newEntryPacket(session, type, packet.getAttributeStaticStr("id"));

		if ( packet.getStanzaFrom() != null )
			entry.put(FROM, packet.getStanzaFrom().toString());
			
		if ( packet.getStanzaTo() != null )
			entry.put(TO, packet.getStanzaTo().toString());
		
		// putting extra info depending on type
		switch ( type ) {
		case "message":
			entry.put("callId", packet.getElemCDataStaticStr(MESSAGE_THREAD_PATH));
			break;
		case "jingle":
			entry.put("callId", packet.getAttributeStaticStr(JINGLE_PATH, "sid"));
			break;
		}
		
		// if packet is an error, we do not add extra info
		if ( packet.getType() != StanzaType.error ) {
			// checking if error packet exists if yes, we add error info to entry
			for ( Packet result : results ) {
				// Only the first reply that carries an error element is recorded; the scan is
				// skipped when the logged packet is itself an error.
				if ( logErrorInfo(entry, result) )
					break;
			}
		}
		
		results.offer(entry);
	}
	
	/**
	 * Returns false when the packet has no error child, so logPacket goes on to the next reply.
	 */
	private boolean logErrorInfo(EntryPacket entry, Packet packet) {
		Element errorEl = packet.getElement().getChild("error");
		if ( errorEl == null ) 
			return false;
		String condition = null;
		String text = null;
		List<Element> children = errorEl.getChildren();
		if ( children != null ) {
			for ( Element cond : children ) {
				// The first non-text child is taken as the condition and the first text child as
				// the message; later ones are ignored.
				if ( !cond.getName().equals("text") ) {
					if ( condition == null ) 
						condition = cond.getName();
				}
				else {
					if ( text == null )
						text = cond.getCData();
				}
			}
		}
		// here, we check if error is one of allowed errors
		if ( condition != null && ALLOW_ERRORS.contains(condition) )
			entry.entry.getChild("allowed").setCData("false");
		// Marking "allowed" works only because newEntryPacket always adds that child first; e.g. a
		// forbidden condition turns its value from "true" to "false".
		if ( errorEl.getChild(Authorization.INTERNAL_SERVER_ERROR.getCondition()) != null )
			entry.put("internalError", "true");
		entry.put("errorCondition", condition);
		entry.put("errorCode", errorEl.getAttributeStaticStr("code"));
		entry.put("errorMessage", text);
		return true;
	}

	/**
	 * Adds an "auth.disconnected" entry carrying the user and connection, when known, of the
	 * session that ended.
	 */
	@Override
	public void stopped(XMPPResourceConnection session, Queue<Packet> results, Map<String, Object> settings) {
		EntryPacket entry = newEntryPacket(session, "auth.disconnected", null);
		results.offer(entry);
	}
	
	/**
	 * Starts from the element name and refines it: presence subscription types become "subscribe",
	 * vCard iqs become "vcard", and Jingle iqs become "jingle".
	 */
	protected String getEntryTypeFromPacket(Packet packet) {
		String type = packet.getElemName();
		// for presence we want to distinguish subscription stanzas from regular one
		if (type == "presence" && packet.getType() != null) {
			switch (packet.getType()) {
			case subscribe:
			case subscribed:
			case unsubscribe:
			case unsubscribed:
				type = "subscribe";		
				break;
			}
		}
		
		// we want to distinguish vcard requests from regular ones
		if ( packet.isXMLNSStaticStr(VCARD_PATH1, VCARD_XMLNS) || packet.isXMLNSStaticStr(VCARD_PATH2, VCARD_XMLNS) 
				|| packet.isXMLNSStaticStr(VCARD4_PATH, VCARD4_XMLNS)  ) {
			// The vcard check runs last and overrides any other type; the three paths cover the
			// vCard, VCARD and vcard element spellings in both vCard namespaces.
			type = "vcard";
		}
		else {
			// we also want to distinguish Jingle stanzas from regular ones
			if ( packet.isXMLNSStaticStr(JINGLE_PATH, JINGLE_XMLNS)) {
				type = "jingle";
			}
		}
		
		return type;
	}
	
	protected String mapType(String type) {
		// may be overridden by subclasses to map entry types
		return type;
	}	
	
	/**
	 * Fills the fields shared by every entry: user (only once authorized), connection, stanzaId,
	 * mapped type, serverName and an "allowed" value of "true".
	 */
	private EntryPacket newEntryPacket(XMPPResourceConnection session, String type, String id) {
		EntryPacket packet = new EntryPacket(componentJid);
		if ( session != null ) {
			try {
				if ( session.isAuthorized() ) {
					try {
						packet.put(USER, session.getJID().toString());
					} catch ( NotAuthorizedException ex ) {
						log.log(Level.SEVERE, "should not happen", ex);
					}
				}
				
				// If the connection id is missing, this is logged and the entry is still built,
				// keeping whatever fields were already added.
				packet.put("connection", session.getConnectionId().toString());
			} catch (NoConnectionIdException ex) {
				log.log(Level.SEVERE, "should not happen", ex);
			}
		}
		if ( id != null )
			packet.put("stanzaId", id);
		
		// The type is passed through mapType before it is stored, so a subclass can rename types
		// here without touching getEntryTypeFromPacket.
		type = mapType(type);
		
		packet.put(TYPE, type);
		packet.put("serverName", componentJid.getDomain());
		
		packet.put("allowed", "true");
		
		return packet;
	} 
	
	/**
	 * An inner class, so each instance uses the outer processor's componentJid and formatter;
	 * fields sit as child elements of iq/append/entry.
	 */
	private class EntryPacket extends Iq {
		private final Element entry;
		
		private EntryPacket() {
			super(new Element("iq", new String[] { "type" }, new String[] { "set" } ), null, componentJid);
			entry = new Element("entry");
			init();
		}
		
		private EntryPacket(JID componentJid) {
			this();
			// Setting the packet's destination to the component JID is what makes the router
			// deliver the entry to the audit-log component.
			setPacketTo(componentJid);
		}
		
		private void init() {
			Element append = new Element("append", new String[] { "xmlns" }, new String[] { XMLNS });
			append.addChild(entry);
			this.getElement().addChild(append);
			
			String timestamp = null;
			// The shared formatter is locked while a timestamp is made; the pattern gives
			// millisecond UTC time with a literal "Z".
			synchronized (formatter) {
				timestamp = formatter.format(new Date());
			}
			this.put("when", timestamp);
		}
		
		/**
		 * Null values are skipped, so optional fields are simply absent; calling it twice with one
		 * name adds two children.
		 */
		public void put(String name, String value) {
			if ( value == null )
				return;
			entry.addChild(new Element(name, value));
		}
	}
}
