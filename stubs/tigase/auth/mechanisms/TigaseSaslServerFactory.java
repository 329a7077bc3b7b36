// Stand-in of the XMPP server's API (not its code): the server's SASL factory, serving PLAIN
// (RFC 4616) with the password checked through the JDK's standard callbacks.
package tigase.auth.mechanisms;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

public class TigaseSaslServerFactory implements SaslServerFactory {

	@Override
	public SaslServer createSaslServer(String mechanism, String protocol, String serverName, Map<String, ?> props,
			CallbackHandler cbh) throws SaslException {
		return "PLAIN".equals(mechanism) ? new Plain(cbh) : null;
	}

	@Override
	public String[] getMechanismNames(Map<String, ?> props) {
		// This stub always offers only PLAIN, whatever props holds, while Tigase's own factory
		// also serves other mechanisms such as SCRAM-SHA-1 and ANONYMOUS.
		return new String[] { "PLAIN" };
	}

	private static class Plain implements SaslServer {

		private final CallbackHandler cbh;
		private String authorizationId;

		Plain(CallbackHandler cbh) {
			this.cbh = cbh;
		}

		/** The response is [authzid] NUL authcid NUL password; one step. */
		@Override
		public byte[] evaluateResponse(byte[] response) throws SaslException {
			String[] parts = new String(response, StandardCharsets.UTF_8).split("\0", -1);
			if (parts.length != 3)
				throw new SaslException("malformed PLAIN response");
			NameCallback name = new NameCallback("authcid", parts[1]);
			name.setName(parts[1]);
			PasswordCallback password = new PasswordCallback("password", false);
			AuthorizeCallback authorize = new AuthorizeCallback(parts[1], parts[0].isEmpty() ? parts[1] : parts[0]);
			try {
				cbh.handle(new Callback[] { name, password });
				if (Arrays.equals(password.getPassword(), parts[2].toCharArray()))
					cbh.handle(new Callback[] { authorize });
			} catch (IOException | UnsupportedCallbackException ex) {
				throw new SaslException("callback failed", ex);
			}
			if (!authorize.isAuthorized())
				throw new SaslException("not-authorized");
			authorizationId = authorize.getAuthorizedID();
			return null;
		}

		@Override
		public String getMechanismName() {
			return "PLAIN";
		}

		@Override
		public boolean isComplete() {
			return authorizationId != null;
		}

		@Override
		public String getAuthorizationID() {
			return authorizationId;
		}

		@Override
		public byte[] unwrap(byte[] incoming, int offset, int len) {
			throw new IllegalStateException("PLAIN has no security layer");
		}

		@Override
		public byte[] wrap(byte[] outgoing, int offset, int len) {
			throw new IllegalStateException("PLAIN has no security layer");
		}

		@Override
		public Object getNegotiatedProperty(String propName) {
			// This stub gives null for every property, even before the exchange is complete,
			// whereas the SaslServer contract throws IllegalStateException until authentication
			// has completed.
			return null;
		}

		@Override
		public void dispose() {
		}
	}
}
