package ca.almemex.saml2.utils;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Selects the validation key of an XML signature from the X509Certificate in its
 * KeyInfo/X509Data. The certificate's public key is returned only when its algorithm suits the
 * SignatureMethod: RSA for rsa-sha*, DSA for dsa-sha*, EC for ecdsa-sha*.
 */
public class X509KeySelector extends KeySelector {

    @Override
    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                                    XMLCryptoContext context) throws KeySelectorException {
        if (keyInfo == null) {
            throw new KeySelectorException("Signature has no KeyInfo.");
        }
        String keyAlgorithm = keyAlgorithmOf(method.getAlgorithm());
        for (Object info : keyInfo.getContent()) {
            if (!(info instanceof X509Data)) {
                continue;
            }
            for (Object data : ((X509Data) info).getContent()) {
                if (data instanceof X509Certificate) {
                    final PublicKey key = ((X509Certificate) data).getPublicKey();
                    if (key.getAlgorithm().equalsIgnoreCase(keyAlgorithm)) {
                        return new KeySelectorResult() {
                            public Key getKey() {
                                return key;
                            }
                        };
                    }
                }
            }
        }
        throw new KeySelectorException("No X509Certificate with a key for " + method.getAlgorithm() + " in KeyInfo.");
    }

    /**
     * The signature method URI ends in "#rsa-sha..", "#dsa-sha.." or "#ecdsa-sha.."; any other
     * method has no key algorithm, so no key matches it.
     */
    private static String keyAlgorithmOf(String signatureMethod) {
        String name = signatureMethod.substring(signatureMethod.lastIndexOf('#') + 1);
        if (name.startsWith("rsa-sha")) {
            return "RSA";
        } else if (name.startsWith("dsa-sha")) {
            return "DSA";
        } else if (name.startsWith("ecdsa-sha")) {
            return "EC";
        }
        return null;
    }
}
