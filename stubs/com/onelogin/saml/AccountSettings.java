// Stand-in for the old OneLogin Java SAML toolkit (not its code): the identity provider's
// certificate that responses are checked against.
package com.onelogin.saml;

public class AccountSettings {

	private String certificate;

	/** The certificate, base64 DER. */
	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getCertificate() {
		return certificate;
	}
}
