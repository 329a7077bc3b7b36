/*
 * A JAAS Callback that carries a SAML Response to a CallbackHandler, together with a verified
 * flag. The flag starts false and changes only through setVerified, so whoever handles the
 * callback records the outcome there.
 */
package belrilin.auth;

import com.onelogin.saml.Response;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

public class VerifySamlResponseCallback implements Callback, Serializable {

	private static final long serialVersionUID = 1L;

	private Response samlResponse;
	private boolean verified = false;
	
	public VerifySamlResponseCallback() {
	}

	public VerifySamlResponseCallback(Response resp) {
		samlResponse = resp;
	}
	
	public Response getSamlResponse() {
		return samlResponse;
	}
	
	public boolean isVerified() {
		return verified;
	}

	public void setSamlResponse(Response samlResponse) {
		this.samlResponse = samlResponse;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}
	
}
