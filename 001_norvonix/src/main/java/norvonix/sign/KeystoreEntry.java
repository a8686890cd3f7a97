/*
 * Holds a key store and an alias and reads the certificate and chain from the store on each call,
 * while the private key is kept separately once it is set. Until setPrivateKey is called,
 * getPrivateKey returns null.
 */
package norvonix.sign;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * One alias of a loaded key store with the private key that LinuxStore found for it.
 */
public class KeystoreEntry {

	KeyStore keyStore;
	String alias;
	PrivateKey privateKey;

	public KeystoreEntry(KeyStore keyStore, String alias) {
		this.keyStore = keyStore;
		this.alias = alias;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * The cast assumes the alias holds an X.509 certificate; any other certificate type throws
	 * ClassCastException.
	 */
	public X509Certificate getCertificate() throws KeyStoreException {
		return (X509Certificate) keyStore.getCertificate(alias);
	}

	public Certificate[] getCertificateChain() throws KeyStoreException {
		return keyStore.getCertificateChain(alias);
	}
}
