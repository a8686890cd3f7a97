/*
 * Filters a key store's certificates into the rows of the signing dialog, and extracts two values
 * from a certificate: its class, taken from the certificate-policies extension, and the common
 * name of a distinguished name. getTableEntries calls both helpers for each certificate it keeps,
 * and WebsignerPrivilegedAction calls them again to fill the signer's response fields.
 */
package norvonix.sign;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class Util {

	// Certificate policy OIDs 2.16.356.100.2.1, .2 and .3 give the certificate's class.
	static final String CLASS_POLICY_PREFIX = "2.16.356.100.2.";

	/**
	 * Lists the certificates of the key store that pass every given filter: valid now (when the
	 * expiry check is on), issuer matching the regex, class matching certClass (e.g. "2|3"),
	 * digitalSignature or nonRepudiation for certType "DSC", and certDetails within the subject.
	 */
	public static TableEntriesBean getTableEntries(String certDetails, KeyStore keystore, boolean enableExpiryCheck,
			String regexFilterIssuerName, String certType, String certClass) throws KeyStoreException {
		// Starts empty; when no alias passes, an empty bean is returned, never null.
		TableEntriesBean tableEntries = new TableEntriesBean();
		// The checks run in order, and the first one that fails skips the alias; an alias with no
		// X.509 certificate is dropped at the first check.
		for (String alias : Collections.list(keystore.aliases())) {
			Certificate certificate = keystore.getCertificate(alias);
			if (!(certificate instanceof X509Certificate)) {
				continue;
			}
			X509Certificate cert = (X509Certificate) certificate;
			if (enableExpiryCheck) {
				try {
					// Throws when the current time is before notBefore or after notAfter.
					cert.checkValidity();
				} catch (CertificateException e) {
					continue;
				}
			}
			String issuer = cert.getIssuerX500Principal().getName();
			// find() matches anywhere in the issuer's RFC 2253 name, so the pattern need not cover
			// the whole name; null turns this filter off.
			if (regexFilterIssuerName != null && !Pattern.compile(regexFilterIssuerName).matcher(issuer).find()) {
				continue;
			}
			String certificateClass = getCertificateClass(cert);
			// certClass must match the whole class string, so "2|3" keeps classes "2" and "3"
			// while "3" keeps only "3"; a null or empty filter keeps everything, including
			// certificates with no class.
			if (certClass != null && certClass.length() > 0
					&& (certificateClass == null || !certificateClass.matches(certClass))) {
				continue;
			}
			boolean[] keyUsage = cert.getKeyUsage();
			// Key-usage bits 0 and 1 are digitalSignature and nonRepudiation; without that
			// extension the array is null and the certificate is dropped for "DSC". Any other
			// certType skips this check.
			if ("DSC".equalsIgnoreCase(certType) && (keyUsage == null || !(keyUsage[0] || keyUsage[1]))) {
				continue;
			}
			String subject = cert.getSubjectX500Principal().getName();
			// A case-sensitive substring test on the subject name.
			if (certDetails != null && !subject.contains(certDetails)) {
				continue;
			}
			tableEntries.aliases.add(alias);
			// The expiry is shown as a date only; the class value can be null when no class filter
			// was given.
			tableEntries.rows.add(new Object[] { getCommonName(subject), getCommonName(issuer),
					new SimpleDateFormat("dd/MM/yyyy").format(cert.getNotAfter()), certificateClass });
		}
		return tableEntries;
	}

	/** The class digit from the certificate's policies, or null when it names no class. */
	public static String getCertificateClass(X509Certificate cert) {
		// The value comes wrapped in a DER OCTET STRING, which fromExtensionValue below unwraps.
		byte[] policies = cert.getExtensionValue(X509Extension.certificatePolicies.getId());
		if (policies == null) {
			return null;
		}
		try {
			ASN1Sequence sequence = (ASN1Sequence) X509ExtensionUtil.fromExtensionValue(policies);
			// The first policy with the prefix wins, and everything after the prefix is returned
			// as is, so an OID of 2.16.356.100.2.3.1 would give "3.1".
			for (int i = 0; i < sequence.size(); i++) {
				String oid = PolicyInformation.getInstance(sequence.getObjectAt(i)).getPolicyIdentifier().getId();
				if (oid.startsWith(CLASS_POLICY_PREFIX)) {
					return oid.substring(CLASS_POLICY_PREFIX.length());
				}
			}
		} catch (Exception e) {
			// Malformed policies are printed and then treated as naming no class.
			e.printStackTrace();
		}
		return null;
	}

	public static String getCommonName(String name) {
		// When the name holds several CN values the first is returned, and when it holds none the
		// result is null.
		X509Name x509Name = new X509Name(name);
		return x509Name.getValues(X509Name.CN).size() > 0 ? x509Name.getValues(X509Name.CN).get(0).toString() : null;
	}
}
