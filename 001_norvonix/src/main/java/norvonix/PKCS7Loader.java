package norvonix;

import norvonix.sign.LinuxStore;

/**
 * Owns the token store that the signing dialog opens and signs through; it lives as long as the
 * SignPKCS7 that holds it.
 */
public class PKCS7Loader {

	LinuxStore store = new LinuxStore();
}
