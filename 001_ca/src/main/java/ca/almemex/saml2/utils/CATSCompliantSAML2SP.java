/*
 * Reads SAML 2.0 service-provider metadata, checks it against one of two CATS profiles, trims and
 * fills it to fit that profile, and keeps the result as re-marshalled XML bytes. Each constructor
 * parses the XML into a DOM and hands it to initialize. initialize unmarshals the DOM with JAXB,
 * keeps one SP descriptor and one affiliation descriptor, and passes the SP descriptor to
 * handleSPSSODescriptor. That method validates the two KeyDescriptors and fills metaDataCerts with
 * their certificates. It then calls verifySPSSODescriptorCATSCompliance, which reads isOnlyCATS2
 * and the signing entry in metaDataCerts, so both must be set first. The signature is dropped and
 * metadataFile is written only after every check passes.
 */
package ca.almemex.saml2.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oasis.names.tc.saml._2_0.metadata.AffiliationDescriptorType;
import oasis.names.tc.saml._2_0.metadata.EndpointType;
import oasis.names.tc.saml._2_0.metadata.EntityDescriptorType;
import oasis.names.tc.saml._2_0.metadata.ExtensionsType;
import oasis.names.tc.saml._2_0.metadata.IndexedEndpointType;
import oasis.names.tc.saml._2_0.metadata.KeyDescriptorType;
import oasis.names.tc.saml._2_0.metadata.KeyTypes;
import oasis.names.tc.saml._2_0.metadata.ObjectFactory;
import oasis.names.tc.saml._2_0.metadata.RoleDescriptorType;
import oasis.names.tc.saml._2_0.metadata.SPSSODescriptorType;

import org.w3._2000._09.xmldsig_.KeyInfoType;
import org.w3._2000._09.xmldsig_.X509DataType;
import org.w3._2001._04.xmlenc_.EncryptionMethodType;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class CATSCompliantSAML2SP implements SAML2EntityType{
    /**
     * Package of the JAXB-generated SAML metadata classes. JAXBContext.newInstance loads the
     * bindings from it, and initialize uses the same context for both the unmarshaller and the
     * marshaller.
     */
    private static final String SAML2JAXBContext = "oasis.names.tc.saml._2_0.metadata";
    private byte[] signatureValue;
    private X509Certificate signatureCert;
    /**
     * Certificates from the SP KeyDescriptors, keyed by the KeyTypes value of their use attribute,
     * such as signing. Duplicate uses are removed before any put, so each use maps to one
     * certificate.
     */
    private HashMap<String,X509Certificate> metaDataCerts =  new HashMap<String,X509Certificate>();
    private CertificateFactory certFactory;
    private String entityID;
    /**
     * Only stored and returned here; callers set it through setValidationContextNodeList.
     */
    private NodeList validationContextNodeList;
    private String entityReference;
    /**
     * Formatted XML of the rewritten EntityDescriptor without its Signature, written once
     * initialize has passed every check.
     */
    private byte[] metadataFile;
    /**
     * True for the strict CATS_SPEC_2 profile and false for the transitional one. It decides which
     * SingleLogoutService binding is required and whether HTTP-Redirect endpoints are dropped.
     */
    private boolean isOnlyCATS2;
    
    public static final String CATS_SPEC_2_TRANSITIONAL = "1/2";
    public static final String CATS_SPEC_2 = "2";
    
    /**
     * Parses the file into a DOM and leaves all checks to initialize. Any parsing problem, such as
     * a missing file or malformed XML, is rethrown as a JAXBException that carries only the
     * original message.
     */
    public CATSCompliantSAML2SP(File xmlFile, boolean signed, String catsSpec)
            throws CertificateException, JAXBException,SAML2ParseException {
        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed because JAXB matches elements by namespace URI when it
            // binds the DOM.
            dbf.setNamespaceAware(true);
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(xmlFile);
        } catch (Exception e) {
            throw new JAXBException("Unable to parse metadata: " + e.getMessage());
        }
        initialize(doc,signed,catsSpec);
    }
    
    /**
     * Follows the same steps as the File constructor, reading the document from the stream
     * instead.
     */
    public CATSCompliantSAML2SP(InputStream inputStream, boolean signed, String catsSpec)
            throws CertificateException,JAXBException,SAML2ParseException {
        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(inputStream);
        } catch (Exception e) {
            throw new JAXBException("Unable to parse metadata: " + e.getMessage());
        }
        initialize(doc,signed,catsSpec);
    }
    
    /**
     * Accepts only CATS_SPEC_2 ("2", strict) or CATS_SPEC_2_TRANSITIONAL ("1/2"); anything else
     * raises CATS_ERROR. Any NullPointerException inside, including a null catsSpec, surfaces as
     * UNKNOWN_CAUSE.
     */
    private void initialize(Document doc, boolean signed, String catsSpec)
            throws CertificateException, JAXBException, SAML2ParseException {
        try {
            if(catsSpec.equals(CATS_SPEC_2)){
                isOnlyCATS2=true;
            }
            else if(!catsSpec.equals(CATS_SPEC_2_TRANSITIONAL)){
                SAML2ParseException s2e = new SAML2ParseException(SAML2ParseException.CATS_ERROR);
                s2e.setExceptionMsg("Invalid CATS specification provided. Supported CATS values are " + 
                                     CATS_SPEC_2 +" and " + CATS_SPEC_2_TRANSITIONAL + " Transitional");
                throw s2e;
            }
            final String CERT_FACTORY_X509 = "X.509";
            
            // The X.509 factory is created before unmarshalling because handleSPSSODescriptor uses
            // it to decode the KeyDescriptor certificates.
            this.certFactory = CertificateFactory.getInstance(CERT_FACTORY_X509);
            
            JAXBContext jc = JAXBContext.newInstance(SAML2JAXBContext);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            // Binds the document root to EntityDescriptorType by declared type, not by looking up
            // the element name.
            JAXBElement<EntityDescriptorType> root = unmarshaller.unmarshal(doc,EntityDescriptorType.class);
            
            EntityDescriptorType entity = root.getValue();
            if(entity!=null){
                setEntityID(entity.getEntityID());
                setEntityReference(entity.getID());
                
                // The live list is edited through the iterator, so the edits change what is
                // marshalled later. The first SPSSODescriptor and the first AffiliationDescriptor
                // are kept, and every other role descriptor is removed. Example: [IDPSSO, SPSSO,
                // SPSSO] becomes [SPSSO].
                List<RoleDescriptorType> descriptors = entity.getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor();
                boolean hasSPDesc = false;
                boolean hasAffiDesc = false;
                if(descriptors!=null && !descriptors.isEmpty()){
                    Iterator<RoleDescriptorType> iter = descriptors.iterator();
                    while(iter.hasNext()){
                        Object nextDescriptor = iter.next();
                        if(nextDescriptor instanceof SPSSODescriptorType){
                            if(hasSPDesc) {
                                iter.remove();
                                continue;
                            }
                            hasSPDesc = true;
                            // The SP descriptor is validated and rewritten in place, and any
                            // failure there aborts the whole constructor.
                            handleSPSSODescriptor((SPSSODescriptorType)nextDescriptor);
                        }else if(nextDescriptor instanceof AffiliationDescriptorType){
                            if(hasAffiDesc) {
                                iter.remove();
                                continue;
                            }
                            hasAffiDesc = true;
                            handleAffiliationDescriptor((AffiliationDescriptorType)nextDescriptor);
                        }else{
                            iter.remove();
                        }
                    }
                }
                
                // Metadata without any SPSSODescriptor is rejected with MISSING_SPSSODESCRIPTOR,
                // even if an affiliation was found.
                if(!hasSPDesc){
                    throw new SAML2ParseException(SAML2ParseException.MISSING_SPSSODESCRIPTOR);
                }
                // Clearing the Signature element keeps it out of the re-marshalled output, whose
                // content may now differ from what was signed.
                entity.setSignature(null);
                setSignatureValue(null);

                Marshaller marshaller = jc.createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                
                // The ObjectFactory wraps the type in its EntityDescriptor root element. The
                // marshaller needs this because EntityDescriptorType alone carries no element
                // name.
                JAXBElement<EntityDescriptorType> newEntity =  new ObjectFactory().createEntityDescriptor(entity);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                
                marshaller.marshal(newEntity,bos);
                
                metadataFile = bos.toByteArray();
            }else{
                throw new SAML2ParseException(SAML2ParseException.MISSING_ENTITYDESCRIPTOR);
            }
        } catch (NullPointerException e) {
            throw new SAML2ParseException(SAML2ParseException.UNKNOWN_CAUSE);
        }
      }
    
    private void handleAffiliationDescriptor(AffiliationDescriptorType nextDescriptor) {
    }
    
    /**
     * Validates the KeyDescriptors of one SPSSODescriptor, loads their certificates into
     * metaDataCerts, and then applies the CATS profile rules. A null descriptor is reported as
     * MISSING_SPSSODESCRIPTOR.
     */
    private void handleSPSSODescriptor(SPSSODescriptorType spSSODescriptor) throws SAML2ParseException, JAXBException {
        if(spSSODescriptor!=null){
            boolean hasSigningKey=false;
            boolean hasEncryptionKey=false;
            
            List<KeyDescriptorType> keyDescriptors = spSSODescriptor.getKeyDescriptor();
            // Exactly two KeyDescriptors are expected, one signing and one encryption. A duplicate
            // use is removed inside the loop, leaving one descriptor, so the size check after the
            // loop then fails with MISSING_KEYDESCRIPTOR. Example: two signing descriptors become
            // one, then MISSING_KEYDESCRIPTOR.
            if(keyDescriptors!=null && !keyDescriptors.isEmpty() && keyDescriptors.size()==2){
                Iterator<KeyDescriptorType> keyIter = keyDescriptors.iterator();
                
                while(keyIter.hasNext()){
                    KeyDescriptorType keyDescriptor = keyIter.next();
                    
                    // A descriptor without a use attribute gives null here. keyTypes.value() below
                    // then throws a NullPointerException, which initialize reports as
                    // UNKNOWN_CAUSE.
                    KeyTypes keyTypes = keyDescriptor.getUse();
                    
                    KeyInfoType keyInfo = keyDescriptor.getKeyInfo();
                    if(keyTypes == KeyTypes.ENCRYPTION){
                        if(hasEncryptionKey){
                            keyIter.remove();
                            continue;
                        }
                        hasEncryptionKey=true;
                        //Add the 128 key size if not exists
                        List<EncryptionMethodType> encMethods = keyDescriptor.getEncryptionMethod();
                        
                        // Only aes128-cbc methods survive, and any of them without a KeySize gets
                        // 128. Example: [aes256-cbc, aes128-cbc with no size] becomes [aes128-cbc
                        // with KeySize 128].
                        if(!encMethods.isEmpty()){
                            Iterator<EncryptionMethodType> encIter = encMethods.iterator();
                            while(encIter.hasNext()){
                                EncryptionMethodType encMethod = encIter.next();
                                String encAlg = encMethod.getAlgorithm();
                                if(!encAlg.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc")){
                                    encIter.remove();
                                    continue;
                                }else if(encMethod.getKeySize()==null &&
                                          encAlg.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc")){
                                    encMethod.setKeySize(128);
                                }
                            }
                        }
                        
                        
                        // If there were no methods, or filtering removed all of them, one
                        // aes128-cbc method with KeySize 128 is added. A kept encryption
                        // descriptor therefore always ends with at least one method.
                        if(encMethods.isEmpty()){
                            EncryptionMethodType encMethod = new EncryptionMethodType();
                            encMethod.setAlgorithm("http://www.w3.org/2001/04/xmlenc#aes128-cbc");
                            encMethod.setKeySize(128);
                            encMethods.add(encMethod);
                        }
                        
                    }else if(keyTypes == KeyTypes.SIGNING){
                        if(hasSigningKey){
                            keyIter.remove();
                            continue;
                        }
                        hasSigningKey=true;
                    }
                    // Runs for every kept descriptor whatever its use. Missing certificate bytes,
                    // a parse failure, or a certificate outside its validity period all become
                    // INVALID_CERTIFICATE.
                    try {
                        // Gets the last X509Certificate found in the KeyInfo. A null keyInfo
                        // throws a NullPointerException, which this catch does not handle, so it
                        // becomes UNKNOWN_CAUSE in initialize.
                        byte[] certBytes = getCertByteArrayFromKeyInfo(keyInfo);
                        
                        if(certBytes==null){
                            throw new CertificateException();
                        }
                        InputStream in = new ByteArrayInputStream(certBytes);
                        X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(in);
                        
                        if(x509Cert != null){
                            // checkValidity compares against the current clock, so the same
                            // metadata can pass now and fail once the certificate expires.
                            x509Cert.checkValidity();
                            this.metaDataCerts.put(keyTypes.value(), x509Cert);
                        }else{
                            throw new SAML2ParseException(SAML2ParseException.MISSING_CERTIFICATE);
                        }
                    } catch (CertificateException ce) {
                        throw new SAML2ParseException(SAML2ParseException.INVALID_CERTIFICATE);
                    }
                }
            }

            // This also catches lists that never had size two, because the loop above only runs
            // when there are exactly two descriptors.
            if(keyDescriptors==null || keyDescriptors.size()!=2){
                throw new SAML2ParseException(SAML2ParseException.MISSING_KEYDESCRIPTOR);
            }

            // Runs only after the certificates are loaded, because the AuthnRequestsSigned rule
            // looks up the signing entry in metaDataCerts.
            verifySPSSODescriptorCATSCompliance(spSSODescriptor);
        }else{
            throw new SAML2ParseException(SAML2ParseException.MISSING_SPSSODESCRIPTOR);
        }
    }
    
    /**
     * Rewrites the descriptor in place toward the CATS profile selected by catsSpec; each missing
     * requirement throws the shared CATS_ERROR exception with its own message.
     */
    private void verifySPSSODescriptorCATSCompliance(SPSSODescriptorType sp) 
        throws SAML2ParseException,JAXBException{
             // One exception object is shared. Each failing rule sets its message just before
             // throwing, so only the first failure is reported.
             SAML2ParseException parseEx = new SAML2ParseException(SAML2ParseException.CATS_ERROR);
             /*
             * requirements
             * 1. required attributes set
             * 2. signing key present
             */
             if(sp.isAuthnRequestsSigned() == null || !sp.isAuthnRequestsSigned()){
                 // A false or missing AuthnRequestsSigned is switched to true only when a signing
                 // certificate was loaded; otherwise the metadata is rejected.
                 if(this.metaDataCerts.containsKey(KeyTypes.SIGNING.value())){
                    sp.setAuthnRequestsSigned(true);
                 }else{
                     parseEx.setExceptionMsg("AuthnRequestsSigned must be true. Ensure " + 
                                             "signing certificate is valid.");
                    throw parseEx;
                 }
             }
             // WantAssertionsSigned is forced to true with no further check.
             if(sp.isWantAssertionsSigned() == null || !sp.isWantAssertionsSigned()){
                 sp.setWantAssertionsSigned(true);
             }
             
             // Filters the list in place. The first SOAP endpoint is kept, the first HTTP-Redirect
             // endpoint is kept only in transitional mode, and every other binding and repeat is
             // removed. Example: in transitional mode [SOAP, Redirect, Redirect, POST] becomes
             // [SOAP, Redirect], while strict mode turns the same list into [SOAP].
             List<EndpointType> sloEndpoints = sp.getSingleLogoutService();
             if(sloEndpoints!=null && !sloEndpoints.isEmpty()){
                 boolean hasSoapEndpoint=false;
                 boolean hasRedirectEndpoint=false;
                 Iterator<EndpointType> iter = sloEndpoints.iterator();
                 while(iter.hasNext()){
                     EndpointType endpoint = iter.next();
                     String binding = endpoint.getBinding();
                     if(binding.equals("urn:oasis:names:tc:SAML:2.0:bindings:SOAP")){
                         if(hasSoapEndpoint) {
                             iter.remove();
                             continue;
                         }
                         hasSoapEndpoint = true;
                     }else if(binding.equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")){
                         if(hasRedirectEndpoint){
                             iter.remove();
                             continue;
                         }
                         if(isOnlyCATS2){
                             iter.remove();
                             continue;
                         }
                         hasRedirectEndpoint=true;
                     }else{
                         iter.remove();
                     }
                 }
                 
                 // Strict mode needs a SOAP endpoint and transitional mode needs an HTTP-Redirect
                 // one. A transitional list with only SOAP fails the second check.
                 if(isOnlyCATS2 && !hasSoapEndpoint){
                     parseEx.setExceptionMsg("Missing SOAP SingleLogoutService element. This element " +
                                             "is required by CATS 2.0");
                    throw parseEx;
                 }
                 
                 if(!isOnlyCATS2 && !hasRedirectEndpoint){
                     parseEx.setExceptionMsg("Missing HTTP-Redirect SingleLogoutService element. This " + 
                                             "element is required by CATS 1/2 Transitional.");
                    throw parseEx;                                
                 }
                 
                 // These checks run only when SingleLogoutService passed, so a document missing
                 // both reports the SingleLogoutService error.
                 List<IndexedEndpointType> acsEndpoints = sp.getAssertionConsumerService();
                 if(acsEndpoints!=null && !acsEndpoints.isEmpty()){
                     boolean post = false;
                     Iterator<IndexedEndpointType> iter1 = acsEndpoints.iterator();
                     while(iter1.hasNext()){
                         // Only the first HTTP-POST endpoint survives. Example: [Artifact, POST,
                         // POST] becomes [POST].
                         IndexedEndpointType acsEndpoint = iter1.next();
                         /*
                          * Keep only the first endpoint that uses the POST binding
                          */
                         if(!post && acsEndpoint.getBinding().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")){
                             post = true;
                         }else{
                             iter1.remove();
                         }
                     }
                     
                     // A non-empty list with no POST endpoint ends up empty here and gets the same
                     // message as an absent list.
                     if(acsEndpoints.isEmpty()){
                         parseEx.setExceptionMsg("Missing AssertionConsumerService element.");
                        throw parseEx;
                     }
                     
                     // ManageNameIDService is optional. The first SOAP endpoint is kept, the
                     // others are removed, and a list left empty is accepted.
                     List<EndpointType> mniEndpoints = sp.getManageNameIDService();
                     if(mniEndpoints!=null && !mniEndpoints.isEmpty()){
                         boolean hasSoapMni=false;
                         Iterator<EndpointType> iter2 = mniEndpoints.iterator();
                         
                         while(iter2.hasNext()){
                             EndpointType mniEndpoint = iter2.next();
                             /*
                              * Ensure only one ManageNameIDService defined with SOAP binding
                              */
                             
                             if(!hasSoapMni && mniEndpoint.getBinding().equals("urn:oasis:names:tc:SAML:2.0:bindings:SOAP")){
                                 hasSoapMni=true;
                             }else{
                                 iter2.remove();
                             }
                         }
                     }
                     
                     // Example: [transient, persistent, persistent] becomes [persistent]. A list
                     // with no persistent format ends empty, and the step below adds persistent,
                     // so exactly one format remains.
                     List<String> nameIDFormats = sp.getNameIDFormat();
                     Iterator<String> iter2 = nameIDFormats.iterator();
                     boolean hasPersistent=false;
                     while(iter2.hasNext()){
                         String format = iter2.next();
                         if(format.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent")){
                             if(hasPersistent){
                                 iter2.remove();
                                 continue;
                             }
                             hasPersistent=true;
                         }else{
                             iter2.remove();
                         }
                     }
                     if(nameIDFormats.isEmpty()){
                         nameIDFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
                     }
                     
                     // Every ArtifactResolutionService endpoint is dropped, with no condition.
                     sp.getArtifactResolutionService().clear();
                     
                     // An Extensions element with no children is removed so that an empty element
                     // is not marshalled.
                     ExtensionsType exType = sp.getExtensions();
                     if(exType != null && exType.getAny().size() <= 0){
                         sp.setExtensions(null);
                     }
                     
                 }else{
                     parseEx.setExceptionMsg("Missing AssertionConsumerService element.");
                    throw parseEx;
                 }
             }else{
                 parseEx.setExceptionMsg("Missing SingleLogoutService elements.");
                 throw parseEx;
             }
    }
    
    private void setEntityReference(String ref){
        this.entityReference = ref;
    }
    
    @Override
    public String getEntityReference(){
        return this.entityReference;
    }
    
    @Override
    public NodeList getValidationContextNodeList() {
        return validationContextNodeList;
    }
    
    @Override
    public void setValidationContextNodeList(NodeList signature) {
        this.validationContextNodeList = signature;
    }
    
    /**
     * Returns the field itself, so changes made by a caller affect this object.
     */
    @Override
    public HashMap<String, X509Certificate> getMetaDataCerts() {
        return metaDataCerts;
    }

    /**
     * Walks the KeyInfo content for X509Data elements and, inside each one, for X509Certificate
     * elements. JAXB has already decoded the base64 text into bytes. When several certificates are
     * present, the last one seen wins, and null is returned when none is found.
     */
    @Override
    public byte[] getCertByteArrayFromKeyInfo(KeyInfoType keyInfo){
        byte[] certVal=null;
        List<Object> keyContent = keyInfo.getContent();
        if(!keyContent.isEmpty()){
            for(Iterator sigIter = keyContent.iterator(); sigIter.hasNext();){
                Object sigItem = sigIter.next();
                if(sigItem instanceof JAXBElement &&
                   ((JAXBElement) sigItem).getName().getLocalPart().equals("X509Data")){
                    X509DataType x509Data = 
                    (X509DataType)((JAXBElement) sigItem).getValue();
                    List<Object> sigCertList = x509Data.getX509IssuerSerialOrX509SKIOrX509SubjectName();
                    if(!sigCertList.isEmpty()){
                        for(Iterator sigCertListIter = sigCertList.iterator();
                            sigCertListIter.hasNext();){
                            Object sigCertItem = sigCertListIter.next();

                            if(((JAXBElement) sigCertItem).getName().getLocalPart().equals("X509Certificate")){
                                certVal = (byte[])((JAXBElement) sigCertItem).getValue();
                            }
                        }
                    }
                }
            }
        }
        return certVal;
    }
    
    @Override
    public String getEntityID() {
        return entityID;
    }

    @Override
    public void setEntityID(String entityID) {
        this.entityID = entityID;
    }

    @Override
    public X509Certificate getSignatureCert() {
        return signatureCert;
    }

    @Override
    public void setSignatureCert(X509Certificate signatureCert) {
        this.signatureCert = signatureCert;
    }

    @Override
    public byte[] getSignatureValue() {
        return signatureValue;
    }

    @Override
    public void setSignatureValue(byte[] signatureValue) {
        this.signatureValue = signatureValue;
    }

    @Override
    public byte[] getMetadataFile() {
        return metadataFile;
    }

    @Override
    public void setMetadataFile(byte[] metadataFile) {
        this.metadataFile = metadataFile;
    }
}
