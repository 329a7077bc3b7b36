/*
 * Implements the server side of the one-step X-SAML mechanism. evaluateResponse loads the base64
 * Response using the IdP certificate taken from props, wraps it in a VerifySamlResponseCallback
 * and passes it to the callback handler. When the handler marks it verified, the Response's NameID
 * is kept as the authorization id. isComplete and getAuthorizationID both read that one field, so
 * neither reports a login until a response has been verified.
 */
package belrilin.auth;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import com.onelogin.saml.AccountSettings;
import com.onelogin.saml.Response;

/**
 * X-SAML, one step: the client's response is the IdP's SAML Response, base64 as the IdP posts it.
 * The callback handler verifies it, and the Response's NameID becomes the authorization id.
 */
public class SaslSAML implements SaslServer {

	/** Key in props of the IdP certificate, base64 DER. */
	public static final String IDP_CERTIFICATE_KEY = "saml-idp-certificate";

	private final Map<String, ?> props;
	private final CallbackHandler cbh;
	private String authorizationId;

	public SaslSAML(Map<String, ?> props, CallbackHandler cbh) {
		this.props = props;
		this.cbh = cbh;
	}

	@Override
	public String getMechanismName() {
		return "X-SAML";
	}

	@Override
	public byte[] evaluateResponse(byte[] response) throws SaslException {
		VerifySamlResponseCallback callback;
		try {
			AccountSettings settings = new AccountSettings();
			// A missing value gives a null certificate; a value that is not a String throws
			// ClassCastException, which the catch below turns into a SaslException.
			settings.setCertificate((String) props.get(IDP_CERTIFICATE_KEY));
			Response samlResponse = new Response(settings);
			// The response is base64 text, so decoding its bytes as US-ASCII is lossless.
			samlResponse.loadXmlFromBase64(new String(response, StandardCharsets.US_ASCII));
			callback = new VerifySamlResponseCallback(samlResponse);
			cbh.handle(new Callback[] { callback });
		} catch (Exception ex) {
			throw new SaslException("SAML response could not be verified", ex);
		}
		// A handler that never calls setVerified leaves the response unverified, and the login
		// fails.
		if (!callback.isVerified())
			throw new SaslException("SAML response not verified");
		authorizationId = callback.getSamlResponse().getNameId();
		// No challenge is returned, because the exchange ends after this one response.
		return null;
	}

	@Override
	public boolean isComplete() {
		// Stays false after a failed response, and also when the verified Response has no NameID.
		return authorizationId != null;
	}

	@Override
	public String getAuthorizationID() {
		return authorizationId;
	}

	@Override
	public byte[] unwrap(byte[] incoming, int offset, int len) {
		throw new IllegalStateException("X-SAML has no security layer");
	}

	@Override
	public byte[] wrap(byte[] outgoing, int offset, int len) {
		throw new IllegalStateException("X-SAML has no security layer");
	}

	@Override
	public Object getNegotiatedProperty(String propName) {
		return null;
	}

	@Override
	public void dispose() {
	}
}
