/*
 * Handles the metadata form post. It takes SAML2 metadata from an uploaded file or from an http(s)
 * URL. It then either parses the metadata and checks its signature, or parses it and signs it with
 * a key from an uploaded PKCS12 or JKS keystore. Most failures end in
 * MetadataValidationController.redirectTo with a message and the user's form choices, and a
 * successful run forwards to /results with a ValidationResult request attribute. When the keystore
 * loads but the chosen key cannot be read with the keystore password, control passes by forward to
 * ValidateInfoController, carrying the parsed entity, keystore and alias.
 */
package ca.almemex.identity.mce.web.controllers;

import ca.almemex.identity.mce.KeyStoreUtil;
import ca.almemex.identity.mce.Saml2EntityTypeUtil;
import ca.almemex.identity.mce.ValidationResult;
import ca.almemex.identity.mce.VerifySignature;
import ca.almemex.identity.mce.exceptions.Saml2SigningException;
import ca.almemex.identity.mce.web.config.AppConfig;
import ca.almemex.identity.mce.web.session.ValidationData;
import ca.almemex.saml2.utils.SAML2EntityFactory;
import ca.almemex.saml2.utils.SAML2EntityType;
import ca.almemex.saml2.utils.SAML2ParseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXBException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.xml.sax.SAXException;

@Controller
public class ValidateController {
	public static final String URL = "/validate";
	// Attributes received from web view
	private static final String METADATA_FILE_ATTR = "mdFile";
	private static final String METADATA_URL_ATTR = "mdURL";
	private static final String ENTITY_TYPE_ATTR = "entityType";
	private static final String CATS_SPEC_ATTR = "catsSpec";
	private static final String KEY_FILE_ATTR = "keyStoreFile";
	private static final String KEY_ALIAS_ATTR = "keyStoreAlias";
	private static final String KEY_PASSWORD_ATTR = "keyStorePassword";
	private static final String SIGNATURE_FLAG_ATTR = "signFlag";
	// Hosts whose metadata URLs may resolve to a local or private address
	@Value("${mce.metadata-url.allowed-hosts:}")
	private String[] allowedHosts;

	/**
	 * Reads the metadata bytes first, then takes one of two paths chosen by signFlag: if the flag
	 * is absent it only validates, and if it is present it parses and signs. Each redirectTo call
	 * sends validateOnly, entity, catsSpec and beingSigned back with the message.
	 */
	@RequestMapping(value = URL, method = RequestMethod.POST)
	public String validateFile(HttpServletRequest request,
			RedirectAttributes attr,
			@RequestParam(value = METADATA_FILE_ATTR, required = false) MultipartFile metadataFile,
			@RequestParam(value = METADATA_URL_ATTR, required = false) String metadataURL,
			@RequestParam(ENTITY_TYPE_ATTR) String entity,
			@RequestParam(CATS_SPEC_ATTR) String catsSpec,
			@RequestParam(value = SIGNATURE_FLAG_ATTR, required = false) String validationFlag,
			@RequestParam(value = KEY_FILE_ATTR, required = false) MultipartFile keyFile,
			@RequestParam(value = KEY_ALIAS_ATTR, required = false) String keyAlias,
			@RequestParam(value = KEY_PASSWORD_ATTR, required = false) String keyPassword)
			throws IOException, NoSuchAlgorithmException, KeyStoreException,
			TransformerException, MarshalException, SAXException,
			InvalidAlgorithmParameterException, ParserConfigurationException,
			XMLSignatureException {
		
		// Only request attributes with these names are cleared; the request parameters already
		// bound to the method arguments are not affected.
		request.removeAttribute(CATS_SPEC_ATTR);
		request.removeAttribute(ENTITY_TYPE_ATTR);
		request.removeAttribute(KEY_FILE_ATTR);
		request.removeAttribute(KEY_PASSWORD_ATTR);
		request.removeAttribute(METADATA_FILE_ATTR);
		request.removeAttribute(METADATA_URL_ATTR);

		// Check if validating or modifying metadata file and prepare for
		// signature if necessary.
		boolean validateOnly = true;
		boolean beingSigned = false;
		// Validating metadata file
		if (validationFlag == null) {
			Logger.getLogger(getClass().getName()).log(Level.INFO,
					"Validating file only.");
		}
		// Modifying metadata file
		else {
			Logger.getLogger(getClass().getName()).log(Level.INFO,
					"Validating and modifying metadata file.");
			// Any signFlag value, even an empty string, selects the signing path.
			validateOnly = false;
			beingSigned = true;
		}

		// Initialize all the primitive / helper objects which will be used to
		// perform
		// metadata validation and/or signature generation.
		String message = null;
		SAML2EntityType saml2Entity = null;
		File output = null;
		KeyStore keyStore = null;
		X509Certificate cert = null;
		PrivateKey key = null;
		byte[] metadataBytes = null;

		// The first check is if a metadata file OR url is provided
		if ((metadataFile == null || metadataFile.isEmpty())
				&& (metadataURL == null || metadataURL.isEmpty()))
			return MetadataValidationController.redirectTo(attr, "No metadata file or URL selected",
					validateOnly, entity, catsSpec, beingSigned);

		else {
			// If a file is provided, get the file system content
			if (metadataFile != null && !metadataFile.isEmpty()) {
				// An uploaded non-empty file takes priority; the URL is read only when no such
				// file came with the request.
				metadataBytes = metadataFile.getBytes();
				Logger.getLogger(getClass().getName()).log(
						Level.INFO,
						"File found for metadata: "
								+ metadataFile.getOriginalFilename());
				Logger.getLogger(getClass().getName()).log(
						Level.INFO,
						"File content size: " + metadataBytes.length);
			} // Otherwise get the URL content; if it cannot be read,
				// stop with an error
			else {
				try {
					// Any IOException from the fetch, including a refused private address or an
					// unsupported scheme, becomes the same 'Metadata URL is invalid' message. The
					// fetched text is turned into bytes with the platform default charset.
					metadataBytes = ExtractURLContent(metadataURL).getBytes();
				} catch (IOException e) {
					return MetadataValidationController.redirectTo(attr, "Metadata URL is invalid",
							validateOnly, entity, catsSpec, beingSigned);
				}
				Logger.getLogger(getClass().getName()).log(
						Level.INFO,
						"URL found for metadata: " + metadataURL);
				Logger.getLogger(getClass().getName()).log(
						Level.INFO,
						"URL content size: " + metadataBytes.length);
			}

			// There is no modification to the metadata required.
			if (validateOnly) {
				SAML2EntityType tempEntity = null;
				try {
					// This parse uses false as its second argument and omits the trailing flag
					// used on the signing path. A null result is reported as an invalid CATS
					// specification, but only after the signature check has passed.
					tempEntity = SAML2EntityFactory
							.parse(new ByteArrayInputStream(metadataBytes),
									false, catsSpec, entity);
					Logger.getLogger(getClass().getName()).log(Level.INFO,
							"Performing signature validation...");

					// Verify signature in metadata file
					VerifySignature vS = new VerifySignature();
					// Verification reads a fresh stream over the same bytes. A false result stops
					// with 'Invalid Signature' before the null-entity check runs.
					boolean r = vS
							.verifyMetaFileSignature(new ByteArrayInputStream(
									metadataBytes));
					if (r == false) {
						return MetadataValidationController.redirectTo(attr, "Invalid Signature",
								validateOnly, entity, catsSpec, beingSigned);
					}
					if (tempEntity == null) {
						return MetadataValidationController.redirectTo(attr,
								"Invalid CATS specification",
								validateOnly, entity, catsSpec, beingSigned);
					}
				} catch (CertificateException e) {
					return MetadataValidationController.redirectTo(attr,
							"Unable to Load the Certificate",
							validateOnly, entity, catsSpec, beingSigned);
				} catch (SAML2ParseException e) {
					message = e.getExceptionMsg();
					return MetadataValidationController.redirectTo(attr, message, validateOnly, entity,
							catsSpec, beingSigned);
				} catch (JAXBException e) {
					return MetadataValidationController.redirectTo(attr, "Invalid Metadata Content",
							validateOnly, entity, catsSpec, beingSigned);
				} catch (Exception e) {
					// Any other failure is shown with the exception's own message.
					return MetadataValidationController.redirectTo(attr, e.getMessage(), validateOnly,
							entity, catsSpec, beingSigned);
				}
				// isSigned is reported as true because this point is reached only after
				// verifyMetaFileSignature returned true; no output file is produced on this path.
				boolean isSigned = true;
				request.setAttribute("newResult",
						new ValidationResult(null,
								"Metadata is Valid.",
								false, isSigned));
				return "forward:/results";
			}
			// Modification of the metadata is required
			else {

				// when the file IS EXPECTED to be correct
				try {
					// Parse failures are mapped to messages; a JAXBException's message is appended
					// after 'Invalid metadata file - '.
					saml2Entity = SAML2EntityFactory.parse(
							new ByteArrayInputStream(metadataBytes), true,
							catsSpec, entity, true);
				} catch (CertificateException e) {
					return MetadataValidationController.redirectTo(attr,
							"Unable to load the certificate", validateOnly,
							entity, catsSpec, beingSigned);
				} catch (SAML2ParseException e) {
					return MetadataValidationController.redirectTo(attr, e.getExceptionMsg(),
							validateOnly, entity, catsSpec, beingSigned);
				} catch (JAXBException e) {
					return MetadataValidationController.redirectTo(attr,
							"Invalid metadata file - " + e.getMessage(),
							validateOnly, entity, catsSpec, beingSigned);
				}

				// File is valid and signature flag is off.
				if (!beingSigned) {
					try {
						// The unsigned document is written to a new md-*.xml temp file in the
						// results directory. On any failure the partly written file is deleted and
						// the exception is rethrown to the caller.
						output = Files.createTempFile(Paths.get(AppConfig.MCEWEB_RESULTS_DIR),
								"md-", ".xml").toFile();
						Files.write(output.toPath(), saml2Entity.getMetadataFile(),
								StandardOpenOption.WRITE,
								StandardOpenOption.TRUNCATE_EXISTING);
					} catch (Exception e) {
						if (output != null)
							output.delete();
						output = null;
						throw e;
					}
					request.setAttribute("newResult",
							new ValidationResult(output, message, false,
									false));
					return "forward:/results";
				}
				// If there is keystore and the signing flag is on.
				else if (keyFile != null && !keyFile.isEmpty()) {

					// Try to load the keystore provided. The type is chosen
					// from the file extension; .p12 or .jks
					boolean tryAgainFlag = true;
					// Neither flag is set when the extension, compared ignoring case, is neither
					// p12 nor jks, so the first loop pass returns 'Unrecognizable key store file'.
					boolean tryJKS = false;
					boolean tryP12 = false;
					int tryCount = 0;

					// Get extension
					String extension = FilenameUtils.getExtension(keyFile
							.getOriginalFilename());

					// Does the filename have an expected extension?
					if (extension.equalsIgnoreCase("p12")) {
						tryP12 = true;
						tryJKS = false;
					} else if (extension.equalsIgnoreCase("jks")) {
						tryJKS = true;
						tryP12 = false;
					}

					// Try to load the keystore twice
					// First round; use the type from the extension
					// Second round; use the other type
					while (tryAgainFlag && (++tryCount <= 2)) {
						// Example: for a file named keys.p12, pass 1 tries PKCS12. If that throws
						// an IOException whose cause is not a password error, tryCount 1
						// continues; on pass 2 the flags swap and JKS is tried. An IOException
						// caused by UnrecoverableKeyException or BadPaddingException is taken as a
						// wrong password and is not retried. Any other IOException on pass 2 ends
						// with 'Invalid key store file'.
						try {
							Logger.getLogger(getClass().getName())
									.log(Level.FINE,
											"loopCounter "
													+ tryCount
													+ " - content type of keystore: "
													+ keyFile
															.getOriginalFilename()
													+ " : "
													+ keyFile
															.getContentType()
															.toString());
							// On the second attempt, try the other key store type
							if (tryCount == 2) {
								// The flags are swapped only on the second pass, so the type
								// implied by the extension is always tried first.
								if (tryJKS) {
									tryJKS = false;
									tryP12 = true;
								} else {
									tryJKS = true;
									tryP12 = false;
								}
							}

							if (tryP12) {
								keyStore = KeyStoreUtil.createKeyStore(
										"PKCS12",
										new ByteArrayInputStream(keyFile
												.getBytes()),
										keyPassword.toCharArray());
							} else if (tryJKS) {
								keyStore = KeyStoreUtil.createKeyStore("JKS",
										new ByteArrayInputStream(keyFile
												.getBytes()),
										keyPassword.toCharArray());
							} else {
								tryAgainFlag = false;
								return MetadataValidationController.redirectTo(attr,
										"Unrecognizable key store file",
										validateOnly, entity, catsSpec,
										beingSigned);
							}

							if (keyStore == null) {
								tryAgainFlag = false;
								return MetadataValidationController.redirectTo(attr,
										"Unable to upload the key store file",
										validateOnly, entity, catsSpec,
										beingSigned);
							}

						} catch (CertificateException e) {
							tryAgainFlag = false;
							return MetadataValidationController.redirectTo(attr,
									"Unable to load the certificate",
									validateOnly, entity, catsSpec,
									beingSigned);
						} catch (IOException e) {
							if (e.getCause() instanceof UnrecoverableKeyException
									|| e.getCause() instanceof BadPaddingException) {
								tryAgainFlag = false;
								return MetadataValidationController.redirectTo(attr,
										"Incorrect key store password",
										validateOnly, entity, catsSpec,
										beingSigned);
							} else if (tryCount < 2) {
								Logger.getLogger(getClass().getName())
										.log(Level.INFO,
												"Unable to open the key store, trying again...");
								continue;
							} else {
								tryAgainFlag = false;
								return MetadataValidationController.redirectTo(attr,
										"Invalid key store file",
										validateOnly, entity, catsSpec,
										beingSigned);
							}
						} catch (KeyStoreException e) {
							tryAgainFlag = false;
							return MetadataValidationController.redirectTo(attr,
									"There was a problem with the key store file",
									validateOnly, entity, catsSpec,
									beingSigned);
						}
						// Reached only after a non-null keystore has loaded, which ends the loop
						// after at most two passes.
						tryAgainFlag = false; // flag for 2 loop
					}

					// Seek out the alias of the key provided. If keyAlias is
					// not null
					// then search for it in the keystore provided.
					String alias = null;
					Logger.getLogger(getClass().getName()).log(Level.INFO,
							"Provided key is : " + keyAlias);
					// A blank or missing alias lets KeyStoreUtil choose one from the keystore;
					// otherwise the given alias is looked up.
					if (keyAlias == null || keyAlias.trim().isEmpty())
						alias = KeyStoreUtil.getKeyAlias(keyStore);
					else
						alias = KeyStoreUtil.getKeyAlias(keyStore, keyAlias);
					Logger.getLogger(getClass().getName()).log(Level.INFO,
							"Keystore alias found: " + alias);

					// If no alias exists, then error and stop
					if (alias == null) {
						return MetadataValidationController.redirectTo(attr, "No key alias found",
								validateOnly, entity, catsSpec, beingSigned);
					}

					// Get the private key to sign the metadata file
					try {
						// The key is read with the keystore password. An UnrecoverableKeyException
						// is taken to mean the key has its own password. A ClassCastException from
						// either cast means the alias holds something other than an X509
						// certificate or a private key.
						cert = (X509Certificate) keyStore
								.getCertificate(alias);
						key = (PrivateKey) keyStore.getKey(alias,
								keyPassword.toCharArray());

						if (cert == null || key == null) {
							return MetadataValidationController.redirectTo(attr,
									"An invalid alias was used",
									validateOnly, entity, catsSpec,
									beingSigned);
						}
					} catch (UnrecoverableKeyException e) {
						// Ask for the key's password here
						request.setAttribute(
								ValidateInfoController.NEW_DATA_ATTR,
								new ValidationData(validateOnly, catsSpec,
										saml2Entity, keyStore, alias));
						// A forward, unlike a redirect, keeps this request, so the ValidationData
						// attribute reaches ValidateInfoController.setKeyInfo.
						return "forward:" + ValidateInfoController.URL_RESTRICTED;
					} catch (ClassCastException e) {
						return MetadataValidationController.redirectTo(attr,
								"An invalid type of key or certificate was uploaded",
								validateOnly, entity, catsSpec, beingSigned);
					}

					// If signature successful, File output contains the
					// file to be
					// used as the signed metadata.

					// Call helper function on Saml2EntityType of metadata
					// object
					try {
						// Signing returns the whole signed document as bytes, which then go to a
						// new md-*.xml temp file. Expired and not-yet-valid certificates get their
						// own messages, and other failures delete any temp file and are rethrown.
						byte[] signedFile = Saml2EntityTypeUtil
								.signSaml2EntityType(saml2Entity, key, cert);
						output = Files.createTempFile(
								Paths.get(AppConfig.MCEWEB_RESULTS_DIR),
								"md-", ".xml").toFile();
						Files.write(output.toPath(), signedFile,
								StandardOpenOption.WRITE,
								StandardOpenOption.TRUNCATE_EXISTING);
					} catch (Saml2SigningException e) {
						return MetadataValidationController.redirectTo(attr, e.getMessage(),
								validateOnly, entity, catsSpec, beingSigned);
					} catch (CertificateExpiredException e) {
						return MetadataValidationController.redirectTo(attr,
								"The selected certificate has expired",
								validateOnly, entity, catsSpec, beingSigned);
					} catch (CertificateNotYetValidException e) {
						return MetadataValidationController.redirectTo(attr,
								"The selected certificate is not yet valid",
								validateOnly, entity, catsSpec, beingSigned);
					} catch (Exception e) {
						if (output != null) {
							output.delete();
						}
						output = null;
						throw e;
					}

				}
				// There is NO keystore but there is a signature requested
				else {
					return MetadataValidationController.redirectTo(attr, "No key store file selected",
							validateOnly, entity, catsSpec, beingSigned);
				}

				// Signing did occur and we are forwarding to result page for
				// user to select the file to download
				request.setAttribute("newResult",
						new ValidationResult(output, message, false, true));
				// message is still null on this path, so the result carries only the signed file,
				// flagged as signed.
				return "forward:/results";
			}
		}
	}

	/**
	 * Fetches the URL body as text and accepts only http and https. Before each connection, unless
	 * the lower-cased host is in allowedHosts, every address the host resolves to is checked. A
	 * wildcard, loopback, link-local, site-local, multicast or IPv6 unique-local address rejects
	 * the whole URL. Any IOException is logged and replaced by a new IOException with no message.
	 */
	private String ExtractURLContent(String url) throws IOException {
		URL u = null;
		String theString = null;
		HttpURLConnection connection = null;
		InputStreamReader inputStream = null;
		try {
			u = new URL(url);
			String protocol = u.getProtocol();
			if (!"http".equalsIgnoreCase(protocol)
					&& !"https".equalsIgnoreCase(protocol)) {
				throw new IOException("Unsupported URL scheme: " + protocol);
			}
			// Redirects are followed here rather than by the connection, so that each target
			// passes the address check
			for (int redirects = 0; connection == null; redirects++) {
				// Entries in allowedHosts are compared with the lower-cased host, so only
				// lower-case entries can match.
				if (!Arrays.asList(allowedHosts).contains(u.getHost().toLowerCase())) {
					for (InetAddress address : InetAddress.getAllByName(u.getHost())) {
						// The IPv6 test masks the first byte with 0xfe to match fc00::/7: for
						// fd12::1 the first byte is 0xfd, and 0xfd & 0xfe gives 0xfc, so the
						// address is rejected.
						if (address.isAnyLocalAddress() || address.isLoopbackAddress()
								|| address.isLinkLocalAddress() || address.isSiteLocalAddress()
								|| address.isMulticastAddress() || (address instanceof Inet6Address
										&& (address.getAddress()[0] & 0xfe) == 0xfc)) {
							throw new IOException("Local or private address: " + address);
						}
					}
				}
				connection = (HttpURLConnection) u.openConnection();
				connection.setInstanceFollowRedirects(false);
				String location = connection.getHeaderField("Location");
				// A 3xx response with a Location is followed only while fewer than 20 redirects
				// have been taken, and only if the resolved target keeps the original scheme. A
				// relative Location is resolved against the current URL. Otherwise connection
				// stays set, the loop ends and that response's body is read.
				if (connection.getResponseCode() / 100 == 3 && location != null && redirects < 20
						&& new URL(u, location).getProtocol().equals(protocol)) {
					connection.disconnect();
					connection = null;
					u = new URL(u, location);
				}
			}
			// InputStreamReader decodes with the platform default charset.
			inputStream = new InputStreamReader(connection.getInputStream());
			StringWriter writer = new StringWriter();
			IOUtils.copy(inputStream, writer);

			theString = writer.toString();
		} catch (IOException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
					"Failed while reading bytes from url:" + url);
			throw new IOException();
		} finally {
			// The reader and connection are released whether or not reading succeeded;
			// closeQuietly accepts a null reader.
			IOUtils.closeQuietly(inputStream);
			if (connection != null) {
				connection.disconnect();
			}
		}
		return theString;
	}
}
