/*
 * Tests PKCS7sign1.generatePKCS7 against a real token that openToken opens once for the class with
 * PIN "1234". openToken lists entries with every filter off before fetching "class3", the same
 * order the dialog follows. One test parses the output as CMS and checks both the embedded content
 * and the signature; the other checks how a provider failure is reported.
 */
package emas.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertStoreException;
import java.security.cert.X509Certificate;

import norvonix.sign.KeystoreEntry;
import norvonix.sign.LinuxStore;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

public class PKCS7sign1Test {

	static LinuxStore store = new LinuxStore();
	static StringBuffer log = new StringBuffer();
	static KeystoreEntry entry;
	static X509Certificate cert;

	@BeforeClass
	public static void openToken() throws Exception {
		// If the token does not open, the whole class fails here.
		assertEquals("success", store.init("1234".toCharArray(), log));
		// The filters are null and the expiry check is off; the returned list is not used.
		store.getTableEntries(null, false, null, null, null, log);
		entry = store.getKeyStoreEntry("class3");
		cert = entry.getCertificate();
	}

	@Test
	public void signsWithTokenKey() throws Exception {
		byte[] pkcs7 = new PKCS7sign1().generatePKCS7("class3", entry.getPrivateKey(), "Test", cert,
				entry.getCertificateChain(), store.getInitProvider(), true, log);

		CMSSignedData signedData = new CMSSignedData(pkcs7);
		// getContent returns the encapsulated bytes, which shows the data travels inside the
		// signature.
		assertEquals("Test", new String((byte[]) signedData.getSignedContent().getContent()));
		SignerInformation signer = (SignerInformation) signedData.getSignerInfos().getSigners().iterator().next();
		// Verifying with the certificate's public key passes only if the token key matches that
		// certificate.
		assertTrue(signer.verify(cert.getPublicKey(), new BouncyCastleProvider()));
	}

	@Test
	public void signingErrorKeepsItsCause() throws Exception {
		// The SUN provider has no SHA256withRSA, so generating the signature fails.
		try {
			// The SUN provider stands in for the token's own provider.
			new PKCS7sign1().generatePKCS7("class3", entry.getPrivateKey(), "Test", cert, entry.getCertificateChain(),
					Security.getProvider("SUN"), true, log);
			// Reached only if no exception was thrown.
			fail();
		} catch (CertStoreException e) {
			// The failure is expected as a CertStoreException that keeps the
			// NoSuchAlgorithmException as its cause.
			assertTrue(e.getCause() instanceof NoSuchAlgorithmException);
		}
	}
}
