/*
 * Encrypts "action=sign" with AES-CBC under a fixed key and IV, then checks that
 * emsignerParser.decryptData returns the plaintext. It also checks that a Base64 string the parser
 * cannot decrypt gives null rather than an exception.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dalvetix.emsignerParser;
import org.junit.Test;

public class ParserTest {

	@Test
	public void decryptsWithItsKeyAndIv() throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				new SecretKeySpec(Base64.getDecoder().decode("+jtFkVduQgpfWOGd5gp+an1Yxh7Q9qDIec22g4Y0RZL="), "AES"),
				new IvParameterSpec(Base64.getDecoder().decode("lvfWIMr3Lc9gSMHcuMIuxw==")));
		// Base64 text of the ciphertext is the form decryptData takes.
		String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("action=sign".getBytes()));

		emsignerParser parser = new emsignerParser();
		assertEquals("action=sign", new String(parser.decryptData(encrypted)));
		assertNull(parser.decryptData("bm90IGVuY3J5cHRlZA=="));
	}
}
