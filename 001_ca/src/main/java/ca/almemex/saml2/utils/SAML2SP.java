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

import oasis.names.tc.saml._2_0.metadata.AffiliationDescriptorType;
import oasis.names.tc.saml._2_0.metadata.EndpointType;
import oasis.names.tc.saml._2_0.metadata.EntityDescriptorType;
import oasis.names.tc.saml._2_0.metadata.IndexedEndpointType;
import oasis.names.tc.saml._2_0.metadata.KeyDescriptorType;
import oasis.names.tc.saml._2_0.metadata.KeyTypes;
import oasis.names.tc.saml._2_0.metadata.RoleDescriptorType;
import oasis.names.tc.saml._2_0.metadata.SPSSODescriptorType;

import org.w3._2000._09.xmldsig_.KeyInfoType;
import org.w3._2000._09.xmldsig_.X509DataType;
import org.w3._2001._04.xmlenc_.EncryptionMethodType;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * A SAML 2 XML SP Meta-Data file. The Meta-Data is parsed and checked for
 * CATS compliance; afterwards this entity returns the certificates parsed
 * from the Meta-Data file.
 */
public class SAML2SP implements SAML2EntityType {

    private static final String SAML2JAXBContext = "oasis.names.tc.saml._2_0.metadata"; //$NON-NLS-1$
    private byte[] signatureValue;
    private X509Certificate signatureCert;
    /**
     * Keys are "signature", "signing" and "encryption"; each key holds at most one certificate.
     */
    private HashMap<String, X509Certificate> metaDataCerts = new HashMap<String, X509Certificate>();
    private CertificateFactory certFactory;
    private String entityID;
    private NodeList validationContextNodeList;
    private String entityReference;
    /**
     * The constructors never set this; it stays null unless setMetadataFile is called.
     */
    private byte[] metadataFile;
    
    /**
     * True only for CATS level "2". It decides whether single logout may use the HTTP-Redirect
     * binding.
     */
    private boolean isOnlyCATS2;
	public static final String CATS_SPEC_2_TRANSITIONAL = "1/2";
	public static final String CATS_SPEC_2 = "2";

    /**
     * Constructor for meta data parsing. Throws an exception if there are any
     * problems.
     * 
     * @param xmlFile
     *        - The SAML 2.0 Meta-Data File.
     * @param isSigned
     *        boolean to indicate if a signature is required or not.
     * @param catsSpecLevel
     *        the CATS specification level, "2" or "1/2".
     */
	public SAML2SP(File xmlFile, boolean isSigned, String catsSpecLevel) throws CertificateException, JAXBException, SAML2ParseException {
        Document doc = null;
        try {
            // parse the file
            DocumentBuilderFactory dbf =
                    DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS and for the JAXB binding of
            // namespaced elements.
            dbf.setNamespaceAware(true);
            // Rejects any document that declares a DOCTYPE, so no DTD or entity declarations are
            // ever processed. If the parser does not support this feature, setFeature throws, and
            // that also ends up as the JAXBException below.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(xmlFile);
        } catch (Exception e) {
            // no need to continue processing.
            throw new JAXBException("Unable to parse metadata: " + e.getMessage()); //$NON-NLS-1$
        }

       	initialize(doc, isSigned, catsSpecLevel);
    }

    /**
     * Constructor for meta data parsing. Throws an exception if there are any
     * problems.
     * 
     * @param inputStream
     *        - The input stream containing the SAML 2.0 Meta-Data File.
     * @param isSigned
     *        boolean to indicate if a signature is required or not.
     * @param catsSpecLevel
     *        the CATS specification level, "2" or "1/2".
     */
    public SAML2SP(InputStream inputStream, boolean isSigned, String catsSpecLevel) throws CertificateException, JAXBException, SAML2ParseException {
        Document doc = null;
        try {
            // parse the file
            DocumentBuilderFactory dbf =
                    DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(inputStream);
        } catch (Exception e) {
            // no need to continue processing.
            throw new JAXBException("Unable to parse metadata: " + e.getMessage()); //$NON-NLS-1$
        }

       	initialize(doc, isSigned, catsSpecLevel);
    }
    
    /**
     * Initializes the SAML2SP object after it has been parsed.
     * Throws an exception if there are any problems.
     * 
     * @param signatureRequired
     *        boolean to indicate if a signature is required or not.
     */
    private void initialize(Document doc, boolean signatureRequired, String catsSpec) throws CertificateException, JAXBException, SAML2ParseException {
        try {
        	String invalidCATSSpecMsg = "Invalid CATS specification provided. Supported CATS values are 2 and 1/2 Transitional";
        	
        	// The CATS spec level decides whether HTTP-Redirect single logout
        	// bindings are allowed in the SP descriptor.
        	if(catsSpec.equals(CATS_SPEC_2)) {
        		isOnlyCATS2 = true;
        	} else if (!catsSpec.equals(CATS_SPEC_2_TRANSITIONAL)) {
        		SAML2ParseException s2e = 
        			new SAML2ParseException(SAML2ParseException.CATS_ERROR);
    			s2e.setExceptionMsg(invalidCATSSpecMsg);
    			throw s2e;
        	}
        	
            final String CERT_FACTORY_X509 = "X.509"; //$NON-NLS-1$
            certFactory = CertificateFactory.getInstance(CERT_FACTORY_X509);

            // now create the JABX context and unmarshall the doc tree.
            JAXBContext jc = JAXBContext.newInstance(SAML2JAXBContext);
            Unmarshaller unmarshaller = jc.createUnmarshaller();

            // Unmarshalling by declared type binds whatever the root element is to
            // EntityDescriptorType. The root element name is therefore not checked here.
            JAXBElement<EntityDescriptorType> root = unmarshaller.unmarshal(doc, EntityDescriptorType.class);

            // root should have the object tree that we want.
            EntityDescriptorType entity = root.getValue();
            if (null == entity) {
                throw new SAML2ParseException(SAML2ParseException.MISSING_ENTITYDESCRIPTOR);
            }
            // Set before any check, so they hold the parsed values even if a later check throws.
            setEntityID(entity.getEntityID());
            setEntityReference(entity.getID());            

            // First the signature element for the entity tag must be checked.
            if (entity.getSignature() != null) {
                // now extract the signature value and the certificate
                try {
                    // Searches the whole document, not just the entity element. A Signature nested
                    // inside a descriptor is also returned, and the list is kept in document
                    // order.
                    NodeList sig = doc.getElementsByTagNameNS(
                            "http://www.w3.org/2000/09/xmldsig#", "Signature"); //$NON-NLS-1$ //$NON-NLS-2$
                    if (sig.getLength() == 0) {
                        // this should never happen because we already know
                        // there is an element here
                        throw new SAML2ParseException(SAML2ParseException.SIG_PARSE_ERROR);
                    }

                    // now store the node list in case validation is needed.
                    setValidationContextNodeList(sig);

                    // now store the signature value.
                    byte[] signatureBytes = entity.getSignature().getSignatureValue().getValue();
                    setSignatureValue(signatureBytes);

                    // now get the cert.
                    KeyInfoType keyInfo = entity.getSignature().getKeyInfo();
                    if (null != keyInfo) {
                        // try to get the cert now.
                        byte[] signatureCert =
                                this.getCertByteArrayFromKeyInfo(keyInfo);
                        InputStream in = new ByteArrayInputStream(signatureCert);
                        X509Certificate sigCert = (X509Certificate) certFactory.generateCertificate(in);
                        if (null != sigCert) {
                            setSignatureCert(sigCert);
                            // Stored under "signature" and also kept in signatureCert. A KeyInfo
                            // without a usable certificate leaves both unset.
                            metaDataCerts.put("signature", sigCert); //$NON-NLS-1$
                        }
                    }

                } catch (CertificateException ce) {
                    // we have a messed up certificate in the meta-data
                    throw new SAML2ParseException(SAML2ParseException.INVALID_SIGNATURE_CERT);
                }
            } else if (signatureRequired) {
                throw new SAML2ParseException(SAML2ParseException.MISSING_SIGNATURE);
            }

            // now check out the roles
            int spSSODesc = 0;
            int affiDesc = 0;
            List<RoleDescriptorType> descriptors =
                    entity.getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor();
            // No descriptors at all falls through to the MISSING_SPSSODESCRIPTOR check below.
            if (null != descriptors && !descriptors.isEmpty()) {
                // grab our only SPSSODescriptor
                Iterator iter = descriptors.iterator();
                while (iter.hasNext()) {
                    Object nextDescriptor = iter.next();
                    if (nextDescriptor instanceof SPSSODescriptorType) {
                        // only one SPSSODescriptor is allowed.
                        if (++spSSODesc > 1) {
                            throw new SAML2ParseException(SAML2ParseException.MULTIPLE_SPSSODESCRIPTORS);
                        }
                        handleSPSSODescriptor(
                                (SPSSODescriptorType) nextDescriptor);
                    } else if (nextDescriptor instanceof AffiliationDescriptorType) {
                        // at most one affiliation descriptor is allowed
                        if (++affiDesc > 1) {
                            throw new SAML2ParseException(SAML2ParseException.INVALID_DESCRIPTOR_TYPE);
                        }
                        handleAffiliationDescriptor(
                                (AffiliationDescriptorType) nextDescriptor);
                    } else {
                        // Any other role, such as an IDPSSODescriptor, gets the same
                        // INVALID_DESCRIPTOR_TYPE as a second affiliation descriptor.
                        throw new SAML2ParseException(SAML2ParseException.INVALID_DESCRIPTOR_TYPE);
                    }
                }
            }

            // the SP must have an SSO descriptor
            if (spSSODesc == 0) {
                throw new SAML2ParseException(SAML2ParseException.MISSING_SPSSODESCRIPTOR);
            }
        } catch (NullPointerException npe) {
            // any missing element is reported as a generic unmarshalling error.
            throw new SAML2ParseException(SAML2ParseException.UNKNOWN_CAUSE);
        }
    }


    /**
     * This is a "no-op" method for now but could be implemented if necessary by
     * filling in the stub code
     * in this method.
     * 
     * @param nextDescriptor
     *        - the affiliation descriptor.
     */
    private void handleAffiliationDescriptor(
            AffiliationDescriptorType nextDescriptor) {
    }

    /**
     * @param spSSODescriptor
     *        the SPSSODescriptor to handle if found.
     * @throws SAML2ParseException
     *         if there are any errors encountered.
     */
    private void handleSPSSODescriptor(SPSSODescriptorType spSSODescriptor)
            throws SAML2ParseException, JAXBException {
        if (null != spSSODescriptor) {
            // First verify that the descriptor complies with CATS.
            verifySPSSODescriptorCATSCompliance(spSSODescriptor);
            
        	int signingKeyCount = 0;
            int encryptionKeyCount = 0;
            List<KeyDescriptorType> keyDescriptors =
                    spSSODescriptor.getKeyDescriptor();
            if (null != keyDescriptors && !keyDescriptors.isEmpty()) {
                // Keys are read only when there are exactly two descriptors. With one, three or
                // more, no key descriptor is read and no certificate is added, without an error.
                if (keyDescriptors.size() == 2) {
                    // there should be one encryption key and one signing
                    // key.
                    Iterator<KeyDescriptorType> keyIter =
                            keyDescriptors.iterator();
                    while (keyIter.hasNext()) {
                        KeyDescriptorType keyDescriptor = keyIter.next();
                        KeyTypes keyTypes = keyDescriptor.getUse();
                        KeyInfoType keyInfo = keyDescriptor.getKeyInfo();
                        // A descriptor whose use is absent matches neither branch. It still
                        // reaches the certificate parsing, and keyTypes.value() then throws
                        // NullPointerException, which is reported as UNKNOWN_CAUSE.
                        if (keyTypes == KeyTypes.ENCRYPTION) {
                            // there should only be one encryption key
                            // descriptor.
                            if (++encryptionKeyCount > 1) {
                                throw new SAML2ParseException(SAML2ParseException.MISSING_KEYDESCRIPTOR);
                            }
                            // Verify the encryption methods of the descriptor
                            // use the correct algorithm and have a key size.
                            List<EncryptionMethodType> encMethods = keyDescriptor.getEncryptionMethod();
                            
                            // An empty list passes. Every listed method must use AES-128-CBC and
                            // carry a KeySize; a method with no Algorithm ends in UNKNOWN_CAUSE.
                            if(!encMethods.isEmpty()) {
                            	for(EncryptionMethodType encMethod : encMethods) {
                            		String encAlg = encMethod.getAlgorithm();
                            		
                            		// Check the Algorithm
                            		if(!encAlg.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc")) {
                            			SAML2ParseException parseEx = new SAML2ParseException(SAML2ParseException.CATS_ERROR);
                            			parseEx.setExceptionMsg("Invalid encryption algorithm in key descriptor");
                            			throw parseEx;
				                	}
                            		
                            		// Check the Key Size
                            		if(encMethod.getKeySize() == null) {
                            			SAML2ParseException parseEx = new SAML2ParseException(SAML2ParseException.CATS_ERROR);
                            			parseEx.setExceptionMsg("Missing encryption key size in key descriptor");
                            			throw parseEx;
                            		}
                            	}
                            }
                        } else if (keyTypes == KeyTypes.SIGNING) {
                            // there should only be one signing key
                            // descriptor.
                            if (++signingKeyCount > 1) {
                                throw new SAML2ParseException(SAML2ParseException.MISSING_KEYDESCRIPTOR);
                            }
                        } 
                        
                        try {
                        	byte[] certBytes = getCertByteArrayFromKeyInfo(keyInfo);
                        	
                    		// Ensure that there is a base64 encoded Certificate contained within the meta-data
            				if(certBytes == null) {
            					// Thrown so that a key descriptor without an X509Certificate is
            					// reported as INVALID_CERTIFICATE, the same as an unparsable one.
            					throw new CertificateException();
            				}
            				
                            InputStream in = new ByteArrayInputStream(certBytes);
                            X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(in);
                            if (null != x509Cert) {
                            	// Validate certificate and add it to the list of cetificates
                                x509Cert.checkValidity();
                                // Keyed by the schema value of the use attribute, "signing" or
                                // "encryption". These keys never collide with the "signature"
                                // entry for the metadata signature certificate.
                                metaDataCerts.put(keyTypes.value(), x509Cert);
                            } else {
                            	throw new SAML2ParseException(SAML2ParseException.MISSING_CERTIFICATE);
                            }
                        } catch (CertificateException ce) {
                            throw new SAML2ParseException(SAML2ParseException.INVALID_CERTIFICATE);
                        }
                    }
                }
            }
        } else {
            // Not reached from initialize, which only passes a descriptor after an instanceof
            // check.
            throw new SAML2ParseException(SAML2ParseException.MISSING_KEYDESCRIPTOR);
        }
    }
    
    /**
     * This method is used to validate that what was parsed in the Service Provider's meta-data is  
     * valid and complies with CATS requirements.
     * @param sp
     * @throws SAML2ParseException
     */
    private void verifySPSSODescriptorCATSCompliance(SPSSODescriptorType sp) throws SAML2ParseException, JAXBException {
    	// One exception instance is shared by most checks, and its message is set just before each
    	// throw. Only one check fails per call, so messages never mix.
    	SAML2ParseException parseEx = new SAML2ParseException(SAML2ParseException.CATS_ERROR);
    	
    	// Validate the AuthnRequestsSigned and WantAssertionsSigned elements
    	if(sp.isAuthnRequestsSigned() == null || !sp.isAuthnRequestsSigned()) {
			parseEx.setExceptionMsg("AuthnRequestsSigned must be true.");
			throw parseEx;
    	} else if(sp.isWantAssertionsSigned() == null || !sp.isWantAssertionsSigned()) {
    		parseEx.setExceptionMsg("WantAssertionsSigned must be true.");
			throw parseEx;
    	}
    	
    	List<EndpointType> sloEndpoints = sp.getSingleLogoutService();
    	
    	if(sloEndpoints != null && !sloEndpoints.isEmpty()) {
    		
    		int soapEndpoints = 0;
    		int redirectEndpoints = 0;
    		
    		for(EndpointType endpoint : sloEndpoints) {
    			String binding = endpoint.getBinding();
    			
    			if(binding.equals("urn:oasis:names:tc:SAML:2.0:bindings:SOAP")) {
    				if(++soapEndpoints > 1) {
    					parseEx.setExceptionMsg("Too many SingleLogoutService elements with SOAP binding.");
        				throw parseEx;
    				}
    			} else if (binding.equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
    				if(++redirectEndpoints > 1) {
    					parseEx.setExceptionMsg("Too many SingleLogoutService elements with HTTP-Redirect binding.");
        				throw parseEx;
    				}
				} else {
    				// Invalid Binding
    				parseEx.setExceptionMsg(
    					"SingleLogoutService element contains invalid binding. Only SOAP and HTTP-Redirect binding are allowed.");
    				throw parseEx;
    			}
    		}
    		
    		// SOAP single logout is optional under both levels. Under "2", any HTTP-Redirect
    		// endpoint is rejected. Under "1/2", exactly one is required. For example, one SOAP
    		// and no Redirect passes under "2" but fails under "1/2".
    		if (soapEndpoints <= 1) {
    			if(isOnlyCATS2) {
    				if(redirectEndpoints != 0) {
    					throw new SAML2ParseException(SAML2ParseException.CATS_ERROR, 
    							"SingleLogoutService HTTP-Redirect binding is not allowed in CATS 2.0.");
    				}
    			} else {
    				if(redirectEndpoints == 0) {
    					throw new SAML2ParseException(SAML2ParseException.CATS_ERROR, 
    							"Missing SingleLogoutService HTTP-Redirect Binding.");
    				} else if (redirectEndpoints > 1) {
    					throw new SAML2ParseException(SAML2ParseException.CATS_ERROR, 
    							"There must only be one SingleLogoutService HTTP-Redirect Binding.");
    				}
    			}
    		} else {
    			throw new SAML2ParseException(SAML2ParseException.CATS_ERROR, 
    					"There must only be one SingleLogoutService SOAP Binding.");
    		}
    	} else {
    		parseEx.setExceptionMsg("Missing SingleLogoutService elements.");
			throw parseEx;
    	}
    	
    	// Exactly one AssertionConsumerService is allowed, and it must use the HTTP-POST binding.
    	List<IndexedEndpointType> acsEndpoints = sp.getAssertionConsumerService();
    	
    	if(acsEndpoints != null && !acsEndpoints.isEmpty()) {
    		if(acsEndpoints.size() == 1) {
    			IndexedEndpointType acsEndpoint = acsEndpoints.get(0);
        		if(!acsEndpoint.getBinding().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) {
        			parseEx.setExceptionMsg("Invalid AssertionConsumerService binding.");
    				throw parseEx;
        		}
    		} else {
    			parseEx.setExceptionMsg("Invalid number of AssertionConsumerService elements.");
				throw parseEx;
    		}
    	} else {
    		parseEx.setExceptionMsg("Missing AssertionConsumerService element.");
			throw parseEx;
    	}
    	
    	// ManageNameIDService is optional, but if present there must be exactly one, with the SOAP
    	// binding.
    	List<EndpointType> mniEndpoints = sp.getManageNameIDService();
    	
    	if(mniEndpoints != null && !mniEndpoints.isEmpty()) {
    		if(mniEndpoints.size() == 1) {
        		EndpointType mniEndpoint = mniEndpoints.get(0);
        		if(!mniEndpoint.getBinding().equals("urn:oasis:names:tc:SAML:2.0:bindings:SOAP")) {
    				parseEx.setExceptionMsg("Invalid ManageNameIDService binding.");
    				throw parseEx;
            	}
        	} else {
				parseEx.setExceptionMsg("Invalid number of ManageNameIDService elements.");
				throw parseEx;
        	}
    	}
    	
    	List<String> nameIDFormats = sp.getNameIDFormat();
    	
    	// Exactly one NameIDFormat, the persistent format, is required.
    	if(nameIDFormats != null && !nameIDFormats.isEmpty()) {
    		if(nameIDFormats.size() > 1) {
    			parseEx.setExceptionMsg("Invalid number of NameIDFormat elements.");
				throw parseEx;
    		} else if (!nameIDFormats.get(0).equals("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent")) {
    			parseEx.setExceptionMsg("Invalid NameIDFormat.");
				throw parseEx;
    		}
    		
    		// Ensure that no ArtifactResolution service element has been defined.
    		if(!sp.getArtifactResolutionService().isEmpty()) {
    			parseEx.setExceptionMsg("Cannot contain an ArtifactResolutionService.");
				throw parseEx;
    		}
    	} else {
			parseEx.setExceptionMsg("Missing NameIDFormat element.");
			throw parseEx;
    	}
    }
    
    /**
     * @param entityReference
     *        the entityReference to set
     */
    private void setEntityReference(String entityReference) {
        this.entityReference = entityReference;
    }

    @Override
	public String getEntityReference() {
        return entityReference;
    }

    @Override
	public NodeList getValidationContextNodeList() {
        return validationContextNodeList;
    }

    @Override
	public void setValidationContextNodeList(NodeList signature) {
        // Public, so callers can replace the list that initialize stored.
        this.validationContextNodeList = signature;
    }

    /**
     * Returns the X.509 certificates that have been extracted from the XML
     * Meta-Data file, keyed by their use ("signature" for the metadata
     * signature certificate).
     * 
     * @return the certificates extracted from the XML Meta-Data file; the map
     *         may be empty.
     */
    @Override
	public HashMap<String, X509Certificate> getMetaDataCerts() {
        // Returns the internal map itself, so changes made by a caller are seen by this object.
        return metaDataCerts;
    }

    /**
     * This method extracts the Certificate from an X509DataType element
     * contained within a KeyInfoType object from the OASIS SAML 2.0 XML schema.
     * 
     * @param keyInfo
     *        the object to extract the X509Data element from.
     * @return The Certificate from an X509DataType as a byte array or null.
     */
    @Override
	public byte[] getCertByteArrayFromKeyInfo(KeyInfoType keyInfo) {

        byte[] certVal = null;

        // keyInfo must not be null. If several X509Certificate entries occur, in one or more
        // X509Data elements, the last one wins. A non-JAXBElement entry in the inner list throws
        // ClassCastException, which the NullPointerException handler in initialize does not catch.
        List<Object> keyContent = keyInfo.getContent();
        if (!keyContent.isEmpty()) {
            Iterator sigIter = keyContent.iterator();
            while (sigIter.hasNext()) {
                Object sigItem = sigIter.next();
                if (sigItem instanceof JAXBElement) {
                    if (((JAXBElement) sigItem).getName().getLocalPart().equals(
                            "X509Data")) { //$NON-NLS-1$
                        X509DataType x509Data = (X509DataType) ((JAXBElement) sigItem).getValue();
                        List<Object> sigCertList =
                                x509Data.getX509IssuerSerialOrX509SKIOrX509SubjectName();
                        if (!sigCertList.isEmpty()) {
                            Iterator sigCertListIter = sigCertList.iterator();
                            while (sigCertListIter.hasNext()) {
                                Object sigCertItem = sigCertListIter.next();
                                if (((JAXBElement) sigCertItem).getName().
                                		getLocalPart().equals("X509Certificate")) { //$NON-NLS-1$
                                    certVal =
                                            (byte[]) ((JAXBElement) sigCertItem).getValue();
                                    // previous cast could present a class cast
                                    // exception but we have no idea what
                                    // the type is
                                    // so we aren't going to check for it at this
                                    // time
                                }
                            }
                        }
                    }
                }
            }
        }
        return certVal;
    }

    /**
     * The entity ID as extracted from the Meta-Data file.
     * 
     * @return The entityID from the meta-data file.
     */
    @Override
	public String getEntityID() {
        return entityID;
    }

    /**
     * @param entityID
     *        the entityID to set
     */
    @Override
	public void setEntityID(String entityID) {
        this.entityID = entityID;
    }

    /**
     * @return the signatureCert
     */
    @Override
	public X509Certificate getSignatureCert() {
        return signatureCert;
    }

    /**
     * @param signatureCert
     *        the signatureCert to set
     */
    @Override
	public void setSignatureCert(X509Certificate signatureCert) {
        this.signatureCert = signatureCert;
    }

    /**
     * @return the signatureValue
     */
    @Override
	public byte[] getSignatureValue() {
        return signatureValue;
    }

    /**
     * @param signatureValue
     *        the signatureValue to set
     */
    @Override
	public void setSignatureValue(byte[] signatureValue) {
        this.signatureValue = signatureValue;
    }

    /**
     * @return the metadataFile
     */
    @Override
	public byte[] getMetadataFile() {
        return metadataFile;
    }

    /**
     * @param metadataFile
     *        the metadataFile to set
     */
    @Override
	public void setMetadataFile(byte[] metadataFile) {
        this.metadataFile = metadataFile;
    }

}
