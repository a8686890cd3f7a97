package emas.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;

import norvonix.sign.KeystoreEntry;
import norvonix.sign.LinuxStore;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class PKCS7sign1Test {

	@Test
	public void signsWithTokenKey() throws Exception {
		LinuxStore store = new LinuxStore();
		StringBuffer log = new StringBuffer();
		assertEquals("success", store.init("1234".toCharArray(), log));
		store.getTableEntries(null, false, null, null, null, log);
		KeystoreEntry entry = store.getKeyStoreEntry("class3");
		X509Certificate cert = entry.getCertificate();

		byte[] pkcs7 = new PKCS7sign1().generatePKCS7("class3", entry.getPrivateKey(), "Test", cert,
				entry.getCertificateChain(), store.getInitProvider(), true, log);

		CMSSignedData signedData = new CMSSignedData(pkcs7);
		assertEquals("Test", new String((byte[]) signedData.getSignedContent().getContent()));
		SignerInformation signer = (SignerInformation) signedData.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(cert.getPublicKey(), new BouncyCastleProvider()));
	}
}
