/*
 * Keeps one HTTP session's validation settings and signing material: a validate-only flag, a spec
 * string, SAML2 entity metadata, a key store, a private key, a certificate and an alias. Spring
 * makes one instance per session behind a class-based proxy, so every request in that session
 * reads and writes the same fields. Most accessors lock the instance, and getAllData uses copy to
 * return a detached snapshot.
 */
package ca.almemex.identity.mce.web.session;

import ca.almemex.saml2.utils.SAML2EntityType;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * The class-based proxy lets longer-lived beans hold this session-scoped bean, sending each call
 * to the current session's instance.
 */
@Component
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ValidationData 
{
	private boolean validateOnly;
	private String catsSpec;
	private SAML2EntityType metadata;
	private KeyStore keyStore;
	private PrivateKey key;
	private X509Certificate cert;
	private String alias;


	public ValidationData(boolean validateOnly, String catsSpec, SAML2EntityType metadata,
			KeyStore keyStore, PrivateKey key, X509Certificate cert, String alias) 
	{
		setValidateOnly(validateOnly);
		setCatsSpec(catsSpec);
		setKeyStore(keyStore);
		setMetadata(metadata);
		setCert(cert);
		setKey(key);
		setAlias(alias);
	}

	public ValidationData(boolean validateOnly, String catsSpec, SAML2EntityType metadata,
			KeyStore keyStore, String alias)
	{
		// Key and certificate start null in this form.
		this (validateOnly, catsSpec, metadata, keyStore, null, null, alias);
	}
	
	public ValidationData()
	{
		// Default state: validate-only true, every other field null.
		this (true, null, null, null, null);
	}
	
	/**
	 * Copies references, not contents, so both instances share the same metadata, key store, key
	 * and certificate objects. A null argument throws NullPointerException.
	 */
	public synchronized void copy(ValidationData data)
	{
		setValidateOnly(data.isValidateOnly());
		setCatsSpec(data.getCatsSpec());
		setKeyStore(data.getKeyStore());
		setMetadata(data.getMetadata());
		setCert(data.getCert());
		setKey(data.getKey());
		setAlias(data.getAlias());
	}
	
	/**
	 * The new instance is not session-bound, so later setters on this bean leave it unchanged.
	 */
	public synchronized ValidationData getAllData()
	{
		ValidationData data = new ValidationData();
		data.copy(this);
		return data;
	}

	public synchronized boolean isValidateOnly() 
	{
		return validateOnly;
	}

	public synchronized void setValidateOnly(boolean validateOnly) 
	{
		this.validateOnly = validateOnly;
	}

	public synchronized String getCatsSpec()
	{
		return catsSpec;
	}

	public synchronized void setCatsSpec(String catsSpec)
	{
		this.catsSpec = catsSpec;
	}

	public synchronized SAML2EntityType getMetadata() 
	{
		return metadata;
	}

	public synchronized void setMetadata(SAML2EntityType metadata) 
	{
		this.metadata = metadata;
	}
	
	public synchronized KeyStore getKeyStore() 
	{
		return keyStore;
	}

	public synchronized void setKeyStore(KeyStore keyStore) 
	{
		this.keyStore = keyStore;
	}

	public synchronized PrivateKey getKey() 
	{
		return key;
	}

	public synchronized void setKey(PrivateKey key) 
	{
		this.key = key;
	}

	public synchronized X509Certificate getCert() 
	{
		return cert;
	}

	public synchronized void setCert(X509Certificate cert) 
	{
		this.cert = cert;
	}

	/**
	 * Unlike the other accessors, the alias getter and setter take no lock.
	 */
	public String getAlias() 
	{
		return alias;
	}

	public void setAlias(String alias) 
	{
		this.alias = alias;
	}
}
