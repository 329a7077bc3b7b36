/*
 * Tests the audit-log component and processor. Helpers build a component with chosen repositories,
 * a processor with settings that can be overridden, and an authorized session. logged runs one
 * packet through the processor's filter and reads back the entry the processor appended for the
 * component. The tests check that appends reach the repositories and only admins retrieve them,
 * paging and eviction in the memory repository, JSON output of the SLF4J repository, which packets
 * are skipped, entry types and fields, error details and SASL login entries.
 */
package belrilin.auditlog;

import static belrilin.Xml.element;
import static belrilin.Xml.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import tigase.server.Packet;
import tigase.xml.Element;
import tigase.xmpp.Authorization;
import tigase.xmpp.JID;
import tigase.xmpp.XMPPResourceConnection;

public class AuditLogTest {

	/**
	 * The user's connection; by default the processor logs only packets stamped as coming from it.
	 */
	private static final JID CONNECTION = JID.jidInstanceNS("c2s@example.com/conn-1");
	/**
	 * %s is the requester's JID; the request asks for up to 10 entries starting at offset 0.
	 */
	private static final String RETRIEVE = "<iq type='get' id='r1' from='%s' to='audit-log@example.com'>"
			+ "<retrieve xmlns='http://tigase.org/protocol/auditlog' offset='0' limit='10'/></iq>";

	private static AuditLogComponent component(String... repositoryClasses) throws Exception {
		AuditLogComponent component = new AuditLogComponent();
		Map<String, Object> props = component.getDefaults(new HashMap<>());
		props.put("repository-classes", repositoryClasses);
		props.put("MemoryRepository/limit", 10);
		props.put("admins", new String[] { "admin@example.com" });
		component.setProperties(props);
		return component;
	}

	/**
	 * Returns null when the component queues no reply, as happens for a successful append.
	 */
	private static Packet reply(AuditLogComponent component, String xml) {
		component.processPacket(packet(xml));
		return component.pollOutPacket();
	}

	private static String errorCondition(Packet packet) {
		// The first child of the error element is the condition, for example forbidden.
		return packet.getElement().getChild("error").getChildren().get(0).getName();
	}

	/**
	 * settings alternate key and value, so processor("only-user-packets", false) overrides one
	 * setting. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static AuditLogProcessor processor(Object... settings) throws Exception {
		Map<String, Object> map = new HashMap<>(Map.of("component-jid", "audit-log@example.com"));
		for (int i = 0; i < settings.length; i += 2)
			map.put((String) settings[i], settings[i + 1]);
		AuditLogProcessor processor = new AuditLogProcessor();
		processor.init(map);
		return processor;
	}

	private static XMPPResourceConnection session() {
		XMPPResourceConnection session = new XMPPResourceConnection(CONNECTION);
		session.authorize(JID.jidInstanceNS("alice@example.com/phone"));
		return session;
	}

	/** Filters packet, from the user's connection, with its results; returns the entry logged, or null. */
	private static Map<String, String> logged(AuditLogProcessor processor, XMPPResourceConnection session, String xml,
			JID from, Packet... results) {
		Packet packet = packet(xml);
		packet.setPacketFrom(from);
		Queue<Packet> queue = new ArrayDeque<>(List.of(results));
		processor.filter(packet, session, null, queue);
		// The processor appends its entry after the results. If the last packet is not addressed
		// to the component, nothing was logged.
		Packet last = queue.isEmpty() ? null : ((ArrayDeque<Packet>) queue).peekLast();
		if (last == null || last.getPacketTo() == null || !"audit-log@example.com".equals(last.getPacketTo().toString()))
			return null;
		// toMap fails on a name the entry holds twice
		return last.getElement().findChild(new String[] { "iq", "append", "entry" }).getChildren().stream()
				.collect(Collectors.toMap(Element::getName, Element::getCData));
	}

	@Test
	public void appendReachesRepositoriesAndAdminRetrieves() throws Exception {
		AuditLogComponent component = component(MemoryRepository.class.getName(), SLF4JRepository.class.getName());
		// Three entries are appended, the middle one empty. The retrieve below returns only two,
		// so an empty entry is not stored, and a successful append gets no reply.
		assertNull(reply(component, "<iq type='set' id='a1'><append xmlns='http://tigase.org/protocol/auditlog'>"
				+ "<entry><type>message</type></entry><entry/><entry><type>iq</type></entry></append></iq>"));
		Packet result = reply(component, String.format(RETRIEVE, "admin@example.com/desk"));
		// Entries come back in append order, and the request's offset and limit are echoed.
		assertEquals("<iq type=\"result\" id=\"r1\" from=\"audit-log@example.com\" to=\"admin@example.com/desk\">"
				+ "<entries xmlns=\"http://tigase.org/protocol/auditlog\" offset=\"0\" limit=\"10\">"
				+ "<entry><type>message</type></entry><entry><type>iq</type></entry></entries></iq>", result.toString());
	}

	@Test
	public void refusedRequests() throws Exception {
		AuditLogComponent component = component(MemoryRepository.class.getName());
		// A non-admin is refused. With only the SLF4J repository there is nothing that can be
		// read, so even the admin gets item-not-found.
		assertEquals("forbidden", errorCondition(reply(component, String.format(RETRIEVE, "alice@example.com/phone"))));
		assertEquals("item-not-found", errorCondition(reply(component(SLF4JRepository.class.getName()),
				String.format(RETRIEVE, "admin@example.com/desk"))));
		// An unknown child, an append sent as a get, a retrieve in another namespace, and a non-iq
		// stanza are each answered with feature-not-implemented.
		for (String xml : new String[] { "<iq type='get'><erase xmlns='http://tigase.org/protocol/auditlog'/></iq>",
				"<iq type='get'><append xmlns='http://tigase.org/protocol/auditlog'/></iq>",
				"<iq type='get'><retrieve xmlns='urn:other'/></iq>", "<message><body>hi</body></message>" })
			assertEquals("feature-not-implemented", errorCondition(reply(component, xml)));
	}

	@Test
	public void memoryRepositoryPagesFromTheNewestAndEvicts() {
		MemoryRepository repo = new MemoryRepository();
		// With a limit of 3, five appends leave 3, 4 and 5. Paging counts from the newest but
		// returns oldest first: (0, 2) gives 4 and 5; (1, 10) skips 5 and gives 3 and 4; offset 5
		// lies past all three, so the result is empty.
		repo.initRepository(Map.of("limit", 3));
		for (int i = 1; i <= 5; i++)
			repo.append(Entry.fromElement(element("<entry><n>" + i + "</n></entry>")));
		assertEquals("[4, 5]", values(repo.getCachedEntries(0, 2)));
		assertEquals("[3, 4]", values(repo.getCachedEntries(1, 10)));
		assertEquals("[]", values(repo.getCachedEntries(5, 10)));
	}

	private static String values(List<Entry> entries) {
		return entries.stream().map(e -> e.getValues().get("n")).toList().toString();
	}

	@Test
	public void toJsonSortsKeysAndEscapesQuotes() {
		Entry entry = Entry.fromElement(element("<entry><to>it's</to><from>a</from><cause/></entry>"));
		// Keys are sorted, an empty element becomes null, and a single quote is escaped with a
		// backslash.
		assertEquals("{ 'cause':null, 'from':'a', 'to':'it\\'s' }", new SLF4JRepository().toJson(entry));
	}

	@Test
	public void userMessageIsLoggedToTheComponent() throws Exception {
		AuditLogComponent component = component(MemoryRepository.class.getName());
		Packet message = packet("<message id='m1' from='alice@example.com/phone' to='bob@example.com'>"
				+ "<thread>t1</thread><body>hi</body></message>");
		message.setPacketFrom(CONNECTION);
		Queue<Packet> results = new ArrayDeque<>(List.of(message));
		// The message is its own only result; the processor appends its entry after it, so
		// peekLast is the append iq for the component.
		processor().filter(message, session(), null, results);
		component.processPacket(((ArrayDeque<Packet>) results).peekLast());
		Map<String, String> values = Entry.fromElement(reply(component, String.format(RETRIEVE, "admin@example.com/desk"))
				.getElement().findChild(new String[] { "iq", "entries", "entry" })).getValues();
		// callId comes from the thread, serverName from the user's domain, and allowed is true
		// because the result is not an error.
		assertEquals("message|alice@example.com/phone|c2s@example.com/conn-1|m1|bob@example.com|t1|example.com|true",
				String.join("|", values.get("type"), values.get("user"), values.get("connection"), values.get("stanzaId"),
						values.get("to"), values.get("callId"), values.get("serverName"), values.get("allowed")));
		// The timestamp is ISO 8601 in UTC with milliseconds.
		assertTrue(values.get("when").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
	}

	@Test
	public void errorResultsAddErrorInfo() throws Exception {
		Packet iq = packet("<iq type='get' id='q1' from='alice@example.com/phone' to='bob@example.com'><query xmlns='jabber:iq:version'/></iq>");
		String xml = iq.toString();
		// A forbidden error with the text "no" gives allowed false, condition forbidden, code 403
		// and message no. An item-not-found error still counts as allowed.
		Map<String, String> forbidden = logged(processor(), session(), xml, CONNECTION, Authorization.FORBIDDEN.getResponseMessage(iq, "no", true));
		assertEquals("false forbidden 403 no", String.join(" ", forbidden.get("allowed"), forbidden.get("errorCondition"),
				forbidden.get("errorCode"), forbidden.get("errorMessage")));
		Map<String, String> notFound = logged(processor(), session(), xml, CONNECTION, Authorization.ITEM_NOT_FOUND.getResponseMessage(iq, null, true));
		assertEquals("true item-not-found", notFound.get("allowed") + " " + notFound.get("errorCondition"));
	}

	@Test
	public void skipRules() throws Exception {
		String toAlice = "<message from='bob@example.com/pc' to='alice@example.com/phone'><body>hi</body></message>";
		String toCarol = "<message from='bob@example.com/pc' to='carol@example.com'><body>hi</body></message>";
		JID elsewhere = JID.jidInstanceNS("sess-man@example.com");
		Packet result = packet(toAlice);
		// Not logged: a packet stamped from a JID other than the user's connection, a packet with
		// no results, and a session that was never authorized.
		assertNull(logged(processor(), session(), toAlice, elsewhere, result));
		assertNull(logged(processor(), session(), toAlice, CONNECTION));
		assertNull(logged(processor(), new XMPPResourceConnection(null), toAlice, CONNECTION, result));
		AuditLogProcessor incoming = processor("only-from-user-connection", false);
		// With only-from-user-connection off, a packet from elsewhere is logged when it is
		// addressed to the session's user. One to another user (carol) is still skipped unless
		// only-user-packets is also off.
		assertEquals("message", logged(incoming, session(), toAlice, elsewhere, result).get("type"));
		assertNull(logged(incoming, session(), toCarol, elsewhere, result));
		assertEquals("message", logged(processor("only-user-packets", false), session(), toCarol, elsewhere, result).get("type"));
	}

	@Test
	public void entryTypes() throws Exception {
		AuditLogProcessor processor = processor();
		// A presence of type subscribed is typed subscribe. Both vcard-temp and vCard 4 requests
		// are typed vcard, but a vCard element in any other namespace stays iq.
		assertEquals("subscribe", processor.getEntryTypeFromPacket(packet("<presence type='subscribed'/>")));
		assertEquals("vcard", processor.getEntryTypeFromPacket(packet("<iq type='get'><vCard xmlns='vcard-temp'/></iq>")));
		assertEquals("vcard", processor.getEntryTypeFromPacket(packet("<iq type='get'><vcard xmlns='urn:ietf:params:xml:ns:vcard-4.0'/></iq>")));
		assertEquals("iq", processor.getEntryTypeFromPacket(packet("<iq type='get'><vCard xmlns='urn:other'/></iq>")));
		// The jingle sid becomes the entry's callId.
		Packet jingle = packet("<iq type='set' id='j1' to='bob@example.com/pc'><jingle xmlns='urn:xmpp:jingle:1' sid='s1'/></iq>");
		Map<String, String> values = logged(processor, session(), jingle.toString(), CONNECTION, jingle);
		assertEquals("jingle s1", values.get("type") + " " + values.get("callId"));
	}

	@Test
	public void loginsAreLoggedWithTheirMechanism() throws Exception {
		AuditLogProcessor processor = processor();
		XMPPResourceConnection session = new XMPPResourceConnection(CONNECTION);
		String sasl = " xmlns='urn:ietf:params:xml:ns:xmpp-sasl'";
		// An auth answered by a challenge produces no entry; only success or failure does.
		assertNull(logged(processor, session, "<auth" + sasl + " mechanism='X-SAML'/>", CONNECTION, packet("<challenge" + sasl + "/>")));
		session.authorize(JID.jidInstanceNS("alice@example.com/phone"));
		// This response stanza names no mechanism, yet the entry reports X-SAML, which was
		// remembered from the earlier auth on the same session.
		Map<String, String> success = logged(processor, session, "<response" + sasl + ">abc</response>", CONNECTION, packet("<success" + sasl + "/>"));
		assertEquals("auth.success X-SAML alice@example.com/phone", success.get("type") + " " + success.get("mechanism") + " " + success.get("user"));
		// A fresh session gets its mechanism from its own auth, and the failure's text becomes the
		// cause.
		Map<String, String> failure = logged(processor, new XMPPResourceConnection(CONNECTION), "<auth" + sasl + " mechanism='PLAIN'/>",
				CONNECTION, packet("<failure" + sasl + "><not-authorized/><text>bad password</text></failure>"));
		assertEquals("auth.failure PLAIN bad password", failure.get("type") + " " + failure.get("mechanism") + " " + failure.get("cause"));
		Queue<Packet> results = new ArrayDeque<>();
		// stopped queues an auth.disconnected append directly, without going through a filter.
		processor.stopped(session, results, Map.of());
		assertEquals("auth.disconnected", Entry.fromElement(results.peek().getElement().findChild(new String[] { "iq", "append", "entry" }))
				.getValues().get("type"));
	}
}
