/*
 * Checks the XML signature on a SAML 2.0 EntityDescriptor metadata document. Both entry points
 * first parse the XML into a namespace-aware DOM with external entities and external DTD loading
 * turned off. They then unmarshal the DOM through JAXB to reach the descriptor's Signature and
 * KeyInfo, make sure any embedded X.509 certificate decodes, and mark the root's ID attribute.
 * Finally every ds:Signature element in the document is validated. verifyMetaFileSignature and
 * validateMetaFile log and throw SAML2ParseException on failure, while verify and validate print
 * to standard error and call System.exit(1).
 */
package ca.almemex.identity.mce;

import ca.almemex.saml2.utils.SAML2ParseException;
import ca.almemex.saml2.utils.X509KeySelector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oasis.names.tc.saml._2_0.metadata.EntityDescriptorType;

import org.w3._2000._09.xmldsig_.KeyInfoType;
import org.w3._2000._09.xmldsig_.X509DataType;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class VerifySignature {

    /**
     * JAXB context path naming the package of the bound SAML metadata classes. The context is
     * built anew on each call.
     */
    private static final String SAML2JAXBContext = "oasis.names.tc.saml._2_0.metadata";
    
    /**
     * Returns true or throws. The descriptor must carry a Signature, and at least one ds:Signature
     * element must exist, so validateMetaFile always runs its loop at least once. Every failure
     * path logs a warning and throws, which means false is never returned. The caller keeps
     * ownership of the stream.
     */
    public boolean verifyMetaFileSignature(InputStream verifySignatureInputStream)
                throws SAML2ParseException, Exception {

        boolean valid = false;

        DocumentBuilder db = null;
        Document doc = null;
        DocumentBuilderFactory dbf = null;
        Unmarshaller unmarshaller = null;
        CertificateFactory certFactory = null;
        
        // The factories are created per call. If setup fails, for example because the parser
        // rejects one of the feature URIs with ParserConfigurationException, the exception is
        // logged with its own message and rethrown unchanged.
        try {
            certFactory = CertificateFactory.getInstance("X.509");
            JAXBContext jc = JAXBContext.newInstance(SAML2JAXBContext);
            unmarshaller = jc.createUnmarshaller();
            dbf = DocumentBuilderFactory.newInstance();
             // Namespace awareness is required both by getElementsByTagNameNS below and by the DOM
             // signature API when it looks up ds: elements.
             dbf.setNamespaceAware(true);
             // Do not resolve external entities from the metadata
             dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
             dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
             dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception e) {
        	Logger.getLogger(this.getClass().getName()).log(Level.WARNING,e.getMessage());
            throw e;
        }

        JAXBElement<EntityDescriptorType> root = null;

        try {
            // A parse failure logs a generic warning and rethrows the parser's exception, so the
            // caller sees the underlying SAXException or IOException.
            db = dbf.newDocumentBuilder();
            doc = db.parse(verifySignatureInputStream);
        } catch (Exception e) {
        	Logger.getLogger(this.getClass().getName()).log(Level.WARNING,"Unable to parse metadata");
            throw e;
        }
        try {
            // Unmarshalling against a declared type binds the root to EntityDescriptorType
            // whatever its element name, so the Signature check below applies to whichever element
            // is the root.
            root = unmarshaller.unmarshal(doc,EntityDescriptorType.class);
        } catch (Exception e) {
        	Logger.getLogger(this.getClass().getName()).log(Level.WARNING,"Unable to unmarshal metadata");
            throw e;
        }

        // A nil root element yields a null value, which is reported as MISSING_ENTITYDESCRIPTOR.
        EntityDescriptorType entity = root.getValue();
        if (entity != null) {
        	// First, verify the signature of this entity
            if (entity.getSignature() != null) {
            	try {
		       		// The search covers the whole document, so it also collects signatures on
		       		// nested elements, not only the one JAXB bound on the root.
		       		NodeList validationContextNodeList =
		            		doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
		            				                   		"Signature");
		       		if (validationContextNodeList.getLength() != 0) {
		       			/*
		       			 * Check whether this document contains <KeyInfo> section  or not
		       			 */
		               	KeyInfoType keyInfo = entity.getSignature().getKeyInfo();
		               	// With no KeyInfo the certificate check is skipped and validation still
		               	// goes ahead.
		               	if (keyInfo != null) {
			               	byte[] signatureCert = getCertByteArrayFromKeyInfo(keyInfo);
			               	// A KeyInfo with no X509Certificate value gives null here and is
			               	// rejected as INVALID_CERTIFICATE.
			               	if (signatureCert != null) {
			               		/*
			               		 *  Try to parse the signing certificate found in the
		               			 *  KeyInfo section.
		               			 */
			   					InputStream in = new ByteArrayInputStream(signatureCert);
			   					// This only checks that the bytes decode as X.509. A decode
			   					// failure raises CertificateException, which the catch below maps
			   					// to INVALID_SIGNATURE_CERT.
			   					X509Certificate sigCert = (X509Certificate)certFactory.generateCertificate(in);
			   					if (sigCert == null)  {
			   						SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.INVALID_CERTIFICATE);
			   						Logger.getLogger(this.getClass().getName()).log(Level.WARNING,exception.getExceptionMsg());
			   						throw exception;
			   					}
			           		} else {
			           			SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.INVALID_CERTIFICATE);
			           			Logger.getLogger(this.getClass().getName()).log(Level.WARNING,exception.getExceptionMsg());
			           			throw exception;
			           		}
		               	}
		               	/*
		               	 * Mark the document attribute 'ID' as ID attribute so that the
		               	 * signature references can be resolved.
		               	 */
		               	Logger.getLogger(this.getClass().getName()).log(Level.FINE,"Assigned the document attribute 'ID' as ID attribute. This attribute will be fetched during signature verification");
		               	// Must run before validation. It registers the root's "ID" attribute as a
		               	// DOM ID so that a Reference URI such as "#abc" resolves to the root
		               	// element; without it, dereferencing those references fails. If the root
		               	// has no ID attribute, the DOM throws a DOMException that is not caught
		               	// here.
		               	doc.getDocumentElement().setIdAttribute("ID", true);
		               	valid = validateMetaFile(validationContextNodeList);
		           	} else {
		           		// Reached when JAXB bound a Signature but the namespace-aware DOM search
		           		// found no such element.
		           		SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.SIG_PARSE_ERROR);
		           		Logger.getLogger(this.getClass().getName()).log(Level.WARNING,exception.getExceptionMsg());
		           		throw exception;
		           	}
            	} catch (CertificateException ce) {
            		// Only certificate decoding can raise CertificateException in this block.
            		SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.INVALID_SIGNATURE_CERT);
            		Logger.getLogger(this.getClass().getName()).log(Level.WARNING,exception.getExceptionMsg());
            		throw exception;
            	} catch (SAML2ParseException ce) {
        			// These exceptions were already logged where they were thrown, so each appears
        			// twice in the log before being rethrown.
        			Logger.getLogger(this.getClass().getName()).log(Level.WARNING,ce.getExceptionMsg());
            		throw ce;
            	}
            } else {
            	SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.MISSING_SIGNATURE);
            	Logger.getLogger(this.getClass().getName()).log(Level.WARNING,exception.getExceptionMsg());
            	throw exception;
            }
        } else {
        	SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.MISSING_ENTITYDESCRIPTOR);
        	Logger.getLogger(this.getClass().getName()).log(Level.WARNING,exception.getExceptionMsg());
        	throw exception;
        }
        return valid;
	}

	/**
	 * Validates each Signature node in order, each with a fresh DOMValidateContext that obtains
	 * keys from X509KeySelector. It throws at the first failure and returns true once every node
	 * passes; an empty list returns false. XMLSignatureException from the validate calls is not
	 * caught here.
	 */
	private boolean validateMetaFile(NodeList validationContextNodeList)
			throws XMLSignatureException, SAML2ParseException {
		boolean valid = false;
		XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM");
		int nodesToValidate = validationContextNodeList.getLength();
		
		for (int nodes = 0; nodes < nodesToValidate; nodes++) {
			// The context is rooted at this Signature node, and same-document reference URIs
			// resolve against its owner document.
			DOMValidateContext valContext = new DOMValidateContext(
					new X509KeySelector(), validationContextNodeList.item(nodes));
			XMLSignature signature = null;
			try {
				signature = sigFactory.unmarshalXMLSignature(valContext);
			} catch (MarshalException e) {
				SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.INVALID_SIGNATURE);
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING,exception.getExceptionMsg());
				throw exception;
			}
			if (signature == null) {
				SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.INVALID_SIGNATURE);
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING,exception.getExceptionMsg());
				throw exception;
			}
			/*
			 * Validate the XMLSignature (generated above)
			 */
			boolean sv = signature.getSignatureValue().validate(valContext);
			if (!sv) {
				SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.SIGNATURE_FAILED);
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING,exception.getExceptionMsg());
				throw exception;
			}
			
			/*
			 * Validate each reference of the signed info
			 */
			 Iterator<?> iter = signature.getSignedInfo().getReferences().iterator();
			 while (iter.hasNext()) {
				 Reference ref=(Reference) iter.next();
				 if (!ref.validate(valContext)) {
					 SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.SIGNATURE_REFERENCE_FAILED);
					 Logger.getLogger(this.getClass().getName()).log(Level.WARNING,exception.getExceptionMsg());
					 throw exception;
				 }
			 }
			 // Set only after all references of this signature pass. A later signature that fails
			 // still throws, so the loop never returns a partial result.
			 valid = true;
		}
		return valid;
	}
	
	/**
	 * File-based variant of verifyMetaFileSignature that ends the JVM instead of throwing. It runs
	 * the same steps, but any failure prints a message to standard error and calls System.exit(1).
	 * It therefore either returns true or never returns.
	 */
	public boolean verify(File xmlFile) {

	        boolean valid = false;

	       	try {
	            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
	            JAXBContext jc = JAXBContext.newInstance(SAML2JAXBContext);
	            Unmarshaller unmarshaller = jc.createUnmarshaller();
	            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	             dbf.setNamespaceAware(true);
	             // Do not resolve external entities from the metadata
	             dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	             dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	             dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

	            DocumentBuilder db = null;
	            Document doc = null;

	            // A parse failure exits at once with a fixed message; the exception's own text is
	            // not printed.
	            try {
	                db = dbf.newDocumentBuilder();
	                doc = db.parse(xmlFile);
	            } catch (Exception e) {
	                System.err.println("Unable to parse metadata");
	                System.exit(1);
	            }
	            
	            JAXBElement<EntityDescriptorType> root = unmarshaller.unmarshal(doc,EntityDescriptorType.class);

	            EntityDescriptorType entity = root.getValue();
	            if (entity != null) {
	            	// First, verify the signature of this entity
	                if (entity.getSignature() != null) {
	                	try {
			           		NodeList validationContextNodeList =
			                		doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
			                				                   		"Signature");
			           		if (validationContextNodeList.getLength() != 0) {
			           			/*
			           			 * Check whether this document contains <KeyInfo> section  or not
			           			 */
			                  	KeyInfoType keyInfo = entity.getSignature().getKeyInfo();
			                  	if (keyInfo != null) {
					               	// generateCertificate is called only so that undecodable bytes
					               	// raise CertificateException. The resulting object is not
					               	// kept.
					               	byte[] signatureCert = getCertByteArrayFromKeyInfo(keyInfo);
					               	InputStream in = new ByteArrayInputStream(signatureCert);
									certFactory.generateCertificate(in);
			                  	}
			                  	/*
			                     * Mark the document attribute 'ID' as ID attribute so that the
			                     * signature references can be resolved.
			                     */
			                  	doc.getDocumentElement().setIdAttribute("ID", true);
			              		// As in the stream path, the ID must be marked before validate so
			              		// that the references resolve.
			              		valid = validate(validationContextNodeList);
			               	
			               	} else {
			               		SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.SIG_PARSE_ERROR);
			               		System.err.println(exception.getExceptionMsg());
			               		System.exit(1);
			               	}
			        } catch (CertificateException ce) {
			        	SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.INVALID_SIGNATURE_CERT);
			            System.err.println(exception.getExceptionMsg());
			            System.exit(1);
	                }
	            } else {
	               	SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.MISSING_SIGNATURE);
	                System.err.println(exception.getExceptionMsg());
	                System.exit(1);
	            }
	           } else {
	        	   SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.MISSING_ENTITYDESCRIPTOR);
	           	System.err.println(exception.getExceptionMsg());
	            System.exit(1);
	        }
	    } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }

	        return valid;
	    }
	
	
	/**
	 * Same per-signature loop as validateMetaFile, but each failure prints its message and exits
	 * with status 1 instead of throwing. XMLSignatureException still propagates, to verify's
	 * catch-all.
	 */
	private boolean validate(NodeList validationContextNodeList) throws XMLSignatureException, SAML2ParseException {

	    boolean valid = false;
	    XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM");
	    int nodesToValidate = validationContextNodeList.getLength();

	    for (int nodes = 0; nodes < nodesToValidate; nodes++) {
	        DOMValidateContext valContext = new DOMValidateContext(
	                new X509KeySelector(), validationContextNodeList.item(nodes));
	        XMLSignature signature = null;
	        try {
	            signature = sigFactory.unmarshalXMLSignature(valContext);
	        } catch (MarshalException e) {
	        	SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.INVALID_SIGNATURE);
                System.err.println(exception.getExceptionMsg());
                System.exit(1);
	        }
	        if (signature == null) {
        		SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.INVALID_SIGNATURE);
                System.err.println(exception.getExceptionMsg());
                System.exit(1);
            }
	        boolean sv = signature.getSignatureValue().validate(valContext);
	        if (!sv) {
	        	SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.SIGNATURE_FAILED);
	        	System.err.println(exception.getExceptionMsg());
                System.exit(1);
	        }

	         Iterator<?> iter = signature.getSignedInfo().getReferences().iterator();
	         while (iter.hasNext()) {
	             Reference ref=(Reference)iter.next();
	             if (!ref.validate(valContext)) {
	            	 SAML2ParseException exception = new SAML2ParseException(SAML2ParseException.SIGNATURE_REFERENCE_FAILED);
		        	 System.err.println(exception.getExceptionMsg());
                     System.exit(1);
	             }
	         }
	         valid = true;
	    }
	  return valid;
	  }

	  
	/**
	 * Walks the KeyInfo children looking for X509Data and returns the bytes of an X509Certificate
	 * entry, already base64-decoded by JAXB. When there are several, the last one seen wins,
	 * because certVal keeps being overwritten. It returns null when there is no X509Data or no
	 * certificate, and it matches elements by XML local name only.
	 */
	public byte[] getCertByteArrayFromKeyInfo(KeyInfoType keyInfo) {

		 byte[] certVal = null;

		 List<Object> keyContent = keyInfo.getContent();
		 
		 if (!keyContent.isEmpty()) {
			 Iterator sigIter = keyContent.iterator();
		     while (sigIter.hasNext()) {
		    	 Object sigItem = sigIter.next();
		         // Text and other non-element content mixed into KeyInfo fails this check and is
		         // skipped.
		         if (sigItem instanceof JAXBElement) { 
		             if (((JAXBElement)sigItem).getName().getLocalPart().equals("X509Data")) {
		                 X509DataType x509Data = (X509DataType)((JAXBElement)sigItem).getValue();
		                 List<Object> sigCertList = x509Data.getX509IssuerSerialOrX509SKIOrX509SubjectName();
		                 if (!sigCertList.isEmpty())  {
		                	 Iterator sigCertListIter = sigCertList.iterator();
		                     while (sigCertListIter.hasNext()) {
		                    	 Object sigCertItem = sigCertListIter.next();
		                    	 // Siblings such as X509IssuerSerial, X509SKI or X509SubjectName
		                    	 // are passed over by the local-name match.
		                    	 if (((JAXBElement)sigCertItem).getName().getLocalPart().equals("X509Certificate")) {
			                    	 certVal = (byte[])((JAXBElement)sigCertItem).getValue();
			                     }
		                     }
		                 }
		             }
		         }
		   	}
		}
		return certVal;
	}
}
