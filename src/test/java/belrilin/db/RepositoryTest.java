/*
 * Tests Repository against a live MariaDB. init creates the test user and clears its vCard node,
 * so every run starts from the same state. The tests store, find, replace and remove a vCard 4
 * under the vCard node, and check that unknown users fail while other nodes store plain values by
 * key. All tests share the one static repository and user.
 */
package belrilin.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tigase.db.UserNotFoundException;
import tigase.xml.Element;
import tigase.xmpp.BareJID;

/** Against the MariaDB that database/mariadb.sh starts; the URL comes from BELRILIN_JDBC_URL. */
public class RepositoryTest {

	/**
	 * vCards stored under this node are what findVCard4s and findUsersByVCard4s search.
	 */
	private static final String NODE = "public/vcard-xep-0292";
	private static final BareJID USER = BareJID.bareJIDInstanceNS("vcard-test@repo.test");
	private static final Repository repo = new Repository();

	private static String vcard(String email) {
		return "<vcard xmlns='urn:ietf:params:xml:ns:vcard-4.0'><fn><text>Vera Test</text></fn><org><text>Acme</text></org>"
				+ "<email><text>" + email + "</text></email><tel><uri>tel:+49-123</uri></tel></vcard>";
	}

	/**
	 * The email is passed without wildcards, so only an exact address matches.
	 */
	private static List<BareJID> byEmail(String email) throws Exception {
		return repo.findUsersByVCard4s(USER, null, null, null, null, email, null, null, 10, 0);
	}

	@BeforeAll
	public static void init() throws Exception {
		String url = System.getenv().getOrDefault("BELRILIN_JDBC_URL", "jdbc:mariadb://localhost:3306/belrilin?user=belrilin&password=belrilin");
		repo.initRepository(url, new HashMap<>());
		repo.addUser(USER);
		// Removes any vCard left from an earlier run so that the search counts start from nothing.
		repo.removeData(USER, NODE, null);
	}

	@Test
	public void vcardIsStoredFoundReplacedAndRemoved() throws Exception {
		repo.setData(USER, NODE, null, vcard("vera@one.repo.test"));
		assertEquals("Vera Test", repo.retrieveVCard4(USER).getChildCDataStaticStr(new String[] { "vcard", "fn", "text" }));
		assertEquals(repo.retrieveVCard4Str(USER), repo.getData(USER, NODE, null, null));
		// Name, company, email and phone patterns use % as a wildcard, and all of them must match.
		// Each vCard found carries the owner's JID in a jid attribute.
		List<Element> found = repo.findVCard4s(USER, "Vera%", null, "Acme", null, "%@one.repo.test", "tel:+49%", null, 10, 0);
		assertEquals(1, found.size());
		assertEquals(USER.toString(), found.get(0).getAttributeStaticStr("jid"));
		assertEquals(List.of(USER), byEmail("vera@one.repo.test"));
		// Replacing the vCard drops the old email from the search results.
		repo.setData(USER, NODE, null, vcard("vera@two.repo.test"));
		assertEquals(List.of(), byEmail("vera@one.repo.test"));
		assertEquals(List.of(USER), byEmail("vera@two.repo.test"));
		repo.removeData(USER, NODE, null);
		// Once the data is removed, getData returns the given default.
		assertEquals("none", repo.getData(USER, NODE, null, "none"));
		assertEquals(List.of(), byEmail("vera@two.repo.test"));
	}

	@Test
	public void unknownUsersAndOtherSubnodes() throws Exception {
		BareJID unknown = BareJID.bareJIDInstanceNS("nobody@repo.test");
		// An unknown user throws on both get and set, rather than getting the default.
		assertThrows(UserNotFoundException.class, () -> repo.getData(unknown, NODE, null, null));
		assertThrows(UserNotFoundException.class, () -> repo.setData(unknown, NODE, null, vcard("x@repo.test")));
		repo.setData(USER, "roster", "bob@repo.test", "<item/>");
		assertEquals("<item/>", repo.getData(USER, "roster", "bob@repo.test", null));
		repo.removeData(USER, "roster", "bob@repo.test");
		assertEquals("gone", repo.getData(USER, "roster", "bob@repo.test", "gone"));
	}
}
