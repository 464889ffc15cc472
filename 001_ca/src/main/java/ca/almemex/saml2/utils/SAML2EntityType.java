/*
 * Common contract for parsed SAML metadata entities. Each class the factory builds, IDP or SP,
 * plain or CATS-compliant, is returned as this type.
 */
package ca.almemex.saml2.utils;

import java.security.cert.X509Certificate;
import java.util.HashMap;

import org.w3._2000._09.xmldsig_.KeyInfoType;
import org.w3c.dom.NodeList;

public interface SAML2EntityType {
    public String getEntityReference();
    public NodeList getValidationContextNodeList();
    public void setValidationContextNodeList(NodeList signature);
    /**
     * CATSCompliantSAML2SP fills this map keyed by the key use value, such as signing.
     */
    public HashMap<String,X509Certificate> getMetaDataCerts();
    public byte[] getCertByteArrayFromKeyInfo(KeyInfoType keyInfo);
    public String getEntityID();
    public void setEntityID(String entityID);
    public X509Certificate getSignatureCert();
    public void setSignatureCert(X509Certificate signatureCert);
    public byte[] getSignatureValue();
    public void setSignatureValue(byte[] signatureValue);
    public byte[] getMetadataFile();
    public void setMetadataFile(byte[] metadataFile);
}
