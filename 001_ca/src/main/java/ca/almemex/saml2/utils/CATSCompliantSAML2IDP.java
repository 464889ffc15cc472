/*
 * Turns identity provider metadata into a CATS-conformant form for level "2" or "1/2" and keeps
 * the edited XML as bytes. Either constructor parses the input into a DOM, then initialize binds
 * it with JAXB and keeps only the first IDPSSODescriptor, which it passes to
 * handleIDPSSODescriptor. That method trims the key descriptors to one per use, checks each kept
 * certificate, fills metaDataCerts, and then calls verifyIDPSSODescriptorCATSCompliance to rewrite
 * the endpoints, NameIDFormat and extensions in place. Any requirement the edits cannot meet
 * throws SAML2ParseException, so no object is built. On success the signature is cleared and the
 * edited entity is marshalled into metadataFile.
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

import oasis.names.tc.saml._2_0.metadata.EndpointType;
import oasis.names.tc.saml._2_0.metadata.EntityDescriptorType;
import oasis.names.tc.saml._2_0.metadata.ExtensionsType;
import oasis.names.tc.saml._2_0.metadata.IDPSSODescriptorType;
import oasis.names.tc.saml._2_0.metadata.KeyDescriptorType;
import oasis.names.tc.saml._2_0.metadata.KeyTypes;
import oasis.names.tc.saml._2_0.metadata.ObjectFactory;
import oasis.names.tc.saml._2_0.metadata.RoleDescriptorType;

import org.w3._2000._09.xmldsig_.KeyInfoType;
import org.w3._2000._09.xmldsig_.X509DataType;
import org.w3._2001._04.xmlenc_.EncryptionMethodType;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The IdP twin of CATSCompliantSAML2SP: rewrites IdP metadata toward the CATS profile that
 * SAML2IDP checks, and keeps the result, unsigned, in getMetadataFile().
 */
public class CATSCompliantSAML2IDP implements SAML2EntityType{
    /**
     * Package of the generated metadata classes; the same context is used to unmarshal the input
     * and to marshal the edited entity.
     */
    private static final String SAML2JAXBContext = "oasis.names.tc.saml._2_0.metadata";
    private static final String SOAP_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:SOAP";
    private static final String REDIRECT_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    private static final String PERSISTENT_FORMAT = "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";
    /**
     * Also the method that handleEncryptionMethods adds, with KeySize 128, when no accepted
     * algorithm survives.
     */
    private static final String AES128_CBC = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
    /**
     * The encryption algorithms SAML2IDP accepts, with the key size each one gets when it has none.
     */
    private static final HashMap<String,Integer> ENCRYPTION_KEY_SIZES = new HashMap<String,Integer>();
    static {
        ENCRYPTION_KEY_SIZES.put(AES128_CBC, 128);
        ENCRYPTION_KEY_SIZES.put("http://www.w3.org/2001/04/xmlenc#aes256-cbc", 256);
        ENCRYPTION_KEY_SIZES.put("http://www.w3.org/2001/04/xmlenc#tripledes-cbc", 192);
    }
    /**
     * initialize sets this to null once the descriptor is rewritten, so it stays null unless a
     * caller sets it.
     */
    private byte[] signatureValue;
    private X509Certificate signatureCert;
    /**
     * Filled by handleIDPSSODescriptor under KeyTypes.value(), so the keys are "signing" and
     * "encryption"; duplicate descriptors are removed before a put, so each key is written once.
     */
    private HashMap<String,X509Certificate> metaDataCerts =  new HashMap<String,X509Certificate>();
    private CertificateFactory certFactory;
    private String entityID;
    private NodeList validationContextNodeList;
    private String entityReference;
    /**
     * Written at the end of initialize with the formatted, edited EntityDescriptor.
     */
    private byte[] metadataFile;
    /**
     * True for strict level "2" and false for "1/2"; it decides which SingleLogoutService bindings
     * survive and which one is required.
     */
    private boolean isOnlyCATS2;
    
    /**
     * Any parse or I/O failure becomes a JAXBException that carries only the cause's message.
     */
    public CATSCompliantSAML2IDP(File xmlFile, boolean signed, String catsSpec)
            throws CertificateException, JAXBException,SAML2ParseException {
        Document doc = null;
        try {
            doc = newDocumentBuilder().parse(xmlFile);
        } catch (Exception e) {
            throw new JAXBException("Unable to parse metadata: " + e.getMessage());
        }
        initialize(doc,signed,catsSpec);
    }
    
    /**
     * Follows the same path as the File constructor, but reads the metadata from the stream.
     */
    public CATSCompliantSAML2IDP(InputStream inputStream, boolean signed, String catsSpec)
            throws CertificateException,JAXBException,SAML2ParseException {
        Document doc = null;
        try {
            doc = newDocumentBuilder().parse(inputStream);
        } catch (Exception e) {
            throw new JAXBException("Unable to parse metadata: " + e.getMessage());
        }
        initialize(doc,signed,catsSpec);
    }
    
    /**
     * Builds a fresh parser on each call, so the two constructors never share one.
     */
    private static DocumentBuilder newDocumentBuilder() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // JAXB matches elements by namespace URI, so the DOM must keep namespaces for the md:
        // elements to bind.
        dbf.setNamespaceAware(true);
        // Do not resolve external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        return dbf.newDocumentBuilder();
    }
    
    /**
     * Accepts only CATS level "2" or "1/2", as CATSCompliantSAML2SP does. Keeps the first
     * IDPSSODescriptor and removes every other role descriptor.
     */
    private void initialize(Document doc, boolean signed, String catsSpec)
            throws CertificateException, JAXBException, SAML2ParseException {
        try {
            // A null catsSpec throws NullPointerException here, and the catch below reports it as
            // UNKNOWN_CAUSE. With "3", the message reads "... values are 2 and 1/2 Transitional".
            if(catsSpec.equals(CATSCompliantSAML2SP.CATS_SPEC_2)){
                isOnlyCATS2=true;
            }
            else if(!catsSpec.equals(CATSCompliantSAML2SP.CATS_SPEC_2_TRANSITIONAL)){
                SAML2ParseException s2e = new SAML2ParseException(SAML2ParseException.CATS_ERROR);
                s2e.setExceptionMsg("Invalid CATS specification provided. Supported CATS values are " + 
                                     CATSCompliantSAML2SP.CATS_SPEC_2 +" and " +
                                     CATSCompliantSAML2SP.CATS_SPEC_2_TRANSITIONAL + " Transitional");
                throw s2e;
            }
            // Must be set before handleIDPSSODescriptor, which uses it to build each KeyInfo
            // certificate.
            this.certFactory = CertificateFactory.getInstance("X.509");
            
            JAXBContext jc = JAXBContext.newInstance(SAML2JAXBContext);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            // The bound objects are edited in place below and marshalled again at the end, so
            // every removal through an iterator changes the output.
            JAXBElement<EntityDescriptorType> root = unmarshaller.unmarshal(doc,EntityDescriptorType.class);
            
            EntityDescriptorType entity = root.getValue();
            if(entity==null){
                throw new SAML2ParseException(SAML2ParseException.MISSING_ENTITYDESCRIPTOR);
            }
            setEntityID(entity.getEntityID());
            setEntityReference(entity.getID());
            
            boolean hasIDPDesc = false;
            Iterator<RoleDescriptorType> iter = entity.getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor().iterator();
            while(iter.hasNext()){
                RoleDescriptorType nextDescriptor = iter.next();
                // Only the first IDPSSODescriptor is processed. Later ones, SPSSODescriptors and
                // any other role descriptor are removed; for example, SP, IDP, IDP leaves only the
                // middle one.
                if(nextDescriptor instanceof IDPSSODescriptorType && !hasIDPDesc){
                    hasIDPDesc = true;
                    handleIDPSSODescriptor((IDPSSODescriptorType)nextDescriptor);
                }else{
                    iter.remove();
                }
            }
            // If no IDP descriptor is present, every role descriptor has been removed by this
            // point, so the throw is the only outcome.
            if(!hasIDPDesc){
                throw new SAML2ParseException(SAML2ParseException.MISSING_IDPSSODESCRIPTOR);
            }
            // The descriptor was edited, so any signature from the input no longer matches.
            entity.setSignature(null);
            setSignatureValue(null);

            // The entity is wrapped in the md:EntityDescriptor element so that it is written as
            // the root element.
            Marshaller marshaller = jc.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            marshaller.marshal(new ObjectFactory().createEntityDescriptor(entity),bos);
            metadataFile = bos.toByteArray();
        } catch (NullPointerException e) {
            throw new SAML2ParseException(SAML2ParseException.UNKNOWN_CAUSE);
        }
    }
    
    /**
     * Keeps one signing and one encryption key descriptor, each with a certificate valid now, then
     * rewrites the descriptor's endpoints and formats.
     */
    private void handleIDPSSODescriptor(IDPSSODescriptorType idpSSODescriptor) throws SAML2ParseException {
        boolean hasSigningKey=false;
        boolean hasEncryptionKey=false;
        Iterator<KeyDescriptorType> keyIter = idpSSODescriptor.getKeyDescriptor().iterator();
        while(keyIter.hasNext()){
            KeyDescriptorType keyDescriptor = keyIter.next();
            // getUse() returns null when the use attribute is absent; that case, like any use
            // other than signing or encryption, reaches the MISSING_KEYDESCRIPTOR throw below.
            KeyTypes keyTypes = keyDescriptor.getUse();
            if(keyTypes == KeyTypes.ENCRYPTION){
                // A second descriptor of the same use is removed before its certificate is read,
                // so only the first one's certificate is ever checked.
                if(hasEncryptionKey){
                    keyIter.remove();
                    continue;
                }
                hasEncryptionKey=true;
                // Edits this descriptor's own EncryptionMethod list in place.
                handleEncryptionMethods(keyDescriptor.getEncryptionMethod());
            }else if(keyTypes == KeyTypes.SIGNING){
                if(hasSigningKey){
                    keyIter.remove();
                    continue;
                }
                hasSigningKey=true;
            }else{
                throw new SAML2ParseException(SAML2ParseException.MISSING_KEYDESCRIPTOR);
            }
            try {
                // The last X509Certificate in the KeyInfo is used; if there is none, the null ends
                // in INVALID_CERTIFICATE.
                byte[] certBytes = getCertByteArrayFromKeyInfo(keyDescriptor.getKeyInfo());
                if(certBytes==null){
                    throw new CertificateException();
                }
                X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certBytes));
                // Validity is checked against the current time, so an expired or not-yet-valid
                // certificate fails with INVALID_CERTIFICATE.
                x509Cert.checkValidity();
                this.metaDataCerts.put(keyTypes.value(), x509Cert);
            } catch (CertificateException ce) {
                throw new SAML2ParseException(SAML2ParseException.INVALID_CERTIFICATE);
            }
        }
        // Example: two signing descriptors and no encryption one. The second signing descriptor is
        // removed, hasEncryptionKey stays false, and MISSING_KEYDESCRIPTOR is thrown.
        if(!hasSigningKey || !hasEncryptionKey){
            throw new SAML2ParseException(SAML2ParseException.MISSING_KEYDESCRIPTOR);
        }
        // Runs only after both keys have passed, so key and certificate faults are reported before
        // any endpoint fault.
        verifyIDPSSODescriptorCATSCompliance(idpSSODescriptor);
    }
    
    /**
     * Keeps the methods SAML2IDP accepts, giving a missing KeySize the algorithm's size, and adds
     * aes128-cbc when none remains.
     */
    private void handleEncryptionMethods(List<EncryptionMethodType> encMethods){
        Iterator<EncryptionMethodType> encIter = encMethods.iterator();
        while(encIter.hasNext()){
            EncryptionMethodType encMethod = encIter.next();
            // Example: aes256-cbc with no KeySize leaves with KeySize 256, and rsa-1_5 is not in
            // the map, so it is removed; a KeySize that is already present is kept as given.
            Integer keySize = ENCRYPTION_KEY_SIZES.get(encMethod.getAlgorithm());
            if(keySize==null){
                encIter.remove();
            }else if(encMethod.getKeySize()==null){
                encMethod.setKeySize(keySize);
            }
        }
        // Example: a list holding only rsa-1_5, or no method at all, ends with one aes128-cbc
        // method of KeySize 128.
        if(encMethods.isEmpty()){
            EncryptionMethodType encMethod = new EncryptionMethodType();
            encMethod.setAlgorithm(AES128_CBC);
            encMethod.setKeySize(128);
            encMethods.add(encMethod);
        }
    }
    
    /**
     * Rewrites the descriptor in place toward the CATS profile selected by catsSpec; each missing
     * requirement throws a CATS_ERROR exception with its own message.
     */
    private void verifyIDPSSODescriptorCATSCompliance(IDPSSODescriptorType idp) throws SAML2ParseException{
        // Set unconditionally, so a false or absent value becomes true rather than failing.
        idp.setWantAuthnRequestsSigned(true);
        
        // At most one SOAP and one HTTP-Redirect SingleLogoutService are kept, and endpoints with
        // any other binding are dropped. Strict CATS 2 also drops Redirect and requires SOAP.
        // Transitional requires Redirect.
        List<EndpointType> sloEndpoints = idp.getSingleLogoutService();
        // Checked before filtering; a list whose endpoints all have other bindings passes here and
        // then fails one of the two checks below.
        if(sloEndpoints.isEmpty()){
            throw new SAML2ParseException(SAML2ParseException.CATS_ERROR, "Missing SingleLogoutService elements.");
        }
        boolean hasSoapEndpoint=false;
        boolean hasRedirectEndpoint=false;
        Iterator<EndpointType> iter = sloEndpoints.iterator();
        while(iter.hasNext()){
            String binding = iter.next().getBinding();
            // Example under "2": POST, SOAP, SOAP, Redirect leaves only the first SOAP endpoint.
            // Under "1/2", the first Redirect endpoint stays as well.
            if(binding.equals(SOAP_BINDING) && !hasSoapEndpoint){
                hasSoapEndpoint = true;
            }else if(binding.equals(REDIRECT_BINDING) && !hasRedirectEndpoint && !isOnlyCATS2){
                hasRedirectEndpoint = true;
            }else{
                iter.remove();
            }
        }
        if(isOnlyCATS2 && !hasSoapEndpoint){
            throw new SAML2ParseException(SAML2ParseException.CATS_ERROR, "Missing SOAP SingleLogoutService element. This element " +
                                              "is required by CATS 2.0");
        }
        // Under "1/2", a SOAP endpoint alone is not enough; Redirect is required and SOAP is
        // optional.
        if(!isOnlyCATS2 && !hasRedirectEndpoint){
            throw new SAML2ParseException(SAML2ParseException.CATS_ERROR, "Missing HTTP-Redirect SingleLogoutService element. This " + 
                                              "element is required by CATS 1/2 Transitional.");
        }
        
        // Only the first HTTP-Redirect SingleSignOnService survives.
        List<EndpointType> ssoEndpoints = idp.getSingleSignOnService();
        // Example: POST, Redirect, Redirect leaves only the middle endpoint; with no Redirect
        // binding the list empties and the check below throws.
        keepFirst(ssoEndpoints, REDIRECT_BINDING);
        if(ssoEndpoints.isEmpty()){
            throw new SAML2ParseException(SAML2ParseException.CATS_ERROR, "Missing SingleSignOnService element.");
        }
        
        // Only the first SOAP ManageNameIDService is kept; none is left as is.
        keepFirst(idp.getManageNameIDService(), SOAP_BINDING);
        
        // One persistent NameIDFormat is kept and the others removed, or it is added when absent;
        // either way persistent is left alone.
        idp.getNameIDFormat().clear();
        idp.getNameIDFormat().add(PERSISTENT_FORMAT);
        
        ExtensionsType exType = idp.getExtensions();
        // Only an empty Extensions element is dropped; one with content is kept unchanged.
        if(exType != null && exType.getAny().isEmpty()){
            idp.setExtensions(null);
        }
    }
    
    /**
     * Removes every endpoint but the first one with the given binding.
     */
    private static void keepFirst(List<EndpointType> endpoints, String binding){
        boolean found=false;
        Iterator<EndpointType> iter = endpoints.iterator();
        while(iter.hasNext()){
            EndpointType endpoint = iter.next();
            // Because !found is tested first, every endpoint after the kept one is removed without
            // its binding being read.
            if(!found && endpoint.getBinding().equals(binding)){
                found=true;
            }else{
                iter.remove();
            }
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
    
    @Override
    public HashMap<String, X509Certificate> getMetaDataCerts() {
        // Returns the live map, so callers see the entries put by handleIDPSSODescriptor and can
        // change them.
        return metaDataCerts;
    }

    @Override
    public byte[] getCertByteArrayFromKeyInfo(KeyInfoType keyInfo){
        byte[] certVal=null;
        // Walks every X509Data in the KeyInfo. Each X509Certificate found overwrites certVal, so
        // the last one wins, and null is returned when none is found.
        for(Object sigItem : keyInfo.getContent()){
            if(sigItem instanceof JAXBElement &&
               ((JAXBElement) sigItem).getName().getLocalPart().equals("X509Data")){
                X509DataType x509Data = (X509DataType)((JAXBElement) sigItem).getValue();
                for(Object sigCertItem : x509Data.getX509IssuerSerialOrX509SKIOrX509SubjectName()){
                    if(((JAXBElement) sigCertItem).getName().getLocalPart().equals("X509Certificate")){
                        certVal = (byte[])((JAXBElement) sigCertItem).getValue();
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
