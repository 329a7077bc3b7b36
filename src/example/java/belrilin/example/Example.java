/*
 * Runs the plug-ins the way the server would, with no server running. It configures the audit-log
 * component and processor and the geoloc presence plug-in. It then logs two users in over SASL,
 * sends a message and a geoloc command, stores and searches a vCard in the database, and ends a
 * session. Each client stanza goes through deliver, which stamps the connection id, runs the
 * audit-log filter and then the geoloc filter over the stanza and its results, and hands the queue
 * to route. route gives packets addressed to the component's JID to the component, so audit
 * entries land in its repositories, where the admin retrieve at the end reads them. main must
 * configure the shared static plug-ins before any stanza is delivered.
 */
package belrilin.example;

import static belrilin.Xml.packet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import belrilin.auditlog.AuditLogComponent;
import belrilin.auditlog.AuditLogProcessor;
import belrilin.auditlog.MemoryRepository;
import belrilin.auditlog.SLF4JRepository;
import belrilin.auth.BelrilinSaslServerFactory;
import belrilin.auth.SamlCallbackHandler;
import belrilin.auth.SaslSAML;
import belrilin.auth.SignedSamlResponse;
import belrilin.db.Repository;
import belrilin.xmpp.impl.PresenceBelriLin;
import tigase.server.Packet;
import tigase.xml.Element;
import tigase.xmpp.BareJID;
import tigase.xmpp.JID;
import tigase.xmpp.XMPPResourceConnection;
import tigase.xmpp.impl.Presence;

/**
 * Does the server's part: creates the plug-ins as the server does, passes a few stanzas through
 * them and prints what comes out.
 */
public class Example {

	/**
	 * Namespace shared by the auth stanza that login sends and by the success and failure elements
	 * it builds as the server's answer.
	 */
	private static final String SASL_XMLNS = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final BelrilinSaslServerFactory sasl = new BelrilinSaslServerFactory();
	private static final AuditLogComponent component = new AuditLogComponent();
	private static final AuditLogProcessor auditLog = new AuditLogProcessor();
	/**
	 * Used both as a filter in deliver and as the extended presence processor registered in main.
	 */
	private static final PresenceBelriLin geoloc = new PresenceBelriLin();

	public static void main(String[] args) throws Exception {
		// Must be set before any SLF4J simple logger is created, since that binding reads its
		// settings once, so that belrilin loggers print at debug level.
		System.setProperty("org.slf4j.simpleLogger.log.belrilin", "debug");
		// Starts from the component's own defaults so that only the settings below are overridden.
		Map<String, Object> props = component.getDefaults(new HashMap<>());
		// Entries go both to the in-memory store, which the admin retrieve at the end reads, and
		// to the SLF4J log.
		props.put("repository-classes", new String[] { MemoryRepository.class.getName(), SLF4JRepository.class.getName() });
		// The memory store keeps only the newest entries up to this count. The tests show this
		// with a limit of 3: after five appends, only 3, 4 and 5 remain.
		props.put("MemoryRepository/limit", 100);
		// Only this JID may retrieve the log; a retrieve from any other user is answered with
		// forbidden.
		props.put("admins", new String[] { "admin@example.com" });
		component.setProperties(props);
		// The processor addresses its append iqs to this JID, which is how route recognises them.
		auditLog.init(new HashMap<>(Map.of("component-jid", component.getName() + "@example.com")));
		geoloc.init(new HashMap<>());
		Presence.registerExtendedPresenceProcessor(geoloc);

		System.out.println("SASL mechanisms: " + String.join(" ", sasl.getMechanismNames(Map.of())));
		XMPPResourceConnection alice = new XMPPResourceConnection(JID.jidInstanceNS("c2s@example.com/conn-1"));
		// The certificate of the same keystore alias that signs the response on the next line, so
		// verification succeeds. SaslSAML reads it under this key.
		Map<String, String> samlProps = Map.of(SaslSAML.IDP_CERTIFICATE_KEY, SignedSamlResponse.certificate("idp"));
		// SaslSAML decodes the client response as base64 text, so the signed XML is encoded before
		// the login.
		byte[] samlResponse = Base64.getEncoder().encode(SignedSamlResponse.sign("idp", "alice@example.com").getBytes(StandardCharsets.UTF_8));
		login(alice, "X-SAML", samlResponse, samlProps, new SamlCallbackHandler());
		XMPPResourceConnection bob = new XMPPResourceConnection(JID.jidInstanceNS("c2s@example.com/conn-2"));
		// A PLAIN message is authzid NUL authcid NUL password, here with an empty authzid. The
		// wrong password first yields a failure that is audit-logged; the retry succeeds.
		login(bob, "PLAIN", "\0bob@example.com\0guess".getBytes(StandardCharsets.UTF_8), Map.of(), Example::checkPassword);
		login(bob, "PLAIN", "\0bob@example.com\0secret".getBytes(StandardCharsets.UTF_8), Map.of(), Example::checkPassword);

		Packet message = packet("<message id='m1' from='alice@example.com/phone' to='bob@example.com'><thread>t1</thread>"
				+ "<body>Hi Bob</body></message>");
		// The message is also its own only result, as if the session manager had passed it on
		// unchanged.
		deliver(alice, message, message);
		Packet command = packet("<iq type='set' id='g1' from='alice@example.com/phone' to='alice@example.com/phone'>"
				+ "<command xmlns='http://jabber.org/protocol/commands' node='geoloc'><x xmlns='jabber:x:data' type='submit'>"
				+ "<field var='geoloc'><value><item><geoloc xmlns='http://jabber.org/protocol/geoloc'><lat>52.52</lat>"
				+ "<lon>13.40</lon></geoloc></item></value></field></x></command></iq>");
		Queue<Packet> results = new ArrayDeque<>();
		// For a geoloc command a user sends to their own resource, process queues a presence
		// carrying the geoloc. Those packets become the results that deliver filters and routes.
		geoloc.process(command, alice, null, results, Map.of());
		deliver(alice, command, results.toArray(new Packet[0]));

		// Needs a reachable MariaDB; the URL comes from BELRILIN_JDBC_URL, with a local default.
		Repository repo = new Repository();
		repo.initRepository(System.getenv().getOrDefault("BELRILIN_JDBC_URL",
				"jdbc:mariadb://localhost:3306/belrilin?user=belrilin&password=belrilin"), new HashMap<>());
		BareJID aliceJid = BareJID.bareJIDInstanceNS("alice@example.com");
		// The user must exist before setData, which throws UserNotFoundException for an unknown
		// user.
		repo.addUser(aliceJid);
		repo.setData(aliceJid, "public/vcard-xep-0292", null, "<vcard xmlns='urn:ietf:params:xml:ns:vcard-4.0'>"
				+ "<fn><text>Alice Example</text></fn><email><text>alice@example.com</text></email></vcard>");
		// "%" acts as a wildcard in search patterns, so "alice@%" matches any address that starts
		// with "alice@".
		System.out.println("vCards found by email: " + repo.findVCard4s(aliceJid, null, null, null, null, "alice@%", null, null, 10, 0));

		results.clear();
		// Ending bob's session queues an auth.disconnected entry for the component, which route
		// then delivers.
		auditLog.stopped(bob, results, Map.of());
		route(results);
		component.processPacket(packet("<iq type='get' id='r1' from='admin@example.com/desk' to='audit-log@example.com'>"
				+ "<retrieve xmlns='http://tigase.org/protocol/auditlog' offset='0' limit='100'/></iq>"));
		// processPacket leaves the component's reply in its out queue, and pollOutPacket takes it
		// from there.
		System.out.println("audit log to admin: " + component.pollOutPacket());
	}

	/**
	 * Supplies bob's password only when the first callback names bob; for any other name the
	 * password stays unset, so PLAIN fails. Any authorization request is granted. The name is read
	 * from the first callback, so the handler expects a NameCallback in that position.
	 */
	private static void checkPassword(Callback[] callbacks) {
		for (Callback callback : callbacks) {
			if (callback instanceof PasswordCallback && "bob@example.com".equals(((NameCallback) callbacks[0]).getName()))
				((PasswordCallback) callback).setPassword("secret".toCharArray());
			if (callback instanceof AuthorizeCallback)
				((AuthorizeCallback) callback).setAuthorized(true);
		}
	}

	/** A one-step SASL login; the server's success or failure goes through the filters. */
	private static void login(XMPPResourceConnection session, String mechanism, byte[] response, Map<String, ?> props,
			CallbackHandler cbh) throws Exception {
		// The answer defaults to success and is replaced by a failure only when the mechanism
		// throws.
		Element result = new Element("success", new String[] { "xmlns" }, new String[] { SASL_XMLNS });
		try {
			SaslServer server = sasl.createSaslServer(mechanism, "xmpp", "example.com", props, cbh);
			// Both mechanisms finish in one step, so any challenge that is returned is ignored.
			server.evaluateResponse(response);
			// The session's user becomes the authorization id with a fixed resource "phone", which
			// is the user value that audit entries record.
			session.authorize(JID.jidInstanceNS(server.getAuthorizationID() + "/phone"));
		} catch (SaslException ex) {
			// The audit processor records the text child of a failure as the entry's cause, so the
			// exception message ends up in the log.
			result = new Element("failure", new String[] { "xmlns" }, new String[] { SASL_XMLNS });
			result.addChild(new Element("not-authorized"));
			result.addChild(new Element("text", ex.getMessage()));
		}
		// The auth stanza carries the mechanism name, which the audit processor remembers for the
		// session and writes into the login entry.
		deliver(session, packet("<auth xmlns='" + SASL_XMLNS + "' mechanism='" + mechanism + "'>" + Base64.getEncoder().encodeToString(response) + "</auth>"),
				new Packet(result, null, null));
	}

	/** A packet from the session's connection and its results pass the filters, then are routed. */
	private static void deliver(XMPPResourceConnection session, Packet packet, Packet... processed) throws Exception {
		System.out.println("in: " + packet);
		// By default the processor logs only packets that come from the user's own connection, so
		// without this stamp nothing would be logged.
		packet.setPacketFrom(session.getConnectionId());
		// The results queue starts with the given packets. Filters may add to it (the audit
		// processor appends its entry last) or remove from it (the geoloc filter drops internal
		// replies).
		Queue<Packet> results = new ArrayDeque<>(List.of(processed));
		// The audit filter runs first, so it sees the results before the geoloc filter removes any
		// of them.
		auditLog.filter(packet, session, null, results);
		geoloc.filter(packet, session, null, results);
		route(results);
	}

	private static void route(Queue<Packet> results) {
		for (Packet result : results) {
			// A packet with no destination, or any other destination, is printed as output.
			if (result.getPacketTo() != null && result.getPacketTo().toString().equals(component.getName() + "@example.com"))
				component.processPacket(result);
			else
				System.out.println("out: " + result);
		}
	}
}
