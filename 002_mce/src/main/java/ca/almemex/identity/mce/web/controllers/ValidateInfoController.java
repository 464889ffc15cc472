/*
 * Collects a separate key password when the keystore entry picked during signing cannot be read
 * with the keystore password, then finishes the signing. ValidateController forwards to setKeyInfo
 * with a ValidationData request attribute. setKeyInfo copies that data into the injected oldData
 * and redirects to the password page, which posts the alias and password to submitKeyInfo.
 * submitKeyInfo reads the key and certificate from the stored keystore, signs the stored metadata,
 * writes it to a temp file and forwards to /results.
 */
package ca.almemex.identity.mce.web.controllers;

import ca.almemex.identity.mce.Saml2EntityTypeUtil;
import ca.almemex.identity.mce.ValidationResult;
import ca.almemex.identity.mce.exceptions.Saml2SigningException;
import ca.almemex.identity.mce.web.config.AppConfig;
import ca.almemex.identity.mce.web.session.ValidationData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.xml.sax.SAXException;

@Controller
public class ValidateInfoController {
	public final static String URL_RESTRICTED = "/validate-info-res";
	public final static String URL = "/validate-info";
	public final static String NEW_DATA_ATTR = "newData";
	private static final String ERROR_MSG_ATTR = "errMsg";
	private static final String ALIAS_ATTR = "alias";
	private static final String ALIAS_PW_ATTR = "aliasPw";

	// Validation data carried between requests
	@Autowired
	private ValidationData oldData;

	/**
	 * Expects to be reached by forward from ValidateController, which sets NEW_DATA_ATTR. The
	 * alias becomes a query parameter of the redirect, while the keystore and metadata wait in
	 * oldData for the next request.
	 */
	@RequestMapping(value = URL_RESTRICTED, method = RequestMethod.POST)
	public String setKeyInfo(HttpServletRequest request,
			RedirectAttributes attr) throws KeyStoreException {
		// Get data forwarded from the validation step
		ValidationData newData = (ValidationData) request
				.getAttribute(NEW_DATA_ATTR);

		attr.addAttribute(ALIAS_ATTR, newData.getAlias());

		oldData.copy(newData);

		// Show user password page
		return "redirect:" + URL;
	}

	@RequestMapping(value = URL, method = RequestMethod.GET)
	public String getKeyInfo(@RequestParam(ALIAS_ATTR) String alias,
			Model model) {
		// Only the alias reaches the view; the keystore and metadata stay in oldData.
		model.addAttribute(ALIAS_ATTR, alias);
		return "validate-info";
	}

	@RequestMapping(value = URL, method = RequestMethod.POST)
	public String submitKeyInfo(HttpServletRequest request,
			RedirectAttributes attr, @RequestParam(ALIAS_ATTR) String alias,
			@RequestParam(ALIAS_PW_ATTR) String aliasPw)
			throws KeyStoreException, NoSuchAlgorithmException, IOException,
			TransformerException, SAXException, MarshalException,
			XMLSignatureException, InvalidAlgorithmParameterException,
			ParserConfigurationException {
		// Only request attributes with these names are cleared; the bound alias and aliasPw
		// arguments keep their values.
		request.removeAttribute(ALIAS_ATTR);
		request.removeAttribute(ALIAS_PW_ATTR);

		ValidationData data = oldData.getAllData();

		String message = null;
		// Check incorrect alias
		if (alias == null || data.getKeyStore() == null
				|| data.getMetadata() == null || !alias.equals(data.getAlias())) {
			// The posted alias must equal the one stored by setKeyInfo, and the stored keystore
			// and metadata must be present; otherwise processing stops with a generic message.
			return MetadataValidationController.redirectTo(attr, "An error occurred during processing");
		} else {
			// If the alias is correct, then check password
			if (aliasPw == null || aliasPw.isEmpty()) {
				// An empty password sends the user back to the form. The alias goes as a query
				// parameter and the error as a flash attribute, which lasts for that one redirect.
				attr.addAttribute(ALIAS_ATTR, alias);
				attr.addFlashAttribute(ERROR_MSG_ATTR, "A password is required");
				return "redirect:" + URL;
			} else {
				// Get the private key to sign the metadata file
				try {
					// data.getKeyStore() is confirmed to be not null above
					data.setCert((X509Certificate) data.getKeyStore()
							.getCertificate(alias));
					// The cert and key are stored on data before the null check. A wrong password
					// throws UnrecoverableKeyException and returns to the form with 'Invalid
					// password', so the user can try again.
					data.setKey((PrivateKey) data.getKeyStore().getKey(alias,
							aliasPw.toCharArray()));

					if (data.getKey() == null || data.getCert() == null) {
						return MetadataValidationController.redirectTo(attr, "An invalid alias was used");
					}
				} catch (ClassCastException e) {
					return MetadataValidationController.redirectTo(attr,
							"An invalid type of key or certificate was uploaded");
				} catch (UnrecoverableKeyException e) {
					attr.addAttribute(ALIAS_ATTR, alias);
					attr.addFlashAttribute(ERROR_MSG_ATTR, "Invalid password");
					return "redirect:" + URL;
				}

				File output = null;
				try {
					// Uses the same signing and temp file steps as ValidateController. The signed
					// bytes go to a new md-*.xml file in the results directory, which is deleted
					// if a later step fails before the exception is rethrown.
					byte[] signedFile = Saml2EntityTypeUtil
							.signSaml2EntityType(data.getMetadata(),
									data.getKey(), data.getCert());
					output = Files
							.createTempFile(Paths.get(AppConfig.MCEWEB_RESULTS_DIR), "md-", ".xml")
							.toFile();
					Files.write(output.toPath(), signedFile,
							StandardOpenOption.WRITE,
							StandardOpenOption.TRUNCATE_EXISTING);
				} catch (Saml2SigningException e) {
					return MetadataValidationController.redirectTo(attr, e.getMessage());
				} catch (CertificateExpiredException e) {
					return MetadataValidationController.redirectTo(attr, "The certificate has expired");
				} catch (CertificateNotYetValidException e) {
					return MetadataValidationController.redirectTo(attr,
							"The certificate is not yet valid");
				} catch (Exception e) {
					if (output != null)
						output.delete();
					output = null;
					throw e;
				}

				// message is always null here, so the result carries only the signed file, flagged
				// as signed.
				request.setAttribute("newResult",
						new ValidationResult(output, message, false, true));
				return "forward:/results";
			}
		}
	}
}
