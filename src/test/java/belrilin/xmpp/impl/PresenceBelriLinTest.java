/*
 * Tests the geoloc plug-in, which is registered with Presence as an extended presence processor. A
 * geoloc ad-hoc command that a user sends to their own current resource becomes a presence
 * carrying the geoloc. extend asks pubsub once per session for the stored geoloc item of the
 * session's resource. filter drops geoloc command replies and replies that carry the internal
 * pubsub marker, and keeps other packets.
 */
package belrilin.xmpp.impl;

import static belrilin.Xml.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tigase.server.Packet;
import tigase.xmpp.Authorization;
import tigase.xmpp.JID;
import tigase.xmpp.XMPPResourceConnection;
import tigase.xmpp.impl.Presence;

public class PresenceBelriLinTest {

	private static final PresenceBelriLin processor = new PresenceBelriLin();
	/**
	 * %s is the resource the command is sent to; the session's own resource is phone.
	 */
	private static final String COMMAND = "<iq type='set' id='c1' from='alice@example.com/phone' to='alice@example.com/%s'>"
			+ "<command xmlns='http://jabber.org/protocol/commands' node='geoloc'><x xmlns='jabber:x:data' type='submit'>"
			+ "<field var='geoloc'><value><item><geoloc xmlns='http://jabber.org/protocol/geoloc'><lat>52.5</lat></geoloc>"
			+ "</item></value></field></x></command></iq>";

	@BeforeAll
	public static void register() throws Exception {
		// Initialized and registered once; the processor instance is shared by all tests.
		processor.init(Map.of());
		Presence.registerExtendedPresenceProcessor(processor);
	}

	private static XMPPResourceConnection session() {
		XMPPResourceConnection session = new XMPPResourceConnection(JID.jidInstanceNS("c2s@example.com/conn-1"));
		session.authorize(JID.jidInstanceNS("alice@example.com/phone"));
		return session;
	}

	@Test
	public void geolocCommandToOwnResourceIsBroadcastInPresence() throws Exception {
		Queue<Packet> results = new ArrayDeque<>();
		processor.process(packet(String.format(COMMAND, "phone")), session(), null, results, Map.of());
		// The presence goes from the full JID to the bare JID and carries only the geoloc element.
		assertEquals("<presence from=\"alice@example.com/phone\" to=\"alice@example.com\"><geoloc xmlns=\"http://jabber.org/protocol/geoloc\">"
				+ "<lat>52.5</lat></geoloc></presence>", String.valueOf(results.poll()));
		assertNull(results.poll());
		// A command to another resource (laptop), or from a user other than the session's,
		// produces no packets.
		processor.process(packet(String.format(COMMAND, "laptop")), session(), null, results, Map.of());
		processor.process(packet(String.format(COMMAND, "phone").replace("from='alice", "from='bob")), session(), null, results, Map.of());
		assertTrue(results.isEmpty());
	}

	@Test
	public void extendRequestsTheStoredGeolocOncePerSession() {
		XMPPResourceConnection session = session();
		Queue<Packet> results = new ArrayDeque<>();
		// extend adds no presence element itself. It queues a retrieve-items command to the pubsub
		// service of the user's domain for the geoloc node, with the resource as item id and the
		// pep-internal marker.
		assertNull(processor.extend(session, results));
		Packet request = results.poll();
		assertTrue(request.toString().matches("<iq from=\"alice@example.com/phone\" to=\"pubsub.example.com\" type=\"set\" id=\"belrilin-cmd-\\d+\">"
				+ "<command xmlns=\"http://jabber.org/protocol/commands\" node=\"retrieve-items\"><x xmlns=\"jabber:x:data\" type=\"submit\">"
				+ "<field var=\"tigase-pubsub#service-name\"><value>alice@example.com</value></field>"
				+ "<field var=\"tigase-pubsub#node-name\"><value>http://jabber.org/protocol/geoloc</value></field>"
				+ "<field var=\"tigase-pubsub#item-id\"><value>phone</value></field>"
				+ "<field var=\"tigase-pubsub#internal\"><value>pep-internal</value></field></x></command></iq>"), request.toString());
		// A second call for the same session queues nothing.
		assertNull(processor.extend(session, results));
		assertTrue(results.isEmpty());
	}

	@Test
	public void filterDropsGeolocAndInternalRepliesButNotSets() throws Exception {
		Queue<Packet> requests = new ArrayDeque<>();
		// Queues a retrieve request; its error reply below includes the original command, and with
		// it the pep-internal marker.
		processor.extend(session(), requests);
		Packet set = packet(String.format(COMMAND, "phone"));
		Packet geolocResult = packet(String.format(COMMAND, "phone").replace("'set'", "'result'"));
		Packet markerFirst = packet("<iq type='error' to='alice@example.com/phone'><command><x><field var='tigase-pubsub#internal'>"
				+ "<value>pep-internal</value></field></x></command></iq>");
		Queue<Packet> results = new ArrayDeque<>(List.of(geolocResult, Authorization.ITEM_NOT_FOUND.getResponseMessage(requests.poll(), null, true),
				markerFirst, set));
		processor.filter(set, session(), null, results);
		// Only the set remains: the command result, the error reply to the internal request and
		// the bare marker reply are all dropped.
		assertEquals(List.of(set), List.copyOf(results));
	}
}
