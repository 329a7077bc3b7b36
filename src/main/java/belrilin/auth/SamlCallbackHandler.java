package belrilin.auth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Callback handler for X-SAML: a response is verified when it is valid by its own checks.
 */
public class SamlCallbackHandler implements CallbackHandler {

	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (!(callback instanceof VerifySamlResponseCallback))
				throw new UnsupportedCallbackException(callback);
			VerifySamlResponseCallback verify = (VerifySamlResponseCallback) callback;
			verify.setVerified(verify.getSamlResponse() != null && verify.getSamlResponse().isValid());
		}
	}
}
