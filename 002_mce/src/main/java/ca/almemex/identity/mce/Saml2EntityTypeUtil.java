/*
 * Signs the metadata bytes held by a SAML2EntityType with the standard XML digital signature API
 * and returns the signed document as bytes. The single method first checks that the certificate is
 * within its validity window and that both metadata and an entity reference are present. It then
 * parses the bytes with DOCTYPE refused and marks the root's ID attribute as an XML ID, so the
 * "#id" reference can be resolved. Finally it builds an enveloped, exclusively canonicalized
 * SHA-256 reference signed with RSA-SHA256, carrying the certificate in its KeyInfo, and
 * serializes the whole document back to bytes.
 */
package ca.almemex.identity.mce;

import ca.almemex.identity.mce.exceptions.Saml2SigningException;
import ca.almemex.saml2.utils.SAML2EntityType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A holder for one static method; the private constructor prevents instances.
 */
public final class Saml2EntityTypeUtil {

	/**
	 * Algorithm URI passed to newSignatureMethod, so the key given to signSaml2EntityType must be
	 * an RSA private key.
	 */
	private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

	private Saml2EntityTypeUtil() {
	}

	/**
	 * Signs the entity's CATS-compliant metadata with an enveloped signature over the
	 * EntityDescriptor, referenced by its ID, and returns the signed document. The signature, with
	 * the certificate in its KeyInfo, becomes the first child of EntityDescriptor.
	 */
	public static byte[] signSaml2EntityType(SAML2EntityType entity, PrivateKey key, X509Certificate cert)
			throws Saml2SigningException, CertificateExpiredException, CertificateNotYetValidException,
			ParserConfigurationException, SAXException, IOException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, TransformerException {
		// Runs before any parsing, so an expired or not-yet-valid certificate fails with its own
		// exception type rather than a Saml2SigningException.
		cert.checkValidity();
		byte[] metadata = entity.getMetadataFile();
		// Both null and zero-length metadata end here, with a message meant for the user.
		if (metadata == null || metadata.length == 0) {
			throw new Saml2SigningException("There is no metadata to sign");
		}
		// This value becomes the "#id" reference URI, so an empty value is refused before any
		// parsing.
		String id = entity.getEntityReference();
		if (id == null || id.isEmpty()) {
			throw new Saml2SigningException("The EntityDescriptor has no ID attribute to sign");
		}

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets the ds, md and xenc prefixes resolve, which canonicalization
		// relies on.
		dbf.setNamespaceAware(true);
		// With this feature set, any DOCTYPE in the metadata makes parse throw a SAXException.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(metadata));
		Element root = doc.getDocumentElement();
		// Without this, the DOM has no ID-typed attribute and resolving "#" + id fails during
		// sign.
		root.setIdAttribute("ID", true);

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// The order of transforms matters: the enveloped transform first removes the Signature
		// element from the digested content, so the signature can sit inside the element it signs;
		// exclusive canonicalization then normalizes what remains.
		Reference ref = fac.newReference("#" + id, fac.newDigestMethod(DigestMethod.SHA256, null),
				Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
				null, null);
		// The SignedInfo is canonicalized with exclusive canonicalization and signed with
		// RSA-SHA256; it holds the single reference built above.
		SignedInfo signedInfo = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(RSA_SHA256, null), Collections.singletonList(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// The KeyInfo holds a single X509Data with the certificate, so a verifier can take the key
		// from the signed file itself.
		KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert))));
		// Passing the root's first child as the next sibling inserts the Signature ahead of every
		// existing child of EntityDescriptor, including any leading whitespace text.
		fac.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(key, root, root.getFirstChild()));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An identity transform with default settings writes the whole document without
		// re-indenting it, so the signed content is not changed after signing.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}
}
