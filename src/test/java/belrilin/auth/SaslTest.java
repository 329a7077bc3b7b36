/*
 * Tests the two mechanisms of BelrilinSaslServerFactory. X-SAML servers are built with the
 * certificate of a keystore alias and the SAML callback handler: a Response signed by that alias
 * logs in as its NameID, while altered, unsigned or foreign-signed Responses fail. PLAIN is
 * checked with one handler that supplies the password and one that does not.
 */
package belrilin.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.junit.jupiter.api.Test;

public class SaslTest {

	private final BelrilinSaslServerFactory factory = new BelrilinSaslServerFactory();

	/**
	 * Only responses signed with the key of idpAlias verify against the server built here.
	 */
	private SaslServer saml(String idpAlias) throws Exception {
		Map<String, String> props = Map.of(SaslSAML.IDP_CERTIFICATE_KEY, SignedSamlResponse.certificate(idpAlias));
		return factory.createSaslServer("X-SAML", "xmpp", "example.com", props, new SamlCallbackHandler());
	}

	private static byte[] base64(String xml) {
		return Base64.getEncoder().encode(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void samlResponseLogsInAsItsNameId() throws Exception {
		// The factory lists PLAIN before X-SAML.
		assertArrayEquals(new String[] { "PLAIN", "X-SAML" }, factory.getMechanismNames(Map.of()));
		SaslServer server = saml("idp");
		server.evaluateResponse(base64(SignedSamlResponse.sign("idp", "alice@example.com")));
		assertEquals("alice@example.com", server.getAuthorizationID());
	}

	@Test
	public void samlResponseAlteredUnsignedOrOfAnotherKeyFails() throws Exception {
		String signed = SignedSamlResponse.sign("idp", "alice@example.com");
		// Changing the NameID after signing breaks the digest. The (?s) flag lets the pattern span
		// lines so the whole Signature element is removed. The "other" alias signs with a key that
		// does not match the idp certificate.
		String altered = signed.replace("alice@", "mallory@");
		String unsigned = signed.replaceAll("(?s)<Signature.*</Signature>", "");
		for (String xml : new String[] { altered, unsigned, SignedSamlResponse.sign("other", "alice@example.com") })
			assertThrows(SaslException.class, () -> saml("idp").evaluateResponse(base64(xml)));
		// The SAML handler rejects any callback other than its verify callback.
		assertThrows(UnsupportedCallbackException.class,
				() -> new SamlCallbackHandler().handle(new Callback[] { new NameCallback("name") }));
	}

	@Test
	public void plainGoesToTheServerFactory() throws Exception {
		// This handler returns "secret" as the password for any name and grants every
		// authorization.
		SaslServer server = factory.createSaslServer("PLAIN", "xmpp", "example.com", Map.of(), callbacks -> {
			for (Callback callback : callbacks) {
				if (callback instanceof PasswordCallback)
					((PasswordCallback) callback).setPassword("secret".toCharArray());
				if (callback instanceof AuthorizeCallback)
					((AuthorizeCallback) callback).setAuthorized(true);
			}
		});
		server.evaluateResponse("\0alice@example.com\0secret".getBytes(StandardCharsets.UTF_8));
		assertEquals("alice@example.com", server.getAuthorizationID());
		// A handler that never sets a password makes PLAIN fail, whatever password the client
		// sends.
		SaslServer wrong = factory.createSaslServer("PLAIN", "xmpp", "example.com", Map.of(), callbacks -> {
		});
		assertThrows(SaslException.class, () -> wrong.evaluateResponse("\0alice@example.com\0guess".getBytes(StandardCharsets.UTF_8)));
	}
}
