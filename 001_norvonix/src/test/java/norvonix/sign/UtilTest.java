/*
 * Builds a self-signed class-3 certificate in memory and stores it as the only entry of an empty
 * PKCS12 key store. It then runs Util.getTableEntries over that store with different filters to
 * show which check drops the certificate: first the expiry check, then, with expiry off, the "DSC"
 * key-usage check.
 */
package norvonix.sign;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

public class UtilTest {

	@Test
	public void expiredAndNonSigningCertificatesAreDropped() throws Exception {
		// A class-3 certificate that expired in 1970 and has no key usage.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit key keeps generation quick; only the certificate's fields matter here.
		generator.initialize(1024);
		KeyPair keyPair = generator.generateKeyPair();
		X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
		certificateGenerator.setSerialNumber(BigInteger.ONE);
		certificateGenerator.setIssuerDN(new X500Principal("CN=Old Signer"));
		certificateGenerator.setSubjectDN(new X500Principal("CN=Old Signer"));
		// Validity runs from the epoch to 1,000,000 ms later (about 17 minutes), so checkValidity
		// throws whenever the test runs.
		certificateGenerator.setNotBefore(new Date(0));
		certificateGenerator.setNotAfter(new Date(1000000));
		certificateGenerator.setPublicKey(keyPair.getPublic());
		certificateGenerator.setSignatureAlgorithm("SHA256withRSA");
		certificateGenerator.addExtension("2.5.29.32", false,
				new DERSequence(new PolicyInformation(new DERObjectIdentifier("2.16.356.100.2.3"))));
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		// Loading from a null stream creates an empty store.
		keystore.load(null, null);
		keystore.setCertificateEntry("old", certificateGenerator.generate(keyPair.getPrivate()));

		assertEquals(0, Util.getTableEntries(null, keystore, true, null, null, "3").getAliases().size());
		// With the expiry check off it passes class "3", and a null certType skips the key-usage
		// test.
		assertEquals(1, Util.getTableEntries(null, keystore, false, null, null, "3").getAliases().size());
		// "DSC" drops it because the certificate has no key-usage extension.
		assertEquals(0, Util.getTableEntries(null, keystore, false, null, "DSC", "3").getAliases().size());
	}
}
