/*
 * Supplies SASL servers for Tigase. The "X-SAML" mechanism gets a SaslSAML built from the given
 * properties and callback handler, and every other name goes to the parent factory. Only PLAIN and
 * X-SAML are advertised, whatever props holds.
 */
package belrilin.auth;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import tigase.auth.mechanisms.TigaseSaslServerFactory;

public class BelrilinSaslServerFactory extends TigaseSaslServerFactory {

	@Override
	public SaslServer createSaslServer(String mechanism, String protocol,
			String serverName, Map<String, ?> props, CallbackHandler cbh)
			throws SaslException {
		if (mechanism.equals("X-SAML"))
			return new SaslSAML(props, cbh);
			
		return super.createSaslServer(mechanism, protocol, serverName, props, cbh);
	}
	
	public String[] getMechanismNames(Map<String,?> props) {
		return new String[] { "PLAIN", "X-SAML" };
	}
}
