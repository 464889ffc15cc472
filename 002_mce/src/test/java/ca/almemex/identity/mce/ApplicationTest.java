/*
 * Integration tests that start the whole application once on a free port and act as a browser
 * through one shared HTTP client. Before each post they read the CSRF token from the form page,
 * and they follow redirects even after POST. Helpers build the multipart validation and signing
 * forms, and signedViaApp checks a signed result both in the results folder and through its
 * download link. The tests cover making SP and IDP metadata compliant and signed, refusing
 * unsigned or altered metadata, fetching metadata by URL, key store and password faults, the
 * results list and download, and key generation. The AfterClass method stops the application
 * through /exit and checks that its context shuts down.
 */
package ca.almemex.identity.mce;

import static ca.almemex.saml2.utils.TestMetadata.*;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import ca.almemex.identity.mce.web.config.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives the running application as a browser does: session cookie, CSRF token from each form,
 * redirects followed.
 */
public class ApplicationTest {
    /**
     * The root URL, built from the port the server actually bound, because port 0 asks for any
     * free port.
     */
    private static String base;
    /**
     * Shared by all tests, so its cookies carry the session from the GET that reads a form's CSRF
     * token to the POST that sends it.
     */
    private static CloseableHttpClient browser;
    private static X509Certificate cert;
    /**
     * A PKCS12 store holding one entry, signer, for cert and KEY_PAIR's private key; the store and
     * key passwords are both "secret".
     */
    private static byte[] p12;

    @BeforeClass
    public static void start() throws Exception {
        Application.main(new String[] {"--server.port=0", "--mce.metadata-url.allowed-hosts=127.0.0.1"});
        // Spring Boot publishes the bound port under local.server.port once the server is running.
        base = "http://localhost:" + AppConfig.appContext.getEnvironment().getProperty("local.server.port");
        // LaxRedirectStrategy also follows redirects after POST, so each post returns the page the
        // application redirects to.
        browser = HttpClients.custom().setRedirectStrategy(new LaxRedirectStrategy()).build();
        cert = validCertificate();
        p12 = keyStore("PKCS12", cert, "secret", "secret");
    }

    @AfterClass
    public static void exitClosesTheApplication() throws Exception {
        // The application may close the connection while answering /exit, so an IOException here
        // is expected and ignored.
        try {
            get("/exit");
        } catch (IOException closedWhileAnswering) {
        }
        // Polls at most 100 times, 100 ms apart, giving the context about ten seconds to stop
        // before the assertion.
        for (int wait = 0; wait < 100 && AppConfig.appContext.isActive(); wait++) {
            Thread.sleep(100);
        }
        assertFalse(AppConfig.appContext.isActive());
    }

    /**
     * Builds an in-memory key store with the single alias signer, holding KEY_PAIR's private key
     * and a one-certificate chain; storePassword protects the store and keyPassword protects the
     * entry.
     */
    private static byte[] keyStore(String type, X509Certificate cert, String storePassword, String keyPassword) throws Exception {
        KeyStore store = KeyStore.getInstance(type);
        // Loading from null initializes an empty store, which KeyStore requires before
        // setKeyEntry.
        store.load(null, null);
        store.setKeyEntry("signer", KEY_PAIR.getPrivate(), keyPassword.toCharArray(), new Certificate[] {cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, storePassword.toCharArray());
        return out.toByteArray();
    }

    private static HttpResponse send(String path) throws IOException {
        return browser.execute(new HttpGet(base + path));
    }

    private static String get(String path) throws IOException {
        return EntityUtils.toString(send(path).getEntity());
    }

    private static String find(String regex, String page) {
        Matcher matcher = Pattern.compile(regex).matcher(page);
        // Returns the first capture group of the first match, or null when the page has no match.
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The CSRF token of the form that formPath shows. */
    private static String csrf(String formPath) throws IOException {
        // The pattern expects the name attribute before value in the hidden _csrf input.
        return find("name=\"_csrf\" value=\"([^\"]+)\"", get(formPath));
    }

    /** Opens formPath, then posts the form to action with its CSRF token. */
    private static String post(String formPath, String action, MultipartEntityBuilder form) throws IOException {
        HttpPost post = new HttpPost(base + action);
        // The form page is fetched for its token before the post is sent, and the token is
        // appended as one more text part.
        post.setEntity(form.addTextBody("_csrf", csrf(formPath)).build());
        return EntityUtils.toString(browser.execute(post).getEntity());
    }

    private static String post(String formPath, String action, String... fields) throws IOException {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("_csrf", csrf(formPath)));
        // fields alternate name and value; an odd count throws ArrayIndexOutOfBoundsException at
        // fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            pairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        HttpPost post = new HttpPost(base + action);
        post.setEntity(new UrlEncodedFormEntity(pairs));
        return EntityUtils.toString(browser.execute(post).getEntity());
    }

    private static MultipartEntityBuilder form(String entityType, String catsSpec, String metadata) {
        // The metadata is uploaded as a UTF-8 text/xml file named metadata.xml.
        return MultipartEntityBuilder.create().addTextBody("entityType", entityType).addTextBody("catsSpec", catsSpec)
                .addBinaryBody("mdFile", metadata.getBytes(StandardCharsets.UTF_8), ContentType.TEXT_XML, "metadata.xml");
    }

    private static MultipartEntityBuilder signForm(String entityType, String metadata, byte[] store, String fileName, String password) {
        // signFlag "on" mimics a ticked checkbox, and the CATS spec is fixed at "2"; the key store
        // goes up as a binary file under fileName.
        return form(entityType, "2", metadata).addTextBody("signFlag", "on").addTextBody("keyStorePassword", password)
                .addBinaryBody("keyStoreFile", store, ContentType.DEFAULT_BINARY, fileName);
    }

    private static String validate(MultipartEntityBuilder form) throws IOException {
        return post("/metadata-validate", "/validate", form);
    }

    private static String validateUrl(String url) throws IOException {
        // No mdFile part is sent; the application has to fetch the metadata from mdURL itself.
        return validate(MultipartEntityBuilder.create().addTextBody("entityType", "SP").addTextBody("catsSpec", "2").addTextBody("mdURL", url));
    }

    /** The name of the result the results page offers for download after signing. */
    private static String resultName(String resultsPage) {
        // Relies on the exact label text followed by the download link; the captured name is the
        // part after /results/download/.
        return find("Signed compliant metadata:</span>\\s*<a href=\"/results/download/([^\"]+)\"", resultsPage);
    }

    private static String signedViaApp(String entityType, String metadata) throws Exception {
        String name = resultName(validate(signForm(entityType, metadata, p12, "store.p12", "secret")));
        // A result named N is stored as md-N.xml in the results folder.
        File file = Paths.get(AppConfig.MCEWEB_RESULTS_DIR, "md-" + name + ".xml").toFile();
        assertTrue(new VerifySignature().verify(file));
        String signed = get("/results/download/" + name);
        // The Signature, with any prefix, must be the first element inside EntityDescriptor, with
        // at most whitespace before it.
        assertTrue(Pattern.compile("EntityDescriptor [^>]*>\\s*<(\\w+:)?Signature[ >]").matcher(signed).find());
        return signed;
    }

    private static void assertValid(String entityType, String signed) throws Exception {
        assertTrue(new VerifySignature().verifyMetaFileSignature(new ByteArrayInputStream(signed.getBytes(StandardCharsets.UTF_8))));
        // The signed output is validated again, this time without signing, under CATS "2".
        assertThat(validate(form(entityType, "2", signed)), containsString("<p>Metadata is Valid.</p>"));
    }

    @Test
    public void landingAndHelpPages() throws Exception {
        String index = get("/");
        assertThat(index, containsString("1.0.8NS"));
        assertThat(index, containsString("href=\"/metadata-validate\""));
        // The help page must show the 2K-Toolkit folder path under the user's home directory.
        assertThat(get("/help"), containsString(Paths.get(System.getProperty("user.home"), "2K-Toolkit").toString()));
    }

    @Test
    public void spMadeCompliantSignedAndValid() throws Exception {
        // The SP is uploaded with AuthnRequestsSigned="false", so finding "true" in the output
        // shows the application rewrote it to make it compliant.
        String signed = signedViaApp("SP", sp(cert).replace("AuthnRequestsSigned=\"true\"", "AuthnRequestsSigned=\"false\""));
        assertThat(signed, containsString("AuthnRequestsSigned=\"true\""));
        assertValid("SP", signed);
    }

    @Test
    public void idpMadeCompliantSignedAndValid() throws Exception {
        // Here the attribute is removed entirely, and the application must add it back.
        String signed = signedViaApp("IDP", idp(cert).replace("WantAuthnRequestsSigned=\"true\"", ""));
        assertThat(signed, containsString("WantAuthnRequestsSigned=\"true\""));
        assertValid("IDP", signed);
    }

    @Test
    public void unsignedOrAlteredMetadataIsRefusedOnTheForm() throws Exception {
        // idp only has a SOAP SingleLogoutService, so under "1/2" the missing HTTP-Redirect logout
        // endpoint is reported; the page also keeps the chosen entity type and spec selected.
        String page = validate(form("IDP", "1/2", idp(cert)));
        assertThat(page, containsString("Missing SingleLogoutService HTTP-Redirect Binding."));
        assertThat(page, containsString("<option selected=\"selected\" value=\"IDP\">"));
        assertThat(page, containsString("<option selected=\"selected\" value=\"1/2\">"));
        // Unsigned SP metadata fails under CATS "2".
        assertThat(validate(form("SP", "2", sp(cert))), containsString("Missing signature on EntityDescriptor element in metadata."));
        // Changing the entityID after signing alters the digested content, so the reference no
        // longer matches.
        String altered = signedViaApp("SP", sp(cert)).replace("https://example.org/entity", "https://example.org/other");
        assertThat(validate(form("SP", "2", altered)), containsString("Signature reference Failed to validate."));
    }

    @Test
    public void metadataFromUrl() throws Exception {
        // Declared final so the handler lambda can capture it.
        final byte[] signed = signedViaApp("SP", sp(cert)).getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sp.xml", exchange -> {
            exchange.sendResponseHeaders(200, signed.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(signed);
            }
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/sp.xml");
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            assertThat(validateUrl(url + "/sp.xml"), containsString("<p>Metadata is Valid.</p>"));
            // The application must follow the redirect from /moved to /sp.xml.
            assertThat(validateUrl(url + "/moved"), containsString("<p>Metadata is Valid.</p>"));
            // localhost is not among the allowed hosts, so its loopback address is refused
            assertThat(validateUrl("http://localhost:" + server.getAddress().getPort() + "/sp.xml"), containsString("Metadata URL is invalid"));
            // The JDK HttpServer answers 404 for a path with no context, which the application
            // reports as an invalid URL.
            assertThat(validateUrl(url + "/missing.xml"), containsString("Metadata URL is invalid"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void keyPasswordStep() throws Exception {
        // The store and key passwords differ, so the store opens with "storepw" but the key does
        // not, and the application asks for the alias and key password in an extra step.
        byte[] jks = keyStore("JKS", cert, "storepw", "keypw");
        String page = validate(signForm("SP", sp(cert), jks, "store.jks", "storepw"));
        assertThat(page, containsString("name=\"alias\" value=\"signer\""));
        String form = "/validate-info?alias=signer";
        // An empty, a wrong and a correct key password are posted in turn; only the last produces
        // a result.
        assertThat(post(form, "/validate-info", "alias", "signer", "aliasPw", ""), containsString("A password is required"));
        assertThat(post(form, "/validate-info", "alias", "signer", "aliasPw", "wrong"), containsString("Invalid password"));
        String name = resultName(post(form, "/validate-info", "alias", "signer", "aliasPw", "keypw"));
        assertTrue(new VerifySignature().verify(Paths.get(AppConfig.MCEWEB_RESULTS_DIR, "md-" + name + ".xml").toFile()));
    }

    @Test
    public void signingFaultsShownOnTheForm() throws Exception {
        String sp = sp(cert);
        assertThat(validate(signForm("SP", sp, p12, "store.p12", "wrong")), containsString("Incorrect key store password"));
        // "nobody" is not an alias in the store.
        assertThat(validate(signForm("SP", sp, p12, "store.p12", "secret").addTextBody("keyStoreAlias", "nobody")),
                containsString("No key alias found"));
        byte[] expired = keyStore("PKCS12", certificate(-10, -5), "secret", "secret");
        assertThat(validate(signForm("SP", sp, expired, "store.p12", "secret")), containsString("The selected certificate has expired"));
        assertThat(validate(form("SP", "2", sp).addTextBody("signFlag", "on")), containsString("No key store file selected"));
        // Removing the ID attribute empties the entity reference, triggering the
        // Saml2SigningException message from the signing utility.
        assertThat(validate(signForm("SP", sp.replace(" ID=\"_entity\"", ""), p12, "store.p12", "secret")),
                containsString("The EntityDescriptor has no ID attribute to sign"));
    }

    @Test
    public void resultsListedAndDownloaded() throws Exception {
        String name = resultName(validate(signForm("SP", sp(cert), p12, "store.p12", "secret")));
        // Twelve older files, last modified 1 to 12 hours ago, so the new signed result is the
        // newest.
        for (int i = 0; i < 12; i++) {
            File old = Files.createTempFile(Paths.get(AppConfig.MCEWEB_RESULTS_DIR), "md-", ".xml").toFile();
            assertTrue(old.setLastModified(System.currentTimeMillis() - 3_600_000L * (i + 1)));
        }
        String results = get("/results");
        assertThat(results, containsString("href=\"/results/download/" + name + "\""));
        // Splitting on "<li>" yields one more piece than there are items, so this checks that
        // exactly ten results are listed.
        assertEquals(10, results.split("<li>").length - 1);

        HttpResponse download = send("/results/download/" + name);
        // By default the result is sent as an attachment under a fixed file name, with the same
        // bytes as the stored file.
        assertEquals("attachment; filename=compliant-metadata.xml", download.getFirstHeader("Content-Disposition").getValue());
        assertEquals(new String(Files.readAllBytes(Paths.get(AppConfig.MCEWEB_RESULTS_DIR, "md-" + name + ".xml")), StandardCharsets.UTF_8),
                EntityUtils.toString(download.getEntity()));
        HttpResponse view = send("/results/download/" + name + "?view=1");
        // Consuming the body releases the shared client's connection before the next request.
        EntityUtils.consume(view.getEntity());
        // With a view parameter the result is served without a Content-Disposition header.
        assertNull(view.getFirstHeader("Content-Disposition"));

        HttpResponse missing = send("/results/download/nosuch");
        assertEquals(404, missing.getStatusLine().getStatusCode());
        assertThat(EntityUtils.toString(missing.getEntity()), containsString("<h1>Error</h1>"));
    }

    @Test
    public void genKeys() throws Exception {
        String page = post("/gen-keys", "/gen-keys-response", "commonName", "test server", "keySignPassword", "a",
                "keySignPassword2", "a", "keyCryptPassword", "b", "keyCryptPassword2", "b");
        for (String kind : new String[] {"Signing key", "Signing CSR", "Encryption key", "Encryption CSR"}) {
            String path = find(kind + ": <code>([^<]+)</code>", page);
            // Each output's file path appears in a code element next to its label, and the file it
            // names is read here.
            String pem = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            // Keys must be PEM-encoded encrypted private keys, and the two CSRs must be
            // certificate requests.
            assertThat(pem, containsString(kind.endsWith("key") ? "BEGIN ENCRYPTED PRIVATE KEY" : "BEGIN CERTIFICATE REQUEST"));
        }
        // A common name containing a comma must still succeed.
        assertThat(post("/gen-keys", "/gen-keys-response", "commonName", "Smith, John", "keySignPassword", "a",
                "keySignPassword2", "a", "keyCryptPassword", "b", "keyCryptPassword2", "b"), containsString("<h1>Generated Keys</h1>"));
        page = post("/gen-keys", "/gen-keys-response", "commonName", "test", "keySignPassword", "a",
                "keySignPassword2", "a", "keyCryptPassword", "b", "keyCryptPassword2", "c");
        assertThat(page, containsString("Please ensure Encryption key password and Encryption confirm password fields are the same"));
        // A password mismatch must show the error and produce no keys.
        assertThat(page, not(containsString("<h1>Generated Keys</h1>")));
    }

    @Test
    public void genKeysFaultsWhenTheFolderCannotBeUsed() throws Exception {
        Path folder = Paths.get(AppConfig.MCEWEB_DIR);
        Path home = folder.getParent();
        Path moved = Paths.get(home + ".moved");
        String[] fields = {"commonName", "test", "keySignPassword", "a", "keySignPassword2", "a", "keyCryptPassword", "b",
                "keyCryptPassword2", "b"};
        // Moves the whole parent folder to "<home>.moved" so the finally block can restore it.
        Files.move(home, moved);
        try {
            assertThat(post("/gen-keys", "/gen-keys-response", fields), containsString("Unable to create a directory"));
            Files.createDirectories(home);
            // A plain file in the folder's place means the folder cannot be used as a directory.
            Files.createFile(folder);
            assertThat(post("/gen-keys", "/gen-keys-response", fields), containsString("Unable to create the keys and CSRs"));
        } finally {
            Files.deleteIfExists(folder);
            Files.deleteIfExists(home);
            Files.move(moved, home);
        }
    }
}
