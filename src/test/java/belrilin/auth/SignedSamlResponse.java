/*
 * Builds SAML Responses the way an IdP signs them. A minimal Response with one Assertion holding
 * the NameID is parsed namespace-aware and signed with an enveloped XML signature over the whole
 * Response, using the private key of a keystore alias. The signed document is then serialized back
 * to text. certificate returns the matching certificate, so a Response verifies only against the
 * certificate of the alias that signed it. Both methods reload the keystore from the classpath on
 * each call.
 */
package belrilin.auth;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** SAML Responses signed as an IdP signs them, with a key of the test keystore saml-test.p12. */
public class SignedSamlResponse {

	/**
	 * Opens both the keystore and the private keys inside it.
	 */
	private static final char[] PASSWORD = "changeit".toCharArray();

	private static KeyStore keyStore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = SignedSamlResponse.class.getResourceAsStream("/saml-test.p12")) {
			keyStore.load(in, PASSWORD);
		}
		return keyStore;
	}

	/** The certificate of alias, base64 DER. */
	public static String certificate(String alias) throws Exception {
		return Base64.getEncoder().encodeToString(keyStore().getCertificate(alias).getEncoded());
	}

	/** A Response for nameId, signed (enveloped) with the key of alias. */
	public static String sign(String alias, String nameId) throws Exception {
		// The ID value response-1 is the target of the "#response-1" reference below.
		String xml = "<samlp:Response xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol' ID='response-1' Version='2.0'>"
				+ "<saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion' ID='assertion-1'><saml:Subject>"
				+ "<saml:NameID>" + nameId + "</saml:NameID></saml:Subject></saml:Assertion></samlp:Response>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed so that the prefixed SAML elements, and the signature added later, resolve to
		// their namespaces.
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		// Marks ID as a DOM id attribute; without this the same-document reference #response-1
		// cannot be resolved when signing.
		doc.getDocumentElement().setIdAttribute("ID", true);
		XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
		// The enveloped transform leaves the Signature element out of its own digest. Exclusive
		// canonicalization then normalizes the Response before the SHA-256 digest.
		Reference ref = signatures.newReference("#response-1", signatures.newDigestMethod(DigestMethod.SHA256, null),
				List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		// SignedInfo is itself canonicalized with exclusive c14n and signed with RSA-SHA256.
		SignedInfo signedInfo = signatures.newSignedInfo(
				signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				signatures.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(ref));
		PrivateKey key = (PrivateKey) keyStore().getKey(alias, PASSWORD);
		// The Response root is given as the parent, so the Signature is appended as its last
		// child, inside what it signs.
		signatures.newXMLSignature(signedInfo, null).sign(new DOMSignContext(key, doc.getDocumentElement()));
		StringWriter out = new StringWriter();
		// An identity transform serializes the signed DOM unchanged, signature included.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}
}
