/*
 * Exercises SAML2EntityFactory on SP and IdP metadata, covering both the plain checking path and
 * the compliant rewriting path at CATS levels "2" and "1/2". Most tests start from valid shared
 * metadata, break it with string replacements, and compare the exception's type code and message
 * through fault. The rewrite tests feed cluttered metadata into the compliant path and then parse
 * the output again with compliance off, so the rewritten XML must pass the plain checks. The
 * certificate and both metadata strings are static state, built once in makeMetadata before any
 * test runs.
 */
package ca.almemex.saml2.utils;

import static ca.almemex.saml2.utils.TestMetadata.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SAML2EntityFactoryTest {
    /**
     * The replace calls below only take effect if the metadata contains this exact
     * SingleLogoutService text.
     */
    private static final String SOAP_SLO = endpoint("SingleLogoutService", SOAP);
    private static final String REDIRECT_SLO = endpoint("SingleLogoutService", REDIRECT);
    /**
     * Code 13 followed by the message built in CATSCompliantSAML2IDP.initialize from the two level
     * constants; the tests expect the same text on the SP path.
     */
    private static final String INVALID_CATS = "13 Invalid CATS specification provided. Supported CATS values are 2 and 1/2 Transitional";

    private static X509Certificate cert;
    private static String sp;
    private static String idp;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void makeMetadata() throws Exception {
        // One certificate serves every signing and encryption key of both metadata strings, so
        // each test can compare getMetaDataCerts() entries with it.
        cert = validCertificate();
        sp = sp(cert);
        idp = idp(cert);
    }

    private static SAML2EntityType parse(String xml, boolean signed, String cats, String type, boolean compliant) throws Exception {
        // type selects SP or IDP parsing, and compliant selects the rewriting classes.
        return SAML2EntityFactory.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), signed, cats, type, compliant);
    }

    /** The code and message of the fault, as the web application shows it. */
    private static String fault(String xml, String cats, String type, boolean compliant) throws Exception {
        try {
            // Always parses with signed false, so a signature check never hides the fault under
            // test.
            parse(xml, false, cats, type, compliant);
        } catch (SAML2ParseException e) {
            return e.getExceptionType() + " " + e.getExceptionMsg();
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("accepted: " + xml);
        return null;
    }

    /** The role descriptors of the metadata, without its EntityDescriptor. */
    private static String inner(String xml) {
        // Example: "<md:EntityDescriptor entityID="x"><a/></md:EntityDescriptor>" becomes "<a/>",
        // ready to be spliced into another entity.
        return xml.replaceAll("</?md:EntityDescriptor[^>]*>", "");
    }

    private static String text(SAML2EntityType entity) {
        return new String(entity.getMetadataFile(), StandardCharsets.UTF_8);
    }

    @Test
    public void compliantMetadataPassesUnderBothLevels() throws Exception {
        File file = folder.newFile("sp.xml");
        Files.write(file.toPath(), sp.getBytes(StandardCharsets.UTF_8));
        // parseXML is the file-based entry point; the lowercase type "sp" below is accepted as
        // well.
        SAML2EntityType entity = SAML2EntityFactory.parseXML(file, false, "2", "SP");
        assertEquals("https://example.org/entity", entity.getEntityID());
        assertEquals(cert, entity.getMetaDataCerts().get("signing"));
        // Under "1/2", a Redirect SingleLogoutService in place of the SOAP one passes.
        assertEquals(cert, parse(sp.replace(SOAP_SLO, REDIRECT_SLO), false, "1/2", "sp", false).getMetaDataCerts().get("encryption"));

        entity = parse(idp, false, "2", "IDP", false);
        assertTrue(entity instanceof SAML2IDP);
        assertEquals(cert, entity.getMetaDataCerts().get("signing"));
        assertEquals(cert, parse(idp.replace(SOAP_SLO, SOAP_SLO + REDIRECT_SLO), false, "1/2", "IDP", false).getMetaDataCerts().get("encryption"));

        // An unknown type returns null instead of throwing, on both entry points and with
        // compliant either true or false.
        assertNull(parse(sp, false, "2", "AA", false));
        assertNull(SAML2EntityFactory.parseXML(file, false, "2", "AA", true));
    }

    @Test
    public void spFaults() throws Exception {
        try {
            // signed true on unsigned metadata must fail with MISSING_SIGNATURE.
            parse(sp, true, "2", "SP", false);
            fail("unsigned metadata accepted");
        } catch (SAML2ParseException e) {
            assertEquals(SAML2ParseException.MISSING_SIGNATURE, e.getExceptionType());
        }
        assertEquals(INVALID_CATS, fault(sp, "3", "SP", false));
        // The same swap that passed under "1/2" above is rejected under "2".
        assertEquals("13 SingleLogoutService HTTP-Redirect binding is not allowed in CATS 2.0.",
                fault(sp.replace(SOAP_SLO, REDIRECT_SLO), "2", "SP", false));
        assertEquals("13 Missing SingleLogoutService HTTP-Redirect Binding.", fault(sp, "1/2", "SP", false));
        assertEquals("13 SingleLogoutService element contains invalid binding. Only SOAP and HTTP-Redirect binding are allowed.",
                fault(sp.replace(SOAP_SLO, endpoint("SingleLogoutService", POST)), "2", "SP", false));
        assertEquals("13 Too many SingleLogoutService elements with SOAP binding.",
                fault(sp.replace(SOAP_SLO, SOAP_SLO + SOAP_SLO), "2", "SP", false));
        assertEquals("13 Invalid number of AssertionConsumerService elements.",
                fault(sp.replace("</md:SPSSODescriptor>", endpoint("AssertionConsumerService", POST) + "</md:SPSSODescriptor>"), "2", "SP", false));
        assertEquals("13 Missing NameIDFormat element.", fault(sp.replaceAll("<md:NameIDFormat>.*</md:NameIDFormat>", ""), "2", "SP", false));
        assertEquals("13 AuthnRequestsSigned must be true.", fault(sp.replace("AuthnRequestsSigned=\"true\"", ""), "2", "SP", false));
        assertEquals("13 Invalid encryption algorithm in key descriptor", fault(sp.replace("aes128-cbc", "aes256-cbc"), "2", "SP", false));
        assertEquals("7 Invalid number of key descriptor(s) in metadata.",
                fault(sp.replace("use=\"encryption\"", "use=\"signing\""), "2", "SP", false));
        assertEquals("3 Invalid certificate in metadata.", fault(sp(certificate(-10, -5)), "2", "SP", false));
        // Code 12 is expected when an IDPSSODescriptor comes before the SPSSODescriptor.
        assertEquals("12 Invalid descriptor type in metadata.", fault(entity(inner(idp) + inner(sp)), "2", "SP", false));
    }

    @Test
    public void idpFaults() throws Exception {
        // The plain path rejects what the compliant path rewrites: a missing
        // WantAuthnRequestsSigned fails here.
        assertEquals("13 WantAuthnRequestsSigned must be true.", fault(idp.replace("WantAuthnRequestsSigned=\"true\"", ""), "2", "IDP", false));
        assertEquals("13 Missing SingleLogoutService HTTP-Redirect Binding.", fault(idp, "1/2", "IDP", false));
        assertEquals("13 Invalid SingleSignOnService binding.",
                fault(idp.replace(endpoint("SingleSignOnService", REDIRECT), endpoint("SingleSignOnService", POST)), "2", "IDP", false));
        assertEquals("13 Invalid number of SingleSignOnService elements.",
                fault(idp.replace("</md:IDPSSODescriptor>", endpoint("SingleSignOnService", REDIRECT) + "</md:IDPSSODescriptor>"), "2", "IDP", false));
        assertEquals("13 Missing NameIDFormat element.", fault(idp.replaceAll("<md:NameIDFormat>.*</md:NameIDFormat>", ""), "2", "IDP", false));
        assertEquals("13 Invalid NameIDFormat.", fault(idp.replace(PERSISTENT, "transient"), "2", "IDP", false));
        // rsa-1_5 fails on this path, whereas the compliant path removes it.
        assertEquals("13 Invalid encryption algorithm in key descriptor", fault(idp.replace("aes128-cbc", "rsa-1_5"), "2", "IDP", false));
        // A missing KeySize fails here, whereas the compliant path fills it in from the algorithm.
        assertEquals("13 Missing encryption key size in key descriptor", fault(idp.replace("<xenc:KeySize>128</xenc:KeySize>", ""), "2", "IDP", false));
        assertEquals("3 Invalid certificate in metadata.", fault(idp(certificate(5, 10)), "2", "IDP", false));
        assertEquals("16 Missing IDPSSODescriptor element in metadata.", fault(entity(""), "2", "IDP", false));
    }

    @Test
    public void compliantSpRewritePassesSAML2SP() throws Exception {
        // Clutters the SP metadata with an unsigned AuthnRequests flag, aes256 without a KeySize,
        // extra and duplicate SingleLogoutService endpoints, an ArtifactResolutionService, a
        // transient NameIDFormat, a Redirect AssertionConsumerService and the IdP's descriptor.
        String messy = sp.replace("AuthnRequestsSigned=\"true\" WantAssertionsSigned=\"true\"", "AuthnRequestsSigned=\"false\"")
                .replace(AES128, AES128.replace("aes128", "aes256").replace("<xenc:KeySize>128</xenc:KeySize>", ""))
                .replace(SOAP_SLO, endpoint("ArtifactResolutionService", SOAP).replace("/>", " index=\"0\"/>")
                        + endpoint("SingleLogoutService", POST) + SOAP_SLO + SOAP_SLO + REDIRECT_SLO + REDIRECT_SLO)
                .replace("<md:NameIDFormat>", "<md:NameIDFormat>transient</md:NameIDFormat><md:NameIDFormat>")
                .replace("<md:AssertionConsumerService", endpoint("AssertionConsumerService", REDIRECT).replace("/>", " index=\"1\"/>")
                        + "<md:AssertionConsumerService")
                .replace("</md:EntityDescriptor>", inner(idp) + "</md:EntityDescriptor>");
        SAML2EntityType strict = parse(messy, true, "2", "SP", true);
        assertTrue(strict instanceof CATSCompliantSAML2SP);
        // The strict rewrite must pass the plain SP checks and keep the signing certificate.
        assertEquals(cert, parse(text(strict), false, "2", "SP", false).getMetaDataCerts().get("signing"));
        assertFalse(text(strict).contains(REDIRECT));
        parse(text(parse(messy, true, "1/2", "SP", true)), false, "1/2", "SP", false);
        // The level is checked on the compliant path too.
        assertEquals(INVALID_CATS, fault(messy, "3", "SP", true));
    }

    @Test
    public void compliantIdpRewritePassesSAML2IDP() throws Exception {
        // Trace: the added signing descriptor comes first, so it is kept and the original signing
        // one is removed; rsa-1_5 is dropped, and POST and duplicate endpoints are removed.
        // NameIDFormat becomes persistent alone, and the SP descriptor is removed.
        String messy = idp.replace("WantAuthnRequestsSigned=\"true\"", "WantAuthnRequestsSigned=\"false\"")
                .replace("protocol\">", "protocol\"><md:Extensions/>" + keyDescriptor("signing", cert, ""))
                .replace(AES128, "<md:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#rsa-1_5\"/>"
                        + "<md:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes256-cbc\"/>")
                .replace(SOAP_SLO, endpoint("SingleLogoutService", POST) + SOAP_SLO + SOAP_SLO + REDIRECT_SLO + REDIRECT_SLO
                        + endpoint("ManageNameIDService", REDIRECT) + endpoint("ManageNameIDService", SOAP) + endpoint("ManageNameIDService", SOAP))
                .replace("<md:NameIDFormat>", "<md:NameIDFormat>transient</md:NameIDFormat><md:NameIDFormat>")
                .replace("<md:SingleSignOnService", endpoint("SingleSignOnService", POST) + "<md:SingleSignOnService")
                .replace("</md:IDPSSODescriptor>", endpoint("SingleSignOnService", REDIRECT) + "</md:IDPSSODescriptor>")
                .replace("</md:EntityDescriptor>", inner(sp) + "</md:EntityDescriptor>");
        SAML2EntityType strict = parse(messy, true, "2", "IDP", true);
        assertTrue(strict instanceof CATSCompliantSAML2IDP);
        // The rewritten XML must pass the plain IdP checks, and its encryption key still carries
        // the shared certificate.
        assertEquals(cert, parse(text(strict), false, "2", "IDP", false).getMetaDataCerts().get("encryption"));
        assertFalse(text(strict).contains("rsa-1_5"));
        // aes256-cbc had no KeySize and receives 256 from ENCRYPTION_KEY_SIZES.
        assertTrue(text(strict).contains("KeySize>256<"));
        // The empty md:Extensions added above is dropped.
        assertFalse(text(strict).contains("Extensions"));
        // Under "1/2", the first Redirect SingleLogoutService is kept, which satisfies the plain
        // "1/2" check.
        parse(text(parse(messy, true, "1/2", "IDP", true)), false, "1/2", "IDP", false);

        File file = folder.newFile("idp.xml");
        // With the EncryptionMethod removed, handleEncryptionMethods finds an empty list and adds
        // aes128-cbc with KeySize 128.
        Files.write(file.toPath(), idp.replace(AES128, "").getBytes(StandardCharsets.UTF_8));
        String added = text(SAML2EntityFactory.parseXML(file, false, "2", "IDP", true));
        assertTrue(added.contains("aes128-cbc") && added.contains("KeySize>128<"));
    }

    @Test
    public void compliantIdpFaults() throws Exception {
        // "1" is neither level, so initialize throws before it binds the metadata.
        assertEquals(INVALID_CATS, fault(idp, "1", "IDP", true));
        // SP metadata has no IDPSSODescriptor; initialize removes its SPSSODescriptor and throws
        // code 16.
        assertEquals("16 Missing IDPSSODescriptor element in metadata.", fault(sp, "2", "IDP", true));
        // The expected message shows that the SOAP endpoint is the only SingleLogoutService, so
        // removing it empties the list.
        assertEquals("13 Missing SingleLogoutService elements.", fault(idp.replace(SOAP_SLO, ""), "2", "IDP", true));
        // Under "2", the lone Redirect endpoint is removed and no SOAP endpoint remains.
        assertEquals("13 Missing SOAP SingleLogoutService element. This element is required by CATS 2.0",
                fault(idp.replace(SOAP_SLO, REDIRECT_SLO), "2", "IDP", true));
        // No Redirect SingleLogoutService is present, and "1/2" requires one.
        assertEquals("13 Missing HTTP-Redirect SingleLogoutService element. This element is required by CATS 1/2 Transitional.",
                fault(idp, "1/2", "IDP", true));
        // Every Redirect binding becomes POST, so keepFirst empties SingleSignOnService, while the
        // SOAP SingleLogoutService still passes the checks before it.
        assertEquals("13 Missing SingleSignOnService element.", fault(idp.replace("bindings:HTTP-Redirect", "bindings:HTTP-POST"), "2", "IDP", true));
        // Without a use attribute getUse() is null, which leads to the MISSING_KEYDESCRIPTOR
        // throw, code 7.
        assertEquals("7 Invalid number of key descriptor(s) in metadata.", fault(idp.replace(" use=\"encryption\"", ""), "2", "IDP", true));
        // The second signing descriptor is removed and no encryption one exists, so the result is
        // the same code 7.
        assertEquals("7 Invalid number of key descriptor(s) in metadata.", fault(idp.replace("use=\"encryption\"", "use=\"signing\""), "2", "IDP", true));
        // A certificate that checkValidity rejects gives INVALID_CERTIFICATE, code 3.
        assertEquals("3 Invalid certificate in metadata.", fault(idp(certificate(-10, -5)), "2", "IDP", true));
    }
}
