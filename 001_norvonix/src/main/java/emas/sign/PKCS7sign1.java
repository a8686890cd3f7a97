/*
 * Builds a CMS (PKCS#7) signed-data structure over a text string using BouncyCastle and returns
 * its DER encoding. The given provider is registered first, one signer is added with a SHA-256
 * digest, and the first certificate of the chain is attached through a "Collection" CertStore. The
 * content is then signed, either embedded or detached. Failures while building the store or
 * generating the signature are rethrown as CertStoreException. Progress and non-fatal errors are
 * appended to the caller's log, and the provider is removed by name before returning.
 */
package emas.sign;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;

public class PKCS7sign1 {

	public byte[] generatePKCS7(String alias, PrivateKey pvt, String content,
			X509Certificate cert, Certificate[] certificateChain,
			Provider provider, boolean encapsulate,StringBuffer generalLog) throws CertStoreException {
		
		if (alias == null || alias.trim().length() == 0) {
			
		}
		
		try {
			Security.addProvider(provider);
		} catch (Exception ex) {
			System.out.println(ex.getLocalizedMessage());
			generalLog.append(ex + "\n");
		}

		CMSSignedDataGenerator sgen = new CMSSignedDataGenerator();
		// The certificate supplies the issuer and serial number that identify this signer, so pvt
		// must be the key matching cert's public key.
		sgen.addSigner(pvt, cert, CMSSignedDataGenerator.DIGEST_SHA256);

		// Create a Store of Certificate chain. Currently only adding
		// one certificate
		
		generalLog.append("Adding the certificate chain..\n");
		ArrayList certList = new ArrayList();
		// Only element 0 of certificateChain is stored, so the array must hold at least one
		// certificate; an empty array throws ArrayIndexOutOfBoundsException.
		certList.add(certificateChain[0]);
		CertStore certStore = null;
		try {
			// The checked exceptions from building the store are turned into a bare
			// CertStoreException, so their original cause is not carried to the caller.
			certStore = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(certList));
			if (certStore == null)
				throw new CertStoreException();
		} catch (InvalidAlgorithmParameterException ex) {
			throw new CertStoreException();
		} catch (NoSuchAlgorithmException ex) {
			throw new CertStoreException();
		}
		try {
			sgen.addCertificatesAndCRLs(certStore);
		} catch (CMSException ex) {
			throw new CertStoreException();
		}

		if (content == null || content.trim().length() == 0) {
		}
		// getBytes() uses the platform default charset, so non-ASCII text can yield different
		// signed bytes on different platforms.
		CMSProcessable csContent = new CMSProcessableByteArray(content
				.getBytes());
		CMSSignedData csd = null;
		try {
			
			 generalLog.append("Generating the signed data...\n");
			// With encapsulate true the content is embedded in the result; with false the
			// signature is detached, and a verifier needs the original bytes separately.
			csd = sgen.generate(csContent, encapsulate, provider);
		} catch (NoSuchAlgorithmException ex) {
			throw new CertStoreException(ex);
		} catch (CMSException ex) {
			throw new CertStoreException(ex);
		}

		byte[] pkcs7 = null;
		try {
			// If encoding fails, only a log line is written, pkcs7 stays null and null is
			// returned.
			pkcs7 = csd.getEncoded();
		} catch (IOException ie) {
			generalLog.append("errror while getting pkcs7 bytes from signed data \n");
		}
		Base64.encodeBase64String(pkcs7);

		
		X509Name x509Name = new X509Name(cert.getSubjectDN().getName());
		String emailID =x509Name.getValues(X509Name.E).size()>0?x509Name.getValues(X509Name.E).get(0).toString():null;
		String state  =x509Name.getValues(X509Name.ST).size()>0?x509Name.getValues(X509Name.ST).get(0).toString():null;
		String localityName= x509Name.getValues(X509Name.L).size()>0?x509Name.getValues(X509Name.L).get(0).toString():null;
		String cn =x509Name.getValues(X509Name.CN).size()>0?x509Name.getValues(X509Name.CN).get(0).toString():null;
		String ou = x509Name.getValues(X509Name.OU).size()>0?x509Name.getValues(X509Name.OU).get(0).toString():null;
		String o =x509Name.getValues(X509Name.O).size()>0?x509Name.getValues(X509Name.O).get(0).toString():null;
		
		
		
		try {
		// Removal is by provider name and undoes the registration made at the start; any failure
		// is only printed and logged.
		Security.removeProvider(provider.getName());
		} catch (Exception ex) {
				System.out.println(ex.getLocalizedMessage());
				generalLog.append(ex + "\n");
			}
		
		return pkcs7;

}
}
