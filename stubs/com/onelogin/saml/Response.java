// Stand-in for the old OneLogin Java SAML toolkit (not its code): a SAML 2.0 Response, valid when
// the NameID lies in an element that an enveloped XML signature by the configured certificate covers.
package com.onelogin.saml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Response {

	private static final Logger log = Logger.getLogger(Response.class.getName());
	private static final String ASSERTION_XMLNS = "urn:oasis:names:tc:SAML:2.0:assertion";

	private final X509Certificate certificate;
	private Document document;

	public Response(AccountSettings accountSettings) throws CertificateException {
		byte[] der = Base64.getMimeDecoder().decode(accountSettings.getCertificate());
		certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	public void loadXmlFromBase64(String response) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(response)));
		NodeList all = document.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			Element elem = (Element) all.item(i);
			if (elem.hasAttribute("ID"))
				elem.setIdAttribute("ID", true);
		}
	}

	public boolean isValid() {
		Node nameId = nameIdElement();
		if (nameId == null)
			return false;
		NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		boolean covered = false;
		try {
			for (int i = 0; i < signatures.getLength(); i++) {
				Element signed = (Element) signatures.item(i).getParentNode();
				DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signatures.item(i));
				XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
				if (!signature.validate(context))
					return false;
				for (Object ref : signature.getSignedInfo().getReferences())
					if (!("#" + signed.getAttribute("ID")).equals(((Reference) ref).getURI()))
						return false;
				for (Node node = nameId; node != null; node = node.getParentNode())
					covered |= node == signed;
			}
		} catch (Exception ex) {
			log.log(Level.FINE, "signature could not be checked", ex);
			return false;
		}
		return covered;
	}

	public String getNameId() {
		Node nameId = nameIdElement();
		return nameId == null ? null : nameId.getTextContent();
	}

	private Node nameIdElement() {
		return document.getElementsByTagNameNS(ASSERTION_XMLNS, "NameID").item(0);
	}
}
