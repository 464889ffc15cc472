/*
 * Builds SAML 2.0 metadata XML as plain strings, along with self-signed certificates, for tests.
 * entity wraps a role descriptor in an EntityDescriptor that declares the md, ds and xenc prefixes
 * and carries the ID that signing refers to. sp and idp fill that descriptor with two key
 * descriptors from keyDescriptors, a SOAP logout endpoint, the persistent name ID format and one
 * endpoint specific to the role. Every certificate that certificate makes holds the public key of
 * the one RSA key pair created at class load, so anything signed with KEY_PAIR's private key
 * verifies against any of them.
 */
package ca.almemex.saml2.utils;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Metadata and certificates made for the tests; the metadata passes SAML2SP or SAML2IDP under
 * CATS "2" and the tests derive their cases from it by replacing text.
 */
public final class TestMetadata {
    public static final String SOAP = "urn:oasis:names:tc:SAML:2.0:bindings:SOAP";
    public static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    public static final String POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
    public static final String PERSISTENT = "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";
    /**
     * Encryption method element for AES-128-CBC with a 128-bit key size; only the encryption
     * KeyDescriptor built by keyDescriptors carries it.
     */
    public static final String AES128 = "<md:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes128-cbc\">"
            + "<xenc:KeySize>128</xenc:KeySize></md:EncryptionMethod>";
    /**
     * Generated once during class initialization and shared by every certificate and key store
     * built from this class; if generation fails, the IllegalStateException from keyPair aborts
     * class initialization.
     */
    public static final KeyPair KEY_PAIR = keyPair();

    private TestMetadata() {
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Wraps the checked exceptions from getInstance so they can escape the static
            // initializer that calls this method.
            throw new IllegalStateException(e);
        }
    }

    /** A self-signed certificate of KEY_PAIR, valid from fromDays to toDays away from now. */
    public static X509Certificate certificate(int fromDays, int toDays) throws Exception {
        // The current time in milliseconds serves both as the certificate serial number and as the
        // base of the validity window.
        long now = System.currentTimeMillis();
        // The same name is used as issuer and subject, which makes the certificate self-signed.
        X500Name name = new X500Name("CN=test");
        // Day offsets are added to now, so certificate(-10, -5) is valid from ten days ago until
        // five days ago, and checkValidity then reports it expired.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), 
                new Date(now + TimeUnit.DAYS.toMillis(fromDays)), new Date(now + TimeUnit.DAYS.toMillis(toDays)),
                name, KEY_PAIR.getPublic());
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(KEY_PAIR.getPrivate())));
    }

    public static X509Certificate validCertificate() throws Exception {
        // The window starts a day in the past and ends thirty days ahead, so checkValidity passes
        // at once.
        return certificate(-1, 30);
    }

    public static String endpoint(String element, String binding) {
        // The Location ends with the element name: endpoint("SingleLogoutService", SOAP) gives a
        // SingleLogoutService element with the SOAP binding and a location ending in
        // /SingleLogoutService.
        return "<md:" + element + " Binding=\"" + binding + "\" Location=\"https://example.org/" + element + "\"/>";
    }

    public static String keyDescriptor(String use, X509Certificate cert, String encryptionMethods) throws Exception {
        // A null use omits the use attribute; encryptionMethods is inserted as raw XML after
        // KeyInfo, and an empty string adds nothing; the certificate is embedded as base64 DER.
        return "<md:KeyDescriptor" + (use == null ? "" : " use=\"" + use + "\"") + "><ds:KeyInfo><ds:X509Data><ds:X509Certificate>"
                + Base64.getEncoder().encodeToString(cert.getEncoded())
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo>" + encryptionMethods + "</md:KeyDescriptor>";
    }

    public static String keyDescriptors(X509Certificate cert) throws Exception {
        // Both descriptors hold the same certificate; only the encryption one lists AES128.
        return keyDescriptor("signing", cert, "") + keyDescriptor("encryption", cert, AES128);
    }

    public static String entity(String descriptors) {
        // The ID value _entity is the one a signature references; tests remove this attribute to
        // trigger the missing-ID error.
        return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\""
                + " xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" entityID=\"https://example.org/entity\" ID=\"_entity\">"
                + descriptors + "</md:EntityDescriptor>";
    }

    public static String sp(X509Certificate cert) throws Exception {
        // Both signing flags are set to true; index="0" is added to the AssertionConsumerService
        // by replacing the closing "/>" of its endpoint element.
        return entity("<md:SPSSODescriptor AuthnRequestsSigned=\"true\" WantAssertionsSigned=\"true\""
                + " protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">" + keyDescriptors(cert)
                + endpoint("SingleLogoutService", SOAP) + "<md:NameIDFormat>" + PERSISTENT + "</md:NameIDFormat>"
                + endpoint("AssertionConsumerService", POST).replace("/>", " index=\"0\"/>") + "</md:SPSSODescriptor>");
    }

    public static String idp(X509Certificate cert) throws Exception {
        // Unlike sp, the IDP's role-specific endpoint is SingleSignOnService, and it uses the
        // HTTP-Redirect binding.
        return entity("<md:IDPSSODescriptor WantAuthnRequestsSigned=\"true\""
                + " protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">" + keyDescriptors(cert)
                + endpoint("SingleLogoutService", SOAP) + "<md:NameIDFormat>" + PERSISTENT + "</md:NameIDFormat>"
                + endpoint("SingleSignOnService", REDIRECT) + "</md:IDPSSODescriptor>");
    }
}
