/*
 * Static helpers that load a KeyStore of a named type from a stream and password, then scan its
 * aliases to pick out one key or certificate entry. The three lookups share one pattern. Each
 * rejects a null store, walks aliases() in the provider's enumeration order, and returns the first
 * alias that matches, or null when none does.
 */
package ca.almemex.identity.mce;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class KeyStoreUtil {
	

	/**
	 * Type names that KeyStore.getInstance accepts, for use as the type argument of
	 * createKeyStore.
	 */
	public static final String PKCS12 = "PKCS12";
	public static final String JKS = "JKS";

    /**
     * Private constructor so that no instances exist; every member is static.
     */
    private KeyStoreUtil() {
    }

    /**
     * Builds a fresh KeyStore of the given type and fills it from the stream. An unknown type
     * fails in getInstance with KeyStoreException, and bad data or a wrong password surface as
     * IOException from load. The stream is not closed here.
     */
    public static KeyStore createKeyStore(String type,
			InputStream stream, char[] password) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {

    	Logger.getLogger(KeyStoreUtil.class.getName()).log(Level.INFO, "Convert a stream into a keystore of type  "+type);
    	
    	// The null checks run after the log line, so a null argument is still logged as an
    	// attempt. Rejecting a null stream matters because KeyStore.load would otherwise accept it
    	// and quietly create an empty store.
    	if (stream == null) throw new NullPointerException("stream");
    	if (password == null) throw new NullPointerException("password");

		KeyStore result = KeyStore.getInstance(type);
		result.load(stream, password);
	
	    return result;
	}
    
    /**
     * Returns the first alias that equals DNPrincipal ignoring case and is also a key entry. An
     * alias that matches but holds only a certificate is skipped. A null DNPrincipal throws
     * NullPointerException as soon as the store has any alias.
     */
    public static String getKeyAlias(KeyStore keyStore, String DNPrincipal) throws KeyStoreException {
        if (keyStore == null) {
            throw new NullPointerException("keyStore cannot be null.");
        }
        Enumeration<String> e = keyStore.aliases();
        while (e.hasMoreElements())
        {
            String alias = e.nextElement();
            if (DNPrincipal.compareToIgnoreCase(alias) == 0) {
	            if (keyStore.isKeyEntry(alias)) {
	                return alias;
	            }
            }
        }
        return null;
    }

    /**
     * Returns the first key entry found in enumeration order. Which one that is depends on the
     * provider when the store holds several.
     */
    public static String getKeyAlias(KeyStore keyStore) throws KeyStoreException {
        if (keyStore == null) {
            throw new NullPointerException("keyStore cannot be null.");
        }
        Enumeration<String> e = keyStore.aliases();
        while (e.hasMoreElements())
        {
            String alias = e.nextElement();            
            if (keyStore.isKeyEntry(alias)) {
                return alias;
            }
        }
        return null;
    }

    /**
     * Same scan as getKeyAlias, but it accepts only trusted-certificate entries, so the
     * certificate chain stored with a key entry does not count.
     */
    public static String getCertAlias(KeyStore keyStore) throws KeyStoreException {
        if (keyStore == null) {
            throw new NullPointerException("keyStore cannot be null.");
        }
        Enumeration<String> e = keyStore.aliases();
        while (e.hasMoreElements())
        {
            String alias = e.nextElement();            
            if (keyStore.isCertificateEntry(alias)) {
                return alias;
            }
        }
        return null;
    }

}
