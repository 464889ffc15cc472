/*
 * Parses SAML 2.0 identity-provider metadata and exposes the entity ID, the ID attribute, the
 * top-level signature value and certificate, the DOM signature nodes and a map of certificates
 * keyed by use. Both constructors parse the XML into a namespace-aware DOM that rejects any
 * DOCTYPE, then hand it to initialize. initialize unmarshals the DOM with JAXB, reads the
 * signature, and requires the entity to hold IDPSSODescriptor elements and nothing else. Each
 * descriptor is checked against the CATS rules for the given spec level, then mined for signing
 * and encryption certificates. Each rule breach ends construction with a SAML2ParseException
 * carrying a type code and message.
 */
package ca.almemex.saml2.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oasis.names.tc.saml._2_0.metadata.EndpointType;
import oasis.names.tc.saml._2_0.metadata.EntityDescriptorType;
import oasis.names.tc.saml._2_0.metadata.IDPSSODescriptorType;
import oasis.names.tc.saml._2_0.metadata.KeyDescriptorType;
import oasis.names.tc.saml._2_0.metadata.KeyTypes;
import oasis.names.tc.saml._2_0.metadata.RoleDescriptorType;

import org.w3._2000._09.xmldsig_.KeyInfoType;
import org.w3._2000._09.xmldsig_.X509DataType;
import org.w3._2001._04.xmlenc_.EncryptionMethodType;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SAML2IDP implements SAML2EntityType {

    /**
     * JAXB context path: the package holding the generated metadata classes and their
     * ObjectFactory.
     */
    private static final String SAML2JAXBContext = "oasis.names.tc.saml._2_0.metadata";

    private byte[] signatureValue;
    private X509Certificate signatureCert;

    /**
     * Key "signature" holds the top-level signature certificate; key descriptors add entries under
     * KeyTypes.value(). A later put under the same key replaces the earlier certificate.
     */
    private HashMap<String, X509Certificate> metaDataCerts = new HashMap<String, X509Certificate>();

    /**
     * Created at the start of initialize, before any certificate is decoded;
     * handleIDPSSODescriptor relies on it already being set.
     */
    private CertificateFactory certFactory;

    private String entityID;

    /**
     * Every xmldsig Signature element found in the document, kept for the caller; it stays null
     * when the entity has no signature.
     */
    private NodeList validationContextNodeList;

    private String entityReference;

    private byte[] metadataFile;

    /**
     * Compared with "1/2" when SingleLogoutService HTTP-Redirect endpoints are counted. A null
     * value reaching that comparison raises a NullPointerException, which initialize reports as
     * UNKNOWN_CAUSE.
     */
    private String catsSpecLevel;

    /**
     * Every parser failure, including a rejected DOCTYPE, is rethrown as a JAXBException that
     * carries only the parser's message.
     */
    public SAML2IDP(File xmlFile, boolean isSigned, String catsSpecLevel) throws CertificateException, JAXBException, SAML2ParseException {

        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            /* metadata must not carry a DOCTYPE, which blocks external entity resolution */
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Entity references stay as nodes instead of being replaced by their text, so entity
            // content is never inlined into the DOM.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(xmlFile);
        } catch (Exception e) {
            throw new JAXBException("Unable to parse metadata: " + e.getMessage());
        }

        initialize(doc, isSigned, catsSpecLevel);
    }

    /**
     * Stream form of the file constructor, with the same parser settings and the same error
     * mapping.
     */
    public SAML2IDP(InputStream inputStream, boolean isSigned, String catsSpecLevel) throws CertificateException, JAXBException, SAML2ParseException {

        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            /* metadata must not carry a DOCTYPE, which blocks external entity resolution */
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(inputStream);
        } catch (Exception e) {
            throw new JAXBException("Unable to parse metadata: " + e.getMessage());
        }

        initialize(doc, isSigned, catsSpecLevel);
    }

    private void initialize(Document doc, boolean isSigned, String catsSpecLevel) throws CertificateException, JAXBException, SAML2ParseException {
    	this.catsSpecLevel = catsSpecLevel;
        try {
            String CERT_FACTORY_X509 = "X.509";
            certFactory = CertificateFactory.getInstance(CERT_FACTORY_X509);
            JAXBContext jc = JAXBContext.newInstance(SAML2JAXBContext);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            // Unmarshalling with a declared type binds the root element to EntityDescriptorType
            // whatever the root element is named.
            JAXBElement<EntityDescriptorType> root = unmarshaller.unmarshal(doc, EntityDescriptorType.class);
            EntityDescriptorType entity = root.getValue();
            
            if (entity == null) {
            	throw new SAML2ParseException(SAML2ParseException.MISSING_ENTITYDESCRIPTOR);
            }
            
            // entityID is the metadata's entity identifier, while getID below is the separate XML
            // ID attribute of the same element.
            setEntityID(entity.getEntityID());
            this.setEntityReference(entity.getID());
            
            /* check for the top level signature */
           if (entity.getSignature() != null) {
        	   try {
        		   // The search covers the whole document, so Signature elements nested inside
        		   // descriptors are collected too, not only the top-level one.
        		   NodeList sig = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        		   if (sig.getLength() == 0) {
        			   throw new SAML2ParseException(SAML2ParseException.SIG_PARSE_ERROR);
        		   }
        		   this.setValidationContextNodeList(sig);
        		   // JAXB has already base64-decoded SignatureValue, so these are raw signature
        		   // bytes.
        		   byte[] signatureBytes = entity.getSignature().getSignatureValue().getValue();
        		   setSignatureValue(signatureBytes);
        		   KeyInfoType keyInfo = entity.getSignature().getKeyInfo();
        		   if (keyInfo != null) {
        			   // If KeyInfo holds no X509Certificate this is null, ByteArrayInputStream
        			   // then throws a NullPointerException, and the outer catch maps it to
        			   // UNKNOWN_CAUSE.
        			   byte[] signatureCert = this.getCertByteArrayFromKeyInfo(keyInfo);
           				InputStream in = new ByteArrayInputStream(signatureCert);
           				X509Certificate sigCert = (X509Certificate)certFactory.generateCertificate(in);
           				if (sigCert != null) {
           					setSignatureCert(sigCert);
           					this.metaDataCerts.put("signature", sigCert);
           				}
        		   }
        	   } catch (CertificateException ce) {
        		   throw new SAML2ParseException(SAML2ParseException.INVALID_SIGNATURE_CERT);
        	   }
           } else if (isSigned) {
        	   throw new SAML2ParseException(SAML2ParseException.MISSING_SIGNATURE);
           }
           int idpSSODescCount = 0;
           List<RoleDescriptorType> descriptors = entity.getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor();
           if (descriptors != null && !descriptors.isEmpty()) {
        	   // Any descriptor that is not an IDPSSODescriptor rejects the whole document. A
        	   // second IDPSSODescriptor is rejected before it is processed, so at most one
        	   // reaches handleIDPSSODescriptor.
        	   for (Iterator iter = descriptors.iterator(); iter.hasNext();) {
        		   Object nextDescriptor = iter.next();
	           		if (nextDescriptor instanceof IDPSSODescriptorType) {
	           			idpSSODescCount = idpSSODescCount + 1;
	           			if (idpSSODescCount > 1) {
	           				throw new SAML2ParseException(SAML2ParseException.MULTIPLE_IDPSSODESCRIPTORS);
	           			}
	           			handleIDPSSODescriptor((IDPSSODescriptorType)nextDescriptor);
	           		} else {
	           			throw new SAML2ParseException(SAML2ParseException.INVALID_DESCRIPTOR_TYPE);
	           		}
        	   }
           }
           // Also reached when the descriptor list is null or empty.
           if (idpSSODescCount == 0) {
        	   throw new SAML2ParseException(SAML2ParseException.MISSING_IDPSSODESCRIPTOR);
           }
        } catch (NullPointerException e) {
        	throw new SAML2ParseException(SAML2ParseException.UNKNOWN_CAUSE);
        } 
    }


    /**
     * CATS checks run first, so endpoint errors are reported before key errors. Certificates are
     * read only when there are exactly two KeyDescriptors. With zero, one or three or more, no
     * certificate is read and nothing is thrown.
     */
    private void handleIDPSSODescriptor(IDPSSODescriptorType nextDescriptor) throws SAML2ParseException {
    	if (nextDescriptor != null) {
	    	   /* perform CATS checks */
	    	verifyIDPSSODescriptorCATSCompliance(nextDescriptor);
	    	   
	    	   /* parse the key descriptors */
	       int signingKeyCount = 0;
	       // Two descriptors with the same use throw MISSING_KEYDESCRIPTOR. One signing plus one
	       // encryption passes. One with a use plus one without passes the count, because a
	       // descriptor with no use attribute is not counted.
	       int encryptionKeyCount = 0;
	       List<KeyDescriptorType> keyDescriptors = nextDescriptor.getKeyDescriptor();
	       if (keyDescriptors != null && !keyDescriptors.isEmpty()) {
		        if (keyDescriptors.size() == 2) {
		        	for (Iterator<KeyDescriptorType> keyIter = keyDescriptors.iterator(); keyIter.hasNext();) {
		        		KeyDescriptorType keyDescriptor = keyIter.next();
		        		KeyTypes keyTypes = keyDescriptor.getUse();
		        		KeyInfoType keyInfo = keyDescriptor.getKeyInfo();
		        		if (keyTypes == KeyTypes.ENCRYPTION) {
		        			encryptionKeyCount = encryptionKeyCount + 1;
		    	        	if (encryptionKeyCount > 1) {
		    	        		throw new SAML2ParseException(SAML2ParseException.MISSING_KEYDESCRIPTOR);
		    	        	}
		    	        	List<EncryptionMethodType> encMethods = keyDescriptor.getEncryptionMethod();
		    	        	// Generated JAXB list getters return a live, non-null list, so an
		    	        	// empty list means no EncryptionMethod and is accepted. Each listed
		    	        	// method must name one of the three CBC algorithms and carry a
		    	        	// KeySize.
		    	        	if (!encMethods.isEmpty()) {
			    	        	for (EncryptionMethodType encMethod : encMethods) {
		    	        			String encAlg = encMethod.getAlgorithm();
			    	        		if (encAlg.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc") || 
			    	        			encAlg.equals("http://www.w3.org/2001/04/xmlenc#aes256-cbc") || 
			    	        			encAlg.equals("http://www.w3.org/2001/04/xmlenc#tripledes-cbc")) {	    	        				
			    	        			if (encMethod.getKeySize() == null) {
					    	        		SAML2ParseException parseEx = new SAML2ParseException(SAML2ParseException.CATS_ERROR);
					    	        		parseEx.setExceptionMsg("Missing encryption key size in key descriptor");
					    	        		throw parseEx;
					    	        	} 
			    	        		} else {
				    	        		SAML2ParseException parseEx = new SAML2ParseException(SAML2ParseException.CATS_ERROR);
				    	        		parseEx.setExceptionMsg("Invalid encryption algorithm in key descriptor");
				    	        		throw parseEx;
			    	        		}
			    	        	}	    	        		
		    	        	}
		        		} else {
		        			if (keyTypes == KeyTypes.SIGNING) {
			        			signingKeyCount = signingKeyCount + 1;
				        		if (signingKeyCount > 1) {
				        			throw new SAML2ParseException(SAML2ParseException.MISSING_KEYDESCRIPTOR);
				        		}
		        			}
		        		}
		        		/* now get the certs and put them in the hashmap... */
		        		try {
		        			// A null result means KeyInfo had no X509Certificate. It is turned
		        			// into a CertificateException so it is reported as
		        			// INVALID_CERTIFICATE.
		        			byte[] certBytes = this.getCertByteArrayFromKeyInfo(keyInfo);
		        			if (certBytes == null) {
		        				throw new CertificateException();
		        			} else {
				        		InputStream in = new ByteArrayInputStream(certBytes);
				        		X509Certificate x509Cert = (X509Certificate)certFactory.generateCertificate(in);
				        		if (x509Cert != null) {
				        			// Checks the dates against the current time. The expired and
				        			// not-yet-valid exceptions are CertificateException
				        			// subclasses, so both surface as INVALID_CERTIFICATE.
				        			x509Cert.checkValidity();
				        			// Stored under "signing" or "encryption". A descriptor without
				        			// a use attribute has null keyTypes, and the dereference here
				        			// becomes UNKNOWN_CAUSE in initialize.
				        			this.metaDataCerts.put(keyTypes.value(), x509Cert); 
				        		} else {
				        			throw new SAML2ParseException(SAML2ParseException.MISSING_CERTIFICATE);
				        		}
		        			}
		        		} catch (CertificateException ce) {
				        	throw new SAML2ParseException(SAML2ParseException.INVALID_CERTIFICATE);
			        	}
		        	}   	
		        }
	        }
    	} else {
    		// A null descriptor is reported with the same key-descriptor code as a bad key count.
    		throw new SAML2ParseException(SAML2ParseException.MISSING_KEYDESCRIPTOR);
    	}
    	
    }
    
    /**
     * One CATS_ERROR exception is built up front, and its message is replaced before each throw.
     * If WantAuthnRequestsSigned is absent or false, nothing else is checked. For example, at
     * level "2.0", one SOAP and one HTTP-Redirect logout endpoint fail at the HTTP-Redirect check.
     */
    private void verifyIDPSSODescriptorCATSCompliance(IDPSSODescriptorType nextDescriptor) throws SAML2ParseException {
    	SAML2ParseException parseEx = new SAML2ParseException(SAML2ParseException.CATS_ERROR);
    	if (nextDescriptor.isWantAuthnRequestsSigned() != null && nextDescriptor.isWantAuthnRequestsSigned()) {
    		/* initialize the counters for required elements */
    		int soapEndpoints = 0;
    		int redirectEndpoints = 0;
    		
	    	/* check for and fail on missing SingleLogoutService elements and handle the result */
	    	List<EndpointType> sloEndpoints = nextDescriptor.getSingleLogoutService();
	    	if (sloEndpoints == null || sloEndpoints.isEmpty()) {
	    		parseEx.setExceptionMsg("Missing SingleLogoutService elements.");
	    		throw parseEx;
	    	} else {
	    		/* get the endpoint bindings for each element and fail if not our allowed bindings */
	    		for (EndpointType endpoint : sloEndpoints) {
	    			// A SingleLogoutService element without a Binding attribute gives null here,
	    			// and the equals call becomes UNKNOWN_CAUSE.
	    			String binding = endpoint.getBinding();
	    			if (binding.equals("urn:oasis:names:tc:SAML:2.0:bindings:SOAP")) {
	    				soapEndpoints++;
	    				if (soapEndpoints > 1) {
	    					parseEx.setExceptionMsg("Too many SingleLogoutService elements with SOAP binding.");
	    					throw parseEx;
	    				}
	    			} else if (binding.equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
	    				redirectEndpoints++;
	    				if (redirectEndpoints > 1) {
	    					parseEx.setExceptionMsg("Too many SingleLogoutService elements with HTTP-Redirect binding.");
	    					throw parseEx;
	    				}
	    			} else {
	    				parseEx.setExceptionMsg("SingleLogoutService element contains invalid binding. Only SOAP and HTTP-Redirect binding are allowed.");
    					throw parseEx;
	    			}
	    		}

	    		/* make sure we have at most 1 SOAP endpoint and the HTTP-Redirect endpoint count the spec level requires */
	    		if (soapEndpoints != 0 && soapEndpoints > 1) {
	    			throw new SAML2ParseException(SAML2ParseException.CATS_ERROR, "There must only be one SingleLogoutService SOAP Binding.");
				}
				// At level "1/2" exactly one HTTP-Redirect logout endpoint is required; at any
				// other level none may appear, leaving SOAP as the only permitted binding.
				if (this.catsSpecLevel.equals("1/2")) {
					if (redirectEndpoints == 0) throw new SAML2ParseException(SAML2ParseException.CATS_ERROR, "Missing SingleLogoutService HTTP-Redirect Binding.");
					if (redirectEndpoints > 1) throw new SAML2ParseException(SAML2ParseException.CATS_ERROR, "There must only be one SingleLogoutService HTTP-Redirect Binding.");
	    			/* checks for SingleLogoutService are done, continue parsing */
				} else {
					if (redirectEndpoints != 0) throw new SAML2ParseException(SAML2ParseException.CATS_ERROR, "SingleLogoutService HTTP-Redirect binding is not allowed in CATS 2.0.");
				}
	    	}

	    	/* check for and fail on missing SingleSignOnService elements and handle the result */
    		List<EndpointType> ssoEndpoints = nextDescriptor.getSingleSignOnService();
	    	if (ssoEndpoints == null || ssoEndpoints.isEmpty()) {
	    		parseEx.setExceptionMsg("Missing SingleSignOnService element.");
	    		throw parseEx;
	    	} else {
	    		/* check the number of elements in the list */
	    		if (ssoEndpoints.size() != 1) {
	    			parseEx.setExceptionMsg("Invalid number of SingleSignOnService elements.");
		    		throw parseEx;
	    		} else {
	    			/* get the endpoint and check if the binding matches ours or fail */
	    			EndpointType ssoEndpoint = ssoEndpoints.get(0);
	    			if (!ssoEndpoint.getBinding().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
	    				parseEx.setExceptionMsg("Invalid SingleSignOnService binding.");
	    				throw parseEx;
	    			}
	    			/* checks for SingleSignOnService are done, continue parsing */
	    		}
	    	}

	    	/* ManageNameIDService is optional; if present it must be a single SOAP endpoint */
    		List<EndpointType> mniEndpoints = nextDescriptor.getManageNameIDService();
	    	// An absent or empty list passes; a present list must hold exactly one SOAP endpoint.
	    	if (mniEndpoints != null && !mniEndpoints.isEmpty()) {
	    		/* check the number of elements in the list */
	    		if (mniEndpoints.size() != 1) {
	    			parseEx.setExceptionMsg("Invalid number of ManageNameIDService elements.");
		    		throw parseEx;
	    		} else {
	    			/* get the endpoint and check if the binding matches ours or fail */	    		
	    			EndpointType mniEndpoint = mniEndpoints.get(0);
	    			if (!mniEndpoint.getBinding().equals("urn:oasis:names:tc:SAML:2.0:bindings:SOAP")) {
	    				parseEx.setExceptionMsg("Invalid ManageNameIDService binding.");
	    				throw parseEx;
	    			}
	    			/* checks for ManageNameIDService are done, continue parsing */
	    		}
	    	}
	    	
	    	/* check for and fail on missing NameIDFormat elements and handle the result */
	    	List<String> nameIDFormats = nextDescriptor.getNameIDFormat();
	    	if (nameIDFormats == null || nameIDFormats.isEmpty()) {
	    		parseEx.setExceptionMsg("Missing NameIDFormat element.");
	    		throw parseEx;
	    	} else {
	    		/* check the number of elements in the list */	   
	    		if (nameIDFormats.size() > 1) {
	    			parseEx.setExceptionMsg("Invalid number of NameIDFormat elements.");
		    		throw parseEx;
	    		} else {
	    			/* check the format; only persistent is allowed */	   
	    			if (!nameIDFormats.get(0).equals("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent")) {
	    				parseEx.setExceptionMsg("Invalid NameIDFormat.");
	    				throw parseEx;
	    			}
	    			/* checks for NameIDFormat are done, continue parsing */
	    		}
	    	}	    	
    	} else {
    		parseEx.setExceptionMsg("WantAuthnRequestsSigned must be true.");
    		throw parseEx;
    	}
    }

    private void setEntityReference(String ref) {
        this.entityReference = ref;
    }

    public String getEntityReference() {
        return entityReference;
    }

    public NodeList getValidationContextNodeList() {
        return validationContextNodeList;
    }

    public void setValidationContextNodeList(NodeList signature) {
        this.validationContextNodeList = signature;
    }

    /**
     * Returns the live map itself, so changes made by the caller also change this object's
     * certificates.
     */
    public HashMap<String, X509Certificate> getMetaDataCerts() {
        return metaDataCerts;
    }

    /**
     * Scans KeyInfo content for X509Data elements and, inside them, for X509Certificate entries.
     * The last certificate found wins, so with two certificates the second is returned. Returns
     * null when none is found; a null keyInfo throws a NullPointerException.
     */
    public byte[] getCertByteArrayFromKeyInfo(KeyInfoType keyInfo) {    	
    	byte[] certVal = null;
    	List<Object> keyContent = keyInfo.getContent();
    	if (!keyContent.isEmpty()) {
        	for(Iterator sigIter=keyContent.iterator(); sigIter.hasNext();) {
    			Object sigItem = sigIter.next();
    			// Content items can be text as well as elements, so the instanceof test skips
    			// anything that is not a JAXBElement.
    			if (sigItem instanceof JAXBElement && ((JAXBElement)sigItem).getName().getLocalPart().equals("X509Data")) {
    				X509DataType x509Data = (X509DataType) ((JAXBElement)sigItem).getValue();
    				List<Object> sigCertList = x509Data.getX509IssuerSerialOrX509SKIOrX509SubjectName();
    				if (!sigCertList.isEmpty()) {
    					for(Iterator sigCertListIter=sigCertList.iterator(); sigCertListIter.hasNext();) {
    						Object sigCertItem = sigCertListIter.next();
    						if (((JAXBElement)sigCertItem).getName().getLocalPart().equals("X509Certificate")) {
    							// JAXB stores base64Binary as byte[], so these are DER bytes ready
    							// for CertificateFactory.
    							certVal = (byte[])((JAXBElement)sigCertItem).getValue();
			        		}
    					}
    				}
    			}
    		}
    	}    	
    	return certVal;
    }

	public String getEntityID() {
		return entityID;
	}

	public void setEntityID(String entityID) {
		this.entityID = entityID;
	}

	public X509Certificate getSignatureCert() {
		return signatureCert;
	}

	public void setSignatureCert(X509Certificate signatureCert) {
		this.signatureCert = signatureCert;
	}

	public byte[] getSignatureValue() {
		return signatureValue;
	}

	public void setSignatureValue(byte[] signatureValue) {
		this.signatureValue = signatureValue;
	}

	/**
	 * The constructors never fill this; it stays null until setMetadataFile is called.
	 */
	public byte[] getMetadataFile() {
		return metadataFile;
	}

	public void setMetadataFile(byte[] metadataFile) {
		this.metadataFile = metadataFile;
	}
}
