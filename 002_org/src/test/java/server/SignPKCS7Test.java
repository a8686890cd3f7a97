/*
 * Drives SignPKCS7 directly, without the service. Driver.sign is started on a background thread
 * before the blocking call, so it can find the "Sign" dialog, type the PIN, load and sign while
 * open() or main() waits on the modal dialog.
 */
package server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import norvonix.SignPKCS7;

import org.junit.Test;

public class SignPKCS7Test {

	@Test
	public void signsDirectly() throws Exception {
		SignPKCS7 signer = new SignPKCS7();
		Driver.sign(Driver.PIN, "Sign");
		// Returns only after the dialog has closed.
		signer.open("1", "Test", "abcde1234h", "1", true, null, "3", "DSC");
		assertEquals("success", signer.getFinalStatus());
		assertEquals("Test", Driver.verify(signer.getGeneratedSignature()));
		assertEquals("Class 3 Signer abcde1234h", signer.getCommonNameOfSigner());
	}

	@Test
	public void mainWritesSignature() throws Exception {
		// main writes to E:/DIPP.txt, a relative path here.
		File folder = new File("E:");
		// Creates a folder literally named "E:" in the working directory.
		folder.mkdir();
		try {
			Driver.sign(Driver.PIN, "Sign");
			SignPKCS7.main(new String[0]);
			assertEquals("Test", Driver.verify(new String(Files.readAllBytes(new File(folder, "DIPP.txt").toPath()))));
		} finally {
			// Cleanup runs even when signing or verification fails.
			new File(folder, "DIPP.txt").delete();
			folder.delete();
		}
	}
}
